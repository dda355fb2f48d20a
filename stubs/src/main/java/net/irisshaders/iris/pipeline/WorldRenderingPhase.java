// Stand-in for Iris's WorldRenderingPhase (Iris cannot be had here): the phases of a frame.
package net.irisshaders.iris.pipeline;

public enum WorldRenderingPhase {
    NONE, SKY, SUNSET, CUSTOM_SKY, SUN, MOON, STARS, VOID, TERRAIN_SOLID, TERRAIN_CUTOUT_MIPPED, TERRAIN_CUTOUT,
    ENTITIES, BLOCK_ENTITIES, DESTROY, OUTLINE, DEBUG, HAND_SOLID, TERRAIN_TRANSLUCENT, TRIPWIRE, PARTICLES, CLOUDS,
    RAIN_SNOW, WORLD_BORDER, HAND_TRANSLUCENT
}
