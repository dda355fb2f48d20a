// Stand-in for Minecraft's DimensionSpecialEffects (the game cannot be had here): a dimension's sky settings.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

/**
 * A plain class here, while in Minecraft it is abstract and each dimension's subclass supplies the
 * fog colour and whether a spot is foggy.
 */
public class DimensionSpecialEffects {
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
                                   boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public static final DimensionSpecialEffects OVERWORLD = new DimensionSpecialEffects(192.0F, true, SkyType.NORMAL, false, false);
    public static final DimensionSpecialEffects NETHER = new DimensionSpecialEffects(Float.NaN, true, SkyType.NONE, false, true);
    public static final DimensionSpecialEffects END = new DimensionSpecialEffects(Float.NaN, false, SkyType.END, true, false);

    public float getCloudHeight() { return cloudLevel; }

    public boolean hasGround() { return hasGround; }

    public SkyType skyType() { return skyType; }

    public boolean forceBrightLightmap() { return forceBrightLightmap; }

    public boolean constantAmbientLight() { return constantAmbientLight; }

    public enum SkyType { NONE, NORMAL, END }
}
