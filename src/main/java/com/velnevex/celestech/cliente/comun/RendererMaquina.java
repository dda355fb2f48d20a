package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.cliente.comun.sodium.CompatSodium;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.cliente.medicion.PerfilMovimiento;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.multibloque.BloqueMiembro;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Base del renderizado de las máquinas (multibloque) con GeckoLib.
 *
 * <p>Los huesos cuyo nombre termina en {@code _brillo} son partes emisivas:
 * llevan su propia luz según el programa de luces de la máquina. El hueso
 * {@code monitor_pantalla_brillo} (o {@code holograma}) delimita la pantalla
 * en la que se dibuja el monitor en vivo tras el modelo.
 */
public abstract class RendererMaquina<T extends ControladorBE & GeoBlockEntity>
        extends GeoBlockRenderer<T> {

    private static final String HUESO_PANTALLA = "monitor_pantalla_brillo";
    private static final String HUESO_HOLOGRAMA = "holograma";
    private static final String HUESO_LENTE = "proyector_brillo";

    /** Pose del hueso de la pantalla en esta pasada, si el modelo lo tiene. */
    @Nullable
    private Matrix4f posePantalla;

    /** La máquina que se está dibujando en esta pasada. */
    @Nullable
    private T actual;

    /** Pantalla secundaria de una máquina multipantalla. */
    private record Secundaria(String hueso, Matrix4f pose, Vector3f min, Vector3f max) {}

    /** Pantallas secundarias encontradas en esta pasada. */
    private final List<Secundaria> secundarias = new ArrayList<>();

    /** Contenidos de las pantallas secundarias por nombre de hueso, pedidos una sola vez. */
    private Map<String, ContenidoMonitor<T>> mapaSecundarias() {
        // The subclass map is asked for once per renderer and then kept, so pantallasSecundarias
        // must give the same bones every time.
        if (mapaSecundarias == null) mapaSecundarias = pantallasSecundarias();
        return mapaSecundarias;
    }

    @Nullable
    private Map<String, ContenidoMonitor<T>> mapaSecundarias;

    /** Si el hueso de la pantalla es un holograma en vez de una pantalla de verdad. */
    private boolean holograma;

    /** Centro del {@code proyector_brillo} transformado por su pose. */
    @Nullable
    private Vector3f lente;

    /** Caja de la pantalla en el espacio del hueso. */
    private final Vector3f min = new Vector3f(), max = new Vector3f();
    private boolean sombras;
    /** Segundos de animación de esta pasada. */
    private float tiempo;
    /** Brillo del hueso emisivo actual. */
    private float brilloActual = 1f;
    /** Color emisivo ARGB del hueso actual; {@code 0} si no emite. */
    private int emisivoActual;
    private static final boolean LUCES_A_TOPE =
            System.getProperty("celestech.lucesATope") != null;
    /** Segundos de montaje fijos (propiedad {@code celestech.montajeFijo}); negativo = sin fijar. */
    private static final float MONTAJE_FIJO = montajeFijo();

    private static float montajeFijo() {
        try {
            return Float.parseFloat(System.getProperty("celestech.montajeFijo", "-1"));
        } catch (NumberFormatException fijo) {
            return -1f;
        }
    }
    private LucesDatos.@Nullable Luz luzActual;
    /** Colores emisivos por material del hueso actual, si los tiene. */
    private @Nullable Map<String, Integer> coloresActuales;

    /** Cubos de un hueso que se dibujan después en aditivo. */
    private static final class Emisivo {
        final Matrix4f pose;
        final Matrix3f normal;
        GeoBone hueso; int color; int @Nullable [] cubos;
        Emisivo(Matrix4f pose, Matrix3f normal, GeoBone hueso, int color, int[] cubos) {
            this.pose = pose; this.normal = normal; this.hueso = hueso; this.color = color;
            this.cubos = cubos;
        }
        Matrix4f pose() { return pose; }
        Matrix3f normal() { return normal; }
        GeoBone hueso() { return hueso; }
        int color() { return color; }
        int @Nullable [] cubos() { return cubos; }
    }
    private final List<Emisivo> emisivos = new ArrayList<>();
    /** Cubos con luces pintadas de esta pasada. */
    private final List<Emisivo> lucesPintadas = new ArrayList<>();
    /** Halo de la luz del hueso actual, o {@code null} si no tiene. */
    private float @Nullable [] haloActual;
    /** Resplandores de la máquina; se vacían en cada pasada. */
    private final Resplandores resplandores = new Resplandores(1f);

    /** Piezas del montaje de esta pasada; {@code null} sin animación de montaje. */
    @Nullable
    private PiezasMontaje montaje;
    /** Segundos de la animación de montaje en esta pasada; {@code < 0} sin animación. */
    private float tConstruccion = -1f;
    private final List<Construccion.CuboHolograma> cubosHolograma = new ArrayList<>();
    private final List<Construccion.CajaHolograma> cajasHolograma = new ArrayList<>();
    /** Índices de las piezas cuya caja de holograma ya se anotó en esta pasada. */
    private final BitSet cajasApuntadas = new BitSet();

    /** Nanosegundos acumulados dentro de {@link #render}. */
    public static long nanosDibujo;
    private static final int CAT_MONITOR_MUNDO = Medicion.categoria("monitor_mundo");
    private static final int CAT_HALOS = Medicion.categoria("halos");
    private static final boolean SIN_GEOMETRIA =
            System.getProperty("celestech.sinGeometria") != null;

    /** Categoría de medición con el nombre de la clase. */
    private final int categoria =
            Medicion.categoria(getClass().getSimpleName().replace("Renderer", "").toLowerCase(Locale.ROOT));

    /** Datos de un hueso que no cambian entre pasadas, para no recalcularlos cada vez. */
    private static final class Ficha {
        final String nombre;
        final boolean brillo, plano, pantalla, lente, secundaria;
        final LucesDatos.@Nullable Luz luz;
        final float @Nullable [] halosMalla;
        final int @Nullable [] pintadas;
        @Nullable ProgramaLuces<?> programa;
        float @Nullable [] halo;
        /** Últimos colores calculados, para reutilizar {@link #colores} si no cambian. */
        int @Nullable [] coloresClave;
        @Nullable Map<String, Integer> colores;

        Ficha(String nombre, ResourceLocation geo, boolean secundaria) {
            this.nombre = nombre;
            this.brillo = nombre.endsWith("_brillo");
            this.plano = HUESO_HOLOGRAMA.equals(nombre);
            this.pantalla = HUESO_PANTALLA.equals(nombre);
            this.lente = HUESO_LENTE.equals(nombre);
            this.secundaria = secundaria;
            this.luz = brillo ? LucesDatos.de(geo, nombre) : null;
            this.halosMalla = brillo ? MallasMaquina.halos(geo, nombre) : null;
            this.pintadas = LucesDatos.pintadas(geo, nombre);
        }
    }

    /**
     * The map is keyed by bone identity, so a rebaked model with new GeoBone objects gets new
     * fichas and the old entries are left in place.
     */
    private final IdentityHashMap<GeoBone, Ficha> fichas = new IdentityHashMap<>();
    /**
     * The generation is static and volatile, so olvidarFichas from any thread invalidates every
     * renderer. Each renderer compares it with generacionVista at the start of a pass.
     */
    private static volatile int generacionFichas;
    private int generacionVista = -1;

    /** Invalida las fichas de todos los renderizadores. */
    public static void olvidarFichas() { generacionFichas++; }

    /**
     * The ficha captures geoActual at creation time, so callers only use it when geoActual is
     * non-null.
     */
    private Ficha ficha(GeoBone hueso) {
        Ficha f = fichas.get(hueso);
        if (f == null) {
            f = new Ficha(hueso.getName(), geoActual, mapaSecundarias().containsKey(hueso.getName()));
            fichas.put(hueso, f);
        }
        return f;
    }

    /** Huesos que dibuja el armazón del chunk en esta pasada. */
    private Set<String> huesosArmazon = Set.of();

    /** Emisivos reutilizados entre pasadas. */
    private final List<Emisivo> reservaEmisivos = new ArrayList<>();
    private int emisivosUsados;

    /** Emisivo con copia de la pose; reutiliza la reserva si {@code fichaHuesos} está activo. */
    private Emisivo emisivo(PoseStack.Pose pose, GeoBone hueso, int color, int @Nullable [] cubos) {
        // With fichaHuesos off every call allocates fresh copies. With it on, objects from the
        // reserve are overwritten, so an Emisivo from an earlier pass must not be kept past that
        // pass.
        if (!Interruptores.fichaHuesos)
            return new Emisivo(new Matrix4f(pose.pose()), new Matrix3f(pose.normal()), hueso, color, cubos);
        // The reserve only grows. emisivosUsados is reset to 0 in dibujar, and later entries are
        // reused in order.
        if (emisivosUsados == reservaEmisivos.size())
            reservaEmisivos.add(new Emisivo(new Matrix4f(), new Matrix3f(), hueso, 0, null));
        Emisivo e = reservaEmisivos.get(emisivosUsados++);
        // The pose and normal are copied because the PoseStack entry changes as soon as the bone
        // is done.
        e.pose.set(pose.pose()); e.normal.set(pose.normal());
        e.hueso = hueso; e.color = color; e.cubos = cubos;
        return e;
    }

    protected RendererMaquina(GeoModel<T> modelo) {
        super(modelo);
    }

    /** Monitores secundarios de máquinas multipantalla, por nombre de hueso. */
    protected Map<String, ContenidoMonitor<T>> pantallasSecundarias() {
        return Map.of();
    }

    /** Contenido del monitor principal, o {@code null} si no tiene. */
    @Nullable
    protected ContenidoMonitor<T> contenidoMonitor() {
        return null;
    }

    @Nullable
    protected PantallaEnMonitor pantallaEnMonitor(T maquina) {
        return null;
    }

    /** Inversa de la pose con la que entra la máquina, para el perfilador de movimiento. */
    private final Matrix4f baseInversaPerfil = new Matrix4f();

    /** Programa de luces de la máquina; {@code null} = luces fijas. */
    @Nullable
    protected ProgramaLuces<T> programaLuces() {
        return null;
    }

    /** Aviso de cada hueso dibujado con su pose. */
    protected void huesoDibujado(GeoBone hueso, Matrix4f pose) {
    }

    /** Centro de los cubos del hueso transformado por la pose. */
    protected static Vector3f centro(GeoBone hueso, Matrix4f pose) {
        Vector3f lo = new Vector3f(), hi = new Vector3f(), suma = new Vector3f();
        for (GeoCube cubo : hueso.getCubes()) {
            limites(cubo, lo, hi);
            suma.add(lo).add(hi);
        }
        // The average of the centres: the sum holds lo+hi for each cube, so it is scaled by 0.5/n.
        // A bone with no cubes divides by zero and gives NaN.
        return pose.transformPosition(suma.mul(0.5f / hueso.getCubes().size()));
    }

    /** Tinte RGB de la luz del hueso. */
    protected int tinteLuz(String hueso, T maquina) {
        return 0x00FFFFFF;
    }

    /** {@code true} si la máquina se dibuja siempre al menos en el nivel de detalle 1. */
    protected boolean ligera(T maquina) {
        return false;
    }

    // Umbrales (bloques) de los niveles de detalle 1, 2 y 3.
    private static final double[] DISTANCIAS_LOD = {32, 56, 96};
    private static final double MALLAS_LEJOS = 12;
    public static boolean simplificada;

    public static final int NIVEL_PESTANA = 1;
    /** Margen (bloques) antes de bajar de nivel de detalle. */
    private static final double HISTERESIS_LOD = 2;

    protected boolean mallasDeLejos() {
        return false;
    }

    protected boolean cullMallas() {
        return true;
    }

    /** Distancia (bloques) a partir de la cual se usan las mallas de lejos. */
    protected double distanciaMallasLejos() {
        return MALLAS_LEJOS;
    }

    private final Map<ControladorBE, int[]> nivelPrevio = new MapaDeMaquinas<>();
    /** Nivel de detalle de la máquina en esta pasada. */
    private int nivelAhora;

    protected int nivelDetalle(T maquina) {
        if (simplificada) return 1;
        int minimo = ligera(maquina) ? 1 : 0;
        if (!Interruptores.lodMaquinas || EstadoRodaje.calidadMaxima()) return minimo;
        Minecraft mc = Minecraft.getInstance();
        double escala = escalaLod(mc);
        double d = Math.sqrt(maquina.cajaDibujo().distanceToSqr(
                mc.gameRenderer.getMainCamera().getPosition()));
        int bruto = 0;
        // bruto counts the thresholds passed: beyond 32, 56 and 96 blocks (times the scale) it
        // ends up 1, 2 or 3.
        for (double umbral : DISTANCIAS_LOD) if (d > umbral * escala) bruto++;
        // Histéresis: se mantiene el nivel previo hasta acercarse el margen por debajo de su umbral.
        int[] previo = nivelPrevio.computeIfAbsent(maquina, k -> new int[]{0});
        // Histéresis: a level is only left when the camera comes more than HISTERESIS_LOD blocks
        // inside that level's threshold, so a machine sitting on a boundary doesn't flicker
        // between two levels. previo[0] - 1 is never negative here because bruto < previo[0]
        // implies previo[0] >= 1.
        if (bruto < previo[0] && d > DISTANCIAS_LOD[previo[0] - 1] * escala - HISTERESIS_LOD)
            bruto = previo[0];
        // The stored level is the raw distance level, before the lower bound from ligera is
        // applied, so hysteresis works on distance alone.
        previo[0] = bruto;
        return Math.max(minimo, bruto);
    }

    /** Escala de los umbrales según la altura de la ventana y el campo de visión. */
    private static int alturaLod = -1, fovLod = -1;
    private static double escalaLod;
    private static final float FUERZA_EMISIVA = 0.9F;
    private static final float FUERZA_SIN_PACK = 0.6F;
    @Nullable
    private PoseStack pilaEmisiva;

    private static double escalaLod(Minecraft mc) {
        int alto = mc.getWindow().getHeight();
        int fov = mc.options.fov().get();
        // The result is cached by window height and field of view, and recomputed on every call
        // while fichaHuesos is off.
        if (!Interruptores.fichaHuesos || alto != alturaLod || fov != fovLod) {
            // Referencia: 1080 px de alto con 70° de campo de visión.
            escalaLod = (alto / 1080.0) * Math.tan(Math.toRadians(35.0))
                    / Math.tan(Math.toRadians(fov) / 2.0);
            alturaLod = alto;
            fovLod = fov;
        }
        return escalaLod;
    }

    /** Distancia al cuadrado de la cámara al centro de la caja de dibujo. */
    private static double distanciaCentro2(ControladorBE maquina) {
        net.minecraft.world.phys.AABB caja = maquina.cajaDibujo();
        net.minecraft.world.phys.Vec3 cam =
                Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dx = (caja.minX + caja.maxX) * 0.5 - cam.x;
        double dy = (caja.minY + caja.maxY) * 0.5 - cam.y;
        double dz = (caja.minZ + caja.maxZ) * 0.5 - cam.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Gancho tras dibujar la máquina, para efectos propios. */
    protected void despuesDeDibujar(T maquina, float partialTick, PoseStack poseStack,
                                    MultiBufferSource buffers) {
    }

    @Override
    public void render(T maquina, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int luz, int overlay) {
        // Unformed machines draw nothing and also leave the chunk frame untouched.
        if (!maquina.isFormado()) return;
        // This runs before the visibility check, so the chunk frame is placed or removed even when
        // the machine is then skipped for being out of view.
        actualizarArmazonAuto(maquina);
        // Culling is skipped in the shadow pass because shadows can come from machines outside the
        // camera frustum.
        if (Interruptores.ocultarNoVisibles && !CompatShaders.pasadaSombras() && puedeOcultarse(maquina)
                && fueraDeVista(getRenderBoundingBox(maquina)))
            return;
        long inicio = System.nanoTime();
        long medida = Medicion.empezar(categoria);
        // The finally block keeps the timers balanced if drawing throws.
        try {
            dibujar(maquina, partialTick, poseStack, buffers, luz, overlay);
        } finally {
            nanosDibujo += System.nanoTime() - inicio;
            Medicion.acabar(categoria, medida);
        }
    }

    private void dibujar(T maquina, float partialTick, PoseStack poseStack,
                         MultiBufferSource buffers, int luz, int overlay) {
        Level level = maquina.getLevel();
        // The light passed in by the dispatcher is replaced by the machine's own light sampling
        // whenever there is a level.
        if (level != null) luz = luzModelo(maquina, level);
        sombras = CompatShaders.pasadaSombras();
        posePantalla = null;
        secundarias.clear();
        holograma = false;
        lente = null;
        actual = maquina;
        nivelAhora = nivelDetalle(maquina);
        tiempo = RelojAnimacion.segundos(level == null ? 0 : level.getGameTime(), partialTick);
        resplandores.vaciar();
        // A non-negative montajeFijo property freezes the build animation at that second for every
        // machine; otherwise the machine gives the time, and a negative value means no build.
        tConstruccion = MONTAJE_FIJO >= 0.0F ? MONTAJE_FIJO : maquina.segundosDeConstruccion(partialTick);
        montaje = tConstruccion >= 0.0F ? PiezasMontaje.de(getGeoModel().getBakedModel(
                getGeoModel().getModelResource(maquina))) : null;
        cubosHolograma.clear();
        cajasHolograma.clear();
        cajasApuntadas.clear();
        // Build phases are advanced only on the main pass, so the shadow pass doesn't step them a
        // second time.
        if (montaje != null && !sombras) Construccion.fases(maquina, tConstruccion);
        if (PerfilMovimiento.ACTIVO && !sombras) {
            // Bone poses for the motion profiler are reported relative to the pose the machine
            // came in with.
            baseInversaPerfil.set(poseStack.last().pose()).invert();
            PerfilMovimiento.inicio(maquina);
        }
        MallasMaquina.descartar();
        emisivos.clear();
        lucesPintadas.clear();
        emisivosUsados = 0;
        emisivoActual = 0;
        // Fichas hold per-bone data derived from geoActual, so they are dropped when the global
        // generation moves.
        if (generacionVista != generacionFichas) { fichas.clear(); generacionVista = generacionFichas; }
        // The bone set from the chunk frame is only looked up when fichaHuesos is on.
        // renderCubesOfBone falls back to ArmazonEnChunk.huesos per bone otherwise.
        huesosArmazon = Interruptores.fichaHuesos && geoActual != null
                && (autoEnChunk || armazonPropioEnChunk() || autoTraspaso) ? ArmazonEnChunk.huesos(geoActual) : Set.of();
        // Far meshes are used in shadows, from the tab detail level upward, in simplified mode, or
        // past the far-mesh distance (compared squared). They are never used during the build
        // animation.
        MallasMaquina.lejos = (sombras || nivelAhora >= NIVEL_PESTANA || simplificada || mallasDeLejos()
                || (!EstadoRodaje.calidadMaxima()
                        && distanciaCentro2(maquina) > distanciaMallasLejos() * distanciaMallasLejos()))
                && montaje == null;
        // Solo con proyección en perspectiva.
        if (Interruptores.mallasEnGpu && !sombras && montaje == null && cullMallas()
                && MallasMaquina.tiene(geoActual)
                && RenderSystem.getProjectionMatrix().m33() == 0) {
            MallasGpu.empezar(poseStack.last().pose(), geoActual, MallasMaquina.lejos, luz,
                    Math.round(maquina.giroFrente()));
        }
        super.render(maquina, partialTick, poseStack, buffers, luz, overlay);
        // lejos is a static shared by every renderer, so it is reset right after this machine's
        // bones are recorded.
        MallasMaquina.lejos = false;
        MallasMaquina.cullMallas = cullMallas() && !sombras && montaje == null
                && Interruptores.cullMallas;
        int quadsMalla;
        // The finally block always clears the static cullMallas flag and closes the GPU batch,
        // even if emptying the meshes throws.
        try {
            MallasGpu.miTurno();
            quadsMalla = MallasMaquina.vaciar(buffers);
        } finally {
            MallasMaquina.cullMallas = false;
            MallasGpu.acabar();
        }
        if (quadsMalla > 0 && Medicion.activa) Medicion.caras(quadsMalla);
        // In simplified mode the collected emissive entries are thrown away, so they don't carry
        // into the next pass.
        if (simplificada) { emisivos.clear(); lucesPintadas.clear(); }
        else dibujarEmisivos(maquina, buffers);
        if (PerfilMovimiento.ACTIVO && !sombras)
            PerfilMovimiento.fin(maquina, getGeoModel().getModelResource(maquina));
        // actual and haloActual are cleared here so hooks called later don't see this machine's
        // state.
        actual = null;
        haloActual = null;

        // The shadow pass ends here, and montaje is cleared since the hologram, monitor and
        // effects are main-pass only.
        if (sombras) { montaje = null; return; }

        if (montaje != null) {
            Construccion.dibujarHolograma(cubosHolograma, cajasHolograma, buffers, getTextureLocation(maquina),
                    this::renderCube);
            Construccion.dibujarEscaneo(maquina, tConstruccion, poseStack, buffers, luz);
            cubosHolograma.clear();
            cajasHolograma.clear();
            montaje = null;
        }

        long halos = Medicion.empezar(CAT_HALOS);
        // Glows are emptied even when they aren't drawn, so they don't pile up into the next pass.
        if (conMonitor() && !simplificada) resplandores.dibujar(buffers);
        else resplandores.vaciar();
        Medicion.acabar(CAT_HALOS, halos);

        ContenidoMonitor<T> contenido = contenidoMonitor();
        if (posePantalla != null && conMonitor() && !simplificada && !Ablacion.sinMonitor) {
            long monitor = Medicion.empezar(CAT_MONITOR_MUNDO);
            MonitorEnVivo.dibujar(maquina, posePantalla, min, max, buffers, partialTick, contenido,
                    m -> pantallaEnMonitor(m), holograma, lente);
            // holograma is true only if the last screen bone found was the flat holograma bone.
            if (holograma || maquina.monitor() != null && maquina.monitor().enElAire())
                Hologramas.visto(maquina);
            Medicion.acabar(CAT_MONITOR_MUNDO, monitor);
        }
        if (simplificada) secundarias.clear();
        if (!secundarias.isEmpty() && conMonitor() && !Ablacion.sinMonitor) {
            Map<String, ContenidoMonitor<T>> contenidos = mapaSecundarias();
            for (Secundaria s : secundarias) {
                ContenidoMonitor<T> c = contenidos.get(s.hueso());
                if (c != null)
                    PantallasSecundarias.dibujar(maquina, s.pose(), s.min(), s.max(), buffers,
                            partialTick, c);
            }
            secundarias.clear();
        }
        if (Ablacion.sinHaz || simplificada) return;
        // Category 1 is used directly for the after-draw effects hook.
        long efectos = Medicion.empezar(1);
        despuesDeDibujar(maquina, partialTick, poseStack, buffers);
        Medicion.acabar(1, efectos);
    }

    /** Multiplica dos colores RGB canal a canal; el resultado es opaco. */
    private static int teñir(int color, int tinte) {
        // Each channel is multiplied and divided by 255, so a white tint (0xFFFFFF) keeps the
        // colour. The tint's alpha is ignored and the result's alpha is always 0xFF.
        int r = ((color >> 16) & 0xFF) * ((tinte >> 16) & 0xFF) / 255;
        int g = ((color >> 8) & 0xFF) * ((tinte >> 8) & 0xFF) / 255;
        int az = (color & 0xFF) * (tinte & 0xFF) / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | az;
    }

    /** Color emisivo: el color escalado por el brillo y por la fuerza según haya pack de sombreadores. */
    private static int emisivo(int color, float b, boolean pack) {
        // With k = 0.9 (pack) and brightness 1, a channel of 200 becomes round(180) = 180.
        // Brightness above 1 could overflow a channel past 255; callers pass b clamped to 0..1
        // times the light's strength.
        float k = (pack ? FUERZA_EMISIVA : FUERZA_SIN_PACK) * b;
        int r = Math.round(((color >> 16) & 0xFF) * k);
        int g = Math.round(((color >> 8) & 0xFF) * k);
        int az = Math.round((color & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | az;
    }

    /** Colores emisivos por material; reutiliza el mapa de la ficha si no han cambiado. */
    private static Map<String, Integer> coloresDe(Ficha f, LucesDatos.Luz l, int tinte, float bf,
                                                   boolean pack) {
        Map<String, Integer> materiales = l.materiales();
        int[] clave = f.coloresClave;
        // The key array is reused only when the material count matches. A new array makes igual
        // false, because it differs from f.coloresClave.
        if (clave == null || clave.length != materiales.size()) clave = new int[materiales.size()];
        // Reusing the cached map relies on materiales() giving its values and keys in the same
        // order on every call.
        boolean igual = f.colores != null && clave == f.coloresClave;
        int i = 0;
        for (int c : materiales.values()) {
            int v = emisivo(teñir(c, tinte), bf, pack);
            if (clave[i] != v) igual = false;
            clave[i++] = v;
        }
        if (igual) return f.colores;
        Map<String, Integer> m = new HashMap<>();
        i = 0;
        for (String k : materiales.keySet()) {
            m.put(k, clave[i++]);
        }
        f.coloresClave = clave;
        f.colores = m;
        return m;
    }

    /** Dibuja los emisivos anotados en esta pasada. */
    private void dibujarEmisivos(T maquina, MultiBufferSource buffers) {
        dibujarPintadas(maquina, buffers);
        if (emisivos.isEmpty()) return;
        int sinOverlay = OverlayTexture.NO_OVERLAY;
        VertexConsumer vc = null;
        // Huesos enteros, con la textura del modelo.
        for (Emisivo e : emisivos) {
            // Whole bones go first in one buffer with the model texture, then loose cubes in a
            // second white buffer. The buffer is fetched lazily so an empty group asks for none.
            if (e.cubos() != null) continue;
            if (vc == null) vc = buffers.getBuffer(TiposRender.aditivo(getTextureLocation(maquina)));
            cubosEmisivos(e, vc, sinOverlay, e.color());
        }
        vc = null;
        // Cubos sueltos, en blanco.
        for (Emisivo e : emisivos) {
            if (e.cubos() == null) continue;
            if (vc == null) vc = buffers.getBuffer(TiposRender.aditivo(TiposRender.BLANCO));
            cubosEmisivos(e, vc, sinOverlay, e.color());
        }
        emisivos.clear();
    }

    /** Dibuja los cubos de un emisivo a plena luz. */
    private void cubosEmisivos(Emisivo e, VertexConsumer vc, int sinOverlay, int color) {
        // The cached-geometry path takes the cube index list directly; null means every cube of
        // the bone.
        if (Interruptores.emisivoRapido && GeometriaCacheada.activa) {
            GeometriaCacheada.dibujarCubos(e.pose(), e.normal(), e.hueso(), vc,
                    LightTexture.FULL_BRIGHT, sinOverlay, color, e.cubos());
            return;
        }
        if (pilaEmisiva == null) pilaEmisiva = new PoseStack();
        PoseStack ps = pilaEmisiva;
        // A single reused PoseStack is overwritten with the stored pose, so it needs no allocation
        // per emissive.
        ps.last().pose().set(e.pose());
        ps.last().normal().set(e.normal());
        if (e.cubos() == null) { super.renderCubesOfBone(ps, e.hueso(), vc, LightTexture.FULL_BRIGHT, sinOverlay, color); return; }
        List<GeoCube> cubos = e.hueso().getCubes();
        for (int i : e.cubos()) {
            // Cube indices out of range are skipped silently.
            if (i < 0 || i >= cubos.size()) continue;
            ps.pushPose();
            renderCube(ps, cubos.get(i), vc, LightTexture.FULL_BRIGHT, sinOverlay, color);
            ps.popPose();
        }
    }

    /** Intensidad de las luces pintadas; {@code 0} = apagadas. */
    protected float nivelLucesPintadas(T maquina) {
        return 1f;
    }

    /** Dibuja las luces pintadas con la máscara del modelo. */
    private void dibujarPintadas(T maquina, MultiBufferSource buffers) {
        if (lucesPintadas.isEmpty()) return;
        float k = nivelLucesPintadas(maquina) * (CompatShaders.packActivo()
                ? FUERZA_EMISIVA : FUERZA_SIN_PACK);
        // Below about 2% intensity painted lights are not drawn, but the list is still cleared.
        if (k > 0.02f && geoActual != null) {
            // For example, with k = 0.6 the grey is round(153) = 153 on each channel; k is capped
            // at 1.
            int c = Math.round(255 * Math.min(1f, k));
            int color = 0xFF000000 | (c << 16) | (c << 8) | c;
            VertexConsumer vc = buffers.getBuffer(
                    TiposRender.aditivo(LucesDatos.mascara(geoActual)));
            int sinOverlay = OverlayTexture.NO_OVERLAY;
            for (Emisivo e : lucesPintadas) cubosEmisivos(e, vc, sinOverlay, color);
        }
        lucesPintadas.clear();
    }

    /** Luz con la que se dibuja el modelo. */
    protected int luzModelo(T maquina, Level level) {
        return luzDe(level, maquina);
    }

    protected boolean conMonitor() {
        return true;
    }

    /** Máxima luz de cielo y de bloque entre los puntos de luz de la máquina; en cliente, una vez por tic. */
    public static int luzDe(Level level, ControladorBE c) {
        // On the client the light is sampled once per game tic per machine. A start value of
        // Long.MIN_VALUE forces the first sample.
        if (Interruptores.luzPorTic && level.isClientSide()) {
            long tic = level.getGameTime();
            long[] l = LUZ_POR_TIC.get(c);
            if (l == null) LUZ_POR_TIC.put(c, l = new long[]{Long.MIN_VALUE, 0});
            if (l[0] != tic) { l[0] = tic; l[1] = luzDeAhora(level, c); }
            // The stored value is a packed light value taken from LightTexture.pack, so the cast
            // back to int is lossless.
            return (int) l[1];
        }
        return luzDeAhora(level, c);
    }

    /** Último tic y luz calculada por máquina. */
    private static final Map<ControladorBE, long[]> LUZ_POR_TIC =
            new MapaDeMaquinas<>();
    private boolean autoEnChunk;
    private boolean autoTraspaso;
    private ResourceLocation geoActual;

    private static int luzDeAhora(Level level, ControladorBE c) {
        int cielo = 0, bloque = 0;
        // With no light points the result is pack(0, 0), which is full darkness.
        for (BlockPos p : c.puntosDeLuz()) {
            int l = LevelRenderer.getLightColor(level, p);
            cielo = Math.max(cielo, LightTexture.sky(l));
            bloque = Math.max(bloque, LightTexture.block(l));
        }
        return LightTexture.pack(bloque, cielo);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T maquina, GeoBone hueso, RenderType renderType,
                                  MultiBufferSource buffers, VertexConsumer buffer, boolean reRender, float partialTick,
                                  int luz, int overlay, int color) {
        Ficha f = Interruptores.fichaHuesos && geoActual != null ? ficha(hueso) : null;
        String nombre = f != null ? f.nombre : hueso.getName();
        // Without a ficha the _brillo test falls back to the bone name, so behaviour is the same
        // either way.
        if (f != null ? f.brillo : nombre.endsWith("_brillo")) {
            if (Ablacion.sinLuces) {
                return;
            }
            ProgramaLuces<T> luces = programaLuces();
            float brillo = luces == null || actual == null
                    ? 1f : luces.intensidad(nombre, actual, tiempo);
            // Brillo negativo: el hueso no se dibuja.
            if (brillo < 0f) return;
            if (LUCES_A_TOPE) brillo = 1f;
            // During the build, the light fades in from the bone's switch-on time.
            if (montaje != null) brillo *= Construccion.encendido(tConstruccion,
                    montaje.encendido(hueso));
            // b is the clamped brightness used for colour. brilloActual keeps the unclamped value
            // for the glow threshold, unless the program or LUCES_A_TOPE made it 1.
            float b = Mth.clamp(brillo, 0f, 1f);
            int tinte = actual == null ? 0x00FFFFFF : tinteLuz(nombre, actual);
            luz = ProgramaLuces.luzPropia(luz, b);
            color = ProgramaLuces.colorLampara(color, b, tinte);
            brilloActual = brillo;
            if (luces != null && !Ablacion.sinHalos) {
                if (f == null) haloActual = luces.halo(nombre);
                else {
                    // The glow is cached per ficha and refreshed only when the light program
                    // object changes.
                    if (f.programa != luces) { f.programa = luces; f.halo = luces.halo(nombre); }
                    haloActual = f.halo;
                }
            } else haloActual = null;
            luzActual = f != null ? f.luz : LucesDatos.de(geoActual, nombre);
            boolean superficie = luzActual != null && luzActual.superficie();
            boolean pack = CompatShaders.packActivo();
            float bf = b * (luzActual == null ? 1f : luzActual.fuerza());
            // Extra emissive drawing happens only outside shadows and the build, above 2%
            // brightness, and only with a shader pack or for surface lights.
            emisivoActual = !sombras && montaje == null && b > 0.02f
                    && (pack || superficie)
                    ? emisivo(superficie ? teñir(luzActual.color(), tinte) : color, bf, pack) : 0;
            coloresActuales = null;
            // Per-material colours are built only for surface lights that list materials;
            // otherwise coloresActuales stays null.
            if (emisivoActual != 0 && superficie && !luzActual.materiales().isEmpty()) {
                if (f == null) {
                    coloresActuales = new HashMap<>();
                    for (Map.Entry<String, Integer> c : luzActual.materiales().entrySet())
                        coloresActuales.put(c.getKey(), emisivo(teñir(c.getValue(), tinte), bf, pack));
                } else coloresActuales = coloresDe(f, luzActual, tinte, bf, pack);
            }
        } else {
            // State from a previous glowing bone is reset so non-glowing children don't inherit
            // it.
            haloActual = null;
            emisivoActual = 0;
            luzActual = null;
        }
        super.renderRecursively(poseStack, maquina, hueso, renderType, buffers, buffer, reRender,
                partialTick, luz, overlay, color);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone hueso, VertexConsumer buffer, int luz,
                                  int overlay, int color) {
        // Hidden bones draw nothing and report nothing: no mesh, glow, screen or profile entry.
        if (hueso.isHidden()) return;
        Ficha f = Interruptores.fichaHuesos && geoActual != null ? ficha(hueso) : null;
        if (PerfilMovimiento.ACTIVO && !sombras && actual != null && !hueso.getCubes().isEmpty())
            PerfilMovimiento.hueso(actual, hueso,
                    PerfilMovimiento.tmp().set(baseInversaPerfil).mul(poseStack.last().pose()), geoActual);
        if (geoActual != null && !SIN_GEOMETRIA && !Ablacion.sinGeometria
                && MallasMaquina.tiene(geoActual)) {
            if (montaje != null && !sombras)
                MallasMaquina.apuntarMontaje(poseStack, geoActual, hueso, luz, overlay, color,
                        tConstruccion, montaje.esLuz(hueso), montaje, actual,
                        Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(),
                        cajasHolograma, cajasApuntadas);
            else {
                MallasMaquina.apuntar(poseStack, geoActual, hueso, luz, overlay, color);
                boolean superficie = luzActual != null && luzActual.superficie();
                // Surface lights go to the mesh emissive path only when they have per-material
                // colours; non-surface lights always do.
                if (emisivoActual != 0 && (!superficie || coloresActuales != null))
                    MallasMaquina.apuntarEmisivo(poseStack, geoActual, hueso, emisivoActual,
                            superficie ? coloresActuales : null);
            }
            if (!sombras && haloActual != null && brilloActual > 0.05f) {
                float[] halos = f != null ? f.halosMalla
                        : MallasMaquina.halos(geoActual, hueso.getName());
                if (halos != null)
                    resplandores.apuntarPuntos(poseStack.last().pose(), halos, brilloActual, haloActual);
            }
        }
        if (!sombras && montaje == null && actual != null) {
            int[] pintadas = f != null ? f.pintadas
                    : LucesDatos.pintadas(geoActual, hueso.getName());
            if (pintadas != null)
                lucesPintadas.add(emisivo(poseStack.last(), hueso, 0, pintadas));
        }
        if (emisivoActual != 0 && !hueso.getCubes().isEmpty()) {
            boolean superficie = luzActual != null && luzActual.superficie();
            // Surface lights add cube-level emissives only when they list cubes; non-surface
            // lights emit the whole bone.
            if (!superficie || luzActual.cubos() != null)
                emisivos.add(emisivo(poseStack.last(), hueso, emisivoActual,
                        superficie ? luzActual.cubos() : null));
        }

        // Los huesos que dibuja el armazón del chunk no se dibujan aquí.
        if ((autoEnChunk || armazonPropioEnChunk()) && (f != null ? huesosArmazon.contains(f.nombre)
                : ArmazonEnChunk.huesos(geoActual).contains(hueso.getName())))
            return;
        boolean plano = f != null ? f.plano : HUESO_HOLOGRAMA.equals(hueso.getName());
        if (!plano) {
            if (montaje != null) {
                // An unlit light bone during the build skips the screen, lens and glow handling
                // below.
                if (!construir(poseStack, hueso, buffer, luz, overlay, color)) return;
            } else if (inflar(hueso)) {
                inflado(poseStack, hueso, buffer, luz, overlay, color);
            } else if (!SIN_GEOMETRIA && !Ablacion.sinGeometria) {
                if (GeometriaCacheada.activa)
                    GeometriaCacheada.dibujar(poseStack, hueso, buffer, luz, overlay, color, nivelAhora,
                            Interruptores.cullCaras && actual != null ? getTextureLocation(actual) : null);
                else
                    super.renderCubesOfBone(poseStack, hueso, buffer, luz, overlay, color);
            }
        }
        // The screen, lens and secondary-screen data is only gathered on the main pass.
        if (sombras || hueso.isHidden() || hueso.getCubes().isEmpty()) return;
        huesoDibujado(hueso, poseStack.last().pose());

        if (!plano && (f != null ? !f.pantalla : !HUESO_PANTALLA.equals(hueso.getName()))) {
            if (f != null ? f.secundaria : mapaSecundarias().containsKey(hueso.getName())) {
                Vector3f lo = new Vector3f(), hi = new Vector3f();
                // A secondary screen's box is the first cube's box, copied with a snapshot of the
                // pose.
                limites(hueso.getCubes().get(0), lo, hi);
                secundarias.add(new Secundaria(hueso.getName(),
                        new Matrix4f(poseStack.last().pose()), lo, hi));
            } else {
                if (f != null ? f.lente : HUESO_LENTE.equals(hueso.getName())) {
                    Vector3f lo = new Vector3f(), hi = new Vector3f(), suma = new Vector3f();
                    for (GeoCube cubo : hueso.getCubes()) { limites(cubo, lo, hi); suma.add(lo).add(hi); }
                    lente = poseStack.last().pose().transformPosition(
                            suma.mul(0.5f / hueso.getCubes().size()));
                }
            }
        } else {
            // La caja de la pantalla es la del primer cubo.
            posePantalla = new Matrix4f(poseStack.last().pose());
            holograma = plano;
            limites(hueso.getCubes().get(0), min, max);
        }
        if (haloActual != null && brilloActual > 0.05f)
            resplandores.apuntar(poseStack.last().pose(), hueso.getCubes(), brilloActual, haloActual);
    }

    /**
     * Dibuja el hueso según el estado de sus piezas en el montaje.
     *
     * @return {@code false} si el hueso de luz aún no se ha encendido.
     */
    private boolean construir(PoseStack ps, GeoBone hueso, VertexConsumer buffer, int luz,
                              int overlay, int color) {
        PiezasMontaje m = montaje;
        final float t = tConstruccion;
        final float holo = Construccion.holograma(t);
        final float pulso = Construccion.pulso(t);
        final List<GeoCube> cubos = hueso.getCubes();
        if (m.esLuz(hueso)) {
            // Before its switch-on time a light bone shows only as a faint hologram (30% of the
            // hologram strength), and false is returned.
            if (t < m.encendido(hueso)) {
                if (!sombras && holo > 0f) {
                    for (GeoCube c : cubos) holograma(ps, c, holo * 0.3f);
                }
                return false;
            }
            for (GeoCube c : cubos) cubo(ps, c, buffer, luz, overlay, color);
            return true;
        }
        Camera camara = Minecraft.getInstance().gameRenderer.getMainCamera();
        for (int i = 0; i < cubos.size(); i++) {
            GeoCube c = cubos.get(i);
            PiezasMontaje.Pieza p = m.pieza(hueso, i);
            if (p == null) {
                cubo(ps, c, buffer, luz, overlay, color);
                continue;
            }
            switch (Construccion.estado(p, t)) {
                case MONTADA -> cubo(ps, c, buffer, luz, overlay, color);
                case FANTASMA -> {
                    if (!sombras && holo > 0f) {
                        holograma(ps, c, holo * 0.17f);
                        // Caja de holograma una sola vez por pieza grande.
                        if (p.tam() > 0.18f && !cajasApuntadas.get(p.indice())) {
                            cajasApuntadas.set(p.indice());
                            cajasHolograma.add(new Construccion.CajaHolograma(
                                    new Matrix4f(ps.last().pose()), p, holo));
                        }
                    }
                }
                case VUELO -> {
                    ps.pushPose();
                    Construccion.colocar(ps, p, t);
                    cubo(ps, c, buffer, luz, overlay, color);
                    ps.popPose();
                    // After a flying piece is drawn, the shadow pass skips the landing events and
                    // holograms.
                    if (sombras) continue;
                    // While still in flight the piece also gets a 0.4 hologram outline; once it
                    // has arrived, landing is reported at its world position (the camera position
                    // plus the view-space centre).
                    if (t < p.llegada()) {
                        holograma(ps, c, 0.4f);
                    } else if (actual != null) {
                        Vector3f w = ps.last().pose().transformPosition(new Vector3f(p.centro()));
                        Construccion.llega(actual, p, t,
                                camara.getPosition().add(w.x, w.y, w.z));
                    }
                }
            }
            // The build pulse outlines every cube of a non-light bone, whatever state its piece is
            // in.
            if (!sombras && pulso > 0f) holograma(ps, c, pulso * 0.3f);
        }
        return true;
    }

    /** {@code true} si el hueso se dibuja ligeramente inflado mientras el armazón del chunk está en traspaso. */
    protected boolean inflar(GeoBone hueso) {
        return autoTraspaso && ArmazonEnChunk.huesos(geoActual).contains(hueso.getName());
    }

    /** {@code true} si la máquina pone por sí misma su armazón en el chunk. */
    protected boolean armazonPropioEnChunk() {
        return false;
    }

    /** {@code false} para quedar fuera de la gestión automática del armazón del chunk. */
    protected boolean usaArmazonAuto() {
        return true;
    }

    /** Desplazamiento del armazón automático. */
    protected float[] desplazamientoArmazon() {
        return new float[]{0f, 0f};
    }

    /** {@code true} si el armazón automático está permitido y todas las paredes son miembros del multibloque. */
    private boolean armazonAutoPosible(T m, ResourceLocation geo) {
        if (!usaArmazonAuto() || !Interruptores.armazonAutomatico || !ArmazonEnChunk.activo
                || m.getLevel() == null) return false;
        // The chunk frame needs frame bones in the model, a controller block, and a member block
        // on every wall position.
        if (ArmazonEnChunk.huesos(geo).isEmpty() || !(m.getBlockState().getBlock() instanceof BloqueControlador)) return false;
        for (BlockPos p : m.paredes()) if (!(m.getLevel().getBlockState(p).getBlock() instanceof BloqueMiembro)) return false;
        return true;
    }

    private void actualizarArmazonAuto(T m) {
        geoActual = getGeoModel().getModelResource(m);
        autoEnChunk = false; autoTraspaso = false;
        if (!usaArmazonAuto()) return;
        if (!armazonAutoPosible(m, geoActual)) {
            // When the frame is no longer possible, a frame already placed for this machine is
            // removed.
            if (ArmazonEnChunk.horneada(m, geoActual)) ArmazonEnChunk.quitar(m.getBlockPos());
            return;
        }
        if (!ArmazonEnChunk.horneada(m, geoActual)) ponerArmazon(m);
        autoEnChunk = ArmazonEnChunk.asentada(m, geoActual);
        autoTraspaso = ArmazonEnChunk.enTraspaso(m, geoActual);
    }

    /** Pone el armazón en el chunk con el sprite de la textura del modelo. */
    private void ponerArmazon(T m) {
        ResourceLocation textura = getGeoModel().getTextureResource(m);
        ResourceLocation sprite = ResourceLocation.fromNamespaceAndPath(textura.getNamespace(),
                textura.getPath().replace("textures/", "").replace(".png", ""));
        float[] d = desplazamientoArmazon();
        ArmazonEnChunk.actualizar(m, getGeoModel().getModelResource(m), sprite, d[0], d[1]);
    }

    /** Pone o quita el armazón del chunk de una máquina sin esperar a que se dibuje. */
    public static void armazon(ControladorBE c) {
        if (Minecraft.getInstance().getBlockEntityRenderDispatcher()
                .getRenderer(c) instanceof RendererMaquina<?> r) r.armazonDe(c);
    }

    @SuppressWarnings("unchecked")
    private void armazonDe(ControladorBE c) {
        // This cast relies on the dispatcher handing back this renderer only for block entities of
        // type T.
        T m = (T) c;
        if (!usaArmazonAuto()) return;

        ResourceLocation geo = getGeoModel().getModelResource(m);
        if (c.isFormado() && armazonAutoPosible(m, geo)) ponerArmazon(m);
        else ArmazonEnChunk.quitar(c.getBlockPos());
    }

    /** Centros de los cubos, calculados una sola vez. */
    private static final Map<GeoCube, Vector3f> CENTROS =
            new IdentityHashMap<>();

    /** Lado máximo (bloques) de una caja que se puede ocultar fuera de vista. */
    private static final double CAJA_MAXIMA = 96;

    private void inflado(PoseStack ps, GeoBone hueso, VertexConsumer buffer, int luz, int overlay,
                         int color) {
        // The static centre cache is cleared entirely past 50,000 cubes, so it stays bounded as
        // models reload.
        if (CENTROS.size() > 50_000) CENTROS.clear();
        for (GeoCube c : hueso.getCubes()) {
            Vector3f k = CENTROS.computeIfAbsent(c, x -> {
                Vector3f lo = new Vector3f(), hi = new Vector3f();
                limites(x, lo, hi);
                return lo.add(hi).mul(0.5f);
            });
            // Escala el cubo alrededor de su centro.
            ps.pushPose();
            ps.translate(k.x, k.y, k.z);
            // A 0.4% inflation over the chunk frame keeps the two copies from z-fighting during
            // the handover.
            ps.scale(1.004f, 1.004f, 1.004f);
            ps.translate(-k.x, -k.y, -k.z);
            renderCube(ps, c, buffer, luz, overlay, color);
            ps.popPose();
        }
    }

    private void cubo(PoseStack ps, GeoCube c, VertexConsumer buffer, int luz, int overlay, int color) {
        ps.pushPose();
        renderCube(ps, c, buffer, luz, overlay, color);
        ps.popPose();
    }

    /** Anota un cubo para dibujarlo como holograma. */
    private void holograma(PoseStack ps, GeoCube c, float fuerza) {
        cubosHolograma.add(new Construccion.CuboHolograma(
                new Matrix4f(ps.last().pose()), new Matrix3f(ps.last().normal()), c, fuerza));
    }

    /** Esquinas mínima y máxima de un cubo. */
    private static void limites(GeoCube cubo, Vector3f lo, Vector3f hi) {
        Resplandores.limites(cubo, lo, hi);
    }

    /** {@code true} si la caja queda fuera del frustum o Sodium no la ve; las cajas muy grandes nunca. */
    private static boolean fueraDeVista(net.minecraft.world.phys.AABB caja) {
        // Boxes larger than 96 blocks on any axis are never culled here.
        if (caja.getXsize() > CAJA_MAXIMA || caja.getYsize() > CAJA_MAXIMA
                || caja.getZsize() > CAJA_MAXIMA)
            return false;
        Frustum campo = Minecraft.getInstance().levelRenderer.getFrustum();
        // A null frustum doesn't cull; the Sodium check still applies.
        if (campo != null && !campo.isVisible(caja))
            return true;
        return !CompatSodium.seVe(caja);
    }

    /** {@code true} si la máquina puede omitirse fuera de vista; no mientras está en construcción. */
    protected boolean puedeOcultarse(T maquina) {
        return !maquina.enConstruccion();
    }

    @Override
    public AABB getRenderBoundingBox(T maquina) {
        return maquina.cajaDibujo();
    }

    @Override
    public boolean shouldRenderOffScreen(T maquina) {
        // Always true: culling is done by render itself through fueraDeVista, with the machine's
        // own box.
        return true;
    }

    @Override
    public int getViewDistance() {
        // 512 blocks at maximum quality, otherwise 128.
        return EstadoRodaje.calidadMaxima() ? 512 : 128;
    }
}
