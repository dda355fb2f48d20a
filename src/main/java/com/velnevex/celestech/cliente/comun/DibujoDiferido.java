package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/// Cola de dibujo diferido: cada tarea guarda la pose del momento en que se encoló y se dibuja más
/// tarde en el fotograma, en la etapa {@code AFTER_WEATHER}.
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class DibujoDiferido {

    /**
     * Copies of the matrices are stored, because the caller's PoseStack keeps changing after
     * encolar returns.
     */
    private record Tarea(Matrix4f pose, Matrix3f normal, BiConsumer<PoseStack, MultiBufferSource.BufferSource> dibujo) {
    }

    /**
     * This is static, client-only state, and it is not synchronized. It must only be used from the
     * render thread.
     */
    private static final List<Tarea> TAREAS = new ArrayList<>();

    private DibujoDiferido() {
    }

    /// Encola un dibujo con una copia de la pose actual.
    public static void encolar(PoseStack pose, BiConsumer<PoseStack, MultiBufferSource.BufferSource> dibujo) {
        // The pose is copied here, when the task is queued, so later push/pop calls on the
        // caller's stack do not affect it.
        TAREAS.add(new Tarea(new Matrix4f(pose.last().pose()), new Matrix3f(pose.last().normal()), dibujo));
    }

    /// Descarta la cola en {@code AFTER_SKY} y la dibuja y vacía en {@code AFTER_WEATHER}.
    @SubscribeEvent
    static void alDibujar(RenderLevelStageEvent evento) {
        // Anything queued before this frame's sky pass is thrown away, so leftovers from a frame
        // that never reached AFTER_WEATHER are not drawn.
        if (evento.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            TAREAS.clear();
            return;
        }
        if (evento.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER && !TAREAS.isEmpty()) {
            var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            for (Tarea tarea : TAREAS) {
                // Each task gets a fresh stack seeded with its own saved matrices, so one draw
                // cannot leak transforms into the next.
                PoseStack pila = new PoseStack();
                pila.last().pose().set(tarea.pose());
                pila.last().normal().set(tarea.normal());
                tarea.dibujo().accept(pila, buffers);
            }
            TAREAS.clear();
            // Everything that was queued is flushed in a single batch once all tasks have been
            // drawn.
            buffers.endBatch();
        }
    }
}
