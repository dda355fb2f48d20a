package com.velnevex.celestech.cliente.fabricador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.ContenidoFino;
import com.velnevex.celestech.cliente.comun.ContenidoMonitor;
import com.velnevex.celestech.cliente.comun.DisparoAcotado;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.fabricador.celula.GuionCelula;
import com.velnevex.celestech.fabricador.celula.ItemsCelula;
import com.velnevex.celestech.fabricador.celula.PasoCelula;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Renderizador del Fabricador: el modelo GeckoLib, los ítems de la célula,
 * sus efectos de luz y sus sonidos.
 *
 * <p>Los huesos {@code marca_*} no se dibujan: solo registran su posición en
 * este frame, y con ellas se construyen los ejes de la escena de la célula.
 * Los cristales se difieren al final para dibujarse con transparencia.</p>
 */
public class FabricadorRenderer extends RendererMaquina<FabricadorBE> {

    private static final LucesFabricador LUCES = new LucesFabricador();

    /** Modelo propio de este renderizador, con su visual de la célula. */
    private final FabricadorModel modelo;
    /** Posiciones de las marcas del frame actual. */
    private final Map<String, Vector3f> marcas = new HashMap<>();

    /** Paso y tiempo del último frame por cada Fabricador, para no repetir sonidos. */
    private static final Map<FabricadorBE, double[]> ANTES = new MapaDeMaquinas<>();

    /** Verdadero en la previa del GUI: sin monitor, sin efectos ni sonidos, luz plena. */
    private final boolean enGui;

    /** Marcas de la previa del GUI, copiadas para la interfaz. */
    public static final Marcas MARCAS = new Marcas();

    public static final class Marcas {
        public Vector3f centro;
        public Vector3f pozo;
        public Vector3f pinza;
        public Vector3f laser;
        public final Vector3f[] cabezal = new Vector3f[3];
    }

    public FabricadorRenderer(BlockEntityRendererProvider.Context ctx) {
        this(new FabricadorModel(), false);
    }

    private FabricadorRenderer(FabricadorModel modelo, boolean enGui) {
        super(modelo);
        this.modelo = modelo;
        this.enGui = enGui;
    }

    /** Para la previa del GUI. */
    public static FabricadorRenderer paraGui() {
        return new FabricadorRenderer(new FabricadorModel(), true);
    }

    @Override
    protected int luzModelo(FabricadorBE b, Level level) {
        // 0x00F000F0 is full block and sky light, so the GUI preview does not depend on where the
        // block stands.
        return enGui ? 0x00F000F0 : super.luzModelo(b, level);
    }

    @Override
    protected boolean conMonitor() {
        return !enGui;
    }

    @Override
    protected boolean mallasDeLejos() {
        return false;
    }

    @Override
    protected boolean cullMallas() {
        return !enGui;
    }

    @Override
    protected double distanciaMallasLejos() {
        return 14.0;
    }

    @Override
    protected boolean usaArmazonAuto() {
        return !enGui;
    }

    @Override
    protected ProgramaLuces<FabricadorBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(FabricadorBE b) {
        return FabricadorScreen.enMonitor(b);
    }

    /** Pantallas secundarias del modelo, además de la principal. */
    private static final Map<String, ContenidoMonitor<FabricadorBE>> SECUNDARIAS = java.util.Map.of(
            "pantalla_estado_brillo", new ContenidoFino<>("estado", EstadoFabricadorPantalla::enMonitor, 100L));

    @Override
    protected Map<String, ContenidoMonitor<FabricadorBE>> pantallasSecundarias() {
        return SECUNDARIAS;
    }

    /** Prefijos de los huesos que se mueven; en la previa del GUI se dibujan por la vía normal. */
    private static final String[] MOVILES = {
            "brazo_", "platina", "halo", "bobina_", "puerta_",
            "puerto", "lanzadera", "cartucho_", "cajon_" };

    /** Ejes de la escena en bloques, recalculados cada frame a partir de las marcas. */
    private Vector3f ex, ey, ez;

    private static boolean huesoMovil(String nombre) {
        for (String m : MOVILES) if (nombre.startsWith(m)) return true;
        return false;
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone hueso, VertexConsumer buffer,
                                  int luz, int overlay, int color) {
        String n = hueso.getName();
        // Las marcas no se dibujan: solo se guarda su centro en la pose actual.
        if (n.startsWith("marca_")) {
            // A mark with no cubes is not recorded. Code that reads it then finds null and skips
            // its effect.
            if (!hueso.getCubes().isEmpty()) marcas.put(n, centro(hueso, poseStack.last().pose()));
            return;
        }
        // Los cristales se difieren al final (ver cristales); ni en el GUI ni en
        // la pasada de sombras.
        if (n.startsWith("cristales")) {
            // In the shadow pass crystals are not queued. Otherwise they would be drawn twice, or
            // from the shadow camera's pose.
            if (!enGui && !hueso.isHidden() && !CompatShaders.pasadaSombras()) {
                // The pose and normal matrices are copied because the PoseStack changes them
                // before cristales runs at the end of the frame.
                vidrios.add(new Vidrio(new Matrix4f(poseStack.last().pose()),
                        new Matrix3f(poseStack.last().normal()), hueso, luz));
            }
            return;
        }
        // En el GUI se omite la puerta trasera y los cubos fijos recortados.
        if (enGui && !hueso.isHidden()) {
            if (n.startsWith("puerta_b")) return;
            if (!huesoMovil(n)) {
                for (GeoCube cubo : hueso.getCubes()) {
                    if (cortadoEnGui(cubo)) continue;
                    poseStack.pushPose();
                    renderCube(poseStack, cubo, buffer, luz, overlay, color);
                    poseStack.popPose();
                }
                return;
            }
        }
        super.renderCubesOfBone(poseStack, hueso, buffer, luz, overlay, color);
    }

    /**
     * En la previa del GUI omite los cubos cuyo centro (en px) queda detrás y
     * por encima de la base, o por encima de la altura máxima.
     */
    private static boolean cortadoEnGui(GeoCube cubo) {
        float y = 0, z = 0; int n = 0;
        for (GeoQuad q : cubo.quads()) {
            if (q == null) continue;
            for (GeoVertex v : q.vertices()) {
                y += v.position().y(); z += v.position().z(); n++;
            }
        }
        // A cube with no vertices is never hidden.
        if (n == 0) return false;
        // The vertex average is taken in blocks and multiplied by 16 to get px. A cube behind the
        // base (z < -8) and above 15.2 px is hidden, as is any cube above 43.5 px.
        y = y / n * 16f;
        z = z / n * 16f;
        return z < -8f && y > 15.2f || y > 43.5f;
    }

    @Override
    protected void huesoDibujado(GeoBone hueso, Matrix4f pose) {
    }

    /** Cristal diferido (ver {@link #cristales}): pose, normales y luz del momento. */
    private record Vidrio(Matrix4f pose, Matrix3f normal, GeoBone hueso, int luz) { }

    private final List<Vidrio> vidrios = new ArrayList<>();
    private static final ResourceLocation TEXTURA =
            CelesTech.id("textures/block/fabricador_celula.png");

    /** Origen de la escena de la célula. */
    private Vector3f origen;
    /** Escala base de un ítem. */
    private static final float TAM_ITEM = 0.14375f;
    private static final float TAM_PIEZA = 0.42f;
    private static final float GANANCIA = 0.55f;

    /** Dibuja los cristales diferidos tras el resto del frame. */
    private void cristales(MultiBufferSource buffers) {
        if (vidrios.isEmpty()) return;
        VertexConsumer vc = buffers.getBuffer(TiposRender.cristal(TEXTURA));
        PoseStack ps = new PoseStack();
        for (Vidrio v : vidrios) {
            // A new PoseStack is loaded with the saved matrices, so each crystal is drawn as it
            // was posed when its bone was visited.
            ps.last().pose().set(v.pose());
            ps.last().normal().set(v.normal());
            for (GeoCube cubo : v.hueso().getCubes()) {
                ps.pushPose();
                renderCube(ps, cubo, vc, v.luz(), OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                ps.popPose();
            }
        }
        vidrios.clear();
    }

    @Override
    protected void despuesDeDibujar(FabricadorBE b, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        try {
        Vector3f centro = marcas.get("marca_centro");
        Vector3f pozo = marcas.get("marca_pozo");
        Vector3f mx = marcas.get("marca_eje_x");
        Vector3f mz = marcas.get("marca_eje_z");
        VisualCelula v = modelo.visual;
        // If any of the four marks or the visual is missing, no items, effects or sounds are
        // drawn, but the finally block still runs.
        if (centro == null || pozo == null || mx == null || mz == null || v == null) return;
        // Ejes de la escena a partir de las marcas (en px del modelo, a bloques).
        ex = new Vector3f(mx).sub(centro).div(16f);
        ez = new Vector3f(mz).sub(centro).div(16f);
        ey = new Vector3f(centro).sub(pozo).div(16f);
        // The scene origin lies 24 units of ey below the centre mark, which is 24 px in the model.
        origen = new Vector3f(centro).sub(new Vector3f(ey).mul(24f));

        Minecraft mc = Minecraft.getInstance();
        items(b, v, mc, buffers);
        if (enGui) {
            // Publica copias de las marcas para la interfaz.
            MARCAS.centro = copia("marca_pieza");
            MARCAS.pozo = copia("marca_pozo");
            MARCAS.pinza = copia("marca_pinza");
            MARCAS.laser = copia("marca_laser");
            for (int k = 0; k < 3; k++) MARCAS.cabezal[k] = copia("marca_cabezal_" + k);
            return;
        }
        Camera camara = mc.gameRenderer.getMainCamera();
        efectos(b, v, buffers, camara);
        sonidos(b, v, camara);
        } finally {
            // This cleanup runs even after an early return. Crystals queued this frame are still
            // drawn and the vidrios list is emptied, and the marks do not carry over to the next
            // model.
            vaciarObjetos(buffers);
            // Translucent batches must be flushed first so the crystals are drawn on top of them.
            cristales(buffers);
            marcas.clear();
        }
    }

    /** Vacía los lotes translúcidos pendientes antes de dibujar los cristales (sin pack de shaders). */
    private void vaciarObjetos(MultiBufferSource buffers) {
        if (vidrios.isEmpty() || CompatShaders.packActivo()
                || !(buffers instanceof MultiBufferSource.BufferSource lotes)) return;
        lotes.endBatch(Sheets.translucentCullBlockSheet());
        lotes.endBatch(Sheets.translucentItemSheet());
    }

    private Vector3f copia(String n) {
        Vector3f p = marcas.get(n);
        return p == null ? null : new Vector3f(p);
    }

    /**
     * Scene coordinates in px are converted to a position in blocks: origin plus p0·ex + p1·ey +
     * p2·ez.
     */
    private Vector3f escena(double[] p) {
        return new Vector3f(origen)
                .add(new Vector3f(ex).mul((float)p[0]))
                .add(new Vector3f(ey).mul((float)p[1]))
                .add(new Vector3f(ez).mul((float)p[2]));
    }

    /** Una dirección de la escena a bloques. */
    private Vector3f direccion(double[] d) {
        // Unlike escena, this multiplies by 16 with no origin, so a unit direction is one block
        // long along each scene axis.
        return new Vector3f(ex).mul((float)d[0] * 16f)
                .add(new Vector3f(ey).mul((float)d[1] * 16f))
                .add(new Vector3f(ez).mul((float)d[2] * 16f));
    }

    /**
     * Lo que se ve en un cartucho: el contenido mientras trabaja, la bandeja
     * entre sesiones.
     */
    private static ItemStack enCartucho(FabricadorBE b, int c) {
        // While the machine is working, an index past the contents gives an empty stack, and
        // nothing is drawn for it.
        return b.trabajando() ? (c < b.dentro().size() ? b.dentro().get(c) : ItemStack.EMPTY)
                : VisualCelula.enBandeja(b, c);
    }

    private void items(FabricadorBE b, VisualCelula v, Minecraft mc, MultiBufferSource buffers) {
        GuionCelula.Contexto c = v.contexto;
        // Outside the GUI, or with no level, light is taken at full.
        int sitio = !enGui && b.getLevel() != null
                ? RendererMaquina.luzDe(b.getLevel(), b) : 0x00F000F0;
        // Luz de bloque mínima: 12 en la cabina, 11 en los nichos.
        int cabina = enGui ? sitio : LightTexture.pack(Math.max(LightTexture.block(sitio), 12),
                LightTexture.sky(sitio));
        int nicho = enGui ? sitio : LightTexture.pack(Math.max(LightTexture.block(sitio), 11),
                LightTexture.sky(sitio));
        List<ItemStack> dentro = b.dentro();
        // With no context, the cartridge contents are shown, or the tray between sessions. With a
        // context in PREPARAR, or nothing inside, the contents of dentro are shown still.
        if (c == null || dentro.isEmpty() || c.paso() == PasoCelula.PREPARAR) {
            // Sin proceso en marcha: cada ítem quieto en su nicho.
            for (int k = 0; k < 6; k++) {
                ItemStack st;
                if (c == null) st = enCartucho(b, k);
                else st = k < dentro.size() ? dentro.get(k) : ItemStack.EMPTY;
                if (st.isEmpty()) continue;
                pieza(mc, buffers, b, st, ItemsCelula.enNicho(v.estado, k, v.formas[k]), 1f, nicho);
            }
            return;
        }
        if (c.paso() == PasoCelula.ENTREGAR) {
            entregar(b, v, mc, buffers, c, cabina);
            return;
        }
        // En proceso: cada ítem donde lo sitúa el visual.
        for (int k = 0; k < Math.min(dentro.size(), 6); k++) {
            ItemsCelula.Item it = v.items[k];
            if (it == null) continue;
            // A press stroke pushes the piece along its normal by up to 0.32 px when golpe is 1.
            if (v.golpe > 0.01) {
                // El golpe de la prensa hunde la pieza en su normal.
                double[] c0 = it.centro();
                double[] hunde = ItemsCelula.mul(it.normal(), 0.32 * v.golpe);
                it = new ItemsCelula.Item(it.portador(),
                        new double[] {c0[0] - hunde[0], c0[1] - hunde[1], c0[2] - hunde[2]},
                        it.arriba(), it.normal());
            }
            pieza(mc, buffers, b, dentro.get(k), it, 1f, it.portador() == ItemsCelula.Portador.NICHO ? nicho : cabina);
        }
    }

    /**
     * La entrega en tres tramos: los ingredientes giran, encogen y se funden
     * hacia el centro; el resultado crece en el centro; por último aparece en
     * su cajón.
     */
    private void entregar(FabricadorBE b, VisualCelula v, Minecraft mc,
            MultiBufferSource buffers, GuionCelula.Contexto c, int cabina) {
        List<ItemStack> dentro = b.dentro();
        double s = c.t();
        float t = v.t;
        Vector3f centro = marcas.get("marca_pieza");
        if (centro == null) return;

        // Tramo 1: los ingredientes giran 260° y se funden hacia el centro.
        float funde = (float) Mth.clamp((s - 0.55) / 1.00, 0.0, 1.0);
        float fu = CoreografiaFabricador.suave(funde);
        if (funde < 1f) {
            for (int k = 0; k < Math.min(dentro.size(), 6); k++) {
                ItemsCelula.Item it = v.items[k];
                if (it == null) continue;
                double[] eje = {0, 1, 0};
                double ang = Math.toRadians(260f * fu);
                ItemsCelula.Item girado = new ItemsCelula.Item(it.portador(), it.centro(),
                        girarY(it.arriba(), ang), girarY(it.normal(), ang));
                Vector3f p = escena(it.centro()).lerp(centro, fu);
                // The ingredients shrink to 15% of their size. Once fusion passes 15% they are lit
                // at full light, as if glowing.
                piezaEn(mc, buffers, b, dentro.get(k), girado, p, 1f - 0.85f * fu, funde > 0.15f ? 0x00F000F0 : cabina);
            }
        }

        // Tramo 2: el resultado crece girando en el centro.
        ItemStack res = b.resultado();
        if (res.isEmpty()) return;
        // The result is shown from 0.75 to 2.75 s. It grows over 0.85 s with a slight overshoot of
        // 6%, and it counts as hot (full light) until 2.20 s.
        if (s >= 0.75 && s < 2.75) {
            float u = (float) Mth.clamp((s - 0.75) / 0.85, 0.0, 1.0);
            float crece = 1.06f * CoreografiaFabricador.suave(u) - 0.06f * Mth.sin(u * (float) Math.PI);
            boolean caliente = s < 2.20;
            ItemsCelula.Item gira = new ItemsCelula.Item(ItemsCelula.Portador.ASIENTO,
                    new double[3], girarY(new double[] {0, 1, 0}, 0),
                    girarY(new double[] {0, 0, -1}, Math.toRadians(t * 40f)));
            // The growth has a floor of 0.02, so the scale never reaches zero at the start of the
            // stretch.
            piezaEn(mc, buffers, b, res, gira, centro, 2.921739f * Math.max(0.02f, crece), caliente ? 0x00F000F0 : cabina);
        }

        // Tramo 3: el resultado en su cajón.
        Vector3f cajon = marcas.get("marca_cajon_" + c.cajon());
        int sitio = !enGui && b.getLevel() != null
                ? RendererMaquina.luzDe(b.getLevel(), b) : 0x00F000F0;
        // From 3.05 to 3.95 s the result sits in its drawer with the light of the place, with no
        // cabin minimum.
        if (cajon != null && s >= 3.05 && s < 3.95) {
            piezaEn(mc, buffers, b, res, new ItemsCelula.Item(ItemsCelula.Portador.ASIENTO,
                    new double[3], new double[] {0, 0, -1}, new double[] {0, -1, 0}), cajon, 2.6295652f, sitio);
        }
    }

    /** Gira (x,y,z) un ángulo en radianes alrededor del eje vertical de la escena. */
    private static double[] girarY(double[] d, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        // This is a rotation about Y in the x–z plane. At a = 90° it turns (1,0,0) into (0,0,-1).
        return new double[] { d[0] * c + d[2] * s, d[1], -d[0] * s + d[2] * c };
    }

    /** Un {@link ItemsCelula.Item} en su posición de la escena. */
    private void pieza(Minecraft mc, MultiBufferSource buffers, FabricadorBE b,
            ItemStack st, ItemsCelula.Item it, float escala, int luz) {
        piezaEn(mc, buffers, b, st, it, escena(it.centro()), escala, luz);
    }

    /** Dibuja un ítem en {@code p}, orientado según los ejes del {@link ItemsCelula.Item}. */
    private void piezaEn(Minecraft mc, MultiBufferSource buffers, FabricadorBE b,
            ItemStack st, ItemsCelula.Item it, Vector3f p, float escala, int luz) {
        if (st.isEmpty()) return;
        float s = TAM_ITEM * escala;
        Vector3f c0 = direccion(it.derecha()).mul(-s);
        Vector3f c1 = direccion(it.arriba()).mul(s);
        Vector3f c2 = direccion(it.normal()).mul(-s);
        PoseStack ps = new PoseStack();
        // The matrix columns are the item's scaled axes and its position. The right and normal
        // axes are negated to match the orientation that renderStatic uses for FIXED.
        ps.last().pose().set(c0.x, c0.y, c0.z, 0f, c1.x, c1.y, c1.z, 0f, c2.x, c2.y, c2.z, 0f, p.x, p.y, p.z, 1f);
        // The normals use the same axes but with unit length, so the scale does not darken the
        // lighting.
        ps.last().normal().set(new Matrix3f(new Vector3f(c0).normalize(), new Vector3f(c1).normalize(), new Vector3f(c2).normalize()));
        mc.getItemRenderer().renderStatic(st, ItemDisplayContext.FIXED, luz,
                OverlayTexture.NO_OVERLAY, ps, buffers, b.getLevel(), 0);
    }

    /**
     * Efectos de luz y chispas: el láser, el golpe de la prensa, el brillo del
     * ítem tocado, los cordones de soldadura, el halo, las bobinas, el campo y
     * la fusión.
     */
    private void efectos(FabricadorBE b, VisualCelula v, MultiBufferSource buffers, Camera camara) {
        VertexConsumer luz = TiposRender.luz(buffers);
        Vector3f izq = camara.getLeftVector();
        Vector3f arriba = camara.getUpVector();
        net.minecraft.world.level.Level nivel = b.getLevel();
        Vec3 cam = camara.getPosition();
        float t = v.t;
        Vector3f pieza = marcas.get("marca_pieza");

        // Láser: primero un haz guía fino, luego el haz fuerte con destello y chispas.
        Vector3f punta = marcas.get("marca_laser");
        Vector3f base = marcas.get("marca_laser_base");
        if (v.laser > 0.02 && punta != null && base != null && v.laserFin != null) {
            Vector3f dir = new Vector3f(punta).sub(base).normalize();
            Vector3f blanco = escena(v.laserFin);
            // The guide beam reaches full strength at 15% visibility. The strong beam fills the
            // remaining 85%.
            float guia = (float) Math.min(v.laserVisible, 0.15) / 0.15f;
            float fuerte = (float) Mth.clamp((v.laserVisible - 0.15) / 0.85, 0.0, 1.0);
            Luz.cinta(luz, punta, blanco, Luz.lado(dir, punta).mul(0.006f),
                    Luz.lado(dir, blanco).mul(0.006f), 1f, 0.35f, 0.15f,
                    0.55f * guia, 0.55f * guia);
            if (fuerte > 0.01f) {
                Luz.cinta(luz, punta, blanco, Luz.lado(dir, punta).mul(0.028f),
                        Luz.lado(dir, blanco).mul(0.040f), 1f, 0.55f, 0.20f,
                        0.32f * fuerte, 0.45f * fuerte);
                Luz.cinta(luz, punta, blanco, Luz.lado(dir, punta).mul(0.008f),
                        Luz.lado(dir, blanco).mul(0.010f), 1f, 0.96f, 0.86f,
                        0.95f * fuerte, 0.95f * fuerte);
                float latido = 0.85f + 0.15f * Mth.sin(t * 23f);
                Luz.disco(luz, blanco, izq, arriba, 0.12f * latido, 1f, 0.68f, 0.32f,
                        0.60f * fuerte);
                Luz.disco(luz, blanco, izq, arriba, 0.035f, 1f, 1f, 0.95f, 0.95f * fuerte);
                if (nivel != null && nivel.random.nextFloat() < 0.8f * fuerte) {
                    RandomSource r = nivel.random;
                    for (int k = 0; k < 1 + r.nextInt(3); k++) {
                        // The first spark is warm in colour; the rest are white. Positions are
                        // relative to the camera, so the camera position is added to get world
                        // coordinates.
                        nivel.addParticle(ModParticulas.de(ModParticulas.CHISPA,
                                        k == 0 ? 0x00FFD27A : 0x00FFFFFF, 0.035f + r.nextFloat() * 0.03f),
                                cam.x + blanco.x, cam.y + blanco.y, cam.z + blanco.z,
                                (r.nextFloat() - 0.5f) * 0.10f, 0.02f + r.nextFloat() * 0.07f,
                                (r.nextFloat() - 0.5f) * 0.10f);
                    }
                }
            }
        }

        // Destello de la prensa y chispas si el golpe es fuerte.
        Vector3f pie = marcas.get("marca_prensa");
        // Sparks only appear when golpe is above 0.8, and even then only 60% of the time.
        if (v.golpe > 0.04 && pie != null) {
            float g = (float) v.golpe;
            Luz.disco(luz, pie, izq, arriba, 0.10f * g + 0.02f, 1f, 0.7f, 0.35f, 0.7f * g);
            Luz.disco(luz, pie, izq, arriba, 0.035f * g, 1f, 1f, 0.95f, 0.95f * g);
            if (nivel != null && v.golpe > 0.8 && nivel.random.nextFloat() < 0.6f) {
                RandomSource r = nivel.random;
                for (int k = 0; k < 2 + r.nextInt(3); k++) {
                    nivel.addParticle(ModParticulas.de(ModParticulas.CHISPA, 0x00FFD27A,
                                    0.03f + r.nextFloat() * 0.03f),
                            cam.x + pie.x, cam.y + pie.y, cam.z + pie.z,
                            (r.nextFloat() - 0.5f) * 0.12f, 0.01f + r.nextFloat() * 0.05f,
                            (r.nextFloat() - 0.5f) * 0.12f);
                }
            }
        }

        // Brillo del ítem que toca el láser.
        if (v.laserToca >= 0 && v.laserToca < v.items.length && v.items[v.laserToca] != null
                && v.laserVisible > 0.5) {
            float cal = (float) Mth.clamp((v.laserVisible - 0.5) / 0.5, 0.0, 1.0);
            Luz.disco(luz, escena(v.items[v.laserToca].centro()), izq, arriba,
                    0.14f, 1f, 0.42f, 0.12f, 0.22f * cal);
        }

        // Cordones de soldadura: se enfrían con el tiempo desde que se trazaron.
        int n = Math.min(b.dentro().size(), 6);
        for (int k = 0; k < n; k++) {
            ItemsCelula.Item it = v.items[k];
            List<double[]> cordon = v.cordones.get(k);
            if (it == null || cordon.size() < 2) continue;
            // The weld bead sits half the piece's thickness plus 0.02 px off its face, on the side
            // opposite the normal.
            double sobre = v.formas[k].grosor() / 2.0 + 0.02;
            double[] prev = null; Vector3f pv = null;
            for (double[] q : cordon) {
                // Heat falls off exponentially with a time constant of 1.1 s. After about 4.3 s it
                // drops below 0.02 and that segment is no longer drawn.
                float calor = (float) Math.exp(-(t - q[2]) / 1.1);
                double[] m = {
                    it.centro()[0] + it.derecha()[0] * q[0] + it.arriba()[0] * q[1] - it.normal()[0] * sobre,
                    it.centro()[1] + it.derecha()[1] * q[0] + it.arriba()[1] * q[1] - it.normal()[1] * sobre,
                    it.centro()[2] + it.derecha()[2] * q[0] + it.arriba()[2] * q[1] - it.normal()[2] * sobre
                };
                Vector3f p = escena(m);
                // Sin tramo entre puntos alejados: el cordón no es continuo.
                if (prev != null && calor > 0.02f && Math.hypot(q[0] - prev[0], q[1] - prev[1]) < 0.7) {
                    float g1 = Mth.clamp(calor * 1.4f - 0.4f, 0f, 1f);
                    float b1 = Mth.clamp(calor * 2.0f - 1.2f, 0f, 1f);
                    Luz.trazo(luz, List.of(pv, p), 0.005f + 0.006f * calor,
                            1f, 0.25f + 0.6f * g1, 0.08f + 0.7f * b1, Math.min(1f, calor * 1.3f));
                }
                prev = q; pv = p;
            }
        }

        // Halo: dos anillos en el eje de los cabezales y cintas desde cada cabezal.
        double halo = Mth.clamp((v.estado.halo - 14.3) / 3.0, 0.0, 1.0);
        if (halo > 0.01 && pieza != null) {
            Vector3f[] cab = new Vector3f[4]; Vector3f eje = null;
            for (int k = 0; k < 4; k++) cab[k] = marcas.get("marca_cabezal_" + k);
            // The halo axis needs heads 0 and 2. Without either one, neither the rings nor the
            // ribbons are drawn.
            if (cab[0] != null && cab[2] != null) eje = new Vector3f(cab[0]).add(cab[2]).mul(0.5f);
            if (eje != null) {
                anillo(luz, eje, 0.58125f, 1f, 0.42f, 0.18f, 0.5f * (float) halo);
                anillo(luz, eje, 0.2125f,
                        1f, 0.62f, 0.28f, 0.35f * (float) halo);
                for (Vector3f cb : cab)
                    if (cb != null) {
                        Vector3f d = new Vector3f(eje).sub(cb).normalize();
                        Luz.cinta(luz, cb, eje, Luz.lado(d, cb).mul(0.006f),
                                Luz.lado(d, eje).mul(0.025f), 1f, 0.35f, 0.15f, 0.6f * (float) halo, 0.15f * (float) halo);
                    }
            }
        }

        // Bobinas: relámpagos desde cada bobina hasta la pieza.
        double bob = v.estado.bobinas;
        if (bob > 0.6 && pieza != null) {
            // The coils start at 0.6 and are full at 1.0. Above 1.0 the alpha goes past its
            // nominal value.
            float a = (float) ((bob - 0.6) / 0.4);
            // The seed changes 11 times per second and differs for each block, so the lightning
            // holds its shape between updates.
            Random azar = new Random((long)(t * 11f) * 131L + b.getBlockPos().hashCode());
            for (int k = 0; k < 4; k++) {
                Vector3f p = marcas.get("marca_bobina_" + k);
                if (p != null)
                    Luz.relampago(luz, p, pieza, azar, 8, 0.12f, 0.016f,
                            1f, 0.74f, 0.38f, 0.85f * a);
            }
            Luz.disco(luz, pieza, izq, arriba, 0.20f, 1f, 0.8f, 0.45f, 0.4f * a);
        }

        // Campo: cuatro anillos apilados alrededor de la pieza y el haz del emisor.
        double campo = v.campo;
        if (campo > 0.35 && pieza != null) {
            float c = (float) Mth.clamp((campo - 0.35) / 0.65, 0.0, 1.0);
            for (int k = 0; k < 4; k++) {
                // The four rings sit at ±0.8 and ±2.4 px, converted to blocks. Their radius
                // narrows with height along a curve, with a floor of 1e-4 so it never takes the
                // root of a negative.
                float y = (k - 1.5f) * 1.6f / 16f;
                float r = (float) Math.sqrt(Math.max(1e-4, 0.42 * 0.42 - y * y * 2.2));
                anillo(luz, new Vector3f(pieza).add(new Vector3f(ey).mul(y * 16f)),
                        r * (0.6f + 0.4f * c), 1f, 0.6f, 0.25f, 0.28f * c);
            }
            Vector3f emisor = marcas.get("marca_emisor");
            if (emisor != null) {
                // Durante la entrega el haz baja del emisor a la pieza y se ensancha
                // alrededor del segundo 1,05.
                GuionCelula.Contexto cx = v.contexto;
                boolean entrega = cx != null && cx.paso() == PasoCelula.ENTREGAR;
                // During delivery the beam descends between 0.10 and 0.50 s. The fusion peaks at
                // 1.05 s and fades out by 0.45 and 1.65 s.
                float baja = entrega ? CoreografiaFabricador.suave((float)((cx.t() - 0.10) / 0.40)) : 1f;
                float funde = entrega ? (float) Math.max(0, 1 - Math.abs(cx.t() - 1.05) / 0.60) : 0f;
                if (baja > 0.01f) {
                    Vector3f fin = new Vector3f(emisor).lerp(pieza, baja);
                    Vector3f d = new Vector3f(pieza).sub(emisor).normalize();
                    Luz.cinta(luz, emisor, fin, Luz.lado(d, emisor).mul(0.08f + 0.05f * funde),
                            Luz.lado(d, fin).mul(0.02f + 0.03f * funde), 1f, 0.6f, 0.25f, (0.12f + 0.25f * funde) * c, (0.3f + 0.4f * funde) * c);
                    // núcleo blanco, visible al fundir
                    Luz.cinta(luz, emisor, fin, Luz.lado(d, emisor).mul(0.012f), Luz.lado(d, fin).mul(0.008f), 1f, 0.92f, 0.8f, 0.5f * funde * c, 0.85f * funde * c);
                    // punta del haz mientras aún baja
                    if (baja < .98f) Luz.disco(luz, fin, izq, arriba, 0.05f, 1f, 0.85f, 0.6f, 0.7f * c);
                }
            }
        }

        // Fusión: destello en la pieza.
        if (v.fusion > 0.01 && pieza != null) {
            float f = (float) v.fusion;
            Luz.disco(luz, pieza, izq, arriba, 0.50f * f, 1f, 0.72f, 0.38f, 0.45f * f);
            Luz.disco(luz, pieza, izq, arriba, 0.14f * f, 1f, 0.97f, 0.90f, 0.85f * f);
        }
    }

    /** Anillo horizontal (plano de los ejes X y Z de la escena). {@code radio} en bloques. */
    private void anillo(VertexConsumer luz, Vector3f c, float radio, float r, float g, float b, float a) {
        // Rings that are almost invisible are not drawn. The ring has 41 points so that it closes
        // on itself.
        if (a <= 0.01f) return;
        Vector3f ux = new Vector3f(ex).normalize();
        Vector3f uz = new Vector3f(ez).normalize();
        List<Vector3f> puntos = new ArrayList<>();
        for (int k = 0; k <= 40; k++) {
            float ang = k * 6.2831853f / 40f;
            puntos.add(new Vector3f(c).add(new Vector3f(ux).mul(Mth.cos(ang) * radio))
                    .add(new Vector3f(uz).mul(Mth.sin(ang) * radio)));
        }
        Luz.trazo(luz, puntos, 0.01f, r, g, b, a);
    }

    /**
     * Un sonido del guion: paso, segundo dentro del paso, evento, volumen y
     * tono. {@code enVentana} lo retrasa por la ventana de entrada;
     * {@code union} lo marca como parte de la secuencia de unión.
     */
    private record Sonido(PasoCelula paso, double segundos, Supplier<SoundEvent> evento,
            float volumen, float tono, boolean enVentana, boolean union) {
        Sonido(PasoCelula paso, double segundos, Supplier<SoundEvent> evento,
                float volumen, float tono, boolean enVentana) {
            this(paso, segundos, evento, volumen, tono, enVentana, false);
        }
    }

    /** Sonidos de la secuencia de unión para un paso. */
    private static Sonido[] union(PasoCelula paso) {
        return new Sonido[] {
                new Sonido(paso, 0.02, ModSonidos.FABRICADOR_SERVO, 0.30f, 0.99f, false, true),
                new Sonido(paso, 1.20, ModSonidos.FABRICADOR_PINZA, 0.50f, 0.94f, false, true),
                new Sonido(paso, 1.75, ModSonidos.FABRICADOR_PINZA, 0.35f, 1.07f, false, true),
                new Sonido(paso, 2.85, ModSonidos.FABRICADOR_LASER, 0.30f, 1.02f, false, true),
                new Sonido(paso, 3.55, ModSonidos.FABRICADOR_SERVO, 0.30f, 1.02f, false, true),
        };
    }

    private static final Sonido[] SONIDOS = Stream.of(new Sonido[][] {
            { new Sonido(PasoCelula.PREPARAR, 0.00, ModSonidos.FABRICADOR_ARRANQUE, 0.70f, 1.00f, false),
            new Sonido(PasoCelula.PREPARAR, 0.05, ModSonidos.FABRICADOR_SERVO, 0.40f, 0.95f, false),
            new Sonido(PasoCelula.PREPARAR, 0.45, ModSonidos.FABRICADOR_SERVO, 0.45f, 1.01f, false),
            new Sonido(PasoCelula.COGER, 0.00, ModSonidos.FABRICADOR_SERVO, 0.35f, 1.03f, false),
            new Sonido(PasoCelula.COGER, 0.90, ModSonidos.FABRICADOR_PINZA, 0.28f, 1.10f, false),
            new Sonido(PasoCelula.COGER, 1.08, ModSonidos.FABRICADOR_PINZA, 0.32f, 1.04f, false),
            new Sonido(PasoCelula.COGER, 1.45, ModSonidos.FABRICADOR_SERVO, 0.35f, 0.97f, false),
            new Sonido(PasoCelula.COGER, 2.50, ModSonidos.FABRICADOR_PINZA, 0.40f, 0.98f, false),
            new Sonido(PasoCelula.COGER, 3.53, ModSonidos.FABRICADOR_PINZA, 0.50f, 1.00f, false),
            new Sonido(PasoCelula.COGER, 4.15, ModSonidos.FABRICADOR_SERVO, 0.40f, 1.01f, false),
            new Sonido(PasoCelula.COGER, 5.72, ModSonidos.FABRICADOR_PINZA,  0.45f, 1.03f, false),
            new Sonido(PasoCelula.COGER, 6.30, ModSonidos.FABRICADOR_SERVO, 0.30f, 0.95f, false),
            new Sonido(PasoCelula.SOLDAR, 0.00, ModSonidos.FABRICADOR_SERVO, 0.40f, 0.98f, false),
            new Sonido(PasoCelula.SOLDAR, 0.78, ModSonidos.FABRICADOR_PINZA, 0.40f, 0.95f, false),
            new Sonido(PasoCelula.SOLDAR, 1.05, ModSonidos.FABRICADOR_LASER,  0.35f, 1.00f, false),
            new Sonido(PasoCelula.ENSAMBLAR, 0.00, ModSonidos.FABRICADOR_SERVO, 0.40f, 1.00f, false),
            new Sonido(PasoCelula.ENSAMBLAR, 0.75, ModSonidos.FABRICADOR_PINZA, 0.40f, 0.95f, false),
            new Sonido(PasoCelula.ENSAMBLAR, 0.86, ModSonidos.FABRICADOR_PINZA, 0.50f, 0.96f, false),
            new Sonido(PasoCelula.ENSAMBLAR, 1.30, ModSonidos.FABRICADOR_PINZA, 0.50f, 0.97f, false),
            new Sonido(PasoCelula.CALIBRAR, 0.00, ModSonidos.FABRICADOR_ESCANER, 0.35f, 1.00f, true),
            new Sonido(PasoCelula.CARGAR, 0.05, ModSonidos.FABRICADOR_CARGA, 0.35f, 1.00f, true),
            new Sonido(PasoCelula.ENTREGAR, 0.50, ModSonidos.FABRICADOR_FUSION, 0.35f, 1.00f, false),
            new Sonido(PasoCelula.ENTREGAR, 2.05, ModSonidos.FABRICADOR_SERVO, 0.40f, 0.95f, false),
            new Sonido(PasoCelula.ENTREGAR, 3.00, ModSonidos.FABRICADOR_ENTREGA, 0.35f, 1.00f, false),
            }, union(PasoCelula.COGER), union(PasoCelula.UNIR) }).flatMap(Arrays::stream).toArray(Sonido[]::new);

    /**
     * Lanza los sonidos cuyo instante se ha cruzado desde el frame anterior.
     * El volumen baja y el tono sube con el ritmo de la máquina.
     */
    private void sonidos(FabricadorBE b, VisualCelula v, Camera camara) {
        GuionCelula.Contexto c = v.contexto;
        FabricadorBE.Instante in = b.instante(0f);
        // The map is updated before any early return. A Fabricador seen for the first time
        // therefore plays nothing, and the next frame already has a previous step and time to
        // compare against.
        double[] antes = ANTES.put(b, new double[] { c == null ? -1 : in.paso(), c == null ? 0 : c.t() });
        if (c == null || antes == null || b.getLevel() == null) return;
        // When the step changes, the previous time becomes just below zero. Any cue at 0.00 in the
        // new step then counts as crossed, rather than being lost because the old time was larger.
        boolean mismo = antes[0] == in.paso();
        double ahora = c.t(), previo = mismo ? antes[1] : -1e-3;
        // Time that stops or goes backwards within the same step plays nothing. Each cue fires
        // only on the one frame where its instant falls inside (previo, ahora].
        if (mismo && previo >= ahora) return;  // el tiempo no avanza
        Vector3f centro = marcas.get("marca_pieza");
        if (centro == null) return;
        Vec3 donde = camara.getPosition().add(centro.x, centro.y, centro.z);
        // Cues marked enVentana are pushed back by the entry window: 1.30 s when c.entrar() is
        // true, otherwise 0.10 s.
        double ventana = c.entrar() ? 1.30 : 0.10;
        // The floor of 1.0 keeps a slow or zero rhythm from dividing the delay by zero and from
        // raising the volume above its base.
        double ritmo = Math.max(1.0, b.ritmo());
        if (b.volumenOs() <= 0f) return;
        // Volume falls with the rhythm as ritmo^-0.8. At ritmo 1 the factor is 0.55 × volumenOs;
        // at ritmo 2 it is about 0.55 × 0.574 ≈ 0.32 × volumenOs.
        float suave = 0.55f * b.volumenOs() * (float) Math.pow(ritmo, -0.8);
        // Pitch rises by 0.10 per unit of rhythm above 1, capped at +0.24. Any ritmo of 3.4 or
        // more gives a factor of 1.24.
        float tonoRitmo = 1f + 0.10f * (float) Math.min(ritmo - 1.0, 2.4);
        for (Sonido s : SONIDOS) {
            if (s.paso() != c.paso()) continue;
            // Los de la unión no suenan en la primera pasada de COGER.
            if (s.union() && c.paso() == PasoCelula.COGER && c.k() == 0) continue;
            double cuando = s.segundos() + (s.enVentana() ? ventana : 0.0);
            // A cue fires only if its instant falls within the last 0.30 seconds. After a long gap
            // between frames, such as a paused game, stale cues are dropped instead of all playing
            // at once.
            if (previo >= cuando || cuando > ahora || ahora - cuando >= 0.30) continue;
            // Duración restante del paso en segundos reales, más un margen.
            SoundEvent sonido = s.evento().get();
            // The limit is the time left in the step at real speed, plus 0.6 seconds. For example,
            // a step of 4 s, a cue at 1 s and ritmo 2 give (4 - 1) / 2 + 0.6 = 2.1 s.
            double delay = (c.paso().segundos() - cuando) / ritmo + 0.60;
            DisparoAcotado.lanzar(sonido, SoundSource.BLOCKS, s.volumen() * suave,
                    s.tono() * tonoRitmo, donde.x, donde.y, donde.z, delay);
        }
    }

    @Override
    public AABB getRenderBoundingBox(FabricadorBE b) {
        // The box covers 1.6 blocks to each side and 3.4 blocks upward, so the arm and its effects
        // are not culled while they are visible.
        return new AABB(b.getBlockPos()).inflate(1.6, 0, 1.6).expandTowards(0, 3.4, 0);
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    @Override
    protected boolean puedeOcultarse(FabricadorBE b) {
        // Solo sin trabajo y con el brazo aparcado o quieto.
        VisualCelula v = VisualCelula.de(b);
        // The model may only be hidden with no work in progress. The arm must also be parked, or
        // at least not on its way to parking.
        return !b.trabajando() && (v.sim.aparcada() || !v.sim.aparcando()) && super.puedeOcultarse(b);
    }
}
