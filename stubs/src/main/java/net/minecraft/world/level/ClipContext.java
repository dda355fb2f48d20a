// Stand-in for Minecraft's ClipContext (the game cannot be had here): a ray segment and which shapes and fluids stop it.
package net.minecraft.world.level;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getTo() { return to; }

    public Vec3 getFrom() { return from; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.get(state, level, pos, collisionContext);
    }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        if (!fluid.canPick(state)) return Shapes.empty();
        // A fluid is picked as the box up to its surface.
        float alto = state.getHeight(level, pos);
        return alto <= 0 ? Shapes.empty() : Shapes.box(0, 0, 0, 1, alto, 1);
    }

    public enum Block {
        COLLIDER((s, l, p, c) -> s.getCollisionShape(l, p, c)),
        OUTLINE((s, l, p, c) -> s.getShape(l, p, c)),
        VISUAL((s, l, p, c) -> s.getVisualShape(l, p, c)),
        /**
         * Here this gives the collision shape; the game gives a full block for states in the
         * fall_damage_resetting tag and an empty shape for all others.
         */
        FALLDAMAGE_RESETTING((s, l, p, c) -> s.getCollisionShape(l, p, c));

        private final ShapeGetter shapeGetter;

        Block(ShapeGetter shapeGetter) { this.shapeGetter = shapeGetter; }

        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return shapeGetter.get(state, level, pos, ctx);
        }
    }

    public enum Fluid {
        NONE(s -> false),
        SOURCE_ONLY(FluidState::isSource),
        ANY(s -> !s.isEmpty()),
        WATER(s -> s.is(FluidTags.WATER));

        private final Predicate<FluidState> canPick;

        Fluid(Predicate<FluidState> canPick) { this.canPick = canPick; }

        public boolean canPick(FluidState state) { return canPick.test(state); }
    }

    public interface ShapeGetter {
        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx);
    }
}
