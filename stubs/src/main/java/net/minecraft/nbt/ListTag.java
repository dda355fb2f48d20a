// Stand-in for Minecraft's ListTag (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A list of tags that all have the same type. */
public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> lista;
    private byte tipo;

    public ListTag() { this(new ArrayList<>(), (byte) 0); }

    ListTag(List<Tag> lista, byte tipo) { this.lista = lista; this.tipo = tipo; }

    public byte getId() { return TAG_LIST; }
    public byte getElementType() { return lista.isEmpty() ? 0 : tipo; }

    private boolean admite(Tag t) {
        if (t.getId() == 0) return false;
        if (lista.isEmpty()) { tipo = t.getId(); return true; }
        return tipo == t.getId();
    }

    public boolean setTag(int i, Tag t) { if (!admite(t)) return false; lista.set(i, t); return true; }
    public boolean addTag(int i, Tag t) { if (!admite(t)) return false; lista.add(i, t); return true; }

    @Override public Tag get(int i) { return lista.get(i); }
    @Override public int size() { return lista.size(); }
    @Override public Tag remove(int i) { return lista.remove(i); }
    @Override public void clear() { lista.clear(); tipo = 0; }

    @Override public Tag set(int i, Tag t) {
        Tag viejo = get(i);
        if (!setTag(i, t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + tipo);
        return viejo;
    }

    @Override public void add(int i, Tag t) {
        if (!addTag(i, t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + tipo);
    }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return i >= 0 && i < size() && get(i) instanceof ListTag l ? l : new ListTag(); }
    public short getShort(int i) { return i >= 0 && i < size() && get(i) instanceof ShortTag n ? n.getAsShort() : 0; }
    public int getInt(int i) { return i >= 0 && i < size() && get(i) instanceof IntTag n ? n.getAsInt() : 0; }
    public long getLong(int i) { return i >= 0 && i < size() && get(i) instanceof LongTag n ? n.getAsLong() : 0L; }
    public float getFloat(int i) { return i >= 0 && i < size() && get(i) instanceof FloatTag n ? n.getAsFloat() : 0f; }
    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof DoubleTag n ? n.getAsDouble() : 0d; }
    public int[] getIntArray(int i) { return i >= 0 && i < size() && get(i) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }
    public long[] getLongArray(int i) { return i >= 0 && i < size() && get(i) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0]; }

    public String getString(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    public ListTag copy() {
        List<Tag> copia = new ArrayList<>(lista.size());
        for (Tag t : lista) copia.add(t.copy());
        return new ListTag(copia, tipo);
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(lista.size());
        for (Tag t : lista) t.write(out);
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.lista.equals(lista); }
    @Override public int hashCode() { return lista.hashCode(); }
    @Override public String toString() { return lista.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]")); }
}
