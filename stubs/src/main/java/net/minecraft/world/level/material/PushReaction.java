// Stand-in for Minecraft's PushReaction (the game cannot be had here): what a piston does to a block.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
