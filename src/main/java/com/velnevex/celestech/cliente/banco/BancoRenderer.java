package com.velnevex.celestech.cliente.banco;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.model.GeoModel;

/**
 * Renderer del banco de energía sobre el modelo {@code banco_energia.geo}. Apila el hueso
 * {@code piso} una vez por piso y sube la {@code corona} al último; los cristales se dibujan
 * aparte con su propio tipo de render y los arcos los dibuja {@link ArcosBanco} sobre las bahías
 * con celda. Las luces del banco: ver {@link LucesBanco}.
 */
public class BancoRenderer extends RendererMaquina<BancoBE> {

    /** Las luces del modelo según el estado (ver {@link LucesBanco}). */
    private static final LucesBanco LUCES = new LucesBanco();

    private static final ResourceLocation TEXTURA =
            CelesTech.id("textures/block/banco_energia.png");

    private record Vidrio(Matrix4f pose, Matrix3f normal, GeoBone hueso, int luz) {}

    /** Los huesos de cristal, guardados con su pose para dibujarlos tras el modelo. */
    private final List<Vidrio> vidrios = new ArrayList<>();
    /**
     * Bays with a cell collected during this frame's model pass; ArcosBanco draws them afterwards.
     */
    private final List<ArcosBanco.Bahia> bahias = new ArrayList<>();
    /** Caja {@code [xMin, yMin, zMin, xMax, yMax, zMax]} de cada hueso, calculada una sola vez
     *  por hueso. */
    private static final Map<GeoBone, float[]> CAJAS = new IdentityHashMap<>();
    /**
     * Box of the piso bone, set when that bone is visited; bays seen before it are not recorded.
     */
    private float[] planta;

    public BancoRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new Modelo());
    }

    @Override
    protected ProgramaLuces<BancoBE> programaLuces() { return LUCES; }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(BancoBE b) { return BancoScreen.enMonitor(b); }

    @Override
    public void render(BancoBE b, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int luz, int overlay) {
        // Both lists are instance state filled while the model renders, so they must be cleared
        // before each bank or arcs and glass from the previous bank would repeat.
        vidrios.clear();
        bahias.clear();
        super.render(b, partialTick, poseStack, buffers, luz, overlay);
    }

    @Override
    public void renderRecursively(PoseStack ps, BancoBE b, GeoBone hueso, RenderType tipo, MultiBufferSource buffers,
            VertexConsumer buffer, boolean otraVez, float partialTick, int luz, int overlay, int color) {
        String n = hueso.getName();
        // At least one floor is drawn even if pisos() reports zero or less.
        int pisos = Math.max(1, b.pisos());
        // La planta se dibuja una vez por piso, un bloque más arriba cada vez; la corona una sola
        // vez, encima del último piso.
        if (n.equals("piso")) {
            planta = caja(hueso);
            for (int k = 0; k < pisos; k++) {
                // Static field read by LucesBanco and by the bay branch below to know which floor
                // is rendering; reset to 0 after the loop.
                LucesBanco.piso = k;
                ps.pushPose(); ps.translate(0, k, 0);
                super.renderRecursively(ps, b, hueso, tipo, buffers, buffer, otraVez, partialTick, luz, overlay, color);
                ps.popPose();
            }
            LucesBanco.piso = 0;
            return;
        }
        // With one floor the corona falls through to the normal path without a translate.
        if (n.equals("corona") && pisos > 1) { // la cubierta, una vez, sobre el último piso
            ps.pushPose(); ps.translate(0, pisos - 1, 0);
            super.renderRecursively(ps, b, hueso, tipo, buffers, buffer, otraVez, partialTick, luz, overlay, color);
            ps.popPose();
            return;
        }
        // Only names of exactly seven characters, so the seventh character is the quadrant digit.
        if (n.length() == 7 && n.startsWith("bahia_")) {
            int q = n.charAt(6) - '0';
            int s = BancoBE.hueco(LucesBanco.piso, q);
            if (!b.tieneCelda(s)) return; // un hueco vacío no se dibuja ni recibe arcos
            // Se guarda la pose del hueso para dibujar los arcos después; en la pasada de sombras
            // no se guardan.
            if (planta != null && !CompatShaders.pasadaSombras())
                bahias.add(new ArcosBanco.Bahia(new Matrix4f(ps.last().pose()), planta, caja(hueso),
                        LucesBanco.piso, q));
        }
        super.renderRecursively(ps, b, hueso, tipo, buffers, buffer, otraVez, partialTick, luz, overlay, color);
    }

    @Override
    public void renderCubesOfBone(PoseStack ps, GeoBone hueso, VertexConsumer buffer, int luz, int overlay, int color) {
        if (hueso.getName().startsWith("cristales")) {
            // En la pasada de sombras el cristal no se guarda.
            if (!hueso.isHidden() && !CompatShaders.pasadaSombras())
                vidrios.add(new Vidrio(new Matrix4f(ps.last().pose()), new Matrix3f(ps.last().normal()), hueso, luz));
            return; // el cristal se dibuja aparte en despuesDeDibujar
        }
        super.renderCubesOfBone(ps, hueso, buffer, luz, overlay, color);
    }

    @Override
    protected void despuesDeDibujar(BancoBE b, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        if (!bahias.isEmpty())
            ArcosBanco.dibujar(b, bahias, TiposRender.luz(buffers), partialTick);
        if (vidrios.isEmpty()) return;
        VertexConsumer vc = buffers.getBuffer(
                TiposRender.cristal(TEXTURA));
        // A fresh stack is used because the saved matrices already contain the full transform;
        // composing with poseStack would apply it twice.
        PoseStack ps = new PoseStack();           // la pose guardada de cada vidrio ya es la completa
        for (Vidrio v : vidrios) {
            ps.last().pose().set(v.pose());
            ps.last().normal().set(v.normal());
            for (GeoCube cubo : v.hueso().getCubes()) {
                ps.pushPose();
                renderCube(ps, cubo, vc, v.luz(), OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                ps.popPose();
            }
        }
    }

    /** La caja que envuelve todos los cubos del hueso, en coordenadas de modelo, calculada una vez. */
    private static float[] caja(GeoBone hueso) {
        return CAJAS.computeIfAbsent(hueso, h -> {
            // Starts inverted so the first vertex sets both bounds; a bone without cubes keeps
            // these extreme values.
            Vector3f lo = new Vector3f(Float.MAX_VALUE),
                     hi = new Vector3f(-Float.MAX_VALUE);
            for (GeoCube cubo : h.getCubes())
                for (GeoQuad q : cubo.quads()) {
                    if (q == null) continue;
                    for (var v : q.vertices()) { lo.min(v.position()); hi.max(v.position()); }
                }
            return new float[]{lo.x, lo.y, lo.z, hi.x, hi.y, hi.z};
        });
    }

    @Override
    public AABB getRenderBoundingBox(BancoBE b) {
        // Caja generosa que cubre todos los pisos y la corona.
        Direction atras = b.frente().getOpposite();
        Direction der = b.frente().getClockWise();
        // Centre shifted half a block backwards and to the right of the facing, where the
        // multiblock extends.
        double cx = b.getBlockPos().getX() + 0.5 + 0.5 * (atras.getStepX() + der.getStepX());
        double cz = b.getBlockPos().getZ() + 0.5 + 0.5 * (atras.getStepZ() + der.getStepZ());
        // Height covers alto() plus 1.5 blocks for the corona and arcs above.
        return new AABB(cx - 1.8, b.getBlockPos().getY() - 0.2, cz - 1.8,
                        cx + 1.8, b.getBlockPos().getY() + b.alto() + 1.5, cz + 1.8);
    }

    @Override
    public int getViewDistance() { return 96; }

    private static final class Modelo extends GeoModel<BancoBE> {
        private static final ResourceLocation GEO = CelesTech.id("geo/block/banco_energia.geo.json");
        private static final ResourceLocation ANIMACIONES =
                CelesTech.id("animations/block/banco_energia.animation.json");

        @Override public ResourceLocation getModelResource(BancoBE b) { return GEO; }
        @Override public ResourceLocation getTextureResource(BancoBE b) { return TEXTURA; }
        @Override public ResourceLocation getAnimationResource(BancoBE b) { return ANIMACIONES; }
    }

    @Override
    protected boolean usaArmazonAuto() { return false; }
}
