package com.velnevex.celestech.cliente.colector;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.colector.ColectorOscuraBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/** Renderer del colector: aplica el modelo y el programa de luces propios.
 *  La lógica común vive en {@link RendererMaquina}; este solo enchufa las
 *  piezas propias. */
public class ColectorRenderer extends RendererMaquina<ColectorOscuraBE> {

    /**
     * One shared instance serves every colector, so the lights program must not keep state per
     * machine.
     */
    private static final LucesColector LUCES = new LucesColector();

    public ColectorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new DefaultedBlockGeoModel<>(CelesTech.id("colector_materia_oscura")));
    }

    @Override
    protected ProgramaLuces<ColectorOscuraBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(ColectorOscuraBE maquina) {
        return ColectorScreen.enMonitor(maquina);
    }

    /**
     * Drawn even when the block itself is off screen, because the model reaches past it.
     */
    @Override public boolean shouldRenderOffScreen(ColectorOscuraBE c) { return true; }
    @Override
    public AABB getRenderBoundingBox(ColectorOscuraBE c) {
        // Caja ampliada: el modelo sobresale del bloque por los lados y por arriba.
        BlockPos p = c.getBlockPos();
        // Box spans 3 blocks beyond the footprint on X and Z, 1 below, and up to 5 above the base,
        // so 7×6×7 blocks in all.
        return new AABB(p.getX() - 3, p.getY() - 1, p.getZ() - 3,
                        p.getX() + 4, p.getY() + 5, p.getZ() + 4);
    }
    @Override protected double distanciaMallasLejos() { return 8; }
}
