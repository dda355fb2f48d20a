package com.velnevex.celestech.bloque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lo común a cables, tuberías y tubos: las caras se recalculan al ponerse, al cambiar
 * un vecino o el modo de una cara, y cada cambio rehace las redes de alrededor.
 */
public abstract class BloqueConducto extends Block implements EntityBlock {

    protected BloqueConducto(BlockBehaviour.Properties props) {
        super(props);
    }

    /** El estado con las caras recalculadas. */
    protected abstract BlockState unir(BlockState s, LevelAccessor level, BlockPos pos);

    /** Rehace la red de la pieza y las de sus vecinas. */
    protected abstract void rehacerRedes(Level level, BlockPos pos);

    /** Lo que suelta la pieza al quitarse, mientras sigue su entidad. Por defecto nada. */
    protected void alQuitar(BlockState s, Level level, BlockPos pos) {
    }

    /** Tras cambiar el modo de una cara: recalcula las caras y rehace las redes. */
    protected void modoCambiado(BlockState s, Level level, BlockPos pos) {
        // The new state goes in before the networks are rebuilt, so they read the updated faces.
        level.setBlock(pos, unir(s, level, pos), Block.UPDATE_ALL);
        rehacerRedes(level, pos);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return unir(defaultBlockState(), ctx.getLevel(), ctx.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState s, Direction d, BlockState vecino, LevelAccessor level,
                                     BlockPos pos, BlockPos posVecino) {
        // All six faces are recalculated, not only the one toward the changed neighbour.
        return unir(s, level, pos);
    }

    @Override
    protected void neighborChanged(BlockState s, Level level, BlockPos pos, Block bloque, BlockPos desde, boolean piston) {
        super.neighborChanged(s, level, pos, bloque, desde, piston);
        if (level.isClientSide) return;
        BlockState nuevo = unir(s, level, pos);
        // Block states are shared instances, so identity shows whether any face changed. An
        // unchanged state causes no rebuild.
        if (nuevo != s) {
            level.setBlock(pos, nuevo, Block.UPDATE_ALL);
            rehacerRedes(level, pos);
        }
    }

    @Override
    protected void onPlace(BlockState s, Level level, BlockPos pos, BlockState antes, boolean piston) {
        super.onPlace(s, level, pos, antes, piston);
        // A state change of the same block, as in modoCambiado, does not trigger another rebuild
        // here.
        if (!level.isClientSide && !antes.is(s.getBlock())) rehacerRedes(level, pos);
    }

    @Override
    protected void onRemove(BlockState s, Level level, BlockPos pos, BlockState nuevo, boolean piston) {
        // Only a real removal on the server counts, not a state change of the same block.
        boolean quitado = !s.is(nuevo.getBlock()) && !level.isClientSide;
        // Runs before super, while the block entity still exists.
        if (quitado) alQuitar(s, level, pos);
        super.onRemove(s, level, pos, nuevo, piston);
        // Rebuilt after super, so neighbours no longer see this piece.
        if (quitado) rehacerRedes(level, pos);
    }
}
