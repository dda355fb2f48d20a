// Stand-in for Minecraft's Block (the game cannot be had here): states, placement, drops and the public hooks CelesTech overrides.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    @Override
    protected Block asBlock() { return this; }

    @Override
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }


    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
            descriptionId = "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    public boolean hasDynamicShape() { return dynamicShape; }

    // ---- public hooks ----

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

    /** Before a player's break; returns the state that was there. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // This stub does nothing before returning, unlike Minecraft, which also spawns break
        // particles, angers piglins near guarded blocks and emits a block-destroy game event.
        return state;
    }

    /** After a player's break: drops what the block gives for the tool used. */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // This stub only drops items, unlike Minecraft, which also awards the block-mined
        // statistic and adds 0.005 food exhaustion to the player.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {}

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    public boolean isPossibleToRespawnInThis(BlockState state) { return !state.isSolid() && !state.liquid(); }

    // ---- statics ----

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** A shape is a full block when its boxes fill the unit cube. */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        // This stub decides from box bounds and a volume sum within 1e-7, unlike Minecraft, which
        // tests that the shape exactly matches the unit cube and caches the result.
        if (shape.isEmpty()) return false;
        double volumen = 0;
        for (var b : shape.toAabbs()) {
            if (b.minX < 0 || b.minY < 0 || b.minZ < 0 || b.maxX > 1 || b.maxY > 1 || b.maxZ > 1) return false;
            volumen += (b.maxX - b.minX) * (b.maxY - b.minY) * (b.maxZ - b.minZ);
        }
        var t = shape.bounds();
        return t.minX <= 0 && t.minY <= 0 && t.minZ <= 0 && t.maxX >= 1 && t.maxY >= 1 && t.maxZ >= 1 && volumen >= 1.0 - 1.0E-7;
    }

    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction face) {
        // This stub uses the three-argument isFaceSturdy, which Minecraft treats as full-face
        // support, while Minecraft's canSupportCenter asks only for CENTER support.
        return level.getBlockState(pos).isFaceSturdy(level, pos, face);
    }

    public static Block byItem(@Nullable Item item) {
        return item instanceof net.minecraft.world.item.BlockItem bi ? bi.getBlock() : Blocks.AIR;
    }

    /** Applies a shape update: air (with drops) when the new state is air, else the new state. */
    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags) {
        updateOrDestroy(oldState, newState, level, pos, flags, 512);
    }

    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        if (newState == oldState) return;
        if (newState.isAir()) {
            if (!level.isClientSide()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
        } else {
            level.setBlock(pos, newState, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
        }
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState s = state;
        // This stub visits neighbours in Direction.values() order (down, up, north, south, west,
        // east), unlike Minecraft, which uses west, east, north, south, down, up. Results can
        // differ when one update depends on another.
        for (Direction d : Direction.values()) {
            BlockPos vecino = pos.relative(d);
            s = s.updateShape(d, level.getBlockState(vecino), level, pos, vecino);
        }
        return s;
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        LootParams.Builder b = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(b);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                           @Nullable Entity entity, ItemStack tool) {
        LootParams.Builder b = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, tool)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, entity)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(b);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (level instanceof ServerLevel sl) dropResources(state, sl, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /**
     * The block's drops become item entities; NeoForge's BlockDropsEvent may change or cancel them,
     * then they enter the level and the block spawns what it gives after breaking.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                     @Nullable Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel sl)) return;
        List<ItemEntity> caidas = new ArrayList<>();
        for (ItemStack s : getDrops(state, sl, pos, blockEntity, entity, tool)) {
            if (s.isEmpty()) continue;
            ItemEntity item = new ItemEntity(level, pos.getX() + 0.5 + desvio(level.random), pos.getY() + 0.5 + desvio(level.random) - 0.125,
                    pos.getZ() + 0.5 + desvio(level.random), s);
            item.setDefaultPickUpDelay();
            caidas.add(item);
        }
        BlockDropsEvent evento = new BlockDropsEvent(sl, pos, state, blockEntity, caidas, entity, tool);
        if (NeoForge.EVENT_BUS.post(evento).isCanceled()) return;
        for (ItemEntity item : evento.getDrops()) level.addFreshEntity(item);
        state.spawnAfterBreak(sl, pos, tool, true);
    }

    /** Drops a stack as an item entity near the centre of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // This stub ignores the doTileDrops game rule and NeoForge's block-snapshot restoring
        // flag, unlike Minecraft, which skips the drop when either applies.
        if (level.isClientSide() || stack.isEmpty()) return;
        double x = pos.getX() + 0.5 + desvio(level.random);
        double y = pos.getY() + 0.5 + desvio(level.random) - 0.125;
        double z = pos.getZ() + 0.5 + desvio(level.random);
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    /** Drops a stack just outside the given face of the block. */
    public static void popResourceFromFace(Level level, BlockPos pos, Direction face, ItemStack stack) {
        // The same game-rule and snapshot checks are missing here as in popResource.
        if (level.isClientSide() || stack.isEmpty()) return;
        double x = pos.getX() + 0.5 + (face.getStepX() == 0 ? desvio(level.random) : face.getStepX() * 0.6);
        double y = pos.getY() + 0.5 + (face.getStepY() == 0 ? desvio(level.random) : face.getStepY() * 0.6) - 0.125;
        double z = pos.getZ() + 0.5 + (face.getStepZ() == 0 ? desvio(level.random) : face.getStepZ() * 0.6);
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    private static double desvio(RandomSource r) { return (r.nextDouble() - 0.5) * 0.5; }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + id + "}";
    }
}
