/*
 * Draws the kinetic transducer block with GeckoLib and adds glowing overlays, a monitor screen and
 * spark particles, all driven by the block entity's live state. render resets the per-frame fields
 * and then lets the GeckoLib bone walk run. During that walk, renderRecursively works out each
 * glow bone's brightness and emissive colour into instance fields, and renderCubesOfBone reads
 * those fields to queue emissive entries, painted masks and the screen pose. After the walk,
 * dibujarEmisivos replays the queue in additive layers, MonitorSimple draws the screen and chispas
 * spawns particles. The fields are shared between these hooks within one render call, so they must
 * be set before they are read; the shadow pass skips all the extras.
 */
package com.velnevex.celestech.integracion.create.cliente;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.LienzoMonitor;
import com.velnevex.celestech.cliente.comun.LucesDatos;
import com.velnevex.celestech.cliente.comun.MallasMaquina;
import com.velnevex.celestech.cliente.comun.MonitorSimple;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.Resplandores;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.integracion.create.TransductorCineticoBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renderer del Transductor Cinético. Los brillos de luces, rotor, bobinas, bornes, pantalla y
 * pilotos dependen del estado vivo del BE y de la secuencia de arranque y apagado.
 */
public class TransductorCineticoRenderer extends GeoBlockRenderer<TransductorCineticoBE> {

    /**
     * Model key used for every LucesDatos and MallasMaquina lookup in this renderer.
     */
    private static final ResourceLocation GEO =
            CelesTech.id("geo/block/transductor_cinetico.geo.json");

    /**
     * Bone whose first cube gives the screen bounds; brilloBase and arranque also match it by
     * name.
     */
    private static final String HUESO_PANTALLA = "monitor_pantalla_brillo";

    /** Fuerza del emisivo con pack de shaders. */
    private static final float FUERZA_EMISIVA = 0.9F;
    /** Fuerza del emisivo sin pack de shaders. */
    private static final float FUERZA_SIN_PACK = 0.6F;

    /**
     * Snapshot of one bone taken during the walk so it can be drawn again afterwards; color is
     * packed ARGB, and a null cubos means the whole bone with the model texture, while a non-null
     * cubos lists the cube indices drawn on a plain white or mask texture.
     */
    private record Emisivo(Matrix4f pose, Matrix3f normal, GeoBone hueso, int color, int @Nullable [] cubos) {
    }

    /**
     * Entries for lit bones; filled in renderCubesOfBone and emptied by dibujarEmisivos and by
     * render.
     */
    private final List<Emisivo> emisivos = new ArrayList<>();
    /**
     * Painted-mask entries; their color is 0 because the mask colour is computed once at draw
     * time.
     */
    private final List<Emisivo> pintadas = new ArrayList<>();

    /**
     * Emissive ARGB of the bone being walked, where 0 means the bone gets no glow;
     * renderRecursively writes it and renderCubesOfBone reads it for the same bone.
     */
    private int emisivoActual;

    /**
     * Light data and per-material colours of the current glow bone, or null for bones without a
     * glow.
     */
    private @Nullable LucesDatos.Luz luzActual;
    private @Nullable Map<String, Integer> coloresActuales;
    private @Nullable TransductorCineticoBE actual;
    /**
     * Animation time in seconds, built from game time plus the partial tick; every sine-based
     * pulse below reads it.
     */
    private float tiempo;
    /**
     * True during a shader shadow pass, when only the base geometry is drawn.
     */
    private boolean sombras;

    /**
     * Stays null until the screen bone is visited in this frame; min and max are reused vectors
     * that Resplandores.limites fills with the screen bounds.
     */
    private @Nullable Matrix4f posePantalla;
    private final Vector3f min = new Vector3f();
    private final Vector3f max = new Vector3f();

    /** Último tick en que salió chispa de cada unidad. */
    private static final Map<TransductorCineticoBE, Long> CHISPAS = new MapaDeMaquinas<>();

    public TransductorCineticoRenderer() {
        super(new TransductorCineticoModel());
    }

    /**
     * Clears every per-frame field before super.render so no bone sees the values left over from
     * the previous block drawn by this shared renderer.
     */
    @Override
    public void render(TransductorCineticoBE be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int luz, int overlay) {
        Level level = be.getLevel();
        this.sombras = CompatShaders.pasadaSombras();
        this.actual = be;
        // With no level, the time falls back to 0 seconds, so animations freeze at their starting
        // phase.
        this.tiempo = RelojAnimacion.segundos(level == null ? 0L : level.getGameTime(), partialTick);

        // Must run before the bone walk, because brillo and arranque read the startup and shutdown
        // progress for this same time.
        CicloArranque.actualizar(be, this.tiempo);
        this.posePantalla = null;
        this.emisivos.clear();
        this.pintadas.clear();
        this.emisivoActual = 0;
        this.luzActual = null;
        this.coloresActuales = null;
        // The mesh batch is discarded before the walk fills it through apuntar, and it is flushed
        // by vaciar right after.
        MallasMaquina.descartar();
        MallasMaquina.lejos = false;
        try {
            super.render(be, partialTick, poseStack, buffers, luz, overlay);
            MallasMaquina.vaciar(buffers);
            // In the shadow pass, drawing stops once the mesh is flushed; the finally block still
            // resets the fields.
            if (sombras) {
                return;
            }
            dibujarEmisivos(buffers);
            if (posePantalla != null) {
                Matrix4f pose = posePantalla;
                // The screen title is the block's translated name in upper case; pantalla draws
                // the screen body.
                MonitorSimple.dibujar(be, pose, min, max, buffers, partialTick,
                        Language.getInstance().getOrDefault(be.getBlockState().getBlock().getDescriptionId())
                                .toUpperCase(Locale.ROOT),
                        (l, t, encendida) -> pantalla(l, be, t));
            }
            chispas(be, level);
        } finally {
            // Drops the block entity reference so a later call cannot draw against a stale unit.
            this.actual = null;
            this.emisivoActual = 0;
            this.luzActual = null;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, TransductorCineticoBE be, GeoBone hueso,
                                  RenderType renderType, MultiBufferSource buffers,
                                  VertexConsumer buffer, boolean reRender, float partialTick,
                                  int luz, int overlay, int color) {
        String nombre = hueso.getName();
        // Only bones whose names end in "_brillo" glow. A bone gets an emissive colour only
        // outside the shadow pass, above 0.02 brightness, and when a shader pack is active or its
        // light is a surface light. Surface lights use their own colour instead of the tinted one.
        // For example, b 0.5 with light strength 2 feeds 1.0 into emisivo.
        if (nombre.endsWith("_brillo")) {
            float b = Mth.clamp(brillo(nombre, be), 0.0F, 1.0F);
            luz = ProgramaLuces.luzPropia(luz, b);
            color = ProgramaLuces.colorLampara(color, b, 0xFFFFFF);
            this.luzActual = LucesDatos.de(GEO, nombre);
            boolean superficie = luzActual != null && luzActual.superficie();
            boolean pack = CompatShaders.packActivo();
            this.emisivoActual = !sombras && b > 0.02F && (pack || superficie)
                    ? emisivo(superficie ? luzActual.color() : color,
                    b * (luzActual == null ? 1.0F : luzActual.fuerza()), pack) : 0;
            this.coloresActuales = null;
            // Surface lights with materials get one scaled colour per material key, and the mesh
            // path uses these instead of the single colour.
            if (emisivoActual != 0 && superficie && !luzActual.materiales().isEmpty()) {
                this.coloresActuales = new HashMap<>();
                for (Map.Entry<String, Integer> c : luzActual.materiales().entrySet()) {
                    coloresActuales.put(c.getKey(),
                            emisivo(c.getValue(), b * luzActual.fuerza(), pack));
                }
            }
        } else {
            // Non-glow bones clear the state so their cubes are not queued with the last glow
            // bone's colour.
            this.emisivoActual = 0;
            this.luzActual = null;
            this.coloresActuales = null;
        }
        // Passes on the altered light and colour so the bone's normal pass is already brightened.
        super.renderRecursively(poseStack, be, hueso, renderType, buffers, buffer,
                reRender, partialTick, luz, overlay, color);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone hueso, VertexConsumer buffer,
                                  int luz, int overlay, int color) {
        if (hueso.isHidden()) {
            return;
        }
        // When a prebuilt mesh exists for the model, the bone is recorded there. Its emissive copy
        // is added only for non-surface lights, or for surface lights that have material colours.
        if (MallasMaquina.tiene(GEO)) {
            MallasMaquina.apuntar(poseStack, GEO, hueso, luz, overlay, color);
            boolean superficieMalla = luzActual != null && luzActual.superficie();
            if (!sombras && emisivoActual != 0
                    && (!superficieMalla || coloresActuales != null)) {
                MallasMaquina.apuntarEmisivo(poseStack, GEO, hueso, emisivoActual,
                        superficieMalla ? coloresActuales : null);
            }
        }
        // Pose and normal are copied because the PoseStack entry is changed as the walk continues;
        // the copies let dibujarEmisivos replay the bone later.
        if (!sombras && actual != null && !hueso.getCubes().isEmpty()) {
            int[] pint = LucesDatos.pintadas(GEO, hueso.getName());
            if (pint != null) {
                this.pintadas.add(new Emisivo(new Matrix4f(poseStack.last().pose()),
                        new Matrix3f(poseStack.last().normal()), hueso, 0, pint));
            }
            if (emisivoActual != 0) {
                boolean superficie = luzActual != null && luzActual.superficie();
                // A surface light without a cube list is not queued for cube replay.
                if (!superficie || luzActual.cubos() != null) {
                    this.emisivos.add(new Emisivo(new Matrix4f(poseStack.last().pose()),
                            new Matrix3f(poseStack.last().normal()), hueso, emisivoActual,
                            superficie ? luzActual.cubos() : null));
                }
            }
        }

        // The normal textured pass always runs, even for bones that are also queued for glow.
        super.renderCubesOfBone(poseStack, hueso, buffer, luz, overlay, color);

        // The screen pose is captured after the normal pass, and its bounds come only from the
        // bone's first cube.
        if (!sombras && HUESO_PANTALLA.equals(hueso.getName()) && !hueso.getCubes().isEmpty()) {
            this.posePantalla = new Matrix4f(poseStack.last().pose());
            Resplandores.limites(hueso.getCubes().get(0), min, max);
        }
    }

    /**
     * Scales each RGB channel by the pack or no-pack strength times b and forces full alpha. For
     * example, 0xFF8040 with a pack and b 1 gives k 0.9, so r 230, g 115 and b 58, which is
     * 0xFFE6733A.
     */
    private static int emisivo(int color, float b, boolean pack) {
        float k = (pack ? FUERZA_EMISIVA : FUERZA_SIN_PACK) * b;
        int r = Math.round(((color >> 16) & 0xFF) * k);
        int g = Math.round(((color >> 8) & 0xFF) * k);
        int az = Math.round((color & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | az;
    }

    /**
     * Replays the queued entries at full brightness (0xF000F0) with no overlay. Each buffer is
     * fetched only when the first matching entry appears, so no empty layer is opened.
     */
    private void dibujarEmisivos(MultiBufferSource buffers) {
        PoseStack ps = new PoseStack();
        int sinOverlay = OverlayTexture.NO_OVERLAY;
        VertexConsumer vc = null;
        // First pass: whole bones, drawn additively with the block's own texture.
        for (Emisivo e : emisivos) {
            if (e.cubos() != null) {
                continue;
            }
            if (vc == null) {
                vc = buffers.getBuffer(TiposRender.aditivo(getTextureLocation(actual)));
            }
            ps.last().pose().set(e.pose());
            ps.last().normal().set(e.normal());
            super.renderCubesOfBone(ps, e.hueso(), vc, 0xF000F0, sinOverlay, e.color());
        }

        vc = null;
        // Second pass: only the listed cubes on a white texture; indices outside the bone's cube
        // list are skipped.
        for (Emisivo e : emisivos) {
            if (e.cubos() == null) {
                continue;
            }
            if (vc == null) {
                vc = buffers.getBuffer(TiposRender.aditivo(TiposRender.BLANCO));
            }
            ps.last().pose().set(e.pose());
            ps.last().normal().set(e.normal());
            List<GeoCube> cubos = e.hueso().getCubes();
            for (int i : e.cubos()) {
                if (i >= 0 && i < cubos.size()) {
                    ps.pushPose();
                    renderCube(ps, cubos.get(i), vc, 0xF000F0, sinOverlay, e.color());
                    ps.popPose();
                }
            }
        }

        // Painted masks share one grey intensity. Without a pack and with the unit off, k is 0.6 ×
        // 0.15 = 0.09, which gives c 23 and colour 0xFF171717.
        if (!pintadas.isEmpty()) {
            float k = (CompatShaders.packActivo() ? FUERZA_EMISIVA : FUERZA_SIN_PACK)
                    * (actual != null && actual.encendido() ? 1.0F : 0.15F);
            int c = Math.round(255.0F * Math.min(1.0F, k));
            int color = 0xFF000000 | (c << 16) | (c << 8) | c;
            VertexConsumer vp = buffers.getBuffer(TiposRender.aditivo(LucesDatos.mascara(GEO)));
            for (Emisivo e : pintadas) {
                ps.last().pose().set(e.pose());
                ps.last().normal().set(e.normal());
                List<GeoCube> cubos = e.hueso().getCubes();
                for (int i : e.cubos()) {
                    if (i >= 0 && i < cubos.size()) {
                        ps.pushPose();
                        renderCube(ps, cubos.get(i), vp, 0xF000F0, sinOverlay, color);
                        ps.popPose();
                    }
                }
            }
        }
        // Emptied here so a later call without a render reset never draws these entries twice.
        emisivos.clear();
        pintadas.clear();
    }

    /**
     * Brillo de un piloto según el estado de la máquina: encendido, carga de la red, marcha,
     * RPM y energía del búfer, más las secuencias de arranque y apagado.
     */
    private float brillo(String hueso, TransductorCineticoBE be) {
        // Durante el apagado cada piloto pasa del brillo en marcha al de reposo con una
        // curva cuadrática.
        float ap = CicloArranque.apagado(be, tiempo);
        // The squared factor makes lights leave the running level quickly at first; at ap 0.5 only
        // a quarter of the running-minus-idle gap is left.
        if (ap > 0.0F) {
            float reposo = brilloBase(hueso, be, false);
            float marcha = brilloBase(hueso, be, true);
            return reposo + (marcha - reposo) * ap * ap;
        }
        // A negative value from segundosDeArranque is treated as "no startup running", so the
        // plain brightness is used.
        float b = brilloBase(hueso, be, be.girando());
        float seg = CicloArranque.segundosDeArranque(be, tiempo);
        return seg < 0.0F ? b : arranque(hueso, b, seg);
    }

    /**
     * Brillo de cada piloto durante la secuencia de arranque, a partir del brillo normal y de
     * los segundos transcurridos.
     */
    private float arranque(String hueso, float normal, float seg) {
        switch (hueso) {
            case "luces_brillo" -> {
                // parpadea mientras sube durante los primeros 0,9 s.
                float destello = seg < 0.9F && Mth.sin(seg * 55.0F) < -0.3F ? 0.3F : 1.0F;
                // The ramp never drops below a quarter; at 0.45 s, a light with normal brightness
                // 1 is at 0.5 unless the flicker cuts it to 0.15.
                return normal * destello * Math.max(0.25F, Mth.clamp(seg / 0.9F, 0.0F, 1.0F));
            }
            case "bobinas_brillo" -> {
                // Coils hold at 0.15 until 0.4 s and then ease in quadratically until 2.2 s. The
                // 0.25 flicker fades out as e approaches 1.
                float e = Mth.clamp((seg - 0.4F) / 1.8F, 0.0F, 1.0F);
                e = e * e;
                float escarcha = 0.15F + (normal - 0.15F) * e;
                float chispa = Mth.sin(seg * 31.0F) > 0.5F ? 0.25F : 0.0F;
                return escarcha + (1.0F - e) * chispa;
            }
            case "rotor_brillo" -> {
                // The rotor rises linearly from 0.2 to its normal value between 0.8 s and 2.4 s.
                return 0.2F + (normal - 0.2F) * Mth.clamp((seg - 0.8F) / 1.6F, 0.0F, 1.0F);
            }
            case "monitor_pantalla_brillo" -> {
                // The screen glow stays dim for the first 0.3 s.
                return seg < 0.3F ? 0.25F : normal;
            }
            default -> {
                if (hueso.startsWith("carga_")) {
                    // una ola de luz barre los segmentos de carga.
                    int k = hueso.charAt(6) - '0';
                    float ola = seg / 0.9F * 6.5F - 0.5F;
                    return Math.max(normal, Mth.clamp(1.0F - Math.abs(ola - k) / 1.3F, 0.0F, 1.0F));
                }
                if (hueso.startsWith("par_")) {
                    // otra ola, algo retrasada, recorre los pares.
                    int k = hueso.charAt(4) - '0';
                    // This wave starts at 0.3 s, moves 10 positions every 0.9 s and peaks at 0.9.
                    // Taking the max keeps any pair from dropping below its normal brightness.
                    float ola = (seg - 0.3F) / 0.9F * 10.0F;
                    return Math.max(normal, 0.9F * Mth.clamp(1.0F - Math.abs(ola - k) / 1.6F, 0.0F, 1.0F));
                }
                if (hueso.startsWith("marcha_")) {
                    // subida escalonada: cada piloto se enciende a su tiempo según su índice.
                    int k = hueso.charAt(7) - '0';
                    // marcha_k lights after 0.5 + 0.18k seconds; for example, marcha_3 lights
                    // after 1.04 s.
                    return seg > 0.5F + k * 0.18F ? normal : 0.15F;
                }
                return normal;
            }
        }
    }

    private float brilloBase(String hueso, TransductorCineticoBE be, boolean gira) {
        float energia = be.nivelEnergia();
        // búfer casi seco: las lámparas y los brillos tartamudean.
        boolean apuro = be.encendido() && energia < 0.08F;
        // When the unit is on but its energy is below 8 %, a square wave switches glows between
        // full and 0.2.
        float parpadeo = apuro ? (Mth.sin(tiempo * 9.0F) > 0.0F ? 1.0F : 0.2F) : 1.0F;
        return switch (hueso) {
            case "luces_brillo" -> (be.encendido() && (energia > 0.0F || gira) ? 1.0F : 0.25F) * parpadeo;
            // When spinning, the rotor pulses between 0.6 and 1.0; otherwise it stays at 0.2.
            case "rotor_brillo" -> gira ? 0.8F + 0.2F * Mth.sin(tiempo * 7.0F) : 0.2F;
            // Coil glow rises with grid load and pulses faster at higher RPM, and it is capped at
            // 1.
            case "bobinas_brillo" -> gira
                    ? Math.min(1.0F, 0.5F + 0.35F * be.cargaRed()
                    + 0.15F * (0.5F + 0.5F * Mth.sin(tiempo * (3.0F + be.rpm() / 24.0F)))) : 0.15F;
            case "bornes_brillo" -> energia > 0.0F ? 0.9F : 0.2F;
            case "monitor_brillo", "monitor_pie_brillo" -> be.encendido() ? 1.0F : 0.3F;
            case HUESO_PANTALLA -> gira ? 0.55F : 0.25F;
            default -> {
                if (hueso.startsWith("par_")) {
                    int k = hueso.charAt(4) - '0';
                    // Grid load sets how many pair lights are lit. A load of 0.4 gives round(3.2)
                    // = 3, so par_0 to par_3 are lit and par_3 pulses.
                    int encendidos = Math.round(be.cargaRed() * 8.0F);
                    yield (gira && k <= encendidos)
                            ? (k == encendidos ? 0.75F + 0.25F * Mth.sin(tiempo * 6.0F) : 1.0F) : 0.15F;
                }
                if (hueso.startsWith("marcha_")) {
                    int k = hueso.charAt(7) - '0';
                    // Gear lights up to one past the current gear are lit, and they share the
                    // low-energy stutter.
                    yield k <= be.marcha() + 1 ? 1.0F * parpadeo : 0.15F;
                }
                if (hueso.startsWith("carga_")) {
                    // barra de energía: cada segmento se enciende según su fracción del búfer;
                    // el segmento a medio llenar late.
                    int k = hueso.charAt(6) - '0';
                    // Each segment covers a fifth of the buffer. At energy 0.5, carga_1 and
                    // carga_2 are full, carga_3 is at half and pulsing, and carga_4 stays at the
                    // 0.1 floor.
                    float v = Mth.clamp(energia * 5.0F - (k - 1), 0.0F, 1.0F);
                    boolean ultima = v > 0.0F && v < 1.0F;
                    yield v * 0.9F * (ultima ? (0.8F + 0.2F * Mth.sin(tiempo * 4.0F)) : 1.0F) + 0.1F;
                }
                // Any other glow bone stays dark.
                yield 0.0F;
            }
        };
    }

    /** Pantalla del monitor: estado, RPM, gasto, carga de la red, energía y marcha. */
    private static void pantalla(LienzoMonitor l, TransductorCineticoBE be, float t) {
        // State 2 is running (orange), state 1 is alarm (red, blinking), and anything else is
        // grey.
        int estado = be.estado();
        boolean marcha = estado == 2;
        int color = marcha ? 0xFFFF8A1F : estado == 1 ? 0xFFFF5A4A : 0xFF7D8590;
        l.rect(0, 0, l.ancho, 10, 0x28FF8A1F);
        l.rect(0, 10, l.ancho, 10.6f, 0x90FF8A1F);

        float latido = marcha ? (0.5f + 0.5f * Mth.sin(t * 6.0f))
                : estado == 1 ? (Mth.sin(t * 9.0f) > 0.0f ? 1.0f : 0.2f) : 0.35f;
        // The indicator alpha runs from 120 to 255 as latido goes from 0 to 1.
        int a = (int) (120.0f + 135.0f * latido);
        l.rect(3, 3.5f, 6, 6.5f, (a << 24) | (color & 0xFFFFFF));
        l.texto(Language.getInstance().getOrDefault("gui.celestech.transductor.estado." + estado)
                .toUpperCase(Locale.ROOT), 8.5f, 2.4f, 0.65f, color);

        // Spin speed follows RPM / 10, clamped to 1–14.
        float giro = t * Mth.clamp(be.rpm() / 10f, 1f, 14f);
        if (marcha) {
            // When running, a 0.6-turn arc (3.77 rad) spins; otherwise a faint full ring is shown.
            l.anillo(l.ancho - 7, 5, 3.2f, 1.1f, 0xFFFF8A1F, 14, giro, giro + 3.7699115f);
        } else {
            l.anillo(l.ancho - 7, 5, 3.2f, 0.8f, 0x60FF8A1F, 14, 0f, 6.2831855f);
        }

        // RPM reads 0 whenever the state is not running.
        String rpm = String.valueOf(marcha ? be.rpm() : 0);
        l.texto(rpm, 5, 15, 2.5f, marcha ? 0xFFFFF2E0 : 0xFF7D8590);
        l.texto("RPM", 5, 36.5f, 0.7f, 0xFF7D8590);

        float x0 = 56, x1 = l.ancho - 4;
        l.texto(String.valueOf(be.gastoActual()), x0, 14, 1.2f, marcha ? 0xFFFFB35C : 0xFF7D8590);
        l.texto("FE/t", x1 - l.anchoTexto("FE/t", 0.6f), 27, 0.6f, 0xFF7D8590);

        // Carga de la red: en rojo por encima del 92 %.
        float carga = marcha ? be.cargaRed() : 0f;
        l.texto("su", x0, 33.4f, 0.55f, 0xFF7D8590);
        l.barra(x0 + 8, 33.6f, x1, 37.6f, carga, carga > 0.92f ? 0xFFFF5A4A : 0xFFD9A441, 14);
        l.texto("FE", x0, 42.4f, 0.55f, 0xFF7D8590);
        l.barra(x0 + 8, 42.6f, x1, 46.6f, be.nivelEnergia(), 0xFFFFD23C, 14);

        // Six gear markers; the active one is drawn taller and brighter.
        for (int k = 0; k < 6; k++) {
            boolean activa = k == be.marcha();
            l.rect(5 + k * 7.5f, activa ? 46 : 48, 5 + k * 7.5f + 5.5f, 51,
                    activa ? 0xFFFF8A1F : 0x50FF8A1F);
        }
    }

    /** Partículas de chispa durante el arranque y con la red muy cargada. */
    private void chispas(TransductorCineticoBE be, @Nullable Level level) {
        // The startup branch returns on its own, so idle sparks never add to startup sparks.
        float seg = CicloArranque.segundosDeArranque(be, tiempo);
        // Durante el arranque: dos chispas en lo alto cada 2 ticks.
        if (level != null && seg >= 0 && seg < 1.2F) {
            long t = level.getGameTime();
            Long ultima = CHISPAS.get(be);
            // CHISPAS keeps the last spark tick per unit so the bursts are throttled to one every
            // 2 ticks.
            if (ultima == null || t - ultima >= 2L) {
                CHISPAS.put(be, t);
                BlockPos p = be.getBlockPos();
                for (int i = 0; i < 2; i++) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                            p.getX() + 0.3 + level.random.nextDouble() * 0.4,
                            p.getY() + 1.95,
                            p.getZ() + 0.3 + level.random.nextDouble() * 0.4,
                            (level.random.nextDouble() - 0.5) * 0.14, 0.07,
                            (level.random.nextDouble() - 0.5) * 0.14);
                }
            }
            return;
        }
        // Idle sparks need the rotor spinning and grid load of at least 0.6.
        if (level == null || !be.girando() || be.cargaRed() < 0.6F) {
            return;
        }
        long t = level.getGameTime();
        Long ultima = CHISPAS.get(be);
        // The tick is recorded before the 1-in-3 roll, so a failed roll still waits 5 ticks.
        if (ultima != null && t - ultima < 5L) {
            return;
        }
        CHISPAS.put(be, t);
        if (level.random.nextInt(3) != 0) {
            return;
        }
        BlockPos p = be.getBlockPos();
        level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                p.getX() + 0.3 + level.random.nextDouble() * 0.4,
                p.getY() + 0.8,
                p.getZ() + 0.3 + level.random.nextDouble() * 0.4,
                (level.random.nextDouble() - 0.5) * 0.12, 0.06,
                (level.random.nextDouble() - 0.5) * 0.12);
    }

    @Override
    public AABB getRenderBoundingBox(TransductorCineticoBE be) {
        // The box spans the block and the one above, inflated by half a block on each side, to fit
        // the two-block-tall model.
        return new AABB(be.getBlockPos()).expandTowards(0, 1, 0).inflate(0.5);
    }

    @Override
    public int getViewDistance() {
        // The unit is drawn within 64 blocks.
        return 64;
    }
}
