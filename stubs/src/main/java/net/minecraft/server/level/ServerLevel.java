// Stand-in for Minecraft's ServerLevel (the game cannot be had here): a server dimension that ticks time, weather, block entities, random ticks and entities, and keeps saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    /** Chunks around each player that are kept loaded (the server's simulation distance). */
    public static final int DISTANCIA_SIMULACION = 6;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private boolean lluvia;
    private boolean tormenta;
    private int clearWeatherTime;
    private int weatherTime;
    @Nullable
    private BlockPos spawn;
    private boolean noSave;
    private long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(carpetaDatos(server, dimension), server.registryAccess());
    }

    /** world/data for the overworld, world/DIM-1/data and world/DIM1/data for the nether and the end (as the game lays them out). */
    @Nullable
    private static Path carpetaDatos(MinecraftServer server, ResourceKey<Level> dimension) {
        Path dir = server.getServerDirectory();
        if (dir == null) return null;
        Path mundo = dir.resolve("world");
        if (dimension == NETHER) mundo = mundo.resolve("DIM-1");
        else if (dimension == END) mundo = mundo.resolve("DIM1");
        else if (dimension != OVERWORLD) mundo = mundo.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        return mundo.resolve("data");
    }

    @Override
    protected ChunkSource crearChunkSource() { return new ServerChunkCache(this); }

    @Override
    public ServerChunkCache getChunkSource() { return (ServerChunkCache) super.getChunkSource(); }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /**
     * One level tick: weather, clocks, random ticks, block entities, entities. Players are ticked by
     * the server itself (and LevelTickEvent is posted around this by the server).
     */
    public void tick(BooleanSupplier hasTime) {
        tickWeatherCycle();
        getChunkSource().tick();
        for (ServerPlayer p : players()) getChunkSource().cargarAlrededor(new ChunkPos(p.blockPosition()), DISTANCIA_SIMULACION);
        gameTime++;
        if (!hasFixedTime()) dayTime++;
        tickRandomBlocks();
        tickBlockEntities();
        tickEntities();
    }

    private void tickWeatherCycle() {
        // When weatherTime reaches zero, rain flips once and the weather then stays as it is,
        // unlike Minecraft, which draws a new random duration.
        if (weatherTime > 0 && --weatherTime == 0) {
            lluvia = !lluvia;
            if (!lluvia) tormenta = false;
        }
        if (clearWeatherTime > 0) clearWeatherTime--;
        tickWeather(lluvia, tormenta);
    }

    /** Clear weather for clearTime ticks, or rain (and thunder) for weatherTime ticks. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.weatherTime = raining ? weatherTime : clearTime;
        this.lluvia = raining;
        this.tormenta = thundering;
    }

    @Override
    public void tickEntities() {
        // Players are ticked by the server, as their connection would.
        for (Entity e : new java.util.ArrayList<>(entidades)) {
            if (e.isRemoved() || e.isPassenger() || e instanceof ServerPlayer) continue;
            long c = ChunkPos.asLong(e.blockPosition());
            // Chunks with no data still tick their entities in this stub, while Minecraft ticks
            // entities only in entity-ticking chunks.
            if (getChunkSource().datos(c) != null && !ChunkLevel.isEntityTicking(getChunkSource().nivel(c))) continue;
            e.tick();
        }
        for (Entity e : new java.util.ArrayList<>(entidades)) if (e.isRemoved() && !(e instanceof ServerPlayer)) quitarEntidad(e);
    }

    /** The block entity's update packet goes to the players of this level. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity be = getChunkAt(pos).getBlockEntity(pos);
        if (be == null) return;
        Packet<ClientGamePacketListener> p = be.getUpdatePacket();
        if (p == null) return;
        for (ServerPlayer jugador : players()) if (jugador.connection != null) jugador.connection.send(p);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() { return (List<ServerPlayer>) (List<?>) jugadores; }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        getChunkSource().cargarAlrededor(new ChunkPos(player.blockPosition()), DISTANCIA_SIMULACION);
    }

    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        quitarEntidad(player);
    }

    @Nullable
    public Entity getEntity(UUID uuid) { return getEntityByUuid(uuid); }

    @Nullable
    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> l = players();
        return l.isEmpty() ? null : l.get(random.nextInt(l.size()));
    }

    public long getSeed() { return seed; }

    /** The world seed (0 unless the host sets one). */
    public void ponerSemilla(long seed) { this.seed = seed; }

    /** Where players appear: the set spawn, else on the ground at 0, 0. */
    public BlockPos getSharedSpawnPos() {
        if (spawn == null) {
            getChunk(0, 0);
            spawn = alturaDeSuelo(0, 0);
        }
        return spawn;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.spawn = pos.immutable(); }

    /** Top of the ground at a column, for spawning (the bottom when the column is empty). */
    public BlockPos alturaDeSuelo(int x, int z) { return new BlockPos(x, getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z); }

    public boolean isPositionEntityTicking(BlockPos pos) { return ChunkLevel.isEntityTicking(getChunkSource().nivel(ChunkPos.asLong(pos))); }

    public boolean noSave() { return noSave; }

    public void setNoSave(boolean noSave) { this.noSave = noSave; }

    public void save(@Nullable Object progress, boolean flush, boolean skipSave) {
        // Only saved data is written in this stub, while Minecraft also saves the level's chunks.
        if (!skipSave) dataStorage.save();
    }

    // ---- particles are only drawn by clients: nothing happens here ----

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                          double dx, double dy, double dz, double speed) {
        // This stub sends no packet and counts every player, while Minecraft counts only the
        // players in range that it sent one to.
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y, double z,
                                                              int count, double dx, double dy, double dz, double speed) {
        // True for any player of this level in this stub, while Minecraft also needs the player
        // within range (32, or 512 with longDistance) and sends the packet.
        return player.level() == this;
    }
}
