package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * El conjunto de glifos de la silla: {@code glifos.png} es una hoja de 128×128
 * con casillas de 32 px. Las casillas 0-7 son los glifos de cada zona; en la
 * mitad inferior van los iconos chicos, en el orden de {@link Icono}. El color
 * se lo pone la pintada.
 */
public enum GlifosSilla {
  CORTEZA(0),
  NERVIOSO(1),
  BRAZOS(2),
  MANOS(3),
  PIERNAS(4),
  TORSO(5),
  ESQUELETO(6),
  PIEL(7);

  public static final ResourceLocation HOJA =
      CelesTech.id("textures/gui/silla/glifos.png");
  public static final ResourceLocation MALLA =
      CelesTech.id("textures/gui/silla/malla.png");
  public static final ResourceLocation RAYADO =
      CelesTech.id("textures/gui/silla/rayado.png");
  public static final ResourceLocation GRANO =
      CelesTech.id("textures/gui/silla/grano.png");
  public static final ResourceLocation TRAZAS =
      CelesTech.id("textures/gui/silla/trazas.png");

  /** Los iconos chicos de la mitad inferior de la hoja, en el orden de sus
   *  casillas. */
  public enum Icono { CANDADO, MARCA, CRUZ, MAS, FLECHA, LED_ENCENDIDO, LED_APAGADO, NIVEL }

  public static final int LADO_HOJA = 128;
  public static final int GLIFO = 32;
  /** Lado en píxeles con que se pinta un icono. */
  public static final int ICONO = 16;

  private final int casilla;

  GlifosSilla(int casilla) {
    this.casilla = casilla;
  }

  /** El glifo por su clave, sin distinguir mayúsculas. */
  public static GlifosSilla de(String clave) {
    // An unknown key throws `IllegalArgumentException` from `valueOf`.
    return valueOf(clave.toUpperCase(Locale.ROOT));
  }

  public static int origenX(int casilla) {
    // There are four cells per row. Cell 5 gives x = 32 and y = 32.
    return casilla % 4 * GLIFO;
  }

  public static int origenY(int casilla) {
    return casilla / 4 * GLIFO;
  }

  /** Origen de un icono chico dentro de la hoja. */
  public static int origenIconoX(int j) {
    return j % 4 * GLIFO;
  }

  public static int origenIconoY(int j) {
    // Icons start at half the sheet. Icon 5 gives x = 32 and y = 64 + 32 = 96.
    return LADO_HOJA / 2 + j / 4 * GLIFO;
  }

  /** El glifo, con su brillo (multiplica los tres canales) y su alfa. */
  public void dibujar(GuiGraphics g, int x, int y, float brillo, float alfa) {
    DibujoGui.vaciar(g);
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    g.setColor(brillo, brillo, brillo, alfa);
    g.blit(HOJA, x, y, GLIFO, GLIFO, origenX(casilla), origenY(casilla),
        GLIFO, GLIFO, LADO_HOJA, LADO_HOJA);
    // The tint is reset so later draws with the same `GuiGraphics` are not tinted.
    g.setColor(1f, 1f, 1f, 1f);
  }

  /** Un icono chico, con su brillo y su alfa. */
  public static void icono(GuiGraphics g, Icono icono, int x, int y,
      float brillo, float alfa) {
    DibujoGui.vaciar(g);
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    g.setColor(brillo, brillo, brillo, alfa);
    int j = icono.ordinal();
    // Only the top-left 16×16 of the 32 px cell is sampled, at its real size.
    g.blit(HOJA, x, y, ICONO, ICONO, origenIconoX(j), origenIconoY(j),
        ICONO, ICONO, LADO_HOJA, LADO_HOJA);
    g.setColor(1f, 1f, 1f, 1f);
  }

  /**
   * Repite la textura {@code tex}, cuadrada de {@code lado} píxeles, sobre el
   * rectángulo de (x0,y0) a (x1,y1) con el alfa dado.
   */
  public static void mosaico(GuiGraphics g, ResourceLocation tex, int lado,
      int x0, int y0, int x1, int y1, float alfa) {
    DibujoGui.vaciar(g);
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    g.setColor(1f, 1f, 1f, alfa);
    // UVs run up to the width and height of the rectangle, not `lado`. A 100 px wide area over a
    // 32 px texture covers it about 3.1 times.
    g.blit(tex, x0, y0, x1 - x0, y1 - y0, 0f, 0f, x1 - x0, y1 - y0, lado, lado);
    g.setColor(1f, 1f, 1f, 1f);
  }
}
