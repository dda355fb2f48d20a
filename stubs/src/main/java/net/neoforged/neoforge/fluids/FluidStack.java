// Stand-in for NeoForge's FluidStack (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (mB) of one fluid with its data components; the fluid twin of ItemStack. */
public final class FluidStack {
  public static final FluidStack EMPTY = new FluidStack(null, 0, new PatchedDataComponentMap(DataComponentMap.EMPTY));

  /** {"id": fluid, "amount": n > 0, "components": {...}}; never empty. */
  public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
      BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
      ExtraCodecs.POSITIVE_INT.fieldOf("amount").forGetter(FluidStack::getAmount),
      DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(s -> s.components.asPatch())
  ).apply(i, FluidStack::new));

  /** Like {@link #CODEC} but the empty stack is written as {}. */
  public static final Codec<FluidStack> OPTIONAL_CODEC = ExtraCodecs.optionalEmptyMap(CODEC)
      .xmap(o -> o.orElse(EMPTY), s -> s.isEmpty() ? Optional.empty() : Optional.of(s));

  /** Amount as a varint (0 = empty), then the fluid id and the component patch. */
  public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
    @Override public FluidStack decode(RegistryFriendlyByteBuf buf) {
      int amount = buf.readVarInt();
      if (amount <= 0) return EMPTY;
      // This stub writes the fluid as its ResourceLocation, and its encoder does the same.
      // NeoForge sends a registry id through a holder codec instead, so this wire format only
      // matches this stub.
      Fluid fluid = BuiltInRegistries.FLUID.get(ResourceLocation.STREAM_CODEC.decode(buf));
      return new FluidStack(fluid, amount, DataComponentPatch.STREAM_CODEC.decode(buf));
    }

    @Override public void encode(RegistryFriendlyByteBuf buf, FluidStack stack) {
      if (stack.isEmpty()) { buf.writeVarInt(0); return; }
      buf.writeVarInt(stack.getAmount());
      ResourceLocation.STREAM_CODEC.encode(buf, BuiltInRegistries.FLUID.getKey(stack.getFluid()));
      DataComponentPatch.STREAM_CODEC.encode(buf, stack.components.asPatch());
    }
  };

  /** Like {@link #OPTIONAL_STREAM_CODEC} but refuses the empty stack. */
  public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = new StreamCodec<>() {
    @Override public FluidStack decode(RegistryFriendlyByteBuf buf) {
      FluidStack s = OPTIONAL_STREAM_CODEC.decode(buf);
      // This stub throws IllegalArgumentException here and in the encoder below, where NeoForge
      // throws Netty's DecoderException and EncoderException.
      if (s.isEmpty()) throw new IllegalArgumentException("Empty FluidStack not allowed");
      return s;
    }

    @Override public void encode(RegistryFriendlyByteBuf buf, FluidStack stack) {
      if (stack.isEmpty()) throw new IllegalArgumentException("Empty FluidStack not allowed");
      OPTIONAL_STREAM_CODEC.encode(buf, stack);
    }
  };

  private final Fluid fluid;
  private int amount;
  private final PatchedDataComponentMap components;

  public FluidStack(Holder<Fluid> fluid, int amount) { this(fluid.value(), amount); }
  public FluidStack(Fluid fluid, int amount) { this(fluid, amount, new PatchedDataComponentMap(DataComponentMap.EMPTY)); }
  public FluidStack(Holder<Fluid> fluid, int amount, DataComponentPatch patch) { this(fluid.value(), amount, patch); }

  public FluidStack(Fluid fluid, int amount, DataComponentPatch patch) {
    this(fluid, amount, PatchedDataComponentMap.fromPatch(DataComponentMap.EMPTY, patch));
  }

  private FluidStack(Fluid fluid, int amount, PatchedDataComponentMap components) {
    this.fluid = fluid;
    this.amount = amount;
    this.components = components;
  }

  public static FluidStack parseOptional(HolderLookup.Provider lookup, CompoundTag tag) {
    if (tag.isEmpty()) return EMPTY;
    // In this stub a failed parse quietly gives EMPTY, while NeoForge logs the error first.
    return CODEC.parse(lookup.createSerializationContext(NbtOps.INSTANCE), tag).result().orElse(EMPTY);
  }

  public static Optional<FluidStack> parse(HolderLookup.Provider lookup, Tag tag) {
    // This stub drops parse errors silently, while NeoForge logs them and keeps a partial result
    // when one exists.
    return CODEC.parse(lookup.createSerializationContext(NbtOps.INSTANCE), tag).result();
  }

  public Tag save(HolderLookup.Provider lookup) {
    if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
    return CODEC.encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
  }

  public Tag saveOptional(HolderLookup.Provider lookup) { return isEmpty() ? new CompoundTag() : save(lookup); }

  public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }
  @SuppressWarnings("deprecation")
  public Holder<Fluid> getFluidHolder() { return getFluid().builtInRegistryHolder(); }
  public FluidType getFluidType() { return getFluid().getFluidType(); }
  public int getAmount() { return isEmpty() ? 0 : amount; }
  public void setAmount(int amount) { this.amount = amount; }
  public void grow(int n) { amount += n; }
  public void shrink(int n) { amount -= n; }
  public boolean isEmpty() { return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0; }

  public DataComponentMap getComponents() { return components; }
  public DataComponentPatch getComponentsPatch() { return components.asPatch(); }
  public <T> T get(DataComponentType<? extends T> type) { return components.get(type); }
  public <T> T getOrDefault(DataComponentType<? extends T> type, T dflt) { T v = get(type); return v == null ? dflt : v; }
  public boolean has(DataComponentType<?> type) { return components.has(type); }
  public <T> T set(DataComponentType<? super T> type, T value) { return components.set(type, value); }
  public <T> T remove(DataComponentType<? extends T> type) { return components.remove(type); }

  public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components.copy()); }
  public FluidStack copyWithAmount(int n) { return isEmpty() ? EMPTY : new FluidStack(fluid, n, components.copy()); }

  /** Takes up to {@code n} mB off this stack and returns them as a new stack. */
  public FluidStack split(int n) {
    int taken = Math.min(n, getAmount());
    FluidStack out = copyWithAmount(taken);
    shrink(taken);
    return out;
  }

  public boolean is(Fluid f) { return getFluid() == f; }
  public boolean is(TagKey<Fluid> tag) { return getFluid().is(tag); }
  @SuppressWarnings("deprecation")
  public boolean is(Holder<Fluid> holder) { return holder.value() == getFluid(); }
  public boolean is(FluidType type) { return getFluidType() == type; }

  public Component getHoverName() { return getFluidType().getDescription(this); }
  public String getDescriptionId() { return getFluidType().getDescriptionId(this); }

  public static boolean isSameFluid(FluidStack a, FluidStack b) { return a.getFluid() == b.getFluid(); }

  public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
    if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
    return isSameFluid(a, b) && Objects.equals(a.components, b.components);
  }

  public static boolean matches(FluidStack a, FluidStack b) {
    return a == b || a.getAmount() == b.getAmount() && isSameFluidSameComponents(a, b);
  }

  public static int hashFluidAndComponents(FluidStack s) {
    return s.isEmpty() ? 0 : 31 * s.getFluid().hashCode() + s.components.hashCode();
  }

  @Override public String toString() { return getAmount() + " " + BuiltInRegistries.FLUID.getKey(getFluid()); }
}
