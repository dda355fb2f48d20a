// Stand-in for Minecraft's NonNullList (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import javax.annotation.Nullable;

/** A list that refuses nulls; a sized one is filled with its default and clear() refills it. */
@SuppressWarnings("unchecked")
public class NonNullList<E> extends AbstractList<E> {
  private final List<E> list;
  @Nullable private final E defaultValue;

  protected NonNullList(List<E> list, @Nullable E defaultValue) { this.list = list; this.defaultValue = defaultValue; }

  public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }
  public static <E> NonNullList<E> withSize(int size, E fill) {
    Objects.requireNonNull(fill);
    E[] a = (E[]) new Object[size];
    Arrays.fill(a, fill);
    return new NonNullList<>(Arrays.asList(a), fill);
  }
  @SafeVarargs public static <E> NonNullList<E> of(E defaultValue, E... elements) {
    return new NonNullList<>(Arrays.asList(elements), defaultValue);
  }

  @Override public E get(int i) { return list.get(i); }
  @Override public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }
  @Override public void add(int i, E e) { list.add(i, Objects.requireNonNull(e)); }
  @Override public E remove(int i) { return list.remove(i); }
  @Override public int size() { return list.size(); }
  @Override public void clear() {
    if (defaultValue == null) super.clear();
    else for (int i = 0; i < size(); i++) set(i, defaultValue);
  }
}
