// Stand-in for NeoForge's SizedIngredient (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.common.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Arrays;
import java.util.Objects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

/** An ingredient with a count: matches stacks of a matching item holding at least that many. */
public final class SizedIngredient {
  /** The ingredient's own fields plus "count" (default 1), e.g. {"item": "...", "count": 2}. */
  public static final Codec<SizedIngredient> FLAT_CODEC = RecordCodecBuilder.create(i -> i.group(
      Ingredient.MAP_CODEC_NONEMPTY.forGetter(SizedIngredient::ingredient),
      ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(SizedIngredient::count)
  ).apply(i, SizedIngredient::new));

  /** {"ingredient": {...}, "count": n}. */
  public static final Codec<SizedIngredient> NESTED_CODEC = RecordCodecBuilder.create(i -> i.group(
      Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(SizedIngredient::ingredient),
      ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(SizedIngredient::count)
  ).apply(i, SizedIngredient::new));

  public static final StreamCodec<RegistryFriendlyByteBuf, SizedIngredient> STREAM_CODEC = StreamCodec.composite(
      Ingredient.CONTENTS_STREAM_CODEC, SizedIngredient::ingredient,
      ByteBufCodecs.VAR_INT, SizedIngredient::count,
      SizedIngredient::new);

  private final Ingredient ingredient;
  private final int count;

  public SizedIngredient(Ingredient ingredient, int count) {
    if (count <= 0) throw new IllegalArgumentException("Size must be positive");
    this.ingredient = ingredient;
    this.count = count;
  }

  public static SizedIngredient of(ItemLike item, int count) { return new SizedIngredient(Ingredient.of(item), count); }
  public static SizedIngredient of(TagKey<Item> tag, int count) { return new SizedIngredient(Ingredient.of(tag), count); }

  public Ingredient ingredient() { return ingredient; }
  public int count() { return count; }

  public boolean test(ItemStack stack) { return ingredient.test(stack) && stack.getCount() >= count; }

  /** The matching items, each with this count. */
  public ItemStack[] getItems() {
    // Builds a new array of copies on every call, where NeoForge's SizedIngredient caches it.
    return Arrays.stream(ingredient.getItems()).map(s -> s.copyWithCount(count)).toArray(ItemStack[]::new);
  }

  @Override public boolean equals(Object o) { return o instanceof SizedIngredient s && count == s.count && ingredient.equals(s.ingredient); }
  @Override public int hashCode() { return Objects.hash(ingredient, count); }
  @Override public String toString() { return count + "x " + ingredient; }
}
