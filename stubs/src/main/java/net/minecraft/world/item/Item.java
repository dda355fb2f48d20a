// Stand-in for Minecraft's Item (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stack size, rarity and fire resistance stay in fields in this stub, so components() lacks them,
 * unlike Minecraft, where Properties stores them as item components.
 */
public class Item implements ItemLike {
  /** The item that places each block, filled as block items are made. */
  public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

  private final int maxStackSize;
  private final Rarity rarity;
  private final boolean fireResistant;
  @Nullable private final Item craftingRemainingItem;
  /** The components every stack of this item starts with. */
  private final DataComponentMap components;
  @Nullable private String descriptionId;

  public Item(Properties properties) {
    this.maxStackSize = properties.maxStackSize;
    this.rarity = properties.rarity;
    this.fireResistant = properties.fireResistant;
    this.craftingRemainingItem = properties.craftingRemainingItem;
    this.components = properties.components.build();
  }

  public static Item byBlock(Block block) {
    Item item = BY_BLOCK.get(block);
    return item == null ? Items.AIR : item;
  }

  @Override
  public Item asItem() { return this; }

  public DataComponentMap components() { return components; }

  public int getDefaultMaxStackSize() { return maxStackSize; }

  public Rarity getRarity() { return rarity; }

  public boolean isFireResistant() { return fireResistant; }

  public ItemStack getDefaultInstance() { return new ItemStack(this); }

  protected String getOrCreateDescriptionId() {
    if (descriptionId == null) {
      ResourceLocation id = BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.location()).orElse(null);
      if (id == null) return "item.unregistered";
      descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    return descriptionId;
  }

  public String getDescriptionId() { return getOrCreateDescriptionId(); }

  public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

  public Component getDescription() { return Component.translatable(getDescriptionId()); }

  public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

  // — What a use does; the base item does nothing —

  public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
    // Always passes in this stub, unlike Minecraft, which starts eating an item with a food
    // component when the player can eat.
    return InteractionResultHolder.pass(player.getItemInHand(hand));
  }

  public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

  public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

  /** How fast this breaks the block (1 = by hand). */
  public float getDestroySpeed(ItemStack stack, BlockState state) { return 1F; }

  /**
   * Neither this nor getDestroySpeed reads the tool component in this stub, unlike Minecraft,
   * where that component sets the mining speed and the correct drops.
   */
  public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

  /**
   * Always 0 here, while Minecraft returns the eating time of a food component.
   */
  public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

  public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

  public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

  public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {}

  /**
   * Always false here, while Minecraft makes enchanted stacks glint.
   */
  public boolean isFoil(ItemStack stack) { return false; }

  /**
   * Fixed in this stub, while in Minecraft the bar shows on damaged stacks, with width and colour
   * taken from the damage.
   */
  public boolean isBarVisible(ItemStack stack) { return false; }

  public int getBarWidth(ItemStack stack) { return 13; }

  public int getBarColor(ItemStack stack) { return 0x00FF00; }

  public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) { return false; }

  public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action,
      Player player, SlotAccess access) {
    return false;
  }

  // — NeoForge's item extension —

  /** Called every tick of a dropped stack; true skips the entity's own update. */
  public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }

  public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) { return false; }

  /** Ticks this stack burns as fuel (0 for no fuel), from the fuel table by default. */
  public int getBurnTime(ItemStack stack, @Nullable RecipeType<?> type) {
    Integer t = FUELS.get(this);
    return t == null ? 0 : t;
  }

  public ItemStack getCraftingRemainingItem(ItemStack stack) {
    return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem);
  }

  /** Burn ticks of the fuels (filled by {@link Items}). */
  static final Map<Item, Integer> FUELS = new HashMap<>();

  @Override
  public String toString() {
    return BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.location().toString()).orElseGet(super::toString);
  }

  /** What a tooltip may look up: the registries and the tick rate. */
  public interface TooltipContext {
    TooltipContext EMPTY = new TooltipContext() {
      @Nullable
      @Override
      public HolderLookup.Provider registries() { return null; }

      @Override
      public float tickRate() { return 20F; }
    };

    @Nullable
    HolderLookup.Provider registries();

    float tickRate();

    /** NeoForge: the level, when the tooltip is shown in one. */
    @Nullable
    default Level level() { return null; }

    static TooltipContext of(@Nullable HolderLookup.Provider registries) {
      return new TooltipContext() {
        @Override
        public HolderLookup.Provider registries() { return registries; }

        @Override
        public float tickRate() { return 20F; }
      };
    }

    static TooltipContext of(Level level) {
      return new TooltipContext() {
        @Override
        public HolderLookup.Provider registries() { return level.registryAccess(); }

        @Override
        public Level level() { return level; }

        // Fixed at 20 in this stub, unlike Minecraft, which returns the level's current tick rate.
        @Override
        public float tickRate() { return 20F; }
      };
    }
  }

  public static class Properties {
    int maxStackSize = 64;
    Rarity rarity = Rarity.COMMON;
    boolean fireResistant;
    @Nullable Item craftingRemainingItem;
    final DataComponentMap.Builder components = DataComponentMap.builder();

    public Properties stacksTo(int max) {
      this.maxStackSize = max;
      return this;
    }

    public Properties rarity(Rarity rarity) {
      this.rarity = rarity;
      return this;
    }

    public Properties fireResistant() {
      this.fireResistant = true;
      return this;
    }

    public Properties craftRemainder(Item item) {
      this.craftingRemainingItem = item;
      return this;
    }

    public <T> Properties component(DataComponentType<T> type, T value) {
      components.set(type, value);
      return this;
    }
  }
}
