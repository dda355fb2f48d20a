package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.plataforma.FaseCohete;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Malla generada de la <b>tobera</b> de la plataforma: la campana como
 * superficie de revolución con pared exterior e interior, y las piezas del
 * motor (cámara, cúpula, conductos y válvula) como revoluciones y cilindros.
 * Las mallas se construyen una vez por motor y nivel de detalle y se cachean.
 *
 * <p>Las posiciones se generan en píxeles y se guardan en bloques (/16), en
 * coordenadas locales del motor.
 */
public final class ToberaMalla {

    /**
     * Nivel de detalle: número de lados de la revolución, número de rodajas
     * de la campana y si se generan las piezas auxiliares del motor.
     */
    public enum Detalle {
        ALTO(40, 22, true), MEDIO(24, 14, true), BAJO(10, 7, false);
        final int lados, rodajas;
        final boolean piezas;
        Detalle(int lados, int rodajas, boolean piezas) {
            this.lados = lados; this.rodajas = rodajas; this.piezas = piezas;
        }
    }

    public static final int GRAFITO = 0, BRONCE = 1, ACERO = 2, MANGUERA = 3, NARANJA = 4, TUBOS = 5,
            GUNMETAL = 6;
    /** Altura de la boca y de la garganta de la campana. */
    public static final double Y_BOCA = 12.86, Y_GARGANTA = 27.0;
    /** Altura de la base de la cámara. */
    public static final double Y_CAMARA = 33.0;
    private static final double R_CAMARA = 2.6;
    private static final double GROSOR = 0.5;

    public static final int TAPA_DE_IZADO = 7, MASTIL_DE_IZADO = 8;

    // Fracciones de la campana (desde la garganta hacia la boca) donde van
    // los aros de refuerzo.
    private static final double ALTO_ARO = 0.9, RELIEVE_ARO = 0.45;
    private static final double[] AROS = { 0.16, 0.42, 0.68, 0.90 };

    /** Vértices de la malla: 4 por cuadro, 8 floats cada uno (posición, uv, normal). */
    private final float[] datos;
    private final int cuadros;

    // Por cuadro: centro (x,y,z) y normal unitaria (nx,ny,nz), usados para el
    // recorte por altura y el descarte de caras traseras en emitir.
    private final float[] planos;
    private final boolean[] visibles;

    /**
     * Radio interior de la campana a la altura {@code y}: transición suave
     * (coseno) hacia la cámara por encima de la garganta y curva de potencia
     * hasta la boca por debajo.
     */
    static double radio(double y, double rg, double rb) {
        if (y >= Y_GARGANTA) {
            // Above the throat the radius eases toward R_CAMARA over 6 px and stays there, u
            // clamped at 1.
            double u = Math.min(1, (y - Y_GARGANTA) / 6.0);
            return rg + (R_CAMARA - rg) * 0.5 * (1 - Math.cos(Math.PI * u));
        }
        // s is 0 at the throat and 1 at the mouth (clamped at both ends); exponent 2.2 flares
        // fastest near the throat. Example at the mouth: rg + (rb - rg)·1 = rb.
        double s = Math.max(0, (Y_GARGANTA - y) / (Y_GARGANTA - Y_BOCA));
        return rg + (rb - rg) * (1 - Math.pow(1 - Math.min(1, s), 2.2));
    }

    /** El relieve de los aros, como función de la altura. */
    private static double relieve(double y) {
        double r = 0;
        for (double aro : AROS)
            if (Math.abs(y - (Y_GARGANTA - aro * (Y_GARGANTA - Y_BOCA))) < RELIEVE_ARO)
                r = Math.max(r, RELIEVE_ARO);
        if (y < 13.76) r = Math.max(r, 0.6);
        return r;
    }

    /** Acumula cuadros (revoluciones y cilindros) y los aplana en un único array. */
    private static final class Constructor {
        final List<float[]> cuadros = new ArrayList<>();

        /**
         * Cuadro de cuatro vértices con UV y normal propias por vértice. Las
         * posiciones pasan de píxeles a bloques (/16); 8 floats por vértice,
         * 32 por cuadro.
         */
        void cuadro(double[] p0, double[] p1, double[] p2, double[] p3, float[] t0, float[] t1, float[] t2,
                float[] t3, double[] n0, double[] n1, double[] n2, double[] n3) {
            float[] c = new float[32];
            double[][] pp = { p0, p1, p2, p3 };
            float[][] tt = { t0, t1, t2, t3 };
            double[][] nn = { n0, n1, n2, n3 };
            for (int i = 0; i < 4; i++) {
                // Positions are stored in blocks (pixels / 16); UV and normal are kept unscaled.
                c[i * 8] = (float) (pp[i][0] / 16);
                c[i * 8 + 1] = (float) (pp[i][1] / 16);
                c[i * 8 + 2] = (float) (pp[i][2] / 16);
                c[i * 8 + 3] = tt[i][0];
                c[i * 8 + 4] = tt[i][1];
                c[i * 8 + 5] = (float) nn[i][0];
                c[i * 8 + 6] = (float) nn[i][1];
                c[i * 8 + 7] = (float) nn[i][2];
            }
            cuadros.add(c);
        }

        /**
         * Revolución del perfil (pares altura-radio) alrededor de
         * ({@code ox}, {@code oz}) en {@code lados} sectores, con normales
         * radiales. {@code cara} elige la columna del atlas (en octavos) y la v
         * recorre la mitad inferior según la longitud del perfil, escalada por
         * {@code vRepet}.
         */
        void revolucion(double ox, double oz, double[][] perfil, int lados, int cara, boolean robusto,
                double vRepet) {
            double lv = 0;
            double[] acu = new double[perfil.length];
            for (int i = 1; i < perfil.length; i++) {
                lv += Math.hypot(perfil[i][1] - perfil[i - 1][1], perfil[i][0] - perfil[i - 1][0]);
                acu[i] = lv;
            }
            for (int i = 0; i < perfil.length - 1; i++) {
                double y0 = perfil[i][0], r0 = perfil[i][1];
                double y1 = perfil[i + 1][0], r1 = perfil[i + 1][1];
                // Repeated profile points would give ln = 0 and a NaN normal, so zero-length
                // segments are skipped.
                if (Math.abs(y1 - y0) < 1e-9 && Math.abs(r1 - r0) < 1e-9) continue;
                double tr = r1 - r0, ty = y1 - y0, ln = Math.hypot(tr, ty);
                double nr = ty / ln, ny = -tr / ln;
                // Forces the normal to point away from the axis (or, on horizontal steps, upward
                // when the profile rises), whichever way the profile is walked; robusto=false then
                // flips it inward.
                if (nr < 0 || (Math.abs(nr) < 1e-9 && ny < 0 && y1 > y0)) {
                    nr = -nr; ny = -ny;
                }
                if (!robusto) {
                    nr = -nr;
                    ny = -ny;
                }
                // v runs from 0.5 up at the profile start; with vRepet = 1 the end lands at v =
                // 1.0, the lower half of the atlas. lv is 0 if every point coincides, but then no
                // segment is emitted.
                float v0 = (float) (0.5 + 0.5 * (acu[i] / lv) * vRepet);
                float v1 = (float) (0.5 + 0.5 * (acu[i + 1] / lv) * vRepet);
                float u0c = cara / 8f;
                for (int j = 0; j < lados; j++) {
                    double a0 = 2 * Math.PI * j / lados, a1 = 2 * Math.PI * (j + 1) / lados;
                    float u0 = u0c + (float) j / lados / 8, u1 = u0c + (float) (j + 1) / lados / 8;
                    double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
                    cuadro(
                            new double[] { ox + r0 * c0, y0, oz + r0 * s0 },
                            new double[] { ox + r0 * c1, y0, oz + r0 * s1 },
                            new double[] { ox + r1 * c1, y1, oz + r1 * s1 },
                            new double[] { ox + r1 * c0, y1, oz + r1 * s0 },
                            new float[] { u0, v0 }, new float[] { u1, v0 }, new float[] { u1, v1 }, new float[] { u0, v1 },
                            new double[] { nr * c0, ny, nr * s0 }, new double[] { nr * c1, ny, nr * s1 },
                            new double[] { nr * c1, ny, nr * s1 }, new double[] { nr * c0, ny, nr * s0 });
                }
            }
        }

        /**
         * Cilindro recto o cónico (radios ra→rb) entre los puntos {@code a} y
         * {@code b}, en {@code lados} sectores sobre la columna {@code cara}
         * del atlas. Con {@code tapas} se cierran también ambos extremos.
         */
        void cilindro(double[] a, double[] b, double ra, double rb, int lados, int cara, boolean tapas) {
            double[] eje = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
            // a and b must differ; a zero-length axis gives NaN positions.
            double ln = Math.sqrt(eje[0] * eje[0] + eje[1] * eje[1] + eje[2] * eje[2]);
            double[] w = { eje[0] / ln, eje[1] / ln, eje[2] / ln };
            // The helper vector must not be parallel to the axis, otherwise the cross product is
            // zero; near-vertical axes use X instead of Y.
            double[] t = Math.abs(w[1]) < 0.9 ? new double[] { 0, 1, 0 } : new double[] { 1, 0, 0 };
            double[] p = ToberaMalla.normalizar(ToberaMalla.cruz(w, t));
            double[] q = ToberaMalla.cruz(w, p);
            float u0c = cara / 8f;
            // dnorm normalises a cone normal tilted by the slope dr/ln: for ra = 5.5, rb = 4.2 and
            // length 7.8, dr/ln ≈ -0.167 and dnorm ≈ 1.014.
            double dr = rb - ra, dnorm = Math.hypot(1, dr / ln);
            for (int j = 0; j < lados; j++) {
                double a0 = 2 * Math.PI * j / lados, a1 = 2 * Math.PI * (j + 1) / lados;
                double[] d0 = ToberaMalla.comb(p, q, Math.cos(a0), Math.sin(a0)),
                        d1 = ToberaMalla.comb(p, q, Math.cos(a1), Math.sin(a1));
                float u0 = u0c + (float) j / lados / 8, u1 = u0c + (float) (j + 1) / lados / 8;
                // Normal radial del cono (perpendicular al manto inclinado):
                double[] n0 = { (d0[0] - w[0] * dr / ln) / dnorm, (d0[1] - w[1] * dr / ln) / dnorm,
                        (d0[2] - w[2] * dr / ln) / dnorm };
                double[] n1 = { (d1[0] - w[0] * dr / ln) / dnorm, (d1[1] - w[1] * dr / ln) / dnorm,
                        (d1[2] - w[2] * dr / ln) / dnorm };
                cuadro(
                        ToberaMalla.suma(a, d0, ra), ToberaMalla.suma(a, d1, ra),
                        ToberaMalla.suma(b, d1, rb), ToberaMalla.suma(b, d0, rb),
                        new float[] { u0, 0.5f }, new float[] { u1, 0.5f }, new float[] { u1, 0.75f }, new float[] { u0, 0.75f },
                        n0, n1, n1, n0);
                if (tapas) {
                    double[] na = { -w[0], -w[1], -w[2] };
                    cuadro(
                            ToberaMalla.suma(a, d0, ra), a.clone(), a.clone(), ToberaMalla.suma(a, d1, ra),
                            new float[] { u0, 0.5f }, new float[] { u0, 0.5f }, new float[] { u1, 0.5f }, new float[] { u1, 0.5f },
                            na, na, na, na);
                    cuadro(
                            ToberaMalla.suma(b, d1, rb), b.clone(), b.clone(), ToberaMalla.suma(b, d0, rb),
                            new float[] { u1, 0.5f }, new float[] { u1, 0.5f }, new float[] { u0, 0.5f }, new float[] { u0, 0.5f },
                            w, w, w, w);
                }
            }
        }

        float[] aplanar() {
            // Each quad contributes exactly 32 floats; the constructor relies on datos.length
            // being a multiple of 32.
            float[] r = new float[cuadros.size() * 32];
            for (int i = 0; i < cuadros.size(); i++)
                System.arraycopy(cuadros.get(i), 0, r, i * 32, 32);
            return r;
        }
    }

    private static double[] cruz(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }
    private static double[] normalizar(double[] a) {
        double ln = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        return new double[] { a[0] / ln, a[1] / ln, a[2] / ln };
    }
    private static double[] comb(double[] p, double[] q, double c, double s) {
        return new double[] { p[0] * c + q[0] * s, p[1] * c + q[1] * s, p[2] * c + q[2] * s };
    }
    private static double[] suma(double[] punto, double[] dir, double k) {
        return new double[] { punto[0] + dir[0] * k, punto[1] + dir[1] * k, punto[2] + dir[2] * k };
    }

    private ToberaMalla(float[] datos) {
        this.datos = datos;
        // Quad count comes from 32 floats per quad (4 vertices × 8).
        this.cuadros = datos.length / 32;
        this.visibles = new boolean[cuadros];
        this.planos = new float[cuadros * 6];
        for (int q = 0; q < cuadros; q++) {
            int o = q * 32;
            float cx = 0, cy = 0, cz = 0, nx = 0, ny = 0, nz = 0;
            for (int k = 0; k < 4; k++) {
                cx += datos[o + k * 8 + 0] * 0.25f;
                cy += datos[o + k * 8 + 1] * 0.25f;
                cz += datos[o + k * 8 + 2] * 0.25f;
                nx += datos[o + k * 8 + 5];
                ny += datos[o + k * 8 + 6];
                nz += datos[o + k * 8 + 7];
            }
            // Normal geométrica del cuadro (producto de sus diagonales),
            // orientada con la suma de las normales de vértice; nula si el
            // cuadro es degenerado.
            float jx = datos[o + 16] - datos[o], jy = datos[o + 17] - datos[o + 1],
                    jz = datos[o + 18] - datos[o + 2];
            float kx = datos[o + 24] - datos[o + 8], ky = datos[o + 25] - datos[o + 9],
                    kz = datos[o + 26] - datos[o + 10];
            float gx = jy * kz - jz * ky, gy = jz * kx - jx * kz, gz = jx * ky - jy * kx;
            float ln = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
            // Cap quads built with a.clone() twice, and any quad with a collapsed diagonal, end up
            // with a zero normal here and are never culled as back faces.
            if (ln < 1e-9f) {
                gx = gy = gz = 0;
            } else {
                // The diagonal cross product has an arbitrary sign depending on vertex order;
                // flipping it to agree with the summed vertex normals keeps caps and inner walls
                // facing the same way as their shading.
                float esc = gx * nx + gy * ny + gz * nz < 0 ? -1 / ln : 1 / ln;
                gx *= esc;
                gy *= esc;
                gz *= esc;
            }
            planos[q * 6 + 0] = cx;
            planos[q * 6 + 1] = cy;
            planos[q * 6 + 2] = cz;
            planos[q * 6 + 3] = gx;
            planos[q * 6 + 4] = gy;
            planos[q * 6 + 5] = gz;
        }
    }

    /** Número de cuadros de la malla. */
    public int cuadros() { return cuadros; }

    private static final Map<Detalle, ToberaMalla[]> CACHE =
            new EnumMap<>(Detalle.class);

    private static double[] alturas(int rodajas) {
        // A TreeSet sorts the heights and drops duplicates, so rings that coincide with a slice
        // never give zero-height rings.
        TreeSet<Double> ys = new TreeSet<>();
        // 20.14 is Y_GARGANTA + 6 - Y_BOCA (12.86 → 33.0), so the slices cover the bell and the
        // cosine transition up to the chamber base.
        for (int i = 0; i <= rodajas; i++) ys.add(Y_BOCA + 20.14 * i / rodajas);
        for (double aro : AROS) {
            double c = Y_GARGANTA - aro * (Y_GARGANTA - Y_BOCA);
            // Each ring adds a pair of points 0.01 apart just outside its edges, so the relief
            // steps out almost vertically instead of slanting over a whole slice.
            ys.add(c - RELIEVE_ARO - 0.01);
            ys.add(c - RELIEVE_ARO);
            ys.add(c + RELIEVE_ARO);
            ys.add(c + RELIEVE_ARO + 0.01);
        }
        // The 13.76/13.77 pair does the same for the lip relief that relieve applies below 13.76.
        ys.add(13.76);
        ys.add(13.77);
        return ys.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * La TAPA DE IZADO (motor 7): disco base, anillo, disco superior y cuatro
     * barras radiales.
     */
    private static ToberaMalla tapaDeIzado(Detalle det) {
        int n = det == Detalle.ALTO ? 32 : (det == Detalle.MEDIO ? 20 : 12);
        Constructor c = new Constructor();
        // Tabs stack flush: 0-2.2, 2.2-3.2, 3.2-4.6; the mast starts at 4.6 to sit on the top
        // disc.
        c.cilindro(new double[] { 0, 0, 0 }, new double[] { 0, 2.2, 0 }, 24.9, 24.9, n, 0, true);
        c.cilindro(new double[] { 0, 2.2, 0 }, new double[] { 0, 3.2, 0 }, 24.0, 24.0, n, 4, true);
        c.cilindro(new double[] { 0, 3.2, 0 }, new double[] { 0, 4.6, 0 }, 21.5, 21.5, n, 2, true);
        for (int k = 0; k < 4; k++) {
            double ca = Math.cos(k * Math.PI / 2), sa = Math.sin(k * Math.PI / 2);
            c.cilindro(new double[] { 4 * ca, 5.7, 4 * sa }, new double[] { 21 * ca, 5.7, 21 * sa }, 1.5, 1.5, 8, 6,
                    true);
        }
        return new ToberaMalla(c.aplanar());
    }

    private static ToberaMalla mastilDeIzado(Detalle det) {
        // The mast uses half of the cap's sides, but never fewer than 10.
        int n = Math.max(10, (det == Detalle.ALTO ? 32 : (det == Detalle.MEDIO ? 20 : 12)) / 2);
        Constructor c = new Constructor();
        // Mástil cónico con un remate cilíndrico encima.
        c.cilindro(new double[] { 0, 4.6, 0 }, new double[] { 0, 12.4, 0 }, 5.5, 4.2, n, 6, true);
        c.cilindro(new double[] { 0, 12.4, 0 }, new double[] { 0, 14.0, 0 }, 3.6, 3.6, n, 2, true);
        return new ToberaMalla(c.aplanar());
    }

    /** Malla cacheada por nivel de detalle y motor (7: tapa de izado, 8: mástil de izado, resto: toberas). */
    public static synchronized ToberaMalla de(int motor, Detalle detalle) {
        // Each detail level holds 9 slots, motors 0..8; a motor outside that range throws
        // ArrayIndexOutOfBoundsException. The method is synchronized so a mesh is built only once
        // per slot.
        ToberaMalla[] porMotor = CACHE.computeIfAbsent(detalle, d -> new ToberaMalla[9]);
        if (porMotor[motor] == null) porMotor[motor] = construir(motor, detalle);
        return porMotor[motor];
    }

    private static ToberaMalla construir(int motor, Detalle detalle) {
        if (motor == TAPA_DE_IZADO) return tapaDeIzado(detalle);
        if (motor == MASTIL_DE_IZADO) return mastilDeIzado(detalle);
        boolean central = motor == GRAFITO;
        double rg = central ? 2.08 : 1.6;
        double rb = central ? 7.4 : 5.7;
        Constructor c = new Constructor();
        campana(c, rg, rb, detalle);
        piezasDelMotor(c, motor, rg, detalle);
        return new ToberaMalla(c.aplanar());
    }

    /**
     * Campana: anillos entre las alturas de {@link #alturas}, con pared
     * exterior (incluido el relieve de los aros) e interior, y el borde de la
     * boca.
     */
    private static void campana(Constructor c, double rg, double rb, Detalle det) {
        double[] ys = alturas(det.rodajas);
        boolean aros = det != Detalle.BAJO;
        int n = det.lados;
        for (int i = 0; i < ys.length - 1; i++) {
            double y0 = ys[i], y1 = ys[i + 1];
            // The outer wall is the inner radius plus thickness plus relief; BAJO skips relief, so
            // its outer wall is smooth.
            double ro0 = radio(y0, rg, rb) + GROSOR + (aros ? relieve(y0) : 0);
            double ro1 = radio(y1, rg, rb) + GROSOR + (aros ? relieve(y1) : 0);
            double ri0 = radio(y0, rg, rb), ri1 = radio(y1, rg, rb);
            // Exterior en la franja v 0..0,25 del atlas, interior en 0,25..0,5.
            float v0 = (float) vDe(y0), v1 = (float) vDe(y1);
            for (int j = 0; j < n; j++) {
                double a0 = 2 * Math.PI * j / n, a1 = 2 * Math.PI * (j + 1) / n;
                float u0 = (float) j / n, u1 = (float) (j + 1) / n;
                // The normals depend only on y0, y1, so they do not change with j; ys is strictly
                // increasing, so y1 > y0 and drdy is never divided by zero.
                double[] normalExt = normalPared(ro0, ro1, y0, y1, true);
                double[] normalInt = normalPared(ri0, ri1, y0, y1, false);
                paredCuadro(c, a0, a1, ro0, ro1, y0, y1, u0, u1, 0.25f * v0, 0.25f * v1, normalExt);
                paredCuadro(c, a0, a1, ri0, ri1, y0, y1, u0, u1, 0.25f + 0.25f * v0, 0.25f + 0.25f * v1, normalInt);
            }
        }
        // Borde de la boca (normal hacia abajo) del anillo más bajo.
        double yb = ys[0], rib = radio(yb, rg, rb), rob = rib + GROSOR + (aros ? relieve(yb) : 0);
        for (int j = 0; j < n; j++) {
            double a0 = 2 * Math.PI * j / n, a1 = 2 * Math.PI * (j + 1) / n;
            float u0 = (float) j / n, u1 = (float) (j + 1) / n;
            double[] abajo = { 0, -1, 0 };
            c.cuadro(pto(a0, rib, yb), pto(a1, rib, yb), pto(a1, rob, yb), pto(a0, rob, yb),
                    new float[] { u0, 0.25f }, new float[] { u1, 0.25f }, new float[] { u1, 0.25f }, new float[] { u0, 0.25f },
                    abajo, abajo, abajo, abajo);
        }
    }

    private static double[] pto(double ang, double r, double y) {
        return new double[] { r * Math.cos(ang), y, r * Math.sin(ang) };
    }

    /**
     * Cuadro de pared entre los ángulos a0..a1 y las alturas y0..y1, con UVs
     * (u0,v0)…(u1,v1) y la normal {@code n} (radial, vertical) girada a cada
     * ángulo.
     */
    private static void paredCuadro(Constructor c, double a0, double a1, double r0, double r1, double y0, double y1,
            float u0, float u1, float v0, float v1, double[] n) {
        double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
        double nr = n[0], ny = n[1];
        c.cuadro(pto(a0, r0, y0), pto(a1, r0, y0), pto(a1, r1, y1), pto(a0, r1, y1),
                new float[] { u0, v0 }, new float[] { u1, v0 }, new float[] { u1, v1 }, new float[] { u0, v1 },
                new double[] { nr * c0, ny, nr * s0 }, new double[] { nr * c1, ny, nr * s1 },
                new double[] { nr * c1, ny, nr * s1 }, new double[] { nr * c0, ny, nr * s0 });
    }

    /** Normal (en el plano radio-altura) de una cara de superficie de revolución. */
    private static double[] normalPared(double r0, double r1, double y0, double y1, boolean haciaFuera) {
        // Callers must pass y1 ≠ y0; equal heights give an infinite slope and NaN normals.
        double drdy = (r1 - r0) / (y1 - y0), longitud = Math.hypot(1, drdy);
        double nr = 1 / longitud, ny = -drdy / longitud;
        return haciaFuera ? new double[] { nr, ny } : new double[] { -nr, -ny };
    }

    /** Coordenada v de la pared: 0 en la garganta y 1 en la boca. */
    private static double vDe(double y) {
        // Clamped so the part above the throat shares v = 0 and the texture does not run past the
        // strip.
        return Math.max(0, Math.min(1, (Y_GARGANTA - y) / (Y_GARGANTA - Y_BOCA)));
    }

    private static void piezasDelMotor(Constructor c, int motor, double rg, Detalle det) {
        // Auxiliary parts use two thirds of the bell's sides, at least 8: for example ALTO 40 → 26
        // and BAJO 10 → 8.
        int n = Math.max(8, det.lados * 2 / 3);
        // Collar sobre la garganta.
        c.revolucion(0, 0, new double[][] {
                { Y_GARGANTA - 0.5, rg + 0.55 },
                { Y_GARGANTA - 0.5, 2.75 },
                { Y_GARGANTA + 0.6, 2.75 },
                { Y_GARGANTA + 0.6, 2.3 } }, n, 6, true, 1.0);
        // Cuerpo de la cámara con sus bridas.
        c.revolucion(0, 0, new double[][] {
                { Y_CAMARA, 3.1 },
                { Y_CAMARA, 3.35 },
                { Y_CAMARA + 0.9, 3.35 },
                { Y_CAMARA + 0.9, 2.75 },
                { Y_CAMARA + 3.0, 2.75 },
                { Y_CAMARA + 3.0, 3.1 },
                { Y_CAMARA + 3.7, 3.1 },
                { Y_CAMARA + 3.7, 2.8 },
                { Y_CAMARA + 5.0, 2.8 } }, n, 0, true, 1.0);
        // Cúpula: brida, cuarto de elipse, cuello y tapa.
        double[][] cupula = new double[16][];
        cupula[0] = new double[] { Y_CAMARA + 5.0, 2.8 };
        cupula[1] = new double[] { Y_CAMARA + 5.0, 3.45 };
        cupula[2] = new double[] { Y_CAMARA + 5.8, 3.45 };
        cupula[3] = new double[] { Y_CAMARA + 5.8, 3.05 };
        for (int i = 0; i <= 8; i++) {
            double a = Math.PI / 2 * i / 8;
            // The constant equals 3.05 - 0.95, so the quarter-ellipse starts at the flange radius
            // 3.05 at y = 38.8 and closes onto the neck radius 0.95 at 41.2.
            cupula[4 + i] = new double[] { 38.8 + 2.4 * Math.sin(a), 0.95 + 2.0999999999999996 * Math.cos(a) };
        }
        cupula[13] = new double[] { 42.4, 0.95 }; // cuello
        cupula[14] = new double[] { 42.4, 1.35 }; // brida
        cupula[15] = new double[] { 43.2, 1.35 }; // tapa
        c.revolucion(0, 0, cupula, n, 2, true, 1.0);
        // The collar, chamber and dome are always built; ducts and valve only at levels with
        // piezas.
        if (!det.piezas) return;
        // Dirección radial del motor en el plano XZ y su tangente.
        double[] dir = motor == GRAFITO ? new double[] { 0, 1 } : normalizar2(FaseCohete.toberaLocal(motor)[0],
                        FaseCohete.toberaLocal(motor)[1]);
        double[] trs = { -dir[1], dir[0] };
        // Un conducto en cada dirección: tubo desde la cámara, manguito
        // superior y brida en su base.
        for (double[] d : new double[][] { dir, trs }) {
            // lo is the upper end despite its name: the duct runs from near the chamber up to
            // Y_CAMARA + 11.4.
            double[] lo = { d[0] * 4.7, Y_CAMARA + 11.4, d[1] * 4.7 },
                    hi = { d[0] * 3.45, Y_CAMARA + 1.3, d[1] * 3.45 };
            c.cilindro(hi, suma(lo, new double[] { 0, -3.4, 0 }, 1.0), 0.55, 0.62, 10, 2, false);
            c.cilindro(suma(lo, new double[] { 0, -3.4, 0 }, 1.0), lo, 0.85,
                    0.85, 12, 6, true);
            c.cilindro(suma(hi, new double[] { 0, 0, 0 }, 1.0), suma(hi, new double[] { d[0] * 0.25, 0.7, d[1] * 0.25 }, 1.0),
                    0.8, 0.8, 10, 0, true);
        }
        // Válvula al costado de la cámara, en la dirección radial.
        double bx = dir[0] * 4.6;
        double bz = dir[1] * 4.6;
        c.revolucion(bx, bz, new double[][] {
                { 33.4, 1.2 }, { 33.4, 1.55 },
                { 34.0, 1.55 }, { 34.0, 1.3 },
                { 36.6, 1.3 }, { 36.6, 1.5 },
                { 37.0, 1.5 }, { 37.0, 1.1 },
                { 37.5, 0.8 }, { 37.8, 0.0 } }, 14, 1, true, 1.0);
        // Tubo de la cámara a la válvula y tirante inclinado.
        c.cilindro(new double[] { dir[0] * 2.6, Y_CAMARA + 2.3, dir[1] * 2.6 },
                new double[] { bx, Y_CAMARA + 2.3, bz }, 0.5, 0.5, 10, 2, false);
        c.cilindro(new double[] { dir[0] * 2.7, Y_CAMARA + 3.5, dir[1] * 2.7 },
                new double[] { dir[0] * 4.0, Y_CAMARA + 5.9, dir[1] * 4.0 }, 0.38, 0.38, 8, 3, false);
    }

    private static double[] normalizar2(double x, double z) {
        double ln = Math.hypot(x, z);
        return new double[] { x / ln, z / ln };
    }

    /** Emisión en blanco, sin recorte por altura ni descarte de caras traseras. */
    public void emitir(VertexConsumer vc, PoseStack.Pose pose, float cx, float cz, int luz) {
        // Colour -1 sets every channel to full, so vertices come out white and opaque.
        emitir(vc, pose, cx, cz, luz, -1, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    /** Emisión con color y recorte por altura, sin descarte de caras traseras. */
    public void emitir(VertexConsumer vc, PoseStack.Pose pose, float cx, float cz, int luz, int color, float yMin,
            float yMax) {
        emitir(vc, pose, cx, cz, luz, color, yMin, yMax, false);
    }

    /**
     * Emite los cuadros desplazados a ({@code cx}, {@code cz}). Sólo se emiten
     * los cuadros cuyo centro cae entre {@code yMin} e {@code yMax}; con
     * {@code fueraDeVisualizacion} se descartan además los que dan la espalda
     * a la cámara.
     */
    public void emitir(VertexConsumer vc, PoseStack.Pose pose, float cx, float cz, int luz, int color, float yMin,
            float yMax, boolean fueraDeVisualizacion) {
        // Bounds at the infinities turn the height test off, so the public overloads that pass
        // -inf..+inf skip the per-quad comparison entirely.
        boolean podar = yMin > Float.NEGATIVE_INFINITY || yMax < Float.POSITIVE_INFINITY;
        boolean traseras = fueraDeVisualizacion;
        // Posición de la cámara en el espacio de la malla: basta el signo de
        // n·(c − p) para saber si el cuadro la mira.
        float ox = 0, oy = 0, oz = 0;
        if (traseras) {
            // Inverting the pose moves the eye (origin of view space) into mesh space; the mesh
            // offset cx, cz is then subtracted instead of shifting every quad centre.
            Vector3f c = new Matrix4f(pose.pose()).invert().transformPosition(0, 0, 0, new Vector3f());
            ox = c.x - cx;
            oy = c.y;
            oz = c.z - cz;
        }
        for (int q = 0; q < cuadros; q++) {
            boolean mostrar = true;
            if (podar) {
                float py = planos[q * 6 + 1];
                mostrar = py >= yMin && py <= yMax;
            }
            if (mostrar && traseras) {
                int o = q * 6;
                // A degenerate quad has a zero plane normal, so the dot product is 0 and it always
                // passes the back-face test.
                mostrar = planos[o + 3] * (ox - planos[o]) + planos[o + 4] * (oy - planos[o + 1])
                        + planos[o + 5] * (oz - planos[o + 2]) >= 0;
            }
            // The visibility flags live in a shared per-instance array, so two threads calling
            // emitir on the same cached mesh at once would overwrite each other's flags.
            visibles[q] = mostrar;
        }
        for (int q = 0; q < cuadros; q++) {
            if (!visibles[q]) continue;
            for (int i = q * 32; i < q * 32 + 32; i += 8) {
                // Only X and Z get the offset; heights are emitted as-is, matching the unshifted
                // heights compared in the yMin/yMax test.
                vc.addVertex(pose, datos[i] + cx, datos[i + 1], datos[i + 2] + cz).setColor(color)
                        .setUv(datos[i + 3], datos[i + 4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(luz)
                        .setNormal(pose, datos[i + 5], datos[i + 6], datos[i + 7]);
            }
        }
    }

}
