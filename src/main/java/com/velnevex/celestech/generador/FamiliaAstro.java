/*
 * Lists the generator families. Each constant bundles a model name, a multiblock shape, a
 * capacity, half-width, height and half-depth sizes, a vertical centre and the star types it
 * accepts. de scans the constants in declaration order and returns the first one that lists a
 * star, and contiene compares against that result, so a star listed under two families would count
 * only for the first. monitor picks each family's fixed screen placement through an exhaustive
 * switch.
 */
package com.velnevex.celestech.generador;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.Multibloque;

import org.jetbrains.annotations.Nullable;

/**
 * Los cuatro generadores: uno por familia de astros, cada uno con su
 * multibloque, su capacidad y los astros que acepta.
 */
public enum FamiliaAstro {

    /**
     * After the shape, the positional arguments are capacity, medioAncho, alto, medioFondo and
     * centroY, in that order; the trailing star types fill the varargs array.
     */
    ENANAS("reactor_enanas", Multibloque.porCapas(
            new String[]{"CCC", "CMC", "CCC"},
            new String[]{"CCC", "C.C", "CCC"},
            new String[]{"CCC", "C.C", "CCC"},
            new String[]{"CCC", "CCC", "CCC"}
    ), 100_000_000, 1, 4, 1, 2f,
            TipoAstro.ENANA_MARRON, TipoAstro.ENANA_ROJA, TipoAstro.ESTRELLA_FULGURANTE,
            TipoAstro.ENANA_NARANJA, TipoAstro.ENANA_AMARILLA, TipoAstro.ENANA_BLANCA),

    GIGANTES("crisol_gigantes", Multibloque.cuboHueco(5),
            2_000_000_000, 2, 5, 2, 2.5f,
            TipoAstro.ESTRELLA_AZUL, TipoAstro.GIGANTE_ROJA, TipoAstro.VARIABLE_CEFEIDA,
            TipoAstro.SUPERGIGANTE_ROJA, TipoAstro.HIPERGIGANTE),

    NEUTRONES("estabilizador_neutrones", Multibloque.porCapas(
            new String[]{"CCC", "CMC", "CCC"},
            new String[]{"C.C", "...", "C.C"},
            new String[]{"C.C", "...", "C.C"},
            new String[]{"C.C", "...", "C.C"},
            new String[]{"C.C", "...", "C.C"},
            new String[]{"CCC", "C.C", "CCC"}
    ), 2_000_000_000, 1, 6, 1, 3f,
            TipoAstro.PULSAR, TipoAstro.MAGNETAR),

    /**
     * Capacity is Integer.MAX_VALUE, the highest value the int field can hold. These layers are
     * five characters wide, unlike the three-wide patterns of ENANAS and NEUTRONES.
     */
    AGUJEROS("motor_penrose", Multibloque.porCapas(
            new String[]{"CCCCC", "CCCCC", "CCMCC", "CCCCC", "CCCCC"},
            new String[]{"C   C", " ... ", " ... ", " ... ", "C   C"},
            new String[]{"C   C", " ... ", " ... ", " ... ", "C   C"},
            new String[]{"C   C", " ... ", " ... ", " ... ", "C   C"},
            new String[]{"C   C", " ... ", " ... ", " ... ", "C   C"},
            new String[]{"CCCCC", "C...C", "C...C", "C...C", "CCCCC"}
    ), Integer.MAX_VALUE, 2, 6, 2, 3f,
            TipoAstro.AGUJERO_NEGRO_ESTELAR, TipoAstro.AGUJERO_NEGRO_SUPERMASIVO, TipoAstro.CUASAR);

    /** El nombre del modelo del generador. */
    private final String modelo;

    /** La forma del multibloque. */
    private final Multibloque estructura;
    private final int capacidad;
    private final int medioAncho;
    private final int alto;
    private final int medioFondo;

    private final float centroY;
    /** Los astros que acepta esta familia. */
    private final TipoAstro[] astros;

    /**
     * The screens are static fields declared after the constants, and an enum's constants are
     * built before its other static fields are set, so the screens are looked up in monitor() at
     * call time instead of being passed to the constructor.
     */
    private static final Monitor MONITOR_REACTOR =
            new Monitor(-14, 14, 43.25f, 58.25f, -26.5f);

    private static final Monitor MONITOR_CRISOL =
            new Monitor(-18, 18, 2f, 21.2f, -44);

    private static final Monitor MONITOR_ESTABILIZADOR =
            Monitor.inclinado(-11, 11, 15.1335f, 26.8665f, -20, 9, 21, -18.4f);

    private static final Monitor MONITOR_PENROSE =
            Monitor.inclinado(-14, 14, 17.0335f, 31.9665f, -34, 3, 24.5f, -32.4f);

    FamiliaAstro(String modelo, Multibloque estructura, int capacidad,
                 int medioAncho, int alto, int medioFondo, float centroY, TipoAstro... astros) {
        this.modelo = modelo;
        this.estructura = estructura;
        this.capacidad = capacidad;
        this.medioAncho = medioAncho;
        this.alto = alto;
        this.medioFondo = medioFondo;
        this.centroY = centroY;
        // The varargs array is stored as given; enum constructors can only be called by the
        // constant declarations above.
        this.astros = astros;
    }

    /** La familia que acepta ese astro, o null si no lo acepta ninguna. */
    @Nullable
    public static FamiliaAstro de(TipoAstro astro) {
        // The first match wins, in declaration order of the constants and then of each family's
        // array.
        for (FamiliaAstro familia : values()) {
            for (TipoAstro aceptado : familia.astros) {
                if (aceptado == astro) return familia;
            }
        }
        // Null for a star that no family lists, so callers must check the result; contiene then
        // returns false because null never equals a constant.
        return null;
    }

    /** La pantalla del modelo de esta familia. */
    public Monitor monitor() {
        return switch (this) {
            case ENANAS -> MONITOR_REACTOR;
            case GIGANTES -> MONITOR_CRISOL;
            case NEUTRONES -> MONITOR_ESTABILIZADOR;
            case AGUJEROS -> MONITOR_PENROSE;
        };
    }

    public boolean animacionesCompletas() {
        return true;
    }

    /** @see #de(TipoAstro) */
    public boolean contiene(TipoAstro astro) {
        return de(astro) == this;
    }

    /** Solo los agujeros negros necesitan que les metan materia. */
    public boolean necesitaMateria() {
        // Only AGUJEROS returns true; every other family runs without added matter.
        return this == AGUJEROS;
    }

    public String modelo() {
        return modelo;
    }

    public Multibloque estructura() {
        return estructura;
    }

    public int capacidad() {
        return capacidad;
    }

    public int medioAncho() {
        return medioAncho;
    }

    public int alto() {
        return alto;
    }

    public int medioFondo() {
        return medioFondo;
    }

    public float centroY() {
        return centroY;
    }

    public TipoAstro[] astros() {
        // Returns a clone, so a caller that edits the array cannot change the accepted stars that
        // de reads straight from the field.
        return astros.clone();
    }
}
