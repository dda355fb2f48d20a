// Stand-in for Minecraft's TemptGoal (the game cannot be had here): follows a near player holding a tempting item.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TemptGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    private final boolean canScare;
    @Nullable protected Player player;
    private int calmDown;

    public TemptGoal(PathfinderMob mob, double speed, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob;
        this.speedModifier = speed;
        this.items = items;
        this.canScare = canScare;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean tienta(Player p) {
        return !p.isSpectator() && (items.test(p.getMainHandItem()) || items.test(p.getOffhandItem()));
    }

    @Override
    public boolean canUse() {
        if (calmDown > 0) {
            calmDown--;
            return false;
        }
        player = null;
        double mejor = 100.0;
        for (Player p : mob.level().players()) {
            double d = mob.distanceToSqr(p);
            if (d < mejor && tienta(p)) {
                mejor = d;
                player = p;
            }
        }
        return player != null;
    }

    /**
     * canScare is ignored; in the game, with it set, the goal stops when the player moves or turns
     * quickly.
     */
    @Override public boolean canContinueToUse() { return canUse(); }

    @Override
    public void stop() {
        player = null;
        mob.getNavigation().stop();
        calmDown = reducedTickDelay(100);
    }

    @Override
    public void tick() {
        mob.getLookControl().setLookAt(player);
        if (mob.distanceToSqr(player) < 6.25) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(player, speedModifier);
    }

    /**
     * This is set once canUse finds a player, even if the goal never starts; the game's flag spans
     * only start to stop.
     */
    public boolean isRunning() { return player != null; }
}
