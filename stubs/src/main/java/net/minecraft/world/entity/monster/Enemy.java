// Stand-in for Minecraft's Enemy marker (the game cannot be had here): hostile mobs implement it.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
