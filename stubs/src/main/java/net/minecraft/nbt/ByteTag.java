// Stand-in for Minecraft's ByteTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean b) { return b ? ONE : ZERO; }

    private ByteTag(byte v) { super(v); }

    /**
     * Makes a new tag per call; the game returns cached ones.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }

    public byte getId() { return TAG_BYTE; }
    public void write(DataOutput out) throws IOException { out.writeByte(valor.byteValue()); }
    protected String sufijo() { return "b"; }
}
