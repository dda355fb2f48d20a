// Stand-in for Minecraft's BlockAndTintGetter (the game cannot be had here): a block getter that client colour code reads.
package net.minecraft.world.level;

/**
 * Declares none of Minecraft's shade, tint or light methods.
 */
public interface BlockAndTintGetter extends BlockGetter {
}
