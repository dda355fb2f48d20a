/*
 * Renders the drone hangar through the shared machine renderer, adding a model offset after the
 * block rotation and a vertical beam drawn after the model. The render box grows upward by the
 * beam length unless the hatch is closed, so the beam is not culled.
 */
package com.velnevex.celestech.cliente.hangar;

import com.velnevex.celestech.cliente.comun.ContenidoMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.hangar.HangarBE;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Renderizador del hangar de drones: modelo, luces, monitor y haz. */
public class HangarRenderer extends RendererMaquina<HangarBE> {

    /**
     * Static, so every hangar shares one lights program and one monitor content instance.
     */
    private static final LucesHangar LUCES = new LucesHangar();
    private static final MonitorHangar MONITOR = new MonitorHangar();

    public HangarRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new HangarModel());
    }

    @Override protected ProgramaLuces<HangarBE> programaLuces() { return LUCES; }
    @Override protected ContenidoMonitor<HangarBE> contenidoMonitor() { return MONITOR; }

    /** Como `rotateBlock`, y luego desplaza el modelo a su sitio respecto al bloque. */
    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        super.rotateBlock(facing, poseStack);
        // EfectosHangar.haz repeats this exact translation when placing the beam, so both must
        // change together.
        poseStack.translate(0.5F, 0F, 1.5F);
    }

    @Override
    protected void despuesDeDibujar(HangarBE be, float pt, PoseStack pose, MultiBufferSource buffers) {
        float f = EfectosHangar.intensidadHaz(be, pt);
        // Skips the beam while its fade is nearly zero.
        if (f > 0.01F) EfectosHangar.haz(be, f, pt, pose, buffers);
    }

    /**
     * Caja de dibujo: el búnker y, con la escotilla no cerrada, también el haz hacia arriba.
     */
    @Override
    public AABB getRenderBoundingBox(HangarBE be) {
        Vec3 c = be.enMundo(0, 0, 0);
        // Closed hatch: box spans 10.7 blocks tall; otherwise 10.5 + 44 gives 54.7 blocks.
        return new AABB(c.x - 3.2, c.y - 0.2, c.z - 3.2,
                c.x + 3.2, c.y + 10.5 + (be.efectiva() == HangarBE.Escotilla.CERRADO ? 0.0F : EfectosHangar.LARGO_HAZ), c.z + 3.2);
    }

    @Override
    public int getViewDistance() { return 128; }

    @Override
    protected boolean usaArmazonAuto() { return false; }
}
