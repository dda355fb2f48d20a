/*
 * Block for the compactor's core, which passes the compactor's registered entity type and the
 * CompactadorBE constructor to the controller-block base class.
 */
package com.velnevex.celestech.compactador;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NucleoCompactadorBlock extends BloqueControlador<CompactadorBE> {

    public NucleoCompactadorBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.COMPACTADOR, CompactadorBE::new);
    }
}
