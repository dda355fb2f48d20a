// Stand-in for Minecraft's BlockBehaviour (the game cannot be had here): the overridable block behaviour, its Properties and the state base.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Supplies the default behaviour a block overrides, a Properties builder whose values the
 * constructor copies into fields, and a state base whose methods mostly hand the state back to its
 * owning block's overridable methods.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final boolean isRandomlyTicking;
    protected final SoundType soundType;
    protected final boolean dynamicShape;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
        this.dynamicShape = properties.dynamicShape;
    }

    public Properties properties() { return properties; }

    protected abstract Block asBlock();

    // ---- overridable behaviour (the state base routes here) ----

    protected void updateIndirectNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {}

    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            case LAND, AIR -> !state.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            case WATER -> state.getFluidState().is(net.minecraft.tags.FluidTags.WATER);
        };
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) { return false; }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A block entity goes with its block, unless the new state is of the same block and still holds one.
        if (state.hasBlockEntity() && !(state.is(newState.getBlock()) && newState.hasBlockEntity())) {
            level.removeBlockEntity(pos);
        }
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }

    protected boolean isSignalSource(BlockState state) { return false; }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return state.canBeReplaced() && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asBlock().asItem()));
    }

    protected boolean canBeReplaced(BlockState state, Fluid fluid) { return state.canBeReplaced() || !state.isSolid(); }

    /** No loot tables here: a block drops one of its own item (with its block entity's components), unless it has none. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (properties.sinBotin) return List.of();
        Item item = asBlock().asItem();
        if (item == net.minecraft.world.item.Items.AIR) return List.of();
        ItemStack stack = new ItemStack(item);
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof BlockEntity be) {
            for (TypedDataComponent<?> c : be.collectComponents()) poner(stack, c);
        }
        return List.of(stack);
    }

    private static <T> void poner(ItemStack stack, TypedDataComponent<T> c) { stack.set(c.type(), c.value()); }

    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getShape(level, pos);
    }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }

    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isSolidRender(level, pos)) return 15;
        return state.propagatesSkylightDown(level, pos) ? 0 : 1;
    }

    @Nullable
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected boolean isCollisionShapeFullBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(state.getCollisionShape(level, pos));
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float dureza = state.getDestroySpeed(level, pos);
        if (dureza == -1.0F) return 0.0F;
        // Without the tool a block asks for, digging is more than three times slower.
        return player.getDestroySpeed(state) / dureza / (player.hasCorrectToolForDrops(state) ? 30.0F : 100.0F);
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack stack, boolean dropExperience) {}

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !Block.isShapeFullBlock(state.getShape(level, pos)) && state.getFluidState().isEmpty();
    }

    protected boolean isRandomlyTicking(BlockState state) { return isRandomlyTicking; }

    public float getExplosionResistance() { return explosionResistance; }

    public SoundType getSoundType(BlockState state) { return soundType; }

    public PushReaction getPistonPushReaction(BlockState state) { return properties.pushReaction; }

    public float getFriction() { return properties.friction; }

    public abstract Item asItem();

    // ---- Properties ----

    public static class Properties {
        Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        boolean sinBotin;
        boolean canOcclude = true;
        boolean isAir;
        boolean ignitedByLava;
        boolean liquid;
        boolean forceSolidOff;
        boolean forceSolidOn;
        PushReaction pushReaction = PushReaction.NORMAL;
        boolean spawnTerrainParticles = true;
        /**
         * Every spawn is allowed by default in this stub. Minecraft allows one only on a state
         * whose top face is sturdy and whose light emission is below 14.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, e) -> true;
        StatePredicate isRedstoneConductor = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StatePredicate isViewBlocking = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StatePredicate hasPostProcess = (s, l, p) -> false;
        StatePredicate emissiveRendering = (s, l, p) -> false;
        boolean dynamicShape;
        boolean replaceable;

        private Properties() {}

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.mapColor = o.mapColor;
            p.hasCollision = o.hasCollision;
            p.soundType = o.soundType;
            p.lightEmission = o.lightEmission;
            p.explosionResistance = o.explosionResistance;
            p.destroyTime = o.destroyTime;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.isRandomlyTicking = o.isRandomlyTicking;
            p.friction = o.friction;
            p.speedFactor = o.speedFactor;
            p.jumpFactor = o.jumpFactor;
            p.sinBotin = o.sinBotin;
            p.canOcclude = o.canOcclude;
            p.isAir = o.isAir;
            p.ignitedByLava = o.ignitedByLava;
            p.liquid = o.liquid;
            p.forceSolidOff = o.forceSolidOff;
            p.forceSolidOn = o.forceSolidOn;
            p.pushReaction = o.pushReaction;
            p.spawnTerrainParticles = o.spawnTerrainParticles;
            p.isValidSpawn = o.isValidSpawn;
            p.isRedstoneConductor = o.isRedstoneConductor;
            p.isSuffocating = o.isSuffocating;
            p.isViewBlocking = o.isViewBlocking;
            p.hasPostProcess = o.hasPostProcess;
            p.emissiveRendering = o.emissiveRendering;
            p.dynamicShape = o.dynamicShape;
            p.replaceable = o.replaceable;
            return p;
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) { return ofFullCopy(block); }

        public Properties mapColor(MapColor color) { this.mapColor = s -> color; return this; }
        public Properties mapColor(Function<BlockState, MapColor> color) { this.mapColor = color; return this; }
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties friction(float f) { this.friction = f; return this; }
        public Properties speedFactor(float f) { this.speedFactor = f; return this; }
        public Properties jumpFactor(float f) { this.jumpFactor = f; return this; }
        public Properties sound(SoundType sound) { this.soundType = sound; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }
        public Properties strength(float destroyTime, float explosionResistance) { return destroyTime(destroyTime).explosionResistance(explosionResistance); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties dynamicShape() { this.dynamicShape = true; return this; }
        public Properties noLootTable() { this.sinBotin = true; return this; }
        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }
        public Properties forceSolidOff() { this.forceSolidOff = true; return this; }
        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { this.isValidSpawn = p; return this; }
        public Properties isRedstoneConductor(StatePredicate p) { this.isRedstoneConductor = p; return this; }
        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties isViewBlocking(StatePredicate p) { this.isViewBlocking = p; return this; }
        public Properties hasPostProcess(StatePredicate p) { this.hasPostProcess = p; return this; }
        public Properties emissiveRendering(StatePredicate p) { this.emissiveRendering = p; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties destroyTime(float t) { this.destroyTime = t; return this; }
        public Properties explosionResistance(float r) { this.explosionResistance = Math.max(0.0F, r); return this; }
        public Properties noTerrainParticles() { this.spawnTerrainParticles = false; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A value);
    }

    // ---- the state base ----

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        private final int lightEmission;
        private final boolean isAir;
        private final boolean canOcclude;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
            Properties p = owner.properties();
            this.lightEmission = p.lightEmission.applyAsInt(asState());
            this.isAir = p.isAir;
            this.canOcclude = p.canOcclude;
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }

        public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(owner); }

        public boolean is(Block block) { return owner == block; }

        public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }

        public boolean is(Holder<Block> block) { return block.value() == owner; }

        public boolean isAir() { return isAir; }

        public int getLightEmission() { return lightEmission; }

        public int getLightEmission(BlockGetter level, BlockPos pos) { return lightEmission; }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor.apply(asState()); }

        public SoundType getSoundType() { return owner.getSoundType(asState()); }

        public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) { return owner.getSoundType(asState()); }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

        public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

        public float getExplosionResistance(BlockGetter level, BlockPos pos, @Nullable Object explosion) { return owner.getExplosionResistance(); }

        public boolean canOcclude() { return canOcclude; }

        public boolean ignitedByLava() { return owner.properties().ignitedByLava; }

        public boolean liquid() { return owner.properties().liquid; }

        public PushReaction getPistonPushReaction() { return owner.getPistonPushReaction(asState()); }

        public boolean isSolid() {
            Properties p = owner.properties();
            if (p.forceSolidOn) return true;
            if (p.forceSolidOff || isAir) return false;
            // Solid when the collision box is big enough on average, or full height.
            VoxelShape s = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (s.isEmpty()) return false;
            var b = s.bounds();
            double alto = b.maxY - b.minY;
            // Minecraft's cut is an average of about 0.7292 rather than 0.73, and it never counts
            // a dynamic-shape block as solid. For example, a full-width box 3/16 tall averages (1
            // + 0.1875 + 1) / 3 = 0.7292. That is solid in Minecraft but not here.
            return (b.maxX - b.minX + alto + b.maxZ - b.minZ) / 3.0 >= 0.73 || alto >= 1.0;
        }

        /**
         * Minecraft derives this from isSolid and excludes cobweb and bamboo sapling. Here it
         * needs only collision and a non-air state, so a thin, low collision box that is not solid
         * still blocks motion.
         */
        public boolean blocksMotion() { return owner.hasCollision && !isAir; }

        /**
         * Minecraft reads only the replaceable property. Here a block marked air is replaceable
         * even without it.
         */
        public boolean canBeReplaced() { return owner.properties().replaceable || isAir; }

        public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(asState(), context); }

        public boolean canBeReplaced(Fluid fluid) { return owner.canBeReplaced(asState(), fluid); }

        public FluidState getFluidState() { return owner.getFluidState(asState()); }

        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }

        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }

        public boolean isSignalSource() { return owner.isSignalSource(asState()); }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getDirectSignal(asState(), level, pos, direction); }

        public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(asState()); }

        public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.getAnalogOutputSignal(asState(), level, pos); }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties().isRedstoneConductor.test(asState(), level, pos); }

        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties().isSuffocating.test(asState(), level, pos); }

        public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties().isViewBlocking.test(asState(), level, pos); }

        public boolean emissiveRendering(BlockGetter level, BlockPos pos) { return owner.properties().emissiveRendering.test(asState(), level, pos); }

        public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) { return owner.properties().isValidSpawn.test(asState(), level, pos, type); }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return canOcclude && Block.isShapeFullBlock(getOcclusionShape(level, pos));
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(asState(), level, pos, context); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(asState(), level, pos, context); }

        public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.getOcclusionShape(asState(), level, pos); }

        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.getBlockSupportShape(asState(), level, pos); }

        public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) { return owner.getInteractionShape(asState(), level, pos); }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return owner.isCollisionShapeFullBlock(asState(), level, pos); }

        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(asState(), level, pos); }

        public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(asState(), level, pos); }

        public float getShadeBrightness(BlockGetter level, BlockPos pos) { return owner.getShadeBrightness(asState(), level, pos); }

        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            VoxelShape s = getBlockSupportShape(level, pos);
            if (s.isEmpty()) return false;
            // Sturdy when the shape covers the whole face it touches.
            for (var b : s.toAabbs()) {
                boolean toca = switch (face) {
                    case DOWN -> b.minY <= 0;
                    case UP -> b.maxY >= 1;
                    case NORTH -> b.minZ <= 0;
                    case SOUTH -> b.maxZ >= 1;
                    case WEST -> b.minX <= 0;
                    case EAST -> b.maxX >= 1;
                };
                boolean cubre = switch (face.getAxis()) {
                    case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                    case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                    case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
                };
                if (toca && cubre) return true;
            }
            return false;
        }

        public boolean isPathfindable(PathComputationType type) { return owner.isPathfindable(asState(), type); }

        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }

        public BlockState mirror(Mirror mirror) { return owner.mirror(asState(), mirror); }

        public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(asState(), params); }

        @Nullable
        public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(asState(), level, pos); }

        @Nullable
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
            return owner instanceof EntityBlock eb ? eb.getTicker(level, asState(), type) : null;
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        /** Tells the six neighbours that this state changed, so each may reshape itself. */
        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) { updateNeighbourShapes(level, pos, flags, 512); }

        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            // Direction.values() visits down, up, north, south, west, east. Minecraft updates
            // neighbours west, east, north, south, down, up, so chained reshaping may run in
            // another order here.
            for (Direction d : Direction.values()) {
                BlockPos vecino = pos.relative(d);
                BlockState actual = level.getBlockState(vecino);
                BlockState nuevo = actual.updateShape(d.getOpposite(), asState(), level, vecino, pos);
                Block.updateOrDestroy(actual, nuevo, level, vecino, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }

        public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) { updateIndirectNeighbourShapes(level, pos, flags, 512); }

        public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            owner.updateIndirectNeighbourShapes(asState(), level, pos, flags, recursionLeft);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }

        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }

        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack stack, boolean dropExperience) {
            owner.spawnAfterBreak(asState(), level, pos, stack, dropExperience);
        }

        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }

        public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(asState(), level, pos, id, param); }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public boolean skipRendering(BlockState adjacent, Direction direction) { return owner.skipRendering(asState(), adjacent, direction); }

        /**
         * Only the dynamic-shape flag counts here. Minecraft also answers true when the collision
         * shape reaches outside the unit cube on any axis.
         */
        public boolean hasLargeCollisionShape() { return owner.dynamicShape; }

        public boolean useShapeForLightOcclusion() { return owner.useShapeForLightOcclusion(asState()); }
    }
}
