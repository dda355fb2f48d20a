// Stand-in for DataFixerUpper's Either (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * DataFixerUpper's Either is abstract, with Left and Right subclasses and extra methods such as
 * mapBoth; this stub is one final class that holds both fields and an isLeft flag.
 */
public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) { this.left = left; this.right = right; this.isLeft = isLeft; }

    public static <L, R> Either<L, R> left(L value) { return new Either<>(value, null, true); }
    public static <L, R> Either<L, R> right(R value) { return new Either<>(null, value, false); }

    public Optional<L> left() { return isLeft ? Optional.of(left) : Optional.empty(); }
    public Optional<R> right() { return isLeft ? Optional.empty() : Optional.of(right); }

    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
        return isLeft ? l.apply(left) : r.apply(right);
    }
    public <C> Either<C, R> mapLeft(Function<? super L, ? extends C> f) { return isLeft ? left(f.apply(left)) : right(right); }
    public <C> Either<L, C> mapRight(Function<? super R, ? extends C> f) { return isLeft ? left(left) : right(f.apply(right)); }
    public Either<L, R> ifLeft(Consumer<? super L> c) { if (isLeft) c.accept(left); return this; }
    public Either<L, R> ifRight(Consumer<? super R> c) { if (!isLeft) c.accept(right); return this; }
    public Either<R, L> swap() { return isLeft ? right(left) : left(right); }

    public static <U> U unwrap(Either<? extends U, ? extends U> e) { return e.map(Function.identity(), Function.identity()); }

    @Override public boolean equals(Object o) {
        return o instanceof Either<?, ?> e && e.isLeft == isLeft && java.util.Objects.equals(e.left, left) && java.util.Objects.equals(e.right, right);
    }
    @Override public int hashCode() { return java.util.Objects.hash(isLeft, left, right); }
    @Override public String toString() { return (isLeft ? "Left[" + left : "Right[" + right) + "]"; }
}
