// Stand-in for Minecraft's LongTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {

    private LongTag(long v) { super(v); }

    /**
     * Makes a new object every call; the game caches small values.
     */
    public static LongTag valueOf(long v) { return new LongTag(v); }

    public byte getId() { return TAG_LONG; }
    public void write(DataOutput out) throws IOException { out.writeLong(valor.longValue()); }
    protected String sufijo() { return "L"; }
}
