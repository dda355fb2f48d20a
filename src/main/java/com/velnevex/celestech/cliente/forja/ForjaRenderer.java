/*
 * Draws the forge's GeckoLib model and records the world positions the light effects need. While a
 * formed forge renders outside the shadow pass, `actual` is set, and each bone drawn through
 * `renderCubesOfBone` writes positions into `VisualForja` from its current pose: the beam base,
 * ceiling and astro anchor from "base", and up to eight arm tips. After the model is drawn,
 * `despuesDeDibujar` passes the forge to `EfectosForja.actualizar`, which queues it for the
 * frame-level effects pass.
 */
package com.velnevex.celestech.cliente.forja;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.astro.CapaAstro;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.forja.VisualForja;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/** Renderer de la Forja: modelo GeckoLib, destellos y efectos por código. */
public class ForjaRenderer extends RendererMaquina<ForjaBE> {

    /**
     * One lamp program shared by every forge this renderer draws.
     */
    private static final LucesForja LUCES = new LucesForja();

    /** Altura de la plataforma (huesos base/estructura), en píxeles del modelo. */
    private static final float Y_PLATAFORMA = 14.8f;
    /** Altura de los extremos de brazo, en píxeles del modelo. */
    private static final float Y_EMISOR = 62.5f;
    /** Altura fija del astro, en píxeles del modelo. */
    private static final float Y_ASTRO = 32f;

    /**
     * Non-null only inside `render`, and only when positions should be captured.
     */
    private ForjaBE actual;
    private Vec3 camara = Vec3.ZERO;

    public ForjaRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new DefaultedBlockGeoModel<>(CelesTech.id("forja")));
        addRenderLayer(new CapaAstro<>(this));
    }

    @Override
    protected ProgramaLuces<ForjaBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(ForjaBE forja) {
        return ForjaScreen.enMonitor(forja);
    }

    @Override
    public void render(ForjaBE forja, float parcial, PoseStack pose, MultiBufferSource buffers,
                       int luz, int overlay) {
        boolean sombras = CompatShaders.pasadaSombras();
        // During the shadow pass, or while the forge isn't formed, no positions are captured.
        actual = !sombras && forja.isFormado() ? forja : null;
        camara = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        if (actual != null) forja.visual.numLuces = 0;  // llenas por los huesos en cada dibujado
        super.render(forja, parcial, pose, buffers, luz, overlay);
        // Cleared so bones drawn outside this call capture nothing.
        actual = null;
    }

    @Override
    protected void despuesDeDibujar(ForjaBE forja, float parcial, PoseStack pose, MultiBufferSource buffers) {
        EfectosForja.actualizar(forja, parcial);
    }

    /** Captura los puntos de anclaje de los rayos desde la pose dibujada de cada hueso. */
    @Override
    public void renderCubesOfBone(PoseStack pose, GeoBone hueso, VertexConsumer buffer,
                                  int luz, int overlay, int color) {
        super.renderCubesOfBone(pose, hueso, buffer, luz, overlay, color);
        // Capture runs after the bone's cubes are drawn, using the pose matrix at that bone.
        if (actual != null) apuntar(pose.last().pose(), hueso);
    }

    private void apuntar(Matrix4f pose, GeoBone hueso) {
        VisualForja v = actual.visual;
        String n = hueso.getName();
        if (n.equals("base")) {
            // centro de la placa superior y, por encima, el anclaje del astro
            var p = pose.transformPosition(new Vector3f(0f, 0.925f, 0f));
            // Adding the camera position gives world coordinates, which `EfectosForja.rel` later
            // turns back into camera-relative ones.
            v.baseX = p.x + camara.x; v.baseY = p.y + camara.y; v.baseZ = p.z + camara.z;
            v.techoY = pose.transformPosition(new Vector3f(0f, 3.90625f, 0f)).y + camara.y;
            var a = pose.transformPosition(new Vector3f(0f, 2f, 0f));
            v.astroX = a.x + camara.x; v.astroY = a.y + camara.y; v.astroZ = a.z + camara.z;
        } else if (n.startsWith("brazo_") && n.endsWith("_ext_brillo") && !hueso.getCubes().isEmpty()) {
            // The character right after "brazo_" is the arm index: "brazo_3_ext_brillo" gives 3; a
            // non-digit falls outside 0–7 and is ignored.
            int i = n.charAt(6) - '0';
            if (i < 0 || i >= 8) return;
            var c = pose.transformPosition(centro(hueso.getCubes().get(0)));
            v.puntas[i][0] = c.x + camara.x;
            v.puntas[i][1] = c.y + camara.y;
            v.puntas[i][2] = c.z + camara.z;
        }
    }

    private static Vector3f centro(GeoCube cubo) {
        // Averages the vertices of every non-null quad; corners shared by quads count once per
        // quad, and with no vertices it returns the origin.
        Vector3f s = new Vector3f();
        int n = 0;
        for (GeoQuad q : cubo.quads()) {
            if (q == null) continue;
            for (GeoVertex v : q.vertices()) { s.add(v.position()); n++; }
        }
        return n == 0 ? s : s.div(n);
    }

    /** El haz se dibuja fuera de la caja: el AABB del modelo no debe recortarlo. */
    @Override
    public boolean shouldRenderOffScreen(ForjaBE forja) { return true; }

    @Override
    public AABB getRenderBoundingBox(ForjaBE forja) {
        BlockPos p = forja.getBlockPos();
        // While the discharge plays, the box is infinite because its column rises 80 blocks;
        // otherwise it is a box from 2 blocks before to 3 after on X and Z, and 14 blocks tall.
        if (forja.visual.descarga > 0f) return AABB.INFINITE;
        return new AABB(p.getX() - 2, p.getY(), p.getZ() - 2, p.getX() + 3, p.getY() + 14, p.getZ() + 3);
    }
}
