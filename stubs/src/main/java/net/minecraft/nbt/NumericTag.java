// Stand-in for Minecraft's NumericTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected final Number valor;

    protected NumericTag(Number valor) { this.valor = valor; }

    public long getAsLong() { return valor.longValue(); }
    public int getAsInt() { return valor.intValue(); }
    public short getAsShort() { return valor.shortValue(); }
    public byte getAsByte() { return valor.byteValue(); }
    public double getAsDouble() { return valor.doubleValue(); }
    public float getAsFloat() { return valor.floatValue(); }
    public Number getAsNumber() { return valor; }

    public Tag copy() { return this; }

    protected abstract String sufijo();

    @Override public String toString() { return valor + sufijo(); }
    /**
     * NaN equals NaN and 0.0 differs from -0.0 here, while the game's float and double tags
     * compare with ==.
     */
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).valor.equals(valor); }
    @Override public int hashCode() { return valor.hashCode(); }
}
