// Stand-in for Minecraft's NbtIo (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary NBT: a root compound is written as type, empty name, payload. */
public final class NbtIo {
    private NbtIo() { }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte tipo = in.readByte();
        if (tipo != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) leer(tipo, in, accounter, 0);
    }

    /** An unnamed tag: type id then payload (as sent over the network). */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte tipo = in.readByte();
        return tipo == Tag.TAG_END ? EndTag.INSTANCE : leer(tipo, in, accounter, 0);
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, d);
        d.flush();
        d.close();
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) { writeCompressed(tag, out); }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) { return readCompressed(in, accounter); }
    }

    /**
     * The accounter is charged only payload sizes here (1 byte per byte tag, 2 per string or key
     * char, 4 per list entry, and so on), while the game also charges a fixed amount for every tag
     * and compound entry, so the same data counts for fewer bytes and a limit such as the 2097152
     * bytes of network reads is reached later than in the game.
     */
    static Tag leer(byte tipo, DataInput in, NbtAccounter cuenta, int hondura) throws IOException {
        if (hondura > Tag.MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + Tag.MAX_DEPTH);
        switch (tipo) {
            case Tag.TAG_BYTE: cuenta.accountBytes(1); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: cuenta.accountBytes(2); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: cuenta.accountBytes(4); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: cuenta.accountBytes(8); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: cuenta.accountBytes(4); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: cuenta.accountBytes(8); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                cuenta.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                cuenta.accountBytes(a.length);
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                cuenta.accountBytes(4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                cuenta.accountBytes(8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte t = in.readByte();
                int n = in.readInt();
                cuenta.accountBytes(4L * n);
                List<Tag> l = new ArrayList<>(n);
                for (int i = 0; i < n; i++) l.add(leer(t, in, cuenta, hondura + 1));
                return new ListTag(l, t);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> m = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String k = in.readUTF();
                    cuenta.accountBytes(2L * k.length());
                    m.put(k, leer(t, in, cuenta, hondura + 1));
                }
                return new CompoundTag(m);
            }
            default: throw new IOException("Unknown NBT tag type " + tipo);
        }
    }
}
