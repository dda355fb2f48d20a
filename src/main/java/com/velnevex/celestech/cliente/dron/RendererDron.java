package com.velnevex.celestech.cliente.dron;

import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.dron.EstadoDron;
import com.velnevex.celestech.dron.VisualDron;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

// El cliente del dron: el modelo de GeckoLib + la parte visual (huesos de luz,
// rayo de la torreta y fogonazos de los cañones).
public class RendererDron extends GeoEntityRenderer<DronCombate> {

    // Más allá de esta distancia se oculta el hueso de detalle.
    private static final double DISTANCIA_DETALLE = 32.0;

    // Un hueso por tobera: su posición en mundo —vía la matriz de hueso— es
    // donde nace el chorro
    private static final String TOBERA_IZQ = "tobera_izq_brillo";
    private static final String TOBERA_DER = "tobera_der_brillo";

    // Pivote en la boca de los cañones: ahí se pinta el fogonazo de cada disparo
    private static final String BOCA_IZQ = "canon_izq_brillo";
    private static final String BOCA_DER = "canon_der_brillo";

    // Pivote en la lente de la torreta: origen del rayo láser.
    private static final String LENTE = "torreta_lente_brillo";

    // Camisa de calor de la torreta.
    private static final String CAMISA = "torreta_calor_brillo";

    // Huesos cuya matriz se sigue para medir su posición en mundo.
    private static final String[] MEDIDOS = {
            TOBERA_IZQ, TOBERA_DER, BOCA_IZQ, BOCA_DER,
            LENTE, CAMISA};

    // Duración del fogonazo en ticks.
    private static final float TICKS_DESTELLO = 2.5f;

    // El rayo de la torreta en ticks: un aviso breve que
    // se apaga solo.
    private static final int TICKS_LASER = 8;

    // Salida de escape de cada tobera, medida una vez por hueso.
    private static final Map<GeoBone, Vector3f> ESCAPES = new IdentityHashMap<>();

    public RendererDron(EntityRendererProvider.Context contexto) {
        super(contexto, new ModeloDron());
        this.shadowRadius = 0.6f;
    }

    @Override
    public void preRender(PoseStack poseStack, DronCombate dron, BakedGeoModel modelo, MultiBufferSource buffers,
                          VertexConsumer buffer, boolean reRender, float partialTick, int luz, int overlay, int color) {

        // Compares squared distances, so no square root is taken: 32 blocks becomes a threshold of
        // 1024.
        boolean cerca = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(dron.position()) <= DISTANCIA_DETALLE * DISTANCIA_DETALLE;
        modelo.getBone("detalle").ifPresent(hueso -> hueso.setHidden(!cerca));

        // Los huesos medidos necesitan que el modelo guarde sus matrices.
        for (String nombre : MEDIDOS)
            modelo.getBone(nombre).ifPresent(hueso -> hueso.setTrackingMatrices(true));

        // Tracking is switched on before the parent render, so the matrices are stored during this
        // same frame's bone pass.
        super.preRender(poseStack, dron, modelo, buffers, buffer, reRender, partialTick,
                luz, overlay, color);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, DronCombate dron, GeoBone hueso, RenderType tipo,
                                  MultiBufferSource buffers, VertexConsumer buffer, boolean reRender, float partialTick,
                                  int luz, int overlay, int color) {
        String nombre = hueso.getName();

        // Cada hueso de luz se pinta con luz propia según su intensidad.
        if (nombre.endsWith("_brillo")) {
            // Time is in seconds: tickCount 40 plus partialTick 0.5 gives 2.025 s. The intensity
            // is clamped to 0..1 before it drives light and colour.
            float b = Mth.clamp(LucesDron
                    .intensidad(nombre, dron, (dron.tickCount + partialTick) / 20f), 0f, 1f);
            luz = ProgramaLuces.luzPropia(luz, b);
            color = ProgramaLuces.colorLampara(color, b, 0xFFFFFF);
        }

        super.renderRecursively(poseStack, dron, hueso, tipo, buffers, buffer, reRender, partialTick,
                luz, overlay, color);
        // Re-render passes draw the same bones again; only the first pass measures, so VisualDron
        // positions and tick stamps are written once per frame.
        if (reRender) return;
        switch (nombre) {
            case TOBERA_IZQ, TOBERA_DER ->
                    apuntarTobera(dron, hueso, nombre.equals(TOBERA_IZQ) ? 0 : 1, partialTick);
            case BOCA_IZQ, BOCA_DER -> {
                int lado = nombre.equals(BOCA_IZQ) ? 0 : 1;
                // The mouth also records its -Z direction, which a fired shot needs; the lens and
                // heat jacket only need a position.
                medir(dron, hueso, partialTick, dron.visual.bocaPos[lado], dron.visual.bocaDir[lado]);
                // This stamp is what lets render() silence the flash when the muzzle bone has not
                // been drawn in the last 3 ticks.
                dron.visual.bocaTick[lado] = dron.tickCount;
            }
            case LENTE -> {
                medir(dron, hueso, partialTick, dron.visual.lentePos, null);
                dron.visual.lenteTick = dron.tickCount;
            }
            case CAMISA -> {
                medir(dron, hueso, partialTick, dron.visual.camisaPos, null);
                dron.visual.camisaTick = dron.tickCount;
            }
            default -> { /* el resto del chasis: solo dibuja */ }
        }
    }

    // Dónde cae el pivote del hueso en mundo —y, si se da, hacia dónde apunta su eje
    // local -Z—.
    private static void medir(DronCombate dron, GeoBone hueso, float partialTick,
                              Vector3f pos, Vector3f dir) {
        // The local-space matrix maps the bone pivot relative to the entity origin, so adding the
        // interpolated drone position yields world coordinates.
        Matrix4f local = hueso.getLocalSpaceMatrix();
        Vec3 posDron = dron.getPosition(partialTick);
        Vector3f p = local.transformPosition(new Vector3f());
        pos.set((float) posDron.x + p.x, (float) posDron.y + p.y, (float) posDron.z + p.z);
        // Normalising strips any bone scale from the direction; dir is written in place, so the
        // caller's vector is overwritten.
        if (dir != null) local.transformDirection(0f, 0f, -1f, dir).normalize();
    }

    @Override
    public void render(DronCombate dron, float guinada, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int luz) {
        // The model is drawn first; the beam and flashes are added on top with the same pose
        // stack.
        super.render(dron, guinada, partialTick, poseStack, buffers, luz);
        // Sin rayos ni fogonazos fuera de vuelo ni en la pasada de sombras.
        if (dron.estado() != EstadoDron.VUELO || CompatShaders.pasadaSombras()) return;

        VisualDron v = dron.visual;
        // The same fractional time base as the timers, so a flash started at tick 100 with
        // partialTick 0.5 has aged 0.5 ticks.
        float t = dron.tickCount + partialTick;
        // El rayo al blanco mientras dura el bloqueo de la torreta; el final
        // es el centro del blanco.
        boolean laser = t - v.bloqueoTick >= 0f
                && t - v.bloqueoTick < TICKS_LASER
                // Y la lente tiene que haberse medido hace poco: si no se
                // dibuja, el rayo se calla.
                && dron.objetivoTorreta() != null
                && dron.tickCount - v.lenteTick <= 3;
        // The flash condition mirrors the per-side test in the drawing loop below, so a side is
        // drawn only when it passes both.
        boolean destello = false;
        for (int lado = 0; lado < 2; lado++)
            // Lo mismo que el rayo: se calla si la boca no se ha medido hace poco.
            destello |= t - v.disparoTick[lado] >= 0f
                    && t - v.disparoTick[lado] < TICKS_DESTELLO
                    && dron.tickCount - v.bocaTick[lado] <= 3;
        // Returns before fetching a buffer, so frames with nothing to show open no light render
        // type.
        if (!laser && !destello) return;

        Matrix4f pose = poseStack.last().pose();
        Vec3 origen = dron.getPosition(partialTick);

        // Stored positions are in world space; subtracting the drone origin makes them relative to
        // the entity pose before the current matrix is applied.
        VertexConsumer vc = TiposRender.luz(buffers);

        if (laser) {
            Entity blanco = dron.objetivoTorreta();
            // The beam ends at mid-height of the target's bounding box: a 1.8-tall target gets an
            // end 0.9 above its feet.
            Vec3 fin = blanco.getPosition(partialTick).add(0.0, blanco.getBbHeight() * 0.5, 0.0);
            Vector3f a = pose.transformPosition(new Vector3f(v.lentePos).sub(
                    (float) origen.x, (float) origen.y, (float) origen.z));
            Vector3f b = pose.transformPosition(new Vector3f(
                    (float) (fin.x - origen.x), (float) (fin.y - origen.y), (float) (fin.z - origen.z)));
            Luz.trazo(vc, List.of(a, b), 0.03f, 0.85f, 0f, 0f, 0.55f); // rojo
        }
        if (destello) {
            Camera camara = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vector3f izq = camara.getLeftVector();
            Vector3f arriba = camara.getUpVector();
            for (int lado = 0; lado < 2; lado++) {
                // k falls linearly from 1 at the shot to 0 after 2.5 ticks; at 1.25 ticks k is 0.5
                // and the outer disc radius is 0.26.
                float k = 1f - (t - v.disparoTick[lado]) / TICKS_DESTELLO;
                // Excludes negative ages (k above 1) and spent flashes, and skips a side whose
                // muzzle has gone stale even if the other side is flashing.
                if (k <= 0f || k > 1f || dron.tickCount - v.bocaTick[lado] > 3) continue;
                Vector3f c = pose.transformPosition(new Vector3f(v.bocaPos[lado])
                        .sub((float) origen.x, (float) origen.y, (float) origen.z));
                // Discs use the camera's left and up vectors, so they always face the viewer.
                Luz.disco(vc, c, izq, arriba, 0.4f * k + 0.06f, 1f, 0.45f, 0.08f, Math.min(0.7f, 1.4f * k)); // fuego
                Luz.disco(vc, c, izq, arriba, 0.16f * k + 0.03f, 1f, 0.92f, 0.78f, Math.min(1f, 2f * k)); // centro blanco
            }
        }
    }

    // Toberas: manda a VisualDron la salida del escape en mundo y la dirección
    // local +Z en que apunta.
    private void apuntarTobera(DronCombate dron, GeoBone hueso, int lado, float partialTick) {
        Matrix4f local = hueso.getLocalSpaceMatrix();
        // Cached by bone identity, so the vertex scan runs once per bone; it assumes a bone keeps
        // its cubes while the map holds it.
        Vector3f escape = ESCAPES.computeIfAbsent(hueso, RendererDron::medirEscape);
        Vec3 pos = dron.getPosition(partialTick);
        Vector3f p = local.transformPosition(new Vector3f(escape));
        VisualDron v = dron.visual;
        v.toberaPos[lado].set((float) pos.x + p.x, (float) pos.y + p.y, (float) pos.z + p.z);
        // Exhaust points along local +Z, the opposite of the muzzle and lens axis.
        local.transformDirection(0f, 0f, 1f, v.toberaDir[lado]).normalize();
        v.toberaTick[lado] = dron.tickCount;
    }

    // Salida de una tobera en su espacio local: la media de los vértices de la
    // cara de +Z, relativa al pivote del hueso.
    private static Vector3f medirEscape(GeoBone hueso) {
        float x = 0f, y = 0f;
        float zMax = Float.NEGATIVE_INFINITY;
        int n = 0;
        for (GeoCube cubo : hueso.getCubes())
            for (GeoQuad cara : cubo.quads()) {
                if (cara == null) continue;
                for (GeoVertex vertice : cara.vertices()) {
                    Vector3f p = vertice.position();
                    zMax = Math.max(zMax, p.z());
                }
            }
        for (GeoCube cubo : hueso.getCubes())
            for (GeoQuad cara : cubo.quads()) {
                if (cara == null) continue;
                for (GeoVertex vertice : cara.vertices()) {
                    Vector3f p = vertice.position();
                    // Keeps vertices within 1e-4 of the highest Z, which tolerates float noise on
                    // the flat +Z face.
                    if (p.z() <= zMax - 1e-4f) continue;
                    x += p.x();
                    y += p.y();
                    n++;
                }
            }
        // Pivots are in model pixels and vertices in blocks, hence dividing by 16: pivot 8 becomes
        // 0.5.
        float px = hueso.getPivotX() / 16f;
        float py = hueso.getPivotY() / 16f;
        float pz = hueso.getPivotZ() / 16f;
        // A bone with no cubes gives the pivot itself as the exhaust point.
        return n == 0 ? new Vector3f()
                : new Vector3f(x / n - px, y / n - py, zMax - pz);
    }

    @Override
    public int getPackedOverlay(DronCombate dron, float u, float partialTick) {
        // Parpadeo rojo al recibir daño
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(dron.hurtTime > 0));
    }

    @Override
    protected void applyRotations(DronCombate dron, PoseStack poseStack, float ageInTicks, float guinada,
                                  float partialTick, float escala) {
        // Solo la guiñada
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - guinada));
    }
}
