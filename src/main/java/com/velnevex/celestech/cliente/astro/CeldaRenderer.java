package com.velnevex.celestech.cliente.astro;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.registro.ModComponentes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

import software.bernie.geckolib.util.RenderUtil;

/**
 * La celda con el astro dentro: dibuja el modelo animado de {@link AstroRenderer} girando
 * y flotando, según el contexto de dibujado del ítem.
 */
public class CeldaRenderer extends BlockEntityWithoutLevelRenderer {

    private final AstroRenderer astroRenderer = new AstroRenderer();
    /**
     * One animable per type, shared by every stack of that type; all icons of the same astro
     * animate in step.
     */
    private final Map<TipoAstro, AstroAnimable> animables = new EnumMap<>(TipoAstro.class);

    public CeldaRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pila, MultiBufferSource buffers, int luz, int overlay) {
        TipoAstro tipo = stack.get(ModComponentes.ASTRO.get());
        if (tipo == null) return; // sin astro no hay nada que dibujar aquí
        AstroAnimable animable = animables.computeIfAbsent(tipo, t -> {
            AstroAnimable a = new AstroAnimable();
            a.setTipo(t);
            return a;
        });

        // Not paused partial tick; the spin and float use GeckoLib's clock instead of this value.
        float frame = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Reloj de render de GeckoLib para el giro y la oscilación.
        double reloj = RenderUtil.getCurrentTick();
        pila.pushPose();
        compensarManoConIris(pila, ctx, buffers);
        // Centres the origin in the item's block so rotation and scaling happen around the centre.
        pila.translate(0.5, 0.5, 0.5);
        if (ctx != ItemDisplayContext.GUI)
            pila.translate(0, Math.sin(reloj * 0.08) * 0.035, 0); // flota despacio fuera del GUI
        // 1.2 degrees per tick is 24 degrees per second at 20 ticks, one turn every 15 s; the
        // modulo keeps the float angle small.
        pila.mulPose(Axis.YP.rotationDegrees((float) (reloj * 1.2 % 360)));
        // A ±6 degree tilt with a slower period than the spin, so the motion doesn't repeat in
        // step.
        pila.mulPose(Axis.XP.rotationDegrees((float) Math.sin(reloj * 0.05) * 6f));
        float escala = tamano(ctx) * tipo.escalaIcono();
        pila.scale(escala, escala, escala);

        // Everything outside first person uses the light geometry: GUI, ground, frames and third
        // person.
        boolean ligera = ctx != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && ctx != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND; // detalle completo solo en primera persona
        astroRenderer.renderAstro(pila, animable, buffers, frame, ligera);
        pila.popPose();
    }

    /**
     * En primera persona, con un shaderpack activo y el buffer por lotes de Iris, se aplica
     * a la pose la rotación de la cámara para compensar la orientación de la mano.
     * Se detecta por la clase del buffer.
     */
    private static void compensarManoConIris(PoseStack pila, ItemDisplayContext ctx, MultiBufferSource buffers) {
        // The class-name check avoids a hard dependency on Iris; if the package changes, the
        // compensation silently stops being applied.
        if (!ctx.firstPerson() || !CompatShaders.packActivo()
                || !buffers.getClass().getName().startsWith("net.irisshaders.batchedentityrendering."))
            return;
        Quaternionf camara = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        PoseStack.Pose pose = pila.last();
        // rotateLocal multiplies from the left, applying the camera rotation over the whole
        // existing pose.
        pose.pose().rotateLocal(camara);
        pose.normal().rotateLocal(camara);
    }

    private static float tamano(ItemDisplayContext ctx) {
        // El GUI un poco menor, los marcos algo mayores, el suelo menor; el resto a tamaño base.
        return switch (ctx) {
            case GUI -> 0.95f;
            case FIXED -> 1.1f;
            case GROUND -> 0.9f;
            default -> 1f;
        };
    }

}
