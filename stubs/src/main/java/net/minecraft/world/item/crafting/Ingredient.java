// Stand-in for Minecraft's Ingredient (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Which stacks a recipe slot takes: any of some items or of some item tags. */
public final class Ingredient implements Predicate<ItemStack> {

  /** One accepted item, or one accepted tag. */
  public record Value(@Nullable Item item, @Nullable TagKey<Item> tag) {
    boolean test(ItemStack stack) { return item != null ? stack.is(item) : stack.is(tag); }

    void items(Set<Item> out) {
      if (item != null) out.add(item);
      else for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) out.add(h.value());
    }
  }

  private static final Codec<TagKey<Item>> TAG_CODEC = ResourceLocation.CODEC.xmap(
      id -> TagKey.create(Registries.ITEM, id), TagKey::location);

  /** {"item": "ns:id"} or {"tag": "ns:tag"}. */
  public static final MapCodec<Value> VALUE_MAP_CODEC = RecordCodecBuilder.<Pair<Optional<Item>, Optional<TagKey<Item>>>>mapCodec(i -> i.group(
      ItemStack.ITEM_CODEC.optionalFieldOf("item").forGetter(Pair::getFirst),
      TAG_CODEC.optionalFieldOf("tag").forGetter(Pair::getSecond)
  ).apply(i, Pair::of)).flatXmap(
      p -> p.getFirst().isPresent() == p.getSecond().isPresent()
          ? DataResult.error(() -> "An ingredient entry has either \"item\" or \"tag\"")
          : DataResult.success(new Value(p.getFirst().orElse(null), p.getSecond().orElse(null))),
      v -> DataResult.success(Pair.of(Optional.ofNullable(v.item()), Optional.ofNullable(v.tag()))));

  private static final Codec<Value> VALUE_CODEC = VALUE_MAP_CODEC.codec();

  /** One entry, or a list of entries (an empty list is the empty ingredient). */
  public static final Codec<Ingredient> CODEC = new Codec<>() {
    @Override
    public <T> DataResult<T> encode(Ingredient ing, DynamicOps<T> ops, T prefix) {
      if (ing.values.size() == 1) return VALUE_CODEC.encode(ing.values.get(0), ops, prefix);
      List<T> list = new ArrayList<>();
      for (Value v : ing.values) {
        DataResult<T> r = VALUE_CODEC.encodeStart(ops, v);
        if (r.result().isEmpty()) return r;
        list.add(r.result().get());
      }
      return DataResult.success(ops.createList(list.stream()));
    }

    @Override
    public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
      Optional<Stream<T>> list = ops.getStream(input).result();
      if (list.isEmpty()) return VALUE_CODEC.decode(ops, input).map(p -> Pair.of(new Ingredient(List.of(p.getFirst())), p.getSecond()));
      List<Value> values = new ArrayList<>();
      for (T t : list.get().toList()) {
        DataResult<Value> r = VALUE_CODEC.parse(ops, t);
        if (r.result().isEmpty()) return DataResult.error(() -> "Bad ingredient entry " + t);
        values.add(r.result().get());
      }
      return DataResult.success(Pair.of(new Ingredient(values), ops.empty()));
    }
  };

  public static final Codec<Ingredient> CODEC_NONEMPTY = CODEC.validate(i -> i.values.isEmpty()
      ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined") : DataResult.success(i));

  /** A single entry written inline in a map (as sized ingredients do). */
  public static final MapCodec<Ingredient> MAP_CODEC_NONEMPTY = VALUE_MAP_CODEC.xmap(
      v -> new Ingredient(List.of(v)), i -> i.values.get(0));

  /** Sent as the list of the items it takes. */
  public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = new StreamCodec<>() {
    @Override
    public Ingredient decode(RegistryFriendlyByteBuf buf) {
      int n = buf.readVarInt();
      List<Value> values = new ArrayList<>();
      // Decoding keeps only each stack's item and drops its count and components, which the game's
      // item entries keep.
      for (int i = 0; i < n; i++) values.add(new Value(ItemStack.STREAM_CODEC.decode(buf).getItem(), null));
      return new Ingredient(values);
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buf, Ingredient ing) {
      ItemStack[] items = ing.getItems();
      buf.writeVarInt(items.length);
      for (ItemStack s : items) ItemStack.STREAM_CODEC.encode(buf, s);
    }
  };

  public static final Ingredient EMPTY = new Ingredient(List.of());

  private final List<Value> values;

  private Ingredient(List<Value> values) {
    this.values = List.copyOf(values);
  }

  /**
   * The game builds these through stacks and drops air, while this stub keeps air as an entry, so
   * of(air) is not isEmpty() yet passes no stack.
   */
  public static Ingredient of(ItemLike... items) {
    return new Ingredient(Arrays.stream(items).map(i -> new Value(i.asItem(), null)).toList());
  }

  public static Ingredient of(ItemStack... stacks) { return of(Arrays.stream(stacks)); }

  public static Ingredient of(Stream<ItemStack> stacks) {
    return new Ingredient(stacks.filter(s -> !s.isEmpty()).map(s -> new Value(s.getItem(), null)).toList());
  }

  public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(new Value(null, tag))); }

  public static Ingredient fromValues(Stream<Value> values) { return new Ingredient(values.toList()); }

  public List<Value> values() { return values; }

  /**
   * In the game an empty ingredient accepts an empty stack; this stub returns false for every
   * empty stack, so ShapedRecipe.fits checks isEmpty() itself.
   */
  @Override
  public boolean test(@Nullable ItemStack stack) {
    if (stack == null || stack.isEmpty()) return false;
    for (Value v : values) if (v.test(stack)) return true;
    return false;
  }

  /** One stack of every item it takes (tags read as they are now). */
  public ItemStack[] getItems() {
    Set<Item> items = new LinkedHashSet<>();
    for (Value v : values) v.items(items);
    return items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
  }

  public boolean isEmpty() { return values.isEmpty(); }

  public boolean hasNoItems() { return getItems().length == 0; }

  @Override
  public boolean equals(Object o) { return o instanceof Ingredient i && values.equals(i.values); }

  @Override
  public int hashCode() { return values.hashCode(); }

  @Override
  public String toString() { return "Ingredient" + values; }
}
