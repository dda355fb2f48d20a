package com.velnevex.celestech.integracion.create;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Transductor cinético: bloque de Create de dos alturas que genera rotación a
 * partir de FE almacenada en su {@link TransductorCineticoBE}. Es un
 * {@link DirectionalKineticBlock}: la cara {@code FACING} marca el eje y es la
 * única con salida de eje.
 */
public class TransductorCineticoBlock extends DirectionalKineticBlock implements IBE<TransductorCineticoBE> {

    public TransductorCineticoBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades);
    }

    // ── Geometría rotativa ──

    /** El eje va a lo largo de la cara mirada (FACING). */
    @Override
    public Direction.Axis getRotationAxis(BlockState estado) {
        return estado.getValue(FACING).getAxis();
    }

    // ── Colocación: bloque de dos alturas ──

    /**
     * Solo se coloca donde el bloque de arriba queda libre; mira hacia el
     * jugador, en horizontal.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        Level nivel = c.getLevel();
        BlockPos pos = c.getClickedPos();
        // The top build layer cannot hold the upper part, and returning null cancels placement.
        if (pos.getY() >= nivel.getMaxBuildHeight() - 1
                || !nivel.getBlockState(pos.above()).canBeReplaced(c)) {
            return null;
        }
        // Always horizontal, facing the player, so the upper part and the shaft face match.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
    }

    /** Al colocar el bloque, añade arriba la parte superior. */
    @Override
    public void onPlace(BlockState estado, Level nivel, BlockPos pos, BlockState antes, boolean movido) {
        super.onPlace(estado, nivel, pos, antes, movido);
        // State changes of this same block do not place the upper part again.
        if (estado.is(antes.getBlock())) {
            return;
        }
        BlockPos arriba = pos.above();
        // The upper part is added only if the space is still free. Otherwise the lower block
        // stands alone.
        if (nivel.getBlockState(arriba).isAir() || nivel.getBlockState(arriba).canBeReplaced()) {
            nivel.setBlock(arriba, IntegracionCreate.TRANSDUCTOR_SUPERIOR.get().defaultBlockState()
                    .setValue(TransductorCineticoSuperiorBlock.FACING, horizontal(estado)), Block.UPDATE_ALL);
        }
    }

    /**
     * Al quitar el cuerpo inferior, retira también la parte superior sin soltar botín.
     */
    @Override
    public void onRemove(BlockState estado, Level nivel, BlockPos pos, BlockState nuevo, boolean movido) {
        super.onRemove(estado, nivel, pos, nuevo, movido);
        // Drops are suppressed when clearing the upper part. A lower block replaced by itself
        // keeps its upper part.
        if (!estado.is(nuevo.getBlock())
                && nivel.getBlockState(pos.above()).is(IntegracionCreate.TRANSDUCTOR_SUPERIOR.get())) {
            nivel.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
    }

    // ── Orientación con la llave ──

    /**
     * Con la llave, gira la cara horizontal 90° en sentido horario; si miraba
     * en vertical, parte del norte.
     */
    @Override
    public BlockState getRotatedBlockState(BlockState estado, Direction cara) {
        // The clicked face is ignored; the block always turns clockwise around the vertical axis.
        // A vertical FACING is treated as north first, so it ends facing east.
        return estado.setValue(FACING, horizontal(estado).getClockWise());
    }

    /** Al orientar con la llave, la parte superior sigue al bloque. */
    @Override
    public BlockState updateAfterWrenched(BlockState estado, UseOnContext c) {
        BlockState nuevo = super.updateAfterWrenched(estado, c);
        BlockPos arriba = c.getClickedPos().above();
        BlockState torre = c.getLevel().getBlockState(arriba);
        // The upper part is only updated when it is actually present above and the new state still
        // has FACING.
        if (torre.is(IntegracionCreate.TRANSDUCTOR_SUPERIOR.get()) && nuevo.hasProperty(FACING)) {
            c.getLevel().setBlock(arriba, torre.setValue(
                    TransductorCineticoSuperiorBlock.FACING, horizontal(nuevo)), UPDATE_ALL);
        }
        return nuevo;
    }

    /** Dirección horizontal de un estado (para la parte superior); Norte si el eje es vertical. */
    private static Direction horizontal(BlockState estado) {
        Direction d = estado.getValue(FACING);
        return d.getAxis().isHorizontal() ? d : Direction.NORTH;
    }

    // ── Conexión de eje (una cara, como un generador) ──

    /** Única cara con eje: la mirada. */
    @Override
    public boolean hasShaftTowards(LevelReader nivel, BlockPos pos, BlockState estado, Direction cara) {
        // Only the FACING face connects to shafts, so other faces never join the network.
        return cara == estado.getValue(FACING);
    }

    /** Oculta el impacto de estrés: es un generador. */
    @Override
    public boolean hideStressImpact() {
        return true;
    }

    // ── GUI ──

    @Override
    protected InteractionResult useWithoutItem(BlockState estado, Level nivel, BlockPos pos,
                                               Player jugador, BlockHitResult golpe) {
        if (nivel.isClientSide) {
            // The client only acknowledges the click. The menu is opened by the server.
            return InteractionResult.SUCCESS;
        }
        return onBlockEntityUse(nivel, pos, be -> {
            if (jugador instanceof ServerPlayer sp) {
                // The position written here is the extra data the menu's client constructor reads.
                sp.openMenu(be, buf -> buf.writeBlockPos(pos));
            }
            return InteractionResult.SUCCESS;
        });
    }

    // ── Block entity + render GeckoLib ──

    @Override
    protected RenderShape getRenderShape(BlockState estado) {
        // The body is drawn by the GeckoLib block entity renderer rather than a static model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected boolean isPathfindable(BlockState estado, PathComputationType tipo) {
        return false;
    }

    @Override
    public Class<TransductorCineticoBE> getBlockEntityClass() {
        return TransductorCineticoBE.class;
    }

    @Override
    public BlockEntityType<? extends TransductorCineticoBE> getBlockEntityType() {
        return IntegracionCreate.TRANSDUCTOR_BE.get();
    }
}
