// Stand-in for Minecraft's FloatTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    public static final FloatTag ZERO = new FloatTag(0f);

    private FloatTag(float v) { super(v); }

    public static FloatTag valueOf(float v) { return new FloatTag(v); }

    public byte getId() { return TAG_FLOAT; }
    public void write(DataOutput out) throws IOException { out.writeFloat(valor.floatValue()); }
    protected String sufijo() { return "f"; }
}
