// Stand-in for Minecraft's HolderSet (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
  Stream<Holder<T>> stream();
  int size();
  Holder<T> get(int i);
  boolean contains(Holder<T> h);
  Optional<TagKey<T>> unwrapKey();

  default boolean isBound() { return true; }

  @SafeVarargs static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
  static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }
  static <E, T> Direct<T> direct(Function<E, Holder<T>> f, java.util.Collection<E> values) {
    return new Direct<>(values.stream().map(f).toList());
  }
  static <T> Direct<T> empty() { return new Direct<>(List.of()); }

  abstract class ListBacked<T> implements HolderSet<T> {
    protected abstract List<Holder<T>> contents();
    @Override public Stream<Holder<T>> stream() { return contents().stream(); }
    @Override public int size() { return contents().size(); }
    @Override public Holder<T> get(int i) { return contents().get(i); }
    @Override public Iterator<Holder<T>> iterator() { return contents().iterator(); }
    @Override public boolean contains(Holder<T> h) {
      // Matches by identity or same value; in the game, a direct set tests the holder's own
      // membership and a named set asks whether the holder carries the tag.
      for (Holder<T> x : contents()) if (x == h || x.value() == h.value()) return true;
      return false;
    }
  }

  final class Direct<T> extends ListBacked<T> {
    private final List<Holder<T>> contents;
    Direct(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }
    @Override protected List<Holder<T>> contents() { return contents; }
    @Override public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override public String toString() { return "DirectSet" + contents; }
  }

  /** A tag's members, bound by the registry when tags load. */
  class Named<T> extends ListBacked<T> {
    private final HolderOwner<T> owner;
    private final TagKey<T> key;
    /**
     * Starts empty here, so an unbound tag reads as empty; the game throws when an unbound tag is
     * read.
     */
    private List<Holder<T>> contents = List.of();

    Named(HolderOwner<T> owner, TagKey<T> key) { this.owner = owner; this.key = key; }
    void bind(List<Holder<T>> c) { this.contents = List.copyOf(c); }
    public TagKey<T> key() { return key; }
    @Override protected List<Holder<T>> contents() { return contents; }
    @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    @Override public String toString() { return "NamedSet(" + key + ")" + contents; }
  }
}
