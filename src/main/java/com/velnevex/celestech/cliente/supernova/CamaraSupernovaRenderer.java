package com.velnevex.celestech.cliente.supernova;

import com.velnevex.celestech.cliente.astro.CapaAstro;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.supernova.EstadoCamara;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Renderer de la cámara: malla, capa del astro, programa de luces y la pantalla del OS en el monitor. */
public class CamaraSupernovaRenderer extends RendererMaquina<CamaraSupernovaBE> {

    /**
     * One shared light program for every chamber renderer.
     */
    private static final LucesCamara LUCES = new LucesCamara();

    public CamaraSupernovaRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new CamaraSupernovaModel());
        addRenderLayer(new CapaAstro<>(this));
    }

    @Override
    protected ProgramaLuces<CamaraSupernovaBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(CamaraSupernovaBE camara) {
        return CamaraSupernovaScreen.enMonitor(camara);
    }

    @Override
    protected void despuesDeDibujar(CamaraSupernovaBE camara, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        EfectosSupernova.registrar(camara);
    }

    // Se dibuja aunque el bloque quede fuera de pantalla.
    @Override
    public boolean shouldRenderOffScreen(CamaraSupernovaBE cam) { return true; }

    /** Durante el estallido y la apertura la caja crece mucho; con la cámara sellada, algo
     *  menos; en el resto de estados queda ajustada. */
    @Override
    public AABB getRenderBoundingBox(CamaraSupernovaBE cam) {
        BlockPos p = cam.getBlockPos();
        // Margin in blocks around the block: 48 while bursting or opening, 8 while sealed,
        // otherwise 3, so visible effects are not culled early.
        int m = cam.estado() == EstadoCamara.ESTALLIDO || cam.estado() == EstadoCamara.ABRIENDO ? 48
                : cam.estado().sellada() ? 8 : 3;
        // Vertically the box starts one block below and reaches 6 blocks plus the margin above, to
        // cover the tall model.
        return new AABB(
                p.getX() - m, p.getY() - 1, p.getZ() - m,
                p.getX() + 1 + m, p.getY() + 6 + m, p.getZ() + 1 + m);
    }

    @Override
    protected double distanciaMallasLejos() { return 8.0; }
}
