/*
 * Draws a security app that shows a machine's owner and its public or private mode, with a toggle
 * button and a large padlock that each change the lock. All state is read from the machine on
 * every frame, so the view follows the lock's current value. Drawing and click handling test the
 * same two rectangles, and the player's permission from CandadoMaquinaPayload.puedeMover decides
 * whether hover effects show and whether a click sends a request. A click sends the opposite of
 * the current lock state and changes nothing locally.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.red.CandadoMaquinaPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class AppSeguridad implements AppOs {
    private final ControladorBE maquina;

    public AppSeguridad(ControladorBE maquina) {
        this.maquina = maquina;
    }

    @Override public int id() { return 6; }
    @Override public String nombre() { return Component.translatable("gui.celestech.os.app.seguridad").getString(); }
    @Override public int indiceIcono() { return 5; }
    /**
     * Orange accent while locked, green while open; colorInsignia uses the same rule.
     */
    @Override public int colorAcento() { return maquina.bloqueada() ? 0xFFE89B48 : 0xFF58D68D; }
    /**
     * No badge text is returned.
     */
    @Override public String insignia() { return null; }
    @Override public int colorInsignia() { return maquina.bloqueada() ? 0xFFF5A642 : 0xFF58D68D; }

    @Override
    public void dibujarIcono(GuiGraphics g, int x, int y, int tam, float t) {
        dibujarIconoCandado(g, x, y, tam, maquina.bloqueada());
    }

    public static void dibujarIconoCandado(GuiGraphics g, int x, int y, int tam, boolean cerrada) {
        // Candado que muestra el estado con la posición del arco y el color del cuerpo.
        // Las proporciones se derivan de tam=16.
        int s = Math.max(1, tam / 16);
        int cuerpo = cerrada ? 0xFFD97824 : 0xFF2B7D56;
        int brillo = cerrada ? 0xFFFFE2A8 : 0xFFA4FFBC;
        int sombra = cerrada ? 0xFF5A2A06 : 0xFF123826;
        int arco = 0xFFC8D2DC, arcoSombra = 0xFF7A8694;
        DibujoGui.lote(g, () -> {
            // Closed: the shackle is centred and both legs reach the body at row 7. Open: it is
            // shifted one unit up and two units left, with the right leg ending at row 5 so a gap
            // shows.
            if (cerrada) {
                DibujoGui.rect(g, x + 5 * s, y + 2 * s, x + 11 * s, y + 4 * s, arco);
                DibujoGui.rect(g, x + 4 * s, y + 3 * s, x + 6 * s, y + 7 * s, arco);
                DibujoGui.rect(g, x + 10 * s, y + 3 * s, x + 12 * s, y + 7 * s, arcoSombra);
            } else {
                DibujoGui.rect(g, x + 3 * s, y + 1 * s, x + 9 * s, y + 3 * s, arco);
                DibujoGui.rect(g, x + 2 * s, y + 2 * s, x + 4 * s, y + 7 * s, arco);
                DibujoGui.rect(g, x + 8 * s, y + 2 * s, x + 10 * s, y + 5 * s, arcoSombra);
            }
            DibujoGui.rect(g, x + 3 * s, y + 7 * s, x + 13 * s, y + 14 * s, cuerpo);
            DibujoGui.rect(g, x + 3 * s, y + 7 * s, x + 13 * s, y + 8 * s, brillo);
            DibujoGui.rect(g, x + 3 * s, y + 13 * s, x + 13 * s, y + 14 * s, sombra);
            DibujoGui.rect(g, x + 7 * s, y + 9 * s, x + 9 * s, y + 12 * s, 0xFF0E1216);
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        boolean cerrada = maquina.bloqueada();
        LocalPlayer jugador = Minecraft.getInstance().player;
        // Without a local player nothing is permitted and the button draws disabled.
        boolean puede = jugador != null && CandadoMaquinaPayload.puedeMover(jugador, maquina);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 24, 48, 576, 264, 0xFF181D24);
            DibujoGui.rect(g, 24, 48, 576, 50, 0xFFE89B48);
        });

        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.seguridad.dueno").getString(),
            48, 72, 260, 0xFF8F9DAE, 1.15f);
        // An empty owner name shows as "--".
        String dueno = maquina.nombrePropietario().isEmpty() ? "--" : maquina.nombrePropietario();
        TextoFino.ajustado(g, font, dueno, 48, 92, 260, 0xFFEBF1F7, 1.4f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.seguridad.modo").getString(),
            48, 134, 280, 0xFF8F9DAE, 1.15f);
        String modoTxt = Component.translatable(cerrada ? "gui.celestech.os.seguridad.privado"
            : "gui.celestech.os.seguridad.publico").getString();
        TextoFino.ajustado(g, font, modoTxt, 48, 154, 280,
            cerrada ? 0xFFF5A642 : 0xFF58D68D, 1.3f);

        // Grey when not permitted; otherwise the colour of the state the click would produce,
        // green to open and orange to lock.
        int colBtn = !puede ? 0xFF2A3038 : cerrada ? 0xFF2B7D56 : 0xFFD97824;
        // Same rectangle that alClic tests; hover only when not on the monitor and permitted, and
        // it raises the button by one pixel.
        boolean overBtn = !enMonitor && puede && mxf >= 48 && mxf < 288 && myf >= 198 && myf < 236;
        int by = overBtn ? 197 : 198;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 48, by, 288, by + 35, colBtn);
            DibujoGui.rect(g, 48, by, 288, by + 2, !puede ? 0xFF46505E : 0xFFFFFFFF);
            DibujoGui.rect(g, 48, by + 35, 288, by + 38, 0xFF0C0F13);
        });
        String btnTxt = Component.translatable(cerrada ? "gui.celestech.os.seguridad.abrir"
            : "gui.celestech.os.seguridad.cerrar").getString();
        // Centred at x = 168, the middle of the 48–288 button.
        TextoFino.centradoAjustado(g, font, btnTxt, 168, by + 11, 220,
            !puede ? 0xFF8F9DAE : 0xFF101318, 1.2f);

        // This hover rectangle is the one alClic treats as a padlock click.
        dibujarCandado(g, font, 348, 70, 548, 244, cerrada, puede,
            !enMonitor && puede && mxf >= 348 && mxf < 548 && myf >= 70 && myf < 244, t);
    }

    @SuppressWarnings("deprecation")
    private static void dibujarCandado(GuiGraphics g, Font font, int x0, int y0, int x1, int y1,
                                       boolean cerrada, boolean puede, boolean hover, float t) {
        int acento = cerrada ? 0xFFF5A642 : 0xFF58D68D;
        DibujoGui.lote(g, () -> {
            // Placa de fondo con biseles superior e inferior.
            DibujoGui.rect(g, x0, y0, x1, y1, hover ? 0xFF161B23 : 0xFF12161C);
            DibujoGui.rect(g, x0, y0, x1, y0 + 2, acento);
            DibujoGui.rect(g, x0, y1 - 2, x1, y1, 0xFF0A0D12);
            int cx = (x0 + x1) / 2, cy = y0 + 84;
            // Open lifts the shackle 16 pixels higher and moves it 14 left of centre.
            int arcoY = cerrada ? cy - 36 : cy - 52;
            int arcoX = cerrada ? cx : cx - 14;
            int colArco = 0xFFB8C4D0, colSombraArco = 0xFF6B7785;
            DibujoGui.rect(g, arcoX - 18, arcoY, arcoX + 18, arcoY + 8, colArco);
            DibujoGui.rect(g, arcoX - 16, arcoY, arcoX + 16, arcoY + 2, 0xFFEBF1F7);
            // Closed legs run down to cy, inside the body top at cy − 4; open legs stop at cy − 18
            // and cy − 32, leaving the shackle clear of the body.
            DibujoGui.rect(g, arcoX - 24, arcoY + 6, arcoX - 16, cerrada ? cy : arcoY + 34, colArco);
            DibujoGui.rect(g, arcoX - 24, arcoY + 6, arcoX - 22, cerrada ? cy : arcoY + 34, 0xFFEBF1F7);
            DibujoGui.rect(g, arcoX + 16, arcoY + 6, arcoX + 24, cerrada ? cy : arcoY + 20, colSombraArco);

            int bx0 = cx - 32, bx1 = cx + 32, by0 = cy - 4, by1 = cy + 48;
            int cuerpo = cerrada ? 0xFFD97824 : 0xFF2B7D56;
            int brillo = cerrada ? 0xFFFFE2A8 : 0xFFA4FFBC;
            int sombra = cerrada ? 0xFF5A2A06 : 0xFF123826;
            DibujoGui.rect(g, bx0, by0, bx1, by1, cuerpo);
            DibujoGui.rect(g, bx0, by0, bx1, by0 + 3, brillo);
            DibujoGui.rect(g, bx0, by1 - 5, bx1, by1, sombra);
            DibujoGui.rect(g, bx0 + 4, by0 + 6, bx1 - 4, by1 - 8, DibujoGui.alfa(0xFF000000, 35));
            DibujoGui.rect(g, cx - 5, cy + 12, cx + 5, cy + 20, 0xFF101318);
            DibujoGui.rect(g, cx - 3, cy + 20, cx + 3, cy + 32, 0xFF101318);

            // Indicador: encendido fijo cuando está abierta y parpadeante cuando está cerrada.
            boolean pulso = !cerrada || Math.sin(t * 4f) > -0.3f;
            DibujoGui.rect(g, bx1 - 12, by0 + 8, bx1 - 6, by0 + 14, pulso ? acento : 0xFF262B33);
        });
        String pie = Component.translatable(cerrada ? "gui.celestech.os.seguridad.cerrado"
            : "gui.celestech.os.seguridad.abierto").getString();
        TextoFino.centradoAjustado(g, font, pie, (x0 + x1) / 2f, y1 - 24, 170, acento, 1.15f);
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // These rectangles match the button and padlock areas drawn in dibujar.
        boolean enBtn = mxf >= 48 && mxf < 288 && myf >= 198 && myf < 236;
        boolean enCandado = mxf >= 348 && mxf < 548 && myf >= 70 && myf < 244;
        // Clicks outside both areas return false; inside, true is returned even without
        // permission, so the click is used up.
        if (!enBtn && !enCandado) return false;
        LocalPlayer jugador = Minecraft.getInstance().player;
        if (jugador != null && CandadoMaquinaPayload.puedeMover(jugador, maquina)) {
            // Requests the negated lock state; the view changes only once maquina.bloqueada()
            // reports the new value.
            CandadoMaquinaPayload.enviar(maquina.getBlockPos(), !maquina.bloqueada());
        }
        return true;
    }
}
