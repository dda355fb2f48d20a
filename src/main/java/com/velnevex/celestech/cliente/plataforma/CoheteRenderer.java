/*
 * Draws a launch pad's rocket through GeckoLib: the body, the module hanging from the crane, the
 * crane lid and pin, nozzles, flames, halos and assembly holograms. dibujar runs one frame in a
 * fixed order. The GeckoLib bone walk calls preRender, renderRecursively and renderCubesOfBone,
 * which fill per-draw queues: flame bones, nozzles and hologram bones. Queued meshes are flushed
 * next, and the queued pieces are drawn afterwards in their own passes. The pass flags, cut limits
 * and the colgado index are instance fields shared by these hooks, and each must be reset after
 * its pass. Nozzles, flames, holograms and effects are skipped while a shader shadow pass is
 * running.
 */
package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.astillero.GeometriaAstillero;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.GeometriaCacheada;
import com.velnevex.celestech.cliente.comun.MallasMaquina;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.plataforma.CinematicaPluma;
import com.velnevex.celestech.plataforma.CoheteActitud;
import com.velnevex.celestech.plataforma.CoheteVisual;
import com.velnevex.celestech.plataforma.FaseCohete;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.plataforma.TrayectoriaCohete;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.RenderUtil;

/** Dibuja el cohete con sus toberas, llamas, halos y los hologramas del montaje. */
public final class CoheteRenderer extends GeoObjectRenderer<CoheteVisual> {

    /**
     * Texture of the rocket model, also used for the flame and additive hologram render types.
     */
    private static final ResourceLocation TEXTURA =
            CelesTech.id("textures/block/cohete_minero.png");
    /**
     * Sprite texture for the camera-facing halos over each live nozzle.
     */
    private static final ResourceLocation HALO =
            CelesTech.id("textures/misc/halo_llama_azul.png");
    /**
     * Plain texture used by the grey test ramp.
     */
    private static final ResourceLocation BLANCO =
            CelesTech.id("textures/misc/blanco.png");
    /**
     * Static, so shared by every instance; it gives each "_brillo" bone an intensity, where a
     * negative value means the light is off.
     */
    private static final LucesCohete LUCES = new LucesCohete();

    /**
     * Measurement categories: one for the whole rocket draw and one for the flame pass nested
     * inside it.
     */
    private static final int CATEGORIA = Medicion.categoria("cohete");
    private static final int CAT_LLAMAS = Medicion.categoria("llamas");
    /** Llama que toca dibujar este cuadro, con la pose de su hueso. */
    private record Pendiente(int motor, GeoBone hueso, Matrix4f pose, Matrix3f normal) {}

    /** Las toberas: geometría propia, sin huesos. */
    private final ToberasPendientes campanas = new ToberasPendientes();

    /**
     * Flame bones found during the main bone walk, each with copies of its pose and normal
     * matrices. dibujarLlamas consumes them, and they are cleared at the start and end of every
     * draw.
     */
    private final List<Pendiente> pendientes = new ArrayList<>();
    private final LlamasCohete.Estado llama = new LlamasCohete.Estado();
    /**
     * Packed colours read by renderRecursively during the flame pass; they are set for each flame
     * just before its dibujarHueso call.
     */
    private int colorExt, colorMed, colorNuc, colorVelo;
    /** Llama lejana (más de 48 bloques): sin la capa intermedia. */
    private boolean sinIntermedia;
    /**
     * pasadaLlamas switches renderRecursively to per-layer flame colouring; soloVelo narrows that
     * pass to the exterior layers for the veil.
     */
    private boolean pasadaLlamas, soloVelo;
    /** Estados vivos, uno por llama pendiente, leídos por la pasada de halos. */
    private final LlamasCohete.Estado[] estados = new LlamasCohete.Estado[7];
    /**
     * Filled from index 0 by dibujarLlamas so that vivas[i] is the flame whose state is
     * estados[i]. At most seven live flames fit.
     */
    private final Pendiente[] vivas = new Pendiente[7];
    /**
     * Set only while dibujar runs. When it is null, the bone hooks skip brillo lights, code-driven
     * gimbals and nozzle queueing.
     */
    @Nullable private PlataformaBE plataforma;
    /** Fuente de buffers para el renderizado recursivo de las pasadas propias. */
    @Nullable private MultiBufferSource bufferActual;
    /**
     * Animation time in seconds for the current draw; it drives the tremor, the hologram breathing
     * and the lights.
     */
    private float tiempo;
    /**
     * Assembly pose for the current draw. It is nulled while the hanging module is drawn, and
     * again in the finally block of dibujar.
     */
    @Nullable private FaseMontaje.Pose montaje;

    /**
     * Each flame state slot is allocated once here and overwritten every frame, so drawing
     * allocates no states.
     */
    public CoheteRenderer() {
        super(new Modelo());
        for (int i = 0; i < estados.length; i++) {
            estados[i] = new LlamasCohete.Estado();
        }
    }

    /**
     * Drawing order matters. The first render fills pendientes, campanas and fantasmas. Hologram
     * meshes must be queued before MallasMaquina.vaciar flushes the meshes. Nozzles, flames,
     * holograms, effects and the ramp then use the queues. The finally block clears per-draw state
     * even when a step throws.
     */
    public void dibujar(PlataformaBE plataforma, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int luz) {
        this.plataforma = plataforma;
        Level nivel = plataforma.getLevel();
        // A pad with no level animates from tick 0, so time is then just partialTick in seconds.
        this.tiempo = RelojAnimacion.segundos(
                nivel == null ? 0L : nivel.getGameTime(), partialTick);
        // Wall-clock start of the draw, added to RendererMaquina.nanosDibujo in the finally block.
        long inicio = System.nanoTime();
        long medida = Medicion.empezar(CATEGORIA);
        try {
        CoheteVisual visual = plataforma.cohete();
        RenderType tipo = getRenderType(visual, getTextureLocation(visual), buffers, partialTick);
        // Queues are emptied before the walk so the bone hooks add only this frame's entries.
        pendientes.clear();
        campanas.limpiar();
        fantasmas.clear();
        // Runs before any bone queues a mesh, paired with the vaciar flush further down.
        MallasMaquina.descartar();
        this.montaje = plataforma.poseMontajeVisual;
        this.bufferActual = buffers;
        // First walk: the whole rocket with its assembly state. preRender anchors it, and
        // renderRecursively routes each bone.
        render(poseStack, visual, buffers, tipo, buffers.getBuffer(tipo), luz, partialTick);
        // El módulo que cuelga de la grúa se dibuja aparte, en su punta.
        CinematicaPluma.Pose grua = plataforma.gruaPoseVisual;
        // Si la fase de montaje ya lo dibuja con la grúa, no se repite.
        boolean loDibujaElCuerpo = montaje != null && montaje.activa()
                && montaje.modulo() == plataforma.gruaModuloVisual && montaje.conGrua();
        // A second walk runs only when the crane holds a module, the part is visible and the
        // assembly pose is not already drawing that module on the crane. colgado and parteColgada
        // make preRender place the module at the crane and make renderRecursively keep only that
        // module. The finally block restores the fields even if the render fails.
        if (plataforma.gruaModuloVisual >= 0 && grua != null && grua.parteVisible() && !loDibujaElCuerpo) {
            // Solo el módulo colgado, sin el estado de montaje.
            FaseMontaje.Pose montajeAntes = montaje;
            montaje = null;
            colgado = plataforma.gruaModuloVisual;
            parteColgada = grua;
            try {
                render(poseStack, visual, buffers, tipo, buffers.getBuffer(tipo), luz, partialTick);
            } finally {
                colgado = -1;
                parteColgada = null;
                montaje = montajeAntes;
            }
        }
        // Tapa colgada de la grúa o placa quieta sobre el primer módulo.
        if (!CompatShaders.pasadaSombras()) {
            // With module index 0 on the crane, the lid and pin follow the crane. Otherwise the
            // static plate is used when the low two bits of modulos() are exactly 1 (first set,
            // second clear) and montando() is not 1.
            if (plataforma.gruaModuloVisual == 0 && grua != null && grua.parteVisible()) {
                apuntarTapa(plataforma, grua, plataforma.segundosGrua(partialTick), poseStack, luz);
            } else if (plataforma.gruaModuloVisual != 0
                    && (plataforma.modulos() & 3) == 1 && plataforma.montando() != 1) {
                apuntarPlacaQuieta(plataforma, poseStack, luz);
            }
        }
        // Hologramas como mallas, antes de vaciar las mallas apuntadas.
        if (!fantasmas.isEmpty() && !CompatShaders.pasadaSombras()
                && MallasMaquina.tiene(Modelo.GEO)) {
            // The hologram meshes are queued here, before the flush. dibujarFantasmas further down
            // also draws the same fantasmas list through GeckoLib.
            dibujarFantasmasMalla(partialTick);
        }

        // lejos is true only during the shadow-pass flush and is reset right away, so any later
        // flush sees false.
        MallasMaquina.lejos = CompatShaders.pasadaSombras();
        MallasMaquina.vaciar(buffers);
        MallasMaquina.lejos = false;
        // Toberas, llamas, hologramas y efectos solo fuera de la pasada de sombras.
        if (!CompatShaders.pasadaSombras()) {
            if (campanas.haySolidas()) {
                // Only the nozzles queued as solid during the walk are drawn, at a detail level
                // picked by camera distance.
                dibujarToberas(plataforma, buffers);
            }
            if (!pendientes.isEmpty()) {
                // Drawn after the solid meshes, using the bones and poses stored during the walk.
                dibujarLlamas(plataforma, visual, partialTick, buffers);
            }
            if (!fantasmas.isEmpty()) {
                dibujarFantasmas(visual, partialTick, buffers);
            }
            if (campanas.hayHolo()) {
                campanas.dibujarHolo(buffers);
            }
            if (montaje != null) {
                EfectosMontaje.dibujar(plataforma, montaje, poseStack, buffers, tiempo);
            }
            // Debug toggle that adds the grey test ramp above the pad.
            if (Ablacion.rampaLlamas) {
                dibujarRampa(plataforma, poseStack, buffers);
            }
        }
        } finally {
            // Clearing here as well keeps stored bone references and poses from lasting past this
            // frame.
            pendientes.clear();
            fantasmas.clear();
            montaje = null; this.bufferActual = null;
            // The elapsed time is counted even when the draw threw.
            RendererMaquina.nanosDibujo += System.nanoTime() - inicio; Medicion.acabar(CATEGORIA, medida);
            this.plataforma = null;
        }
    }

    @Override
    public void preRender(PoseStack poseStack, CoheteVisual visual, BakedGeoModel modelo,
                          @Nullable MultiBufferSource buffers, @Nullable VertexConsumer buffer,
                          boolean reRender, float partialTick, int luz, int overlay, int color) {
        // Recorded before the reRender check, so every pass, re-renders included, stores the
        // incoming pose.
        objectRenderTranslations = new Matrix4f(poseStack.last().pose());
        if (reRender) {
            // Re-renders keep the pose they were given and skip all anchoring below.
            return;
        }
        PlataformaBE p = visual.plataforma();
        // Ancla en tierra o en vuelo, más la altitud.
        net.minecraft.world.phys.Vec3 a = p.movimientoVisual == null
                ? p.anclaCohete() : p.anclaVuelo(p.movimientoVisual);
        BlockPos pos = p.getBlockPos();
        double altitud = p.poseVisual == null ? 0 : p.poseVisual.altitud();

        // A hanging module bypasses the anchor, tremor and attitude entirely; colocarColgada
        // positions it instead.
        if (colgado >= 0 && parteColgada != null) {
            colocarColgada(poseStack, p, pos, parteColgada);
            return;
        }
        // The anchor is in world space, so subtracting the block position makes it local to the
        // block. Example: anchor (100.5, 64, 200.5), block (100, 63, 200) and altitude 3 give a
        // translation of (0.5, 4, 0.5).
        poseStack.translate(a.x - pos.getX(), a.y - pos.getY() + altitud, a.z - pos.getZ());
        // Temblor del montaje.
        float temblor = montaje == null ? 0f : montaje.temblor();
        // The shake offsets x by sin(71t)·temblor and z by cos(89t)·temblor. The different
        // frequencies keep the two axes out of step.
        if (temblor > 0) {
            poseStack.translate(
                    net.minecraft.util.Mth.sin(tiempo * 71f) * temblor,
                    0,
                    net.minecraft.util.Mth.cos(tiempo * 89f) * temblor);
        }
        TrayectoriaCohete.Movimiento mv = p.movimientoVisual;
        // With no motion, only the pad's yaw applies.
        if (mv == null) {
            poseStack.mulPose(Axis.YP.rotationDegrees(p.giroCohete()));
            return;
        }
        // The tilt pivots about a point 7.5 blocks above the anchor: move up, rotate, move back.
        // Tilts of 0.0001 or less are skipped.
        if (mv.inclinacion() > 0.0001) {
            poseStack.translate(0, 7.5, 0);
            poseStack.mulPose(CoheteActitud.inclinacion(mv, p.frente()));
            poseStack.translate(0, -7.5, 0);
        }
        // In flight the yaw comes from CoheteActitud, computed from the motion and the pad's yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(CoheteActitud.giro(mv, p.giroCohete())));
    }

    /**
     * Apunta la tapa colgada de la grúa y el pasador, que se desplaza hasta el pin
     * y se encoge al final.
     */
    private void apuntarTapa(PlataformaBE p, CinematicaPluma.Pose g, double s,
                             PoseStack poseStack, int luz) {
        // The lid is queued at the crane part's centre. The pin starts there and, later in the
        // sequence, moves by the offset from the lid's hanging point to the crane pin.
        BlockPos pos = p.getBlockPos();
        double th = Math.toRadians(g.parteAngulo());
        double bz = Math.toRadians(g.inclZ());
        // medio is half the length of crane segment 0 plus 14, in model units. u is the part's
        // direction: (cos th, sin th·cos bz, sin th·sin bz). Example: th 90° and bz 0 give u = (0,
        // 1, 0), so the hanging point lies straight above the centre.
        double medio = CinematicaPluma.largo(0) / 2.0 + 14.0;
        double ux = Math.cos(th), uy = Math.sin(th) * Math.cos(bz), uz = Math.sin(th) * Math.sin(bz);
        net.minecraft.world.phys.Vec3 centro = p.modeloAMundo(g.parteX(), g.parteY(), g.parteZ());
        net.minecraft.world.phys.Vec3 colgadoDe = p.modeloAMundo(
                g.parteX() + medio * ux, g.parteY() + medio * uy, g.parteZ() + medio * uz);
        net.minecraft.world.phys.Vec3 pasador = p.modeloAMundo(g.pinX(), g.pinY(), g.pinZ());
        // Before s reaches 40.92 the pin stays with the lid (zero delta); from then on it sits at
        // the crane pin.
        net.minecraft.world.phys.Vec3 delta = s >= 40.92
                ? pasador.subtract(colgadoDe) : net.minecraft.world.phys.Vec3.ZERO;

        // The lid uses the same rotation chain as colocarColgada, then rises half of module 0's
        // height, converted from pixels to blocks.
        poseStack.pushPose();
        poseStack.translate(centro.x - pos.getX(), centro.y - pos.getY(), centro.z - pos.getZ());
        poseStack.mulPose(Axis.YP.rotationDegrees(p.giroFrente()));
        poseStack.mulPose(Axis.ZP.rotationDegrees((float)(g.parteAngulo() - 90.0)));
        poseStack.mulPose(Axis.XP.rotationDegrees((float) g.inclZ()));
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        poseStack.translate(0, GeometriaAstillero.altoModulo(0) / 2.0 / 16.0, 0);
        // Piece 7 is queued as solid, with no column offset, no tint (-1) and no vertical cut.
        campanas.apuntar(false, 7,
                poseStack.last(), luz, 0, 0, -1,
                Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
        poseStack.popPose();

        // El pasador, desplazado hasta el pin.
        double e = 0.66;
        // k stays 1 below 40.92. Above that it is clamp((52.8 − s) / 1.98): 1 up to s = 50.82, 0.5
        // at s = 51.81, and 0 at 52.8.
        float k = s >= 40.92
                ? (float) Math.max(0, Math.min(1,
                        (52.800000000000004 - s) / (3 * e)))
                : 1f;
        // The pin is not drawn once it has shrunk to 2% or less, which happens from about s =
        // 52.76.
        if (k <= 0.02f) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(centro.x - pos.getX() + delta.x, centro.y - pos.getY() + delta.y,
                centro.z - pos.getZ() + delta.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(p.giroFrente()));
        poseStack.mulPose(Axis.ZP.rotationDegrees((float)(g.parteAngulo() - 90.0)));
        poseStack.mulPose(Axis.XP.rotationDegrees((float) g.inclZ()));
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        poseStack.translate(0, GeometriaAstillero.altoModulo(0) / 2.0 / 16.0, 0);
        // Se encoge alrededor de un punto a 0.875 bloques de altura.
        poseStack.translate(0, 0.875, 0);
        poseStack.scale(k, k, k);
        poseStack.translate(0, -0.875, 0);
        // Piece 8, the pin, is queued with the moved and scaled pose.
        campanas.apuntar(false, 8, poseStack.last(), luz,
                0, 0, -1, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
        poseStack.popPose();
    }

    /** Apunta la tapa quieta sobre el primer módulo, en el ancla del cohete. */
    private void apuntarPlacaQuieta(PlataformaBE p, PoseStack poseStack, int luz) {
        // The plate uses the rocket's resting anchor raised by module 0's full height in blocks,
        // then the front yaw plus 180°, and the same piece 7 as the hanging lid.
        BlockPos pos = p.getBlockPos();
        net.minecraft.world.phys.Vec3 a = p.anclaCohete();
        poseStack.pushPose();
        poseStack.translate(a.x - pos.getX(),
                a.y - pos.getY() + GeometriaAstillero.altoModulo(0) / 16.0,
                a.z - pos.getZ());
        poseStack.mulPose(Axis.YP.rotationDegrees(p.giroFrente()));
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        campanas.apuntar(false, 7, poseStack.last(), luz,
                0, 0, -1, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
        poseStack.popPose();
    }

    /**
     * Replaces preRender's anchoring for the hanging module. The crane part's centre goes from
     * model to world space, then becomes local to the block, and the module's centre is brought
     * onto that point. Example: base 32 px and height 16 px give a shift of −(32 + 8)/16 = −2.5
     * blocks.
     */
    private void colocarColgada(PoseStack poseStack, PlataformaBE p, BlockPos pos,
                                CinematicaPluma.Pose parte) {
        net.minecraft.world.phys.Vec3 centro =
                p.modeloAMundo(parte.parteX(), parte.parteY(), parte.parteZ());
        poseStack.translate(centro.x - pos.getX(), centro.y - pos.getY(), centro.z - pos.getZ());
        poseStack.mulPose(Axis.YP.rotationDegrees(p.giroFrente()));
        poseStack.mulPose(Axis.ZP.rotationDegrees((float)(parte.parteAngulo() - 90.0)));
        poseStack.mulPose(Axis.XP.rotationDegrees((float) parte.inclZ()));
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        // Centra el módulo colgado en el punto de la grúa.
        poseStack.translate(0, -(FaseMontaje.baseModuloPx(colgado)
                + GeometriaAstillero.altoModulo(colgado) / 2.0) / 16.0, 0);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, CoheteVisual visual, GeoBone hueso,
                                  RenderType tipo, MultiBufferSource buffers, VertexConsumer buffer,
                                  boolean reRender, float partialTick,
                                  int luz, int overlay, int color) {
        // Checks run in priority order: hanging-module filtering, hologram pass, assembly states,
        // flame pass, gimbals, stored flames, lights, then the default draw.
        String nombre = hueso.getName();
        // Colgado: solo el módulo de la grúa, sin llamas.
        if (colgado >= 0 && nombre.startsWith("modulo_")
                && nombre.charAt(7) - '1' != colgado) {
            return;
        }
        // The hanging module is drawn without flames.
        if (colgado >= 0 && nombre.startsWith("llama_")) {
            return;
        }
        // The hologram pass draws every non-flame bone in the breathing cyan colour instead of its
        // own colour.
        if (pasadaHolo) {
            if (nombre.startsWith("llama_")) {
                return;
            }
            super.renderRecursively(poseStack, visual, hueso, tipo, buffers, buffer, reRender,
                    partialTick, luz, overlay, colorHolo);
            return;
        }
        // Montaje: módulos ausentes, tramos fantasma y el tramo que se solidifica.
        if (montaje != null && !pasadaLlamas) {
            if (nombre.startsWith("modulo_")) {
                // Returning here skips the missing module's whole subtree.
                if (montaje.estado(nombre.charAt(7) - '1') == FaseMontaje.Estado.AUSENTE) {
                    return;
                }
            } else if (nombre.length() == 9 && nombre.startsWith("tramo_")) {
                int m = nombre.charAt(6) - '1';
                int k = nombre.charAt(8) - '1';
                FaseMontaje.Estado estado = montaje.estado(m);
                int actual = montaje.tramoActual(m);
                // Tramos aún no sólidos: solo holograma.
                if (estado == FaseMontaje.Estado.FANTASMA
                        || (estado == FaseMontaje.Estado.SOLIDIFICANDO && k >= montaje.solidos(m)
                            && k != actual)) {
                    apuntarFantasma(poseStack, hueso, montaje.holo(m), Float.NEGATIVE_INFINITY);
                    return;
                }
                // El tramo actual: holograma por encima del frente y sólido recortado por debajo.
                if (estado == FaseMontaje.Estado.SOLIDIFICANDO && k == actual) {
                    float frente = (float) (montaje.frentePx(m) / 16.0);
                    apuntarFantasma(poseStack, hueso, montaje.holo(m), frente);
                    corteMax = frente;
                    try {
                        super.renderRecursively(poseStack, visual, hueso, tipo, buffers, buffer,
                                reRender, partialTick, luz, overlay, color);
                    } finally {
                        corteMax = Float.POSITIVE_INFINITY;
                    }
                    return;
                }
            }
        }
        if (pasadaLlamas) {
            // Pasada de llamas: color por capa (exterior, media, núcleo) o solo el velo.
            if (nombre.length() > 9 && nombre.startsWith("llama_")) {
                // The veil sub-pass draws only bones whose ninth character is 'e', in the veil
                // colour.
                if (soloVelo) {
                    if (nombre.charAt(8) != 'e') {
                        return;
                    }
                    color = colorVelo;
                } else {
                    // The ninth character picks the layer colour: 'e' exterior, 'm' middle
                    // (skipped when the flame is far away), anything else core.
                    switch (nombre.charAt(8)) {
                        case 'e' -> color = colorExt;
                        case 'm' -> {
                            if (sinIntermedia) {
                                return;
                            }
                            color = colorMed;
                        }
                        default -> color = colorNuc;
                    }
                }
            }
            super.renderRecursively(poseStack, visual, hueso, tipo, buffers, buffer, reRender,
                    partialTick, luz, overlay, color);
            return;
        }
        // Gimbals only apply while the pad reports motion whose gimbals are driven by code.
        TrayectoriaCohete.Movimiento mv = plataforma == null ? null : plataforma.movimientoVisual;
        // Cardán de motores y aletas fijado por código.
        if (mv != null && mv.cardanPorCodigo() && !pasadaLlamas) {
            // Digits 0 to 6 index the cardan rows: [0] becomes the X rotation and [1] the Z
            // rotation, both in degrees.
            if (nombre.length() == 7 && nombre.startsWith("motor_")) {
                int m = nombre.charAt(6) - '0';
                if (m >= 0 && m < 7) {
                    hueso.setRotX((float) Math.toRadians(mv.cardan()[m][0]));
                    hueso.setRotY(0);
                    hueso.setRotZ((float) Math.toRadians(mv.cardan()[m][1]));
                }
            } else if (nombre.startsWith("aleta_") && nombre.endsWith("_mando")) {
                // Fin slots: "ne"→0, "se"→1, "so"→2, and any other pair→3; the fin angle sets the
                // X rotation.
                int i = switch (nombre.substring(6, 8)) {
                    case "ne" -> 0;
                    case "se" -> 1;
                    case "so" -> 2;
                    default -> 3;
                };
                hueso.setRotX((float) Math.toRadians(mv.aleta()[i]));
            }
        }
        // Los huesos de llama de motores encendidos se guardan para dibujarlos después.
        if (nombre.startsWith("llama_") && nombre.endsWith("_brillo")) {
            int motor = nombre.charAt(6) - '0';
            if (plataforma != null && plataforma.poseVisual != null
                    && plataforma.poseVisual.motorEncendido(motor)
                    && !Ablacion.sinLlamas && !CompatShaders.pasadaSombras()) {
                pendientes.add(new Pendiente(motor, hueso, new Matrix4f(poseStack.last().pose()),
                        new Matrix3f(poseStack.last().normal())));
            }
            // Flame bones always return here, so the main walk never draws them; only
            // dibujarLlamas does.
            return;
        }
        if (nombre.endsWith("_brillo") && plataforma != null) {
            // Example: an intensity of 1.3 is clamped to 1, and that value brightens both the
            // bone's light and its colour.
            float brillo = LUCES.intensidad(nombre, plataforma, tiempo);
            if (brillo < 0) {
                return; // luz apagada: no se dibuja
            }
            float b = Mth.clamp(brillo, 0f, 1f);
            luz = ProgramaLuces.luzPropia(luz, b);
            color = ProgramaLuces.colorLampara(color, b, 0xFFFFFF);
        }
        super.renderRecursively(poseStack, visual, hueso, tipo, buffers, buffer, reRender,
                partialTick, luz, overlay, color);
    }

    private void dibujarLlamas(PlataformaBE p, CoheteVisual visual, float partialTick,
                               MultiBufferSource buffers) {
        // Turns the stored flame bones into up to three passes: veil, layered flames and halos.
        long medida = Medicion.empezar(CAT_LLAMAS);
        try {
        FaseCohete.Pose pose = p.poseVisual;
        int n = 0;
        for (Pendiente pe : pendientes) {
            // calcular writes into estados[n]. When it returns false, n does not advance and the
            // next candidate overwrites that slot.
            if (LlamasCohete.calcular(pose, pe.motor(), tiempo, estados[n])) {
                vivas[n++] = pe;
            }
        }
        if (n == 0) {
            return;
        }
        // A fresh stack is enough, because each flame loads its stored matrices before drawing.
        PoseStack ps = new PoseStack();
        pasadaLlamas = true;
        // Primero el velo, si no hay pack de shaders.
        if (!CompatShaders.packActivo() && !LlamasCohete.sinVelo) {
            soloVelo = true;
            net.minecraft.client.renderer.RenderType velo = TiposRender.veloLlama();
            VertexConsumer vv = buffers.getBuffer(velo);
            for (int i = 0; i < n; i++) {
                colorVelo = LlamasCohete.colorVelo(estados[i].ext);
                dibujarHueso(ps, visual, vivas[i], estados[i], velo, vv, partialTick);
            }
            soloVelo = false;
        }
        // Después las capas de la llama...
        RenderType tipo = TiposRender.llama(TEXTURA);
        VertexConsumer vc = buffers.getBuffer(tipo);
        for (int i = 0; i < n; i++) {
            LlamasCohete.Estado e = estados[i];
            colorExt = LlamasCohete.colorFrio(e.ext);
            colorMed = LlamasCohete.colorFrio(e.med);
            colorNuc = LlamasCohete.colorFrio(e.nuc);
            // Lejos de la cámara se omite la capa intermedia.
            GeoBone hueso = vivas[i].hueso();
            // The stored pose maps the pivot into camera-relative space, so the vector length is
            // taken as the distance to the camera; beyond 48 blocks the middle layer is dropped.
            sinIntermedia = vivas[i].pose().transformPosition(new Vector3f(
                    hueso.getPivotX() / 16f, hueso.getPivotY() / 16f, hueso.getPivotZ() / 16f))
                    .length() > 48;
            dibujarHueso(ps, visual, vivas[i], e, tipo, vc, partialTick);
        }
        // Cleared before the halos, since they do not walk bones; the finally block clears it
        // again if a step throws.
        pasadaLlamas = false;
        // ...y encima el halo de cada tobera.
        dibujarHalos(buffers, n);
        } finally {
            pasadaLlamas = false;
            soloVelo = false;
            Medicion.acabar(CAT_LLAMAS, medida);
        }
    }

    // Holograma --

    /** Hueso por dibujar como holograma, con su pose, su fuerza y su corte inferior. */
    private record Fantasma(GeoBone hueso, Matrix4f pose, Matrix3f normal,
                            float fuerza, float yMin) {}
    /**
     * Holograms queued during the bone walk, replayed by dibujarFantasmasMalla and
     * dibujarFantasmas.
     */
    private final List<Fantasma> fantasmas = new ArrayList<>();
    /**
     * During the hologram pass renderRecursively swaps in colorHolo, and renderCubesOfBone queues
     * nozzles as holograms.
     */
    private boolean pasadaHolo;
    private int colorHolo;
    /** Límites verticales del recorte de la geometría. */
    private float corteMin = Float.NEGATIVE_INFINITY, corteMax = Float.POSITIVE_INFINITY;
    /** Módulo colgado de la grúa que se está dibujando, o -1. */
    private int colgado = -1;
    /** Pose de la grúa que sostiene el módulo colgado. */
    @Nullable private CinematicaPluma.Pose parteColgada;

    /**
     * Measurement category for the GeckoLib hologram pass.
     */
    private static final int CAT_FANTASMA = Medicion.categoria("cohete_holograma");
    /**
     * Base cyan RGB, scaled by strength in colorHolograma.
     */
    private static final float[] CIAN = {0.25f, 0.8f, 1.0f};
    /**
     * Strength = 0.85 × fuerza × breathing, where breathing swings ±10% over a 1.8-second period.
     */
    private static final float HOLO_BASE = 0.85f;
    private static final float HOLO_RESPIRA = 0.10f;
    private static final float HOLO_PERIODO = 1.8f;

    /** Guarda el hueso para su holograma; nada en sombras o con holo casi nulo. */
    private void apuntarFantasma(PoseStack poseStack, GeoBone hueso, float holo, float yMin) {
        // Nothing is queued in the shadow pass or when the strength is 0.001 or less.
        if (CompatShaders.pasadaSombras() || holo <= 0.001f) return;
        fantasmas.add(new Fantasma(hueso, new Matrix4f(poseStack.last().pose()),
                new Matrix3f(poseStack.last().normal()), holo, yMin));
    }

    private static int colorHolograma(float fuerza) {
        // Example without a shader pack: fuerza 1 gives (0.25, 0.8, 1.0)·255 → (64, 204, 255).
        // With fuerza 1.5 the green and blue channels clamp at 255.
        float v = Mth.clamp(fuerza, 0f, 1.5f);
        boolean pack = CompatShaders.packActivo();
        int[] c = new int[3];
        for (int i = 0; i < 3; i++) {
            float x = Mth.clamp(CIAN[i] * v, 0f, 1f);
            if (pack) {
                // With a shader pack active, each channel is raised to LlamasCohete.exponentePack
                // before quantising.
                x = (float) Math.pow(x, LlamasCohete.exponentePack);
            }
            c[i] = Math.round(255 * x);
        }
        // Packed as opaque ARGB.
        return 0xFF000000 | (c[0] << 16) | (c[1] << 8) | c[2];
    }

    /**
     * Dibuja los hologramas con GeckoLib en una pasada aditiva.
     */
    private void dibujarFantasmas(CoheteVisual visual, float partialTick, MultiBufferSource buffers) {
        // Each hologram reloads its stored pose on a fresh stack and re-renders its subtree in the
        // additive type, with full-bright light and its own lower cut.
        long medida = Medicion.empezar(CAT_FANTASMA);
        try {
            PoseStack ps = new PoseStack();
            RenderType tipo = TiposRender.aditivo(TEXTURA);
            VertexConsumer vc = buffers.getBuffer(tipo);
            // Example: at t = 0.45 s, sin(2π·0.25) = 1, so respira = 1.1.
            float respira = 1f + HOLO_RESPIRA * Mth.sin(6.2831855f * tiempo / HOLO_PERIODO);
            pasadaHolo = true;
            for (Fantasma f : fantasmas) {
                colorHolo = colorHolograma(HOLO_BASE * f.fuerza() * respira);
                // renderCubesOfBone reads corteMin, so each hologram is cut below its own yMin.
                corteMin = f.yMin();
                ps.pushPose();
                ps.last().pose().set(f.pose());
                ps.last().normal().set(f.normal());
                super.renderRecursively(ps, visual, f.hueso(), tipo, buffers(), vc, true,
                        partialTick, 0xF000F0, OverlayTexture.NO_OVERLAY, colorHolo);
                ps.popPose();
            }
        } finally {
            // The hologram flag and lower cut are reset even if a hologram fails, so later bone
            // walks draw normally.
            pasadaHolo = false;
            corteMin = Float.NEGATIVE_INFINITY;
            Medicion.acabar(CAT_FANTASMA, medida);
        }
    }

    /**
     * Apunta los hologramas como mallas, recorriendo los huesos a mano.
     */
    private void dibujarFantasmasMalla(float partialTick) {
        // The same strength formula as dibujarFantasmas keeps the mesh holograms and the GeckoLib
        // holograms at equal brightness.
        float respira = 1f + HOLO_RESPIRA * Mth.sin(6.2831855f * tiempo / HOLO_PERIODO);
        PoseStack ps = new PoseStack();
        for (Fantasma f : fantasmas) {
            ps.pushPose();
            ps.last().pose().set(f.pose());
            ps.last().normal().set(f.normal());
            apuntarMallasRecursivo(ps, f.hueso(), HOLO_BASE * f.fuerza() * respira, f.yMin());
            ps.popPose();
        }
    }

    private void apuntarMallasRecursivo(PoseStack ps, GeoBone hueso, float fuerza, float yMin) {
        // A bone that is hidden and hides its children is dropped with its whole subtree.
        if (hueso.isHidden() && hueso.isHidingChildren()) {
            return;
        }
        String n = hueso.getName();
        // Flame subtrees never appear in holograms.
        if (n.startsWith("llama_")) {
            return;
        }
        // Applies the bone's own translation, pivot rotation and scale on top of its parent, so
        // the children inherit the result.
        ps.pushPose();
        RenderUtil.translateMatrixToBone(ps, hueso);
        RenderUtil.translateToPivotPoint(ps, hueso);
        RenderUtil.rotateMatrixAroundBone(ps, hueso);
        RenderUtil.scaleMatrixForBone(ps, hueso);
        RenderUtil.translateAwayFromPivotPoint(ps, hueso);
        // Queued full-bright with no tint, cut below at yMin and with no upper cut
        // (Float.MAX_VALUE).
        MallasMaquina.apuntarFantasma(ps, Modelo.GEO, hueso,
                0xF000F0, OverlayTexture.NO_OVERLAY, -1, fuerza, yMin, Float.MAX_VALUE);
        // Children are visited only when this bone does not hide them; each recursion pushes and
        // pops its own pose.
        if (!hueso.isHidingChildren()) {
            for (GeoBone h : hueso.getChildBones()) {
                apuntarMallasRecursivo(ps, h, fuerza, yMin);
            }
        }
        ps.popPose();
    }

    // Llama --

    /** Dibuja un hueso de llama escalado alrededor de su pivote. */
    private void dibujarHueso(PoseStack ps, CoheteVisual visual, Pendiente pe,
                              LlamasCohete.Estado e, RenderType tipo, VertexConsumer vc,
                              float partialTick) {
        // The flame is stretched about its pivot, which stays fixed: ancho scales X and Z, largo
        // scales Y. Example: ancho 0.5 and largo 2 give half the width and twice the length.
        GeoBone hueso = pe.hueso();
        float px = hueso.getPivotX() / 16f, py = hueso.getPivotY() / 16f, pz = hueso.getPivotZ() / 16f;
        ps.pushPose();
        ps.last().pose().set(pe.pose());
        ps.last().normal().set(pe.normal());
        ps.translate(px, py, pz);
        ps.scale(e.ancho, e.largo, e.ancho);
        ps.translate(-px, -py, -pz);
        // reRender is true and the colour is white; renderRecursively then substitutes the layer
        // colours from the fields set for this flame.
        super.renderRecursively(ps, visual, hueso, tipo, buffers(), vc, true,
                partialTick, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        ps.popPose();
    }

    /** Las toberas se pintan con geometría propia, no van por la armatura; se apuntan al entrar el hueso. */
    private void dibujarToberas(PlataformaBE p, MultiBufferSource buffers) {
        // The distance is measured to a point 4 blocks up the rocket, on the ground or along the
        // flight path.
        TrayectoriaCohete.Movimiento mv = p.movimientoVisual;
        // Detalle según la distancia de la cámara.
        Vec3 camara = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double d = camara.distanceTo(mv == null
                ? p.anclaCohete().add(0, 4, 0) : p.puntoDelCohete(mv, 0, 4, 0));
        // Example: 20 blocks is at least 8 but below 30, so MEDIO is used.
        ToberaMalla.Detalle detalle = d < 8 ? ToberaMalla.Detalle.ALTO
                : d < 30 ? ToberaMalla.Detalle.MEDIO : ToberaMalla.Detalle.BAJO;
        campanas.dibujarSolidas(buffers, detalle);
    }

    /**
     * Valid only during dibujar; null at any other time.
     */
    private MultiBufferSource buffers() {
        return bufferActual;
    }

    // Halos --
    private void dibujarHalos(MultiBufferSource buffers, int n) {
        // The ablation toggle skips every halo.
        if (Ablacion.sinHalos) {
            return;
        }
        // Sprites de cara a la cámara: halo ancho y núcleo.
        Camera camara = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f izq = camara.getLeftVector();
        Vector3f arriba = camara.getUpVector();
        VertexConsumer vc = buffers.getBuffer(TiposRender.resplandor(HALO));
        for (int i = 0; i < n; i++) {
            LlamasCohete.Estado e = estados[i];
            // Flames with halo strength of 0.01 or less get no sprite.
            if (e.halo <= 0.01f) {
                continue;
            }
            GeoBone hueso = vivas[i].hueso();
            // The centre is the flame pivot lowered by 0.2 × radioHalo, mapped by the stored pose.
            Vector3f c = vivas[i].pose().transformPosition(new Vector3f(
                    hueso.getPivotX() / 16f,
                    hueso.getPivotY() / 16f - 0.20f * e.radioHalo,
                    hueso.getPivotZ() / 16f));
            // Acerca el halo a la cámara, como mucho la mitad de la distancia.
            float d = c.length();
            if (d > 0.001f) {
                // The halo is pulled toward the camera by min(0.5·radioHalo, d/2). Example:
                // radioHalo 1 at d = 10 moves it 0.5 closer, to 9.5.
                c.sub(new Vector3f(c).mul(Math.min(0.5f * e.radioHalo, d * 0.5f) / d));
            }
            // Two sprites: a wide one at 2.8 times the radius with 40% of the halo strength, then
            // a core at the radius with 90%.
            sprite(vc, c, izq, arriba, e.radioHalo * 2.8f, LlamasCohete.colorFrio(e.halo * 0.4f));
            sprite(vc, c, izq, arriba, e.radioHalo, LlamasCohete.colorFrio(e.halo * 0.9f));
        }
    }

    /**
     * Quad of half-size r around c, with corners at ±r along left and up and UVs spanning the full
     * texture.
     */
    private static void sprite(VertexConsumer vc, Vector3f c, Vector3f izq, Vector3f arriba,
                               float r, int color) {
        esquina(vc, c, izq, arriba, r, r, color, 0f, 0f);
        esquina(vc, c, izq, arriba, r, -r, color, 0f, 1f);
        esquina(vc, c, izq, arriba, -r, -r, color, 1f, 1f);
        esquina(vc, c, izq, arriba, -r, r, color, 1f, 0f);
    }

    private static void esquina(VertexConsumer vc, Vector3f c, Vector3f izq, Vector3f arriba,
                                float a, float b, int color, float u, float v) {
        // Each vertex is full-bright with no overlay and an up normal, so world lighting does not
        // change the sprite.
        vc.addVertex(c.x + izq.x * a + arriba.x * b,
                        c.y + izq.y * a + arriba.y * b,
                        c.z + izq.z * a + arriba.z * b)
                .setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(0f, 1f, 0f);
    }

    /**
     * Rampa de grises de prueba, de negro a blanco, sobre el ancla del cohete.
     */
    private void dibujarRampa(PlataformaBE p, PoseStack poseStack, MultiBufferSource buffers) {
        // Eleven sprites sit 40 blocks above the anchor and 12 blocks toward −Z, spaced one block
        // apart in X from −5 to +5.
        Camera camara = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f izq = camara.getLeftVector();
        Vector3f arriba = camara.getUpVector();
        net.minecraft.world.phys.Vec3 a = p.anclaCohete();
        BlockPos pos = p.getBlockPos();

        VertexConsumer vc = buffers.getBuffer(TiposRender.aditivo(BLANCO));
        for (int i = 0; i <= 10; i++) {
            Vector3f c = poseStack.last().pose().transformPosition(new Vector3f(
                    (float) (a.x - pos.getX()) + (i - 5),
                    (float) (a.y - pos.getY()) + 40,
                    (float) (a.z - pos.getZ()) - 12));
            // Grey level i/10: i = 5 gives round(127.5) = 128, from black at i = 0 to white at i =
            // 10.
            int g = Math.round(255 * i / 10f);
            sprite(vc, c, izq, arriba, 0.42f, 0xFF000000 | (g << 16) | (g << 8) | g);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone hueso, VertexConsumer buffer,
                                  int luz, int overlay, int color) {
        // Hidden bones draw nothing, including their nozzle and meshes.
        if (hueso.isHidden()) {
            return;
        }
        String nombreHueso = hueso.getName();
        // Motor bones queue their nozzle with the current cut limits and, in the hologram pass,
        // the hologram colour; -1 means no tint.
        if (plataforma != null && !pasadaLlamas && nombreHueso.length() == 7
                && nombreHueso.startsWith("motor_") && !CompatShaders.pasadaSombras()) {
            int m = nombreHueso.charAt(6) - '0';
            if (m >= 0 && m < 7) {
                // La tobera del motor se apunta aparte, con el corte y el tono actuales.
                campanas.apuntar(pasadaHolo, m, poseStack.last(), luz,
                        hueso.getPivotX() / 16f, hueso.getPivotZ() / 16f,
                        pasadaHolo ? colorHolo : -1, corteMin, corteMax);
            }
        }
        // Mallas de la máquina, con el corte actual.
        if (!pasadaHolo && !pasadaLlamas && MallasMaquina.tiene(Modelo.GEO)) {
            // Open cut limits (infinities) are passed as ±Float.MAX_VALUE.
            MallasMaquina.apuntarCorte(poseStack, Modelo.GEO, hueso, luz, overlay, color,
                    corteMin > Float.NEGATIVE_INFINITY ? corteMin : -Float.MAX_VALUE,
                    corteMax < Float.POSITIVE_INFINITY ? corteMax : Float.MAX_VALUE);
        }
        // Cached geometry uses the cut variant only when a limit has been set.
        if (GeometriaCacheada.activa) {
            // A texture is passed for face culling only when that switch is on and an animatable
            // is set; otherwise null.
            ResourceLocation textura = Interruptores.cullCaras && animatable != null
                    ? getTextureLocation(animatable) : null;
            if (corteMin > Float.NEGATIVE_INFINITY || corteMax < Float.POSITIVE_INFINITY) {
                GeometriaCacheada.dibujarRecortado(poseStack, hueso, buffer, luz, overlay, color, 0, textura,
                        corteMin, corteMax);
            } else {
                GeometriaCacheada.dibujar(poseStack, hueso, buffer, luz, overlay, color, 0, textura);
            }
        } else {
            // Without cached geometry, GeckoLib draws the bone's cubes itself.
            super.renderCubesOfBone(poseStack, hueso, buffer, luz, overlay, color);
        }
    }

    /**
     * Fixed resources for every CoheteVisual; GEO is also the key the mesh cache uses for this
     * model.
     */
    private static final class Modelo extends GeoModel<CoheteVisual> {
        static final ResourceLocation GEO =
                CelesTech.id("geo/block/cohete_minero.geo.json");
        private static final ResourceLocation ANIMACIONES =
                CelesTech.id("animations/block/cohete_minero.animation.json");

        @Override
        public ResourceLocation getModelResource(CoheteVisual c) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(CoheteVisual c) {
            return TEXTURA;
        }

        @Override
        public ResourceLocation getAnimationResource(CoheteVisual c) {
            return ANIMACIONES;
        }
    }
}
