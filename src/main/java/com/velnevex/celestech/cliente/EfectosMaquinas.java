package com.velnevex.celestech.cliente;

import com.velnevex.celestech.cliente.canon.EfectosCanon;
import com.velnevex.celestech.cliente.comun.MallasGpu;
import com.velnevex.celestech.cliente.condensador.EfectosCondensador;
import com.velnevex.celestech.cliente.forja.EfectosForja;
import com.velnevex.celestech.cliente.generador.EfectosGenerador;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.cliente.radar.EfectosRadar;
import com.velnevex.celestech.cliente.supernova.EfectosSupernova;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Anzuelo de los efectos de las máquinas. Cada efecto vive en su paquete
 * ({@code forja}, {@code radar}, {@code canon}) y expone su propio dibujar;
 * lo de aquí es solo decidir cuándo hay que soltar los vertex buffer pedidos
 * en mitad de las fases y abrir el medidor una sola vez para todos.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class EfectosMaquinas {

    private EfectosMaquinas() {}

    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent evento) {
        RenderLevelStageEvent.Stage fase = evento.getStage();
        if (fase == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // The world frame is opened after entities, before the pending meshes are drawn at the
            // block-entity stage.
            MallasGpu.empiezaMundo();
        }
        if (fase == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            MallasGpu.dibujarPendientes();

            // Con todo apagado no se pasa del anzuelo.
            if (EfectosForja.ACTIVAS.isEmpty() && EfectosRadar.ACTIVOS.isEmpty()
                    && !EfectosCanon.hayEfectos()
                    && EfectosGenerador.ACTIVOS.isEmpty()
                    && !EfectosCondensador.hayGas()
                    && !EfectosSupernova.hayEfectos()) return;

            // Vaciar lo pendiente antes de pintar los efectos.
            long t0 = Medicion.empezar(6);
            // Closing the open batch first makes the effects draw on top of what block entities
            // have already written.
            Minecraft.getInstance().renderBuffers().bufferSource().endBatch();
            Medicion.acabar(6, t0);

            long tE = Medicion.empezar(1);
            EfectosForja.dibujar(evento);
            EfectosRadar.dibujarEfectos(evento);
            EfectosCanon.dibujarEfectos(evento);
            EfectosCondensador.dibujarEfectos(evento);
            EfectosGenerador.dibujarEfectos(evento);
            EfectosSupernova.dibujarEfectos(evento);
            Medicion.acabar(1, tE);
        } else if (fase == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            // Tras el clima, otra pasada para radar, cañón y condensador.
            long tE = Medicion.empezar(1);
            EfectosRadar.dibujarEfectos(evento);
            EfectosCanon.dibujarEfectos(evento);
            EfectosCondensador.dibujarEfectos(evento);
            Medicion.acabar(1, tE);
        }
    }
}
