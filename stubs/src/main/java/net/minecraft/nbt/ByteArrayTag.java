// Stand-in for Minecraft's ByteArrayTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] datos;

    public ByteArrayTag(byte[] datos) { this.datos = datos; }

    public ByteArrayTag(List<Byte> datos) {
        this.datos = new byte[datos.size()];
        for (int i = 0; i < this.datos.length; i++) this.datos[i] = datos.get(i);
    }

    public byte getId() { return TAG_BYTE_ARRAY; }
    public byte getElementType() { return TAG_BYTE; }
    public byte[] getAsByteArray() { return datos; }

    @Override public ByteTag get(int i) { return ByteTag.valueOf(datos[i]); }
    @Override public int size() { return datos.length; }

    @Override public ByteTag set(int i, ByteTag t) { byte viejo = datos[i]; datos[i] = t.getAsByte(); return ByteTag.valueOf(viejo); }

    @Override public void add(int i, ByteTag t) {
        byte[] n = Arrays.copyOf(datos, datos.length + 1);
        System.arraycopy(datos, i, n, i + 1, datos.length - i);
        n[i] = t.getAsByte();
        datos = n;
    }

    @Override public ByteTag remove(int i) {
        byte viejo = datos[i];
        byte[] n = new byte[datos.length - 1];
        System.arraycopy(datos, 0, n, 0, i);
        System.arraycopy(datos, i + 1, n, i, datos.length - i - 1);
        datos = n;
        return ByteTag.valueOf(viejo);
    }

    public boolean setTag(int i, Tag t) { if (!(t instanceof NumericTag n)) return false; datos[i] = n.getAsByte(); return true; }
    public boolean addTag(int i, Tag t) { if (!(t instanceof NumericTag n)) return false; add(i, ByteTag.valueOf(n.getAsByte())); return true; }
    @Override public void clear() { datos = new byte[0]; }

    public ByteArrayTag copy() { return new ByteArrayTag(datos.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(datos.length);
        for (byte v : datos) out.writeByte(v);
    }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag a && Arrays.equals(a.datos, datos); }
    @Override public int hashCode() { return Arrays.hashCode(datos); }
    /**
     * Prints bare numbers, as [B;1,2]; Minecraft puts a B after each, as [B;1B,2B].
     */
    @Override public String toString() { return "[B;" + String.join(",", Arrays.toString(datos).replaceAll("[\\[\\] ]", "")) + "]"; }
}
