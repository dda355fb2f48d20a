// Stand-in for Minecraft's MoveControl (the game cannot be had here): turns the mob to a wanted point and sets its walking speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl implements Control {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5e-7) {
                mob.setZza(0f);
                return;
            }
            float giro = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
            mob.setYRot(rotateTowards(mob.getYRot(), giro, 90f));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            mob.setZza(mob.getSpeed());
            // This uses a fixed 0.6 rise, where the game uses the mob's step height, also jumps
            // for tall block shapes ahead, and jumps through its jump control.
            if (dy > 0.6 && dx * dx + dz * dz < Math.max(1.0, mob.getBbWidth())) {
                mob.setJumping(true);
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (mob.onGround()) {
                mob.setJumping(false);
                operation = Operation.WAIT;
            }
        } else {
            mob.setZza(0f);
        }
    }

    /**
     * STRAFE has no branch in tick, so it acts as WAIT here.
     */
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
