package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.radar.EstadoRadar;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.radar.VisualRadar;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efectos del Radar Estelar: {@link #dibujar} guarda, tras dibujar el modelo, la matriz del plato
 * animado y el origen y la dirección del lóbulo; {@link #dibujarEfectos} pinta en el mundo los
 * anillos del plato, la onda y el destello al terminar el análisis, el lóbulo ({@link RayoRadar})
 * y la fijación sobre la estrella.
 */
public final class EfectosRadar {
    /** Los radares con algún efecto vivo: el evento del mundo les dibuja los efectos espaciales. */
    public static final Set<RadarBE> ACTIVOS = Collections.newSetFromMap(new WeakHashMap<>());

    private static final float EJE = 50f;
    private static final float Y0 = 53.5f;

    /** Distancia focal del paraboloide del plato (píxeles del modelo). */
    private static final float FOCAL = 19f;
    /** Altura en el modelo desde la que sale el lóbulo. */
    private static final float BOCA = 77.1f;
    /** Radio (píxeles del modelo) del plato. */
    private static final float RADIO_PLATO = 31f;

    private EfectosRadar() {}

    /** Actualiza las envolventes de los efectos, guarda la geometría del plato y retira el radar cuando todo cae a 0. */
    static void dibujar(RadarBE radar, float pt, PoseStack ps) {
        VisualRadar v = radar.visual;
        long ahora = Util.getMillis();
        // Frame time is capped at 0.1 s so a long pause does not jump the envelopes; the first
        // frame (ultimoDibujo 0) advances nothing.
        float dt = v.ultimoDibujo == 0 ? 0f : Math.min(0.1f, (ahora - v.ultimoDibujo) / 1000f);
        v.ultimoDibujo = ahora;

        boolean analizando = radar.estado() == EstadoRadar.ANALIZANDO;
        boolean emitiendo = analizando && radar.pausa() == 0;
        // Envolvente: el lóbulo enciende deprisa y apaga con más calma.
        v.intensidad = Luz.acercar(v.intensidad, emitiendo ? 1f : 0f, dt * (emitiendo ? 2.5f : 1.4f));
        // El lanzamiento crece mientras emite y vuelve a 0 cuando el lóbulo se ha apagado del todo.
        v.lanzamiento = emitiendo ? Math.min(1f, v.lanzamiento + dt * 1.6f)
                : (v.intensidad <= 0f ? 0f : v.lanzamiento);
        v.escaneo = Luz.acercar(v.escaneo, analizando ? 1f : 0f, dt * 1.5f);
        // The flash fires only on the frame where the state leaves ANALIZANDO, so estadoPrevio
        // must be updated after this check and not before.
        if (v.estadoPrevio == EstadoRadar.ANALIZANDO.ordinal() && !analizando) v.destello = 1f;
        v.estadoPrevio = radar.estado().ordinal();
        v.destello = Math.max(0f, v.destello - dt * 1.1f);
        // Once every envelope has reached 0 the radar leaves ACTIVOS and the plate geometry is not
        // refreshed; the event stops drawing it.
        if (v.intensidad <= 0f && v.escaneo <= 0f && v.destello <= 0f) { ACTIVOS.remove(radar); return; }
        v.tiempo = RelojAnimacion.segundos(radar.getLevel() == null ? 0L : radar.getLevel().getGameTime(), pt);

        // Matriz "modelo → cámara" del plato animado: el foco y la dirección del lóbulo salen de aquí.
        ps.pushPose();
        ps.translate(0.5, 0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(radar.giroFrente()));
        ps.scale(1f / 16f, 1f / 16f, 1f / 16f);
        ps.mulPose(Axis.YP.rotation(v.yaw));
        ps.translate(0, EJE, 0);
        ps.mulPose(Axis.XP.rotation(v.inclinacion));
        ps.translate(0, -EJE, 0);
        // The saved matrix also holds the camera transform, so it is only valid for the frame in
        // which it was taken.
        v.plato.set(ps.last().pose());
        ps.popPose();

        // El origen del lóbulo se guarda en coordenadas absolutas (sumando la cámara).
        org.joml.Vector3f inicio = v.plato.transformPosition(new org.joml.Vector3f(0, BOCA, 0));
        org.joml.Vector3f dir = v.plato.transformDirection(new org.joml.Vector3f(0, 1, 0)).normalize();
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        v.inicioX = inicio.x + cam.x; v.inicioY = inicio.y + cam.y; v.inicioZ = inicio.z + cam.z;
        v.dirX = dir.x; v.dirY = dir.y; v.dirZ = dir.z;
        v.estrella = radar.estrella();
        ACTIVOS.add(radar);
    }

    public static void dibujarEfectos(RenderLevelStageEvent e) {
        // This is called at two stages: the lock-on after the weather and the rest after block
        // entities; any other stage is ignored.
        boolean antes = e.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES;
        if (!antes && e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (ACTIVOS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource fuente = mc.renderBuffers().bufferSource();
        net.minecraft.client.Camera camara = mc.gameRenderer.getMainCamera();
        Vec3 cam = camara.getPosition();
        Luz.Limites limites = Luz.Limites.de(mc, cam);
        long ahora = Util.getMillis();

        // Solo los radares dibujados hace poco (los demás no están a la vista).
        List<RadarBE> visibles = new ArrayList<>();
        for (RadarBE radar : ACTIVOS) {
            // A radar not drawn in the last 250 ms is treated as off screen, even if it is still
            // in ACTIVOS.
            if (ahora - radar.visual.ultimoDibujo <= 250) visibles.add(radar);
        }

        if (!antes) {
            // ===== TRAS EL CLIMA: la fijación sobre la estrella =====
            VertexConsumer vc = TiposRender.luzLote(fuente);
            for (RadarBE radar : visibles) {
                VisualRadar v = radar.visual;
                if (v.intensidad <= 0f) continue;
                // La fijación aparece en el último cuarto del lanzamiento.
                float alpha = v.intensidad * Curvas.suave((v.lanzamiento - 0.75f) / 0.25f);
                RayoRadar.fijacion(vc, direccion(v), limites, alpha, radar.progresoAnalisis(),
                        v.tiempo, camara.getLeftVector(), camara.getUpVector());
            }
            TiposRender.terminar(fuente, vc, TiposRender.luz());
            return;
        }

        // ===== TRAS LAS ENTIDADES DE BLOQUE: anillos, onda, destello y lóbulo =====
        VertexConsumer vc = TiposRender.luzLote(fuente);
        for (RadarBE radar : visibles) {
            VisualRadar v = radar.visual;

            // Anillos que recorren el plato mientras analiza.
            if (v.escaneo > 0f) anillos(vc, v.plato, v.tiempo, v.escaneo);
            // Onda que se abre por el plato al terminar el análisis.
            if (v.destello > 0f) onda(vc, v.plato, v.destello);

            org.joml.Vector3f inicio = inicio(v, cam);

            // Destello en el foco al terminar el análisis.
            if (v.destello > 0f) {
                // Squaring the flash makes it fade faster at the end: at destello 0.5 the alpha is
                // 0.25 and the outer radius 3.2 × 1.3 = 4.16.
                float q = v.destello * v.destello;
                Luz.disco(vc, inicio, camara.getLeftVector(), camara.getUpVector(),
                        3.2f * (1.4f - q * 0.4f), 0.2f, 0.85f, 1.0f, 0.60f * q);
                Luz.disco(vc, inicio, camara.getLeftVector(), camara.getUpVector(),
                        1.2f, 0.85f, 1.0f, 1.0f, q);
            }

            // El lóbulo energético y el emisor del foco.
            if (v.intensidad > 0f) {
                RayoRadar.dibujar(vc, inicio, direccion(v), v.intensidad, v.lanzamiento, v.tiempo, limites,
                        camara.getLeftVector(), camara.getUpVector());
                emisor(vc, inicio, v.intensidad, v.tiempo);
            }
        }
        TiposRender.terminar(fuente, vc, TiposRender.luz());
    }

    /** Foco del lóbulo en coordenadas de cámara (reconstruido desde la posición absoluta guardada). */
    private static org.joml.Vector3f inicio(VisualRadar v, Vec3 cam) {
        return new org.joml.Vector3f((float) (v.inicioX - cam.x), (float) (v.inicioY - cam.y), (float) (v.inicioZ - cam.z));
    }

    /** Dirección del lóbulo como vector suelto. */
    private static org.joml.Vector3f direccion(VisualRadar v) {
        return new org.joml.Vector3f(v.dirX, v.dirY, v.dirZ);
    }

    /** El núcleo de plasma del foco: un emisor blanco-cian que late. */
    private static void emisor(VertexConsumer vc, org.joml.Vector3f c, float fuerza, float t) {
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        org.joml.Vector3f izq = cam.getLeftVector(), arriba = cam.getUpVector();
        // Pulse of ±20 % at 12 rad/s, the same frequency as the core glow while analysing.
        float latido = 1f + 0.2f * Mth.sin(t * 12f);
        Luz.disco(vc, c, izq, arriba, 1.1f * latido, 0.2f, 0.85f, 1.0f, 0.45f * fuerza);
        Luz.disco(vc, c, izq, arriba, 0.45f * latido, 0.6f, 0.95f, 1.0f, 0.90f * fuerza);
        Luz.disco(vc, c, izq, arriba, 0.18f, 0.9f, 1.0f, 1.0f, fuerza);
    }

    /**
     * Tres anillos que se cierran desde el borde del plato hacia el centro, pegados a su superficie,
     * con alfa máximo a mitad de recorrido.
     */
    private static void anillos(VertexConsumer vc, Matrix4f m, float t, float fuerza) {
        final int lados = 64;
        final int anillos = 3;
        for (int k = 0; k < anillos; k++) {
            // The three rings are offset by a third of a phase, so at any moment one is at each
            // stretch of the plate.
            float fase = Luz.frac(t * 0.7f + k / (float) anillos);
            // The radius goes from 31 at the rim (fase 0) to 4 at fase 1.
            float r = RADIO_PLATO - 27f * fase;
            float banda = 1.1f;
            float a = fuerza * Mth.sin(fase * Mth.PI) * 0.95f;
            float cr = Mth.lerp(fase, 0.60f, 0.20f);
            float cg = Mth.lerp(fase, 1.00f, 0.85f);
            float cb = 1.0f;
            for (int i = 0; i < lados; i++) {
                float a0 = Mth.TWO_PI * i / lados, a1 = Mth.TWO_PI * (i + 1) / lados;
                // Each segment emits two quads, inward and outward, with full alpha on the centre
                // line and 0 at the edges of the band.
                for (int lado : new int[]{-1, 1}) {
                    float rb = r + banda * lado;
                    anillo(vc, m, r, a0, cr, cg, cb, a);
                    anillo(vc, m, rb, a0, cr, cg, cb, 0);
                    anillo(vc, m, rb, a1, cr, cg, cb, 0);
                    anillo(vc, m, r, a1, cr, cg, cb, a);
                }
            }
        }
    }

    /** Un anillo que se abre desde el centro hasta el borde del plato mientras el destello se apaga. */
    private static void onda(VertexConsumer vc, Matrix4f m, float destello) {
        final int lados = 64;
        float fase = 1f - destello;
        // Ease-out: the radius goes from 4 to 31 and slows toward the rim; with destello 0.5 it is
        // 4 + 27 × 0.75 = 24.25.
        float r = 4f + 27f * (1f - (1f - fase) * (1f - fase));
        float banda = 1.6f;
        float a = destello;
        for (int i = 0; i < lados; i++) {
            float a0 = Mth.TWO_PI * i / lados, a1 = Mth.TWO_PI * (i + 1) / lados;
            for (int lado : new int[]{-1, 1}) {
                anillo(vc, m, r, a0, 0.7f, 1.0f, 1.0f, a);
                anillo(vc, m, r + banda * lado, a0, 0.20f, 0.85f, 1.0f, 0);
                anillo(vc, m, r + banda * lado, a1, 0.20f, 0.85f, 1.0f, 0);
                anillo(vc, m, r, a1, 0.7f, 1.0f, 1.0f, a);
            }
        }
    }

    /** Vértice sobre la superficie del plato: un paraboloide cuya altura sube con r². */
    private static void anillo(VertexConsumer vc, Matrix4f m, float r, float ang,
                               float cr, float cg, float cb, float a) {
        // Parabola y = r²/(4f) above Y0: at r = 31 the height is about 53.5 + 12.6 + 0.9 = 67.
        float y = Y0 + r * r / (4 * FOCAL) + 0.9f; // un poco por encima del plato
        vc.addVertex(m, r * Mth.sin(ang), y, r * Mth.cos(ang)).setColor(cr, cg, cb, a);
    }
}
