package com.velnevex.celestech.cliente.mejoras;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.red.CandadoMaquinaPayload;
import com.velnevex.celestech.seguridad.TerminalSeguridadBE;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import software.bernie.geckolib.util.RenderUtil;

/**
 * Botón candado, con el mismo cuerpo de pestaña que el resto de la fila.
 * Cerrado es naranja, abierto es verde; sin permiso el color se apaga.
 *
 * <p>El tooltip dice el estado y, a quien no puede moverlo, quién es el dueño.
 */
public final class BotonCandado extends AbstractWidget {

    private static final int LADO = 20;
    private static final int VERDE = 0xFF5FD38D;

    private final ControladorBE maquina;
    private final boolean puede;

    private float hover;
    private long ultimo = System.nanoTime();
    /** Último estado pintado; el tooltip solo se reconstruye cuando cambia. */
    private int ayudaPuesta = -1;

    private BotonCandado(ControladorBE maquina, int y, boolean puede) {
        // Starts at x = -20, one side's width left of the origin, so it hangs off the panel's left
        // edge like the other tabs. The factory supplies y.
        super(-LADO, y, LADO, LADO, Component.translatable("boton.celestech.candado"));
        this.maquina = maquina;
        this.puede = puede;
        actualizarAyuda();
    }

    /**
     * El candado de una máquina, en la fila que le toca tras sus pestañas.
     * {@code null} si la máquina no tiene dueño o es una terminal de seguridad.
     */
    public static BotonCandado de(ControladorBE maquina, boolean conTier) {
        if (maquina.propietario() == null
                || maquina instanceof TerminalSeguridadBE) return null;
        // Counts the tabs above the lock. The machine tab is always there, plus one for upgrades
        // on a Mejorable and one for tier. With all three, y = 8 + 24 * 3 = 80.
        int pestanas = 1 + (maquina instanceof Mejorable ? 1 : 0)
                + (conTier ? 1 : 0);
        LocalPlayer jugador = Minecraft.getInstance().player;
        // With no local player, puede is false, so the button stays grey, silent and inert.
        boolean puede = jugador != null && CandadoMaquinaPayload.puedeMover(jugador, maquina);
        return new BotonCandado(maquina, 8 + 24 * pestanas, puede);
    }

    /** Como arriba, contando su propio tier. */
    public static BotonCandado de(ControladorBE maquina) {
        return de(maquina, PestanasMaquina.conTier(maquina));
    }

    private void actualizarAyuda() {
        // Packs the state into two bits: bit 1 is locked and bit 2 is permission, giving values 0
        // to 3. The initial -1 never matches, so the first call always builds the tooltip.
        int estado = (maquina.bloqueada() ? 1 : 0) | (puede ? 2 : 0);
        if (estado == ayudaPuesta) return;
        ayudaPuesta = estado;
        // For example, a locked machine the player cannot move gives
        // "boton.celestech.candado.ajena_cerrada".
        var clave = "boton.celestech.candado." + (puede ? "" : "ajena_")
                + (maquina.bloqueada() ? "cerrada" : "abierta");
        setTooltip(Tooltip.create(puede
                ? Component.translatable(clave)
                : Component.translatable(clave, maquina.nombrePropietario())));
    }

    @Override
    public void playDownSound(SoundManager sonidos) {
        // Solo suena para quien puede mover el candado
        if (!puede) return;
        sonidos.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK,
                maquina.bloqueada() ? 1.4f : 0.9f));
    }

    @Override
    public void onClick(double mx, double my) {
        if (!puede) return;
        // Requests the inverse of the current state. Nothing here changes bloqueada() locally, so
        // the icon only follows what the machine reports.
        CandadoMaquinaPayload.enviar(maquina.getBlockPos(), !maquina.bloqueada());
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        DibujoGui.vaciar(g);
        // Runs every frame so the tooltip follows lock changes made elsewhere. The state check
        // avoids rebuilding it each frame.
        actualizarAyuda();
        long ahora = System.nanoTime();
        // dt is capped at 0.1 s so a long pause does not snap the animation. At 60 fps, dt is
        // about 0.0167, so hover closes about 20% of the gap per frame.
        float dt = Math.min(0.1f, (ahora - ultimo) / 1_000_000_000f);
        ultimo = ahora;
        // Without permission the target stays 0, so the tab never slides out.
        hover += ((isHoveredOrFocused() && puede ? 1f : 0f) - hover) * Math.min(1f, dt * 12f);
        // Time in seconds, at 20 ticks per second.
        float t = (float) (RenderUtil.getCurrentTick() / 20.0 + partialTick / 20.0);

        boolean cerrada = maquina.bloqueada();
        int color = cerrada ? 0xFFFF9A3A : VERDE;
        // Sin permiso el color se apaga hacia gris
        if (!puede) color = DibujoGui.mezcla(color, 0xFF7A838E, 0.45f);

        g.pose().pushPose();
        g.pose().translate(getX(), getY(), 0f);
        // Draws at half scale, so local units are twice as fine: w and h are 40.
        g.pose().scale(0.5f, 0.5f, 1f);

        // El mismo cuerpo que las pestañas (ver PestanasMaquina): sale 7px al
        // pasar el cursor, con un respiro tenue.
        final int w = width * 2;
        final int h = height * 2;
        float respiro = 0.5f + 0.5f * Mth.sin(t * 2f);
        PestanasMaquina.cuerpo(g, w, h, color, hover, false, 7f * hover, respiro);

        // Follows the tab's slide. At hover 1, x0 = -7 and cx = 33 / 2 - 1 = 15. At hover 0, cx =
        // 19.
        int x0 = -Math.round(7f * hover);
        int cx = (x0 + w) / 2 - 1;
        int cy = 21;
        // brilla más cerrada y al pasar el cursor
        DibujoGui.brilloSuave(g, cx, cy, 20, color,
                Math.round(40f * (0.3f + 0.7f * hover) * (cerrada ? 0.8f + 0.2f * respiro : 0.7f)));

        // El arco metálico; cerrado baja más y entra en la carcasa
        int metal = DibujoGui.mezcla(0xFFC8CED6, color, 0.2f);
        int cuerpo = DibujoGui.mezcla(color, 0xFFFFFFFF, 0.1f);
        // Top of the shackle: it sits lower when closed (8) than when open (5).
        int giro = cerrada ? 8 : 5;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, cx - 6, giro, cx + 6, giro + 2, metal);
            DibujoGui.rect(g, cx - 6, giro, cx - 4, 21, metal);
            // Del lado contrario: cerrado llega a la carcasa, abierto queda corto
            if (cerrada) DibujoGui.rect(g, cx + 4, giro, cx + 6, 21, metal);
            else DibujoGui.rect(g, cx + 4, giro, cx + 6, giro + 5, metal);
        });

        // La carcasa con su cerradura
        PestanasMaquina.placa(g, cx - 10, 20, cx + 10, 36, 3,
                DibujoGui.mezcla(cuerpo, 0xFFFFFFFF, 0.2f),
                DibujoGui.mezcla(cuerpo, 0xFF000000, 0.45f));
        g.fill(cx - 2, 25, cx + 2, 29, 0xFF07090C); // la cerradura
        g.fill(cx - 1, 29, cx + 1, 32, 0xFF07090C);
        g.pose().popPose();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput salida) {
        defaultButtonNarrationText(salida);
    }
}
