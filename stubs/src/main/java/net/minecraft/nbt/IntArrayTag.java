// Stand-in for Minecraft's IntArrayTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] datos;

    public IntArrayTag(int[] datos) { this.datos = datos; }

    public IntArrayTag(List<Integer> datos) {
        this.datos = new int[datos.size()];
        for (int i = 0; i < this.datos.length; i++) this.datos[i] = datos.get(i);
    }

    public byte getId() { return TAG_INT_ARRAY; }
    public byte getElementType() { return TAG_INT; }
    public int[] getAsIntArray() { return datos; }

    @Override public IntTag get(int i) { return IntTag.valueOf(datos[i]); }
    @Override public int size() { return datos.length; }

    @Override public IntTag set(int i, IntTag t) { int viejo = datos[i]; datos[i] = t.getAsInt(); return IntTag.valueOf(viejo); }

    @Override public void add(int i, IntTag t) {
        int[] n = Arrays.copyOf(datos, datos.length + 1);
        System.arraycopy(datos, i, n, i + 1, datos.length - i);
        n[i] = t.getAsInt();
        datos = n;
    }

    @Override public IntTag remove(int i) {
        int viejo = datos[i];
        int[] n = new int[datos.length - 1];
        System.arraycopy(datos, 0, n, 0, i);
        System.arraycopy(datos, i + 1, n, i, datos.length - i - 1);
        datos = n;
        return IntTag.valueOf(viejo);
    }

    public boolean setTag(int i, Tag t) { if (!(t instanceof NumericTag n)) return false; datos[i] = n.getAsInt(); return true; }
    public boolean addTag(int i, Tag t) { if (!(t instanceof NumericTag n)) return false; add(i, IntTag.valueOf(n.getAsInt())); return true; }
    @Override public void clear() { datos = new int[0]; }

    public IntArrayTag copy() { return new IntArrayTag(datos.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(datos.length);
        for (int v : datos) out.writeInt(v);
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag a && Arrays.equals(a.datos, datos); }
    @Override public int hashCode() { return Arrays.hashCode(datos); }
    @Override public String toString() { return "[I;" + String.join(",", Arrays.toString(datos).replaceAll("[\\[\\] ]", "")) + "]"; }
}
