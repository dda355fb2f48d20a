/*
 * A two-block-tall implant table that carries a fixed level number and creates MesaImplantesBE
 * block entities through the BloqueDeDos base. It supplies the offset of its second part and marks
 * the state it returns on placement as hidden.
 */
package com.velnevex.celestech.implantes.mesa;

import com.velnevex.celestech.multibloque.BloqueDeDos;
import com.velnevex.celestech.multibloque.BloqueMiembro;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Mesa de implantes de 2 bloques de alto. */
public class MesaImplantesBlock extends BloqueDeDos<MesaImplantesBE> {

    /**
     * Set once in the constructor and read only through nivel(); the block never changes it.
     */
    private final int nivel;

    public MesaImplantesBlock(int nivel, BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.MESA_IMPLANTES, MesaImplantesBE::new);
        this.nivel = nivel;
    }

    public int nivel() {
        return nivel;
    }

    @Override
    protected BlockPos parte() {
        // The relative offset is one block straight up on the Y axis, which matches the table's
        // two-block height.
        return new BlockPos(0, 1, 0);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // El bloque colocado se marca como oculto.
        BlockState estado = super.getStateForPlacement(ctx);
        // A null from the parent (placement refused) is passed through unchanged, so no block is
        // placed. Otherwise only the OCULTO property is altered.
        return estado == null ? null : estado.setValue(BloqueMiembro.OCULTO, true);
    }
}
