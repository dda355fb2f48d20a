package com.velnevex.celestech.cliente.mejoras;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.multibloque.ControladorBE;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import software.bernie.geckolib.util.RenderUtil;

/**
 * Botón de tier: una pestaña con tres chevrones que suben y el número romano
 * del tier. En tier máximo cambia de color y los chevrones quedan encendidos.
 * Activa, se pinta desplegada y no hace nada.
 */
public final class BotonTier extends AbstractWidget {

    private static final int LADO = 20;
    /**
     * Index 0 is never read, because the tier is clamped to 1..5.
     */
    private static final String[] ROMANO = {"", "I", "II", "III", "IV", "V"};

    private final ControladorBE maquina;
    private final boolean activa;

    private float hover;
    private long ultimo = System.nanoTime();

    /**
     * y is 56 (third slot) with upgrades and 32 (second slot) without, keeping the 24-pixel
     * spacing.
     */
    private BotonTier(ControladorBE maquina, boolean activa) {
        // Debajo de la pestaña de mejoras si la máquina las tiene
        super(-LADO, maquina instanceof Mejorable ? 56 : 32, LADO, LADO,
                Component.translatable("boton.celestech.tier"));
        this.maquina = maquina;
        this.activa = activa;
        setTooltip(Tooltip.create(Component.translatable("boton.celestech.tier.ayuda")));
    }

    /** Variante para la pantalla de la máquina; la marca como máquina con tier. */
    public static BotonTier de(ControladorBE maquina) {
        // Records this position as having a tier tab.
        PestanasMaquina.marcarConTier(maquina.getBlockPos(), true);
        return new BotonTier(maquina, false);
    }

    /** Variante en fila con las otras pestañas; la activa no hace nada. */
    public static BotonTier enPestana(ControladorBE maquina, boolean activa) {
        return new BotonTier(maquina, activa);
    }

    @Override
    public void playDownSound(SoundManager sonidos) {
        if (activa) return;
        sonidos.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f));
    }

    @Override
    public void onClick(double mx, double my) {
        if (activa) return;
        PestanasMaquina.abrir(maquina.getBlockPos(), 2);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        DibujoGui.vaciar(g);
        long ahora = System.nanoTime();
        float dt = Math.min(0.1f, (ahora - ultimo) / 1_000_000_000f);
        ultimo = ahora;
        hover += ((isHoveredOrFocused() ? 1f : 0f) - hover) * Math.min(1f, dt * 12f);
        float t = (float) (RenderUtil.getCurrentTick() / 20.0 + partialTick / 20.0);

        int tier = Mth.clamp(maquina.nivelMejora(), 1, 5);
        boolean maximo = tier >= 5;
        int color = maximo ? 0xFFD9A441 : 0xFFFF9A3A;

        g.pose().pushPose();
        g.pose().translate(getX(), getY(), 0f);
        g.pose().scale(0.5f, 0.5f, 1f);
        int w = width * 2;
        int h = height * 2;

        // El mismo cuerpo que las pestañas (ver PestanasMaquina): sale 7px al
        // pasar el cursor, con un respiro tenue.
        float hv = activa ? 1f : hover;
        float respiro = 0.5f + 0.5f * Mth.sin(t * 2f);
        PestanasMaquina.cuerpo(g, w, h, color, hv, activa, 7f * hv, respiro);

        int x0 = -Math.round(7f * hv);
        int cx = (x0 + w) / 2 - 1;
        DibujoGui.brilloSuave(g, cx, 14, 20, color,
                Math.round(40f * (0.4f + 0.6f * hv)));

        // Tres chevrones; un pulso de luz sube por ellos, desfasado por chevrón.
        // En tier máximo quedan encendidos fijos.
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 3; k++) {
                // Java's % keeps the sign, so the second +1, % 1 keeps fase in [0, 1). Example: t
                // = 0, k = 2 gives -0.5, which becomes 0.5.
                float fase = maximo ? 0f
                        : ((t * 1.4f - k * 0.25f) % 1f + 1f) % 1f;
                // Brightest at fase 0, fading to 0.3. The peak is 0.3 + 0.7 * (0.6 + 0.4 * hv).
                float luz = maximo ? 1f
                        : 0.3f + 0.7f * (float) Math.pow(1f - fase, 2) * (0.6f + 0.4f * hv);
                int c = DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.15f),
                        Math.round(255 * luz));
                // Chevrons stack 7 units apart, at y 22, 15 and 8, bottom first, so the pulse
                // climbs.
                int y = 22 - k * 7;
                for (int d = 0; d < 7; d++) {
                    // Each arm is seven 2x2 steps rising toward cx. At d = 6 both arms meet in the
                    // same rect, forming the point.
                    DibujoGui.rect(g, cx - 7 + d, y - d, cx - 5 + d, y - d + 2, c);
                    DibujoGui.rect(g, cx + 5 - d, y - d, cx + 7 - d, y - d + 2, c);
                }
            }
        });

        // Número romano del tier
        TextoFino.centrado(g, Minecraft.getInstance().font, ROMANO[tier], cx, h - 11,
                DibujoGui.mezcla(color, 0xFFFFFFFF, 0.6f), 1f);
        g.pose().popPose();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput salida) {
        defaultButtonNarrationText(salida);
    }
}
