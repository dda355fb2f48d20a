// Stand-in for Minecraft's ItemStack (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.ItemCapability;

/**
 * A count of one item with its components: the item's defaults plus this stack's own changes.
 */
public final class ItemStack implements DataComponentHolder {

  /** An item by its registry id. */
  public static final Codec<Item> ITEM_CODEC = ResourceLocation.CODEC.comapFlatMap(id -> {
    Items.touch();
    Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
    return item == null || item instanceof AirItem
        ? DataResult.error(() -> "Unknown item: " + id) : DataResult.success(item);
  }, item -> BuiltInRegistries.ITEM.getKey(item));

  /** A stack that is not empty, count 1 to 99. */
  public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
      ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
      Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
      DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
  ).apply(i, (item, count, patch) -> {
    ItemStack s = new ItemStack(item, count);
    s.applyComponents(patch);
    return s;
  }));

  /** Like {@link #CODEC}, but the count may not pass the item's stack size. */
  public static final Codec<ItemStack> STRICT_CODEC = CODEC.validate(s -> s.getCount() > s.getMaxStackSize()
      ? DataResult.error(() -> "Item stack with stack size of " + s.getCount() + " was larger than maximum: " + s.getMaxStackSize())
      : DataResult.success(s));

  /** Any stack; an empty one is written as an empty map. */
  public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
    @Override
    public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
      return stack.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(stack, ops, prefix);
    }

    @Override
    public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
      boolean empty = ops.getMapValues(input).result().map(m -> m.findAny().isEmpty()).orElse(false);
      return empty ? DataResult.success(Pair.of(EMPTY, input)) : CODEC.decode(ops, input);
    }
  };

  /** Any stack: count, then (when not empty) item id and patch. */
  public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
    @Override
    public ItemStack decode(RegistryFriendlyByteBuf buf) {
      int count = buf.readVarInt();
      if (count <= 0) return EMPTY;
      Items.touch();
      // The item is read as a resource location here, while the game's stream codec sends a
      // numeric registry id, so these bytes do not match what the game writes.
      ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(buf.readResourceLocation()), count);
      s.applyComponents(DataComponentPatch.STREAM_CODEC.decode(buf));
      return s;
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buf, ItemStack s) {
      if (s.isEmpty()) {
        buf.writeVarInt(0);
        return;
      }
      buf.writeVarInt(s.count);
      buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(s.item));
      DataComponentPatch.STREAM_CODEC.encode(buf, s.getComponentsPatch());
    }
  };

  /** Like {@link #OPTIONAL_STREAM_CODEC}, refusing empty stacks. */
  public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
    @Override
    public ItemStack decode(RegistryFriendlyByteBuf buf) {
      ItemStack s = OPTIONAL_STREAM_CODEC.decode(buf);
      if (s.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
      return s;
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buf, ItemStack s) {
      if (s.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
      OPTIONAL_STREAM_CODEC.encode(buf, s);
    }
  };

  public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

  @Nullable private final Item item;
  private int count;
  private final PatchedDataComponentMap components;

  public ItemStack(ItemLike item) {
    this(item, 1);
  }

  public ItemStack(Holder<Item> item) {
    this(item.value(), 1);
  }

  public ItemStack(Holder<Item> item, int count) {
    this(item.value(), count);
  }

  public ItemStack(@Nullable ItemLike item, int count) {
    Item it = item == null ? null : item.asItem();
    this.item = it instanceof AirItem ? null : it;
    this.count = count;
    this.components = new PatchedDataComponentMap(this.item == null ? DataComponentMap.EMPTY : this.item.components());
  }

  private ItemStack(Item item, int count, PatchedDataComponentMap components) {
    this.item = item;
    this.count = count;
    this.components = components;
  }

  // — Item and count —

  public Item getItem() { return isEmpty() ? Items.AIR : item; }

  public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }

  public boolean isEmpty() { return item == null || count <= 0; }

  public int getCount() { return isEmpty() ? 0 : count; }

  public void setCount(int count) {
    if (this != EMPTY) this.count = count;
  }

  public void grow(int n) { setCount(count + n); }

  public void shrink(int n) { grow(-n); }

  public void limitSize(int max) {
    if (!isEmpty() && count > max) setCount(max);
  }

  /** Uses up {@code n}, unless the entity never runs out (a creative player). */
  public void consume(int n, @Nullable LivingEntity entity) {
    if (entity == null || !entity.hasInfiniteMaterials()) shrink(n);
  }

  /** Takes up to {@code n} off this stack into a new one. */
  public ItemStack split(int n) {
    int taken = Math.min(n, getCount());
    ItemStack out = copyWithCount(taken);
    shrink(taken);
    return out;
  }

  public ItemStack copy() {
    if (isEmpty()) return EMPTY;
    return new ItemStack(item, count, components.copy());
  }

  public ItemStack copyWithCount(int n) {
    if (isEmpty()) return EMPTY;
    ItemStack s = copy();
    s.setCount(n);
    return s;
  }

  public ItemStack copyAndClear() {
    ItemStack s = copy();
    setCount(0);
    return s;
  }

  /** The same components on another item. */
  public ItemStack transmuteCopy(ItemLike other, int n) {
    if (isEmpty()) return EMPTY;
    ItemStack s = new ItemStack(other, n);
    s.applyComponents(getComponentsPatch());
    return s;
  }

  /**
   * The stub uses the item's default size, so any max-stack-size component on the stack is
   * ignored, and an empty stack gives 64. The game reads that component, with 1 as the fallback.
   */
  public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

  public boolean isStackable() { return getMaxStackSize() > 1; }

  public boolean is(Item other) { return getItem() == other; }

  public boolean is(TagKey<Item> tag) { return !isEmpty() && getItemHolder().is(tag); }

  public boolean is(Holder<Item> other) { return getItem() == other.value(); }

  public Stream<TagKey<Item>> getTags() { return getItemHolder().tags(); }

  public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

  public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
    if (a.getItem() != b.getItem()) return false;
    return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
  }

  public static boolean matches(ItemStack a, ItemStack b) {
    return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
  }

  public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
    if (a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++) if (!matches(a.get(i), b.get(i))) return false;
    return true;
  }

  // — Components —

  @Override
  public DataComponentMap getComponents() { return isEmpty() ? DataComponentMap.EMPTY : components; }

  /** Sets a value (null removes it) and returns the one before. */
  @Nullable
  public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
    return this == EMPTY ? null : components.set(type, value);
  }

  @Nullable
  public <T> T remove(DataComponentType<? extends T> type) {
    return this == EMPTY ? null : components.remove(type);
  }

  @Nullable
  public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
    return set(type, change.apply(getOrDefault(type, fallback)));
  }

  @Nullable
  public <T, U> T update(DataComponentType<T> type, T fallback, U argument, BiFunction<T, U, T> change) {
    return set(type, change.apply(getOrDefault(type, fallback), argument));
  }

  public DataComponentPatch getComponentsPatch() { return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch(); }

  public void applyComponents(DataComponentPatch changes) {
    if (this != EMPTY) components.applyPatch(changes);
  }

  // — Names —

  public String getDescriptionId() { return getItem().getDescriptionId(this); }

  public Component getHoverName() {
    Component custom = get(DataComponents.CUSTOM_NAME);
    return custom != null ? custom : getItem().getName(this);
  }

  public Component getDisplayName() {
    // The stub only wraps the hover name in brackets. The game also makes a custom name italic,
    // colours the result by rarity and adds a hover event that shows the stack.
    return Component.literal("[").append(getHoverName()).append("]");
  }

  /**
   * The stub asks the item. The game reads the stack's rarity component and raises the rarity of
   * enchanted stacks.
   */
  public Rarity getRarity() { return getItem().getRarity(); }

  public boolean hasFoil() { return !isEmpty() && item.isFoil(this); }

  public boolean isBarVisible() { return !isEmpty() && item.isBarVisible(this); }

  public int getBarWidth() { return isEmpty() ? 0 : item.getBarWidth(this); }

  public int getBarColor() { return isEmpty() ? 0 : item.getBarColor(this); }

  /**
   * The stub gives only the name and the item's own hover text. The game also adds lore,
   * enchantments, attribute modifiers and, for advanced tooltips, the item id and durability.
   */
  public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
    List<Component> lines = new ArrayList<>();
    lines.add(getHoverName());
    if (!isEmpty()) item.appendHoverText(this, context, lines, flag);
    return lines;
  }

  // — Uses, handed to the item —

  public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
    return getItem().use(level, player, hand);
  }

  public InteractionResult useOn(UseOnContext context) {
    // The stub passes straight to the item. The game first refuses use in adventure mode unless
    // the block is allowed, and afterwards counts the use in the player's stats.
    return isEmpty() ? InteractionResult.PASS : item.useOn(context);
  }

  public float getDestroySpeed(BlockState state) { return isEmpty() ? 1F : item.getDestroySpeed(this, state); }

  public boolean isCorrectToolForDrops(BlockState state) { return !isEmpty() && item.isCorrectToolForDrops(this, state); }

  /** Durability is not modelled here: no stack is ever worn. */
  public boolean isDamaged() { return false; }

  public int getUseDuration(LivingEntity entity) { return isEmpty() ? 0 : item.getUseDuration(this, entity); }

  public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
    if (!isEmpty()) item.releaseUsing(this, level, entity, timeLeft);
  }

  public ItemStack finishUsingItem(Level level, LivingEntity entity) {
    return isEmpty() ? this : item.finishUsingItem(this, level, entity);
  }

  public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
    if (!isEmpty()) item.inventoryTick(this, level, entity, slot, selected);
  }

  public boolean overrideStackedOnOther(Slot slot, ClickAction action, Player player) {
    return !isEmpty() && item.overrideStackedOnOther(this, slot, action, player);
  }

  public boolean overrideOtherStackedOnMe(ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
    return !isEmpty() && item.overrideOtherStackedOnMe(this, other, slot, action, player, access);
  }

  // — NeoForge's stack extension —

  @Nullable
  public <T> T getCapability(ItemCapability<T, Void> capability) {
    return capability.getCapability(this, null);
  }

  @Nullable
  public <T, C> T getCapability(ItemCapability<T, C> capability, C context) {
    return capability.getCapability(this, context);
  }

  public int getBurnTime(@Nullable RecipeType<?> type) {
    return isEmpty() ? 0 : item.getBurnTime(this, type);
  }

  public ItemStack getCraftingRemainingItem() {
    return isEmpty() ? EMPTY : item.getCraftingRemainingItem(this);
  }

  // — NBT —

  public Tag save(HolderLookup.Provider registries) {
    // The registries argument is ignored and plain NbtOps is used. The game encodes through a
    // registry-aware serialization context made from the registries.
    if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
    return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
  }

  public Tag save(HolderLookup.Provider registries, Tag prefix) {
    Tag own = save(registries);
    if (prefix instanceof CompoundTag out && own instanceof CompoundTag in) return out.merge(in);
    return own;
  }

  public Tag saveOptional(HolderLookup.Provider registries) {
    return isEmpty() ? new CompoundTag() : save(registries);
  }

  public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
    // The registries argument is ignored here too, and a parse error is dropped without being
    // logged.
    return CODEC.parse(NbtOps.INSTANCE, tag).result();
  }

  public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
    return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
  }

  @Override
  public String toString() {
    return getCount() + " " + getItem();
  }
}
