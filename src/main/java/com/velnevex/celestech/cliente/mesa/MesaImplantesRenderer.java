package com.velnevex.celestech.cliente.mesa;

import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Renderer animado de la Mesa: dibuja el modelo con sus luces y, después, los efectos a partir de los marcadores
 * recogidos al recorrer los huesos.
 */
public class MesaImplantesRenderer extends RendererMaquina<MesaImplantesBE> {

    private static final LucesMesa LUCES = new LucesMesa();

    /** Posiciones de los marcadores, acumuladas al recorrer los huesos. Solo se tocan en el hilo de render. */
    private final EfectosMesa.Puntos puntos = new EfectosMesa.Puntos();

    public MesaImplantesRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new MesaImplantesModel());
    }

    @Override
    protected ProgramaLuces<MesaImplantesBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(MesaImplantesBE maquina) {
        return MesaImplantesScreen.enMonitor(maquina);
    }

    /** Recoge la posición de los huesos marcadores (puntas de los brazos e implante). */
    @Override
    protected void huesoDibujado(GeoBone hueso, Matrix4f pose) {
        switch (hueso.getName()) {
            // These positions only exist for the current frame; despuesDeDibujar uses them and
            // then clears them.
            case "marca_punta_i" -> puntos.laser = centro(hueso, pose);
            case "marca_punta_d" -> puntos.pinza = centro(hueso, pose);
            case "marca_implante" -> puntos.implante = centro(hueso, pose);
            default -> { /* el resto de huesos no marca nada */ }
        }
    }

    @Override
    protected void despuesDeDibujar(MesaImplantesBE mesa, float partialTick, PoseStack poseStack,
                                     MultiBufferSource buffers) {
        if (mesa.getLevel() == null) {
            // Clearing here as well keeps stale markers from carrying over to another machine
            // drawn by this same renderer.
            puntos.limpiar();
            return;
        }
        poseStack.pushPose();
        try {
            // Al centro del bloque y con el mismo rumbo que el bloque, igual que el modelo.
            poseStack.translate(0.5, 0.0, 0.5);
            rotateBlock(mesa.frente(), poseStack);
            EfectosMesa.dibujar(mesa, partialTick, poseStack, buffers, RelojAnimacion.segundos(mesa.getLevel().getGameTime(), partialTick), puntos);
        } finally {
            poseStack.popPose();
            // Inside finally, so the markers are cleared and the stack is popped even if drawing
            // fails.
            puntos.limpiar();
        }
    }

    /** El modelo sobresale del bloque por los lados y por arriba: caja de un bloque más por cada lado y hasta 2,8
     *  de alto. */
    @Override
    public AABB getRenderBoundingBox(MesaImplantesBE mesa) {
        BlockPos p = mesa.getBlockPos();
        // Covers one block out on every side, from 0.2 below up to 2.8 above; if it were smaller,
        // the arms would be culled at the edges of the screen.
        return new AABB(p.getX() - 1.0, p.getY() - 0.2, p.getZ() - 1.0,
                p.getX() + 2.0, p.getY() + 2.8, p.getZ() + 2.0);
    }

}
