// Stand-in for Minecraft's DimensionType (the game cannot be had here): the fixed traits of a dimension (sky, ceiling, clock, height).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                            double coordinateScale, int minY, int height, int logicalHeight, ResourceLocation effectsLocation,
                            float ambientLight) {
    public static final ResourceLocation OVERWORLD_EFFECTS = ResourceLocation.withDefaultNamespace("overworld");
    public static final ResourceLocation NETHER_EFFECTS = ResourceLocation.withDefaultNamespace("the_nether");
    public static final ResourceLocation END_EFFECTS = ResourceLocation.withDefaultNamespace("the_end");

    public static final DimensionType DEFAULT_OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0, -64, 384, 384, OVERWORLD_EFFECTS, 0.0F);
    public static final DimensionType DEFAULT_NETHER = new DimensionType(OptionalLong.of(18000L), false, true, true, false, 8.0, 0, 256, 128, NETHER_EFFECTS, 0.1F);
    public static final DimensionType DEFAULT_END = new DimensionType(OptionalLong.of(6000L), false, false, false, false, 1.0, 0, 256, 256, END_EFFECTS, 0.0F);

    public boolean hasFixedTime() { return fixedTime.isPresent(); }

    /** Fraction of the day (0 = noon) with the sun lingering a little around dawn and dusk, like the sky. */
    public float timeOfDay(long dayTime) {
        double d = Mth.frac(fixedTime.orElse(dayTime) / 24000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    public int moonPhase(long dayTime) { return (int) (dayTime / 24000L % 8L + 8L) % 8; }
}
