// Stand-in for Minecraft's TooltipComponent (the game cannot be had here): extra tooltip content an item may show.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
