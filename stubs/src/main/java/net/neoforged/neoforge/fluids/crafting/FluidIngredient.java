// Stand-in for NeoForge's FluidIngredient (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Which fluids a recipe accepts: either listed fluids ({"fluid": id}) or a fluid tag ({"tag": id}).
 * Amounts are not part of it (see {@link SizedFluidIngredient}).
 */
public abstract class FluidIngredient implements Predicate<FluidStack> {
  public static final MapCodec<FluidIngredient> MAP_CODEC_NONEMPTY = RecordCodecBuilder.mapCodec(i -> i.group(
      BuiltInRegistries.FLUID.byNameCodec().optionalFieldOf("fluid").forGetter(FluidIngredient::singleFluid),
      TagKey.codec(Registries.FLUID).optionalFieldOf("tag").forGetter(FluidIngredient::tagKey)
  ).apply(i, (fluid, tag) -> tag.isPresent() ? tag(tag.get()) : of(fluid.orElseThrow(() -> new IllegalArgumentException("fluid ingredient needs \"fluid\" or \"tag\"")))));

  public static final Codec<FluidIngredient> CODEC_NON_EMPTY = MAP_CODEC_NONEMPTY.codec();
  /**
   * In this stub CODEC is the same as CODEC_NON_EMPTY and reads only one {"fluid"} or {"tag"}
   * object; NeoForge's CODEC also reads a list of ingredients.
   */
  public static final Codec<FluidIngredient> CODEC = CODEC_NON_EMPTY;

  /** A flag (tag or list), then the tag id, or the count and ids of the fluids. */
  public static final StreamCodec<RegistryFriendlyByteBuf, FluidIngredient> STREAM_CODEC = new StreamCodec<>() {
    @Override public FluidIngredient decode(RegistryFriendlyByteBuf buf) {
      if (buf.readBoolean()) return tag(TagKey.create(Registries.FLUID, ResourceLocation.STREAM_CODEC.decode(buf)));
      int n = buf.readVarInt();
      Fluid[] fluids = new Fluid[n];
      for (int k = 0; k < n; k++) fluids[k] = BuiltInRegistries.FLUID.get(ResourceLocation.STREAM_CODEC.decode(buf));
      return of(fluids);
    }

    @Override public void encode(RegistryFriendlyByteBuf buf, FluidIngredient ing) {
      buf.writeBoolean(ing instanceof Tagged);
      if (ing instanceof Tagged t) { ResourceLocation.STREAM_CODEC.encode(buf, t.tag.location()); return; }
      Fluid[] fluids = ((Listed) ing).fluids;
      buf.writeVarInt(fluids.length);
      for (Fluid f : fluids) ResourceLocation.STREAM_CODEC.encode(buf, BuiltInRegistries.FLUID.getKey(f));
    }
  };

  public static FluidIngredient empty() { return new Listed(new Fluid[0]); }
  public static FluidIngredient of(Fluid... fluids) { return new Listed(fluids); }
  public static FluidIngredient of(FluidStack... stacks) { return new Listed(Arrays.stream(stacks).map(FluidStack::getFluid).toArray(Fluid[]::new)); }
  public static FluidIngredient tag(TagKey<Fluid> tag) { return new Tagged(tag); }

  /** The fluids that match, one bucket each. */
  public abstract FluidStack[] getStacks();
  @Override public abstract boolean test(FluidStack stack);
  /**
   * Here an ingredient counts as empty whenever it matches no fluids, for example a tag with no
   * members; in NeoForge isEmpty is true only for the empty ingredient, and hasNoFluids is the
   * check for no matching fluids.
   */
  public boolean isEmpty() { return getStacks().length == 0; }
  public boolean hasNoFluids() { return isEmpty(); }

  Optional<Fluid> singleFluid() { return Optional.empty(); }
  Optional<TagKey<Fluid>> tagKey() { return Optional.empty(); }

  private static final class Listed extends FluidIngredient {
    final Fluid[] fluids;

    Listed(Fluid[] fluids) { this.fluids = fluids; }

    @Override public FluidStack[] getStacks() {
      return Arrays.stream(fluids).map(f -> new FluidStack(f, FluidType.BUCKET_VOLUME)).toArray(FluidStack[]::new);
    }

    @Override public boolean test(FluidStack stack) {
      for (Fluid f : fluids) if (stack.is(f)) return true;
      return false;
    }

    /**
     * Only the first fluid is kept, so a Listed ingredient of several fluids written through
     * MAP_CODEC_NONEMPTY reads back as just that fluid; NeoForge builds a compound ingredient from
     * several fluids, and its codec keeps them all.
     */
    @Override Optional<Fluid> singleFluid() { return fluids.length > 0 ? Optional.of(fluids[0]) : Optional.empty(); }
    @Override public boolean equals(Object o) { return o instanceof Listed l && Arrays.equals(fluids, l.fluids); }
    @Override public int hashCode() { return Arrays.hashCode(fluids); }
  }

  private static final class Tagged extends FluidIngredient {
    final TagKey<Fluid> tag;

    Tagged(TagKey<Fluid> tag) { this.tag = tag; }

    @Override public FluidStack[] getStacks() {
      List<FluidStack> l = new ArrayList<>();
      for (Holder<Fluid> h : BuiltInRegistries.FLUID.getTagOrEmpty(tag)) l.add(new FluidStack(h.value(), FluidType.BUCKET_VOLUME));
      return l.toArray(FluidStack[]::new);
    }

    @Override public boolean test(FluidStack stack) { return !stack.isEmpty() && stack.is(tag); }
    @Override Optional<TagKey<Fluid>> tagKey() { return Optional.of(tag); }
    @Override public boolean equals(Object o) { return o instanceof Tagged t && tag.equals(t.tag); }
    @Override public int hashCode() { return tag.hashCode(); }
  }
}
