// Stand-in for Minecraft's ClientLevel (the game cannot be had here): the client's copy of a level; its
// local sounds go to the client's SoundManager (not played); recipes come from what the host gives it.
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
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects;
    @Nullable
    private RecipeManager recipeManager;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
        this.effects = dimension == Level.NETHER ? DimensionSpecialEffects.NETHER
                : dimension == Level.END ? DimensionSpecialEffects.END : DimensionSpecialEffects.OVERWORLD;
    }

    /** The recipes the client knows (the host hands the server's, as the recipe sync would). */
    public void ponerRecetas(RecipeManager recipeManager) { this.recipeManager = recipeManager; }

    @Override
    public RecipeManager getRecipeManager() { return recipeManager != null ? recipeManager : super.getRecipeManager(); }

    public DimensionSpecialEffects effects() { return effects; }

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
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    @Override
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    @Override
    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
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
