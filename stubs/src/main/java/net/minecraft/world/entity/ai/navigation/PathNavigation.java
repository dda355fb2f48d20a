// Stand-in for Minecraft's PathNavigation (the game cannot be had here): walks a mob straight to a target point (no path search).
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Vec3 target;
    protected double speedModifier;
    protected boolean canFloat;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always returns true and heads straight for the point, unlike Minecraft, which searches for a
     * path and returns false when none is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity e, double speed) { return moveTo(e.getX(), e.getY(), e.getZ(), speed); }

    public void setSpeedModifier(double s) { speedModifier = s; }
    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return target != null; }
    public void stop() { target = null; }
    @Nullable public BlockPos getTargetPos() { return target == null ? null : BlockPos.containing(target); }
    public void setCanFloat(boolean f) { canFloat = f; }
    public boolean canFloat() { return canFloat; }

    /** Llegada: a menos de la mitad del ancho (mínimo 0.5) en horizontal. */
    protected boolean arrived() {
        double dx = target.x - mob.getX(), dz = target.z - mob.getZ();
        double r = Math.max(0.5, mob.getBbWidth() / 2);
        return dx * dx + dz * dz < r * r && Math.abs(target.y - mob.getY()) < 1.0;
    }

    public void tick() {
        if (target == null) return;
        if (arrived()) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
    }
}
