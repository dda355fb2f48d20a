// Stand-in for Minecraft's ItemContainerContents (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** The stacks of a container kept on an item, slot by slot (trailing empty slots dropped). */
public final class ItemContainerContents {
  public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

  private record Slot(int index, ItemStack item) {
    static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.intRange(0, 255).fieldOf("slot").forGetter(Slot::index),
        ItemStack.CODEC.fieldOf("item").forGetter(Slot::item)
    ).apply(i, Slot::new));
  }

  public static final Codec<ItemContainerContents> CODEC = Slot.CODEC.listOf().xmap(slots -> {
    int size = slots.stream().mapToInt(s -> s.index() + 1).max().orElse(0);
    List<ItemStack> items = new ArrayList<>(java.util.Collections.nCopies(size, ItemStack.EMPTY));
    for (Slot s : slots) items.set(s.index(), s.item());
    return new ItemContainerContents(items);
  }, c -> {
    List<Slot> slots = new ArrayList<>();
    for (int i = 0; i < c.items.size(); i++) if (!c.items.get(i).isEmpty()) slots.add(new Slot(i, c.items.get(i)));
    return slots;
  });

  public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = new StreamCodec<>() {
    @Override
    public ItemContainerContents decode(RegistryFriendlyByteBuf buf) {
      // No upper limit is put on n here. The game's stream codec refuses a list longer than 256.
      int n = buf.readVarInt();
      List<ItemStack> items = new ArrayList<>(n);
      for (int i = 0; i < n; i++) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
      return new ItemContainerContents(items);
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buf, ItemContainerContents c) {
      buf.writeVarInt(c.items.size());
      for (ItemStack s : c.items) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
    }
  };

  private final List<ItemStack> items;

  private ItemContainerContents(List<ItemStack> items) {
    this.items = items;
  }

  public static ItemContainerContents fromItems(List<ItemStack> stacks) {
    int size = stacks.size();
    while (size > 0 && stacks.get(size - 1).isEmpty()) size--;
    if (size == 0) return EMPTY;
    List<ItemStack> items = new ArrayList<>(size);
    for (int i = 0; i < size; i++) items.add(stacks.get(i).copy());
    return new ItemContainerContents(items);
  }

  /** Copies the stacks into the list, slot by slot; the rest of the list is emptied. */
  public void copyInto(NonNullList<ItemStack> out) {
    for (int i = 0; i < out.size(); i++) out.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
  }

  public int getSlots() { return items.size(); }

  public ItemStack getStackInSlot(int slot) { return slot < items.size() ? items.get(slot).copy() : ItemStack.EMPTY; }

  public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }

  public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }

  @Override
  public boolean equals(Object o) {
    return o instanceof ItemContainerContents c && ItemStack.listMatches(items, c.items);
  }

  @Override
  public int hashCode() {
    int h = 0;
    // Components are left out of the hash, though the game hashes them too. Stacks that differ
    // only in components share a hash, which still agrees with equals.
    for (ItemStack s : items) h = 31 * h + (s.isEmpty() ? 0 : s.getItem().hashCode() * 31 + s.getCount());
    return h;
  }
}
