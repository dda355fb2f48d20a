// Stand-in for Minecraft's ClientLevel (the game cannot be had here): the client's copy of a level; its
// local sounds go to the client's SoundManager (not played); recipes come from what the host gives it.
// Joined to a server level (the loopback), it reads that level's blocks as if every block update arrived
// at once, and keeps its own block entities, made from the server's update tags and refreshed by their
// update packets, as the chunk data and ClientboundBlockEntityDataPacket would.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.nbt.CompoundTag;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects;
    @Nullable
    private RecipeManager recipeManager;

    /** The server level whose blocks this client sees (null: a level of its own). */
    @Nullable
    private final Level servidor;
    private final Map<BlockPos, BlockEntity> copias = new HashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) { this(dimension, registryAccess, null); }

    /** The client's copy of a server level, joined to it by the host's loopback. */
    public ClientLevel(Level servidor) { this(servidor.dimension(), servidor.registryAccess(), servidor); }

    private ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, @Nullable Level servidor) {
        super(dimension, registryAccess, true);
        this.servidor = servidor;
        this.effects = dimension == Level.NETHER ? DimensionSpecialEffects.NETHER
                : dimension == Level.END ? DimensionSpecialEffects.END : DimensionSpecialEffects.OVERWORLD;
    }

    /** The recipes the client knows (the host hands the server's, as the recipe sync would). */
    public void ponerRecetas(RecipeManager recipeManager) { this.recipeManager = recipeManager; }

    @Override
    public RecipeManager getRecipeManager() { return recipeManager != null ? recipeManager : super.getRecipeManager(); }

    public DimensionSpecialEffects effects() { return effects; }

    // ---- what the server sends: blocks, block entities, time ----

    @Override
    public BlockState getBlockState(BlockPos pos) { return servidor != null ? servidor.getBlockState(pos) : super.getBlockState(pos); }

    @Override
    public boolean isLoaded(BlockPos pos) { return servidor != null ? servidor.isLoaded(pos) : super.isLoaded(pos); }

    /** The client's own block entity where the server has one: made from its update tag the first time it is asked for. */
    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (servidor == null) return super.getBlockEntity(pos);
        BlockEntity s = servidor.getBlockEntity(pos);
        BlockEntity c = copias.get(pos);
        if (c != null && (s == null || c.getType() != s.getType())) {
            copias.remove(pos);
            tickers.remove(pos);
            c.setRemoved();
            c = null;
        }
        if (s == null) return null;
        if (c == null) {
            c = s.getType().create(pos.immutable(), s.getBlockState());
            if (c == null) return null;
            c.setLevel(this);
            copias.put(pos.immutable(), c);
            c.handleUpdateTag(s.getUpdateTag(registryAccess()), registryAccess());
            BlockEntityTicker<?> t = s.getBlockState().getTicker(this, c.getType());
            if (t != null) tickers.put(pos.immutable(), (BlockEntityTicker<BlockEntity>) t);
            c.onLoad();
        } else if (c.getBlockState() != s.getBlockState()) {
            c.setBlockState(s.getBlockState());
        }
        return c;
    }

    /** A block entity's update packet arrived (ClientboundBlockEntityDataPacket). */
    public void datosBloque(BlockPos pos, CompoundTag tag) {
        BlockEntity be = getBlockEntity(pos);
        if (be != null) be.handleUpdateTag(tag, registryAccess());
    }

    /** One client tick of the level: the server's clock and weather, then the client-side block entity tickers and entities. */
    public void tickCliente() {
        if (servidor != null) {
            // Clock and weather are copied every tick; Minecraft gets them from packets.
            // getThunderLevel returns thunder times rain, so dividing by rain recovers the stored
            // thunder: rain 0.5, read 0.4, set 0.8.
            gameTime = servidor.getGameTime();
            dayTime = servidor.dayTime();
            float lluvia = servidor.getRainLevel(1.0F);
            setRainLevel(lluvia);
            setThunderLevel(lluvia > 0.0F ? servidor.getThunderLevel(1.0F) / lluvia : 0.0F);
        }
        for (BlockPos pos : java.util.List.copyOf(tickers.keySet())) {
            BlockEntity be = getBlockEntity(pos);
            BlockEntityTicker<BlockEntity> t = tickers.get(pos);
            if (be != null && t != null && !be.isRemoved()) t.tick(this, pos, be.getBlockState(), be);
        }
        tickEntities();
    }

    public float getStarBrightness(float partialTick) {
        float f = getTimeOfDay(partialTick);
        float g = 1.0F - (Mth.cos(f * ((float) Math.PI * 2F)) * 2.0F + 0.25F);
        g = Mth.clamp(g, 0.0F, 1.0F);
        return g * g * 0.5F;
    }

    public Iterable<Entity> entitiesForRendering() { return java.util.List.copyOf(entidades); }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        // distanceDelay is ignored, so the sound plays at once; Minecraft delays it by the
        // distance to the camera.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    @Override
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    @Override
    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Played at a fixed spot; Minecraft binds the sound to the entity so it follows it.
        playLocalSound(entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch, false);
    }

    /** The client ticks its own player; the level ticks the other entities. */
    @Override
    public void tickEntities() {
        for (Entity e : java.util.List.copyOf(entidades)) {
            if (e.isRemoved() || e.isPassenger() || e instanceof LocalPlayer) continue;
            e.tick();
        }
        for (Entity e : java.util.List.copyOf(entidades)) if (e.isRemoved()) quitarEntidad(e);
    }
}
