package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astillero.GeometriaAstillero;
import com.velnevex.celestech.astillero.GuionFabricacion;
import com.velnevex.celestech.astillero.ParteVisual;
import com.velnevex.celestech.astillero.PiezasCohete;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.GeometriaCacheada;
import com.velnevex.celestech.cliente.comun.MallasMaquina;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.cliente.plataforma.LlamasCohete;
import com.velnevex.celestech.cliente.plataforma.ToberaMalla;
import com.velnevex.celestech.cliente.plataforma.ToberasPendientes;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

/**
 * Pinta las piezas del cohete en el astillero, cada una colocada según el
 * guión de fabricación, y repinta la pieza guía como una versión cian que late.
 */
public final class ParteRenderer extends GeoObjectRenderer<ParteVisual> {

    private static final ResourceLocation TEXTURA = CelesTech.id("textures/block/cohete_minero.png");

    /** Tono cian de la guía provisional. */
    private static final float[] CIAN = {0.25f, 0.8f, 1.0f};

    /** Intensidad base de la guía provisional. */
    private static final float GUIA = 0.32f;

    /** Toberas de los motores, anotadas al recorrer los huesos y pintadas al final. */
    private final ToberasPendientes campanas = new ToberasPendientes();

    /** Un hueso de la pieza guía, con la pose de su asiento, para repintarlo como guía. */
    private record Guia(GeoBone hueso, Matrix4f pose, Matrix3f normal, float yMin, float yMax) {}

    private final List<Guia> guias = new ArrayList<>();

    /** Parte de un hueso que pertenece a una pieza, acotada en altura. */
    private record Trozo(int pieza, float yMin, float yMax) {}

    /**
     * Por cada hueso del geo, los trozos de pieza que lo forman. Se arma una
     * vez por módulo.
     */
    private final Map<String, List<Trozo>> propios = new HashMap<>();
    private int moduloPropios = -1;
    /** La pieza del hueso en curso, la matriz que la coloca y su recorte. */
    private record Contexto(int pieza, Matrix4f matriz, float yMin, float yMax, boolean oculto) {}

    private @Nullable AstilleroBE astillero;
    private @Nullable GuionFabricacion guion;
    private @Nullable MultiBufferSource bufferActual;
    private int modulo;
    /** La pieza guía, para resaltarla. {@code -1} si todo está sentado. */
    private int guiaPieza = -1;
    private double t;
    /** Segundos de animación para el centelleo de la guía. */
    private float tiempo;
    private boolean pasadaGuia;
    /** El cohete ya está montado: todas las piezas en su asiento. */
    private boolean todoSentado;
    private int colorGuia;
    private Contexto ctx = new Contexto(-1, new Matrix4f(), Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, false);
    private Matrix4f[] matrices = new Matrix4f[0];
    private boolean[] ocultas = new boolean[0];
    /** Altura mínima del recorte, en bloques; sin recorte, menos infinito. */
    private float corteMin = Float.NEGATIVE_INFINITY;

    public ParteRenderer() {
        super(new Modelo());
    }

    /** Pinta las piezas del módulo {@code m} en el punto {@code p} del guión. */
    public void dibujar(AstilleroBE a, int m, float p, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int luz) {
        astillero = a;
        modulo = m;
        tiempo = RelojAnimacion.segundos(a.getLevel() == null ? 0 : a.getLevel().getGameTime(), partialTick);
        try {
            guion = a.guion();
            if (guion == null) return;
            todoSentado = a.entregando();
            t = todoSentado ? guion.duracion : guion.segundo(p);
            prepararPiezas();
            ParteVisual visual = a.parteVisual;
            RenderType tipo = getRenderType(visual, TEXTURA, buffers, partialTick);
            guias.clear();
            campanas.limpiar();
            MallasMaquina.descartar();
            bufferActual = buffers;
            double corte = a.visual.corteY;
            // Without a cut, corteY is negative infinity and no lower clip is applied. The cut is
            // passed to the rocket's height by subtracting the piece's vertical offset, and
            // divided by 16 to get blocks.
            corteMin = corte > Double.NEGATIVE_INFINITY
                    ? (float) (GeometriaAstillero.yCohete(m, corte - a.visual.parteDy) / 16.0)
                    : Float.NEGATIVE_INFINITY;

            ctx = new Contexto(-1, new Matrix4f(), Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, false);
            render(poseStack, visual, buffers, tipo, buffers.getBuffer(tipo), luz, partialTick);
            // The guide is skipped in the shadow pass, so the cyan ghost casts no shadow; the
            // guide bones are collected in render, so this has to come after it.
            if (!guias.isEmpty() && !CompatShaders.pasadaSombras()) {
                dibujarGuia(visual, partialTick, buffers);
            }
            // The far flag is only true during this flush and is put back to false, so other
            // renderers that share the meshes do not inherit it.
            MallasMaquina.lejos = CompatShaders.pasadaSombras();
            MallasMaquina.vaciar(buffers);
            MallasMaquina.lejos = false;
            if (!CompatShaders.pasadaSombras()) {
                campanas.dibujarSolidas(buffers, ToberaMalla.Detalle.ALTO);
                campanas.dibujarHolo(buffers);
            }
        } finally {
            guias.clear();
            campanas.limpiar();
            bufferActual = null;
            astillero = null;
            guion = null;
            corteMin = Float.NEGATIVE_INFINITY;
        }
    }

    /** Calcula la matriz y la visibilidad de cada pieza en el instante {@code t}. */
    private void prepararPiezas() {
        GuionFabricacion g = guion;
        int n = g.piezas.size();
        // The arrays are reused between frames and reallocated only when the number of pieces
        // changes.
        if (matrices.length != n) {
            matrices = new Matrix4f[n];
            ocultas = new boolean[n];
        }
        double giro = todoSentado ? 0 : g.giro.en(t);
        double dy = todoSentado ? 0 : g.dyParte(t);
        guiaPieza = todoSentado ? -1 : g.guia(t);
        for (int i = 0; i < n; i++) {
            GuionFabricacion.Estado e = todoSentado ? GuionFabricacion.Estado.SENTADA : g.estado(i, t);
            ocultas[i] = e == GuionFabricacion.Estado.HANGAR;
            Matrix4f mat = new Matrix4f();
            if (e == GuionFabricacion.Estado.CARRO || e == GuionFabricacion.Estado.BRAZO) {
                // Only pieces riding the carriage or the arm move; pieces in the other states keep
                // the identity matrix, and HANGAR pieces are also marked hidden.
                double[] d = g.desvio(i, t);
                // El desvío de la pieza, sin la subida del módulo y girado con él.
                double vx = d[0];
                // The module's rise dy is subtracted because preRender already raises the whole
                // module by it; without this the piece would climb twice.
                double vy = d[1] - dy;
                double vz = d[2];
                double c = Math.cos(giro);
                double s = Math.sin(giro);
                // Rotates the offset (x, z) by the script's turn, in model units divided by 16 to
                // get blocks. For example, a turn of 90° sends (16, 0, 0) to (0, 0, 1).
                mat.translate((float) ((vx * c - vz * s) / 16.0),
                        (float) (vy / 16.0),
                        (float) ((vx * s + vz * c) / 16.0));
                // preRender already turns the whole module by giro, so subtracting it leaves the
                // piece with its own absolute turn from its mark.
                mat.rotateY((float) (g.marcas[i].giro - giro));
            }
            matrices[i] = mat;
        }
    }

    /** Arma el reparto de huesos por pieza del módulo actual. */
    private void prepararPropios() {
        // The map depends only on the module, so it is rebuilt only when the module changes; -1
        // forces the first build.
        if (moduloPropios == modulo) return;
        propios.clear();
        List<PiezasCohete.Pieza> ps = PiezasCohete.de(modulo);
        for (int i = 0; i < ps.size(); i++) {
            for (PiezasCohete.Trozo tr : ps.get(i).huesos()) {
                propios.computeIfAbsent(tr.hueso(), k -> new ArrayList<>())
                        .add(new Trozo(i, (float) (tr.yMin() / 16.0), (float) (tr.yMax() / 16.0)));
            }
        }
        moduloPropios = modulo;
    }

    @Override
    public void preRender(PoseStack poseStack, ParteVisual visual, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Copia de la pose antes de moverla.
        this.objectRenderTranslations = new Matrix4f(poseStack.last().pose());
        // Sube el módulo a su cima y lo gira con el guión, o con el hangar si ya
        // está montado.
        if (!isReRender && guion != null) {
            double cimaMod = PiezasCohete.cimaModulo(modulo);
            // Once mounted, the top is fixed at 178 model units; while building, it follows the
            // script's working top plus the current rise. The difference from the module's own top
            // is what gets raised, divided by 16 to get blocks.
            double cima = todoSentado ? 178.0 : guion.cimaTrabajo + guion.dyParte(t);
            poseStack.translate(0, (cima - cimaMod) / 16.0, 4);
            // The part's horizontal and vertical offset is applied only once the rocket is
            // mounted. While building, the cut has already subtracted parteDy instead.
            if (astillero != null && todoSentado) {
                poseStack.translate(-astillero.visual.parteDx / 16.0F,
                        astillero.visual.parteDy / 16.0F, astillero.visual.parteDz / 16.0F);
            }
            if (!todoSentado) {
                poseStack.mulPose(Axis.YP.rotation((float) guion.giro.en(t)));
            } else if (astillero != null) {
                poseStack.mulPose(Axis.YP.rotation(astillero.visual.giro));
            }
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, ParteVisual visual, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {
        String nombre = bone.getName();
        // Las llamas no se pintan aquí; de los módulos, solo el actual.
        if (nombre.startsWith("llama_")) return;
        // Module bones are named with a digit from 1 at index 7, so "modulo_1" matches module 0. A
        // name of exactly seven characters would throw here.
        if (nombre.startsWith("modulo_") && nombre.charAt(7) - '1' != modulo) return;

        prepararPropios();
        List<Trozo> trozos = propios.get(nombre);
        // En la pasada de guía, un hueso con trozos propios ya tiene su pose guardada.
        if (pasadaGuia && trozos != null) return;
        // Sin trozos, el hueso se pinta tal cual.
        if (trozos == null || guion == null) {
            dibujarHueso(poseStack, visual, bone, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
            return;
        }
        Contexto padre = ctx;
        for (Trozo tr : trozos) {
            Matrix4f m = matrices[tr.pieza()];
            // Pasa de la matriz del padre a la de esta pieza.
            Matrix4f relativa = new Matrix4f(m).mul(new Matrix4f(padre.matriz()).invert());
            poseStack.pushPose();
            poseStack.last().pose().mul(relativa);
            ctx = new Contexto(tr.pieza(), m, tr.yMin(), tr.yMax(), ocultas[tr.pieza()]);
            try {
                if (!pasadaGuia && tr.pieza() == guiaPieza && !CompatShaders.pasadaSombras()) {
                    // El asiento: la pose sin el desvío de la pieza.
                    Matrix4f asiento = new Matrix4f(poseStack.last().pose()).mul(new Matrix4f(m).invert());
                    guias.add(new Guia(bone, asiento, new Matrix3f(poseStack.last().normal()),
                            tr.yMin(), tr.yMax()));
                }
                dibujarHueso(poseStack, visual, bone, renderType, bufferSource, buffer,
                        isReRender, partialTick, packedLight, packedOverlay, colour);
            } finally {
                // The parent context is restored in finally, so an exception inside the bone
                // cannot leave later siblings drawn with this piece's matrix or clipping.
                ctx = padre;
                poseStack.popPose();
            }
        }
    }

    private void dibujarHueso(PoseStack poseStack, ParteVisual visual, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay, int colour) {
        // Los huesos de brillo toman la luz que le toca a su pieza.
        if (!pasadaGuia && bone.getName().endsWith("_brillo") && guion != null) {
            float b = luzPieza();
            packedLight = ProgramaLuces.luzPropia(packedLight, b);
            colour = ProgramaLuces.colorLampara(colour, b, 0xFFFFFF);
        }
        super.renderRecursively(poseStack, visual, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, pasadaGuia ? colorGuia : colour);
    }

    /** Brillo de la pieza en curso, entre 0.3 y 1. */
    private float luzPieza() {
        GuionFabricacion g = guion;
        if (todoSentado) return 1.0f;
        GuionFabricacion.Fase f = g.fase(t);
        if (f != null && "cierre".equals(f.clave())) {
            // Durante el cierre el brillo se enciende pieza a pieza.
            int n = g.piezas.size();
            // A context with no piece (-1) is treated as piece 0.
            int i = Math.max(0, ctx.pieza());
            double u = (t - f.t0()) / Math.max(1e-6, f.t1() - f.t0());
            // u goes from 0 to 1 across the phase, and each piece lags by 0.6 of its share of the
            // total. For example, with n=10, piece 5 at u=0.5: 0.8-0.3=0.5, so the glow is
            // 0.30+0.35=0.65. The divisor avoids a zero-length phase.
            return (float) (0.30 + 0.70 * Mth.clamp(u * 1.6 - (double) i / n * 0.6, 0.0, 1.0));
        }
        return 0.30f;
    }

    /**
     * Repinta en aditivo los huesos de la pieza guía, sobre las poses guardadas,
     * con un cian que late.
     */
    private void dibujarGuia(ParteVisual visual, float partialTick, MultiBufferSource buffers) {
        PoseStack ps = new PoseStack();
        RenderType tipo = TiposRender.aditivo(TEXTURA);
        VertexConsumer vc = buffers.getBuffer(tipo);
        // A pulse of ±15% around GUIA with a period of 1.6 seconds.
        float fuerza = GUIA * (1.0f + 0.15f * Mth.sin(6.2831855f * tiempo / 1.6f));
        colorGuia = colorCian(fuerza);
        // While pasadaGuia is active, renderRecursively and renderCubesOfBone change their
        // behaviour. It is reset in finally so that a failure does not leave the next frame in
        // guide mode.
        pasadaGuia = true;
        Contexto antes = ctx;
        try {
            for (Guia gu : guias) {
                // La pose guardada ya es absoluta: se carga sobre una pila limpia.
                ctx = new Contexto(guiaPieza, new Matrix4f(), gu.yMin(), gu.yMax(), false);
                ps.pushPose();
                ps.last().pose().set(gu.pose());
                ps.last().normal().set(gu.normal());
                // Drawn as a re-render with full light and no overlay, so the cyan is not darkened
                // by the world's lighting.
                super.renderRecursively(ps, visual, gu.hueso(), tipo, bufferActual, vc, true, partialTick,
                        LightTexture.FULL_BRIGHT, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                        colorGuia);
                ps.popPose();
            }
        } finally {
            pasadaGuia = false;
            ctx = antes;
        }
    }

    private static int colorCian(float fuerza) {
        boolean pack = CompatShaders.packActivo();
        int[] c = new int[3];
        for (int i = 0; i < 3; i++) {
            float x = Mth.clamp(CIAN[i] * fuerza, 0, 1);
            // With a shader pack active, the same exponent used for the flames is applied, keeping
            // the guide's brightness in line with them.
            if (pack) x = (float) Math.pow(x, LlamasCohete.exponentePack);
            c[i] = Math.round(255 * x);
        }
        // Alpha is always opaque; for example, with fuerza 0.32 the red is round(255·0.08)=20.
        return 0xFF000000 | c[0] << 16 | c[1] << 8 | c[2];
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        if (bone.isHidden() || ctx.oculto()) return;
        // En la pasada de guía solo cuenta su pieza.
        if (pasadaGuia && ctx.pieza() != guiaPieza) return;
        // The lower clip is the higher of the slice's bound and the global cut; the upper bound
        // comes only from the slice.
        float yMin = Math.max(ctx.yMin(), corteMin), yMax = ctx.yMax();
        // Toberas de los motores, a partir del pivote del hueso.
        String nombre = bone.getName();
        // Only names like "motor_N" with a single digit from 0 to 6 register a nozzle. Nozzles are
        // drawn at the end, in dibujar, after the bone walk.
        if (nombre.length() == 7 && nombre.startsWith("motor_") && !CompatShaders.pasadaSombras()) {
            int m = nombre.charAt(6) - '0';
            if (m >= 0 && m < 7) {
                campanas.apuntar(pasadaGuia, m, poseStack.last(), packedLight,
                        bone.getPivotX() / 16.0F, bone.getPivotZ() / 16.0F,
                        pasadaGuia ? colorGuia : 0xFFFFFFFF, yMin, yMax);
            }
        }
        // Malla cacheada, recortada en altura.
        if (!pasadaGuia && MallasMaquina.tiene(Modelo.GEO))
            MallasMaquina.apuntarCorte(poseStack, Modelo.GEO, bone, packedLight, packedOverlay, colour,
                    yMin > Float.NEGATIVE_INFINITY ? yMin : -Float.MAX_VALUE,
                    yMax < Float.POSITIVE_INFINITY ? yMax : Float.MAX_VALUE);
        // En la guía, la versión fantasma de la malla.
        if (pasadaGuia && MallasMaquina.tiene(Modelo.GEO))
            MallasMaquina.apuntarFantasma(poseStack, Modelo.GEO, bone, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, -1, GUIA,
                    yMin > Float.NEGATIVE_INFINITY ? yMin : -Float.MAX_VALUE,
                    yMax < Float.POSITIVE_INFINITY ? yMax : Float.MAX_VALUE);
        // Los cubos: geometría cacheada si está activa, si no el camino de GeckoLib.
        if (GeometriaCacheada.activa) {
            ResourceLocation textura = Interruptores.cullCaras && animatable != null
                    ? getTextureLocation(animatable) : null;
            // The clipped path is only taken when there is a finite bound; otherwise the whole
            // bone is drawn.
            if (yMin > Float.NEGATIVE_INFINITY || yMax < Float.POSITIVE_INFINITY)
                GeometriaCacheada.dibujarRecortado(poseStack, bone, buffer, packedLight, packedOverlay,
                        colour, 0, textura, yMin, yMax);
            else
                GeometriaCacheada.dibujar(poseStack, bone, buffer, packedLight, packedOverlay, colour, 0, textura);
        } else {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    /** Modelo GeckoLib del cohete minero. */
    private static final class Modelo extends GeoModel<ParteVisual> {

        static final ResourceLocation GEO = CelesTech.id("geo/block/cohete_minero.geo.json");
        private static final ResourceLocation ANIMACIONES = CelesTech.id("animations/block/cohete_minero.animation.json");

        @Override
        public ResourceLocation getModelResource(ParteVisual c) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(ParteVisual c) {
            return TEXTURA;
        }

        @Override
        public ResourceLocation getAnimationResource(ParteVisual c) {
            return ANIMACIONES;
        }
    }
}
