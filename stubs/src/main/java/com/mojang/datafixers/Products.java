// Stand-in for DataFixerUpper's Products (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.datafixers;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/** The groups of record fields that RecordCodecBuilder.Instance.group returns; apply builds the record. */
@SuppressWarnings("unchecked")
public interface Products {
    /**
     * In DataFixerUpper each product holds App values of any applicative, grows through its and
     * methods and applies through the Applicative it is given; here each holds RecordCodecBuilder
     * fields, has no and methods, and apply ignores the Instance argument i, passing the fields in
     * order to RecordCodecBuilder.combine, whose array is cast back position by position.
     */
    record P1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function<F1, O> f) {
            return RecordCodecBuilder.combine(List.of(f1), a -> f.apply((F1) a[0]));
        }
    }
    record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, BiFunction<F1, F2, O> f) {
            return RecordCodecBuilder.combine(List.of(f1, f2), a -> f.apply((F1) a[0], (F2) a[1]));
        }
    }
    record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function3<F1, F2, F3, O> f) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3), a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2]));
        }
    }
    record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function4<F1, F2, F3, F4, O> f) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4), a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3]));
        }
    }
    record P5<O, F1, F2, F3, F4, F5>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function5<F1, F2, F3, F4, F5, O> f) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5), a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4]));
        }
    }
    record P6<O, F1, F2, F3, F4, F5, F6>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function6<F1, F2, F3, F4, F5, F6, O> f) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5, f6), a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5]));
        }
    }
    record P7<O, F1, F2, F3, F4, F5, F6, F7>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function7<F1, F2, F3, F4, F5, F6, F7, O> f) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5, f6, f7), a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6]));
        }
    }
    record P8<O, F1, F2, F3, F4, F5, F6, F7, F8>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function8<F1, F2, F3, F4, F5, F6, F7, F8, O> f) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5, f6, f7, f8), a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7]));
        }
    }
    record P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, O> f) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9), a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8]));
        }
    }
    /**
     * P10 is the widest product here, while DataFixerUpper goes on to P16, so a group of more than
     * ten fields has no product in this stub.
     */
    record P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function10<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, O> f) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10), a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9]));
        }
    }
}
