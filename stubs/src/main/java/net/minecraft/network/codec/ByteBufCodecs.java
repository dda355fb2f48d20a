// Stand-in for Minecraft's ByteBufCodecs (the game cannot be had here): only what CelesTech calls.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.RegistryOps;

/** Stream codecs for the plain types, and the ones that build bigger codecs from smaller. */
public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(FriendlyByteBuf::writeByteArray, FriendlyByteBuf::readByteArray);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, FriendlyByteBuf::readNbt);
    /**
     * A tag that is not a compound fails here with IllegalStateException, where Minecraft throws
     * Netty's DecoderException.
     */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(t -> {
        if (t instanceof CompoundTag c) return c;
        throw new IllegalStateException("Not a compound tag: " + t);
    }, c -> c);
    /**
     * This is the very same codec as COMPOUND_TAG. Minecraft gives the trusted variant an
     * unlimited NBT size budget, unlike the plain one.
     */
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = COMPOUND_TAG;
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = TAG.map(
            t -> t instanceof CompoundTag c ? Optional.of(c) : Optional.empty(), o -> o.isPresent() ? o.get() : EndTag.INSTANCE);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxLength), buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }

    /** Sends the value as the NBT its codec makes. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) { return porNbt(codec, buf -> NbtOps.INSTANCE); }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return porNbt(codec, buf -> RegistryOps.create(NbtOps.INSTANCE, buf.registryAccess()));
    }

    /**
     * Codec failures here surface as IllegalStateException both ways, where Minecraft throws
     * EncoderException on writing and DecoderException on reading.
     */
    private static <B extends ByteBuf, T> StreamCodec<B, T> porNbt(Codec<T> codec, Function<B, DynamicOps<Tag>> ops) {
        return StreamCodec.of(
                (buf, v) -> TAG.encode(buf, codec.encodeStart(ops.apply(buf), v).getOrThrow(m -> new IllegalStateException("Failed to encode: " + m + " " + v))),
                buf -> {
                    Tag t = TAG.decode(buf);
                    return codec.parse(ops.apply(buf), t).getOrThrow(m -> new IllegalStateException("Failed to decode: " + m + " " + t));
                });
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, o) -> {
            buf.writeBoolean(o.isPresent());
            o.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    /**
     * An oversized count fails with IllegalStateException, where Minecraft throws
     * DecoderException.
     */
    static int readCount(ByteBuf buf, int maxSize) {
        int n = FriendlyByteBuf.readVarInt(buf);
        if (n > maxSize) throw new IllegalStateException(n + " elements exceeded max size of: " + maxSize);
        return n;
    }

    /**
     * An oversized count fails with IllegalStateException, where Minecraft throws
     * EncoderException.
     */
    static void writeCount(ByteBuf buf, int count, int maxSize) {
        if (count > maxSize) throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        FriendlyByteBuf.writeVarInt(buf, count);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((buf, c) -> {
            writeCount(buf, c.size(), maxSize);
            for (V v : c) codec.encode(buf, v);
        }, buf -> {
            int n = readCount(buf, maxSize);
            C c = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) c.add(codec.decode(buf));
            return c;
        });
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(IntFunction<C> factory) {
        return codec -> collection(factory, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return codec -> collection(ArrayList::new, codec); }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) { return codec -> collection(ArrayList::new, codec, maxSize); }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return map(factory, keyCodec, valueCodec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return StreamCodec.of((buf, m) -> {
            writeCount(buf, m.size(), maxSize);
            m.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int n = readCount(buf, maxSize);
            M m = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) {
                K k = keyCodec.decode(buf);
                m.put(k, valueCodec.decode(buf));
            }
            return m;
        });
    }

    /** Sends the value's id (as a var int). */
    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> FriendlyByteBuf.writeVarInt(buf, toId.applyAsInt(v)), buf -> byId.apply(FriendlyByteBuf.readVarInt(buf)));
    }
}
