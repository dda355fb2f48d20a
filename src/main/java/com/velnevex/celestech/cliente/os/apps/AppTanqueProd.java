/*
 * Draws a monitor app screen for one tank block entity and turns clicks on its two buttons into
 * machine action payloads keyed by the tank's block position. Every value shown is read from the
 * tank at the start of each dibujar call. Cards, slots and buttons are queued in one DibujoGui
 * batch and flushed before the fluid gauge and all text are drawn over them. The static helpers
 * take the tank or the stack as an argument, so they work without an instance.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.tanque.Tanques;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * App de producción del monitor para un {@link TanqueBE}: cubos, depósito, expulsión y
 * señal del comparador en una sola pantalla.
 */
public final class AppTanqueProd implements AppOs {

  private static final int ACENTO_TANQUE = 0xFF5CC8FF;
  private static final int VERDE = 0xFF58D68D;

  /**
   * Rectangles are {left, top, right, bottom}. dentro includes the left and top edges and excludes
   * the right and bottom, so BOTON_CUBO covers x 34..117 and y 204..231.
   */
  private static final int[] BOTON_CUBO = {34, 204, 118, 232};
  private static final int[] BOTON_EXPULSAR = {428, 78, 568, 112};

  /**
   * Only a reference is kept. No tank values are cached between frames.
   */
  private final TanqueBE tanque;

  public AppTanqueProd(TanqueBE tanque) {
    this.tanque = tanque;
  }

  @Override
  public int id() {
    return 1;
  }

  @Override
  public String nombre() {
    return Component.translatable("gui.celestech.os.app.produccion").getString();
  }

  @Override
  public int indiceIcono() { return 0; }

  @Override
  public int colorAcento() { return ACENTO_TANQUE; }

  @Override
  public boolean usaRanurasProduccion() { return true; }

  /** 0 vacío, 1 con fluido, 2 lleno. */
  public static int estado(TanqueBE tanque) {
    FluidTank deposito = tanque.tanque();
    // With a capacity of 8000, an amount of 8000 gives 2, 500 gives 1 and an empty tank gives 0.
    // Using >= keeps the state at 2 even if the amount ever exceeds the capacity.
    return deposito.isEmpty() ? 0 : deposito.getFluidAmount() >= deposito.getCapacity() ? 2 : 1;
  }

  public static int colorEstado(int estado) {
    // Any value outside 1 and 2 falls back to the gray used for the empty state.
    return switch (estado) {
      case 1 -> ACENTO_TANQUE;
      case 2 -> 0xFFFFD27A;
      default -> 0xFF8A919B;
    };
  }

  /**
   * Color opaco del fluido para el instrumento. Los tintes blanco puro o negro puro se
   * sustituyen por el acento de la pantalla aclarado.
   */
  public static int colorFluido(FluidStack fluido) {
    if (fluido.isEmpty()) return ACENTO_TANQUE;
    int tinte = IClientFluidTypeExtensions.of(fluido.getFluid()).getTintColor(fluido);
    // Only the RGB bits are compared, so 0xFFFFFFFF and 0x00FFFFFF both count as pure white. The
    // fallback mixes the accent with white using a factor of 0.10.
    if ((tinte & 0xFFFFFF) == 0xFFFFFF || (tinte & 0xFFFFFF) == 0) {
      return DibujoGui.mezcla(ACENTO_TANQUE, 0xFFFFFFFF, 0.10f);
    }
    // The alpha byte is forced to full, so a tint with zero alpha still draws visibly.
    return 0xFF000000 | tinte;
  }

  private static boolean dentro(int[] rect, double mx, double my) {
    return mx >= rect[0] && mx < rect[2] && my >= rect[1] && my < rect[3];
  }

  @Override
  public boolean alClic(double mx, double my, int boton) {
    // Only button 0 is handled. Any other button returns false, so the click is not consumed.
    if (boton != 0) return false;
    // Action 3 carries the next bucket mode, which wraps around: mode 2 sends (2 + 1) % 3 = 0.
    // modoCubo itself is not changed here; only the request is sent.
    if (dentro(BOTON_CUBO, mx, my)) {
      // Tres modos en ciclo.
      AccionMaquinaPayload.enviar(tanque.getBlockPos(),
        3, (tanque.modoCubo() + 1) % 3);
      return true;
    }
    if (dentro(BOTON_EXPULSAR, mx, my)) {
      // Action 2 carries the inverted eject flag: 1 when ejecting is off, 0 when it is on.
      AccionMaquinaPayload.enviar(tanque.getBlockPos(),
        2, tanque.expulsar() ? 0 : 1);
      return true;
    }
    return false;
  }

  @Override
  public void dibujar(GuiGraphics g, Font font, int mx, int my, float tiempo, float parcialTick,
      boolean enMonitor) {
    FluidTank deposito = tanque.tanque();
    FluidStack fluido = deposito.getFluid();
    int cantidad = deposito.getFluidAmount();
    int capacidad = deposito.getCapacity();
    // Math.max(1, capacidad) avoids a division by zero when the capacity is 0. For example, 3000
    // of 8000 gives 0.375, which is shown as 38%. The clamp keeps the gauge within 0..1.
    float nivel = Mth.clamp((float) cantidad / Math.max(1, capacidad), 0f, 1f);
    int estado = estado(tanque);
    int color = colorFluido(fluido);
    boolean expulsa = tanque.expulsar();
    int senal = tanque.senalComparador();

    DibujoGui.lote(g, () -> {
      // izquierda (x 24..128): cubos
      EstacionProduccionOs.tarjeta(g, 24, 46, 128, 266, ACENTO_TANQUE);
      DibujoGui.rect(g, 34, 70, 118, 196, 0xFF12161C);
      EstacionProduccionOs.slot36(g, 76, 80, ACENTO_TANQUE);
      EstacionProduccionOs.slot36(g, 76, 150, 0);
      // The three bars pulse only while slot 0 of ranuras holds an item.
      boolean trabaja = !tanque.ranuras().getStackInSlot(0).isEmpty();
      for (int k = 0; k < 3; k++) {
        int y = 122 + k * 8;
        // The term 0.5 + 0.5·sin maps the sine to 0..1, so the opacity runs from 90 to 210. Each
        // bar is shifted 1.2 radians in phase from the one above it. Idle bars stay at 70.
        int opacidad = trabaja ? 90 + Math.round(120f * (0.5f
          + 0.5f * Mth.sin(tiempo * 6f - k * 1.2f))) : 70;
        DibujoGui.rect(g, 72, y, 80, y + 4, DibujoGui.alfa(trabaja ? ACENTO_TANQUE : 0xFF4A515B, opacidad));
      }
      // The hover test uses the same rectangle as alClic, so the highlight matches the clickable
      // area exactly.
      boolean sobre = dentro(BOTON_CUBO, mx, my);
      DibujoGui.rect(g, BOTON_CUBO[0], BOTON_CUBO[1], BOTON_CUBO[2], BOTON_CUBO[3],
        sobre ? 0xFF4A6E86 : 0xFF2B3440);
      DibujoGui.rect(g, BOTON_CUBO[0] + 2, BOTON_CUBO[1] + 2, BOTON_CUBO[2] - 2, BOTON_CUBO[3] - 2, 0xFF14181F);
      // This is a 2-pixel strip along the top of the button's inner area, brighter while the
      // pointer is over it.
      DibujoGui.rect(g, BOTON_CUBO[0] + 2, BOTON_CUBO[1] + 2, BOTON_CUBO[2] - 2, BOTON_CUBO[1] + 4,
        DibujoGui.alfa(ACENTO_TANQUE, sobre ? 200 : 110));
      // centro (x 136..412): columna del depósito
      EstacionProduccionOs.tarjeta(g, 136, 46, 412, 266, ACENTO_TANQUE);
      DibujoGui.rect(g, 148, 74, 400, 254, 0xFF0B0E13);
      DibujoGui.rect(g, 148, 74, 400, 76, 0xFF363E4A);
      // derecha (x 420..576): expulsión + salida + comparador
      EstacionProduccionOs.tarjeta(g, 420, 46, 576, 154, expulsa ? VERDE : 0xFF46505E);
      boolean sobreExpulsar = dentro(BOTON_EXPULSAR, mx, my);
      DibujoGui.rect(g, BOTON_EXPULSAR[0], BOTON_EXPULSAR[1], BOTON_EXPULSAR[2], BOTON_EXPULSAR[3],
        expulsa ? 0xFF2E7D50 : sobreExpulsar ? 0xFF4A515B : 0xFF2B3440);
      DibujoGui.rect(g, BOTON_EXPULSAR[0] + 2, BOTON_EXPULSAR[1] + 2, BOTON_EXPULSAR[2] - 2,
        BOTON_EXPULSAR[3] - 2, expulsa ? 0xFF143622 : 0xFF14181F);
      DibujoGui.rect(g, BOTON_EXPULSAR[0] + 8, BOTON_EXPULSAR[1] + 10, BOTON_EXPULSAR[0] + 20,
        BOTON_EXPULSAR[1] + 22, expulsa ? VERDE : 0xFF4A515B);
      EstacionProduccionOs.tarjeta(g, 420, 158, 576, 266, 0xFFD9A441);
    });
    // El instrumento del depósito va encima del lote.
    DibujoGui.vaciar(g);
    // The gauge sits at x 168..240, left of the text column that starts at x 256.
    InstrumentosFinos.deposito(g, 168, 84, 240, 248, nivel, color, tiempo);

    // izquierda: cubos
    TextoFino.dibujar(g, font, Component.translatable("gui.celestech.tanque.cubos").getString(),
      32, 51, 0xFFEBF1F7, 1f);
    TextoFino.centrado(g, font, Component.translatable("gui.celestech.tanque.entrada").getString(), 76, 70, 0xFF8A919B, 0.9f);
    TextoFino.centrado(g, font, Component.translatable("gui.celestech.tanque.salida").getString(), 76, 190, 0xFF8A919B, 0.9f);
    // The key is built from modoCubo, so each value it can return needs its own translation key.
    TextoFino.centradoAjustado(g, font,
      Component.translatable("gui.celestech.tanque.modo_cubo." + tanque.modoCubo()).getString(),
      76, 214, 78, 0xFFEBF1F7, 0.9f);
    // centro: qué hay y qué tan lleno
    TextoFino.dibujar(g, font, Component.translatable("gui.celestech.tanque.deposito").getString(),
      144, 51, 0xFFEBF1F7, 1f);
    TextoFino.ajustado(g, font, Tanques.nombre(fluido.getFluid()).getString(), 256, 90, 140,
      estado == 0 ? 0xFF8A919B : 0xFFEBF1F7, 1.2f);
    TextoFino.dibujar(g, font, Numeros.miles(cantidad), 256, 114,
      estado == 0 ? 0xFF8A919B : color, 2f);
    // The amount is drawn at scale 2, so the "mB" label starts after twice the unscaled width plus
    // 4. A number 20 pixels wide puts the label at x 256 + 40 + 4 = 300.
    TextoFino.dibujar(g, font, "mB", 256 + Math.round(font.width(Numeros.miles(cantidad)) * 2f) + 4, 124,
      0xFF8A919B, 1f);
    TextoFino.dibujar(g, font, "/ " + Numeros.miles(capacidad) + " mB", 256, 144, 0xFF8A919B, 1.1f);
    TextoFino.dibujar(g, font, Math.round(nivel * 100f) + "%", 256, 162, 0xFFEBF1F7, 1.3f);
    // The state key suffix is 0, 1 or 2, matching estado.
    TextoFino.ajustado(g, font,
      Component.translatable("gui.celestech.tanque.estado." + estado).getString(), 256, 184, 140,
      colorEstado(estado), 1.1f);
    // The family suffix is 1 for gas and 0 otherwise, followed by T and the tank's level.
    TextoFino.ajustado(g, font,
      Component.translatable("gui.celestech.tanque.familia." + (tanque.familia().esGas() ? 1 : 0))
        .getString() + "  T" + tanque.nivel(), 256, 204, 140, ACENTO_TANQUE, 1f);
    // derecha: expulsión y comparador
    TextoFino.dibujar(g, font, Component.translatable("gui.celestech.tanque.expulsion").getString(),
      428, 51, 0xFFEBF1F7, 1f);
    TextoFino.ajustado(g, font,
      Component.translatable(expulsa ? "gui.celestech.tanque.expulsar.on"
        : "gui.celestech.tanque.expulsar.off").getString(),
      BOTON_EXPULSAR[0] + 26, BOTON_EXPULSAR[1] + 12, 104, expulsa ? 0xFFEBF1F7 : 0xFF8A919B, 1.05f);
    TextoFino.ajustado(g, font,
      Component.translatable("gui.celestech.tanque.salida_tic",
        Numeros.miles(tanque.salidaPorTic())).getString(), 428, 124, 140, 0xFF8A919B, 0.9f);
    TextoFino.ajustado(g, font,
      Component.translatable("gui.celestech.tanque.resumen_caras", carasAbiertas()).getString(),
      428, 138, 140, 0xFF8A919B, 0.9f);
    TextoFino.dibujar(g, font, Component.translatable("gui.celestech.tanque.comparador").getString(),
      428, 163, 0xFFEBF1F7, 1f);
    TextoFino.dibujar(g, font, String.valueOf(senal), 428, 192,
      senal == 0 ? 0xFF8A919B : 0xFFFFE08A, 2.4f);
    // The same offset rule is used at scale 2.4. A single digit 5 pixels wide puts "/ 15" at x 428
    // + 12 + 4 = 444.
    TextoFino.dibujar(g, font, "/ 15", 428 + Math.round(font.width(String.valueOf(senal)) * 2.4f) + 4, 204,
      0xFF8A919B, 1.1f);
    // The bar has 15 segments to match the signal range. A signal of 6 fills 6/15 = 0.4 of it.
    InstrumentosFinos.barraSegmentada(g, 428, 232, 568, 246, 15, senal / 15f,
      0xFFD9A441, 0xFFFFE08A);
    TextoFino.ajustado(g, font,
      Component.translatable("gui.celestech.tanque.senal", senal).getString(), 428, 252, 140,
      0xFF8A919B, 0.9f);
  }

  /**
   * Counts how many of the six directions have a non-zero modoCara, giving 0..6 for the summary
   * line.
   */
  private int carasAbiertas() {
    int cuenta = 0;
    for (Direction cara : Direction.values()) if (tanque.modoCara(cara) != 0) cuenta++;
    return cuenta;
  }
}
