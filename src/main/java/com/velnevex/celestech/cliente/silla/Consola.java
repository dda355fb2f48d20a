package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * La consola: arriba lo que la máquina acaba de decir (tenue) y abajo lo que
 * se está escribiendo letra a letra (viva, con cursor).
 */
final class Consola {
  private static final float LETRAS_POR_SEGUNDO = 48f;

  private String anterior = "";
  private String ultima = "";
  private float escrito;

  void poner(String mensaje) {
    this.anterior = this.ultima;
    this.ultima = mensaje;
    // With reduced motion the whole message shows at once, so the cursor blinks right away instead
    // of typing.
    this.escrito = ConfiguracionCliente.reducirMovimiento() ? mensaje.length() : 0f;
  }

  void avanzar(float dt) {
    if (this.escrito < this.ultima.length()) {
      // Capped at the length so the substring below stays in range. At 60 fps, dt ≈ 0.0167 adds
      // about 0.8 letters per frame.
      this.escrito = Math.min(this.ultima.length(), this.escrito + dt * LETRAS_POR_SEGUNDO);
    }
  }

  void dibujar(GuiGraphics g, Font font, int x0, int y0, int x1, int y1, float a, float t) {
    DibujoGui.lote(g, () -> {
      DibujoGui.rect(g, x0, y0, x1, y1, DibujoGui.alfa(0xFF0B0908, Math.round(215f * a)));
      DibujoGui.rect(g, x0, y0, x0 + 2, y1, DibujoGui.alfa(0xFFFF9A3A, Math.round(255f * a)));
      DibujoGui.rect(g, x0 + 2, y0, x1, y0 + 1, DibujoGui.alfa(0xFFFF9A3A, Math.round(70f * a)));
    });

    // Línea anterior en gris: lo justo para saber de qué se habla.
    final float escala = 0.85f;
    TextoFino.dibujar(g, font, "> " + this.anterior, x0 + 10, y0 + 4,
        DibujoGui.alfa(0xFF8A919B, Math.round(200f * a)), escala);

    // The fractional letter is dropped; a letter appears only once it is fully counted.
    int n = (int) this.escrito;
    String visible = this.ultima.substring(0, Math.min(n, this.ultima.length()));
    float yUltima = y0 + 15;
    TextoFino.dibujar(g, font, "> " + visible, x0 + 10, yUltima,
        DibujoGui.alfa(0xFFFFC24D, Math.round(255f * a)), escala);

    // El cursor queda fijo mientras se escribe y parpadea cuando termina.
    boolean cursor = (int) (t * 2) % 2 == 0 || n < this.ultima.length();
    if (cursor) {
      // The text is drawn scaled, so its width is scaled the same way before the 2 px gap. A 40 px
      // wide string at 0.85 puts the cursor 34 + 2 px after the text start.
      int cx = x0 + 10 + Math.round(font.width("> " + visible) * escala) + 2;
      DibujoGui.rect(g, cx, Math.round(yUltima), cx + 4, Math.round(yUltima) + 7,
          DibujoGui.alfa(0xFFFFC24D, Math.round(230f * a)));
    }
  }
}
