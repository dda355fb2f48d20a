// Stand-in for Minecraft's FlyingPathNavigation (the game cannot be had here): flying navigation, arriving in three dimensions.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingPathNavigation extends PathNavigation {
    private boolean canOpenDoors, canPassDoors = true;

    public FlyingPathNavigation(Mob mob, Level level) { super(mob, level); }

    public void setCanOpenDoors(boolean v) { canOpenDoors = v; }
    public void setCanPassDoors(boolean v) { canPassDoors = v; }

    @Override
    protected boolean arrived() { return mob.position().distanceToSqr(target) < Math.max(0.25, mob.getBbWidth() * mob.getBbWidth() / 4); }
}
