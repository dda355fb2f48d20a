// Stand-in for Minecraft's CustomData (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** A free compound tag kept on a stack; the tag inside is never changed, only replaced. */
public final class CustomData {
  public static final CustomData EMPTY = new CustomData(new CompoundTag());
  public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::of, d -> d.tag.copy());
  public static final StreamCodec<ByteBuf, CustomData> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG.map(CustomData::of, d -> d.tag);

  private final CompoundTag tag;

  private CustomData(CompoundTag tag) {
    this.tag = tag;
  }

  public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

  /** Edits a copy of the stack's tag and stores it back (an empty tag removes the component). */
  public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> change) {
    CompoundTag t = stack.getOrDefault(type, EMPTY).copyTag();
    change.accept(t);
    set(type, stack, t);
  }

  public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
    if (tag.isEmpty()) stack.remove(type);
    else stack.set(type, of(tag));
  }

  public CompoundTag copyTag() { return tag.copy(); }

  public boolean isEmpty() { return tag.isEmpty(); }

  public boolean contains(String key) { return tag.contains(key); }

  @Override
  public boolean equals(Object o) { return o instanceof CustomData d && tag.equals(d.tag); }

  @Override
  public int hashCode() { return tag.hashCode(); }

  @Override
  public String toString() { return tag.toString(); }
}
