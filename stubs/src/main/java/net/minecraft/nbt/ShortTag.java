// Stand-in for Minecraft's ShortTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {

    private ShortTag(short v) { super(v); }

    /**
     * Makes a new object every call; the game caches small values.
     */
    public static ShortTag valueOf(short v) { return new ShortTag(v); }

    public byte getId() { return TAG_SHORT; }
    public void write(DataOutput out) throws IOException { out.writeShort(valor.shortValue()); }
    protected String sufijo() { return "s"; }
}
