// Stand-in for Minecraft's Level (the game cannot be had here): keeps block states, block entities and entities, and ticks them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.CapabilityListenerHolder;

public abstract class Level implements LevelAccessor, SignalGetter, AutoCloseable {
    public static final ResourceKey<Registry<Level>> DIMENSION_KEY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_KEY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_KEY, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_KEY, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;
    public static final long TICKS_PER_DAY = 24000L;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final ChunkSource chunkSourceBase;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Holder<Biome> bioma;
    private final net.minecraft.world.level.dimension.DimensionType dimensionType;
    @Nullable
    private DamageSources damageSources;

    protected long gameTime;
    protected long dayTime;
    protected float oRainLevel, rainLevel, oThunderLevel, thunderLevel;
    protected Difficulty difficulty = Difficulty.NORMAL;
    /** Random ticks per 16x16x16 section per tick (the randomTickSpeed game rule). */
    protected int randomTickSpeed = 3;

    protected final List<Entity> entidades = new ArrayList<>();
    protected final List<Player> jugadores = new ArrayList<>();
    private final Map<Integer, Entity> porId = new LinkedHashMap<>();
    private final Map<UUID, Entity> porUuid = new LinkedHashMap<>();

    private final List<LevelChunk.Ticker<?>> tickers = new ArrayList<>();
    private final List<LevelChunk.Ticker<?>> tickersNuevos = new ArrayList<>();
    private final List<BlockEntity> beNuevos = new ArrayList<>();
    private boolean tickandoBe;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        // The dimension type is chosen from the key alone, with any key but the nether and the end
        // counted as overworld; the game takes the dimension type the level is built with.
        this.dimensionType = dimension == NETHER ? net.minecraft.world.level.dimension.DimensionType.DEFAULT_NETHER
                : dimension == END ? net.minecraft.world.level.dimension.DimensionType.DEFAULT_END
                : net.minecraft.world.level.dimension.DimensionType.DEFAULT_OVERWORLD;
        this.bioma = Holder.direct(dimension == NETHER ? new Biome(false, 2.0F, 0.0F)
                : dimension == END ? new Biome(false, 0.5F, 0.5F) : new Biome(true, 0.8F, 0.4F));
        this.chunkSourceBase = crearChunkSource();
    }

    /** The chunk source this level keeps its chunks in (server levels make a ServerChunkCache). */
    protected ChunkSource crearChunkSource() { return new ChunkSource(this); }

    public ChunkSource getChunkSource() { return chunkSourceBase; }

    public ResourceKey<Level> dimension() { return dimension; }

    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return dimensionType; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }

    @Override
    @Nullable
    public MinecraftServer getServer() { return null; }

    /** The server's recipes (client levels give the ones they were sent). */
    public RecipeManager getRecipeManager() { return getServer().getRecipeManager(); }

    @Override
    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    /**
     * Built from the difficulty alone; the game also weighs the day time, how long the chunk has
     * been inhabited and the moon brightness.
     */
    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(difficulty); }

    // ---- height ----

    @Override
    public int getMinBuildHeight() { return dimensionType.minY(); }

    @Override
    public int getHeight() { return dimensionType.height(); }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE
                && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    // ---- chunks ----

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) { return getChunkSource().hasChunk(chunkX, chunkZ); }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) { return getChunkSource().getChunk(chunkX, chunkZ, true); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean shouldTickBlocksAt(long chunkPos) { return ChunkLevel.isBlockTicking(getChunkSource().nivel(chunkPos)); }

    public boolean shouldTickBlocksAt(BlockPos pos) { return shouldTickBlocksAt(ChunkPos.asLong(pos)); }

    /** Data of the chunk holding pos, loaded or not; null where nothing was ever put. */
    @Nullable
    private LevelChunk datos(BlockPos pos) { return getChunkSource().datos(ChunkPos.asLong(pos)); }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk c = datos(pos);
        // Where nothing was loaded yet, what the world would generate there.
        return c == null ? getChunkSource().generado(pos) : c.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Fluids.EMPTY.defaultFluidState();
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * Puts a state at pos. Flags: 1 tells the neighbours, 2 sends the change to clients, 16 skips the
     * neighbours' shape updates, 64 marks a piston move.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // No debug-world check here; on the server the game also refuses every change in a debug
        // world.
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState antes = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (antes == null) return false;
        BlockState ahora = getBlockState(pos);
        if (ahora == state) {
            // On the server the game also sends the change only once the chunk has reached
            // block-ticking status; this stub sends it whatever the chunk's status.
            if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0)) {
                sendBlockUpdated(pos, antes, state, flags);
            }
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                blockUpdated(pos, antes.getBlock());
                if (!isClientSide && state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                antes.updateIndirectNeighbourShapes(this, pos, f, recursionLeft - 1);
                state.updateNeighbourShapes(this, pos, f, recursionLeft - 1);
                state.updateIndirectNeighbourShapes(this, pos, f, recursionLeft - 1);
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState f = getFluidState(pos);
        return setBlock(pos, f.createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft) {
        BlockState s = getBlockState(pos);
        if (s.isAir()) return false;
        FluidState f = getFluidState(pos);
        // The game also plays the block-break level event for blocks other than fire and, once the
        // block is set, emits a block-destroy game event; this stub does neither.
        if (drop) {
            BlockEntity be = s.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(s, this, pos, be, entity, ItemStack.EMPTY);
        }
        return setBlock(pos, f.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Client levels redraw here; server levels send the change (and block entity data) to players. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {}

    @Override
    public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }

    /** Tells the six neighbours (west, east, down, up, north, south) that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Each neighbour is told at once, so chained updates recurse on the Java stack; the game's
        // server queues them through its neighbour updater, which caps how long a chain may run.
        for (Direction d : new Direction[]{Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH}) {
            neighborChanged(pos.relative(d), block, pos);
        }
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip) {
        for (Direction d : new Direction[]{Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH}) {
            if (d != skip) neighborChanged(pos.relative(d), block, pos);
        }
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (isClientSide || !isLoaded(pos)) return;
        getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    /** Comparators read output signals; the stand-in game has none, so nobody needs telling. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {}

    public boolean mayInteract(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Without chunk data the generated column is scanned from the top down; the game loads the
        // chunk and reads its heightmap instead.
        LevelChunk c = getChunkSource().datos(ChunkPos.asLong(x >> 4, z >> 4));
        if (c != null) return c.getHeight(type, x, z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, getMaxBuildHeight() - 1, z);
        for (; p.getY() >= getMinBuildHeight(); p.move(0, -1, 0)) {
            if (type.isOpaque().test(getChunkSource().generado(p))) return p.getY() + 1;
        }
        return getMinBuildHeight();
    }

    /**
     * One biome, fixed per dimension at construction, answers for every position; the game reads
     * the biome stored in the chunk at pos.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return bioma; }

    // ---- block entities ----

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk c = datos(pos);
        if (c == null) return null;
        // For chunk data that is not loaded it asks with CHECK; the game loads the chunk, asks
        // with IMMEDIATE, and on the server gives null off the main thread.
        return c.getBlockEntity(pos, c.isLoaded() ? LevelChunk.EntityCreationType.IMMEDIATE : LevelChunk.EntityCreationType.CHECK);
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).addAndRegisterBlockEntity(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    /** A block entity saved new data: its chunk must be saved. */
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk c = datos(pos);
        if (c != null) c.setUnsaved(true);
    }

    /** A block entity that entered the level gets onLoad at the start of the next block entity tick. */
    public void addFreshBlockEntity(BlockEntity be) { beNuevos.add(be); }

    public void addBlockEntityTicker(LevelChunk.Ticker<?> ticker) {
        if (tickandoBe) tickersNuevos.add(ticker); else tickers.add(ticker);
    }

    /** Runs onLoad for new block entities, then every live ticker in block-ticking chunks. */
    public void tickBlockEntities() {
        if (!beNuevos.isEmpty()) {
            List<BlockEntity> nuevos = new ArrayList<>(beNuevos);
            beNuevos.clear();
            for (BlockEntity be : nuevos) if (!be.isRemoved()) be.onLoad();
        }
        tickandoBe = true;
        try {
            if (!tickersNuevos.isEmpty()) {
                tickers.addAll(tickersNuevos);
                tickersNuevos.clear();
            }
            tickers.removeIf(LevelChunk.Ticker::isRemoved);
            for (int i = 0; i < tickers.size(); i++) tickers.get(i).tick();
        } finally {
            tickandoBe = false;
        }
    }

    // ---- capabilities (NeoForge) ----

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable C context) {
        return cap.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable BlockState state,
                                  @Nullable BlockEntity be, @Nullable C context) {
        return cap.getCapability(this, pos, state, be, context);
    }

    public void invalidateCapabilities(BlockPos pos) { CapabilityListenerHolder.invalidatePos(this, pos); }

    /** Everything cached inside a chunk (its load or unload). */
    public void invalidateCapabilities(ChunkPos pos) {
        // Only positions that hold a block entity are invalidated; NeoForge invalidates every
        // capability listener registered in the chunk, whether a block entity stands there or not.
        List<BlockPos> dentro = new ArrayList<>();
        LevelChunk c = getChunkSource().datos(pos.toLong());
        if (c != null) dentro.addAll(c.getBlockEntitiesPos());
        for (BlockPos p : dentro) invalidateCapabilities(p);
    }

    // ---- time and weather ----

    public long getGameTime() { return gameTime; }

    @Override
    public long dayTime() { return dayTime; }

    public void setGameTime(long t) { this.gameTime = t; }

    public void setDayTime(long t) { this.dayTime = t; }

    public boolean hasFixedTime() { return dimensionType.hasFixedTime(); }

    public float getTimeOfDay(float partialTick) { return dimensionType.timeOfDay(dayTime); }

    public float getSunAngle(float partialTick) { return getTimeOfDay(partialTick) * (float) (Math.PI * 2); }

    public int getMoonPhase() { return dimensionType.moonPhase(dayTime); }

    /** Sky darkness 0 (full day) .. 11 (night), lowered by rain and thunder. */
    public int getSkyDarken() {
        float sol = Mth.cos(getTimeOfDay(1.0F) * (float) (Math.PI * 2));
        float luz = Mth.clamp(sol * 2.0F + 0.5F, 0.0F, 1.0F);
        luz *= 1.0F - getRainLevel(1.0F) * 5.0F / 16.0F;
        luz *= 1.0F - getThunderLevel(1.0F) * 5.0F / 16.0F;
        return (int) ((1.0F - luz) * 11.0F);
    }

    public boolean isDay() { return !hasFixedTime() && getSkyDarken() < 4; }

    public boolean isNight() { return !hasFixedTime() && !isDay(); }

    public float getRainLevel(float partialTick) { return Mth.lerp(partialTick, oRainLevel, rainLevel); }

    public float getThunderLevel(float partialTick) { return Mth.lerp(partialTick, oThunderLevel, thunderLevel) * getRainLevel(partialTick); }

    public void setRainLevel(float v) {
        float f = Mth.clamp(v, 0.0F, 1.0F);
        this.oRainLevel = f;
        this.rainLevel = f;
    }

    public void setThunderLevel(float v) {
        float f = Mth.clamp(v, 0.0F, 1.0F);
        this.oThunderLevel = f;
        this.thunderLevel = f;
    }

    /**
     * The sky check is this stub's own: the game's isRaining and isThundering compare only the
     * rain and thunder levels with 0.2 and 0.9.
     */
    private boolean tieneCielo() { return dimensionType.hasSkyLight() && !dimensionType.hasCeiling(); }

    public boolean isRaining() { return tieneCielo() && getRainLevel(1.0F) > 0.2F; }

    public boolean isThundering() { return tieneCielo() && getThunderLevel(1.0F) > 0.9F; }

    public boolean isRainingAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos)) return false;
        if (getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY() > pos.getY()) return false;
        return getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    // ---- sounds, particles, events (nothing is played or drawn here; sounds played are recorded) ----

    /** A sound played in this level (not heard: only kept so it can be read back). */
    public record SonidoOido(SoundEvent sonido, double x, double y, double z, float volumen) {}

    private final List<SonidoOido> sonidosOidos = new ArrayList<>();

    /** The latest 1024 sounds played in this level (oldest first); tests may clear it. */
    public List<SonidoOido> sonidosOidos() { return sonidosOidos; }

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (sonidosOidos.size() >= 1024) sonidosOidos.remove(0); // keeps the latest only
        sonidosOidos.add(new SonidoOido(sound, x, y, z, volume));
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(player, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(@Nullable Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The entity is dropped even when it is a player; the game passes a player on, and its
        // server then leaves that player out when sending the sound.
        playSound((Player) null, pos, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {}

    public void broadcastEntityEvent(Entity entity, byte state) {}

    public void blockEvent(BlockPos pos, Block block, int id, int param) { getBlockState(pos).triggerEvent(this, pos, id, param); }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    // ---- entities ----

    /** Adds an entity to the level; it ticks from the next level tick. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || porId.containsKey(entity.getId())) return false;
        entity.setLevel(this);
        entidades.add(entity);
        porId.put(entity.getId(), entity);
        porUuid.put(entity.getUUID(), entity);
        if (entity instanceof Player p) jugadores.add(p);
        return true;
    }

    /** Takes an entity out of the level's lists (it is removed, or leaves with its player). */
    protected void quitarEntidad(Entity entity) {
        entidades.remove(entity);
        porId.remove(entity.getId());
        porUuid.remove(entity.getUUID());
        if (entity instanceof Player p) jugadores.remove(p);
    }

    @Nullable
    public Entity getEntity(int id) { return porId.get(id); }

    @Nullable
    public Entity getEntityByUuid(UUID uuid) { return porUuid.get(uuid); }

    public List<? extends Player> players() { return jugadores; }

    /** Every entity the level holds, in the order they came in. */
    public List<Entity> todasLasEntidades() { return java.util.Collections.unmodifiableList(entidades); }

    public Iterable<Entity> entitiesForRendering() { return todasLasEntidades(); }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : entidades) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) l.add(e);
        }
        return l;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> l = new ArrayList<>();
        for (Entity e : entidades) {
            if (clazz.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = clazz.cast(e);
                if (filter.test(t)) l.add(t);
            }
        }
        return l;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : jugadores) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    /** creativeExcluded: creative players do not count (spectators never do). */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeExcluded) {
        return getNearestPlayer(x, y, z, maxDistance, e -> !e.isSpectator() && !(creativeExcluded && e instanceof Player p && p.isCreative()));
    }

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> filter) {
        Player mejor = null;
        double d = -1.0;
        for (Player p : jugadores) {
            if (p.isRemoved() || filter != null && !filter.test(p)) continue;
            double dist = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || dist < maxDistance * maxDistance) && (d == -1.0 || dist < d)) {
                d = dist;
                mejor = p;
            }
        }
        return mejor;
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (Player p : jugadores) if (!p.isSpectator() && p.isAlive() && p.distanceToSqr(x, y, z) < range * range) return true;
        return false;
    }

    /** Ticks each entity that is in an entity-ticking chunk (or where nothing was ever loaded), then drops the removed ones. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entidades)) {
            if (e.isRemoved() || e.isPassenger()) continue;
            long c = ChunkPos.asLong(e.blockPosition());
            if (getChunkSource().datos(c) != null && !ChunkLevel.isEntityTicking(getChunkSource().nivel(c))) continue;
            e.tick();
        }
        for (Entity e : new ArrayList<>(entidades)) if (e.isRemoved()) quitarEntidad(e);
    }

    /** Random ticks: each randomly ticking block gets randomTickSpeed chances in 4096 per tick. */
    protected void tickRandomBlocks() {
        if (randomTickSpeed <= 0) return;
        for (LevelChunk c : getChunkSource().cargados()) {
            if (!ChunkLevel.isBlockTicking(c.nivel()) || c.aleatorios().isEmpty()) continue;
            for (long clave : new LongArrayList(c.aleatorios())) {
                if (random.nextInt(4096) >= randomTickSpeed) continue;
                BlockPos pos = BlockPos.of(clave);
                BlockState s = c.getBlockState(pos);
                // Only block states are ticked; the game also random-ticks fluid states, and its
                // chunk tick also forms ice and snow and may strike lightning.
                if (s.isRandomlyTicking() && this instanceof net.minecraft.server.level.ServerLevel sl) s.randomTick(sl, pos, random);
            }
        }
    }

    /** Weather moves towards its target a hundredth per tick. */
    protected void tickWeather(boolean lluvia, boolean tormenta) {
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
        rainLevel = Mth.clamp(rainLevel + (lluvia ? 0.01F : -0.01F), 0.0F, 1.0F);
        thunderLevel = Mth.clamp(thunderLevel + (tormenta ? 0.01F : -0.01F), 0.0F, 1.0F);
    }

    // ---- explosions ----

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Every breaking kind maps to DESTROY here; the game consults its game rules, so MOB gives
        // KEEP when mobGriefing is off, and by default BLOCK and MOB give DESTROY_WITH_DECAY.
        Explosion.BlockInteraction bloques = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TNT, BLOCK, MOB -> Explosion.BlockInteraction.DESTROY;
        };
        Explosion e = new Explosion(this, source, x, y, z, radius, fire, bloques);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Start(this, e)).isCanceled()) return e;
        e.explode();
        e.finalizeExplosion(true);
        return e;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }

    @Override
    public void close() {}

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
