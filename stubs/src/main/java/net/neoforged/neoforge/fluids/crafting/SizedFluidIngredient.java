// Stand-in for NeoForge's SizedFluidIngredient (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Arrays;
import java.util.Objects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

/** A fluid ingredient with an amount in mB: matches stacks of a matching fluid holding at least that much. */
public final class SizedFluidIngredient {
  /** {"fluid"|"tag": id, "amount": mB (default one bucket)}. */
  public static final Codec<SizedFluidIngredient> FLAT_CODEC = RecordCodecBuilder.create(i -> i.group(
      FluidIngredient.MAP_CODEC_NONEMPTY.forGetter(SizedFluidIngredient::ingredient),
      ExtraCodecs.POSITIVE_INT.optionalFieldOf("amount", FluidType.BUCKET_VOLUME).forGetter(SizedFluidIngredient::amount)
  ).apply(i, SizedFluidIngredient::new));

  /** {"ingredient": {...}, "amount": mB}. */
  public static final Codec<SizedFluidIngredient> NESTED_CODEC = RecordCodecBuilder.create(i -> i.group(
      FluidIngredient.CODEC_NON_EMPTY.fieldOf("ingredient").forGetter(SizedFluidIngredient::ingredient),
      ExtraCodecs.POSITIVE_INT.optionalFieldOf("amount", FluidType.BUCKET_VOLUME).forGetter(SizedFluidIngredient::amount)
  ).apply(i, SizedFluidIngredient::new));

  public static final StreamCodec<RegistryFriendlyByteBuf, SizedFluidIngredient> STREAM_CODEC = StreamCodec.composite(
      FluidIngredient.STREAM_CODEC, SizedFluidIngredient::ingredient,
      ByteBufCodecs.VAR_INT, SizedFluidIngredient::amount,
      SizedFluidIngredient::new);

  private final FluidIngredient ingredient;
  private final int amount;

  public SizedFluidIngredient(FluidIngredient ingredient, int amount) {
    if (amount <= 0) throw new IllegalArgumentException("Size must be positive");
    this.ingredient = ingredient;
    this.amount = amount;
  }

  public static SizedFluidIngredient of(FluidStack stack) { return new SizedFluidIngredient(FluidIngredient.of(stack.getFluid()), stack.getAmount()); }
  public static SizedFluidIngredient of(Fluid fluid, int amount) { return new SizedFluidIngredient(FluidIngredient.of(fluid), amount); }
  public static SizedFluidIngredient of(TagKey<Fluid> tag, int amount) { return new SizedFluidIngredient(FluidIngredient.tag(tag), amount); }

  public FluidIngredient ingredient() { return ingredient; }
  public int amount() { return amount; }

  public boolean test(FluidStack stack) { return ingredient.test(stack) && stack.getAmount() >= amount; }

  /** The matching fluids, each with this amount. */
  public FluidStack[] getFluids() {
    return Arrays.stream(ingredient.getStacks()).map(s -> s.copyWithAmount(amount)).toArray(FluidStack[]::new);
  }

  @Override public boolean equals(Object o) { return o instanceof SizedFluidIngredient s && amount == s.amount && ingredient.equals(s.ingredient); }
  @Override public int hashCode() { return Objects.hash(ingredient, amount); }
  @Override public String toString() { return amount + "x " + ingredient; }
}
