package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Geometría y utilidades para dibujar rayos, cintas y discos de luz. */
public final class Luz {
    private Luz() {}

    /**
     * Dónde se corta un rayo: a una distancia ligada a la de render y, si hay nubes, en la capa
     * de nubes cuando la cámara está por debajo o por encima de ella.
     */
    public record Limites(float radioLejano, float camY, float nubesAbajo, float nubesArriba, boolean nubes) {
        public static Limites de(Minecraft mc, Vec3 cam) {
            // Example: 12 chunks × 16 × 1.6 gives 307.2 blocks.
            float radio = mc.options.getEffectiveRenderDistance() * 16 * 1.6f;
            float altura = mc.level == null ? Float.NaN : mc.level.effects().getCloudHeight();
            boolean nubes = !Float.isNaN(altura) && mc.options.getCloudsType() != CloudStatus.OFF;
            // The cloud band is taken as the range from 0.6 below to 4.6 above the reported
            // height.
            return new Limites(radio, (float) cam.y, altura - 0.6f, altura + 4.6f, nubes);
        }

        public float distancia(Vector3f r) {
            float d = radioLejano;
            if (!nubes) return d;
            // Only rays that head toward the band from outside are cut, at the distance where they
            // meet its face, shortened by 0.5% so they stop just before the clouds.
            if (camY < nubesAbajo && r.y > 1e-4f) d = Math.min(d, (nubesAbajo - camY) / r.y * 0.995f);
            else if (camY > nubesArriba && r.y < -1e-4f)
                d = Math.min(d, (nubesArriba - camY) / r.y * 0.995f);
            return d;
        }
    }

    /** Acerca el punto y su eje al tope del rayo; true si el tope es más corto que el radio lejano. */
    public static boolean acercar(Vector3f p, Vector3f lado, Limites l) {
        float d = p.length();
        // A point at the origin has no direction, so it is left unchanged.
        if (d < 1e-4f) return false;
        float max = l.distancia(new Vector3f(p).div(d));
        if (d <= max) return false;
        // The axis is scaled in the same proportion so the width keeps its perspective.
        p.mul(max / d);
        lado.mul(max / d);
        // True only when clouds cut the ray, not the render distance.
        return max < l.radioLejano();
    }

    /** Emite un cuadrilátero blanco de {@code p0} a {@code p1} con semiejes {@code l0}/{@code l1}. */
    public static void cuadro(VertexConsumer vc, Vector3f p0, Vector3f p1, Vector3f l0, Vector3f l1) {
        vc.addVertex(p0.x - l0.x, p0.y - l0.y, p0.z - l0.z).setColor(1f, 1f, 1f, 1f);
        vc.addVertex(p0.x + l0.x, p0.y + l0.y, p0.z + l0.z).setColor(1f, 1f, 1f, 1f);
        vc.addVertex(p1.x + l1.x, p1.y + l1.y, p1.z + l1.z).setColor(1f, 1f, 1f, 1f);
        vc.addVertex(p1.x - l1.x, p1.y - l1.y, p1.z - l1.z).setColor(1f, 1f, 1f, 1f);
    }

    /** Eje unitario perpendicular a {@code dir} y a {@code p}; con otro eje fijo si son casi paralelos. */
    public static Vector3f lado(Vector3f dir, Vector3f p) {
        Vector3f l = new Vector3f(dir).cross(p);
        // The fallback axis is tilted so it never coincides with a vertical dir.
        if (l.lengthSquared() < 1e-8f) l.set(new Vector3f(dir).cross(0f, 1f, 0.1f));
        return l.normalize();
    }

    /**
     * Peso según la distancia del punto al origen: 0 hasta 0.35, 1 desde 1.5, lineal entre medias.
     */
    public static float cerca(Vector3f p) {
        // Example: at distance 0.925 the weight is 0.5.
        return Mth.clamp((p.length() - 0.35f) / 1.15f, 0f, 1f);
    }

    /** Cinta entre dos secciones: alfa en el centro que se desvanece hacia ambos bordes. */
    public static void cinta(VertexConsumer vc, Vector3f p0, Vector3f p1, Vector3f l0, Vector3f l1, float r, float g, float b, float a0, float a1) {
        a0 *= cerca(p0);
        a1 *= cerca(p1);
        // Both ends are near the origin: nothing is emitted.
        if (a0 <= 0f && a1 <= 0f) return;
        // Two halves mirrored about the center line, with alpha 0 at the outer edge.
        for (int lado = -1; lado <= 1; lado += 2) {
            vc.addVertex(p0.x, p0.y, p0.z).setColor(r, g, b, a0);
            vc.addVertex(p0.x + l0.x * lado, p0.y + l0.y * lado, p0.z + l0.z * lado).setColor(r, g, b, 0f);
            vc.addVertex(p1.x + l1.x * lado, p1.y + l1.y * lado, p1.z + l1.z * lado).setColor(r, g, b, 0f);
            vc.addVertex(p1.x, p1.y, p1.z).setColor(r, g, b, a1);
        }
    }

    /**
     * Disco radial suave sobre el plano de los ejes {@code u}/{@code w} (opaco en el centro,
     * transparente en el borde).
     */
    public static void disco(VertexConsumer vc, Vector3f c, Vector3f u, Vector3f w, float radio, float r, float g, float b, float a) {
        // Si el consumidor tiene un buffer de discos con textura, se usa ese.
        if (vc instanceof LuzConDiscos l) {
            discoTextura(l.discos(), c, u, w, radio, r, g, b, a);
            return;
        }
        // Atenuado cerca del origen y cuando el disco es grande respecto a su distancia.
        a *= Math.min(cerca(c), Mth.clamp(c.length() / Math.max(0.01f, radio) - 0.6f, 0f, 1f));
        if (a <= 0f) return;
        final int lados = 16;
        for (int i = 0; i < lados; i++) {
            float a0 = i * 6.2831853f / lados;
            float a1 = (i + 1) * 6.2831853f / lados;
            // Each sector repeats the center to make a quad out of a triangle.
            vc.addVertex(c.x, c.y, c.z).setColor(r, g, b, a);
            punto(vc, c, u, w, radio, a0, r, g, b);
            punto(vc, c, u, w, radio, a1, r, g, b);
            vc.addVertex(c.x, c.y, c.z).setColor(r, g, b, a);
        }
    }

    /**
     * El mismo disco como un único cuadrilátero con coordenadas de textura 0..1.
     */
    public static void discoTextura(VertexConsumer vc, Vector3f c, Vector3f u, Vector3f w, float radio, float r, float g, float b, float a) {
        a *= Math.min(cerca(c), Mth.clamp(c.length() / Math.max(0.01f, radio) - 0.6f, 0f, 1f));
        if (a <= 0f) return;
        esquina(vc, c, u, w, -radio, -radio, 0f, 0f, r, g, b, a);
        esquina(vc, c, u, w, radio, -radio, 1f, 0f, r, g, b, a);
        esquina(vc, c, u, w, radio, radio, 1f, 1f, r, g, b, a);
        esquina(vc, c, u, w, -radio, radio, 0f, 1f, r, g, b, a);
    }

    private static void esquina(VertexConsumer vc, Vector3f c, Vector3f u, Vector3f w, float x, float y, float tu, float tv, float r, float g, float b, float a) {
        // The UV is set before the color, unlike the order used elsewhere.
        vc.addVertex(c.x + u.x * x + w.x * y, c.y + u.y * x + w.y * y, c.z + u.z * x + w.z * y)
                .setUv(tu, tv).setColor(r, g, b, a);
    }

    public static void punto(VertexConsumer vc, Vector3f c, Vector3f u, Vector3f w, float radio, float ang, float r, float g, float b) {
        float cs = Mth.cos(ang) * radio, sn = Mth.sin(ang) * radio;
        vc.addVertex(c.x + u.x * cs + w.x * sn, c.y + u.y * cs + w.y * sn, c.z + u.z * cs + w.z * sn).setColor(r, g, b, 0f);
    }

    /**
     * La polilínea como cinta continua de semiancho {@code ancho}; se saltan los segmentos nulos.
     */
    public static void trazo(VertexConsumer vc, List<Vector3f> puntos, float ancho, float r, float g, float b, float a) {
        for (int i = 0; i + 1 < puntos.size(); i++) {
            Vector3f p0 = puntos.get(i), p1 = puntos.get(i + 1);
            Vector3f dir = new Vector3f(p1).sub(p0);
            // Repeated points would give a null direction and an undefined normalize.
            if (dir.lengthSquared() < 1e-10f) continue;
            dir.normalize();
            cinta(vc, p0, p1,
                    lado(dir, p0).mul(ancho), lado(dir, p1).mul(ancho), r, g, b, a, a);
        }
    }

    /**
     * Relámpago en zigzag de {@code a} a {@code b}: una aureola ancha y tenue y un núcleo más
     * estrecho y aclarado hacia el blanco.
     */
    public static void relampago(VertexConsumer vc, Vector3f a, Vector3f b, Random azar, int tramos, float amplitud, float ancho, float r, float g, float bl, float alfa) {
        List<Vector3f> camino = new ArrayList<>();
        Vector3f d = new Vector3f(b).sub(a);
        float largo = d.length();
        // tramos must be at least 1; with 0, f is NaN.
        for (int i = 0; i <= tramos; i++) {
            float f = (float) i / tramos;
            Vector3f p = new Vector3f(d).mul(f).add(a);
            if (i > 0 && i < tramos) { // los extremos quedan fijos
                // The amplitude is proportional to the length and to the sine, so it is zero at
                // the ends and largest at the midpoint.
                float s = amplitud * Mth.sin(f * Mth.PI) * largo; // el zigzag se abre por el centro
                // The zigzag uses azar: the same seed reproduces the same lightning bolt.
                p.add((azar.nextFloat() - 0.5f) * s, (azar.nextFloat() - 0.5f) * s, (azar.nextFloat() - 0.5f) * s);
            }
            camino.add(p);
        }
        // aureola: el triple de ancha y con un cuarto del alfa
        trazo(vc, camino, ancho * 3f, r, g, bl, 0.25f * alfa);
        // núcleo: color aclarado un 60 % hacia el blanco
        trazo(vc, camino, ancho,
                r + (1f - r) * 0.6f, g + (1f - g) * 0.6f, bl + (1f - bl) * 0.6f, alfa);
    }

    /** Acerca {@code v} a {@code objetivo} como mucho {@code paso}. */
    public static float acercar(float v, float objetivo, float paso) {
        // It never overshoots the target; a negative step inverts the bounds of clamp.
        return v + Mth.clamp(objetivo - v, -paso, paso);
    }

    /** Parte fraccional, siempre positiva. */
    public static float frac(float x) {
        // Example: frac(-0.25) is 0.75, because floor rounds toward negative infinity.
        return x - Mth.floor(x);
    }
}
