package com.velnevex.celestech.radar;

import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Consola del radar, construida sobre el {@link BloqueControlador}
 * generico: este bloque solo conecta el {@link RadarBE}.
 */
public class ConsolaRadarBlock extends BloqueControlador<RadarBE> {

    /**
     * Only wires the radar block entity type and its constructor into the generic controller
     * block; all other behaviour comes from BloqueControlador.
     */
    public ConsolaRadarBlock(BlockBehaviour.Properties props) {
        super(props, ModBlockEntities.RADAR, RadarBE::new);
    }
}
