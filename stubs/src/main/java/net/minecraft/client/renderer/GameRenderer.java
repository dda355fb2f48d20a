// Stand-in for Minecraft's GameRenderer (the game cannot be had here): the camera and the vanilla shaders
// (as plain ShaderInstances: nothing compiled); no frame is rendered.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer implements AutoCloseable {
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    /**
     * Fixed at 192 blocks here, while Minecraft sets it each frame from the render-distance option
     * times 16.
     */
    private float renderDistance = 192.0F;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    private static ShaderInstance shader(String name, VertexFormat format) {
        return SHADERS.computeIfAbsent(name, n -> {
            try {
                // Made with no resource provider and cached by name for the whole run, rather than
                // loaded from the game's resources on each reload as in Minecraft.
                return new ShaderInstance(null, n, format);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public Camera getMainCamera() { return mainCamera; }

    public LightTexture lightTexture() { return lightTexture; }

    public float getRenderDistance() { return renderDistance; }

    public float getDepthFar() { return renderDistance * 4.0F; }

    public Minecraft getMinecraft() { return minecraft; }

    /** What the crosshair is on (Minecraft.hitResult): the block the camera entity looks at within the player's reach, else a miss. */
    public void pick(float partialTick) {
        net.minecraft.world.entity.Entity camara = minecraft.getCameraEntity();
        if (camara == null || minecraft.level == null || minecraft.player == null) return;
        // Only blocks are picked, while Minecraft's pick also looks for an entity within entity
        // reach and sets crosshairPickEntity.
        minecraft.hitResult = camara.pick(minecraft.player.blockInteractionRange(), partialTick, false);
    }

    /**
     * The level part of a frame, without the world's blocks: the camera at the camera entity's eyes with the
     * angles and field of view NeoForge's ViewportEvents settle on, the sky, then each RenderLevelStageEvent stage.
     */
    public void renderLevel(net.minecraft.client.DeltaTracker deltaTracker) {
        if (minecraft.level == null || minecraft.getCameraEntity() == null) return;
        float pt = deltaTracker.getGameTimeDeltaPartialTick(true);
        net.minecraft.client.CameraType tipo = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, minecraft.getCameraEntity(), !tipo.isFirstPerson(), tipo.isMirrored(), pt);
        var angulos = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ViewportEvent
                .ComputeCameraAngles(this, mainCamera, pt, mainCamera.getYRot(), mainCamera.getXRot(), 0F));
        mainCamera.setAnglesInternal(angulos.getYaw(), angulos.getPitch());
        double fov = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ViewportEvent
                .ComputeFov(this, mainCamera, pt, minecraft.options.fov().get(), true)).getFOV();
        var ventana = minecraft.getWindow();
        org.joml.Matrix4f proyeccion = new org.joml.Matrix4f().perspective((float) Math.toRadians(fov),
                (float) ventana.getWidth() / ventana.getHeight(), 0.05F, getDepthFar());
        org.joml.Matrix4f vista = new org.joml.Matrix4f().rotationZ(angulos.getRoll() * ((float) Math.PI / 180F))
                .rotate(mainCamera.rotation().conjugate(new org.joml.Quaternionf()));
        minecraft.levelRenderer.renderSky(vista, proyeccion, pt, mainCamera, false, () -> {});
        // Every stage is posted in enum order, back to back, with nothing drawn between them,
        // whereas Minecraft posts each one at its point in the world pass.
        for (var etapa : net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.values()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(etapa,
                    minecraft.levelRenderer, new com.mojang.blaze3d.vertex.PoseStack(), vista, proyeccion,
                    (int) minecraft.level.getGameTime(), deltaTracker, mainCamera, minecraft.levelRenderer.getFrustum()));
        }
    }

    /**
     * Releases nothing, where Minecraft closes its shaders and light texture here.
     */
    @Override public void close() {}

    public static ShaderInstance getPositionShader() { return shader("position", DefaultVertexFormat.POSITION); }

    public static ShaderInstance getPositionColorShader() { return shader("position_color", DefaultVertexFormat.POSITION_COLOR); }

    public static ShaderInstance getPositionTexShader() { return shader("position_tex", DefaultVertexFormat.POSITION_TEX); }

    public static ShaderInstance getPositionTexColorShader() { return shader("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR); }

    public static ShaderInstance getPositionColorTexLightmapShader() {
        return shader("position_color_tex_lightmap", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
    }

    public static ShaderInstance getParticleShader() { return shader("particle", DefaultVertexFormat.PARTICLE); }

    public static ShaderInstance getRendertypeEyesShader() { return shader("rendertype_eyes", DefaultVertexFormat.NEW_ENTITY); }

    public static ShaderInstance getRendertypeTextShader() { return shader("rendertype_text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP); }

    public static ShaderInstance getRendertypeEntitySolidShader() { return shader("rendertype_entity_solid", DefaultVertexFormat.NEW_ENTITY); }

    public static ShaderInstance getRendertypeEntityCutoutShader() { return shader("rendertype_entity_cutout", DefaultVertexFormat.NEW_ENTITY); }

    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return shader("rendertype_entity_translucent", DefaultVertexFormat.NEW_ENTITY);
    }

    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return shader("rendertype_entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY);
    }
}
