/*
 * Extends the controller to a machine that also occupies one or more nearby positions. Subclasses
 * give these as unrotated offsets through parte or partes, and Multibloque.girar rotates them to
 * the controller's facing. Placement is refused unless every such position lies below the build
 * height, inside the world border and holds a replaceable block. After placement the server fills
 * each position with the PARTE_MAQUINA block and asks the controller to check its structure;
 * removal clears those blocks again.
 */
package com.velnevex.celestech.multibloque;

import com.velnevex.celestech.procesado.ParteMaquinaBlock;
import com.velnevex.celestech.registro.ModBloques;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

/**
 * Controlador que ocupa, además de su propio bloque, uno o más huecos a su alrededor
 * llenos con bloques de parte de máquina, que se ponen y quitan con él.
 */
public abstract class BloqueDeDos<T extends ControladorBE> extends BloqueControlador<T> {

    protected BloqueDeDos(BlockBehaviour.Properties props, Supplier<BlockEntityType<T>> tipo,
                          BlockEntityType.BlockEntitySupplier<T> fabrica) {
        super(props, tipo, fabrica);
    }

    /** El hueco extra, relativo al controlador y sin girar. */
    protected abstract BlockPos parte();

    /** Los huecos que ocupa la máquina (por defecto, solo el de parte()). */
    protected List<BlockPos> partes() {
        return List.of(parte());
    }

    /** Los huecos, girados al frente pedido. */
    public List<BlockPos> posPartes(BlockPos controlador, Direction frente) {
        // Each offset is rotated for the facing and then added to the controller position.
        // Placement and removal both go through this list, so a subclass overriding partes gets
        // all its positions handled.
        return partes().stream().map(p -> controlador.offset(Multibloque.girar(p, frente))).toList();
    }

    public BlockPos posParte(BlockPos controlador, Direction frente) {
        return controlador.offset(Multibloque.girar(parte(), frente));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState s = super.getStateForPlacement(ctx);
        if (s == null) return null;
        Level level = ctx.getLevel();
        // Returning null cancels the whole placement as soon as any one position is at or above
        // max build height, outside the world border, or holds a block that cannot be replaced.
        for (BlockPos p : posPartes(ctx.getClickedPos(), s.getValue(BlockStateProperties.HORIZONTAL_FACING)))
            if (p.getY() >= level.getMaxBuildHeight() || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced(ctx)) return null;
        return s;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity quien, ItemStack stack) {
        super.setPlacedBy(level, pos, state, quien, stack);
        if (level.isClientSide()) return;
        for (BlockPos p : posPartes(pos, state.getValue(BlockStateProperties.HORIZONTAL_FACING)))
            level.setBlock(p, ModBloques.PARTE_MAQUINA.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof ControladorBE c) c.comprobarEstructura();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState nuevo, boolean movidoPorPiston) {
        // Computed before super.onRemove, which runs the controller teardown. The part positions
        // are recomputed from the old state's facing.
        boolean borrado = !state.is(nuevo.getBlock());
        super.onRemove(state, level, pos, nuevo, movidoPorPiston);
        if (borrado && !level.isClientSide()) for (BlockPos p : posPartes(pos, state.getValue(BlockStateProperties.HORIZONTAL_FACING)))
            if (level.getBlockState(p).getBlock() instanceof ParteMaquinaBlock) level.removeBlock(p, false);
    }
}
