package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.silla.SillaCirugiaBE;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/** Modelo GeckoLib de la silla con las rutas por defecto de bloque (geo, textura y animaciones). */
public class SillaCirugiaModel extends DefaultedBlockGeoModel<SillaCirugiaBE> {
    /**
     * Resolves the default block paths from the id silla_cirugia.
     */
    public SillaCirugiaModel() {
        super(CelesTech.id("silla_cirugia"));
    }
}
