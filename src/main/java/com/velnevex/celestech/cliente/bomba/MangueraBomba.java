package com.velnevex.celestech.cliente.bomba;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Manguera corrugada que cuelga del acople de la bomba y baja en un arco Bézier hasta la
 * superficie del objetivo, con collar naranja junto al acople, abrazaderas naranjas a lo largo,
 * punta de acero y un colador vertical al final.
 *
 * <p>Al aparecer un objetivo el tubo se tiende desde el acople; al desaparecer se recoge,
 * manteniendo el último destino mientras tanto.
 */
final class MangueraBomba {

    private MangueraBomba() {}

    private static final ResourceLocation BLANCO =
            CelesTech.id("textures/misc/blanco.png");

    /** Lados de la sección de la goma / de la luz del fluido. */
    private static final int LADOS = 10;
    /** Lados del cilindro del colador (octogonal). */
    private static final int LADOS_COLADOR = 8;

    /** Longitud aproximada de cada tramo de la malla (m). */
    private static final float PASO = 0.055f;
    /** Tramos de la malla como mínimo/máximo. */
    private static final int MIN_TRAMOS = 4;
    private static final int MAX_TRAMOS = 72;

    /** Radio de la goma. */
    private static final float RADIO = 0.1f;
    /** Paso de las nervaduras del corrugado (m). */
    private static final float NERVADURA = 0.11f;
    /** Largo del collar naranja junto al acople (m). */
    private static final float COLLAR = 0.07f;
    /** Separación entre abrazaderas (m). */
    private static final float ENTRE_ABRAZADERAS = 0.55f;
    /** Largo de la punta de acero junto al colador (m). */
    private static final float CUELLO = 0.1f;

    /** Segundos en tender / recoger el tubo. */
    private static final float DESPLIEGUE = 1f;
    private static final float RECOGIDA = 0.7f;

    /** Colores de la goma, las abrazaderas, el acero y el grafito. */
    private static final int GOMA = 0xFF2B2F36;
    private static final int GOMA_CLARA = 0xFF3A404A;
    private static final int NARANJA = 0xFFFF8A1F;
    private static final int ACERO = 0xFF9AA3AE;
    private static final int GRAFITO = 0xFF434953;
    /** Luz plena (fullbright) para el fluido. */
    private static final int LUZ_PLENA = 0x00F0_00F0;

    /** Altura del tope del colador sobre la superficie y su altura total. */
    private static final float COLADOR_SOBRE = 0.12f;
    private static final float COLADOR_ALTO = 0.42f;

    /** Estado visual interpolado por bomba. */
    private static final class Visual {
        /** Último destino conocido (se mantiene mientras se recoge). */
        @Nullable
        BlockPos destino;
        /** 0 = tubo totalmente recogido, 1 = tendido del todo. */
        float largo;
        /** Último tiempo de render usado para avanzar el despliegue entre fotogramas. */
        long ultimo;
    }

    private static final Map<BombaAguaBE, Visual> VISUALES = new MapaDeMaquinas<>();

    /** Donde clava el colador según el visual, o {@code null}. */
    @Nullable
    static BlockPos destino(BombaAguaBE bomba) {
        Visual v = VISUALES.get(bomba);
        // While a visual exists its remembered target wins, so the strainer stays put during
        // retraction even after the pump has lost its target.
        return v == null ? bomba.objetivo() : v.destino != null ? v.destino : bomba.objetivo();
    }

    /** Avanza el despliegue y dibuja el tubo y el colador. */
    static void dibujar(BombaAguaBE bomba, float partialTick, PoseStack ps, MultiBufferSource buffers) {
        Level level = bomba.getLevel();
        if (level == null) return;
        Visual v = VISUALES.computeIfAbsent(bomba, m -> new Visual());

        // Avanzar el tendido/recogida con el tiempo real, acotado por si hubo salto de fotogramas.
        long ahora = net.minecraft.Util.getMillis();
        // The first frame after creation has no previous time, so dt is 0; later gaps are capped
        // at 0.1 s so a long pause advances the cable by at most a tenth of a second (e.g. 0.1 / 1
        // s deploy = 10% of the length).
        float dt = v.ultimo == 0 ? 0f : Math.min(0.1f, (ahora - v.ultimo) / 1000f);
        v.ultimo = ahora;
        BlockPos objetivo = bomba.objetivo();
        if (objetivo != null) {
            v.destino = objetivo;
            v.largo = Math.min(1f, v.largo + dt / DESPLIEGUE);
        } else {
            v.largo = Math.max(0f, v.largo - dt / RECOGIDA);
            // Once fully retracted the remembered target is dropped, so destino() falls back to
            // the pump's current target again.
            if (v.largo <= 0f) v.destino = null; // recogido del todo: fuera
        }
        if (v.destino == null || v.largo <= 0f) return;

        // El despliegue se ve mucho mejor con easing: al aparecer el objetivo el tubo sale
        // rápido y frena al llegar, y al quitarlo se recoge suave.
        float e = 1f - (1f - v.largo) * (1f - v.largo);

        float t = RelojAnimacion.segundos(level.getGameTime(), partialTick);
        BlockPos origen = bomba.getBlockPos();
        Vec3 a = bomba.acople().subtract(origen.getX(), origen.getY(), origen.getZ());
        Vec3 sup = bomba.superficie(v.destino).subtract(origen.getX(), origen.getY(), origen.getZ());
        // La punta queda sobre la superficie, a la altura del tope del colador.
        Vec3 b = new Vec3(sup.x, sup.y + COLADOR_SOBRE, sup.z);

        double largo = a.distanceTo(b);
        // Caída amplia: el tubo arranca vertical del acople y llega vertical a la punta.
        double d1 = Math.min(0.30, largo * 0.15 + 0.05);
        double d2 = Math.min(0.80, largo * 0.30);
        Vec3 p1 = a.add(0, -d1, 0);   // la salida cae a plomo del acople
        Vec3 p2 = b.add(0, d2, 0);    // el tubo llega al colador desde arriba

        // La malla se muestrea PROPORCIONAL A LO DESPLEGADO (e), así el tubo crece desde el acople.
        Vec3[] pt;
        org.joml.Vector3f[] tan;
        double[] cum;
        {
            // Longitud aproximada de lo desplegado, para repartir los tramos.
            double aprox = 0;
            Vec3 anterior = a;
            // Coarse length estimate over 24 samples of only the deployed part [0, e], used solely
            // to choose the segment count.
            for (int k = 1; k <= 24; k++) {
                Vec3 q = bezier(a, p1, p2, b, e * k / 24f);
                aprox += anterior.distanceTo(q);
                anterior = q;
            }
            // About one segment per PASO metres, clamped to 4..72; e.g. 1.1 m gives 20 segments.
            int n = Mth.clamp(Math.round((float) (aprox / PASO)), MIN_TRAMOS, MAX_TRAMOS);
            pt = new Vec3[n + 1];
            tan = new org.joml.Vector3f[n + 1];
            cum = new double[n + 1];
            for (int i = 0; i <= n; i++) {
                // Parameters span [0, e], not [0, 1], so a partial cable is the start of the final
                // curve growing out from the coupling.
                float s = e * i / n;
                pt[i] = bezier(a, p1, p2, b, s);
                Vec3 d = derivada(a, p1, p2, b, s);
                tan[i] = new org.joml.Vector3f((float) d.x, (float) d.y, (float) d.z).normalize();
                cum[i] = i == 0 ? 0 : cum[i - 1] + pt[i].distanceTo(pt[i - 1]);
            }
        }
        // Profile and colour use real arc length along the deployed part, so collar, clamps and
        // tip keep their metric size while it grows.
        double total = cum[pt.length - 1]; // lo ya desplegado (perfil/colores usan longitudes reales)
        // Marco transportado (rotation minimizing frames): sin torsión a lo largo del arco.
        org.joml.Vector3f[] u = new org.joml.Vector3f[pt.length];
        org.joml.Vector3f[] w = new org.joml.Vector3f[pt.length];
        // The reference axis must not be nearly parallel to the first tangent, otherwise the
        // projection below would collapse to zero length.
        org.joml.Vector3f ref = Math.abs(tan[0].x) < 0.9f
                ? new org.joml.Vector3f(1, 0, 0)
                : new org.joml.Vector3f(0, 0, 1);
        u[0] = new org.joml.Vector3f(ref).sub(new org.joml.Vector3f(tan[0]).mul(ref.dot(tan[0]))).normalize();
        w[0] = new org.joml.Vector3f(tan[0]).cross(u[0]);
        for (int i = 1; i < u.length; i++) {
            // Each frame is the previous u projected onto the plane normal to the new tangent,
            // which avoids twist along the arc; this relies on tangents never being zero, which
            // derivada guarantees.
            org.joml.Vector3f un = new org.joml.Vector3f(u[i - 1]).sub(
                    new org.joml.Vector3f(tan[i]).mul(u[i - 1].dot(tan[i]))).normalize();
            u[i] = un;
            w[i] = new org.joml.Vector3f(tan[i]).cross(un);
        }

        VertexConsumer goma = buffers.getBuffer(TiposRender.solido(BLANCO));

        // Tubo suave (normales radiales) con el radio ondulado por el corrugado, el collar,
        // las abrazaderas y la punta; el color sigue las mismas piezas.
        for (int i = 0; i + 1 < pt.length; i++) {
            double medio = (cum[i] + cum[i + 1]) / 2;
            float r0 = RADIO * perfil(cum[i], total);
            float r1 = RADIO * perfil(cum[i + 1], total);
            int color = colorTramo(medio, total);
            int luz = luzEn(level, origen, pt[i].add(pt[i + 1]).scale(0.5));
            tubo(goma, ps, pt[i], u[i], w[i], r0, pt[i + 1], u[i + 1], w[i + 1], r1,
                    LADOS, color, luz);
        }

        // El colador al final del tubo, con su luz.
        Vec3 punta = pt[pt.length - 1];
        colador(goma, ps, punta, luzEn(level, origen, punta));

        // El fluido, dentro del tubo: pulsos azulados fullbright corriendo hacia la bomba.
        if (bomba.estado() == 1 && e > 0.95f) {
            int n = pt.length - 1;
            VertexConsumer luzV = buffers.getBuffer(TiposRender.fluidoTuberia(BLANCO));
            for (int k = 0; k < 5; k++) {
                // Five pulses evenly spaced in phase; s runs from 1 down to 0, so they travel from
                // the tip back toward the pump.
                float s = 1f - ((t * 0.9f + k / 5f) % 1f);
                // Clamped to n - 1 so that pt[i + 1] always exists even when s = 1.
                int i = Math.min(n - 1, (int) (s * n));
                float f = s * n - i;
                Vec3 c0 = pt[i].lerp(pt[i + 1], Math.max(0f, f - 0.25f));
                Vec3 c1 = pt[i].lerp(pt[i + 1], Math.min(1f, f + 0.25f));
                // Más brillantes a media manguera, apagándose hacia los extremos.
                float brillo = 0.1f + 0.9f * Mth.sin(Mth.PI * (1f - s));
                tuboLuz(luzV, ps, c0, c1, u[i], w[i], 0.128f, 0.45f, 0.9f, 1f, brillo);
            }
        }
    }

    /** Multiplicador del radio según la distancia recorrida desde el acople (m). */
    private static float perfil(double c, double total) {
        // Corrugado suave: la piel de la goma ondula a lo largo del tubo.
        float f = 0.93f + 0.07f * (0.5f + 0.5f * Mth.cos((float) (c / NERVADURA * Mth.TWO_PI)));
        // Collar junto al acople, abrazaderas a lo largo y punta junto al colador, más gruesos
        // que la goma.
        f = Math.max(f, meseta(c, 0, COLLAR, 0.04f, 1.3f));
        // Clamps only appear on cables longer than 0.9 m and stop 0.28 m before the end so they do
        // not overlap the steel tip.
        if (total > 0.9) {
            for (int k = 1; k * ENTRE_ABRAZADERAS < total - 0.28; k++) {
                f = Math.max(f, meseta(c, k * ENTRE_ABRAZADERAS - 0.022,
                        k * ENTRE_ABRAZADERAS + 0.022, 0.025f, 1.22f));
            }
        }
        // The tip plateau extends to total + 1 so it has no fading edge at the very end of the
        // cable.
        if (total > 0.30) f = Math.max(f, meseta(c, total - CUELLO, total + 1, 0.03f, 1.1f));
        return f;
    }

    /** Meseta anular con bordes suaves: vale {@code valor} en {@code [c0,c1]} y cae a 1 en {@code fade}. */
    private static float meseta(double c, double c0, double c1, float fade, float valor) {
        if (c >= c0 && c <= c1) return valor;
        if (c < c0 && c > c0 - fade) return 1f + (valor - 1f) * (float) ((c - (c0 - fade)) / fade);
        if (c > c1 && c < c1 + fade) return 1f + (valor - 1f) * (float) (1 - (c - c1) / fade);
        // Returning 0 outside the plateau and its fade zone leaves the max() in perfil unchanged,
        // since the corrugation is at least 0.93.
        return 0f;
    }

    /** Color del tramo según su pieza: naranja el collar del acople y las abrazaderas, acero la
     * punta, y en el resto goma alternando clara y oscura según el corrugado. */
    private static int colorTramo(double c, double total) {
        // The order matters: the collar beats the tip, and the tip beats the clamps, when their
        // zones overlap on short cables.
        if (c < COLLAR) return NARANJA;
        // La punta, junto al colador, va en acero.
        if (total > 0.30 && c > total - CUELLO) return ACERO;
        if (total > 0.9) {
            for (int k = 1; k * ENTRE_ABRAZADERAS < total - 0.28; k++) {
                if (Math.abs(c - k * ENTRE_ABRAZADERAS) <= 0.022) return NARANJA;
            }
        }
        // Goma oscura con el leve relieve de las nervaduras: crestas más claras.
        double fase = c / NERVADURA;
        return Mth.cos((float) (fase * Mth.TWO_PI)) > 0.15f ? GOMA_CLARA : GOMA;
    }

    /** Punto en la curva de Bézier cúbica en el parámetro {@code s}. */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float s) {
        double q = 1 - s;
        return a.scale(q * q * q)
                .add(b.scale(3 * q * q * s))
                .add(c.scale(3 * q * s * s))
                .add(d.scale(s * s * s));
    }

    /** Derivada (tangente sin normalizar) de la Bézier cúbica en {@code s}. */
    private static Vec3 derivada(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float s) {
        double q = 1 - s;
        Vec3 v = b.subtract(a).scale(3 * q * q)
                .add(c.subtract(b).scale(6 * q * s))
                .add(d.subtract(c).scale(3 * s * s));
        // Falls back to straight down when the derivative vanishes, such as with coincident
        // control points, so that normalize() never receives a zero vector.
        return v.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : v;
    }

    /** Luz en una posición local del tubo, probando celdas vecinas si cae en sólido. */
    private static int luzEn(Level level, BlockPos origen, Vec3 local) {
        BlockPos p = BlockPos.containing(origen.getX() + local.x, origen.getY() + local.y,
                origen.getZ() + local.z);
        // A point inside an opaque block would read as dark, so the brightest of the six
        // neighbours is used instead.
        if (!level.getBlockState(p).isSolidRender(level, p)) {
            return net.minecraft.client.renderer.LevelRenderer.getLightColor(level, p);
        }
        int mejor = 0;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            int c = net.minecraft.client.renderer.LevelRenderer.getLightColor(level, p.relative(d));
            // Block light (low 16 bits) and sky light (high 16 bits) are each taken as the maximum
            // separately, not as a single packed value.
            mejor = Math.max(mejor & 0xFFFF, c & 0xFFFF)
                    | (Math.max(mejor >> 16 & 0xFFFF, c >> 16 & 0xFFFF) << 16);
        }
        return mejor;
    }

    /** Sección sobre el marco {@code (u,w)} entre dos centros sin doblez, con los lados lisos. */
    private static void tubo(VertexConsumer vc, PoseStack ps, Vec3 c0, org.joml.Vector3f u0,
                             org.joml.Vector3f w0, float r0, Vec3 c1, org.joml.Vector3f u1,
                             org.joml.Vector3f w1, float r1, int lados, int color, int luz) {
        float a0, a1;
        for (int j = 0; j < lados; j++) {
            a0 = Mth.TWO_PI * j / lados;
            a1 = Mth.TWO_PI * (j + 1) / lados;
            // Vertex order goes around the ring from a0 to a1, then back at the far end, so the
            // quad winding stays consistent; the per-vertex radial normals smooth the shading
            // across sides.
            quadSuave(vc, ps,
                    anillo(c0, u0, w0, r0, a0), anillo(c0, u0, w0, r0, a1),
                    anillo(c1, u1, w1, r1, a1), anillo(c1, u1, w1, r1, a0),
                    radial(u0, w0, a0), radial(u0, w0, a1),
                    radial(u1, w1, a1), radial(u1, w1, a0), color, luz);
        }
    }

    /** Normal radial saliente del anillo, en el marco {@code (u,w)}. */
    private static org.joml.Vector3f radial(org.joml.Vector3f u, org.joml.Vector3f w, float ang) {
        return new org.joml.Vector3f(u).mul(Mth.cos(ang))
                .add(new org.joml.Vector3f(w).mul(Mth.sin(ang)));
    }

    /** Cuadrilátero con las normales por vértice dadas (suaviza los lados del tubo). */
    private static void quadSuave(VertexConsumer vc, PoseStack ps, org.joml.Vector3f a,
                                  org.joml.Vector3f b, org.joml.Vector3f c, org.joml.Vector3f d,
                                  org.joml.Vector3f na, org.joml.Vector3f nb,
                                  org.joml.Vector3f nc, org.joml.Vector3f nd, int argb, int luz) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float bl = (argb & 0xFF) / 255f;
        org.joml.Vector3f[] p = {a, b, c, d};
        org.joml.Vector3f[] n = {na, nb, nc, nd};
        for (int i = 0; i < 4; i++) {
            vc.addVertex(ps.last().pose(), p[i].x, p[i].y, p[i].z)
                    .setColor(r, g, bl, 1f).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(luz)
                    .setNormal(ps.last(), n[i].x, n[i].y, n[i].z);
        }
    }

    /** Sección de fluido luminoso entre dos centros, con opacidad {@code alfa}. */
    private static void tuboLuz(VertexConsumer vc, PoseStack ps, Vec3 c0, Vec3 c1,
                                org.joml.Vector3f u, org.joml.Vector3f w, float r,
                                float cr, float cg, float cb, float alfa) {
        int color = 0xFF000000 | Math.round(cr * 255) << 16 | Math.round(cg * 255) << 8
                | Math.round(cb * 255);
        float a0, a1;
        for (int j = 0; j < LADOS; j++) {
            a0 = Mth.TWO_PI * j / LADOS;
            a1 = Mth.TWO_PI * (j + 1) / LADOS;
            // The fluid uses one flat normal per side and full brightness, so the world light has
            // no effect on it.
            float am = (a0 + a1) / 2f;
            org.joml.Vector3f n = new org.joml.Vector3f(u).mul(Mth.cos(am))
                    .add(new org.joml.Vector3f(w).mul(Mth.sin(am)));
            quad(vc, ps, anillo(c0, u, w, r, a0), anillo(c0, u, w, r, a1),
                    anillo(c1, u, w, r, a1), anillo(c1, u, w, r, a0), n, color, LUZ_PLENA, alfa);
        }
    }

    /** Punto del anillo perpendicular al eje en el marco {@code (u,w)}. */
    private static org.joml.Vector3f anillo(Vec3 c, org.joml.Vector3f u, org.joml.Vector3f w,
                                            float r, float ang) {
        float cu = Mth.cos(ang) * r;
        float sw = Mth.sin(ang) * r;
        return new org.joml.Vector3f((float) c.x + u.x * cu + w.x * sw,
                (float) c.y + u.y * cu + w.y * sw,
                (float) c.z + u.z * cu + w.z * sw);
    }

    /** El colador al final del tubo: cilindro octogonal con bandas y tapa inferior. */
    private static void colador(VertexConsumer vc, PoseStack ps, Vec3 tope, int luz) {
        // El colador cuelga vertical bajo la punta, sin seguir la tangente del arco.
        float y1 = (float) tope.y;
        float y0 = y1 - COLADOR_ALTO;
        // Collarín de remate
        prisma(vc, ps, tope.x, tope.z, y1 - 0.05f, y1 + 0.03f, 0.145f, NARANJA, GRAFITO, luz, 0);
        // Canasta de acero con estrías
        prisma(vc, ps, tope.x, tope.z, y0 + 0.04f, y1 - 0.05f, 0.125f, ACERO, GRAFITO, luz, 8);
        // Banda naranja a media altura
        prisma(vc, ps, tope.x, tope.z, y0 + 0.17f, y0 + 0.22f, 0.14f, NARANJA, NARANJA, luz, 0);
        // Base en grafito, algo más estrecha
        prisma(vc, ps, tope.x, tope.z, y0, y0 + 0.04f, 0.110f, GRAFITO, GRAFITO, luz, 0);
        // Tapa inferior en grafito mirando abajo
        org.joml.Vector3f abajo = new org.joml.Vector3f(0, -1, 0);
        quad(vc, ps,
                new org.joml.Vector3f((float) tope.x - 0.11f, y0, (float) tope.z - 0.11f),
                new org.joml.Vector3f((float) tope.x + 0.11f, y0, (float) tope.z - 0.11f),
                new org.joml.Vector3f((float) tope.x + 0.11f, y0, (float) tope.z + 0.11f),
                new org.joml.Vector3f((float) tope.x - 0.11f, y0, (float) tope.z + 0.11f),
                abajo, GRAFITO, luz, 1f);
    }

    /** Prisma octogonal de cotas verticales {@code y0}/{@code y1} en {@code (cx, cz)}.
     * {@code columnas} > 0 marca estrías verticales (las caras impares del color secundario). */
    private static void prisma(VertexConsumer vc, PoseStack ps, double cx, double cz,
                               float y0, float y1, float r, int color, int color2, int luz,
                               int columnas) {
        for (int j = 0; j < LADOS_COLADOR; j++) {
            float a0 = Mth.TWO_PI * j / LADOS_COLADOR;
            float a1 = Mth.TWO_PI * (j + 1) / LADOS_COLADOR;
            float am = (a0 + a1) / 2f;
            org.joml.Vector3f p0 = new org.joml.Vector3f((float) cx + Mth.cos(a0) * r, y0,
                    (float) cz + Mth.sin(a0) * r);
            org.joml.Vector3f p1 = new org.joml.Vector3f((float) cx + Mth.cos(a1) * r, y0,
                    (float) cz + Mth.sin(a1) * r);
            org.joml.Vector3f p2 = new org.joml.Vector3f(p1).setComponent(1, y1);
            org.joml.Vector3f p3 = new org.joml.Vector3f(p0).setComponent(1, y1);
            // With columns enabled, odd faces take the second colour, giving 4 of the 8 sides in
            // the alternate colour.
            int c = columnas > 0 && j % 2 == 1 ? color2 : color;
            quad(vc, ps, p0, p1, p2, p3, new org.joml.Vector3f(Mth.cos(am), 0, Mth.sin(am)),
                    c, luz, 1f);
        }
    }

    /** Cuadrado de colores lisos con su luz y normal. */
    private static void quad(VertexConsumer vc, PoseStack ps, org.joml.Vector3f a,
                             org.joml.Vector3f b, org.joml.Vector3f c, org.joml.Vector3f d,
                             org.joml.Vector3f n, int argb, int luz, float alfa) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float bl = (argb & 0xFF) / 255f;
        for (org.joml.Vector3f v : new org.joml.Vector3f[]{a, b, c, d}) {
            vc.addVertex(ps.last().pose(), v.x, v.y, v.z)
                    .setColor(r, g, bl, alfa).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(luz)
                    .setNormal(ps.last(), n.x, n.y, n.z);
        }
    }
}
