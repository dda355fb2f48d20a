// Stand-in for Minecraft's FriendlyByteBuf (the game cannot be had here): only what CelesTech calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** A ByteBuf that passes every call to its source buffer, plus Minecraft's read/write helpers. */
public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf source() { return source; }

    /**
     * The game's FriendlyByteBuf declares its ByteBuf overrides with FriendlyByteBuf return types
     * and returns itself from the chaining ones. Here they are typed ByteBuf, so a chain such as
     * writeInt(1).writeUtf(s) that compiles against the game does not compile here, although s()
     * still hands back this wrapper whenever the source returns itself.
     */
    private ByteBuf s(ByteBuf r) { return r == source ? this : r; }

    // ---- var ints, strings, byte arrays, NBT on any ByteBuf ----

    public static int readVarInt(ByteBuf buf) {
        int v = 0, n = 0;
        byte b;
        do {
            b = buf.readByte();
            v |= (b & 0x7F) << n++ * 7;
            if (n > 5) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return v;
    }

    public static ByteBuf writeVarInt(ByteBuf buf, int v) {
        while ((v & ~0x7F) != 0) {
            buf.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        return buf.writeByte(v);
    }

    public static long readVarLong(ByteBuf buf) {
        long v = 0;
        int n = 0;
        byte b;
        do {
            b = buf.readByte();
            v |= (long) (b & 0x7F) << n++ * 7;
            if (n > 10) throw new IllegalStateException("VarLong too big");
        } while ((b & 0x80) != 0);
        return v;
    }

    public static ByteBuf writeVarLong(ByteBuf buf, long v) {
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return buf.writeByte((int) v);
    }

    /**
     * These checks throw IllegalStateException where the game throws Netty's DecoderException. The
     * game also rejects a byte count above readableBytes before decoding, while here a short
     * buffer fails in toString or skipBytes with IndexOutOfBoundsException.
     */
    public static String readUtf(ByteBuf buf, int maxLength) {
        int bytes = readVarInt(buf);
        if (bytes > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.skipBytes(bytes);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public static void writeUtf(ByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, b.length);
        buf.writeBytes(b);
    }

    /**
     * The game's readByteArray refuses a length above readableBytes with a DecoderException. Here
     * the array is allocated from the varint without a check, so a huge length allocates before
     * readBytes fails and a negative one throws NegativeArraySizeException.
     */
    public static byte[] readByteArray(ByteBuf buf) {
        byte[] b = new byte[readVarInt(buf)];
        buf.readBytes(b);
        return b;
    }

    public static void writeByteArray(ByteBuf buf, byte[] b) {
        writeVarInt(buf, b.length);
        buf.writeBytes(b);
    }

    /**
     * An IOException here, like one in writeNbt below, is rethrown as IllegalStateException, while
     * the game wraps both in Netty's EncoderException.
     */
    public static Tag readNbt(ByteBuf buf) {
        try { return NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.create(2097152L)); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    public static void writeNbt(ByteBuf buf, Tag tag) {
        try { NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf)); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    // ---- the same as members, and the game's own types ----

    public int readVarInt() { return readVarInt(source); }
    public FriendlyByteBuf writeVarInt(int v) { writeVarInt(source, v); return this; }
    public long readVarLong() { return readVarLong(source); }
    public FriendlyByteBuf writeVarLong(long v) { writeVarLong(source, v); return this; }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return readUtf(source, maxLength); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { writeUtf(source, s, maxLength); return this; }
    public byte[] readByteArray() { return readByteArray(source); }
    public FriendlyByteBuf writeByteArray(byte[] b) { writeByteArray(source, b); return this; }

    public CompoundTag readNbt() {
        Tag t = readNbt(source);
        if (t == EndTag.INSTANCE) return null;
        if (t instanceof CompoundTag c) return c;
        throw new IllegalStateException("Expected root tag to be a CompoundTag, was " + t);
    }

    public FriendlyByteBuf writeNbt(Tag tag) { writeNbt(source, tag); return this; }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }

    public void writeVec3(Vec3 v) {
        writeDouble(v.x);
        writeDouble(v.y);
        writeDouble(v.z);
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    // ---- ByteBuf, passed to the source ----

    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int a0) { return s(source.capacity(a0)); }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return source.alloc(); }
    @Override public ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(ByteOrder a0) { return s(source.order(a0)); }
    @Override public ByteBuf unwrap() { return s(source.unwrap()); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return s(source.asReadOnly()); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int a0) { return s(source.readerIndex(a0)); }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { return s(source.writerIndex(a0)); }
    @Override public ByteBuf setIndex(int a0, int a1) { return s(source.setIndex(a0, a1)); }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int a0) { return source.isReadable(a0); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int a0) { return source.isWritable(a0); }
    @Override public ByteBuf clear() { return s(source.clear()); }
    @Override public ByteBuf markReaderIndex() { return s(source.markReaderIndex()); }
    @Override public ByteBuf resetReaderIndex() { return s(source.resetReaderIndex()); }
    @Override public ByteBuf markWriterIndex() { return s(source.markWriterIndex()); }
    @Override public ByteBuf resetWriterIndex() { return s(source.resetWriterIndex()); }
    @Override public ByteBuf discardReadBytes() { return s(source.discardReadBytes()); }
    @Override public ByteBuf discardSomeReadBytes() { return s(source.discardSomeReadBytes()); }
    @Override public ByteBuf ensureWritable(int a0) { return s(source.ensureWritable(a0)); }
    @Override public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }
    @Override public boolean getBoolean(int a0) { return source.getBoolean(a0); }
    @Override public byte getByte(int a0) { return source.getByte(a0); }
    @Override public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }
    @Override public short getShort(int a0) { return source.getShort(a0); }
    @Override public short getShortLE(int a0) { return source.getShortLE(a0); }
    @Override public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }
    @Override public int getMedium(int a0) { return source.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return source.getMediumLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }
    @Override public int getInt(int a0) { return source.getInt(a0); }
    @Override public int getIntLE(int a0) { return source.getIntLE(a0); }
    @Override public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }
    @Override public long getLong(int a0) { return source.getLong(a0); }
    @Override public long getLongLE(int a0) { return source.getLongLE(a0); }
    @Override public char getChar(int a0) { return source.getChar(a0); }
    @Override public float getFloat(int a0) { return source.getFloat(a0); }
    @Override public double getDouble(int a0) { return source.getDouble(a0); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { return s(source.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { return s(source.getBytes(a0, a1, a2)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { return s(source.getBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { return s(source.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return s(source.getBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf getBytes(int a0, ByteBuffer a1) { return s(source.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, OutputStream a1, int a2) throws IOException { return s(source.getBytes(a0, a1, a2)); }
    @Override public int getBytes(int a0, GatheringByteChannel a1, int a2) throws IOException { return source.getBytes(a0, a1, a2); }
    @Override public int getBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return source.getBytes(a0, a1, a2, a3); }
    @Override public CharSequence getCharSequence(int a0, int a1, Charset a2) { return source.getCharSequence(a0, a1, a2); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { return s(source.setBoolean(a0, a1)); }
    @Override public ByteBuf setByte(int a0, int a1) { return s(source.setByte(a0, a1)); }
    @Override public ByteBuf setShort(int a0, int a1) { return s(source.setShort(a0, a1)); }
    @Override public ByteBuf setShortLE(int a0, int a1) { return s(source.setShortLE(a0, a1)); }
    @Override public ByteBuf setMedium(int a0, int a1) { return s(source.setMedium(a0, a1)); }
    @Override public ByteBuf setMediumLE(int a0, int a1) { return s(source.setMediumLE(a0, a1)); }
    @Override public ByteBuf setInt(int a0, int a1) { return s(source.setInt(a0, a1)); }
    @Override public ByteBuf setIntLE(int a0, int a1) { return s(source.setIntLE(a0, a1)); }
    @Override public ByteBuf setLong(int a0, long a1) { return s(source.setLong(a0, a1)); }
    @Override public ByteBuf setLongLE(int a0, long a1) { return s(source.setLongLE(a0, a1)); }
    @Override public ByteBuf setChar(int a0, int a1) { return s(source.setChar(a0, a1)); }
    @Override public ByteBuf setFloat(int a0, float a1) { return s(source.setFloat(a0, a1)); }
    @Override public ByteBuf setDouble(int a0, double a1) { return s(source.setDouble(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { return s(source.setBytes(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { return s(source.setBytes(a0, a1, a2)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { return s(source.setBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { return s(source.setBytes(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return s(source.setBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf setBytes(int a0, ByteBuffer a1) { return s(source.setBytes(a0, a1)); }
    @Override public int setBytes(int a0, InputStream a1, int a2) throws IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, ScatteringByteChannel a1, int a2) throws IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return source.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setZero(int a0, int a1) { return s(source.setZero(a0, a1)); }
    @Override public int setCharSequence(int a0, CharSequence a1, Charset a2) { return source.setCharSequence(a0, a1, a2); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public char readChar() { return source.readChar(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf readBytes(int a0) { return s(source.readBytes(a0)); }
    @Override public ByteBuf readSlice(int a0) { return s(source.readSlice(a0)); }
    @Override public ByteBuf readRetainedSlice(int a0) { return s(source.readRetainedSlice(a0)); }
    @Override public ByteBuf readBytes(ByteBuf a0) { return s(source.readBytes(a0)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { return s(source.readBytes(a0, a1)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return s(source.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(byte[] a0) { return s(source.readBytes(a0)); }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { return s(source.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(ByteBuffer a0) { return s(source.readBytes(a0)); }
    @Override public ByteBuf readBytes(OutputStream a0, int a1) throws IOException { return s(source.readBytes(a0, a1)); }
    @Override public int readBytes(GatheringByteChannel a0, int a1) throws IOException { return source.readBytes(a0, a1); }
    @Override public CharSequence readCharSequence(int a0, Charset a1) { return source.readCharSequence(a0, a1); }
    @Override public int readBytes(FileChannel a0, long a1, int a2) throws IOException { return source.readBytes(a0, a1, a2); }
    @Override public ByteBuf skipBytes(int a0) { return s(source.skipBytes(a0)); }
    @Override public ByteBuf writeBoolean(boolean a0) { return s(source.writeBoolean(a0)); }
    @Override public ByteBuf writeByte(int a0) { return s(source.writeByte(a0)); }
    @Override public ByteBuf writeShort(int a0) { return s(source.writeShort(a0)); }
    @Override public ByteBuf writeShortLE(int a0) { return s(source.writeShortLE(a0)); }
    @Override public ByteBuf writeMedium(int a0) { return s(source.writeMedium(a0)); }
    @Override public ByteBuf writeMediumLE(int a0) { return s(source.writeMediumLE(a0)); }
    @Override public ByteBuf writeInt(int a0) { return s(source.writeInt(a0)); }
    @Override public ByteBuf writeIntLE(int a0) { return s(source.writeIntLE(a0)); }
    @Override public ByteBuf writeLong(long a0) { return s(source.writeLong(a0)); }
    @Override public ByteBuf writeLongLE(long a0) { return s(source.writeLongLE(a0)); }
    @Override public ByteBuf writeChar(int a0) { return s(source.writeChar(a0)); }
    @Override public ByteBuf writeFloat(float a0) { return s(source.writeFloat(a0)); }
    @Override public ByteBuf writeDouble(double a0) { return s(source.writeDouble(a0)); }
    @Override public ByteBuf writeBytes(ByteBuf a0) { return s(source.writeBytes(a0)); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { return s(source.writeBytes(a0, a1)); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { return s(source.writeBytes(a0, a1, a2)); }
    @Override public ByteBuf writeBytes(byte[] a0) { return s(source.writeBytes(a0)); }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { return s(source.writeBytes(a0, a1, a2)); }
    @Override public ByteBuf writeBytes(ByteBuffer a0) { return s(source.writeBytes(a0)); }
    @Override public int writeBytes(InputStream a0, int a1) throws IOException { return source.writeBytes(a0, a1); }
    @Override public int writeBytes(ScatteringByteChannel a0, int a1) throws IOException { return source.writeBytes(a0, a1); }
    @Override public int writeBytes(FileChannel a0, long a1, int a2) throws IOException { return source.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeZero(int a0) { return s(source.writeZero(a0)); }
    @Override public int writeCharSequence(CharSequence a0, Charset a1) { return source.writeCharSequence(a0, a1); }
    @Override public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }
    @Override public int bytesBefore(byte a0) { return source.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }
    @Override public int forEachByte(ByteProcessor a0) { return source.forEachByte(a0); }
    @Override public int forEachByte(int a0, int a1, ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }
    @Override public int forEachByteDesc(ByteProcessor a0) { return source.forEachByteDesc(a0); }
    @Override public int forEachByteDesc(int a0, int a1, ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }
    @Override public ByteBuf copy() { return s(source.copy()); }
    @Override public ByteBuf copy(int a0, int a1) { return s(source.copy(a0, a1)); }
    @Override public ByteBuf slice() { return s(source.slice()); }
    @Override public ByteBuf retainedSlice() { return s(source.retainedSlice()); }
    @Override public ByteBuf slice(int a0, int a1) { return s(source.slice(a0, a1)); }
    @Override public ByteBuf retainedSlice(int a0, int a1) { return s(source.retainedSlice(a0, a1)); }
    @Override public ByteBuf duplicate() { return s(source.duplicate()); }
    @Override public ByteBuf retainedDuplicate() { return s(source.retainedDuplicate()); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }
    @Override public ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }
    @Override public ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public String toString(Charset a0) { return source.toString(a0); }
    @Override public String toString(int a0, int a1, Charset a2) { return source.toString(a0, a1, a2); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public boolean equals(Object a0) { return source.equals(a0); }
    @Override public int compareTo(ByteBuf a0) { return source.compareTo(a0); }
    @Override public String toString() { return source.toString(); }
    @Override public ByteBuf retain(int a0) { return s(source.retain(a0)); }
    @Override public ByteBuf retain() { return s(source.retain()); }
    @Override public ByteBuf touch() { return s(source.touch()); }
    @Override public ByteBuf touch(Object a0) { return s(source.touch(a0)); }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int a0) { return source.release(a0); }
}
