package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.camara.VistaMaquina;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Detalle de los planetas a varios niveles de resolución. Cada nivel se
 * genera <b>teselado</b>: el disco se divide en una rejilla, y cada tesela sale
 * del mismo {@link GeneradorPlaneta} que ya usa la esfera procesal. Las teselas
 * se guardan en una caché en disco y se suben a la GPU de una en una.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class Detalle {

    /**
     * nivelMaximo is the highest index into LADOS that the body may ask for.
     */
    public enum Cuerpo {
        JUPITER(GeneradorPlaneta.Planeta.JUPITER, 2),
        SATURNO(GeneradorPlaneta.Planeta.SATURNO, 2),
        MARTE(GeneradorPlaneta.Planeta.MARTE, 2),
        VENUS(GeneradorPlaneta.Planeta.VENUS, 2),
        LUNA(GeneradorPlaneta.Planeta.LUNA, 3);

        final GeneradorPlaneta.Planeta planeta;
        final String nombre;
        final int nivelMaximo;

        Cuerpo(GeneradorPlaneta.Planeta planeta, int nivelMaximo) {
            this.planeta = planeta;
            this.nombre = name().toLowerCase(Locale.ROOT);
            this.nivelMaximo = nivelMaximo;
        }

        public float radio() { return planeta.radio; }

        public int variante(float fase) { return planeta.variante(fase); }

        public int variantes() { return planeta.variantes; }
    }

    /**
     * Una tesela del disco que el dibujador debe pintar encima de la esfera.
     * dx,dy es su centro en el disco (-1..1) y escala su tamaño en él.
     *
     * @param clave de la textura, o {@code null} para el disco sin detalle
     */
    public record Capa(@Nullable TexturasCielo.Clave clave,
                       float peso, float dx, float dy, float escala) {}

    /** Una sola capa para todo el disco, sin detalle. */
    private static final List<Capa> BASE =
            List.of(new Capa(null, 1f, 0f, 0f, 1f));

    /** Lado del disco, en píxeles, de cada nivel. */
    static final int[] LADOS = {512, 1024, 2048, 4096};

    /** Lado máximo de una textura; los niveles mayores se parten en teselas. */
    private static final int LADO_TESELA = 2048;

    /**
     * Levels up to 2048 px are one tile, and 4096 px becomes a 2 x 2 grid.
     */
    private static int teselas(int nivel) { return Math.max(1, LADOS[nivel] / LADO_TESELA); }

    /**
     * This gives at most 2048 px per texture, so level 3 tiles are 2048 px each.
     */
    private static int ladoTextura(int nivel) { return Math.min(LADOS[nivel], LADO_TESELA); }

    /**
     * El diámetro proyectado a partir del cual se pasa al nivel k: el primero
     * a 45 px, los demás al 90% del lado del nivel anterior según el radio.
     */
    private static float umbral(Cuerpo c, int k) {
        // Level 0 starts at a fixed 45 px. For k of 1 or more, the threshold is 90% of the
        // previous level's side scaled by the radius. For example, radio 0.5 at k = 1 gives 0.9 *
        // 0.5 * 512 = 230.4 px.
        return k == 0 ? 45f : 0.90f * c.radio() * LADOS[k - 1];
    }

    /** Presupuesto de la GPU. Si no cabe, se expulsa al más antiguo que no
     * esté en uso. */
    private static final long TOPE_BYTES =
            Long.getLong("celestech.detalleCieloMb", 192) * 1024L * 1024L;

    private static final int VERSION_CACHE = 6;

    /** Marca de "ninguna tesela": se pinta el disco sin detalle. */
    private static final long NINGUNA = -1L;

    /** Un nivel subido a la GPU: sus teselas y lo que ocupan. */
    private static final class Nivel {
        final ResourceLocation[] ids;
        final long bytes;
        /**
         * Starts at creation, so a fresh level has a full 20 s before it can expire.
         */
        long ultimoUso = System.nanoTime();

        Nivel(ResourceLocation[] ids, long bytes) { this.ids = ids; this.bytes = bytes; }
    }

    /**
     * The epoch records which epoch the job was asked in, so a result from before liberarTodo can
     * be told apart.
     */
    private record Pendiente(int nivel, int epoca,
                             CompletableFuture<NativeImage[]> trabajo) {}

    private static final class Entrada {
        final Nivel[] niveles = new Nivel[LADOS.length];
        /** Tras un fallo, no se vuelve a pedir el nivel hasta este instante. */
        final long[] noAntesDe = new long[LADOS.length];
        /** El nivel que pide el zoom actual, con histéresis entre el pedir y
         * el soltar para no parpadear. */
        int deseado = -1;
        Pendiente pendiente;
        NativeImage[] subiendo;
        ResourceLocation[] subidas;
        int nivelSubiendo, siguiente, epocaSubiendo;
    }

    /**
     * Lo que se recuerda de cada planeta entre un fotograma y otro, para el
     * fundido entre niveles.
     */
    private static final class Estado {
        /** Lo que se dibuja ahora y lo que se funde por debajo. */
        long dibujada = NINGUNA, anterior = NINGUNA;
        /**
         * The nanoTime at which dibujada last changed. The fade is measured from it.
         */
        long cambio;
    }

    private static final Map<Integer, Entrada> ENTRADAS = new HashMap<>();
    private static final Map<Cuerpo, Estado> ESTADOS = new EnumMap<>(Cuerpo.class);

    /** Una generación de una época anterior deja de valer. */
    private static volatile int epoca;
    /** Con un pack de shaders activo los píxeles se convierten con pixelPack. */
    private static boolean modoPack;
    private static boolean forzada;
    private static long sinCamaraDesde;
    /** Teselas subidas a la GPU en este fotograma. */
    private static int subidasEnEsteFotograma;
    /** Niveles completos subidos en esta sesión. */
    private static int generados;

    /** Un hilo solo, y {@code MIN_PRIORITY}. */
    private static final ExecutorService DIRECTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread h = new Thread(r, "celestech-detalle-cielo");
                // A daemon thread does not keep the JVM alive at exit.
                h.setDaemon(true);
                h.setPriority(Thread.MIN_PRIORITY);
                return h;
            });
    /** Dos hilos de baja prioridad para calcular las filas de una tesela. */
    private static final ForkJoinPool FILAS = new ForkJoinPool(2, pool -> {
        ForkJoinWorkerThread h =
                ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
        h.setName("celestech-detalle-filas-" + h.getPoolIndex());
        h.setPriority(Thread.MIN_PRIORITY);
        return h;
    }, null, false);

    private Detalle() {}

    /**
     * Las capas que hay que pintar encima del globo.
     *
     * @param diametroPx lo que mide el disco en la pantalla, en píxeles; decide
     *     el nivel de detalle
     * @param enVista solo se piden niveles nuevos si el planeta está a la vista
     */
    public static List<Capa> capas(Cuerpo c, int variante,
                                   float diametroPx, boolean enVista) {
        // Without the machine camera, or forcing for the visual test, only the bare disc is
        // returned and nothing is asked for.
        if (!forzada && !VistaMaquina.activa()) {
            return BASE;
        }
        sincronizarPack();
        long ahora = System.nanoTime();
        // This key only stays unique while variants stay below 64, so the clamp also keeps it
        // inside that range. JUPITER variant 3 gives 3, and SATURNO variant 3 gives 67.
        int clave = c.ordinal() * 64 + Mth.clamp(variante, 0, c.variantes() - 1);
        Entrada e = ENTRADAS.computeIfAbsent(clave, clv -> new Entrada());
        Estado st = ESTADOS.computeIfAbsent(c, cu -> new Estado());

        sondear(c, clave, e, ahora);

        // Qué nivel pide el zoom. Subir tiene su umbral, bajar uno inferior
        // para no ir y venir en la raya.
        int ultimo = c.nivelMaximo;
        int d = e.deseado;
        while (d + 1 <= ultimo && diametroPx > umbral(c, d + 1)) d++;
        while (d >= 0 && diametroPx < umbral(c, d) * 0.7f) d--;
        e.deseado = d;

        // Se pide el nivel deseado si falta; si ya está, se adelanta el
        // siguiente cuando el disco se acerca a su umbral.
        if (enVista) {
            // The level the zoom wants comes first. The next level is only fetched ahead once the
            // wanted one is loaded and the disc is past 75% of the next threshold.
            if (d >= 0 && e.niveles[d] == null) {
                pedir(c, clave, e, d, ahora);
            } else if (d + 1 <= ultimo
                    && diametroPx > umbral(c, d + 1) * 0.75f
                    && e.niveles[d + 1] == null) {
                pedir(c, clave, e, d + 1, ahora);
            }
        }

        // Lo que toca pintar ahora: el más fino que ya exista.
        long objetivo = NINGUNA;
        if (d >= 0) {
            int k = d;
            while (k >= 0 && e.niveles[k] == null) k--;
            // The identifier packs body, variant, level and tile as (clave * 8 + k) * 16 + tile,
            // and here the tile is 0. For example, LUNA (ordinal 4) with variant 1 at level 3
            // gives clave 257 and id (257 * 8 + 3) * 16 = 32944. If no level from d down to 0
            // exists yet, the current drawing is kept rather than dropping to the bare disc.
            objetivo = k >= 0 ? (clave * 8L + k) * 16L : st.dibujada;
        }
        if (objetivo != st.dibujada) {
            st.anterior = st.dibujada;
            st.dibujada = objetivo;
            st.cambio = ahora;
        }

        // Lo nuevo se funde sobre lo anterior en 0.45 s.
        float t = Mth.clamp((ahora - st.cambio) / 0.45e9f, 0f, 1f);
        // A smoothstep curve, 3t² - 2t³, makes the fade start and end gently. It still runs from 0
        // to 1.
        t = t * t * (3f - 2f * t);
        if (t >= 1f || st.anterior == st.dibujada) {
            return capasDe(st.dibujada, 1f);
        }
        List<Capa> r = new ArrayList<>(capasDe(st.anterior, 1f - t));
        r.addAll(capasDe(st.dibujada, t));
        return r;
    }

    private static List<Capa> capasDe(long base, float peso) {
        if (base == NINGUNA) {
            return List.of(new Capa(null, peso, 0, 0, 1));
        }
        // This recovers the level from the base id, which then sets the grid size.
        int n = teselas((int) (base / 16 % 8));
        var r = new ArrayList<Capa>(n * n);
        for (int t = 0; t < n * n; t++) {
            int tx = t % n;
            int ty = t / n;
            // Centro y escala de la tesela dentro del disco (-1..1).
            r.add(new Capa(new TexturasCielo.Clave(TexturasCielo.Textura.DETALLE, base + t), peso,
                    -1f + (2f * tx + 1f) / n, -1f + (2f * ty + 1f) / n, 1f / n));
        }
        return r;
    }

    /** Identificador = (clave * 8 + nivel) * 16 + tesela. */
    @Nullable
    static ResourceLocation id(long identificador) {
        // This reverses the packing of (clave * 8 + nivel) * 16 + tesela. Any part that is out of
        // range or not loaded gives null.
        int tesela = (int) (identificador % 16);
        long resto = identificador / 16;
        int nivel = (int) (resto % 8);
        Entrada e = ENTRADAS.get((int) (resto / 8));
        if (e == null || nivel >= e.niveles.length
                || e.niveles[nivel] == null
                || tesela >= e.niveles[nivel].ids.length) {
            return null;
        }
        // Looking up a level refreshes its use time, which protects it from the 20 s expiry and
        // from eviction.
        e.niveles[nivel].ultimoUso = System.nanoTime();
        return e.niveles[nivel].ids[tesela];
    }

    private static void pedir(Cuerpo c, int clave, Entrada e, int nivel, long ahora) {
        // Only one job per entry is in flight or uploading at a time. After a failure, that level
        // is not asked for again before noAntesDe.
        if (e.pendiente != null || e.subiendo != null || ahora < e.noAntesDe[nivel]) {
            return;
        }
        // The mode and epoch are captured now, so the worker compares against the values in force
        // when the job was asked for.
        boolean pack = modoPack;
        int ep = epoca;
        Path carpeta = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("celestech_cache").resolve("cielo");
        // The variant is recovered from the key, which is ordinal * 64 + variant.
        int variante = clave % 64;
        e.pendiente = new Pendiente(nivel, ep, CompletableFuture.supplyAsync(
                () -> generar(c, variante, nivel, pack, ep, carpeta), DIRECTOR));
    }

    /**
     * Recoge el trabajo terminado y sube a la GPU una tesela por fotograma.
     */
    private static void sondear(Cuerpo c, int clave, Entrada e, long ahora) {
        Pendiente p = e.pendiente;
        if (p != null && p.trabajo().isDone()) {
            e.pendiente = null;
            if (p.trabajo().isCompletedExceptionally()) {
                try { p.trabajo().join(); }
                catch (RuntimeException ex) {
                    CelesTech.LOGGER.warn(
                            "No se pudo calcular el detalle del cielo {} {} ({} px)",
                            c.nombre, clave % 64, LADOS[p.nivel()], ex);
                }
                // No se reintenta hasta dentro de 30 s.
                e.noAntesDe[p.nivel()] = ahora + 30_000_000_000L;
            } else {
                NativeImage[] imagenes = p.trabajo().join();
                // A null result means generar saw the epoch change. A non-null result from an old
                // epoch is closed so its native memory is freed.
                if (imagenes == null || p.epoca() != epoca) {
                    // Generada en una época anterior: se suelta
                    if (imagenes != null) for (NativeImage i : imagenes) i.close();
                } else {
                    e.subiendo = imagenes;
                    e.subidas = new ResourceLocation[imagenes.length];
                    e.nivelSubiendo = p.nivel();
                    e.siguiente = 0;
                    e.epocaSubiendo = p.epoca();
                }
            }
        }

        // Una sola tesela por fotograma, para no parar el dibujo con la subida.
        if (e.subiendo != null && subidasEnEsteFotograma < 1) {
            // If the epoch changed during the upload, the tiles not yet uploaded are closed. Tiles
            // already registered from this batch are not released here.
            if (e.epocaSubiendo != epoca) {
                // Ya no es lo que toca: se suelta sin pintarlo
                for (int i = e.siguiente; i < e.subiendo.length; i++) e.subiendo[i].close();
                e.subiendo = null;
                e.subidas = null;
                return;
            }
            int t = e.siguiente++;
            subidasEnEsteFotograma++;
            NativeImage img = e.subiendo[t];
            DynamicTexture tex = new DynamicTexture(img);
            // Filtro lineal, sin mipmaps.
            tex.setFilter(true, false);
            tex.bind();
            // Las teselas no se repiten: se sujetan al borde.
            GlStateManager._texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
            ResourceLocation id = CelesTech.id("cielo/detalle_" + c.nombre + "_"
                    + clave % 64 + "_" + LADOS[e.nivelSubiendo] + "_" + t);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            img.close();
            e.subidas[t] = id;
            if (e.siguiente >= e.subiendo.length) {
                // 4 bytes por píxel y por tesela
                long lado = ladoTextura(e.nivelSubiendo);
                e.niveles[e.nivelSubiendo] =
                        new Nivel(e.subidas, 4L * lado * lado * e.subiendo.length);
                e.subiendo = null;
                e.subidas = null;
                generados++;
            }
            return;
        }
    }

    /**
     * Libera lo caducado y lo que sobrepasa el presupuesto antes de dibujar.
     */
    @SubscribeEvent
    static void fotograma(RenderFrameEvent.Pre ev) {
        subidasEnEsteFotograma = 0;
        // With nothing loaded there is nothing to expire, and the per-frame upload counter has
        // already been reset.
        if (ENTRADAS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a world, everything is released.
        if (mc.level == null) {
            liberarTodo();
            return;
        }
        sincronizarPack();
        long ahora = System.nanoTime();

        if (!forzada && !VistaMaquina.activa()) {
            // Zero means the camera is active. The first frame without the camera stores the time.
            if (sinCamaraDesde == 0L) sinCamaraDesde = ahora;
            if (ahora - sinCamaraDesde > 3_000_000_000L) {
                // Más de 3 s sin cámara: se suelta todo
                liberarTodo();
                return;
            }
        } else {
            sinCamaraDesde = 0L;
        }

        // Caduca el nivel que no se dibuja ni se ha usado en 20 s.
        long total = 0;
        for (var par : ENTRADAS.entrySet()) {
            Entrada e = par.getValue();
            for (int k = 0; k < e.niveles.length; k++) {
                Nivel nvl = e.niveles[k];
                if (nvl == null) continue;
                // A level counts as in use when a body draws or fades its tile-0 id, which is the
                // base id that capasDe expands.
                if (!enUso((long) par.getKey() * 8 * 16 + k * 16L)
                        && ahora - nvl.ultimoUso > 20_000_000_000L) {
                    soltar(e, k);
                } else {
                    total += nvl.bytes;
                }
            }
        }

        // The least recently used level that is neither drawn nor fading out is evicted first. If
        // everything left is on screen, the loop breaks and the total may stay above TOPE_BYTES.
        while (total > TOPE_BYTES) {
            Entrada peorE = null;
            int peorK = -1;
            long peor = Long.MAX_VALUE;
            for (var par : ENTRADAS.entrySet()) {
                Entrada e = par.getValue();
                for (int k = 0; k < e.niveles.length; k++) {
                    if (e.niveles[k] == null) continue;
                    long id = (long) par.getKey() * 8 * 16 + k * 16L;
                    if (!enUso(id) && e.niveles[k].ultimoUso < peor) {
                        peor = e.niveles[k].ultimoUso;
                        peorE = e;
                        peorK = k;
                    }
                }
            }
            if (peorE == null) break; // todo en pantalla: no sobra nada
            total -= peorE.niveles[peorK].bytes;
            soltar(peorE, peorK);
        }
    }

    private static boolean enUso(long identificador) {
        for (Estado st : ESTADOS.values()) {
            if (st.dibujada == identificador || st.anterior == identificador) {
                return true;
            }
        }
        return false;
    }

    private static void soltar(Entrada e, int k) {
        for (ResourceLocation id : e.niveles[k].ids) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        e.niveles[k] = null;
    }

    /** Al cambiar de pack las imágenes no sirven */
    private static void sincronizarPack() {
        boolean pack = CompatShaders.packActivo();
        // Images made for the other mode hold converted pixels that no longer fit, so everything
        // is dropped and the epoch is bumped.
        if (pack != modoPack) {
            liberarTodo();
            modoPack = pack;
        }
    }

    public static void liberarTodo() {
        // Bumping the epoch makes any job still running or being uploaded discard its images. The
        // pedir, generar and sondear calls all compare against this value.
        epoca++;
        for (Entrada e : ENTRADAS.values()) {
            for (int k = 0; k < e.niveles.length; k++) {
                if (e.niveles[k] != null) soltar(e, k);
            }
            if (e.pendiente != null) {
                // Lo que aún se calcula se suelta en cuanto termine
                e.pendiente.trabajo().thenAccept(imagenes -> {
                    if (imagenes != null) for (NativeImage i : imagenes) i.close();
                });
            }
            if (e.subiendo != null) {
                for (int i = e.siguiente; i < e.subiendo.length; i++) e.subiendo[i].close();
                for (ResourceLocation id : e.subidas) {
                    if (id != null) {
                        Minecraft.getInstance().getTextureManager().release(id);
                    }
                }
            }
        }
        ENTRADAS.clear();
        ESTADOS.clear();
        sinCamaraDesde = 0L;
    }

    /** Para la prueba visual: ver el disco sin montar la cámara */
    public static void forzarCamara(boolean si) {
        forzada = si;
    }

    /** [0] teselas en memoria, [1] bytes en la GPU, [2] niveles completos
     * subidos en esta sesión. */
    public static long[] estado() {
        long n = 0;
        long bytes = 0;
        for (Entrada e : ENTRADAS.values()) {
            for (Nivel nivel : e.niveles) {
                if (nivel == null) continue;
                n += nivel.ids.length;
                bytes += nivel.bytes;
            }
        }
        return new long[]{n, bytes, generados};
    }

    /**
     * Genera las teselas de un nivel, o las lee de la caché si ya están.
     * Devuelve {@code null} si la época cambia mientras se calcula.
     */
    @Nullable
    private static NativeImage[] generar(Cuerpo c, int variante, int nivel,
                                         boolean pack, int ep, Path carpeta) {
        int n = teselas(nivel);
        int lado = ladoTextura(nivel);
        NativeImage[] r = new NativeImage[n * n];
        for (int t = 0; t < n * n; t++) {
            long inicio = System.nanoTime();
            int tx = t % n, ty = t / n;
            Path ruta = carpeta.resolve(c.nombre + "_" + variante
                    + "_" + LADOS[nivel] + "_t" + t + "_v" + VERSION_CACHE + ".png");
            NativeImage img = leer(ruta, lado);
            final boolean deCache = img != null;
            if (img == null) {
                img = new NativeImage(lado, lado, false);
                NativeImage destino = img;
                // Las filas se calculan en paralelo, y hay que esperarlas
                // (.get()) antes de seguir con la imagen.
                try {
                    // get() waits for every row, and it wraps any failure so the catch below
                    // handles it.
                    FILAS.submit(() -> IntStream.range(0, lado).parallel().forEach(y -> {
                        // Each row checks the epoch, so a discarded job stops cheaply. The image
                        // is then thrown away after get() returns.
                        if (ep != epoca) return;
                        float[] fila = new float[lado * 3];
                        GeneradorPlaneta.fila(c.planeta, variante, lado, y,
                                fila, n, tx, ty);
                        for (int x = 0; x < lado; x++) {
                            destino.setPixelRGBA(x, y, TexturasCielo.pixelNormal(
                                    Mth.clamp(fila[x * 3], 0f, 1f),
                                    Mth.clamp(fila[x * 3 + 1], 0f, 1f),
                                    Mth.clamp(fila[x * 3 + 2], 0f, 1f),
                                    x, y));
                        }
                    })).get();
                } catch (Exception ex) {
                    img.close();
                    // The tiles already finished for this level are closed as well, so a failure
                    // leaves no native images behind.
                    for (int i = 0; i < t; i++) r[i].close();
                    throw new IllegalStateException(
                            "No se pudo calcular " + ruta.getFileName(), ex);
                }
                if (ep != epoca) {
                    // La carga se descartó mientras se calculaba
                    img.close();
                    for (int i = 0; i < t; i++) r[i].close();
                    return null;
                }
                // The cache is written before the shader-pack conversion, so files on disk always
                // hold normal pixels whichever mode read them.
                escribir(ruta, img);
            }
            // This runs on cached and freshly calculated tiles alike, because the pack mode is not
            // part of the file name.
            if (pack) {
                // Con pack de shaders cada píxel se convierte con pixelPack.
                NativeImage origen = img;
                FILAS.submit(() -> IntStream.range(0, lado).parallel().forEach(y -> {
                    for (int x = 0; x < lado; x++) {
                        int p = origen.getPixelRGBA(x, y);
                        origen.setPixelRGBA(x, y, TexturasCielo.pixelPack(
                                (p & 0xFF) / 255f, (p >> 8 & 0xFF) / 255f,
                                (p >> 16 & 0xFF) / 255f, x, y));
                    }
                })).join();
            }
            r[t] = img;
            CelesTech.LOGGER.info("Detalle del cielo: {} (fase {}) a {} px, "
                            + "tesela {}/{} {} en {} ms",
                    c.nombre, variante, LADOS[nivel], t + 1, n * n,
                    deCache ? "leída de la caché" : "calculada",
                    (System.nanoTime() - inicio) / 1_000_000);
        }
        return r;
    }

    @Nullable
    private static NativeImage leer(Path ruta, int lado) {
        if (!Files.isRegularFile(ruta)) return null;
        try (InputStream in = Files.newInputStream(ruta)) {
            NativeImage img = NativeImage.read(in);
            // A file of the wrong size is treated as a cache miss and recalculated.
            if (img.getWidth() != lado || img.getHeight() != lado) {
                img.close();
                return null;
            }
            return img;
        } catch (IOException | RuntimeException ex) {
            CelesTech.LOGGER.warn("Caché del cielo ilegible, se vuelve a calcular: {}", ruta, ex);
        }
        return null;
    }

    private static void escribir(Path ruta, NativeImage img) {
        // Se escribe a un temporal y se mueve, para no dejar una caché a medias.
        try {
            Files.createDirectories(ruta.getParent());
            // The temporary file sits beside the target so the move stays in the same directory.
            Path temporal = ruta.resolveSibling(ruta.getFileName() + ".tmp");
            img.writeToFile(temporal);
            Files.move(temporal, ruta, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ex) {
            // Sin caché se vuelve a calcular la próxima vez, nada más
            CelesTech.LOGGER.warn("No se pudo guardar la caché del cielo {}", ruta, ex);
        }
    }
}
