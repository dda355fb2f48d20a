package com.velnevex.celestech.cliente.supernova;

import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.supernova.EstadoCamara;
import com.velnevex.celestech.supernova.GiroCamara;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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

/**
 * Efectos de luz de la cámara de supernova dibujados en espacio mundo: la carga (discos, columnas de
 * plasma, lentes, relámpagos y espiral de motas) y el estallido (flash, ondas de choque, columna vertical
 * y chispas).
 */
public final class EfectosSupernova {

    /** Cámaras con efectos en curso. Referencias débiles: una cámara descargada se suelta sola. */
    public static final Set<CamaraSupernovaBE> ACTIVAS = Collections.newSetFromMap(new WeakHashMap<>());

    /** Cuándo se registró por última vez cada cámara (ms). */
    private static final Map<CamaraSupernovaBE, Long> VISTA = new MapaDeMaquinas<>();

    // ---- elementos compartidos por la carga y el estallido ----------------------------------------------
    /** Altura del centro de la supernova sobre la base del bloque. */
    static final float CENTRO = 2.875f;
    /** Radio de la vasija. */
    static final float R_VASIJA = 1.05f;
    /** Anillo exterior donde nacen los arcos. */
    static final float R_ANILLOS = 1.8f;
    /** Alcance máximo de la onda de choque, en bloques. */
    static final float ONDA_MAX = 45f;
    /** Vida del estallido en segundos. */
    static final float DURA_ESTALLIDO = 3.2f;

    private EfectosSupernova() {}

    /** Añade la cámara a las activas si tiene carga o estallido en curso; si no, la quita. */
    static void registrar(CamaraSupernovaBE cam) {
        // The zero-partial-tick check keeps a camera registered while either effect is live; a
        // finished burst returns -1 and drops it.
        if (fuerzaCarga(cam, 0f) > 0f || segundosEstallido(cam, 0f) >= 0f) {
            ACTIVAS.add(cam);
            // The timestamp lets rendering skip cameras that stopped re-registering, even before
            // the weak set drops them.
            VISTA.put(cam, Util.getMillis());
        } else ACTIVAS.remove(cam);
    }

    public static boolean hayEfectos() {
        return !ACTIVAS.isEmpty();
    }

    /** Fuerza de la carga según la curva de {@link GiroCamara}. */
    static float fuerzaCarga(CamaraSupernovaBE cam, float pt) {
        return GiroCamara.fuerza(cam.estado(), cam.segundosFase(pt));
    }

    /** Segundos desde el disparo, o {@code -1} si no hay estallido en curso ({@code >= DURA_ESTALLIDO} ya no
     *  cuenta). En {@code ABRIENDO} se suma la duración completa de {@code ESTALLIDO}, así la onda sigue
     *  saliendo tras el cambio de fase. */
    static float segundosEstallido(CamaraSupernovaBE cam, float pt) {
        float s = (float) cam.segundosFase(pt);
        float e = switch (cam.estado()) {
            case ESTALLIDO -> s;
            // ESTALLIDO duration is in ticks, so dividing by 20 gives seconds; a duration of 40
            // ticks makes ABRIENDO start at 2 s and the shock wave keeps going.
            case ABRIENDO -> EstadoCamara.ESTALLIDO.duracion() / 20f + s;
            default -> -1f;
        };
        // Values at or past DURA_ESTALLIDO collapse to -1, so callers only need to test for a
        // non-negative value.
        return e >= 0f && e < DURA_ESTALLIDO ? e : -1f;
    }

    /** El centro de la supernova en el mundo (ver {@link #CENTRO}). */
    static Vec3 centro(CamaraSupernovaBE cam) {
        return Vec3.atBottomCenterOf(cam.getBlockPos()).add(0D, CENTRO, 0D);
    }

    // =====================================================================================================
    // RENDER WORLD
    // =====================================================================================================

    public static void dibujarEfectos(RenderLevelStageEvent e) {
        // Both effects are drawn once per frame at this stage only; with no active cameras the
        // frame does no work.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || ACTIVAS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // The partial tick interpolates between game ticks so the effects animate smoothly.
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 camPos = cam.getPosition();
        Vector3f izq = cam.getLeftVector();
        Vector3f arriba = cam.getUpVector();
        long ahora = Util.getMillis();
        float t = RelojAnimacion.segundos(mc.level.getGameTime(), pt);

        // Un único VertexConsumer para todas las cámaras del frame.
        VertexConsumer luz = TiposRender.luzLote(buffers);
        for (CamaraSupernovaBE cam2 : ACTIVAS) {
            // A camera with no VISTA entry or no refresh in 250 ms is skipped but left in ACTIVAS;
            // it only leaves through registrar or garbage collection.
            Long vto = VISTA.get(cam2);
            // Solo las registradas en los últimos 250 ms y aún presentes.
            if (vto == null || ahora - vto > 250L || cam2.isRemoved()) continue;

            Vec3 w = centro(cam2);
            // Positions are made relative to the view camera so float vertices keep precision far
            // from the world origin.
            Vector3f C = new Vector3f((float) (w.x - camPos.x), (float) (w.y - camPos.y), (float) (w.z - camPos.z));
            // Altura del suelo relativa a la cámara, un poco por encima para las ondas de choque.
            float suelo = (float) (cam2.getBlockPos().getY() - camPos.y) + 0.06f;

            float k = fuerzaCarga(cam2, pt);
            if (k > 0f) carga(luz, cam2, C, k, t, izq, arriba);
            float es = segundosEstallido(cam2, pt);
            if (es >= 0f) estallido(luz, cam2, C, suelo, es, izq, arriba);
        }
        // Every vertex goes into the one shared consumer, so the batch is finished once, after all
        // cameras.
        TiposRender.terminar(buffers, luz, TiposRender.luz());
    }

    // ---- CARGA ------------------------------------------------------------------------------------------

    private static void carga(VertexConsumer luz, CamaraSupernovaBE cam, Vector3f C, float k, float t,
            Vector3f izq, Vector3f arriba) {
        // This uses a partial tick of 0 while k was computed with pt, so the heartbeat and the
        // lens closing advance per tick.
        double fase = cam.segundosFase(0f);
        float latido = 0.7f + 0.3f * GiroCamara.latido(cam.estado(), fase);
        // The block position seeds the lightning, so each camera has its own pattern that repeats
        // from frame to frame.
        long semilla = cam.getBlockPos().asLong();

        // Incandescencia de base: halo grande que crece con la carga y núcleo más claro.
        Luz.disco(luz, C, izq, arriba, 1.5f + 1.3f * k, 1f, 0.55f, 0.18f, 0.32f * k * latido);  // materia caliente
        Luz.disco(luz, C, izq, arriba, 0.85f, 1f, 0.86f, 0.62f, 0.55f * k * latido);             // su núcleo

        // Columnas de plasma repartidas en espiral áurea, que giran despacio y crecen con la carga.
        int rayos = 16;
        float giro = t * 0.18f;
        for (int i = 0; i < rayos; i++) {
            // Sixteen points spread evenly over a sphere: y runs from about 0.94 down to -0.94,
            // and 2.39996 rad is the golden angle.
            float y = 1f - 2f * (i + 0.5f) / rayos, rr = Mth.sqrt(1f - y * y);
            float a = i * 2.39996f + giro;
            Vector3f dir = new Vector3f(rr * Mth.cos(a), y * 0.75f, rr * Mth.sin(a)).normalize();
            float largo = 2f + 3.2f * k * (0.8f + 0.2f * (float) Math.sin(t * 3.0f + i));
            // The start radius sits just inside R_VASIJA (1.05), so the columns come out of the
            // vessel wall.
            Vector3f p0 = new Vector3f(dir).mul(0.99749994f).add(C); // arranca dentro de la vasija
            Vector3f p1 = new Vector3f(dir).mul(largo).add(C);
            Luz.cinta(luz, p0, p1, Luz.lado(dir, p0).mul(0.16f), Luz.lado(dir, p1).mul(0.55f), 1f, 0.72f, 0.38f,
                    0.42f * k * latido, 0f);
        }
        // En el COLAPSO la lente se encoge y se intensifica al final de la fase.
        float fin = cam.estado() == EstadoCamara.COLAPSO ? (float) GiroCamara.finColapso(fase) : 0f;
        // At full charge and fin 0 the lens radius is 1.05*1.22, about 1.28. Full COLAPSO closing
        // shrinks it by 30%, and the heartbeat adds at most 3%.
        float rCrec = R_VASIJA * (1.22f + 0.20f * (1f - k)) * (1f - 0.3f * fin) * (1f + 0.03f * (latido - 0.7f) / 0.3f);
        // k squared keeps the lens almost invisible while the charge is low.
        float alfaLente = k * k * (0.3f + 0.5f * fin);
        lente(luz, C, izq, arriba, rCrec, 0.034f, alfaLente);
        lente(luz, C, izq, arriba, rCrec * 1.55f, 0.016f, alfaLente * 0.45f); // halo de contorno

        // Relámpagos entre el anillo exterior y la vasija; su número y probabilidad suben con la carga.
        int arcos = 1 + Math.round(10f * k); // 1..11
        // The seed changes 14 times per second, so each bolt holds its shape for about 71 ms and
        // then jumps.
        long ventana = Mth.floor(t * 14f);
        for (int i = 0; i < arcos; i++) {
            Random r = new Random(semilla ^ (ventana * 7919L + i * 104729L));
            // A bolt is skipped when the draw exceeds 0.35+0.65k; at full charge every bolt is
            // drawn.
            if (r.nextFloat() > 0.35f + 0.65f * k) continue;
            float a = r.nextFloat() * Mth.TWO_PI, y = (r.nextFloat() - 0.5f) * 1.4f;
            // Dividing y by R_ANILLOS before scaling keeps the outer end's height near y after
            // normalising.
            Vector3f fuera = new Vector3f(Mth.cos(a), y / R_ANILLOS, Mth.sin(a)).normalize().mul(R_ANILLOS).add(C);
            float b = a + (r.nextFloat() - 0.5f) * 0.9f;
            Vector3f dentro = new Vector3f(Mth.cos(b), y * 0.4f, Mth.sin(b)).normalize().mul(R_VASIJA).add(C);
            boolean azul = r.nextFloat() < 0.6f; // mayoría azules, el resto naranjas
            Luz.relampago(luz, fuera, dentro, r, 7, 0.22f, 0.03f + 0.02f * k,
                    azul ? 0.55f : 1f, azul ? 0.78f : 0.62f, azul ? 1f : 0.3f, 0.95f);
        }

        // Motas que caen en espiral hacia la vasija, cada una con un pequeño trazo de estela.
        int motas = Math.round(90f * k);
        for (int i = 0; i < motas; i++) {
            // u in [0,1) is each mote's progress from the outside toward the vessel; the hash
            // offset spreads the motes through the cycle.
            float u = Luz.frac(t * (0.28f + 0.1f * h(i, 1)) + h(i, 2));
            float th0 = h(i, 3) * Mth.TWO_PI, h0 = (h(i, 4) - 0.5f) * 3.2f;
            Vector3f p = espiral(C, u, th0, h0);
            // The tail point lags u by 0.035 and is clamped at 0, so a mote that has just spawned
            // has no tail.
            Vector3f q = espiral(C, Math.max(0f, u - 0.035f), th0, h0);
            // The sine fades each mote in and out at both ends of its path, so the wrap-around of
            // u makes no visible pop.
            float a = k * Mth.sin(u * (float) Math.PI) * (0.5f + 0.5f * u);
            float cr = 1f, cg = 0.55f + 0.4f * u, cb = 0.2f + 0.7f * u;
            Luz.disco(luz, p, izq, arriba, 0.05f + 0.07f * u, cr, cg, cb, a);
            Luz.trazo(luz, List.of(q, p), 0.022f, cr, cg, cb, a * 0.6f);
        }
    }

    /** Circunferencia cerrada de cara a la cámara. */
    private static void lente(VertexConsumer luz, Vector3f C, Vector3f izq, Vector3f arriba,
            float radio, float ancho, float alfa) {
        // Almost transparent lenses are skipped so 72 segments are not spent on them.
        if (alfa <= 0.004f) return;
        final int lados = 72;
        List<Vector3f> ptos = new ArrayList<>(lados + 1);
        // The loop runs lados+1 points so the last one repeats the first and the stroke closes.
        for (int i = 0; i <= lados; i++) {
            float a = i * Mth.TWO_PI / lados;
            float ca = Mth.cos(a) * radio, sa = Mth.sin(a) * radio;
            ptos.add(new Vector3f(C.x + izq.x * ca + arriba.x * sa, C.y + izq.y * ca + arriba.y * sa,
                    C.z + izq.z * ca + arriba.z * sa));
        }
        Luz.trazo(luz, ptos, ancho, 0.78f, 0.9f, 1f, Math.min(1f, alfa));
    }

    private static Vector3f espiral(Vector3f C, float u, float th0, float h0) {
        // The radius goes from 5.55 at u=0 to 1.15 at u=1, just outside the vessel.
        float r = 1.15f + 4.4f * (float) Math.pow(1f - u, 1.6);
        float th = th0 + u * 5f * (float) Math.PI, alto = h0 * (float) Math.pow(1f - u, 1.2);
        return new Vector3f(r * Mth.cos(th), alto, r * Mth.sin(th)).add(C);
    }

    // ---- ESTALLIDO --------------------------------------------------------------------------------------

    private static void estallido(VertexConsumer luz, CamaraSupernovaBE cam, Vector3f C, float suelo, float es,
            Vector3f izq, Vector3f arriba) {
        // Flash blanco que decae muy deprisa
        float f = (float) Math.exp(-es / 0.22f);
        // El disco del flash se infla al reventar.
        float infla = 3f + 15f * Curvas.suave(es / 0.6f);
        // Exponential decay with a 0.22 s constant: at 0.5 s the flash is already about 10%
        // bright.
        Luz.disco(luz, C, izq, arriba, infla, 0.85f, 0.92f, 1f, f); // blanco frío
        Luz.disco(luz, C, izq, arriba, 1.8f, 1f, 1f, 1f, Math.min(1f, f * 1.4f)); // núcleo totalmente blanco

        // Onda de choque sobre el suelo: el radio crece con una curva cúbica hasta ONDA_MAX y se apaga.
        float x = Math.min(1f, es / 1.9f);
        // An ease-out cubic: the wave reaches ONDA_MAX+2.5 at 1.9 s, and its alpha hits zero at
        // the same moment.
        float r = 2.5f + ONDA_MAX * (1f - (1f - x) * (1f - x) * (1f - x));
        float aOnda = (float) Math.pow(1f - x, 1.4);
        anilloHorizontal(luz, C.x, suelo, C.z, r, 1.6f + 2.5f * x, 0.8f, 0.9f, 1f, 0.9f * aOnda); // frente azulado
        anilloHorizontal(luz, C.x, suelo, C.z, r * 0.82f, 1.2f + 2.0f * x, 1f, 0.62f, 0.25f, 0.45f * aOnda); // rastro naranja

        // Anillo ecuatorial a la altura del centro, más rápido y de menor alcance.
        float xe = Math.min(1f, es / 1.2f);
        float rPecho = 1.8f + 26f * (1f - (1f - xe) * (1f - xe));
        anilloHorizontal(luz, C.x, C.y, C.z, rPecho, 0.7f + 1.2f * xe, 1f, 0.9f, 0.7f, 0.85f * (1f - xe) * (1f - xe));

        // Columna vertical desde el centro hasta 190 bloques de altura: entra rápido y se apaga despacio.
        float entra = Math.min(1f, es / 0.12f);
        // The fade starts at 0.25 s and lasts 2.8 s, finishing just before DURA_ESTALLIDO.
        float sale = 1f - Curvas.suave((es - 0.25f) / 2.8f);
        float aCol = entra * sale;
        if (aCol > 0f) {
            Vector3f sube = new Vector3f(0f, 1f, 0f);
            Vector3f alto = new Vector3f(C).add(0f, 190f, 0f);
            float pan = 0.2f + 1.5f * (1f - Curvas.suave(es / 2.4f));
            Luz.cinta(luz, C, alto, Luz.lado(sube, C).mul(pan * 3.2f), Luz.lado(sube, alto).mul(pan * 2.2f),
                    1f, 0.6f, 0.25f, 0.35f * aCol, 0.05f * aCol); // halo naranja
            Luz.cinta(luz, C, alto, Luz.lado(sube, C).mul(pan), Luz.lado(sube, alto).mul(pan * 0.7f),
                    0.9f, 0.95f, 1f, aCol, 0.2f * aCol); // nervio blanco dentro del halo
        }

        // Chispas iniciales: salen en abanico, frenan y caen; se consumen a 1,6 s.
        if (es < 1.6f) {
            // A fixed seed gives the sparks the same directions every frame, so each one follows
            // one continuous path.
            Random r2 = new Random(cam.getBlockPos().asLong() * 31L + 17L);
            float decae = 1f - es / 1.6f;
            for (int i = 0; i < 80; i++) {
                // y ranges over [-0.15, 0.75), so most sparks leave above the horizontal.
                float a = r2.nextFloat() * Mth.TWO_PI, y = r2.nextFloat() * 0.9f - 0.15f, v = 7f + 12f * r2.nextFloat();
                Vector3f dir = new Vector3f(Mth.cos(a), y, Mth.sin(a)).normalize();
                Vector3f p = chispa(C, dir, v, es), qq = chispa(C, dir, v, Math.max(0f, es - 0.06f));
                Luz.trazo(luz, List.of(qq, p), 0.04f, 1f, 0.78f, 0.4f, decae);
            }
        }
    }

    /** Posición de una chispa: sale disparada y frena ({@code (1-e^-2,2s)/2,2}) mientras cae. */
    private static Vector3f chispa(Vector3f C, Vector3f dir, float v, float s) {
        // This is the integral of v*e^(-2.2s), so the distance tends to v/2.2 (about 3.2 to 8.6
        // blocks) while gravity keeps pulling it down.
        float frena = (1f - (float) Math.exp(-s * 2.2f)) / 2.2f;
        return new Vector3f(dir).mul(v * frena).add(C).add(0f, -3.5f * s * s, 0f);
    }

    /** Anillo plano a altura {@code y}: {@code alfa} en el radio {@code r}, desvaneciéndose a 0 hacia fuera
     *  ({@code r+grosor}) y hacia dentro ({@code r-grosor/2}). */
    private static void anilloHorizontal(VertexConsumer luz, float cx, float y, float cz,
            float r, float grosor, float cr, float cg, float cb, float alfa) {
        if (alfa <= 0.003f) return;
        final int lados = 96;
        for (int i = 0; i < lados; i++) {
            float a0 = i * Mth.TWO_PI / lados, a1 = (i + 1) * Mth.TWO_PI / lados;
            for (int lado = -1; lado <= 1; lado += 2) {
                // The outer fade band is the full width and the inner band is half; it is clamped
                // at 0 so a small ring does not flip through the centre.
                float rb = Math.max(0f, r + grosor * lado * (lado < 0 ? 1f : 0.5f));
                // Each quad has alpha only on the edge at radius r, giving a gradient out to rb.
                luz.addVertex(cx + r * Mth.cos(a0), y, cz + r * Mth.sin(a0)).setColor(cr, cg, cb, alfa);
                luz.addVertex(cx + rb * Mth.cos(a0), y, cz + rb * Mth.sin(a0)).setColor(cr, cg, cb, 0f);
                luz.addVertex(cx + rb * Mth.cos(a1), y, cz + rb * Mth.sin(a1)).setColor(cr, cg, cb, 0f);
                luz.addVertex(cx + r * Mth.cos(a1), y, cz + r * Mth.sin(a1)).setColor(cr, cg, cb, alfa);
            }
        }
    }

    /** Hash determinista a [0,1) por partícula, sin {@link Random} por frame. */
    private static float h(int i, int s) {
        // A sine-based fract hash: the same (i,s) always gives the same value, so motes stay
        // stable between frames.
        float n = Mth.sin(i * 127.1f + s * 311.7f) * 43758.5453f;
        return n - Mth.floor(n);
    }

}
