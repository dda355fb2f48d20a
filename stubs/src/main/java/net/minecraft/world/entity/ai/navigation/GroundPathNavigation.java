// Stand-in for Minecraft's GroundPathNavigation (the game cannot be had here): walking navigation.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;

    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    public void setCanOpenDoors(boolean v) { canOpenDoors = v; }
    public boolean canOpenDoors() { return canOpenDoors; }
}
