// Stand-in for Minecraft's LookControl (the game cannot be had here): turns the mob's head to a point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl implements Control {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected int lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity e) { setLookAt(e.getX(), e.getEyeY(), e.getZ()); }
    public void setLookAt(double x, double y, double z) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        lookAtCooldown = 2;
    }
    public boolean isLookingAtTarget() { return lookAtCooldown > 0; }

    /**
     * The game zeroes pitch at the start of every tick and clamps head yaw to the body while
     * navigating; this stub does neither.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ(), dy = wantedY - mob.getEyeY();
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f, mob.getHeadRotSpeed()));
            mob.setXRot(rotateTowards(mob.getXRot(), (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), mob.getMaxHeadXRot()));
        } else {
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), mob.yBodyRot, 10f));
        }
    }
}
