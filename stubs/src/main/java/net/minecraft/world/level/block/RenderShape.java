// Stand-in for Minecraft's RenderShape (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
