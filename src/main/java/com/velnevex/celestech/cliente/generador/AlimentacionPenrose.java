package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Disparos de la alimentación del generador: en cada {@link #PERIODO} las
 * bobinas lanzan un bloque desde la boca, que entra en una espiral hasta el
 * horizonte del astro y se consume con un destello. Posiciones deterministas
 * por tiempo absoluto.
 */
public final class AlimentacionPenrose {
    private AlimentacionPenrose() {
    }

    /** Ritmo común disparos/bobinas. */
    public static final float PERIODO = 1.6F;
    /** Adelanto de la carga de una bobina respecto al disparo. */
    private static final float CARGA = 0.36F;
    /** Desfase temporal entre la carga de cada bobina (orden k=1,2,…). */
    private static final float ENTRE_BOBINAS = 0.055F;
    private static final float SALIDA = 0.35F; // s: de la boca a la entrada de la espiral
    private static final float ESPIRAL = 3.1F; // s: recorrido de la espiral hasta el horizonte
    private static final float DESTELLO = 0.35F; // s: destello al tragárselo
    private static final float ONDA = 2.0F; // s: tiempo que se sigue el disparo tras tragárselo
    private static final float CY = 48.0F; // y: altura del plano de la espiral
    private static final float LADO = 3.6F;

    /** Boca de salida y dirección de disparo (coords. modelo). */
    private static final Vector3f BOCA = new Vector3f(21.5F, 40.0F, 8.6F);
    /**
     * The shot direction is normalized so the Bézier control point below sits exactly 8 units from
     * the muzzle.
     */
    private static final Vector3f DIR = new Vector3f(-13.5F, 21.0F, -5.4F).normalize();

    // === Espiral ===
    /** Radio donde arranca la espiral. */
    private static final float R_ENTRADA = 17.5F;
    /** Velocidad angular al radio de entrada [rad/s]. */
    private static final float OMEGA = 2.2F;
    /** Ángulo en el que el bloque entra en la espiral. */
    private static final float THETA_ENTRADA = (float) Math.atan2(6.5, 16.2);

    /** Datos estáticos de un disparo. */
    private record Disparo(long n, ItemStack bloque, float horizonte) {}

    private static final class Estado {
        /**
         * Sentinel meaning no period seen yet; the first frame only records the period and fires
         * nothing.
         */
        long ultimo = Long.MIN_VALUE;
        boolean produce; // motor en marcha → disparan las bobinas
        /**
         * The last block seen is kept, so shots keep showing it after slot 1 empties.
         */
        ItemStack bloque = new ItemStack(Items.COAL_BLOCK);
        final Deque<Disparo> vuelo = new ArrayDeque<>();
    }

    private static final Map<GeneradorBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    // ==========================================================
    //   Valores para el modelo
    // ==========================================================

    /** Intensidad del pulso de la bobina {@code k}; 0.15 en reposo. */
    public static float bobina(GeneradorBE g, int k, float t) {
        Estado e = ESTADOS.get(g);
        if (e == null || !e.produce) return 0.15F;
        // Checks the pulses of the current and the previous period so a pulse that spans the
        // period boundary is not cut off.
        long n = (long) Math.floor(t / PERIODO) + 1;
        float b = 0;
        for (long m = n - 1; m <= n; m++) {
            // Coil k charges CARGA before shot m, and each later coil charges ENTRE_BOBINAS later;
            // coil 3 of shot 2 peaks at 3.2 - 0.36 + 0.11 = 2.95 s.
            float d = t - (m * PERIODO - CARGA + (k - 1) * ENTRE_BOBINAS);
            b += (float) Math.exp(-(d / 0.07F) * (d / 0.07F)); // impulso fino
        }
        // Summed pulses are capped at 1, so the peak is 1.35.
        return 0.25F + 1.1F * Math.min(1, b);
    }

    /** Segundos desde que el disparo más reciente llegó al horizonte (menos de 2 s), o -1. */
    public static float desdeTragada(GeneradorBE g, float t) {
        Estado e = ESTADOS.get(g);
        if (e == null) return -1;
        float menor = -1;
        for (Disparo d : e.vuelo) {
            // Shot n leaves at n*PERIODO and reaches the horizon SALIDA+ESPIRAL (3.45 s) later.
            float x = t - d.n() * PERIODO - SALIDA - ESPIRAL; // tiempo tras llegar al horizonte
            if (x >= 0 && x < 2.0F && (menor < 0 || x < menor)) menor = x;
        }
        return menor;
    }

    /** Retroceso tras cada disparo: golpe seco con rebote amortiguado. */
    public static float retroceso(GeneradorBE g, float t) {
        Estado e = ESTADOS.get(g);
        if (e == null || !e.produce) return 0;
        // Time since the start of the current period, 0 to PERIODO; it repeats every 1.6 s, like
        // the shots.
        float d = t - (float) Math.floor(t / PERIODO) * PERIODO; // 0 justo al disparar
        return 2.1F * (float) (Math.exp(-5.2 * d) * Math.cos(12 * d));
    }

    /** Cebado de la boca tras cada disparo. */
    public static float boca(GeneradorBE g, float t) {
        Estado e = ESTADOS.get(g);
        if (e == null || !e.produce) return 0.2F;
        float d = t - (float) Math.floor(t / PERIODO) * PERIODO;
        return 0.3F + 1.2F * (float) Math.exp(-d * 9.0F);
    }

    // ==========================================================
    //   Dibujo de los disparos
    // ==========================================================

    static void dibujar(GeneradorBE g, float t,
                        PoseStack poseStack, MultiBufferSource buffers) {
        Estado e = ESTADOS.computeIfAbsent(g, k -> new Estado());
        TipoAstro astro = g.astroDibujado();
        // When astro is null, produce is false, so no shot below ever calls astro.radio().
        e.produce = astro != null && g.estado().produce();
        ItemStack materia = g.inventario().getStackInSlot(1);
        if (!materia.isEmpty()) e.bloque = materia.copyWithCount(1);

        // Un disparo nuevo por cada periodo cumplido.
        long n = (long) Math.floor(t / PERIODO);
        if (n != e.ultimo) {
            if (e.produce && e.ultimo != Long.MIN_VALUE)
                e.vuelo.addLast(new Disparo(n, e.bloque, Math.max(2.5F, astro.radio() + 0.6F)));
            e.ultimo = n;
        }
        // Shots are added in order of n, so it is enough to drop from the head once the trail
        // (5.45 s) has ended.
        while (!e.vuelo.isEmpty()
                && t - e.vuelo.peekFirst().n() * PERIODO > SALIDA + ESPIRAL + ONDA)
            e.vuelo.removeFirst();
        if (e.vuelo.isEmpty()) return;

        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(g.giroFrente()));
        poseStack.scale(1 / 16F, 1 / 16F, 1 / 16F);

        Minecraft mc = Minecraft.getInstance();
        Camera camara = mc.gameRenderer.getMainCamera();
        Vector3f izq = camara.getLeftVector();
        Vector3f arriba = camara.getUpVector();

        for (Disparo d : e.vuelo) {
            float edad = t - d.n() * PERIODO;
            // The block is drawn only until it reaches the horizon; after that only the flash
            // remains.
            if (edad < SALIDA + ESPIRAL) bloque(d, edad, poseStack, buffers, mc, g);
        }
        // Luces después de los bloques, en un solo lote.
        VertexConsumer luz = TiposRender.luz(buffers);
        for (Disparo d : e.vuelo) luces(d, t - d.n() * PERIODO, poseStack, luz, izq, arriba);
        poseStack.popPose();
    }

    /** Bloque recorriendo la trayectoria (coords. modelo). */
    private static void bloque(Disparo d, float edad, PoseStack poseStack,
                               MultiBufferSource buffers, Minecraft mc, GeneradorBE g) {
        Vector3f p = posicion(edad, d.horizonte());
        // Direction of travel from a point 0.02 s ahead, used to align the stretch.
        Vector3f v = posicion(edad + 0.02F, d.horizonte()).sub(p);

        float u = progreso(edad);
        // The block stretches along its path in the second half of the spiral.
        float estirar = 1.0F + 2.8F * Curvas.suave((u - 0.5F) / 0.5F); // se estira escalando (conserva volumen)
        float menguar = 1.0F - Curvas.suave((u - 0.88F) / 0.12F);      // se consume en el horizonte
        float lado = LADO * menguar;
        if (lado <= 0.05F) return;

        poseStack.pushPose();
        poseStack.translate(p.x, p.y, p.z);
        if (v.lengthSquared() > 1.0e-6F)
            poseStack.mulPose(new Quaternionf().rotationTo(1, 0, 0, v.x, v.y, v.z));
        // The cross-section divides by the square root of the stretch, so the volume stays roughly
        // the same: stretch 3.8 gives 3.8 × (1/√3.8)² = 1.
        poseStack.scale(lado * estirar, lado / Mth.sqrt(estirar), lado / Mth.sqrt(estirar));
        poseStack.mulPose(Axis.XP.rotation(edad * 5.0F)); // tumbo

        // Se ilumina según se acerca al horizonte.
        int luz = LightTexture.pack(Math.min(15, 8 + Math.round(7 * u)), 15);
        mc.getItemRenderer().renderStatic(d.bloque(), ItemDisplayContext.NONE,
                luz, OverlayTexture.NO_OVERLAY, poseStack, buffers, g.getLevel(), 0);
        poseStack.popPose();
    }

    /** Luces del disparo: núcleo con estela durante la espiral y destello al
     *  llegar al horizonte. */
    private static void luces(Disparo d, float edad, PoseStack poseStack, VertexConsumer vc,
                              Vector3f izq, Vector3f arriba) {
        Matrix4f pose = poseStack.last().pose();
        if (edad >= SALIDA + ESPIRAL) {
            // Flash progress over DESTELLO; it ends once f reaches 1.
            float f = (edad - (SALIDA + ESPIRAL)) / DESTELLO;
            if (f >= 1) return;
            Vector3f c = pose.transformPosition(posicion(SALIDA + ESPIRAL, d.horizonte()));
            // Halo que se expande y se apaga + núcleo blanco.
            Luz.disco(vc, c, izq, arriba, 0.20F + 0.50F * f, 1.0F, 0.85F, 0.60F, 0.55F * (1 - f) * (1 - f));
            Luz.disco(vc, c, izq, arriba, 0.08F + 0.10F * f, 1.0F, 1.0F, 1.0F, 0.8F * (1 - f));
            return;
        }
        // Núcleo en la cabeza del bloque, más claro según se acerca al horizonte.
        float u = progreso(edad);
        float calor = Curvas.suave((u - 0.25F) / 0.75F);
        // No core appears before the first quarter of the spiral.
        if (calor <= 0.01F) return;
        float r = 1.0F, gr = 0.45F + 0.50F * calor, b = 0.12F + 0.75F * calor * calor;

        Vector3f c = pose.transformPosition(posicion(edad, d.horizonte()));
        Luz.disco(vc, c, izq, arriba, 0.12F + 0.22F * calor, r, gr, b, 0.35F * calor);

        // Estela corta y estrecha que sigue la curva.
        Vector3f atras = c;
        for (int k = 1; k <= 12; k++) {
            float e0 = edad - k * 0.035F;
            // The trail never reaches back before launch time.
            if (e0 < 0) break;
            Vector3f q = pose.transformPosition(posicion(e0, d.horizonte()));
            Vector3f dir = new Vector3f(atras).sub(q);
            // Coincident samples would give an undefined direction, so they are skipped.
            if (dir.lengthSquared() < 1.0e-8F) continue;
            dir.normalize();
            // Alpha and width fall off linearly over 12 segments, 0.42 s of travel.
            float a0 = 0.45F * calor * (1 - (k - 1) / 12.0F), a1 = 0.45F * calor * (1 - k / 12.0F);
            float w0 = 0.035F * (1 - (k - 1) / 12.0F) * (0.5F + calor);
            float w1 = 0.035F * (1 - k / 12.0F) * (0.5F + calor);
            Luz.cinta(vc, atras, q, Luz.lado(dir, atras).mul(w0), Luz.lado(dir, q).mul(w1),
                    r, gr, b, a0, a1);
            atras = q;
        }
    }

    /** Progreso 0..1 por la espiral hacia el horizonte. */
    private static float progreso(float edad) {
        return Mth.clamp((edad - SALIDA) / ESPIRAL, 0, 1);
    }

    /**
     * Trayectoria en coords. modelo: curva de Bézier desde la boca hasta la
     * entrada de la espiral y luego espiral en el plano y=CY hasta el horizonte.
     */
    private static Vector3f posicion(float edad, float horizonte) {
        Vector3f entrada = new Vector3f(R_ENTRADA * Mth.cos(THETA_ENTRADA), CY, R_ENTRADA * Mth.sin(THETA_ENTRADA));
        if (edad <= SALIDA) {
            // Quadratic Bézier from the muzzle, through the control point, to the spiral entry.
            // Negative age is treated as 0.
            float s = Math.max(0, edad) / SALIDA;
            Vector3f control = new Vector3f(DIR).mul(8.0F).add(BOCA);
            return new Vector3f(BOCA).mul((1 - s) * (1 - s))
                    .add(new Vector3f(control).mul(2 * s * (1 - s)))
                    .add(new Vector3f(entrada).mul(s * s));
        }
        // Espiral: se enrolla desde R_ENTRADA hasta el horizonte. El ángulo se
        // integra con la rapidez angular v=OMEGA*(R_ENTRADA/r)^1.5.
        float a = Math.min(edad - SALIDA, ESPIRAL);
        float theta = THETA_ENTRADA;
        // Numerical integration in 48 steps, because the angular speed depends on a radius that
        // changes over time. The cost is about 48 pow calls per position.
        int pasos = 48;
        float paso = a / pasos;
        float r = R_ENTRADA;
        for (int i = 1; i <= pasos; i++) {
            r = radio(i * paso, horizonte);
            // Angular speed rises as r^-1.5 as the block closes in; at r = R_ENTRADA/4 it is 8
            // times OMEGA.
            theta += OMEGA * (float) Math.pow(R_ENTRADA / r, 1.5) * paso;
        }
        return new Vector3f(r * Mth.cos(theta), CY, r * Mth.sin(theta));
    }

    /** Radio de la espiral según el tiempo pasado en ella. */
    private static float radio(float a, float horizonte) {
        float u = Mth.clamp(a / ESPIRAL, 0, 1);
        // Radius goes from R_ENTRADA at u 0 down to the horizon at u 1. The exponent 1.6 gives a
        // fast early approach that slows near the end.
        return horizonte + (R_ENTRADA - horizonte) * (float) Math.pow(1 - u, 1.6);
    }
}
