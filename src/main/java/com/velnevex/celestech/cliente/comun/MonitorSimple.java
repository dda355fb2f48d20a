/*
 * Draws the shared monitor of a single-block machine on the panel described by the pose and the
 * min/max box. Nothing is drawn beyond 40 blocks unless EstadoRodaje.calidadMaxima() is true. The
 * ENCENDIDO and VISTO maps keep, across frames, when each machine was switched on and when it was
 * last in range. For the first 1.6 s a boot screen is shown, then the caller's Contenido draws,
 * and a frame with scan lines goes on top.
 */
package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Monitor compartido de las máquinas de bloque único, con arranque «CELESTIAL OS». */
public final class MonitorSimple {
    private static final float U = 1 / 96f;
    private static final double DISTANCIA = 40d, FUNDIDO = 6d;
    private static final float ARRANQUE = 1.6f, LIENZO_MINIMO = 96f;
    private static final long OLVIDAR_ARRANQUE_MS = 30_000L;
    private static final Map<BlockEntity, Long> ENCENDIDO = new MapaDeMaquinas<>(),
            VISTO = new MapaDeMaquinas<>();
    private MonitorSimple() {}

    /** Contenido del monitor: recibe el lienzo, el tiempo de animación y los segundos desde el encendido. */
    @FunctionalInterface public interface Contenido {
        void dibujar(LienzoMonitor l, float t, float p);
    }

    public static void dibujar(BlockEntity be, Matrix4f pose, Vector3f min, Vector3f max,
            MultiBufferSource buffers, float partialTick, String nombre, Contenido contenido) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        long ahora = Util.getMillis();
        double distancia = Math.sqrt(cam.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())));
        boolean rodaje = EstadoRodaje.calidadMaxima();
        if (distancia > DISTANCIA && !rodaje) {
            Long visto = VISTO.get(be);
            // A short trip out of range keeps the boot finished: last seen 10 s ago keeps it, 31 s
            // ago clears it and the boot replays.
            if (visto == null || ahora - visto > OLVIDAR_ARRANQUE_MS) ENCENDIDO.remove(be);
            return;
        }
        // Refreshed on every in-range frame, giving the timestamp checked above.
        VISTO.put(be, ahora);
        // Segundos desde el encendido (se reinicia tras un rato fuera de alcance).
        float encendida = (ahora - ENCENDIDO.computeIfAbsent(be, k -> ahora)) / 1000f;
        float t = RelojAnimacion.segundos(mc.level.getGameTime(), partialTick);

        // Origin at the max corner, 0.002 off the face plane; the negative scale makes canvas x/y
        // grow from that corner, one canvas pixel being 1/96 block.
        Matrix4f m = new Matrix4f(pose).translate(max.x, max.y, min.z - 0.002f)
                .scale(-U, -U, -U);
        float aw = (max.x - min.x) / U, ah = (max.y - min.y) / U;
        // A 0.5-block panel gives aw = 48, r = 0.5, and a 96-pixel-wide canvas drawn at half
        // scale.
        float r = aw < LIENZO_MINIMO ? aw / LIENZO_MINIMO : 1f;
        if (r < 1f) m.scale(r, r, r);
        LienzoMonitor l = new LienzoMonitor(m, buffers, mc.font, aw / r, ah / r);
        // Fades from 0 at 40 blocks to 1 at 34; at 37 blocks it is 0.5.
        l.fuerza = rodaje ? 1f : (float) Mth.clamp((DISTANCIA - distancia) / FUNDIDO, 0.0, 1.0);

        if (encendida < ARRANQUE) { arrancar(l, nombre, encendida); }
        else contenido.dibujar(l, t, encendida);
        acabado(l);
        l.terminar();
    }

    /** Arranque simulado con el nombre de la máquina y una barra de progreso. */
    private static void arrancar(LienzoMonitor l, String nombre, float s) {
        float k = Mth.clamp(s / ARRANQUE, 0f, 1f);
        l.rect(0, 0, l.ancho, 10, 0x28FF8A1F);
        l.rect(0, 10, l.ancho, 10.6f, 0x90FF8A1F);
        l.texto("CELESTIAL OS", 4, 2.4f, 0.75f, MonitorEnVivo.AMBAR);
        l.textoCentro(nombre, l.ancho / 2f, l.alto / 2f - 2, 0.7f, MonitorEnVivo.BLANCO);
        float x0 = l.ancho * 0.2f, x1 = l.ancho * 0.8f, y = l.alto - 9;
        l.rect(x0, y, x1, y + 2.4f, 0x30FF8A1F);
        // Fills 1.15 times faster than k, so it is full at about 1.39 s and stays full until the
        // boot ends.
        l.rect(x0, y, x0 + (x1 - x0) * Mth.clamp(k * 1.15f, 0f, 1f), y + 2.4f, 0xE0FF8A1F);
    }

    /** Marco y líneas de barrido, como en MonitorEnVivo. */
    private static void acabado(LienzoMonitor l) {
        l.esquinas(1, 1, l.ancho - 1, l.alto - 1, 5, 0x70FF8A1F);
        // Scan lines start at 12, below the 10.6-pixel header band.
        for (float y = 12; y < l.alto; y += 3) l.rect(0, y, l.ancho, y + 0.4f, 0x06FFFFFF);
    }
}
