package com.velnevex.celestech.cliente.hangar;

import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Partículas de vapor del hangar y haz de luz vertical durante la apertura. */
public final class EfectosHangar {

    private EfectosHangar() {}

    /* Puntos de salida del vapor en los cuatro labios. */
    private static final float[][] VAPOR = {
            { -31.2F, 56F,  8F }, { -31.2F, 56F, -8F },
            { +31.2F, 56F,  8F }, { +31.2F, 56F, -8F } };
    /* Neblina constante por la chimenea, sin esperar la apertura. */
    private static final float[] CHIMENEA = { -21F, 63.8F, 21F };
    /* La base del haz. */
    private static final float[] ANCLAJE = { 0F, 64F, 0F };

    private static final double ALCANCE = 48;

    public static void tick(HangarBE h) {
        if (Ablacion.sinHumo) return;
        Level mundo = h.getLevel();
        Minecraft mc = Minecraft.getInstance();
        if (mundo == null || mc.player == null) return;
        /* Distancia medida desde el centro del búnker, no desde el origen del bloque. */
        Vec3 centro = h.enMundo(0F, 32F, 0F);
        // Squared distance is compared with ALCANCE squared, so no square root is taken; players
        // beyond 48 blocks from the bunker centre get no particles at all.
        if (mc.player.distanceToSqr(centro) > ALCANCE * ALCANCE) return;

        RandomSource rng = mundo.random;

        /* Constante, con cualquier estado de la escotilla. */
        if (rng.nextInt(7) == 0) {
            Vec3 p = h.enMundo(CHIMENEA[0], CHIMENEA[1], CHIMENEA[2]);
            mundo.addParticle(ModParticulas.de(ModParticulas.VAPOR, 0x5F5C58, 0.6F + rng.nextFloat() * 0.3F),
                    p.x, p.y, p.z,
                    (rng.nextFloat() - 0.5F) * 0.006, 0.02 + rng.nextFloat() * 0.015, (rng.nextFloat() - 0.5F) * 0.006);
        }

        // Everything above runs every tick; the lip vents below only fire inside the burst windows
        // that rafaga allows.
        if (!rafaga(h)) return;

        for (float[] v : VAPOR) {
            Vec3 p = h.enMundo(v[0], v[1], v[2]);
            /* Dirección hacia fuera del labio, en el mundo. */
            Vec3 fuera = h.enMundo(v[0] + Math.signum(v[0]) * 10F, v[1], v[2]).subtract(p).normalize();
            int n = 2;
            for (int i = 0; i < n; ++i) {
                double vel = 0.05 + rng.nextDouble() * 0.05;
                int color = rng.nextFloat() < 0.35F ? 0xE4E9EE : 0xB9BEC4;
                mundo.addParticle(ModParticulas.de(ModParticulas.VAPOR, color, 0.55F + rng.nextFloat() * 0.55F),
                        p.x, p.y, p.z,
                        fuera.x * vel + (rng.nextFloat() - 0.5F) * 0.02,
                        0.025 + rng.nextDouble() * 0.04,
                        fuera.z * vel + (rng.nextFloat() - 0.5F) * 0.02);
            }
        }
    }

    /** Las ráfagas con que se escupe el gas, no una salida continua. */
    private static boolean rafaga(HangarBE h) {
        /* Dos ráfagas al abrir y una breve justo al quedar abierto. */
        float t = h.segundosDeFase(0F);
        return switch (h.efectiva()) {
            // Bursts cover 0.8 to 1.5 s of opening, then everything from 4.25 s until the phase
            // changes.
            case ABRIENDO -> (t >= 0.8F && t < 1.5F) || t >= 4.25F;
            // Passing 0F instead of the partial tick is enough here, since this runs per game tick
            // and not per frame.
            case ABIERTO -> t < 0.4F;
            default -> false;
        };
    }

    /** Intensidad del haz (0 a 1) según la fase de la escotilla. */
    public static float intensidadHaz(HangarBE h, float pt) {
        float t = h.segundosDeFase(pt);
        return switch (h.efectiva()) {
            case ABIERTO -> 1F;
            // The ramp starts at 3.9 s and reaches full at 4.8 s; before 3.9 s the argument is
            // negative, at 4.35 s it is 0.5.
            case ABRIENDO -> Curvas.suave((t - 3.9F) / 0.9F);
            // The beam fades out over the first 0.7 s of closing.
            case CERRANDO -> 1F - Curvas.suave(t / 0.7F);
            default -> 0F;
        };
    }

    /** Dibuja el haz vertical y los discos de luz en su base. */
    public static void haz(HangarBE h, float fuerza, float pt, PoseStack pose, MultiBufferSource buffers) {
        if (h.getLevel() == null) return;
        float t = RelojAnimacion.segundos(h.getLevel().getGameTime(), pt);

        /* Misma transformación que el renderizador aplica al modelo, en píxeles. */
        pose.pushPose();
        // This must match the renderer's rotateBlock plus its extra translate, or the beam base
        // drifts off the modelled anchor.
        pose.translate(0.5D, 0D, 0.5D);
        pose.mulPose(Axis.YP.rotationDegrees(h.giroFrente()));
        pose.translate(0.5F, 0F, 1.5F);
        pose.scale(1F / 16F, 1F / 16F, 1F / 16F);
        // The matrix is copied before popPose, because the pose entry it reads from is reused
        // afterwards.
        Matrix4f mundo = new Matrix4f(pose.last().pose());
        pose.popPose();

        Vector3f base = mundo.transformPosition(new Vector3f(ANCLAJE[0], ANCLAJE[1], ANCLAJE[2]));
        /* El haz va siempre recto hacia arriba, sin girar con el frente. */
        Vector3f normal = new Vector3f(0F, 1F, 0F);

        /* Pulso lento de la intensidad. */
        float viva = 0.92F + 0.08F * Mth.sin(t * 2.1F);

        // Translucent veils go out before the additive core, which shares its consumer with the
        // base discs.
        columna(TiposRender.velo(buffers), CAPAS_ALFA, base, normal, fuerza * viva, t);
        VertexConsumer luz = TiposRender.luz(buffers);
        columna(luz, CAPAS_LUZ, base, normal, fuerza * viva, t);

        /* La mancha de luz en la base del haz. */
        Vector3f u = new Vector3f(1F, 0F, 0F);
        Vector3f v = new Vector3f(0F, 0F, 1F);
        Luz.disco(luz, new Vector3f(base).add(0, 0.05F, 0), u, v, 1.15F, 1F, 0.5F, 0.12F, 0.30F * fuerza * viva);
        Luz.disco(luz, new Vector3f(base).add(0, 0.08F, 0), u, v, 0.6F, 1F, 0.78F, 0.4F, 0.40F * fuerza * viva);
    }

    /**
     * Public, since the renderer widens its bounding box by this height while the hatch is not
     * closed.
     */
    public static final float LARGO_HAZ = 44F;
    private static final int TRAMOS = 14;

    /* [radio base, r, g, b, alfa base] de cada capa. */
    private static final float[][] CAPAS_ALFA = {
            { 1.40F, 1.00F, 0.50F, 0.10F, 0.20F },   // velo exterior
            { 0.62F, 1.00F, 0.62F, 0.20F, 0.30F },   // velo interior
    };
    private static final float[][] CAPAS_LUZ = {
            { 0.22F, 1.00F, 0.72F, 0.36F, 0.50F },   // núcleo
            { 0.08F, 1.00F, 0.95F, 0.80F, 0.60F },   // filamento
    };

    private static void columna(VertexConsumer luz, float[][] capas, Vector3f base, Vector3f normal,
                                float f, float t) {
        for (float[] capa : capas) {
            for (int i = 0; i < TRAMOS; ++i) {
                // The column is split into 14 segments so the width and the fade can change along
                // its height.
                float u0 = i / (float) TRAMOS;
                float u1 = (i + 1) / (float) TRAMOS;
                float y0 = u0 * LARGO_HAZ;
                float y1 = u1 * LARGO_HAZ;

                /* La punta se ensancha hasta ×1,5 del radio base. */
                Vector3f a = new Vector3f(base).add(0, y0, 0);
                Vector3f b = new Vector3f(base).add(0, y1, 0);
                // At the top (u = 1) the radius is 1.5 times the base, for example 1.40 becomes
                // 2.10 for the outer veil.
                float ra = capa[0] * (1F + 0.5F * u0);
                float rb = capa[0] * (1F + 0.5F * u1);

                float aa = capa[4] * f * caida(u0, y0, t);
                float ab = capa[4] * f * caida(u1, y1, t);
                Luz.cinta(luz, a, b,
                        Luz.lado(normal, a).mul(ra),
                        Luz.lado(normal, b).mul(rb),
                        capa[1], capa[2], capa[3], aa, ab);
            }
        }
    }

    /** Atenuación a lo largo del haz, con una ondulación que sube con el tiempo. */
    private static float caida(float u, float y, float t) {
        // The fade reaches 0 at the tip; halfway, (0.5)^1.35 is about 0.39.
        float f = (float) Math.pow(1F - u, 1.35);
        // The ripple keeps the factor between 0.76 and 1.0 and moves upward as t grows.
        f *= 0.88F + 0.12F * Mth.sin(y * 0.9F - t * 5F);
        return f;
    }
}
