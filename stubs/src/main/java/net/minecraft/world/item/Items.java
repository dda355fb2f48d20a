// Stand-in for Minecraft's Items (the game cannot be had here): the vanilla items CelesTech names, and the iron and diamond pickaxes a survival player mines with.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
  private Items() {}

  public static final Item AIR = register("air", new AirItem(new Item.Properties()));
  public static final Item COAL = register("coal", new Item(new Item.Properties()));
  public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
  public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
  public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
  public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
  public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
  public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
  public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
  public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
  public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
  public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
  public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
  public static final Item NETHERITE_SCRAP = register("netherite_scrap",
      new Item(new Item.Properties().fireResistant()));
  /**
   * Neither pickaxe has durability or attack damage and speed attributes, because this Tier has no
   * uses and no attributes are set. The game's pickaxes wear out and carry those attributes.
   */
  public static final Item IRON_PICKAXE = register("iron_pickaxe",
      new PickaxeItem(Tiers.IRON, new Item.Properties().stacksTo(1)));
  public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe",
      new PickaxeItem(Tiers.DIAMOND, new Item.Properties().stacksTo(1)));
  public static final Item BOOK = register("book", new Item(new Item.Properties()));
  public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
  /**
   * Both filled buckets are plain items here, so using one places no fluid. The game's bucket item
   * empties its fluid into the world.
   */
  public static final Item WATER_BUCKET = register("water_bucket",
      new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
  public static final Item LAVA_BUCKET = register("lava_bucket",
      new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
  public static final Item WHITE_DYE = dye(DyeColor.WHITE);
  public static final Item ORANGE_DYE = dye(DyeColor.ORANGE);
  public static final Item MAGENTA_DYE = dye(DyeColor.MAGENTA);
  public static final Item LIGHT_BLUE_DYE = dye(DyeColor.LIGHT_BLUE);
  public static final Item YELLOW_DYE = dye(DyeColor.YELLOW);
  public static final Item LIME_DYE = dye(DyeColor.LIME);
  public static final Item PINK_DYE = dye(DyeColor.PINK);
  public static final Item GRAY_DYE = dye(DyeColor.GRAY);
  public static final Item LIGHT_GRAY_DYE = dye(DyeColor.LIGHT_GRAY);
  public static final Item CYAN_DYE = dye(DyeColor.CYAN);
  public static final Item PURPLE_DYE = dye(DyeColor.PURPLE);
  public static final Item BLUE_DYE = dye(DyeColor.BLUE);
  public static final Item BROWN_DYE = dye(DyeColor.BROWN);
  public static final Item GREEN_DYE = dye(DyeColor.GREEN);
  public static final Item RED_DYE = dye(DyeColor.RED);
  public static final Item BLACK_DYE = dye(DyeColor.BLACK);
  /** Only shown as icons here, so plain items rather than the block items of the game. */
  public static final Item CRAFTING_TABLE = register("crafting_table", new Item(new Item.Properties()));
  public static final Item FURNACE = register("furnace", new Item(new Item.Properties()));
  public static final Item BARRIER = block("barrier", Blocks.BARRIER, new Item.Properties().rarity(Rarity.EPIC));
  public static final Item COAL_BLOCK = block("coal_block", Blocks.COAL_BLOCK, new Item.Properties());

  static {
    // The block items of the other vanilla blocks CelesTech names (ores, stone, dirt...).
    block("amethyst_cluster", Blocks.AMETHYST_CLUSTER, new Item.Properties());
    block("calcite", Blocks.CALCITE, new Item.Properties());
    block("coal_ore", Blocks.COAL_ORE, new Item.Properties());
    block("coarse_dirt", Blocks.COARSE_DIRT, new Item.Properties());
    block("copper_ore", Blocks.COPPER_ORE, new Item.Properties());
    block("deepslate_diamond_ore", Blocks.DEEPSLATE_DIAMOND_ORE, new Item.Properties());
    block("deepslate_iron_ore", Blocks.DEEPSLATE_IRON_ORE, new Item.Properties());
    block("diamond_ore", Blocks.DIAMOND_ORE, new Item.Properties());
    block("dirt", Blocks.DIRT, new Item.Properties());
    block("glass", Blocks.GLASS, new Item.Properties());
    block("gold_ore", Blocks.GOLD_ORE, new Item.Properties());
    block("grass_block", Blocks.GRASS_BLOCK, new Item.Properties());
    block("iron_ore", Blocks.IRON_ORE, new Item.Properties());
    block("lapis_block", Blocks.LAPIS_BLOCK, new Item.Properties());
    block("lapis_ore", Blocks.LAPIS_ORE, new Item.Properties());
    block("moss_block", Blocks.MOSS_BLOCK, new Item.Properties());
    block("obsidian", Blocks.OBSIDIAN, new Item.Properties());
    block("raw_copper_block", Blocks.RAW_COPPER_BLOCK, new Item.Properties());
    block("raw_gold_block", Blocks.RAW_GOLD_BLOCK, new Item.Properties());
    block("raw_iron_block", Blocks.RAW_IRON_BLOCK, new Item.Properties());
    block("redstone_block", Blocks.REDSTONE_BLOCK, new Item.Properties());
    block("redstone_ore", Blocks.REDSTONE_ORE, new Item.Properties());
    block("tuff", Blocks.TUFF, new Item.Properties());
    Item.FUELS.put(COAL, 1600);
    Item.FUELS.put(COAL_BLOCK, 16000);
    Item.FUELS.put(LAVA_BUCKET, 20000);
  }

  /** Makes sure the vanilla items are registered (runs this class's initialiser once). */
  public static void touch() {}

  private static Item dye(DyeColor color) {
    return register(color.getName() + "_dye", new DyeItem(color, new Item.Properties()));
  }

  private static Item block(String id, Block block, Item.Properties properties) {
    return register(id, new BlockItem(block, properties));
  }

  private static Item register(String id, Item item) {
    return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
  }
}
