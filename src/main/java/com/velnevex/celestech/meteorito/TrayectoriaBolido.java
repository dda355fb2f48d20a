package com.velnevex.celestech.meteorito;

import com.velnevex.celestech.util.Curvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Trayectoria de un bólido de la lluvia de meteoritos, derivada de forma determinista del
 * tick y de una semilla.
 *
 * <h3>Cielo</h3>
 * <ol>
 *   <li><b>Vuelo</b>: recorre un arco orbital sobre el cielo.</li>
 *   <li><b>Descenso</b>: una vez designado con {@link #designar}, la dirección se congela y el
 *       bólido baja hasta el horizonte en {@link #descenso} ticks, fragmentándose por el camino.</li>
 * </ol>
 */
public final class TrayectoriaBolido {

    /**
     * Durations are in ticks, at 20 ticks per second.
     */
    public static final int VUELO_MIN = 2_000;          // 100 s
    public static final int VUELO_MAX = 3_200;          // 160 s
    public static final int DESCENSO_MIN = 700;         // 35 s
    public static final int DESCENSO_MAX = 1_100;       // 55 s
    /** Ticks de rastro tras la caída. */
    public static final int RASTRO_TICKS = 900;
    /** Tope de bólidos por lluvia. */
    public static final int MAX_BOLIDOS = 24;
    /** Separación entre inicios de bólidos en el calendario (ticks). */
    private static final int SEPARACION = 600;

    /** Elevación final (grados) del descenso, al llegar al horizonte. */
    public static final float ELEVACION_CAIDA = 2.5f;

    /** Un fragmento del estallido: aparece en {@code s0} (fracción del descenso), se aleja a
     *  {@code velocidad} radianes por descenso completo en el {@code rumbo} indicado y se apaga
     *  en {@code sFin}. */
    public record Fragmento(float s0, float sFin, double velocidad, double rumbo, float fuerza) {}

    /**
     * Distancia en bloques al punto de impacto según la elevación (ver {@link #distanciaPara}).
     */
    public static final int DISTANCIA_MIN = 600;
    public static final int DISTANCIA_MAX = 1_400;

    private final int id;
    private final TipoMeteorito tipo;
    private final int inicio;
    private final int vuelo;
    private final int descenso;                       // largo del descenso en ticks
    private final float potencia;                     // 0.6..1.0
    private final float diametro;                     // m: 2.0..8.5
    private final float velocidad;                    // km/s: 17.0..34.9
    private final float brilloOrbital;

    // Plano orbital del arco: p(ψ)=cosψ·ejeA+senψ·ejeB, ambos normalizados.
    private final Vec3 ejeA;
    private final Vec3 ejeB;
    /** Fase inicial del arco, donde la elevación sobre el horizonte es leve. */
    private final double psi0;

    /** Fracción del descenso en la que el meteoro se fragmenta. */
    private final float sFragmentacion;
    private final Fragmento[] fragmentos;
    /** Fracciones del descenso con destellos adicionales. */
    private final float[] llamaradas;
    private final float fase1;                        // fase del parpadeo
    private final float fase2;                        // id.
    private final float deriva;                       // deriva del azimut durante el descenso, en grados

    // Designación: la dirección queda congelada al fijar el tick de descenso.
    private int fijo = -1;
    private Vec3 dirFijo = Vec3.ZERO;
    private float elevFijo;                           // elevación (°) en el momento de la designación

    private TrayectoriaBolido(int id, TipoMeteorito tipo, int inicio, int vuelo, Random rnd) {
        this.id = id;
        this.tipo = tipo;
        this.inicio = inicio;
        this.vuelo = vuelo;
        // The order of the rnd calls is part of the deterministic result. Reordering them, or
        // adding a draw, changes every later bólido generated from the same seed.
        this.potencia = 0.6f + rnd.nextFloat() * 0.4f;
        this.brilloOrbital = 0.36f + 0.14f * this.potencia; // 0.36..0.50

        // Plano orbital con culminación entre 40° y 88°, orientado al azar.
        double incl = Math.toRadians(40 + rnd.nextDouble() * 48);
        double com = rnd.nextDouble() * Math.PI * 2.0;            // orientación del plano (azimut)
        // The vector n is the normal of the orbital plane. Its angle to the vertical is incl, so
        // the arc culminates at 90° − incl above the horizon.
        Vec3 n = new Vec3(Math.sin(incl) * Math.cos(com), Math.cos(incl), Math.sin(incl) * Math.sin(com));
        // The axis a is horizontal and perpendicular to n, and b = a × n completes the plane. Only
        // b carries height, so b.y is the sine of the culmination.
        Vec3 a = new Vec3(-n.z, 0, n.x).normalize(), b = a.cross(n).normalize();
        this.ejeA = a; this.ejeB = b;
        // Fase ψ₀ en la que los extremos del arco quedan a 3-6° sobre el horizonte.
        double altSal = Math.toRadians(3 + rnd.nextDouble() * 3);
        // Solves sin ψ₀ · b.y = sin(altSal). The max(0.05, …) guard avoids division by zero on a
        // near-flat plane, and the clamp keeps asin defined.
        this.psi0 = Math.asin(Mth.clamp(Math.sin(altSal) / Math.max(0.05, b.y), 0, 1));

        this.descenso = DESCENSO_MIN + rnd.nextInt(DESCENSO_MAX - DESCENSO_MIN + 1);
        this.sFragmentacion = 0.30f + rnd.nextFloat() * 0.2f;
        // 2-4 fragmentos que se separan en sFragmentacion.
        int nFrag = 2 + rnd.nextInt(3);
        this.fragmentos = new Fragmento[nFrag];
        // This duration in seconds converts the per-second speed into radians per full descent.
        double vDescU = descenso / 20.0;             // segundos de descenso
        for (int k = 0; k < nFrag; k++) {
            float s0 = sFragmentacion;
            float sFin = Math.min(0.97f, s0 + 0.18f + rnd.nextFloat() * 0.30f);
            // 0.10..0.45 °/s, expresado en radianes por descenso completo.
            double velRad = Math.toRadians(0.10 + 0.35 * rnd.nextDouble()) * vDescU;
            double rumbo = rnd.nextDouble() * Math.PI * 2.0;
            fragmentos[k] = new Fragmento(s0, Math.min(0.97f, sFin), velRad, rumbo, 0.45f + rnd.nextFloat() * 0.35f);
        }
        // Llamaradas: 3 picos de brillo repartidos a lo largo del descenso.
        this.llamaradas = new float[]{
                0.15f + rnd.nextFloat() * 0.10f,
                0.55f + rnd.nextFloat() * 0.15f,
                0.78f + rnd.nextFloat() * 0.12f};
        this.fase1 = rnd.nextFloat() * 6.28f;
        this.fase2 = rnd.nextFloat() * 6.28f;
        this.deriva = (rnd.nextBoolean() ? 1 : -1) * (3f + rnd.nextFloat() * 5f);
        // Tamaño 2.0..8.5 m y velocidad 17.0..34.9 km/s.
        this.diametro = 2.0f + rnd.nextInt(66) / 10f;
        // nextInt(180) gives 0 to 179, so the speed runs from 17.0 to 34.9.
        this.velocidad = 17.0f + rnd.nextInt(180) / 10f;
    }

    /**
     * Genera de forma determinista los bólidos de una lluvia de {@code duracion} ticks a partir
     * de {@code semilla}: uno cada {@link #SEPARACION} ticks aproximadamente, hasta
     * {@link #MAX_BOLIDOS}.
     */
    public static List<TrayectoriaBolido> calendario(int semilla, long duracion) {
        // The seed is spread out by a multiplicative constant, so consecutive seeds do not start
        // the generator in nearby states.
        Random rnd = new Random(semilla * 0x9E3779B97F4A7C15L + 12345L);
        // Example: a duration of 12 000 ticks gives (12 000 − 3 200) / 600 + 1 = 15 bólidos. Short
        // showers still get at least 1.
        int n = Mth.clamp((int) ((duracion - TrayectoriaBolido.VUELO_MAX) / SEPARACION) + 1, 1, MAX_BOLIDOS);
        long hueco = Math.max(0, duracion - TrayectoriaBolido.VUELO_MAX);
        double ancho = (double) hueco / n;                        // su sección del cronómetro
        List<TrayectoriaBolido> lista = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The first bólido starts within ticks 40 to 239. Each later bólido i starts in the
            // first 60 % of its own slot.
            int inicio = i == 0 ? 40 + rnd.nextInt(200)
                    : (int) (i * ancho + rnd.nextDouble() * ancho * 0.6);
            int vuelo = TrayectoriaBolido.VUELO_MIN + rnd.nextInt(VUELO_MAX - VUELO_MIN + 1);
            // The flight is trimmed so it does not run past the end of the shower, but it never
            // drops below 600 ticks. It can therefore overrun a very short shower.
            vuelo = (int) Math.max(600, Math.min(vuelo, duracion - inicio));
            lista.add(new TrayectoriaBolido(i, TipoMeteorito.aleatorio(rnd), inicio, vuelo, rnd));
        }
        return lista;
    }

    private static Vec3 dir(double azimut, double elevacion) {
        double c = Math.cos(elevacion);
        return new Vec3(c * Math.cos(azimut), Math.sin(elevacion), c * Math.sin(azimut));
    }

    public int id() { return this.id; }
    public TipoMeteorito tipo() { return this.tipo; }
    public int inicio() { return this.inicio; }
    public int vuelo() { return this.vuelo; }
    public int descenso() { return this.descenso; }
    public float potencia() { return this.potencia; }
    public float diametro() { return this.diametro; }
    public float velocidad() { return this.velocidad; }

    /** Masa aproximada en toneladas (esfera del diámetro dado). */
    public float masaToneladas() {
        float r = this.diametro / 2f;
        return this.tipo.densidad() * (4f / 3f) * (float) Math.PI * r * r * r;
    }

    /** Energía cinética aprox (kt). E = ½·m·v², en julios, a kilotones (1 kt = 4.184e12 J). */
    public float energiaKt() {
        double v = this.velocidad * 1000.0;                              // km/s → m/s
        double joules = 0.5 * masaToneladas() * 1000.0 * v * v;          // ½·m·v² (m en kilos)
        return (float) (joules / 4.184e12);
    }

    /** Fragmentos del estallido. */
    public Fragmento[] fragmentos() { return this.fragmentos; }

    /** Fracción del descenso en la que el meteoro se fragmenta. */
    public float fragmentacion() { return this.sFragmentacion; }

    /** Fija el tick de descenso y congela la dirección orbital de ese momento. Sólo tiene efecto
     *  la primera vez. */
    public void designar(int t) {
        // Only the first designation counts. A fijo value of −1 means "not designated".
        if (this.fijo >= 0) return;
        float s = Mth.clamp((float) (t - this.inicio) / this.vuelo, 0f, 1f);
        Vec3 d = direccionOrbita(s);
        this.fijo = t;
        this.dirFijo = d;
        // The clamp protects asin from rounding that leaves a unit vector's y component slightly
        // outside [−1, 1].
        this.elevFijo = (float) Math.toDegrees(Math.asin(Mth.clamp(d.y, -1.0, 1.0)));
    }

    public boolean designado() { return this.fijo >= 0; }

    /** Tick donde empieza el descenso, o -1 si aún no se designó. */
    public int tickFijo() { return this.fijo; }

    /** Tick en que termina el vuelo: el impacto si está designado, o el fin del arco orbital. */
    public float finVuelo() {
        return this.fijo >= 0 ? (float) (this.fijo + this.descenso) : this.inicio + this.vuelo;
    }

    /** Tick del impacto, o -1 si aún no se designó. */
    public float caida() {
        return this.fijo >= 0 ? this.fijo + this.descenso : -1f;
    }

    public boolean enVuelo(float t) {
        return t >= this.inicio && t <= finVuelo();
    }

    public boolean enOrbita(float t) {
        return this.fijo < 0 && t >= this.inicio && t <= this.inicio + this.vuelo;
    }

    /** Progreso del descenso (0..1) en el tick {@code t}, o -1 si no está descendiendo. */
    public float descensoU(float t) {
        if (this.fijo < 0 || t < this.fijo) return -1f;
        return Mth.clamp((t - this.fijo) / this.descenso, 0f, 1f);
    }

    /** Rumbo horizontal unitario del impacto. */
    public Vec3 rumboImpacto() {
        Vec3 h = new Vec3(dirFijo.x, 0, dirFijo.z);
        // If the frozen direction is straight up, or still zero, the fallback is +X.
        return h.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : h.normalize();
    }

    public int distanciaImpacto() {
        return distanciaPara(this.elevFijo);
    }

    /** Distancia al impacto según la elevación: DISTANCIA_MAX a 0°, DISTANCIA_MIN a 90°. */
    public static int distanciaPara(float elevacionGrados) {
        float t = Mth.clamp(elevacionGrados / 90f, 0f, 1f);
        // Linear interpolation: 45° gives 600 + 800 × 0.5 = 1 000 blocks.
        return Math.round(DISTANCIA_MIN + (DISTANCIA_MAX - DISTANCIA_MIN) * (1f - t));
    }

    /** Dirección a lo largo del arco orbital para la fracción {@code s} del vuelo. */
    private Vec3 direccionOrbita(float s) {
        // ψ runs symmetrically from ψ₀ to π − ψ₀, so both ends of the arc sit at the same low
        // elevation.
        double psi = psi0 + Mth.clamp(s, 0f, 1f) * (Math.PI - 2.0 * psi0);
        return ejeA.scale(Math.cos(psi)).add(ejeB.scale(Math.sin(psi))).normalize();
    }

    /**
     * Dirección unitaria del bólido en el tick {@code t}.
     */
    public Vec3 direccion(float t) {
        // Before designation, or before the frozen tick, the position follows the orbit. The orbit
        // fraction is clamped inside direccionOrbita.
        if (this.fijo < 0 || t <= this.fijo) return direccionOrbita((t - this.inicio) / this.vuelo);
        // Descenso: desde la dirección congelada hasta ELEVACION_CAIDA, con una leve deriva de azimut.
        float s = Mth.clamp((t - this.fijo) / (float) this.descenso, 0f, 1f);
        // The drift is sin(πs), which is zero at both ends, so the impact azimuth matches the
        // frozen azimuth.
        double az = Math.atan2(dirFijo.z, dirFijo.x) + Math.toRadians(deriva) * Math.sin(Math.PI * s);
        // An exponent of 1.4 makes the fall slow at first and faster toward the end.
        double el = Math.toRadians(elevFijo + (ELEVACION_CAIDA - elevFijo) * Math.pow(s, 1.4));
        return dir(az, el);
    }

    /** Tangente unitaria del movimiento aparente en el tick {@code t}, estimada por diferencias. */
    public Vec3 tangente(float t) {
        Vec3 pos = direccion(t);
        Vec3 d = direccion(t + 8f).subtract(direccion(t - 8f));
        // The tangent is projected onto the plane perpendicular to the position, keeping only the
        // apparent motion on the sky.
        Vec3 tg = d.subtract(pos.scale(d.dot(pos)));
        // If the bólido is at rest, a tangent perpendicular to the vertical is used instead. It
        // degenerates at the zenith.
        return tg.lengthSqr() < 1e-12 ? new Vec3(0, 1, 0).cross(pos).normalize() : tg.normalize();
    }

    /** Elevación (°) del bólido en el tick {@code t}. */
    public float elevacion(float t) {
        Vec3 d = direccion(t);
        return (float) Math.toDegrees(Math.asin(Mth.clamp(d.y, -1.0, 1.0)));
    }

    /** Dirección del fragmento {@code f} en el tick {@code t}: se separa del bólido en su rumbo. */
    public Vec3 direccionFragmento(Fragmento f, float t) {
        Vec3 pos = direccion(t);
        Vec3 tg = tangente(t);
        Vec3 bn = pos.cross(tg);
        double u = Math.max(0f, descensoU(t));
        // The separation grows linearly from s0. Before descent, u is 0, so the angle stays at 0.
        double ang = Math.max(0.0, u - f.s0()) * f.velocidad();
        Vec3 lado = tg.scale(Math.cos(f.rumbo())).add(bn.scale(Math.sin(f.rumbo())));
        return pos.add(lado.scale(ang)).normalize();
    }

    /** Brillo sin parpadeo ni picos: aparición y salida suaves en órbita, y durante el descenso
     *  atenuación tras la fragmentación y al final. */
    public float brilloBase(float t) {
        float s = (t - this.inicio) / this.vuelo;
        float orbital = brilloOrbital * Curvas.suave(0f, 0.05f, s) * (1f - Curvas.suave(0.93f, 1f, s));
        float u = descensoU(t);
        if (u < 0f) return orbital;
        float tras = 1f - 0.35f * Curvas.suave(sFragmentacion, sFragmentacion + 0.35f, u);
        float salida = 1f - 0.45f * Curvas.suave(0.9f, 1f, u);
        // This is the orbital brightness frozen at the designation tick. The lerp fades from it to
        // the descent brightness over the first 10 % of the descent, so there is no jump.
        float orbitalAlDesignar = brilloOrbital * Curvas.suave(0f, 0.05f, (float) (this.fijo - this.inicio) / this.vuelo);
        return Mth.lerp(Curvas.suave(0f, 0.1f, u), orbitalAlDesignar, tras * salida);
    }

    /** Brillo total en el tick {@code t}: base con parpadeo más los destellos del descenso. */
    public float brillo(float t, float segundos) {
        if (!enVuelo(t)) return 0f;
        float parpadeo = 1f + 0.16f * Mth.sin(segundos * 6.1f + fase1) + 0.09f * Mth.sin(segundos * 13.7f + fase2);
        float picos = 0f;
        float u = descensoU(t);
        if (u >= 0f) {
            // This is a flash at the start of the descent. The fragmentation spike below is the
            // strongest.
            picos += 2f * gauss(u, 0f, 0.012f);
            for (float sf : llamaradas) {
                picos += 0.9f * gauss(u, sf, 0.011f);
            }
            picos += 2.4f * gauss(u, sFragmentacion, 0.012f);
        }
        return brilloBase(t) * parpadeo + picos;
    }

    /** Brillo del fragmento {@code f}: nulo fuera de [s0, sFin], con subida y apagado suaves. */
    public float brilloFragmento(Fragmento f, float t) {
        float u = descensoU(t);
        if (u < f.s0() || u > f.sFin()) return 0f;
        float vida = (u - f.s0()) / (f.sFin() - f.s0());
        return f.fuerza() * Curvas.suave(0f, 0.08f, vida) * (1f - Curvas.suave(0.35f, 1f, vida));
    }

    /** Campana gaussiana sin normalizar, con máximo 1 en {@code centro}. */
    private static float gauss(float x, float centro, float ancho) {
        float d = (x - centro) / ancho;
        return (float) Math.exp(-d * d);
    }
}
