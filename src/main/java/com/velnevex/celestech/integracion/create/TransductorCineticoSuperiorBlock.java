package com.velnevex.celestech.integracion.create;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Pieza superior del {@link TransductorCineticoBlock}.
 *
 *  - <b>Sin entidad</b>: la pieza superior no guarda estado y reenvía el clic al maestro de abajo.
 *    Si el maestro desaparece, la mitad de arriba se va con él.
 *  - Romperla rompe también al maestro de debajo.
 */
public class TransductorCineticoSuperiorBlock extends Block {

    /** Orientación horizontal de la pieza. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public TransductorCineticoSuperiorBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades);
        // Defaults to north; the real facing is set when placed alongside the master.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState estado) {
        // Esta pieza no se dibuja como modelo de bloque.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected boolean isPathfindable(BlockState estado, PathComputationType tipo) {
        // Never pathfindable, so mobs do not try to walk through this invisible half.
        return false;
    }

    @Override
    protected BlockState updateShape(BlockState estado, Direction cara, BlockState vecino,
                                     LevelAccessor nivel, BlockPos pos, BlockPos posVecino) {
        // Si debajo deja de estar el transductor, esta mitad se quita sola (sin drops).
        if (cara == Direction.DOWN && !vecino.is(IntegracionCreate.TRANSDUCTOR.get())) {
            // Returning air without calling the neighbour's drop logic means this half never
            // leaves items of its own.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(estado, cara, vecino, nivel, pos, posVecino);
    }

    @Override
    protected boolean canSurvive(BlockState estado, LevelReader nivel, BlockPos pos) {
        // Only survives directly on top of a transductor; any other block below makes the
        // placement invalid.
        return nivel.getBlockState(pos.below()).is(IntegracionCreate.TRANSDUCTOR.get());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState estado, Level nivel, BlockPos pos,
                                               Player jugador, BlockHitResult golpe) {
        // Delegar en el maestro: el menú queda en el bloque de abajo.
        BlockPos baja = pos.below();
        BlockState b = nivel.getBlockState(baja);
        if (!b.is(IntegracionCreate.TRANSDUCTOR.get())) return InteractionResult.PASS;
        // The hit is moved to the lower position so the master opens its menu as if it had been
        // clicked directly.
        return b.useWithoutItem(nivel, jugador, golpe.withPosition(baja));
    }

    @Override
    public BlockState playerWillDestroy(Level nivel, BlockPos pos, BlockState estado, Player jugador) {
        // Romper la mitad de arriba rompe al maestro de debajo, que suelta sus ítems si corresponde;
        // el bloque se quita sin drops propios para no soltarlos dos veces.
        BlockPos baja = pos.below();
        BlockState b = nivel.getBlockState(baja);
        if (b.is(IntegracionCreate.TRANSDUCTOR.get())) {
            // Drops only on the server, outside creative, and when the tool is right for the
            // master, matching normal breaking rules.
            if (!nivel.isClientSide && !jugador.isCreative() && jugador.hasCorrectToolForDrops(b)) {
                BlockEntity be = nivel.getBlockEntity(baja);
                // Drops are taken from the master's state and block entity, since this half holds
                // no items.
                Block.dropResources(b, nivel, baja, be, jugador, jugador.getMainHandItem());
            }
            // Drop suppression stops setBlock from dropping the master a second time after
            // dropResources.
            nivel.setBlock(baja, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
        }
        // Runs after the master is removed, so normal break effects still play for this position.
        return super.playerWillDestroy(nivel, pos, estado, jugador);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader nivel, BlockPos pos, BlockState estado) {
        // Pick-block sobre la mitad de arriba también da el transductor.
        return new ItemStack(IntegracionCreate.TRANSDUCTOR_OBJETO.get());
    }

}
