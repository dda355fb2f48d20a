package com.velnevex.celestech.cliente.medicion;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.CompatShaders;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Medidor de coste de celestech.
 *
 * <p>Mide con cronómetros alrededor de cada pieza y con conteo de caras y llamadas, en vez de
 * muestrear como el perfilador del juego.
 *
 * <p>Apagada no reserva memoria. Se prende desde el inicio con la propiedad {@code celestech.medir}
 * o en marcha con {@link #activar(boolean)}.
 *
 * <ul>
 *   <li>Por fotograma: tiempo de CPU en nanosegundos, caras y llamadas de cada categoría,
 *       partículas y secciones añadidas, y el tiempo que la misma medición se cobra a sí misma.
 *   <li>La pasada de sombras se cuenta por separado en todas las métricas.
 * </ul>
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class Medicion {

    /**
     * Read on every hot call without synchronization; render-thread code only sees the switch
     * flipped by activar, and the rings must already exist before it is true.
     */
    public static boolean activa = Boolean.getBoolean("celestech.medir");

    // === Categorías ===================================================================================

    public static final int MONITORES = 0;
    public static final int EFECTOS = 1;
    public static final int PARTICULAS = 2;
    public static final int ASTROS = 3;
    public static final int CABLES = 4;
    public static final int HOLOGRAMAS = 5;
    public static final int VACIADO = 6;
    /** Categoría que solo usa la calibración; no entra en los totales. */
    public static final int CALIBRACION = 7;
    /** Categorías fijas; las demás se añaden por nombre con {@link #categoria(String)}. */
    private static final int FIJAS = 8;
    private static final int MAX_CAT = 32;
    /** La categoría "resto": recibe todo lo que ya no cabe en una categoría propia. */
    private static final int OTRAS = MAX_CAT - 1;

    public static final int PRINCIPAL = 0;
    public static final int SOMBRAS = 1;
    /**
     * Each category has two slots, index cat * 2 + pasada, so slot 0 is main and slot 1 is shadows
     * for category 0, 2 and 3 for category 1, and so on.
     */
    private static final int RANURAS = MAX_CAT * 2;

    /// Los últimos 4096 cuadros quedan guardados.
    public static final int FOTOGRAMAS = 4096;

    /// El resumen sale una vez cada cinco segundos, los tiempos medios de ese intervalo.
    private static final long VENTANA = 5_000_000_000L;

    // === Estado por cuadro (hilo de dibujado) =========================================================
    private static final int PILA = 32;
    private static final String[] NOMBRES = new String[MAX_CAT];
    private static final String[] SECCION = new String[MAX_CAT];
    private static int numCategorias = FIJAS;

    private static final long[] nanos = new long[RANURAS];
    private static final int[] caras = new int[RANURAS];
    private static final int[] llamadas = new int[RANURAS];
    private static int particulas;
    private static int secciones;
    private static int paresRaiz;     // alimentan el coste medido que se les cobra
    private static int paresAnidados;

    // El tiempo es propio, no acumulado: lo que tarda dentro de sí y no dentro de una categoría anidada.
    // Si no se resta, el padre la cobra entera y el total de categorías pasa del tiempo de CPU del cuadro.
    private static final int[] pilaCat = new int[PILA];
    private static final long[] pilaHijos = new long[PILA];
    private static int prof;
    private static int pasada;

    // === Fotograma del juego =========================================================================
    private static long inicioFotograma;
    private static long ultimoPre;
    private static long entreFotogramas;
    private static double costeRaiz;   // nanosegundos por par empezar/acabar de primer nivel
    private static double costeAnidado; // y dentro de otro
    private static boolean calibrado;

    // === Anillas (guardados tras cada cuadro) ========================================================
    private static long[] anillaCpu;
    private static long[] anillaEntre;
    private static long[] anillaNanos;     // [FOTOGRAMAS][MAX_CAT*2]
    private static long[] anillaGpu;
    private static int[] anillaCaras;      // [FOTOGRAMAS][MAX_CAT*2]
    private static int[] anillaLlamadas;
    private static int[] anillaParticulas;
    private static int[] anillaSecciones;
    private static int cabeza;
    private static int guardados;          // cuadros válidos guardados (hasta FOTOGRAMAS)
    private static long serie;             // cuadros guardados desde el último reinicio
    private static int epoca;

    // === Acumuladores de ventana =====================================================================
    private static long ventanaGpu;
    private static long ventanaGpuN;
    private static long ventanaInicio;
    private static long ventanaCpu;
    private static long ventanaCpuMax;
    private static final long[] ventanaNanos = new long[RANURAS];
    private static final long[] ventanaCaras = new long[RANURAS];
    private static final long[] ventanaLlamadas = new long[RANURAS];
    private static long ventanaParticulas;
    private static long ventanaSecciones;
    private static long ventanaParesRaiz;
    private static long ventanaParesAnidados;
    private static int ventanaFotogramas;

    // ==================================================================================================

    private Medicion() {
    }

    /** Nombre a categoría; si ya no quedan ranuras, devuelve la categoría "otras". */
    public static synchronized int categoria(String nombre) {
        for (int i = 0; i < numCategorias; i++) {
            if (nombre.equals(NOMBRES[i])) return i;
        }
        // Only up to slot OTRAS-1 is handed out; from then on every new name shares OTRAS, and
        // names are never removed.
        if (numCategorias >= OTRAS) return OTRAS;
        NOMBRES[numCategorias] = nombre;
        SECCION[numCategorias] = "celestech:" + nombre;
        return numCategorias++;
    }

    /**
     * Prende la medición en tiempo de ejecución. Al prenderla se reinician los totales y la memoria se reserva
     * solo ahora (si nunca se prende, nunca ocupa nada). Apagarla solo cierra el interruptor: la memoria sigue
     * lista para la próxima vez y los datos se conservan para leerlos.
     */
    public static void activar(boolean si) {
        if (si == activa) return;
        if (si) {
            reservar();
            reiniciar();
        }
        activa = si;
    }

    public static long empezar(int cat) {
        if (!activa) return 0L;
        // The pass is fixed once per outermost pair, so every nested pair in the same tree lands
        // in the same shadow or main slot.
        if (prof == 0) pasada = CompatShaders.pasadaSombras() ? 1 : 0;
        // Past the depth limit the pair is not counted and returns 0, which makes acabar ignore
        // it; the parent keeps that time as its own.
        if (prof >= PILA - 1) return 0L;
        if (prof == 0) paresRaiz++; else paresAnidados++;
        prof++;
        pilaCat[prof] = cat;
        pilaHijos[prof] = 0L;
        llamadas[cat * 2 + pasada]++;
        Minecraft.getInstance().getProfiler().push(SECCION[cat]);
        // El cronómetro arranca después del push, para no cobrar su coste a la categoría.
        return System.nanoTime();
    }

    public static void acabar(int cat, long t) {
        // Zero is the "not measuring" mark, so an acabar after measuring is switched off or after
        // the depth limit does nothing and the profiler stack stays balanced.
        if (t == 0L) return;
        long dur = System.nanoTime() - t;                 // el cronómetro para antes del pop
        // pilaHijos holds the full duration of nested children plus their measuring cost, so a
        // parent of 10 µs with one child of 4 µs keeps 6 µs.
        long propio = dur - pilaHijos[prof];              // lo que corrió dentro de sí, sin contar a sus hijos
        if (propio < 0L) propio = 0L;                     // el coste anidado restado puede superar lo medido
        nanos[cat * 2 + pasada] += propio;                // la categoría suma lo propio, nadie lo duplica
        prof--;
        // The child's full duration goes to the parent, not its own share, so grandchildren are
        // subtracted only once, at their own parent.
        if (prof > 0) pilaHijos[prof] += dur + (long) costeAnidado;   // el padre se resta al hijo y lo que cuesta medirlo
        Minecraft.getInstance().getProfiler().pop();
    }

    public static void caras(int n) {
        // Without an open pair there is no category to charge, so the faces are dropped; use
        // caras(cat, n) in that case.
        if (activa && prof > 0) caras[pilaCat[prof] * 2 + pasada] += n;
    }

    /** Para enviadores que corren fuera de un par empezar/acabar. */
    public static void caras(int cat, int n) {
        if (activa) caras[cat * 2 + pasada] += n;
    }

    public static void particula() { if (activa) particulas++; }

    public static void seccion() { if (activa) secciones++; }

    // === Marco ========================================================================================

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void antes(RenderFrameEvent.Pre e) {
        if (!activa) return;
        if (!calibrado) calibrar();
        long ahora = System.nanoTime();
        // The first frame after start has no previous frame, so its gap is stored as 0.
        entreFotogramas = ultimoPre == 0L ? 0L : ahora - ultimoPre;
        ultimoPre = ahora;
        inicioFotograma = ahora;
        // Resets the depth in case a pair was left open in the previous frame, so nesting does not
        // leak across frames.
        prof = 0;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void despues(RenderFrameEvent.Post e) {
        // inicioFotograma is 0 when there was no Pre with measuring on, so a Post that arrives
        // just after switching on is not stored with a bogus time.
        if (!activa || inicioFotograma == 0L) return;
        long ahora = System.nanoTime();
        long cpu = ahora - inicioFotograma;
        inicioFotograma = 0L;
        prof = 0;

        // Guardado en las anillas
        int base = cabeza * RANURAS;
        anillaCpu[cabeza] = cpu;
        anillaEntre[cabeza] = entreFotogramas;
        anillaParticulas[cabeza] = particulas;
        anillaSecciones[cabeza] = secciones;
        // -1 marks "no GPU time yet"; gpu(int, long, long) overwrites it when the query result
        // arrives.
        anillaGpu[cabeza] = -1L; // no se conoce todavía: llega después desde TemporizadorGpu
        System.arraycopy(nanos, 0, anillaNanos, base, RANURAS);
        System.arraycopy(caras, 0, anillaCaras, base, RANURAS);
        System.arraycopy(llamadas, 0, anillaLlamadas, base, RANURAS);
        cabeza = (cabeza + 1) % FOTOGRAMAS;
        serie++;
        if (guardados < FOTOGRAMAS) guardados++;

        // Acumuladores de ventana
        if (ventanaInicio == 0L) ventanaInicio = ahora - entreFotogramas;
        for (int i = 0; i < RANURAS; i++) {
            ventanaNanos[i] += nanos[i];
            ventanaCaras[i] += caras[i];
            ventanaLlamadas[i] += llamadas[i];
            nanos[i] = 0L;
            caras[i] = 0;
            llamadas[i] = 0;
        }
        ventanaCpu += cpu;
        if (cpu > ventanaCpuMax) ventanaCpuMax = cpu;
        ventanaParticulas += particulas;
        ventanaSecciones += secciones;
        ventanaParesRaiz += paresRaiz;
        ventanaParesAnidados += paresAnidados;
        ventanaFotogramas++;
        paresRaiz = paresAnidados = secciones = particulas = 0;

        // With VENTANA at 5 s and 60 frames per second, a summary comes out about every 300
        // frames.
        if (ahora - ventanaInicio >= VENTANA) informar(ahora);
    }

    private static void informar(long ahora) {
        int n = ventanaFotogramas;
        double segundos = (ahora - ventanaInicio) / 1e9;
        // Example: 5 s and 300 frames give 16.67 ms per frame; n is at least 1 because despues
        // counts the frame before calling.
        double msFotograma = segundos * 1000.0 / n;
        int numeroCategorias = numCategorias;

        // Cada categoría guarda solo su tiempo propio: sumarlas da el tiempo total del mod sin doble cuenta.
        double modPrincipal = 0, modSombras = 0;
        for (int c = 0; c < MAX_CAT; c++) {
            if (c == CALIBRACION) continue;
            modPrincipal += ventanaNanos[c * 2];
            modSombras += ventanaNanos[c * 2 + 1];
        }
        // The measuring cost is estimated by multiplying the pair counts by the calibrated costs,
        // not timed directly.
        double medirNs = ventanaParesRaiz * costeRaiz + ventanaParesAnidados * costeAnidado;

        double gpuMs = ventanaGpuN == 0 ? -1 : ventanaGpu / 1e6 / ventanaGpuN;
        CelesTech.LOGGER.info(String.format(Locale.ROOT,
                "MEDIR fps=%.1f ms_fotograma=%.2f cpu_ms=%.2f cpu_max_ms=%.2f gpu_ms=%.2f "
                        + "mod_principal_ms=%.3f mod_sombras_ms=%.3f "
                        + "particulas=%.0f secciones_s=%.1f medir_ms=%.4f medir_pct=%.2f fotogramas=%d",
                n / segundos, msFotograma, ventanaCpu / 1e6 / n, ventanaCpuMax / 1e6, gpuMs,
                modPrincipal / 1e6 / n, modSombras / 1e6 / n,
                (double) ventanaParticulas / n, ventanaSecciones / segundos,
                medirNs / 1e6 / n, medirNs / 1e6 / n / msFotograma * 100.0, n));

        for (int c = 0; c < MAX_CAT; c++) {
            // Unused slots between the last assigned category and OTRAS are skipped, and empty
            // categories are not printed.
            if (c == CALIBRACION || (c >= numeroCategorias && c != OTRAS)) continue;
            int p = c * 2, s = p + 1;
            if (ventanaNanos[p] + ventanaNanos[s] + ventanaCaras[p] + ventanaCaras[s]
                    + ventanaLlamadas[p] + ventanaLlamadas[s] == 0) continue;
            CelesTech.LOGGER.info(String.format(Locale.ROOT,
                    "MEDIR cat=%s principal_ms=%.3f principal_caras=%.0f principal_llamadas=%.1f "
                            + "sombras_ms=%.3f sombras_caras=%.0f sombras_llamadas=%.1f",
                    NOMBRES[c], ventanaNanos[p] / 1e6 / n, (double) ventanaCaras[p] / n,
                    (double) ventanaLlamadas[p] / n, ventanaNanos[s] / 1e6 / n,
                    (double) ventanaCaras[s] / n, (double) ventanaLlamadas[s] / n));
        }

        ventanaInicio = ahora;
        ventanaParesAnidados = ventanaParesRaiz = ventanaSecciones = ventanaParticulas = 0L;
        ventanaCpuMax = ventanaCpu = ventanaGpuN = ventanaGpu = ventanaFotogramas = 0;
        Arrays.fill(ventanaNanos, 0L);
        Arrays.fill(ventanaCaras, 0L);
        Arrays.fill(ventanaLlamadas, 0L);
    }

    // ==================================================================================================

    /** Mide su propio coste para las dos formas de una medición: a solas en el cuadro, y dentro de otra. */
    private static void calibrar() {
        calibrado = true;
        // Calentamiento: los primeros pares no representan el coste habitual.
        for (int i = 0; i < 20_000; i++) acabar(CALIBRACION, empezar(CALIBRACION));
        // A solas en el cuadro.
        long t0 = System.nanoTime();
        for (int i = 0, v = 100_000; i < v; i++) acabar(CALIBRACION, empezar(CALIBRACION));
        costeRaiz = (System.nanoTime() - t0) / 100_000.0;
        // Dentro de otra: lo que ese mismo par cuesta anidado.
        long fuera = empezar(CALIBRACION);
        t0 = System.nanoTime();
        for (int i = 0, v = 100_000; i < v; i++) acabar(CALIBRACION, empezar(CALIBRACION));
        costeAnidado = (System.nanoTime() - t0) / 100_000.0;
        acabar(CALIBRACION, fuera);
        // Also resets epoca, so GPU queries started before calibration are discarded.
        reiniciar();  // que ni los totales ni la ventana arrastren la calibración
        CelesTech.LOGGER.info(String.format(Locale.ROOT,
                "MEDIR calibrado: un par empezar/acabar cuesta %.0f ns de primer nivel y %.0f ns dentro de otro",
                costeRaiz, costeAnidado));
    }

    /** Vacía totales, anillas y ventana. */
    public static void reiniciar() {
        Arrays.fill(nanos, 0L);
        Arrays.fill(caras, 0);
        Arrays.fill(llamadas, 0);
        prof = paresRaiz = paresAnidados = secciones = particulas = 0;
        guardados = cabeza = 0;
        serie = 0;
        // TemporizadorGpu records the epoch when a frame starts; results with the old number are
        // rejected in gpu(int, long, long).
        epoca++; // los tiempos de GPU que lleguen de antes del reinicio se descartan
        ventanaInicio = 0L;
        ventanaCpu = ventanaCpuMax = ventanaGpuN = ventanaGpu = ventanaFotogramas = 0;
        ventanaParticulas = ventanaSecciones = ventanaParesRaiz = ventanaParesAnidados = 0L;
        Arrays.fill(ventanaNanos, 0L);
        Arrays.fill(ventanaCaras, 0L);
        Arrays.fill(ventanaLlamadas, 0L);
    }

    private static void reservar() {
        if (anillaCpu != null) return;
        anillaCpu = new long[FOTOGRAMAS];
        anillaEntre = new long[FOTOGRAMAS];
        anillaGpu = new long[FOTOGRAMAS];
        anillaNanos = new long[FOTOGRAMAS * RANURAS];
        anillaCaras = new int[FOTOGRAMAS * RANURAS];
        anillaLlamadas = new int[FOTOGRAMAS * RANURAS];
        anillaParticulas = new int[FOTOGRAMAS];
        anillaSecciones = new int[FOTOGRAMAS];
    }

    // =============================== Lecturas ========================================================

    /** Cuadros con datos, del más viejo al más nuevo: 0 es el más viejo. */
    public static int fotogramasGuardados() { return guardados; }

    /**
     * i counts from the oldest: with cabeza 10 and guardados 4, i = 0 gives slot 6 and i = 3 gives
     * slot 9.
     */
    private static int indice(int i) { return (cabeza - guardados + i + FOTOGRAMAS) % FOTOGRAMAS; }

    public static long cpu(int i) { return anillaCpu[indice(i)]; }
    /** El número que recibirá el próximo cuadro guardado. */
    public static long serieActual() { return serie; }
    public static int epoca() { return epoca; }

    /** Entrega el tiempo de GPU de un cuadro ya guardado en esta misma época. */
    static void gpu(int deEpoca, long deSerie, long nanos) {
        if (!activa || anillaGpu == null || deEpoca != epoca) return;
        // Only the last `guardados` serial numbers are still in the ring; older ones were
        // overwritten by cabeza.
        if (deSerie >= serie || deSerie < serie - guardados) return; // nunca guardado, o ya se pisó en la anilla
        // Valid because serie and cabeza start at 0 together and both advance once per frame, so
        // serie % FOTOGRAMAS is the slot.
        anillaGpu[(int) (deSerie % FOTOGRAMAS)] = nanos;
        ventanaGpu += nanos;
        ventanaGpuN++;
    }

    public static long gpu(int i) { return anillaGpu[indice(i)]; }
    public static long entreFotogramas(int i) { return anillaEntre[indice(i)]; }

    public static long nanos(int i, int cat, int pasada) { return anillaNanos[indice(i) * RANURAS + cat * 2 + pasada]; }
    public static int caras(int i, int cat, int pasada) { return anillaCaras[indice(i) * RANURAS + cat * 2 + pasada]; }
    public static int llamadas(int i, int cat, int pasada) { return anillaLlamadas[indice(i) * RANURAS + cat * 2 + pasada]; }
    public static int particulas(int i) { return anillaParticulas[indice(i)]; }
    public static int secciones(int i) { return anillaSecciones[indice(i)]; }

    public static int categorias() { return numCategorias; }
    public static String nombre(int cat) { return NOMBRES[cat]; }
    /** Coste medido de un par empezar/acabar de primer nivel. */
    public static double costePar() { return costeRaiz; }

    static {
        String[] fijas = {"monitores", "efectos", "particulas", "astros", "cables",
                "hologramas", "vaciado", "calibracion"};
        for (int i = 0; i < fijas.length; i++) {
            NOMBRES[i] = fijas[i];
            SECCION[i] = "celestech:" + fijas[i];
        }
        NOMBRES[OTRAS] = "otras";
        SECCION[OTRAS] = "celestech:otras";
        // Si estaba prendida desde el inicio, las anillas deben existir antes del primer cuadro.
        if (activa) reservar();
    }
}
