// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal (the game cannot be had here): random strolls that skip targets in water.
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { super(mob, speed); }

    @Override
    @Nullable
    protected Vec3 getPosition() {
        Vec3 v = super.getPosition();
        // Minecraft prefers land spots; this only rejects fluid ones.
        return v != null && mob.level().getFluidState(BlockPos.containing(v)).isEmpty() ? v : null;
    }
}
