// Stand-in for Minecraft's StringTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String valor;

    private StringTag(String valor) { this.valor = valor; }

    public static StringTag valueOf(String s) { return s.isEmpty() ? EMPTY : new StringTag(s); }

    public byte getId() { return TAG_STRING; }
    public Tag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeUTF(valor); }
    public String getAsString() { return valor; }

    /**
     * Always double-quotes, while the game single-quotes text whose first quote mark is a double
     * quote.
     */
    public static String quoteAndEscape(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override public String toString() { return quoteAndEscape(valor); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.valor.equals(valor); }
    @Override public int hashCode() { return valor.hashCode(); }
}
