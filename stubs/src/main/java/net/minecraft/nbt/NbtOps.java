// Stand-in for Minecraft's NbtOps (the game cannot be had here): only what CelesTech calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** DynamicOps over NBT tags. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() { }

    public Tag empty() { return EndTag.INSTANCE; }

    public Tag createNumeric(Number v) {
        if (v instanceof Byte b) return ByteTag.valueOf(b);
        if (v instanceof Short s) return ShortTag.valueOf(s);
        if (v instanceof Integer i) return IntTag.valueOf(i);
        if (v instanceof Long l) return LongTag.valueOf(l);
        if (v instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(v.doubleValue());
    }

    public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    public Tag createShort(short v) { return ShortTag.valueOf(v); }
    public Tag createInt(int v) { return IntTag.valueOf(v); }
    public Tag createLong(long v) { return LongTag.valueOf(v); }
    public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    public Tag createString(String v) { return StringTag.valueOf(v); }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    /** Lists of bytes, ints or longs become array tags; mixed lists wrap each element in a compound under "". */
    public Tag createList(Stream<Tag> input) {
        List<Tag> l = input.toList();
        if (l.isEmpty()) return new ListTag();
        byte tipo = l.get(0).getId();
        boolean igual = l.stream().allMatch(t -> t.getId() == tipo);
        if (igual && tipo == Tag.TAG_BYTE) {
            byte[] a = new byte[l.size()];
            for (int i = 0; i < a.length; i++) a[i] = ((ByteTag) l.get(i)).getAsByte();
            return new ByteArrayTag(a);
        }
        if (igual && tipo == Tag.TAG_INT) return new IntArrayTag(l.stream().mapToInt(t -> ((IntTag) t).getAsInt()).toArray());
        if (igual && tipo == Tag.TAG_LONG) return new LongArrayTag(l.stream().mapToLong(t -> ((LongTag) t).getAsLong()).toArray());
        ListTag lista = new ListTag();
        for (Tag t : l) {
            if (igual) lista.add(t);
            else if (t instanceof CompoundTag c && !esEnvoltorio(c)) lista.add(c);
            else { CompoundTag c = new CompoundTag(); c.put("", t); lista.add(c); }
        }
        return lista;
    }

    private static boolean esEnvoltorio(CompoundTag c) { return c.size() == 1 && c.contains(""); }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            if (l.getElementType() == Tag.TAG_COMPOUND) {
                return DataResult.success(l.stream().map(t -> esEnvoltorio((CompoundTag) t) ? ((CompoundTag) t).get("") : t));
            }
            return DataResult.success(l.stream());
        }
        if (input instanceof CollectionTag<?> c) return DataResult.success(c.stream().map(t -> (Tag) t));
        return DataResult.error(() -> "Not a list");
    }

    public Tag createIntList(IntStream input) { return new IntArrayTag(input.toArray()); }
    public Tag createLongList(LongStream input) { return new LongArrayTag(input.toArray()); }

    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(Arrays.stream(a.getAsIntArray())) : DynamicOps.super.getIntStream(input);
    }

    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag a ? DataResult.success(Arrays.stream(a.getAsLongArray())) : DynamicOps.super.getLongStream(input);
    }

    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach(p -> c.put(p.getFirst().getAsString(), p.getSecond()));
        return c;
    }

    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c) {
            return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        CompoundTag c = map instanceof CompoundTag m ? m.copy() : new CompoundTag();
        for (Map.Entry<Tag, Tag> e : values.entrySet()) {
            // Stops at the first key that is not a string and returns the unchanged input as the
            // partial result, while the game's NbtOps merges every string key and reports all bad
            // keys together, with the merged compound as the partial result.
            if (!(e.getKey() instanceof StringTag k)) return DataResult.error(() -> "key is not a string: " + e.getKey(), map);
            c.put(k.getAsString(), e.getValue());
        }
        return DataResult.success(c);
    }

    public Tag remove(Tag input, String key) {
        if (!(input instanceof CompoundTag c)) return input;
        CompoundTag copia = c.copy();
        copia.remove(key);
        return copia;
    }

    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> out.empty();
            case Tag.TAG_BYTE -> out.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> out.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> out.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> out.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> out.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> out.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING -> out.createString(input.getAsString());
            case Tag.TAG_INT_ARRAY -> out.createIntList(Arrays.stream(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> out.createLongList(Arrays.stream(((LongArrayTag) input).getAsLongArray()));
            case Tag.TAG_COMPOUND -> convertMap(out, input);
            // Byte array tags and any unknown id fall through to convertList here, while the game
            // sends byte arrays to createByteList and throws IllegalStateException for an unknown
            // id.
            default -> convertList(out, input);
        };
    }

    @Override public String toString() { return "NBT"; }
}
