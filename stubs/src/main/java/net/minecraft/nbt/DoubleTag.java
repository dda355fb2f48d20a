// Stand-in for Minecraft's DoubleTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    public static final DoubleTag ZERO = new DoubleTag(0d);

    private DoubleTag(double v) { super(v); }

    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }

    public byte getId() { return TAG_DOUBLE; }
    public void write(DataOutput out) throws IOException { out.writeDouble(valor.doubleValue()); }
    protected String sufijo() { return "d"; }
}
