package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.util.Curvas;

import java.util.Random;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Catálogo estelar procedural y DETERMINISTA del mirador a simple vista: unas 8900 estrellas hasta magnitud 6.5
 * con las propiedades que muestran sin telescopio. NO depende de la red: el firmamento es igual en cualquier
 * cliente.
 *
 * <p>GEOMETRÍA: las posiciones se reparten UNIFORMES sobre la esfera y, en los tramos débiles, se aceptan con
 * una densidad que depende de la latitud galáctica b (0.28 + 0.72·e^(−(b/22)²)), lo que las concentra hacia el
 * plano de la Vía Láctea.
 *
 * <p>MAGNITUDES: cada tramo de {@link #TRAMOS} recibe {@link #CUANTAS} estrellas; dentro del tramo,
 * u ~ U(0,1), m = tramo + log_3.5(1 + u·(3.5 − 1)).
 *
 * <p>Todo sale de la semilla FIJA: cambiar el algoritmo cambia el catálogo de todos.
 */
public final class CatalogoEstelar {

    /** Estrella normal. */
    public static final byte NORMAL = 0;
    /** Estrella doble: {@link #separacion}, {@link #anguloCompanera}, {@link #diferenciaCompanera},
     *  {@link #colorCompanera}. */
    public static final byte DOBLE = 1;
    /** Cefeida: {@link #periodo}. */
    public static final byte CEFEIDA = 2;
    /** Variable tipo Algol: {@link #periodo}. */
    public static final byte ALGOL = 3;
    /** Variable de largo período (Mira): {@link #periodo}. */
    public static final byte MIRA = 4;
    /** Estrella fulgurante. */
    public static final byte FULGURANTE = 5;
    /** Variable irregular: {@link #periodo}. */
    public static final byte IRREGULAR = 6;

    /** Clases espectrales morgan-keenan, de caliente a fría. */
    public static final byte O = 0, B = 1, A = 2, F = 3, G = 4, K = 5, M = 6;

    /** Polo norte galáctico (RA, Dec). */
    private static final float POLO_RA = 192.86f, POLO_DEC = 27.13f;
    /** Centro galáctico (RA, Dec) — define el eje l = 0. */
    private static final float CENTRO_RA = 266.4f, CENTRO_DEC = -28.94f;

    /** Mag 6.5 ≈ límite del ojo libre en noche oscura. */
    public static final float MAGNITUD_LIMITE = 6.5f;

    private final int n;
    private final float[] dir, mag, giro, azar, sepDoble, angDoble, dmagDoble, periodo;
    private final int[] color, colorDoble;
    private final byte[] clase, rasgo;

    private static final class Soporte {
        static final CatalogoEstelar CATALOGO = new CatalogoEstelar(6164898L);
    }

    /** El catálogo compartido (se talla la primera vez que se necesita). */
    public static CatalogoEstelar catalogo() {
        return Soporte.CATALOGO;
    }

    /**
     * Los tres ejes galácticos: {g (polo norte galáctico), c (dirección al centro galáctico), k = g × c}.
     * Ortonormales (c se ortogonaliza respecto a g).
     */
    public static float[][] ejesGalacticos() {
        Vector3f g = Cielo.local(POLO_RA, POLO_DEC).normalize();
        Vector3f c0 = Cielo.local(CENTRO_RA, CENTRO_DEC);
        // Gram–Schmidt removes the component of c0 along g so that c is exactly perpendicular to
        // the pole despite rounding in the given coordinates. k then completes a right-handed
        // basis.
        Vector3f c = new Vector3f(c0).sub(new Vector3f(g).mul(c0.dot(g))).normalize();
        Vector3f k = new Vector3f(g).cross(c).normalize();
        return new float[][]{{g.x, g.y, g.z}, {c.x, c.y, c.z}, {k.x, k.y, k.z}};
    }

    /** Límite inferior de magnitud de cada tramo (el último valor es el límite del catálogo) y cuántas estrellas
     *  hay en cada tramo. */
    private static final float[] TRAMOS = {-1.5f, -0.5f, 0.5f, 1.5f, 2.5f, 3.5f, 4.5f, 5.5f, 6.5f};
    /**
     * The counts add up to 8898 stars. CUANTAS has one entry fewer than TRAMOS because the last
     * TRAMOS value only closes the final tramo.
     */
    private static final int[] CUANTAS = {3, 7, 14, 70, 250, 800, 2400, 5400};

    private CatalogoEstelar(long semilla) {
        // Every draw from r is taken in a fixed order, so adding, removing or reordering a single
        // nextFloat call shifts every star after it and changes the whole sky for every client.
        Random r = new Random(semilla);
        int total = 0;
        for (int c : CUANTAS) total += c;
        this.n = total;
        dir = new float[3 * n];
        mag = new float[n];
        giro = new float[n];
        azar = new float[n];
        sepDoble = new float[n];
        angDoble = new float[n];
        dmagDoble = new float[n];
        periodo = new float[n];
        color = new int[n];
        colorDoble = new int[n];
        clase = new byte[n];
        rasgo = new byte[n];
        float[][] ej = ejesGalacticos();
        int k = 0;
        for (int t = 0; t < CUANTAS.length; t++) {
            for (int i = 0; i < CUANTAS[t]; i++) {
                // magnitud dentro del tramo, con reparto logarítmico de base 3.5
                float u = r.nextFloat();
                // Because the exponent is 1, the term reduces to 3.5 − 1 = 2.5, so m = tramo +
                // ln(1 + 2.5u)/ln 3.5 lies in [tramo, tramo + 1). For example, u = 0.5 gives ln
                // 2.25/ln 3.5 ≈ 0.65, so m ≈ tramo + 0.65, and a tramo never reaches the next
                // one's lower limit.
                float m = TRAMOS[t] + (float) (Math.log(1.0 + u * (Math.pow(3.5, 1.0) - 1.0)) / Math.log(3.5));
                // posición: uniforme en la esfera; los tramos débiles (t >= 5 ⇒ mag ≥ 3.5) se aceptan según la
                // latitud galáctica para concentrarlos hacia el plano de la Vía Láctea.
                float x, y, z;
                // This is rejection sampling, so the number of draws per star varies. The
                // acceptance rate never falls below 0.28, which ensures the loop always ends. At b
                // = 0 it accepts with certainty, and at |b| = 22° it accepts with 0.28 + 0.72/e ≈
                // 0.54.
                do {
                    // z uniform in [-1, 1] together with a uniform azimuth gives points uniform in
                    // area on the unit sphere (Archimedes), and every direction already has length
                    // 1.
                    z = 2f * r.nextFloat() - 1f;
                    float fi = r.nextFloat() * Mth.TWO_PI;
                    float r2 = Mth.sqrt(1f - z * z);
                    x = r2 * Mth.cos(fi);
                    y = r2 * Mth.sin(fi);
                    // Only tramos 0–4 (mag < 3.5) skip the density test, and they never consume
                    // the extra acceptance draw.
                    if (t < 5) break;   // brillantes: uniformes
                    // This is the dot product with the galactic pole, which equals sin b because
                    // both vectors are unit length. The clamp guards asin against float rounding
                    // just outside [-1, 1].
                    float senoB = x * ej[0][0] + y * ej[0][1] + z * ej[0][2];
                    float b = (float) Math.toDegrees(Math.asin(Mth.clamp(senoB, -1f, 1f)));
                    float fg = 0.28f + 0.72f * (float) Math.exp(-Curvas.sq(b / 22f));
                    if (r.nextFloat() < fg) break;
                } while (true);
                dir[k * 3] = x;
                dir[k * 3 + 1] = y;
                dir[k * 3 + 2] = z;
                mag[k] = m;
                giro[k] = r.nextFloat() * Mth.PI;
                azar[k] = r.nextFloat();

                byte cl = clasePara(r, m);
                clase[k] = cl;
                color[k] = colorDeClase(r, cl);
                rasgo[k] = rasgoPara(r, m, cl);

                if (rasgo[k] == DOBLE) {
                    // For u in [0, 1) this gives 10^u in [1, 10), so the separation is in [0.04,
                    // 0.4) and evenly spread in log scale.
                    sepDoble[k] = 0.04f * (float) Math.pow(10, r.nextFloat());   // 0.04…0.4, reparto logarítmico
                    angDoble[k] = r.nextFloat() * Mth.TWO_PI;
                    dmagDoble[k] = 0.4f + 2.4f * r.nextFloat();
                    // The companion shifts by −2 or +2 classes, then by another 0 or 1. The result
                    // is clamped to O..M. If the clamp sends it back to the primary's class, the
                    // next line forces cl + 1 instead.
                    byte c2 = (byte) Mth.clamp(cl + (r.nextBoolean() ? -2 : 2) + r.nextInt(2), 0, 6);
                    colorDoble[k] = colorDeClase(r, c2 == cl ? (byte) Mth.clamp(cl + 1, 0, 6) : c2);
                }
                // Only stars with a variable rasgo get a period, in days of the caller's time
                // scale. Other stars store 0 and draw no random number here.
                periodo[k] = switch (rasgo[k]) {
                    case CEFEIDA -> 5f + 14f * r.nextFloat();
                    case ALGOL -> 9f + 22f * r.nextFloat();
                    case MIRA -> 55f + 70f * r.nextFloat();
                    case IRREGULAR -> 20f + 40f * r.nextFloat();
                    default -> 0f;
                };
                k++;
            }
        }
    }

    /** Clase espectral por magnitud: bajo mag 2.5 abundan más las B; en el tramo débil pesan más A/F/K. */
    private static byte clasePara(Random r, float m) {
        float p = r.nextFloat();
        // pesos O B A F G K M
        float[] w = (m < 2.5f) ? new float[]{0.04f, 0.26f, 0.21f, 0.07f, 0.08f, 0.24f, 0.10f}
                : new float[]{0.01f, 0.06f, 0.22f, 0.18f, 0.14f, 0.28f, 0.11f};
        float acum = 0f;
        // The weights sum to 1.0, but float accumulation may fall just short of that, so a p near
        // 1 reaches the return of M below.
        for (byte c = 0; c < 7; c++) {
            acum += w[c];
            if (p < acum) return c;
        }
        return M;
    }

    /** Color por clase: temperatura al azar dentro del rango de la clase, mezclada con blanco según la clase. */
    private static int colorDeClase(Random r, byte c) {
        float[][] temp = {{26000, 40000}, {11000, 25000}, {7600, 10000}, {6100, 7500}, {5300, 6000}, {3900, 5200}, {2900, 3800}};
        float kelvin = temp[c][0] + (temp[c][1] - temp[c][0]) * r.nextFloat();
        float blanco = c <= 1 ? 0.38f : c <= 3 ? 0.30f : c == 4 ? 0.25f : 0.14f;
        return mezclar(cuerpoNegro(kelvin), 0xFFFFFF, blanco);
    }

    /** Los rasgos son RAROS: la inmensa mayoría son estrellas simples. */
    private static byte rasgoPara(Random r, float m, byte cl) {
        float p = r.nextFloat();
        float fDoble = m < 4.5f ? 0.16f : 0.06f;   // las brillantes son dobles más seguido
        if (p < fDoble) return DOBLE;
        // Subtracting each probability is done even when the guard fails, so a class or magnitude
        // that is excluded leaves its share as NORMAL rather than handing it to the next rasgo.
        p -= fDoble;
        if (m < 5.8f && p < 0.012f) return CEFEIDA;
        p -= 0.012f;
        if (p < 0.010f) return ALGOL;
        p -= 0.010f;
        if (cl >= K && p < 0.014f) return MIRA;     // las de largo período son frías
        p -= 0.014f;
        if (cl == M && p < 0.008f) return FULGURANTE;
        p -= 0.008f;
        if (cl >= K && p < 0.020f) return IRREGULAR;   // irregulares frías
        return NORMAL;
    }

    /* ---- acceso ---- */

    public int cantidad() {
        return n;
    }

    public void direccion(int i, float[] salida) {
        salida[0] = dir[i * 3];
        salida[1] = dir[i * 3 + 1];
        salida[2] = dir[i * 3 + 2];
    }

    public float x(int i) {
        return dir[i * 3];
    }

    public float y(int i) {
        return dir[i * 3 + 1];
    }

    public float z(int i) {
        return dir[i * 3 + 2];
    }

    /** Magnitud aparente (más baja = brilla más). */
    public float magnitud(int i) {
        return mag[i];
    }

    public int color(int i) {
        return color[i];
    }

    public byte clase(int i) {
        return clase[i];
    }

    public byte rasgo(int i) {
        return rasgo[i];
    }

    /** Ángulo propio de la estrella, en [0, π). */
    public float giro(int i) {
        return giro[i];
    }

    public float azar(int i) {
        return azar[i];
    }

    public float separacion(int i) {
        return sepDoble[i];
    }

    public float anguloCompanera(int i) {
        return angDoble[i];
    }

    public float diferenciaCompanera(int i) {
        return dmagDoble[i];
    }

    public int colorCompanera(int i) {
        return colorDoble[i];
    }

    public float periodo(int i) {
        return periodo[i];
    }

    /* ---- color desde temperatura: aproximación de cuerpo negro ---- */

    /** Color de un cuerpo negro a {@code kelvin}, como 0x00RRGGBB. */
    public static int cuerpoNegro(float kelvin) {
        // t is in hundreds of kelvin. The clamp keeps the pow and log terms in their fitted range,
        // and 66 (6600 K) is the point where the red and blue formulas switch.
        double t = Mth.clamp(kelvin, 1000f, 40000f) / 100.0;
        double r, g, b;
        r = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
        g = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661
                : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        // At t ≤ 19 (1900 K or less) blue is 0. This also keeps the argument of log(t − 10)
        // positive.
        b = t >= 66 ? 255 : t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        return (c8(r) << 16) | (c8(g) << 8) | c8(b);
    }

    private static int c8(double v) {
        return (int) Math.round(Mth.clamp(v, 0, 255));
    }

    /** k=0 → a; k=1 → b. */
    public static int mezclar(int a, int b, float k) {
        k = Mth.clamp(k, 0f, 1f);
        // Each channel is truncated rather than rounded, so the blend can come out one step below
        // the exact value.
        int rr = (int) (((a >> 16) & 0xFF) * (1f - k) + ((b >> 16) & 0xFF) * k);
        int gg = (int) (((a >> 8) & 0xFF) * (1f - k) + ((b >> 8) & 0xFF) * k);
        int bb = (int) ((a & 0xFF) * (1f - k) + (b & 0xFF) * k);
        return (rr << 16) | (gg << 8) | bb;
    }
}
