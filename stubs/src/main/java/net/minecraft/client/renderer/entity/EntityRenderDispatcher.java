// Stand-in for Minecraft's EntityRenderDispatcher (the game cannot be had here): the camera orientation; entities are not drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> renderers = new java.util.HashMap<>();

    /** Puts the renderer made for a type (the host, after EntityRenderersEvent.RegisterRenderers). */
    public void poner(net.minecraft.world.entity.EntityType<?> type, EntityRenderer<?> renderer) { renderers.put(type, renderer); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public Quaternionf cameraOrientation() { return Minecraft.getInstance().gameRenderer.getMainCamera().rotation(); }

    public double distanceToSqr(Entity entity) {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceToSqr(entity.position());
    }

    /**
     * Minecraft also applies the render offset and draws shadows, flames and hitboxes here; this
     * stub only translates and calls the renderer.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yRot, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> r = getRenderer(entity);
        if (r == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        r.render(entity, yRot, partialTick, pose, buffers, packedLight);
        pose.popPose();
    }
}
