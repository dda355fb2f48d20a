// Stand-in for Minecraft's BlockGetter (the game cannot be had here): read access to block states, fluids and block entities, and ray clips.
package net.minecraft.world.level;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(this, pos); }

    default int getMaxLightLevel() { return 15; }

    /** The first block (or fluid) shape the segment hits, else a miss at its end. */
    default BlockHitResult clip(ClipContext ctx) {
        return traverseBlocks(ctx.getFrom(), ctx.getTo(), ctx, (c, pos) -> clipEn(c, pos), this::miss);
    }

    @Nullable
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        // Returns the shape's own clip as it is; the game also clips the state's interaction shape
        // and, when that is hit nearer, keeps the face direction it gives.
        return shape.clip(from, to, pos);
    }

    /**
     * Visits the blocks the segment passes through, in order, until the tester gives a non-null
     * answer; onFail answers when none does.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        Vec3 d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        // The start block is tested even when the segment has zero length; the game returns onFail
        // at once when from equals to, and it nudges both ends inward by 1e-7, which this stub
        // skips.
        T r = tester.apply(context, pos.immutable());
        if (r != null) return r;
        if (d.lengthSqr() < 1.0E-14) return onFail.apply(context);
        int fx = Mth.floor(to.x), fy = Mth.floor(to.y), fz = Mth.floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        // t runs 0..1 along the segment; tdX is how much t a whole block takes on that axis.
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1.0 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1.0 - (from.z - z) : from.z - z);
        while (x != fx || y != fy || z != fz) {
            if (tx < ty && tx < tz) {
                if (tx > 1.0) break;
                x += sx;
                tx += tdx;
            } else if (ty < tz) {
                if (ty > 1.0) break;
                y += sy;
                ty += tdy;
            } else {
                if (tz > 1.0) break;
                z += sz;
                tz += tdz;
            }
            r = tester.apply(context, pos.set(x, y, z).immutable());
            if (r != null) return r;
        }
        return onFail.apply(context);
    }

    private BlockHitResult miss(ClipContext ctx) {
        Vec3 d = ctx.getFrom().subtract(ctx.getTo());
        return BlockHitResult.miss(ctx.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(ctx.getTo()));
    }

    @Nullable
    private BlockHitResult clipEn(ClipContext ctx, BlockPos pos) {
        BlockState estado = getBlockState(pos);
        FluidState fluido = getFluidState(pos);
        VoxelShape forma = ctx.getBlockShape(estado, this, pos);
        BlockHitResult bloque = forma.clip(ctx.getFrom(), ctx.getTo(), pos);
        VoxelShape formaFluido = ctx.getFluidShape(fluido, this, pos);
        BlockHitResult liquido = formaFluido.clip(ctx.getFrom(), ctx.getTo(), pos);
        if (bloque == null) return liquido;
        if (liquido == null) return bloque;
        return ctx.getFrom().distanceToSqr(bloque.getLocation()) <= ctx.getFrom().distanceToSqr(liquido.getLocation()) ? bloque : liquido;
    }
}
