/*
 * Block for the injector core. It hands BloqueControlador the INYECTOR block entity type and the
 * InyectorBE constructor.
 */
package com.velnevex.celestech.inyector;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NucleoInyectorBlock extends BloqueControlador<InyectorBE> {

    public NucleoInyectorBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades, ModBlockEntities.INYECTOR, InyectorBE::new);
    }
}
