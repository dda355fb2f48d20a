// Stand-in for Minecraft's SitWhenOrderedToGoal (the game cannot be had here): keeps a tamed animal sitting while ordered to.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class SitWhenOrderedToGoal extends Goal {
    private final TamableAnimal mob;

    public SitWhenOrderedToGoal(TamableAnimal mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP, Flag.MOVE));
    }

    @Override public boolean canContinueToUse() { return mob.isOrderedToSit(); }

    @Override
    public boolean canUse() {
        // Only water is checked, where the game also refuses to sit in a bubble column.
        if (!mob.isTame() || mob.isInWater() || !mob.onGround()) return false;
        LivingEntity dueno = mob.getOwner();
        if (dueno == null) return true;
        return (!(mob.distanceToSqr(dueno) < 144.0) || dueno.getLastHurtByMob() == null) && mob.isOrderedToSit();
    }

    @Override
    public void start() {
        mob.getNavigation().stop();
        mob.setInSittingPose(true);
    }

    @Override public void stop() { mob.setInSittingPose(false); }
}
