/*
 * Controller block tied to the condenser: its base receives the CONDENSADOR block entity type and
 * CondensadorBE::new as the factory.
 */
package com.velnevex.celestech.condensador;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NucleoCondensadorBlock extends BloqueControlador<CondensadorBE> {

	public NucleoCondensadorBlock(BlockBehaviour.Properties propiedades) {
		super(propiedades, ModBlockEntities.CONDENSADOR, CondensadorBE::new);
	}
}
