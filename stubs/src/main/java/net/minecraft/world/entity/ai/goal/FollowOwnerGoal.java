// Stand-in for Minecraft's FollowOwnerGoal (the game cannot be had here): a tamed animal walks after its owner, teleporting when far.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    @Nullable private LivingEntity owner;
    private final double speedModifier;
    private final float startDistance, stopDistance;
    private int timeToRecalcPath;

    public FollowOwnerGoal(TamableAnimal tamable, double speed, float startDistance, float stopDistance) {
        this.tamable = tamable;
        this.speedModifier = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity o = tamable.getOwner();
        if (o == null || o.isSpectator() || tamable.unableToMoveToOwner()) return false;
        if (tamable.distanceToSqr(o) < startDistance * startDistance) return false;
        owner = o;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !tamable.getNavigation().isDone() && !tamable.unableToMoveToOwner()
                && tamable.distanceToSqr(owner) > stopDistance * stopDistance;
    }

    /**
     * Start and stop leave the water pathfinding malus alone; the game zeroes it while following
     * and restores it afterwards.
     */
    @Override public void start() { timeToRecalcPath = 0; }

    @Override
    public void stop() {
        owner = null;
        tamable.getNavigation().stop();
    }

    /** Salta a un hueco libre con suelo a 2-3 bloques del dueño. */
    private void teletransportar() {
        BlockPos base = owner.blockPosition();
        for (int i = 0; i < 10; i++) {
            int dx = tamable.getRandom().nextIntBetweenInclusive(-3, 3), dz = tamable.getRandom().nextIntBetweenInclusive(-3, 3);
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) continue;
            BlockPos p = base.offset(dx, tamable.getRandom().nextIntBetweenInclusive(-1, 1), dz);
            // The spot test is only air at feet and head over a non-air block, while the game
            // requires a walkable path type and no collision.
            if (!tamable.level().getBlockState(p).isAir() || !tamable.level().getBlockState(p.above()).isAir()
                    || tamable.level().getBlockState(p.below()).isAir()) continue;
            tamable.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, tamable.getYRot(), tamable.getXRot());
            tamable.getNavigation().stop();
            return;
        }
    }

    @Override
    public void tick() {
        tamable.getLookControl().setLookAt(owner);
        if (--timeToRecalcPath > 0) return;
        timeToRecalcPath = adjustedTickDelay(10);
        if (tamable.distanceToSqr(owner) >= 144.0) {
            teletransportar();
        } else {
            tamable.getNavigation().moveTo(owner, speedModifier);
        }
    }
}
