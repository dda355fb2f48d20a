// Stand-in for Minecraft's Biome (the game cannot be had here): climate only (precipitation and temperature).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;

public class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;

    public Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
    }

    public boolean hasPrecipitation() { return hasPrecipitation; }

    public float getBaseTemperature() { return temperature; }

    public float getDownfall() { return downfall; }

    /** Cold biomes cool off with height above sea level (one degree per 600 blocks here). */
    public float getTemperature(BlockPos pos) {
        // This stub has no positional noise and no temperature modifier, unlike Minecraft, where
        // the temperature falls by 0.05 per 40 blocks above height 80 and noise is added.
        return pos.getY() > 80 ? temperature - (pos.getY() - 80) / 600.0F : temperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos) { return getTemperature(pos) < 0.15F; }

    public boolean warmEnoughToRain(BlockPos pos) { return !coldEnoughToSnow(pos); }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation implements StringRepresentable {
        NONE("none"),
        RAIN("rain"),
        SNOW("snow");

        private final String name;

        Precipitation(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }
}
