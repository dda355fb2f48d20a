package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Pantallas vivas dentro del mundo. Igual que una interfaz de inventario pero dibujada al revés:
 * en vez de verse sobre la ventana, se ve <b>como una textura colgada de un bloque</b>.
 *
 * <p>Cada interfaz se dibuja en su propio objetivo de render a {@value #ESCALA} píxeles de textura
 * por píxel de interfaz (salvo que la pantalla pida otra escala), y esa textura se registra para que
 * el renderizador del bloque la use.</p>
 *
 * <p>Las interfaces avanzan con {@link PantallaEnMonitor#tickEnMonitor()}, una vez por tick de
 * juego, y se repintan según lo que ocupan en pantalla y el tiempo de CPU disponible.</p>
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class InterfazEnVivo {
    /** Píxeles de textura por píxel de interfaz. */
    private static final int ESCALA = 3;

    /** Intervalo mínimo de repintado por defecto. */
    private static final long REPINTAR_MS = 50;

    /** Cuánto sigue viva una mirilla tras dejar de pedirla; pasado esto se libera. */
    private static final long OLVIDAR_MS = 30_000;

    /** Tras este tiempo sin pedirla, la interfaz sigue avanzando pero ya no se repinta. */
    private static final long PEDIDA_MS = 400;

    /** Pasadas por fotograma como máximo con el refresco adaptativo apagado. */
    private static final int POR_FOTOGRAMA = 3;

    /**
     * Tope de pasadas por fotograma con el refresco adaptativo. Tras la primera pasada, además, se
     * para antes de pasar de {@value #PRESUPUESTO_MS} ms de CPU.
     */
    private static final int MAX_POR_FOTOGRAMA = 4;
    private static final double PRESUPUESTO_MS = 1.0;

    /** Una mirilla abierta: la máquina, cómo construir su interfaz y dónde va su textura. */
    private static final class Entrada {
        final ControladorBE maquina;
        final Function<ControladorBE, PantallaEnMonitor> fabrica;
        final ResourceLocation id;
        @Nullable PantallaEnMonitor pantalla;
        @Nullable TextureTarget objetivo;
        boolean sinInterfaz;
        long pedida;
        long pintada;
        long tick = -1;
        long intervaloMin;
        int escala = ESCALA;
        boolean lista;
        float pixeles = Float.MAX_VALUE;
        float atraso;   // espera relativa a su plazo, para dar el turno al más atrasado
        double costeMs = PRESUPUESTO_MS; // media móvil de lo que cuestan sus pasadas

        Entrada(ControladorBE maquina, Function<ControladorBE, PantallaEnMonitor> fabrica,
                ResourceLocation id) {
            this.maquina = maquina;
            this.fabrica = fabrica;
            this.id = id;
        }

        void crear(Minecraft mc) {
            pantalla = fabrica.apply(maquina);
            if (pantalla == null) {
                // Once flagged, this entry is never built again. textura keeps returning null for
                // it, but it is still freed once it is forgotten.
                sinInterfaz = true; // la máquina no tiene interfaz
                return;
            }
            // Las pantallas finas se preparan una sola vez, antes de la primera pasada.
            if (pantalla instanceof PantallaFina<?> fina) {
                fina.asegurarInicio();
                fina.quitarAjenosDelMonitor();
            }
            if (pantalla.escalaMonitor() > 0) escala = pantalla.escalaMonitor();
            // The texture size is fixed at creation, so a later change in escala has no effect
            // until the entry is rebuilt.
            objetivo = new TextureTarget(pantalla.anchoEnMonitor() * escala,
                    pantalla.altoEnMonitor() * escala, true, Minecraft.ON_OSX);
            objetivo.setClearColor(0, 0, 0, 1);
            mc.getTextureManager().register(id, new TexturaDeObjetivo(objetivo));
            // The TextureTarget constructor leaves its own framebuffer bound, so rebind the main
            // one.
            mc.getMainRenderTarget().bindWrite(true);
        }
    }

    /** Por controlador puede haber varias superficies vivas a la vez (la del monitor y un extra). */
    private record Clave(ControladorBE maquina, String nombre) {}

    private static final Map<Object, Entrada> ENTRADAS = new HashMap<>();
    private static int contador;

    private InterfazEnVivo() {}

    /**
     * Pide una textura para el controlador. Se llama desde el renderizador del bloque, así que
     * {@code null} es lo normal hasta la primera pasada.
     */
    @Nullable
    public static <T extends ControladorBE> ResourceLocation textura(T maquina,
            Function<T, PantallaEnMonitor> fabrica) {
        return textura(maquina, fabrica, Float.MAX_VALUE);
    }

    /**
     * Pide la textura indicando cuántos píxeles ocupa en pantalla; cuanto menos ocupa, menos a
     * menudo se repinta con el refresco adaptativo.
     */
    @Nullable
    public static <T extends ControladorBE> ResourceLocation textura(T maquina,
            Function<T, PantallaEnMonitor> fabrica, float pixeles) {
        return textura(maquina, maquina, fabrica, pixeles);
    }

    /**
     * Otra superficie del controlador, identificada por {@code nombre}, con su propio intervalo
     * mínimo de repintado y escala 2 si aún no se ha creado.
     */
    @Nullable
    public static <T extends ControladorBE> ResourceLocation texturaExtra(T maquina, String nombre,
            Function<T, PantallaEnMonitor> fabrica, float pixeles, long intervaloMinMs) {
        ResourceLocation r = textura(maquina, new Clave(maquina, nombre), fabrica, pixeles);
        Entrada e = ENTRADAS.get(new Clave(maquina, nombre));
        if (e != null) {
            e.intervaloMin = intervaloMinMs;
            // Only applied before the target exists, since the resolution cannot change
            // afterwards.
            if (e.objetivo == null) e.escala = 2;
        }
        return r;
    }

    @Nullable
    private static <T extends ControladorBE> ResourceLocation textura(T maquina, Object clave,
            Function<T, PantallaEnMonitor> fabrica, float pixeles) {
        Entrada e = ENTRADAS.get(clave);
        if (e == null) {
            // Each key gets a unique texture id from a counter that always increases, so a freed
            // id is never reused by a new entry.
            e = new Entrada(maquina, (Function) fabrica, CelesTech.id("monitor/" + contador++));
            ENTRADAS.put(clave, e);
        }
        e.pedida = Util.getMillis();
        e.pixeles = pixeles;
        // Ids are only handed out after a successful first pass, so the renderer never samples an
        // empty target.
        return e.lista && !e.sinInterfaz ? e.id : null; // antes de la primera pasada no hay nada que mostrar
    }

    /**
     * Antes de cada fotograma: libera las mirillas olvidadas, avanza sus interfaces una vez por tick y
     * repinta las que toca.
     */
    @SubscribeEvent
    static void antesDelFotograma(RenderFrameEvent.Pre evento) {
        if (ENTRADAS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        long ahora = Util.getMillis();
        long tick = mc.level == null ? 0 : mc.level.getGameTime();
        float pt = evento.getPartialTick().getGameTimeDeltaPartialTick(false);
        int pintadas = 0;
        boolean adaptativo = Interruptores.refrescoAdaptativo;
        boolean rodaje = EstadoRodaje.calidadMaxima(); // grabando a máxima calidad, nadie se frena
        PENDIENTES.clear();
        var it = ENTRADAS.entrySet().iterator();
        while (it.hasNext()) {
            Entrada e = it.next().getValue();
            // Entries are freed when the level is gone, when the machine is removed, or when
            // nobody has asked for them for 30 s.
            if (mc.level == null || e.maquina.isRemoved() || ahora - e.pedida > OLVIDAR_MS) {
                liberar(mc, e);
                it.remove();
                continue;
            }
            if (e.sinInterfaz) continue;
            if (e.pantalla == null) e.crear(mc);
            if (e.pantalla == null) continue;
            // Several surfaces of the same machine share one interface only through separate
            // entries, and each entry ticks once per game tick, not once per frame.
            if (e.tick != tick) { // un solo tick por máquina aunque se miren varias superficies
                e.tick = tick;
                e.pantalla.tickEnMonitor();
            }
            // Between 0.4 s and 30 s after the last request, the interface keeps ticking and holds
            // its GPU memory, but is not repainted.
            if (ahora - e.pedida > PEDIDA_MS) continue; // vigilada sí, pero quieta

            if (rodaje) { // todas, en cada fotograma
                pintar(mc, e, pt);
                e.pintada = ahora;
                e.lista = true;
            } else if (!adaptativo) { // intervalo fijo y como mucho POR_FOTOGRAMA por fotograma
                long i = Math.max(minimo(e), e.intervaloMin);
                long dt = ahora - e.pintada;
                if (dt >= i) {
                    e.atraso = e.lista ? dt / (float) i : Float.MAX_VALUE;
                    PENDIENTES.add(e);
                }
            } else {
                long i = Math.max(intervalo(e), e.intervaloMin);
                long dt = ahora - e.pintada;
                if (!e.lista || dt >= i) { // la primera pasada siempre va
                    // Lateness relative to the interval: 1.0 means exactly due. Unpainted entries
                    // get MAX_VALUE so they go first.
                    e.atraso = e.lista ? dt / (float) i : Float.MAX_VALUE;
                    PENDIENTES.add(e);
                }
            }
        }
        if (!adaptativo && !PENDIENTES.isEmpty()) {
            PENDIENTES.sort((a, b) -> Float.compare(b.atraso, a.atraso));
            for (Entrada e : PENDIENTES) {
                if (pintadas >= POR_FOTOGRAMA) break;
                pintar(mc, e, pt); e.pintada = ahora; e.lista = true; pintadas++;
            }
        }
        if (adaptativo && !PENDIENTES.isEmpty()) {
            // Most overdue first.
            PENDIENTES.sort((a, b) -> Float.compare(b.atraso, a.atraso));
            double gastado = 0;
            for (Entrada e : PENDIENTES) {
                if (pintadas >= MAX_POR_FOTOGRAMA) break;
                // Siempre se pinta al menos una; después, no se pasa del presupuesto.
                if (pintadas > 0 && gastado + e.costeMs > PRESUPUESTO_MS) break;
                long t0 = System.nanoTime();
                pintar(mc, e, pt);
                double ms = (System.nanoTime() - t0) / 1_000_000.0;
                // Exponential average weighted 0.7 toward history, so a single spike only moves
                // the estimate by 30%.
                e.costeMs = 0.7 * e.costeMs + 0.3 * ms; // media móvil del coste de esta mirilla
                gastado += ms;
                e.pintada = ahora;
                e.lista = true;
                pintadas++;
            }
        }
    }

    /** Reutilizada entre fotogramas para no crear basura. */
    private static final List<Entrada> PENDIENTES = new ArrayList<>();

    /** Cada cuánto merece repintado una mirilla, según lo que pesa en pantalla. */
    private static long intervalo(Entrada e) {
        float r = e.pixeles / Math.max(1, e.pantalla.anchoEnMonitor());
        // r is the on-screen pixels per interface pixel of width. At half size or more it gets the
        // minimum interval; smaller screens get 100, 200 or 1000 ms.
        return r >= 0.50f ? minimo(e) : r >= 0.25f ? 100 : r >= 0.10f ? 200 : 1000;
    }

    /** Intervalo mínimo: {@link #REPINTAR_MS}, o menos si la pantalla pide uno más corto. */
    private static long minimo(Entrada e) {
        long pedido = e.pantalla == null ? 0 : e.pantalla.intervaloPreferidoMs();
        // A preferred interval can only shorten the default of 50 ms, never lengthen it.
        return pedido > 0 ? Math.min(REPINTAR_MS, pedido) : REPINTAR_MS;
    }

    /**
     * Con {@code -Dcelestech.banco} se registra cada 10 s la media de tiempo de pintado por tipo de
     * pantalla ({@code MONITOR ... media_ms ...}).
     */
    private static final boolean MEDIR = System.getProperty("celestech.banco") != null;
    private static final long INFORME_NS = 10_000_000_000L;
    /** Por tipo de pantalla: [nanosegundos acumulados, pasadas]. */
    private static final Map<String, long[]> TIEMPOS = new TreeMap<>();
    private static long ultimoInforme;

    private static void pintar(Minecraft mc, Entrada e, float pt) {
        // Without the property, only Medicion is updated and nothing is accumulated or logged.
        if (!MEDIR) { long medida = Medicion.empezar(0); pintarSinMedir(mc, e, pt); Medicion.acabar(0, medida); return; }
        long t0 = System.nanoTime();
        long medida = Medicion.empezar(0);
        pintarSinMedir(mc, e, pt);
        Medicion.acabar(0, medida);
        long t1 = System.nanoTime();
        long[] acumulado = TIEMPOS.computeIfAbsent(e.pantalla.getClass().getSimpleName(), k -> new long[2]);
        acumulado[0] += t1 - t0;
        acumulado[1]++;
        // Starts the timer on the first measured pass, so the first report comes one full period
        // later.
        if (ultimoInforme == 0) ultimoInforme = t1; // el primer informe sale tras un periodo completo
        if (t1 - ultimoInforme < INFORME_NS) return;
        ultimoInforme = t1;
        for (var t : TIEMPOS.entrySet()) {
            if (t.getValue()[1] == 0) continue; // sin pasadas desde el último informe
            CelesTech.LOGGER.info("MONITOR {} media_ms={} pintados={}", t.getKey(),
                    String.format(Locale.ROOT, "%.3f", t.getValue()[0] / 1e6 / t.getValue()[1]), t.getValue()[1]);
            t.getValue()[0] = 0;
            t.getValue()[1] = 0;
        }
    }

    private static void pintarSinMedir(Minecraft mc, Entrada e, float pt) {
        int w = e.pantalla.anchoEnMonitor();
        int h = e.pantalla.altoEnMonitor();

        // The projection is copied because the live matrix is replaced below and must be restored
        // exactly in finally.
        Matrix4f proyeccion = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting orden = RenderSystem.getVertexSorting();
        Matrix4fStack vista = RenderSystem.getModelViewStack();

        e.objetivo.clear(Minecraft.ON_OSX);
        e.objetivo.bindWrite(true); // a partir de aquí todo lo que se dibuje entra en la textura

        RenderSystem.setProjectionMatrix(new Matrix4f()
                .setOrtho(0, w, h, 0, 1000.0F, ClientHooks.getGuiFarPlane()), VertexSorting.ORTHOGRAPHIC_Z);
        vista.pushMatrix();
        // Same depth translation as the window GUI, so layered GUI drawing stays within the near
        // and far planes.
        vista.translation(0, 0, 10000.0F - ClientHooks.getGuiFarPlane());
        RenderSystem.applyModelViewMatrix();
        Lighting.setupFor3DItems();

        DibujoGui.empezarFueraDeVentana(e.escala, h); // dibujar a la escala de la textura

        try {
            GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            g.drawManaged(() -> e.pantalla.dibujarEnMonitor(g, pt));
            g.flush();
        } catch (RuntimeException ex) {
            // No dejar que una interfaz rota se lleve el fotograma por delante: se registra y se sigue.
            CelesTech.LOGGER.error("No se pudo dibujar una interfaz en su monitor", ex);
        } finally {
            DibujoGui.terminarFueraDeVentana();
            // A scissor left on by the interface would otherwise clip the rest of the frame.
            RenderSystem.disableScissor();
            vista.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(proyeccion, orden);
            mc.getMainRenderTarget().bindWrite(true); // volver a la principal para el resto del frame
        }
    }

    /** Libera el buffer del objetivo. Que se quede colgado solo llena la VRAM, así que hay que tirarlo. */
    private static void liberar(Minecraft mc, Entrada e) {
        // Entries that were never created, or had no interface, hold no GPU resources.
        if (e.objetivo == null) return;
        // Unregister first, so the texture manager cannot hand out an id whose buffers are gone.
        mc.getTextureManager().release(e.id);
        e.objetivo.destroyBuffers();
    }

    /**
     * La textura por debajo: el objetivo tal cual lo deja la GPU, para poder meterlo en un
     * registro normal de texturas.
     */
    private static final class TexturaDeObjetivo extends AbstractTexture {
        private final RenderTarget objetivo;

        TexturaDeObjetivo(RenderTarget objetivo) {
            this.objetivo = objetivo;
        }

        @Override
        public int getId() {
            // Returns the target's colour attachment, so the block renderer samples exactly what
            // was last painted.
            return objetivo.getColorTextureId();
        }

        @Override
        public void setFilter(boolean blur, boolean mipmap) {
            // Siempre con filtrado lineal y sin mipmaps.
            super.setFilter(true, false);
        }

        @Override
        public void load(ResourceManager recursos) {
            // Nada: los píxeles ya están en la tarjeta.
        }

        @Override
        public void releaseId() {
            // El dueño es el objetivo, que lo borra en liberar(). Borrarlo aquí se lo cargaría
            // también al registro.
        }
    }
}
