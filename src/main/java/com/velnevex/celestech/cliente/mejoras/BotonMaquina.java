package com.velnevex.celestech.cliente.mejoras;

import com.velnevex.celestech.cliente.comun.DibujoGui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.util.RenderUtil;

/**
 * Pestaña "volver a la máquina", con el ícono del bloque de la propia máquina.
 * Sale al pasar el cursor; la variante {@link #abierta} marca la pantalla
 * donde ya estás y no hace nada.
 */
public final class BotonMaquina extends AbstractWidget {

    private final BlockEntity maquina;
    private final boolean abierta;

    private float hover;
    private long ultimo = System.nanoTime();

    private BotonMaquina(BlockEntity maquina, boolean abierta) {
        // Fixed first slot of the tab column: x -20, y 8.
        super(-20, 8, 20, 20, Component.translatable("boton.celestech.maquina"));
        this.maquina = maquina;
        this.abierta = abierta;
        // The open variant gets no tooltip because clicking it does nothing.
        if (!abierta) setTooltip(Tooltip.create(Component.translatable("boton.celestech.maquina.ayuda")));
    }

    /** Pestaña que abre la pantalla de la máquina. */
    public static BotonMaquina de(BlockEntity maquina) {
        return new BotonMaquina(maquina, false);
    }

    /** La de adentro: ya estás ahí, te marca el lugar y no hace nada. */
    public static BotonMaquina abierta(BlockEntity maquina) {
        return new BotonMaquina(maquina, true);
    }

    @Override
    public void playDownSound(SoundManager sonidos) {
        if (abierta) return;
        sonidos.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f));
    }

    @Override
    public void onClick(double mx, double my) {
        if (abierta) return;
        // Screen index 0. Mejoras opens 1 and tier opens 2.
        PestanasMaquina.abrir(maquina.getBlockPos(), 0);
    }

    /**
     * Pinta la medalla con el ícono dado en un cuadro de 40x40; la usa también
     * {@link BotonMejoras}.
     */
    static void pintar(GuiGraphics g, ItemStack icono,
                       float hover, boolean activa, float t) {
        final int w = 40;
        final int h = 40;
        final int color = 0xFFFF9A3A; // naranja

        // The active medal is always fully slid out by 7 units. Otherwise it follows hover.
        float sal = activa ? 7f : 7f * hover;
        float respiro = 0.5f + 0.5f * Mth.sin(t * 2f);
        PestanasMaquina.cuerpo(g, w, h, color, hover, activa, sal, respiro);

        // Centres the face in the width left after the slide. With sal = 7: (40 - 7) / 2 - 1 = 15.
        int cx = (w - Math.round(sal)) / 2 - 1;
        int cy = h / 2;
        DibujoGui.brilloSuave(g, cx, cy, 22, color,
                Math.round(40f * (0.3f + 0.5f * Math.max(hover, activa ? 1f : 0f))
                        * (0.85f + 0.15f * respiro)));

        // Icono a 1.75x, centrado en la cara
        g.pose().pushPose();
        // A 16-unit item scaled by 1.75 is 28 units wide, so shifting by 14 centres it on cx, cy.
        g.pose().translate(cx - 14, cy - 14, 0f);
        g.pose().scale(1.75f, 1.75f, 1f);
        g.renderItem(icono, 0, 0);
        g.pose().popPose();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        DibujoGui.vaciar(g);
        long ahora = System.nanoTime();
        float dt = Math.min(0.1f, (ahora - ultimo) / 1_000_000_000f);
        ultimo = ahora;
        hover += ((isHoveredOrFocused() ? 1f : 0f) - hover) * Math.min(1f, dt * 12f);
        float t = (float) (RenderUtil.getCurrentTick() / 20.0 + partialTick / 20.0);

        g.pose().pushPose();
        g.pose().translate(getX(), getY(), 0f);
        g.pose().scale(0.5f, 0.5f, 1f);
        // Builds a fresh stack of the machine's block each frame, used only as an icon.
        pintar(g, new ItemStack(maquina.getBlockState().getBlock()),
                hover, abierta, t);
        g.pose().popPose();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput salida) {
        defaultButtonNarrationText(salida);
    }
}
