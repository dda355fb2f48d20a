// Stand-in for EMI's Comparison (EMI cannot be had here): how two stacks of one item are told apart.
package dev.emi.emi.api.stack;

import java.util.Objects;
import java.util.function.Function;

public class Comparison {
    /** Stacks are the same when they are of the same key and this data is equal. */
    private final Function<EmiStack, Object> data;

    private Comparison(Function<EmiStack, Object> data) {
        this.data = data;
    }

    public static Comparison compareData(Function<EmiStack, Object> data) {
        return new Comparison(data);
    }

    public boolean compare(EmiStack a, EmiStack b) {
        return a.getKey() == b.getKey() && Objects.equals(data.apply(a), data.apply(b));
    }
}
