// Stand-in for DataFixerUpper's Lifecycle (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.serialization;

/** How settled a registry or value is; only carried here. */
public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("Experimental");
    private final String nombre;

    private Lifecycle(String nombre) { this.nombre = nombre; }

    public static Lifecycle stable() { return STABLE; }
    public static Lifecycle experimental() { return EXPERIMENTAL; }
    public static Lifecycle deprecated(int since) { return new Lifecycle("Deprecated[" + since + "]"); }

    /**
     * Of two deprecated, this one is kept here; DFU keeps the earlier.
     */
    public Lifecycle add(Lifecycle other) { return this == EXPERIMENTAL || other == EXPERIMENTAL ? EXPERIMENTAL : this == STABLE ? other : this; }

    @Override public String toString() { return nombre; }
}
