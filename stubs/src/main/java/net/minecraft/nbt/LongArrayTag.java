// Stand-in for Minecraft's LongArrayTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] datos;

    public LongArrayTag(long[] datos) { this.datos = datos; }

    public LongArrayTag(List<Long> datos) {
        this.datos = new long[datos.size()];
        for (int i = 0; i < this.datos.length; i++) this.datos[i] = datos.get(i);
    }

    public byte getId() { return TAG_LONG_ARRAY; }
    public byte getElementType() { return TAG_LONG; }
    public long[] getAsLongArray() { return datos; }

    @Override public LongTag get(int i) { return LongTag.valueOf(datos[i]); }
    @Override public int size() { return datos.length; }

    @Override public LongTag set(int i, LongTag t) { long viejo = datos[i]; datos[i] = t.getAsLong(); return LongTag.valueOf(viejo); }

    @Override public void add(int i, LongTag t) {
        long[] n = Arrays.copyOf(datos, datos.length + 1);
        System.arraycopy(datos, i, n, i + 1, datos.length - i);
        n[i] = t.getAsLong();
        datos = n;
    }

    @Override public LongTag remove(int i) {
        long viejo = datos[i];
        long[] n = new long[datos.length - 1];
        System.arraycopy(datos, 0, n, 0, i);
        System.arraycopy(datos, i + 1, n, i, datos.length - i - 1);
        datos = n;
        return LongTag.valueOf(viejo);
    }

    public boolean setTag(int i, Tag t) { if (!(t instanceof NumericTag n)) return false; datos[i] = n.getAsLong(); return true; }
    public boolean addTag(int i, Tag t) { if (!(t instanceof NumericTag n)) return false; add(i, LongTag.valueOf(n.getAsLong())); return true; }
    @Override public void clear() { datos = new long[0]; }

    public LongArrayTag copy() { return new LongArrayTag(datos.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(datos.length);
        for (long v : datos) out.writeLong(v);
    }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag a && Arrays.equals(a.datos, datos); }
    @Override public int hashCode() { return Arrays.hashCode(datos); }
    /**
     * Prints elements without the L suffix, as [L;1,2]; the game prints [L;1L,2L].
     */
    @Override public String toString() { return "[L;" + String.join(",", Arrays.toString(datos).replaceAll("[\\[\\] ]", "")) + "]"; }
}
