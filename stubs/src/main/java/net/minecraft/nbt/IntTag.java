// Stand-in for Minecraft's IntTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {

    private IntTag(int v) { super(v); }

    public static IntTag valueOf(int v) { return new IntTag(v); }

    public byte getId() { return TAG_INT; }
    public void write(DataOutput out) throws IOException { out.writeInt(valor.intValue()); }
    protected String sufijo() { return ""; }
}
