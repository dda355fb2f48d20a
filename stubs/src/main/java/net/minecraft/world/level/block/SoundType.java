// Stand-in for Minecraft's SoundType (the game cannot be had here): a block's sound set.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = de("stone");
    public static final SoundType WOOD = de("wood");
    public static final SoundType GLASS = de("glass");
    public static final SoundType METAL = de("metal");
    public static final SoundType COPPER = de("copper");
    public static final SoundType NETHERITE_BLOCK = de("netherite_block");
    public static final SoundType AMETHYST_CLUSTER = de("amethyst_cluster");
    public static final SoundType GRASS = de("grass");
    public static final SoundType GRAVEL = de("gravel");
    public static final SoundType CALCITE = de("calcite");
    public static final SoundType TUFF = de("tuff");
    public static final SoundType DEEPSLATE = de("deepslate");
    public static final SoundType MOSS = de("moss");
    /**
     * Minecraft's EMPTY uses the silent SoundEvents.EMPTY for all five sounds, not block.empty
     * events.
     */
    public static final SoundType EMPTY = de("empty");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType de(String nombre) {
        return new SoundType(1.0F, 1.0F, evento(nombre, "break"), evento(nombre, "step"), evento(nombre, "place"),
                evento(nombre, "hit"), evento(nombre, "fall"));
    }

    private static SoundEvent evento(String nombre, String que) {
        // Builds new events rather than using Minecraft's registered SoundEvents constants.
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + nombre + "." + que));
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getStepSound() { return stepSound; }

    public SoundEvent getPlaceSound() { return placeSound; }

    public SoundEvent getHitSound() { return hitSound; }

    public SoundEvent getFallSound() { return fallSound; }
}
