/*
 * Draws the forge's light effects on the client. Each time the forge's block entity is drawn,
 * `actualizar` advances the fade values in its `VisualForja` using real elapsed time. It starts
 * the discharge when the state goes from FORJANDO to COMPLETADA, and it adds the forge to
 * `ACTIVAS`. Once per frame, `dibujar` takes the forges drawn in the last 250 ms and, when no
 * shader pack is active, first writes the beam core to depth. It then draws lamp halos, beam,
 * lightning rays, the ring around the astro and the discharge into the light buffer. All positions
 * in `VisualForja` are world coordinates, and drawing uses camera-relative vectors.
 */
package com.velnevex.celestech.cliente.forja;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.forja.EstadoForja;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.forja.VisualForja;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/** Efectos de la forja: rayos de los brazos al astro, haz que sale disparado al encender y descarga al completar. */
public final class EfectosForja {

    /**
     * A weak-keyed set, so a forge drops out once its block entity is garbage collected; nothing
     * here removes entries, and `dibujar` skips removed or stale ones instead.
     */
    public static final Set<ForjaBE> ACTIVAS = Collections.newSetFromMap(new WeakHashMap<>());

    private EfectosForja() {}

    static void actualizar(ForjaBE forja, float parcial) {
        VisualForja v = forja.visual;
        long ahora = Util.getMillis();
        // Seconds since the previous draw: 0 on the first draw, and capped at 0.1 so that after a
        // 2-second pause the fades advance only 0.1 s instead of jumping. A 50 ms gap gives 0.05.
        float dt = v.ultimoDibujo == 0L ? 0f : Math.min(0.1f, (ahora - v.ultimoDibujo) / 1000f);
        v.ultimoDibujo = ahora;

        var estado = forja.estado();
        boolean forjando = estado == EstadoForja.FORJANDO;
        // The discharge fires only on this exact transition, detected through the ordinal saved by
        // the previous call.
        if (v.estadoPrevio == EstadoForja.FORJANDO.ordinal() && estado == EstadoForja.COMPLETADA)
            v.descarga = 1f;
        v.estadoPrevio = estado.ordinal();

        // Intensity moves toward 1 while forging and toward 0 otherwise, with a step of dt×1.5 or
        // dt×1.2.
        v.intensidad = Luz.acercar(v.intensidad, forjando ? 1f : 0f, dt * (forjando ? 1.5f : 1.2f));
        // Launch reaches 1 after about 0.83 s of forging; after forging stops it holds its value
        // until intensity reaches 0, then resets so the next start shoots the beam up from the
        // base again.
        v.lanzamiento = forjando ? Math.min(1f, v.lanzamiento + dt * 1.2f)
                : (v.intensidad <= 0f ? 0f : v.lanzamiento);
        // Starting at 1, the discharge fades out in about 2.2 s (1 / 0.45).
        v.descarga = Math.max(0f, v.descarga - dt * 0.45f);

        // Animation time comes from the game tick plus the partial tick, or from tick 0 with no
        // level.
        v.tiempo = RelojAnimacion.segundos(forja.getLevel() == null ? 0 : forja.getLevel().getGameTime(), parcial);
        TipoAstro astro = forja.astro();
        if (astro != null) v.color = astro.color();
        // The astro's forge radius is scaled by growth and divided by 16, turning model pixels
        // into blocks; with no astro it is 0, which removes the beam gap and the ring.
        v.astroRadio = astro == null ? 0f : astro.radioForja()
                * forja.crecimiento(parcial) / 16f;
        ACTIVAS.add(forja);
    }

    public static void dibujar(RenderLevelStageEvent e) {
        // All drawing happens once per frame at this single stage.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || ACTIVAS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Camera camara = mc.gameRenderer.getMainCamera();
        Vec3 cam = camara.getPosition();
        Luz.Limites limites = Luz.Limites.de(mc, cam);
        long ahora = Util.getMillis();

        List<ForjaBE> visibles = new ArrayList<>();
        for (ForjaBE f : ACTIVAS)
            if (!f.isRemoved() && ahora - f.visual.ultimoDibujo <= 250) visibles.add(f);
        if (visibles.isEmpty()) return;

        // Without a shader pack, the beam core goes to the depth buffer first and is flushed
        // before any light quad.
        if (!CompatShaders.packActivo()) {
            VertexConsumer profundidad = buffers.getBuffer(TiposRender.PROFUNDIDAD);
            for (ForjaBE f : visibles) {
                VisualForja v = f.visual;
                if (v.intensidad > 0f) haz(profundidad, v, cam, limites, true);
            }
            buffers.endBatch(TiposRender.PROFUNDIDAD);
        }

        VertexConsumer vc = TiposRender.luz(buffers);
        // Camera left and up vectors let the discs and rings face the camera.
        Vector3f izq = camara.getLeftVector();
        Vector3f arriba = camara.getUpVector();
        for (ForjaBE f : visibles) {
            VisualForja v = f.visual;
            float[] c = rgb(v.color);
            luces(vc, v, cam, izq, arriba);
            // Lamps always draw; beam, rays and ring need some intensity, and the discharge plays
            // on its own timer.
            if (v.intensidad > 0f) {
                haz(vc, v, cam, limites, false);
                rayos(vc, v, cam, c);
                campo(vc, v, cam, izq, arriba, c, v.intensidad);
            }
            if (v.descarga > 0f) descarga(vc, v, cam, limites, izq, arriba, c);
        }
        TiposRender.acabarLuz(buffers);
    }

    private static Vector3f rel(double x, double y, double z, Vec3 cam) {
        // Subtraction is done in double before the cast to float, which keeps precision far from
        // the world origin.
        return new Vector3f((float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z));
    }

    private static float[] rgb(int c) {
        // Unpacks 0xRRGGBB into 0–1 channels and ignores the top byte; 0xFF8000 gives {1, 0.502,
        // 0}.
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        return new float[] { r, g, b };
    }

    /** Halos exteriores y una brasa blanca al centro de cada lámpara del emisor. */
    private static void luces(VertexConsumer vc, VisualForja v, Vec3 cam, Vector3f izq, Vector3f arriba) {
        // Lamp entries hold a position relative to the origin in slots 0–2, color in 3–5, size in
        // 6 and strength in 7.
        Vec3 desfase = new Vec3(v.origenX - cam.x, v.origenY - cam.y, v.origenZ - cam.z);
        for (int i = 0; i < v.numLuces; i++) {
            float[] l = v.luces[i];
            Vector3f p = new Vector3f((float) (l[0] + desfase.x), (float) (l[1] + desfase.y),
                    (float) (l[2] + desfase.z));
            float d = p.length();
            // Points farther than 0.2 are pulled toward the camera by 0.12/d, at most 15%: at d =
            // 2 the factor is 0.94, and from d = 0.8 down it stays at 0.85.
            if (d > 0.2f) p.mul(1f - Math.min(0.15f, 0.12f / d));
            // Flicker stays between 0.8 and 1.0; the i×1.3 phase keeps the lamps out of step.
            float parpadeo = 0.9f + 0.1f * Mth.sin(v.tiempo * 7f + i * 1.3f);
            Luz.disco(vc, p, izq, arriba, l[6] * 1.6f, l[3], l[4], l[5], 0.10f * l[7] * parpadeo);
            Luz.disco(vc, p, izq, arriba, l[6] * 0.45f,
                    mezcla(l[3]), mezcla(l[4]), mezcla(l[5]), 0.40f * l[7] * parpadeo);
        }
    }

    /**
     * Moves a channel 55% of the way to white: 0.2 becomes 0.2 + 0.8×0.55 = 0.64.
     */
    private static float mezcla(float v) { return v + (1f - v) * 0.55f; }

    /** {ancho relativo, tono del color, a} */
    private static final float[][] CAPAS = {
            {0.20f, 0.60f, 0.08f}, {0.07f, 0.30f, 0.30f}, {0.022f, 0f, 0.85f}
    };

    private static void haz(VertexConsumer vc, VisualForja v, Vec3 cam, Luz.Limites limites, boolean profundidad) {
        final float extra = 12f;   // el haz se eleva más allá del techo
        // Beam length runs from base to ceiling plus 12 blocks above it.
        float alto = (float) (v.techoY - v.baseY) + extra;
        // Ease-out on launch: at lanzamiento 0.5 the beam already reaches 1 − 0.25 = 75% of its
        // length.
        float llega = alto * (float) (1 - (1 - v.lanzamiento) * (1 - v.lanzamiento));
        float[] c = rgb(v.color);
        Vector3f dir = new Vector3f(0, 1, 0);
        final int n = 40;
        // Each layer is {width, tone, alpha}; the depth pass uses only the thinnest, brightest
        // layer.
        for (float[] capa : profundidad ? new float[][] { CAPAS[2] } : CAPAS)
            for (int i = 0; i < n; i++) {
                float s0 = llega * i / n, s1 = llega * (i + 1) / n;
                Vector3f p0 = rel(v.baseX, v.baseY + s0, v.baseZ, cam);
                Vector3f p1 = rel(v.baseX, v.baseY + s1, v.baseZ, cam);
                Vector3f l0 = Luz.lado(dir, p0).mul(capa[0] * ancho(s0, alto, extra));
                Vector3f l1 = Luz.lado(dir, p1).mul(capa[0] * ancho(s1, alto, extra));
                Luz.acercar(p0, l0, limites);
                Luz.acercar(p1, l1, limites);
                if (profundidad) {
                    // Scaling camera-relative vectors by 1.002 pushes the depth quad slightly
                    // farther away, so the colored core drawn later in the same place still passes
                    // the depth test.
                    p0.mul(1.002f); p1.mul(1.002f); l0.mul(1.002f); l1.mul(1.002f);
                    Luz.cuadro(vc, p0, p1, l0, l1);
                } else {
                    float a0 = capa[2] * v.intensidad * brilloHaz(s0, alto, extra, llega, v);
                    float a1 = capa[2] * v.intensidad * brilloHaz(s1, alto, extra, llega, v);
                    // Tone 0 gives warm white (1, 0.85, 0.62) and tone 1 the astro color, so the
                    // outer layer is 60% color and the core is pure warm white.
                    float r = Mth.lerp(capa[1], 1f, c[0]);
                    float g = Mth.lerp(capa[1], 0.85f, c[1]);
                    float b = Mth.lerp(capa[1], 0.62f, c[2]);
                    Luz.cinta(vc, p0, p1, l0, l1, r, g, b, a0, a1);
                }
            }
    }

    private static float ancho(float s, float alto, float extra) {
        // The width factor is 1 up to the ceiling, then grows 8% per block; at the top of the 12
        // extra blocks it is 1.96.
        float fuera = Math.max(0f, s - (alto - extra));
        return 1f + fuera * 0.08f;
    }

    private static float brilloHaz(float s, float alto, float extra, float llega, VisualForja v) {
        // Part of the 12 extra blocks already passed, from 0 to 1; the (1 − fuera²) term below
        // fades the tip to 0.
        float fuera = Math.max(0f, s - (alto - extra)) / extra;
        // A sharp pulse between 0.75 and 1.35; since the phase is s×2.2 − t×9, the peaks climb at
        // about 4.1 blocks per second.
        float pulso = 0.75f + 0.6f * (float) Math.pow(Math.max(0, Mth.sin(s * 2.2f - v.tiempo * 9f)), 6);
        // cabeza que se adelanta al haz cuando sale disparado
        float cabeza = v.lanzamiento < 1f ? 1.4f * (float) Math.exp(-(llega - s) / 0.6f) : 0f;
        // corte cerca del astro: queda en el foco
        float junto = Math.abs((float) (v.baseY + s - v.astroY)) - v.astroRadio;
        // With no astro this factor is 1; otherwise it is 0.1 + 0.9×`Curvas.suave` of the distance
        // to the astro surface in 0.35-block units, negative inside the sphere.
        float hueco = v.astroRadio <= 0f ? 1f : 0.1f + 0.9f * Curvas.suave(junto / 0.35f);
        return ((1f - fuera * fuera) * pulso + cabeza) * hueco;
    }

    // ── Rayos ─────────────────────────────────────────────────────────────

    private static void rayos(VertexConsumer vc, VisualForja v, Vec3 cam, float[] c) {
        // The seed changes 12 times per second, so bolts hold one shape for a twelfth of a second
        // and every draw in that span sees the same shape.
        int cuadro = (int) (v.tiempo * 12);
        for (int k = 0; k < 8; k++) {
            // Tips with x and y both 0 have never been captured and are skipped.
            if (v.puntas[k][0] == 0 && v.puntas[k][1] == 0) continue;
            Random r = new Random(cuadro * 31L + k * 7919L);
            // Each tip's bolt is hidden in about 45% of frames; all later random draws come from
            // the same generator in a fixed order, so the shape stays reproducible.
            if (r.nextFloat() < 0.45f) continue;            // parpadeo: salida inestable
            Vector3f a = rel(v.puntas[k][0], v.puntas[k][1], v.puntas[k][2], cam);
            Vector3f b = rel(v.astroX, v.astroY, v.astroZ, cam);
            var camino = quebrado(a, b, r, 7, 0.12f);
            float intensidad = v.intensidad * (0.75f + 0.25f * r.nextFloat());
            trazo(vc, camino, 0.040f, c[0], c[1], c[2], 0.18f * intensidad);
            trazo(vc, camino, 0.013f, mezcla(c[0]), mezcla(c[1]), mezcla(c[2]), 0.90f * intensidad);
            // ramificación con poca probabilidad
            if (r.nextFloat() < 0.20f) {
                // With 7 segments there are 8 points, so `nextInt(5) + 1` picks an interior point
                // from index 1 to 5.
                Vector3f desde = camino.get(1 + r.nextInt(camino.size() - 3));
                // The branch ends within ±0.25 blocks of its start on each axis.
                Vector3f hacia = new Vector3f(desde).add((r.nextFloat() - 0.5f) * 0.5f,
                        (r.nextFloat() - 0.5f) * 0.5f, (r.nextFloat() - 0.5f) * 0.5f);
                trazo(vc, quebrado(desde, hacia, r, 3, 0.08f), 0.009f,
                        mezcla(c[0]), mezcla(c[1]), mezcla(c[2]), 0.50f * intensidad);
            }
        }
    }

    private static List<Vector3f> quebrado(Vector3f a, Vector3f b, Random r, int tramos, float amplitud) {
        List<Vector3f> puntos = new ArrayList<>();
        // Returns tramos + 1 points; the two endpoints stay exactly at a and b.
        Vector3f d = new Vector3f(b).sub(a);
        for (int i = 0; i <= tramos; i++) {
            float f = (float) i / tramos;
            Vector3f p = new Vector3f(d).mul(f).add(a);
            if (i > 0 && i < tramos) {
                // desvío máximo en el centro, cero en los extremos
                float s = amplitud * Mth.sin(f * Mth.PI) * d.length();
                // Each axis is offset within ±s/2, scaled by segment length, so longer bolts bend
                // more.
                p.add((r.nextFloat() - 0.5f) * s, (r.nextFloat() - 0.5f) * s, (r.nextFloat() - 0.5f) * s);
            }
            puntos.add(p);
        }
        return puntos;
    }

    private static void trazo(VertexConsumer vc, List<Vector3f> puntos, float ancho,
            float r, float g, float b, float a) {
        for (int i = 0; i + 1 < puntos.size(); i++) {
            Vector3f p0 = puntos.get(i), p1 = puntos.get(i + 1);
            Vector3f dir = new Vector3f(p1).sub(p0).normalize();
            // Each consecutive pair becomes one ribbon of constant width and alpha.
            Luz.cinta(vc, p0, p1, Luz.lado(dir, p0).mul(ancho), Luz.lado(dir, p1).mul(ancho), r, g, b, a, a);
        }
    }

    // ── Campo radiante ────────────────────────────────────────────────────

    private static void campo(VertexConsumer vc, VisualForja v, Vec3 cam, Vector3f izq, Vector3f arriba,
            float[] c, float fuerza) {
        if (v.astroRadio <= 0f) return;
        Vector3f centro = rel(v.astroX, v.astroY, v.astroZ, cam);
        float latido = 1f + 0.05f * Mth.sin(v.tiempo * 4f);
        // Ring radius is 1.7 times the astro radius, at least 0.3, with a ±5% beat.
        float r = Math.max(0.3f, v.astroRadio * 1.7f) * latido;
        // A wide faint band (22% of the radius) with flat brightness, then a thin bright line with
        // moving waves.
        aro(vc, centro, izq, arriba, r, r * 0.22f, c, 0.09f * fuerza, 0f, v.tiempo);
        aro(vc, centro, izq, arriba, r, 0.012f, new float[] { mezcla(c[0]), mezcla(c[1]), mezcla(c[2]) },
                0.40f * fuerza, 1f, v.tiempo);
    }

    private static void aro(VertexConsumer vc, Vector3f centro, Vector3f izq, Vector3f arriba,
            float r, float ancho, float[] c, float a, float ondas, float t) {
        final int n = 48;
        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n, a1 = (i + 1) * Mth.TWO_PI / n;
            // Points lie in the camera's left/up plane, so the 48-segment ring always faces the
            // viewer around the astro.
            Vector3f p0 = new Vector3f(izq).mul(Mth.cos(a0) * r).add(new Vector3f(arriba).mul(Mth.sin(a0) * r)).add(centro);
            Vector3f p1 = new Vector3f(izq).mul(Mth.cos(a1) * r).add(new Vector3f(arriba).mul(Mth.sin(a1) * r)).add(centro);
            // el ancho apunta desde el centro: el trazo queda tangente a la esfera
            Vector3f radial0 = new Vector3f(p0).sub(centro).normalize().mul(ancho);
            Vector3f radial1 = new Vector3f(p1).sub(centro).normalize().mul(ancho);
            // ondas de brillo girando alrededor del aro
            float b0 = a * (1f - ondas * 0.6f * (0.5f + 0.5f * Mth.sin(a0 * 3f + t * 2f)));
            float b1 = a * (1f - ondas * 0.6f * (0.5f + 0.5f * Mth.sin(a1 * 3f + t * 2f)));
            Luz.cinta(vc, p0, p1, radial0, radial1, c[0], c[1], c[2], b0, b1);
        }
    }

    // ── Descarga al completar ─────────────────────────────────────────────

    private static void descarga(VertexConsumer vc, VisualForja v, Vec3 cam, Luz.Limites limites,
            Vector3f izq, Vector3f arriba, float[] c) {
        float d = v.descarga;     // 1 → 0
        // Progress of the discharge, from 0 to 1.
        float f = 1f - d;
        Vector3f centro = rel(v.astroX, v.astroY, v.astroZ, cam);
        // destello esférico
        Luz.disco(vc, centro, izq, arriba, 0.8f + f * 1.8f, mezcla(c[0]), mezcla(c[1]), mezcla(c[2]),
                0.45f * d * d);
        Luz.disco(vc, centro, izq, arriba, 0.35f, 1f, 1f, 1f, 0.80f * d);
        // columna hacia arriba
        float alto = 80f * Math.min(1f, f * 4f);
        Vector3f dir = new Vector3f(0, 1, 0);
        final int n = 30;
        for (int i = 0; i < n; i++) {
            float s0 = alto * i / n, s1 = alto * (i + 1) / n;
            Vector3f p0 = rel(v.astroX, v.astroY + s0, v.astroZ, cam);
            Vector3f p1 = rel(v.astroX, v.astroY + s1, v.astroZ, cam);
            // Width shrinks from 0.7 to 0.2 as d falls, and widens 2% per block of height.
            float w = 0.5f * (0.4f + d);
            Vector3f l0 = Luz.lado(dir, p0).mul(w * (1f + s0 * 0.02f));
            Vector3f l1 = Luz.lado(dir, p1).mul(w * (1f + s1 * 0.02f));
            Luz.acercar(p0, l0, limites);
            Luz.acercar(p1, l1, limites);
            float a0 = d * (1f - s0 / 80f), a1 = d * (1f - s1 / 80f);
            Luz.cinta(vc, p0, p1, l0, l1, mezcla(c[0]), mezcla(c[1]), mezcla(c[2]), a0, a1);
        }
        // onda expansiva
        float radio = 0.6f + f * 7f;
        float banda = 0.25f + f * 0.4f;
        final int m = 64;
        for (int i = 0; i < m; i++) {
            float a0 = i * Mth.TWO_PI / m, a1 = (i + 1) * Mth.TWO_PI / m;
            Vector3f q0 = new Vector3f(Mth.cos(a0) * radio, 0, Mth.sin(a0) * radio).add(centro);
            Vector3f q1 = new Vector3f(Mth.cos(a1) * radio, 0, Mth.sin(a1) * radio).add(centro);
            Vector3f r0 = new Vector3f(Mth.cos(a0), 0, Mth.sin(a0)).mul(banda);
            Vector3f r1 = new Vector3f(Mth.cos(a1), 0, Mth.sin(a1)).mul(banda);
            Luz.cinta(vc, q0, q1, r0, r1, c[0], c[1], c[2], 0.7f * d, 0.7f * d);
        }
    }
}
