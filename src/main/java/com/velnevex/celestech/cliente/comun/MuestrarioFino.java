package com.velnevex.celestech.cliente.comun;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * La pantalla de muestra de los instrumentos finos: todas las piezas a la vez,
 * para verlas juntas y en movimiento.
 *
 * <p>El valor que las mueve todas es el mismo, un {@code seno} doble que va y
 * viene sin saltos: llena los depósitos, corre las gráficas y gira el medidor.
 */
public final class MuestrarioFino extends PantallaFina<MuestrarioFino.MenuVacio> {

    /** No hay nada que sincronizar: la pantalla se monta y ya está. */
    public static final class MenuVacio extends AbstractContainerMenu {
        public MenuVacio() {
            // The menu type is null and the id 0 because this screen is never opened through the
            // server; nothing here registers or sends it.
            super(null, 0);
        }

        @Override
        public ItemStack quickMoveStack(Player jugador, int indice) {
            // Shift-click does nothing: the menu has no slots to move stacks between.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player jugador) {
            // The menu is never closed for distance or a missing block, since there is no block
            // behind it.
            return true;
        }
    }

    /** Historial para la gráfica. */
    private final InstrumentosFinos.Historico historico = new InstrumentosFinos.Historico(90);
    /** Cuándo se anotó el último punto. */
    private float ultimoMuestreo;

    public MuestrarioFino() {
        // Needs a client with a player in the world; opening it from the title screen would fail
        // on the null player.
        super(new MenuVacio(), Minecraft.getInstance().player.getInventory(),
                Component.literal("Muestrario"), 300, 200);
    }

    @Override
    protected void init() {
        super.init();
        /* Una fila de botones para probar el repertorio de iconos (sin el
         * primero), cada uno con las cuatro primeras letras de su nombre. */
        BotonFino.Icono[] iconos = BotonFino.Icono.values();
        // Starts at 1 so the first icon of the set never gets a button; with n icons there are n-1
        // buttons, 36 pixels apart.
        for (int i = 1; i < iconos.length; i++) {
            BotonFino.Icono icono = iconos[i];
            // Only the PLAY button reports itself as active, so the row shows one lit button
            // beside the plain ones.
            addRenderableWidget(new BotonFino(8 + (i - 1) * 36, 172, 34, 20,
                    () -> Component.literal(
                            icono.name().substring(0, Math.min(4, icono.name().length()))),
                    icono, 1.0F, () -> {}, () -> icono == BotonFino.Icono.PLAY));
        }
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        float t = entrada.tiempo();
        /* El valor que mueve todo el cuadro: va y viene, no crece sin fin. */
        float v = 0.5F + 0.4F * Mth.sin(t * 0.9F) * Mth.cos(t * 0.37F);
        // At most one point every tenth of a second, so the 90 points of the history span about
        // nine seconds whatever the frame rate.
        if (t - ultimoMuestreo > 0.1F) {
            ultimoMuestreo = t;
            historico.anadir(v);
        }
        ChasisFino.enFino(g, () -> {
            ChasisFino.marco(g, 0, 0, 600, 400);
            ChasisFino.hueco(g, 8, 8, 592, 336);
            ChasisFino.chapa(g, 8, 336, 592, 392);

            /* Tres depósitos, cada uno a su nivel y con su fase, dentro del
             * primer panel de la entrada. */
            float panel1 = entrada.panel(1);
            // The first tank goes from 0.40 to 0.80 as v goes from 0.1 to 0.9; the second moves
            // the opposite way, from 0.76 to 0.44.
            InstrumentosFinos.deposito(g, 24, 28, 84, 190, 0.35F + 0.5F * v, 0xFF6FE3FF, t);
            InstrumentosFinos.deposito(g, 96, 28, 156, 190, 0.80F - 0.4F * v, 0xFFFFC24D, t + 1.3F);
            InstrumentosFinos.deposito(g, 168, 28, 228, 190, 0.55F, 0xFF7AA8FF, t + 2.1F);
            // The veil is drawn after the tanks so the entry animation of panel 1 covers them
            // until the panel opens.
            EntradaDePantalla.velo(g, panel1, 24, 28, 228, 190);

            /* La gráfica, y el dial con la aguja, cada uno en su panel. */
            float panel2 = entrada.panel(2);
            InstrumentosFinos.grafica(g, 244, 28, 440, 120, historico, 0xFF6FE3FF, 1.0F);
            EntradaDePantalla.velo(g, panel2, 244, 28, 440, 120);
            float panel3 = entrada.panel(3);
            InstrumentosFinos.dial(g, 296, 176, 40, v, 0xFFFF9A3A, 0.2F);
            InstrumentosFinos.aguja(g, 392, 176, 40, v, 0xFFC8CDD3);
            // One veil covers both the dial and the needle, from y 126 to 222, under the graph
            // panel.
            EntradaDePantalla.velo(g, panel3, 244, 126, 440, 222);

            /* El termómetro alto del panel derecho y, debajo, las dos barras
             * segmentadas. */
            float panel4 = entrada.panel(4);
            InstrumentosFinos.termometro(g, 462, 28, 560, 222, v, 0xFFFF6A5A);
            // The veil is wider than the thermometer (450 to 580) so it also covers the margin
            // around it.
            EntradaDePantalla.velo(g, panel4, 450, 28, 580, 222);
            InstrumentosFinos.barraSegmentada(g, 24, 244, 440, 262, 40, v, 0xFFFFD23C);
            // The second bar shows the complement of v, so the two bars always add up to full.
            InstrumentosFinos.barraSegmentada(g, 24, 276, 440, 294, 40, 1.0F - v, 0xFF6FE3FF);

            /* Los leds, que parpadean a su ritmo propio. */
            for (int i = 0; i < 6; i++) {
                // The blink phase changes twice a second; each LED is off one step in three, and
                // the offset i means neighbours are never off together.
                InstrumentosFinos.led(g, 470 + i * 20, 252, 5,
                        i % 3 == 0 ? 0xFFFF6A5A : i % 3 == 1 ? 0xFF8FE3A8 : 0xFFFFD27A,
                        ((int) (t * 2.0F) + i) % 3 != 0);
            }
            /* La cápsula y los tornillos del marco. */
            ChasisFino.capsula(g, 456, 272, 584, 296, 0xFF8FE3A8);
            // The screws go last in this pass so they sit on top of the frame, the trough and the
            // plate.
            ChasisFino.tornillos(g, 0, 0, 600, 400, 14);
        });
        /* El texto va en su propia pasada, dibujado el último, para que
         * ninguna pieza lo tape. */
        ChasisFino.enFino(g, () -> {
            TextoFino.dibujar(g, font, "MUESTRARIO FINO", 24.0F, 12.0F, 0xFFFF9A3A, 1.5F);
            // The percentage is the same v that moves the instruments, so it reads between 10% and
            // 90%.
            TextoFino.derecha(g, font, Math.round(v * 100.0F) + "%",
                    590.0F, 12.0F, 0xFFC8CDD3, 1.5F);
            TextoFino.centrado(g, font, "OK", 520.0F, 280.0F, 0xFF8FE3A8, 1.4F);
        });
    }
}
