// Stand-in for DataFixerUpper's RecordCodecBuilder (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.List;
import java.util.function.Function;

/** One field of a record O (its getter and its map codec); group(...).apply(...) joins the fields. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, String name, Codec<F> codec) { return of(getter, codec.fieldOf(name)); }

    public static <O, F> RecordCodecBuilder<O, F> point(F value) { return of(o -> value, MapCodec.unit(value)); }

    public static <O> Instance<O> instance() { return new Instance<>(); }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) { return mapCodec(builder).codec(); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) { return build(builder.apply(new Instance<>())); }

    public static <O> MapCodec<O> build(RecordCodecBuilder<O, O> builder) { return builder.codec; }

    /** Joins fields into the codec of the whole record; ctor gets the decoded fields in order. */
    public static <O> RecordCodecBuilder<O, O> combine(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> ctor) {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<O>() {
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                Object[] valores = new Object[fields.size()];
                boolean completo = true;
                StringBuilder err = new StringBuilder();
                for (int i = 0; i < valores.length; i++) {
                    var v = fields.get(i).codec.decode(ops, input).resultOrPartial(m -> err.append(err.isEmpty() ? "" : "; ").append(m));
                    if (v.isPresent()) valores[i] = v.get(); else completo = false;
                }
                if (err.isEmpty()) return DataResult.success(ctor.apply(valores));
                return completo ? DataResult.error(err::toString, ctor.apply(valores)) : DataResult.error(err::toString);
            }

            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                RecordBuilder<T> b = prefix;
                for (RecordCodecBuilder<O, ?> f : fields) b = campo(f, input, ops, b);
                return b;
            }

            @Override public String toString() { return "RecordCodec" + fields.stream().map(f -> f.codec).toList(); }
        });
    }

    private static <O, F, T> RecordBuilder<T> campo(RecordCodecBuilder<O, F> f, O input, DynamicOps<T> ops, RecordBuilder<T> b) {
        return f.codec.encode(f.getter.apply(input), ops, b);
    }

    public static final class Instance<O> {
        public <F> RecordCodecBuilder<O, F> point(F value) { return RecordCodecBuilder.point(value); }
        /**
         * In this stub stable is the same as point: the stable lifecycle that DataFixerUpper's
         * stable attaches to the field is not kept.
         */
        public <F> RecordCodecBuilder<O, F> stable(F value) { return RecordCodecBuilder.point(value); }
        public <F1> Products.P1<O, F1> group(RecordCodecBuilder<O, F1> f1) { return new Products.P1<>(f1); }
        public <F1, F2> Products.P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) { return new Products.P2<>(f1, f2); }
        public <F1, F2, F3> Products.P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) { return new Products.P3<>(f1, f2, f3); }
        public <F1, F2, F3, F4> Products.P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) { return new Products.P4<>(f1, f2, f3, f4); }
        public <F1, F2, F3, F4, F5> Products.P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) { return new Products.P5<>(f1, f2, f3, f4, f5); }
        public <F1, F2, F3, F4, F5, F6> Products.P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) { return new Products.P6<>(f1, f2, f3, f4, f5, f6); }
        public <F1, F2, F3, F4, F5, F6, F7> Products.P7<O, F1, F2, F3, F4, F5, F6, F7> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7) { return new Products.P7<>(f1, f2, f3, f4, f5, f6, f7); }
        public <F1, F2, F3, F4, F5, F6, F7, F8> Products.P8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8) { return new Products.P8<>(f1, f2, f3, f4, f5, f6, f7, f8); }
        public <F1, F2, F3, F4, F5, F6, F7, F8, F9> Products.P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9) { return new Products.P9<>(f1, f2, f3, f4, f5, f6, f7, f8, f9); }
        /**
         * group stops at ten fields in this stub, while DataFixerUpper's Instance has overloads up
         * to sixteen, so a record with more than ten fields will not compile against this stub.
         */
        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> Products.P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10) { return new Products.P10<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10); }
    }
}
