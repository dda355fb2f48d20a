// Stand-in for Minecraft's Blocks (the game cannot be had here): the vanilla blocks CelesTech and the stand-in world use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block CAVE_AIR = register("cave_air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.DEEPSLATE)));
    /**
     * A plain Block here. Minecraft's grass block is a GrassBlock with random ticks, a snowy state
     * and spreading, and this stub has none of these.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable().isValidSpawn((s, l, p, e) -> false)));
    public static final LiquidBlock WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final LiquidBlock LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().randomTicks().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block GOLD_ORE = register("gold_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block IRON_ORE = register("iron_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.ofFullCopy(IRON_ORE).mapColor(MapColor.DEEPSLATE).strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE)));
    /**
     * Coal ore gives no experience in this stub, while Minecraft drops 0 to 2.
     */
    public static final Block COAL_ORE = register("coal_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block COPPER_ORE = register("copper_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.ofFullCopy(IRON_ORE)));
    /**
     * Lapis ore gives no experience here, while Minecraft drops 2 to 5.
     */
    public static final Block LAPIS_ORE = register("lapis_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    /**
     * Diamond ore gives no experience here, while Minecraft drops 3 to 7, as it does for its
     * deepslate form.
     */
    public static final Block DIAMOND_ORE = register("diamond_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.ofFullCopy(GOLD_ORE)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.ofFullCopy(DIAMOND_ORE).mapColor(MapColor.DEEPSLATE).strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE)));
    /**
     * A plain Block here, unlike Minecraft's RedStoneOreBlock, so it has no lit state, gives no
     * light and drops no experience.
     */
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().randomTicks().strength(3.0F, 3.0F)));
    public static final Block GLASS = register("glass", new TransparentBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion().isValidSpawn((s, l, p, e) -> false).isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)));
    public static final Block LAPIS_BLOCK = register("lapis_block", new Block(Properties.of().mapColor(MapColor.LAPIS).requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block COAL_BLOCK = register("coal_block", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of().mapColor(MapColor.FIRE).requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL)) {
        @Override
        protected boolean isSignalSource(net.minecraft.world.level.block.state.BlockState state) { return true; }

        @Override
        protected int getSignal(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
                                net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
            return 15;
        }
    });
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(Properties.of().mapColor(MapColor.RAW_IRON).requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block RAW_COPPER_BLOCK = register("raw_copper_block", new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", new Block(Properties.of().mapColor(MapColor.GOLD).requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).requiresCorrectToolForDrops().strength(0.75F).sound(SoundType.CALCITE)));
    public static final Block TUFF = register("tuff", new Block(Properties.of().mapColor(MapColor.TERRACOTTA_GRAY).requiresCorrectToolForDrops().strength(1.5F, 6.0F).sound(SoundType.TUFF)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.1F).sound(SoundType.MOSS).pushReaction(PushReaction.DESTROY)));
    /**
     * A plain Block here, unlike Minecraft's AmethystClusterBlock, so it has no facing or
     * waterlogged state.
     */
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(Properties.of().mapColor(MapColor.COLOR_PURPLE).forceSolidOn().noOcclusion().randomTicks().sound(SoundType.AMETHYST_CLUSTER).strength(1.5F).lightLevel(s -> 5).pushReaction(PushReaction.DESTROY)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().mapColor(MapColor.SNOW).replaceable().forceSolidOff().randomTicks().strength(0.1F).requiresCorrectToolForDrops().pushReaction(PushReaction.DESTROY)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.8F).mapColor(s -> MapColor.NONE).noLootTable().noOcclusion().isValidSpawn((s, l, p, e) -> false).noTerrainParticles().pushReaction(PushReaction.BLOCK)));

    private static <T extends Block> T register(String id, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
