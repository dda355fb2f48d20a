package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Cometa en el cielo: NÚCLEO (blanco), COMA (bruma alrededor) y dos colas, POLVO (curva y
 * pálida) e IONES (casi recta y azulada). La cabeza avanza de {@code desde} a {@code hasta}
 * según el tiempo fijado con {@link #tiempo}.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class CapaCometa {

    private static final int NUCLEO = 0xFFFFFF, COMA = 0x9FFFE6, POLVO = 0xFFF0D2, IONES = 0x8CC4FF;

    /**
     * Set only by activar; while desde is null, dibujar paints nothing. All three are stored
     * normalized, so they act as unit directions on the sky sphere.
     */
    private static volatile Vec3 desde, hasta, colaHacia;
    private static volatile double duracion = 1.0;
    /**
     * A negative t means no time has been set yet, and nothing is drawn. activar sets it back to
     * -1, so a new pass stays hidden until tiempo is called.
     */
    private static volatile double t = -1.0;
    private static volatile long ultimo;
    private static volatile double brillo = 1.0;

    private CapaCometa() {}

    /** Fija el recorrido desde→hasta, la dirección hacia la que cae la cola y la duración. */
    public static void activar(Vec3 desde, Vec3 hasta, Vec3 colaHacia, double duracion) {
        CapaCometa.desde = desde.normalize();
        CapaCometa.hasta = hasta.normalize();
        CapaCometa.colaHacia = colaHacia.normalize();
        // The floor of 0.1 keeps t / duracion from dividing by zero or by a negative duration.
        CapaCometa.duracion = Math.max(0.1, duracion);
        CapaCometa.t = -1.0;
        CapaCometa.brillo = 1.0;
    }

    /** Modula el brillo total (0 lo deja invisible). */
    public static void brillo(double b) { CapaCometa.brillo = Mth.clamp(b, 0.0, 1.0); }

    /** Fija el tiempo transcurrido y marca el instante; sin marcas nuevas en un segundo deja de pintarse. */
    public static void tiempo(double segundos) {
        CapaCometa.t = segundos;
        CapaCometa.ultimo = System.currentTimeMillis();
    }

    /** Pinta las dos colas, la coma y el núcleo. */
    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        // If no tiempo call has come in for over a second, the comet stops drawing, so a caller
        // that stops calling makes it fade out by itself.
        if (!DibujoCielo.toca(e) || desde == null || t < 0 || brillo <= 0.003
                || System.currentTimeMillis() - ultimo > 1000) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.dimension() != Level.OVERWORLD) return;
        // The 0.2 floor keeps the comet visible at dusk. With a shader pack active, brightness is
        // multiplied by 4.
        float luz = Math.max(0.2F, level.getStarBrightness(1.0F))
                * (CompatShaders.packActivo() ? 4F : 1F) * (float) brillo;

        // The progress u is clamped to 0..1, so once the duration has passed the head stays at
        // hasta.
        double u = Mth.clamp(t / duracion, 0.0, 1.0);
        // This is a linear blend between the two directions, renormalized back onto the sphere. If
        // desde and hasta point exactly opposite each other, at u = 0.5 the sum is zero and the
        // direction is lost.
        Vec3 cabeza = desde.scale(1 - u).add(hasta.scale(u)).normalize();
        // Removes the part of colaHacia that lies along the head, leaving the tail direction
        // tangent to the sky at the head. If colaHacia is parallel to the head, the result has no
        // direction.
        Vec3 cola = colaHacia.subtract(cabeza.scale(colaHacia.dot(cabeza))).normalize();
        Vec3 lado = cabeza.cross(cola).normalize();

        DibujoCielo.sprites(e, s -> {
            // Primero las colas, debajo de la cabeza.
            iones(s, cabeza, cola, lado, luz);
            // Draw order matters: the tails go first so the coma and nucleus are drawn over them.
            polvo(s, cabeza, cola, lado, luz);

            // Coma en dos capas y núcleo blanco encima.
            s.poner(TexturasCielo.Textura.NIEBLA, cabeza, 7.5F, 1f, 0f, COMA, 0.28F * luz);
            s.poner(TexturasCielo.Textura.NIEBLA, cabeza, 3.2F, 1f, 0f, mezclar(COMA, NUCLEO, 0.55F), 0.45F * luz);
            s.poner(TexturasCielo.Textura.NIEBLA, cabeza, 1.0F, 1f, 0f, NUCLEO, 0.70F * luz);
        });
    }

    /**
     * COLA DE IONES: tres haces rectos y azulados que salen de la cabeza en abanico estrecho
     * a lo largo de 36° hacia la dirección de la cola.
     */
    private static void iones(DibujoCielo.Sprites s, Vec3 cabeza, Vec3 cola, Vec3 lado, float luz) {
        final double ABANICO = Math.toRadians(36);
        double[] corrige = {-0.035, 0.0, +0.05};       // desvío lateral de cada haz
        float[] brilloRayo = {0.55F, 1.0F, 0.45F};
        int n = 90;
        float solape = 4.5F; // tramos solapados para que el trazo se vea continuo
        for (int h = 0; h < corrige.length; h++) {
            Vec3 eje = cola.add(lado.scale(corrige[h])).normalize();
            for (int k = 0; k < n; k++) {
                // Sampling at the middle of each segment, k + 0.5, keeps the first sprite off the
                // head. For example, with n = 90, k = 0 gives 0.2°.
                double a = ABANICO * (k + 0.5) / n;
                float fa = (k + 0.5F) / n;
                // Moves along the great circle from the head toward eje, a degrees away. sentido
                // is the tangent of that circle.
                Vec3 medio = cabeza.scale(Math.cos(a)).add(eje.scale(Math.sin(a))).normalize();
                Vec3 sentido = eje.scale(Math.cos(a)).subtract(cabeza.scale(Math.sin(a))).normalize();
                // The half-length of each segment in sprite units: 100 * 0.628 rad / 90 / 2 ≈
                // 0.35, times the overlap of 4.5 ≈ 1.57.
                float mitad = (float) (100.0 * ABANICO / n / 2) * solape;
                float ancho = 0.35F + 0.9F * fa;
                // The 1.8 / solape factor makes up for the extra overlap, so the total brightness
                // does not grow with solape. suave fades in the first 12% so the beam does not
                // start abruptly at the head.
                float i = 0.09F * (1.8F / solape) * brilloRayo[h] * luz * (float) Math.pow(1 - fa, 1.3)
                        * Curvas.suave(0F, 0.12F, fa);
                s.poner(TexturasCielo.Textura.NIEBLA, medio, ancho, mitad / ancho, giroHacia(medio, sentido), IONES, i);
            }
        }
    }

    /**
     * COLA DE POLVO: se curva hacia un lado a lo largo de 30°, ensanchándose con la distancia,
     * con un segundo trazo más tenue desplazado hacia fuera de la curva.
     */
    private static void polvo(DibujoCielo.Sprites s, Vec3 cabeza, Vec3 cola, Vec3 lado, float luz) {
        final double LARGO = Math.toRadians(30);
        double curva = 0.95; // curvatura hacia +lado
        int n = 34;
        for (int k = 0; k < n; k++) {
            double a = LARGO * (k + 0.5) / n;
            float f = (k + 0.5F) / n;
            // tan(a) along cola puts the point on the tangent plane at angle a. The a² term along
            // lado bends the tail.
            Vec3 medio = cabeza.add(cola.scale(Math.tan(a))).add(lado.scale(curva * a * a)).normalize();
            // This is the derivative of the curve, which gives the local direction of the stroke
            // before it is projected onto the tangent plane.
            Vec3 sentido = cola.add(lado.scale(2 * curva * a)).normalize();
            sentido = sentido.subtract(medio.scale(sentido.dot(medio))).normalize();
            Vec3 fuera = medio.cross(sentido).normalize();
            // Forces fuera onto the +lado side so the second stroke always sits on the outside of
            // the curve.
            if (fuera.dot(lado) < 0) fuera = fuera.scale(-1);
            // Se ensancha y se apaga con la distancia a la cabeza.
            float r = 1.1F + 9.5F * (float) Math.pow(f, 0.8);
            float i = 0.20F * luz * (float) Math.pow(1 - f, 1.5) * (0.35F + 0.65F * Curvas.suave(0F, 0.08F, f));
            // Cerca de la cabeza tira al color de la coma; lejos, a un tono dorado.
            int color = mezclar(mezclar(POLVO, COMA, 0.35F * (1 - f)), 0xFFE6C0, 0.30F * f);
            // Trazo principal...
            s.poner(TexturasCielo.Textura.NIEBLA, medio, r, 1.5F, giroHacia(medio, sentido), color, i);
            // ...y otro más tenue desplazado hacia fuera de la curva.
            Vec3 borde = medio.add(fuera.scale(r * 0.45 / 100.0)).normalize();
            // The offset r * 0.45 / 100 uses the same 100-to-1 scale as iones, where one sprite
            // unit is 0.01 on the unit sphere.
            s.poner(TexturasCielo.Textura.NIEBLA, borde, r * 0.55F, 1.8F, giroHacia(borde, sentido), color, i * 0.6F);
        }
    }

    /** Ángulo de roll para que un sprite ALARGADO avance hacia 'sentido' (gira su eje X). */
    private static float giroHacia(Vec3 w, Vec3 t) {
        // Near the zenith or nadir the Y reference is almost parallel to w, so the cross product
        // would be ill-conditioned. X is used there instead.
        Vec3 eje = Math.abs(w.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u0 = w.cross(eje).normalize();      // eje X local
        Vec3 v0 = w.cross(u0).normalize();       // eje Y local
        return (float) Math.atan2(-t.dot(u0), t.dot(v0));
    }

    /**
     * Blends per channel in RGB and drops the alpha. k is not clamped here, and every caller
     * passes a value between 0 and 1.
     */
    private static int mezclar(int a, int b, float k) {
        int r = (int) (((a>>16)&255) * (1 - k) + ((b>>16)&255) * k);
        int g = (int) (((a>>8)&255) * (1 - k) + ((b>>8)&255) * k);
        int bl = (int) ((a&255) * (1 - k) + (b&255) * k);
        return (r << 16) | (g << 8) | bl;
    }
}
