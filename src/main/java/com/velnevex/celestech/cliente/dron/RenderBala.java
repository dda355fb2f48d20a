package com.velnevex.celestech.cliente.dron;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.dron.BalaDron;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Trazo de la bala del dron: dos cintas cruzadas que parten de la posición de la
 * bala y se estiran hacia atrás por su trayectoria, sin pasar de la boca del cañón.
 */
public class RenderBala extends EntityRenderer<BalaDron> {

    private static final ResourceLocation BLANCO =
            CelesTech.id("textures/misc/blanco.png");

    /** Largo máximo y ancho de la cinta, en bloques. */
    private static final float LARGO = 2.2f, ANCHO = 0.07f;

    /** Ancho por bloque de distancia a la cámara: de lejos sigue viéndose. */
    private static final float MIN_PANTALLA = 0.0016f;

    /** Colores RGBA del borde y del núcleo de la cinta. */
    private static final float[] BORDE = {1f, 0.42f, 0.06f, 0.9f};
    private static final float[] NUCLEO = {1f, 0.80f, 0.50f, 1f};

    public RenderBala(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public ResourceLocation getTextureLocation(BalaDron bala) { return BLANCO; }

    @Override
    public boolean shouldRender(BalaDron bala, Frustum frustum, double x, double y, double z) {
        // En su primer tick la bala no se pinta.
        return bala.tickCount >= 1 && super.shouldRender(bala, frustum, x, y, z);
    }

    @Override
    public void render(BalaDron bala, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int luz) {
        // No se pinta en la pasada de sombras.
        if (CompatShaders.pasadaSombras()) return;

        Vec3 v = bala.getDeltaMovement();
        // Without velocity there is no direction to normalize; below 0.001 blocks per tick the
        // tracer is skipped.
        if (v.lengthSqr() < 1e-6) return;
        Vec3 d = v.normalize();

        // Largo = min(distancia ya recorrida, LARGO): al salir de la boca la cinta crece
        // hasta su largo completo.
        Vec3 punta = bala.getPosition(pt);
        // Projection onto the direction: how far the bullet has travelled from the muzzle along
        // its path, which keeps the tail from crossing behind the muzzle.
        double recorrido = punta.subtract(bala.origen).dot(d);
        float largo = (float) Math.min(LARGO, recorrido);
        // Very short tails right at the muzzle are not drawn.
        if (largo < 0.05f) return;

        // La pose lleva la bala a coordenadas relativas a la cámara; la cola se traza
        // hacia atrás a lo largo de la dirección.
        Matrix4f mp = pose.last().pose();
        Vector3f dv = new Vector3f((float) d.x, (float) d.y, (float) d.z);
        // The bullet's position in camera space is the origin of the current pose.
        Vector3f pc = mp.transformPosition(new Vector3f());
        Vector3f cola = new Vector3f(pc).fma(-largo, dv);

        // Dos ejes perpendiculares: la cinta se ve desde cualquier ángulo.
        Vector3f u = new Vector3f(dv).cross(Math.abs(dv.y) > 0.95f ? new Vector3f(1, 0, 0)
                : new Vector3f(0, 1, 0)).normalize();
        Vector3f w = new Vector3f(dv).cross(u).normalize();
        // Half-width grows with distance: at 50 blocks it is 0.08, while up close it never drops
        // below 0.035.
        float mitad = Math.max(0.035f, pc.length() * MIN_PANTALLA);

        VertexConsumer vc = TiposRender.luz(buffers);
        for (Vector3f eje : new Vector3f[]{u, w}) {
            // The core is 40% of the border width and is drawn over it on each axis.
            cuadro(vc, pc, cola, eje, mitad, BORDE);
            cuadro(vc, pc, cola, eje, mitad * 0.4f, NUCLEO);
        }
    }

    /** Un cuadro entre la cola y la punta, con bordes en ±eje·mitad. */
    private static void cuadro(VertexConsumer vc, Vector3f pc, Vector3f cola,
                               Vector3f eje, float mitad, float[] c) {
        float ex = eje.x * mitad, ey = eje.y * mitad, ez = eje.z * mitad;
        vc.addVertex(cola.x - ex, cola.y - ey, cola.z - ez).setColor(c[0], c[1], c[2], c[3]);
        vc.addVertex(cola.x + ex, cola.y + ey, cola.z + ez).setColor(c[0], c[1], c[2], c[3]);
        vc.addVertex(pc.x + ex, pc.y + ey, pc.z + ez).setColor(c[0], c[1], c[2], c[3]);
        vc.addVertex(pc.x - ex, pc.y - ey, pc.z - ez).setColor(c[0], c[1], c[2], c[3]);
    }
}
