package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * El paciente esbozado en el holograma: un modelo de jugador (ancho o
 * delgado según la piel del jugador local) con los brazos y las piernas
 * abiertos, girando en torno al eje vertical, y con una zona que puede
 * pintarse aparte con su propia textura y alfa.
 */
final class CuerpoHolograma {
  /** Un punto del esqueleto: qué parte del modelo lo lleva y su lugar en ella
   *  (en píxeles del modelo). */
  record Punto(Function<PlayerModel<AbstractClientPlayer>, ModelPart> parte,
      float x, float y, float z) {}

  private static final float BRAZOS = (float) Math.toRadians(45.0);
  private static final float PIERNAS = (float) Math.toRadians(7.0);

  private PlayerModel<AbstractClientPlayer> modelo;
  private boolean delgado;

  /** Crea el modelo si aún no hay o si cambió el tipo de piel, y lo deja
   *  entero visible y en la pose del holograma. */
  private PlayerModel<AbstractClientPlayer> preparar(boolean delgadoAhora) {
    Minecraft mc = Minecraft.getInstance();
    // The model is rebuilt only on the first call or when the skin type changes; otherwise it is
    // reused between frames.
    if (this.modelo == null || this.delgado != delgadoAhora) {
      this.modelo = new PlayerModel<>(
          mc.getEntityModels().bakeLayer(
              delgadoAhora ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER),
          delgadoAhora);
      this.delgado = delgadoAhora;
    }
    // Todo visible y adulto; el llamador oculta a mano lo que toque en cada
    // vuelta.
    this.modelo.setAllVisible(true);
    this.modelo.young = false;
    this.modelo.riding = false;
    // Cabeza recta, brazos abiertos 45 grados y piernas un poco separadas.
    ModelPart head = this.modelo.head;
    this.modelo.head.yRot = 0f;
    head.xRot = 0f;
    this.modelo.rightArm.zRot = BRAZOS;
    this.modelo.leftArm.zRot = -BRAZOS;
    this.modelo.rightLeg.zRot = PIERNAS;
    this.modelo.leftLeg.zRot = -PIERNAS;
    // Las capas de encima siguen la pose de su parte.
    this.modelo.hat.copyFrom(this.modelo.head);
    this.modelo.jacket.copyFrom(this.modelo.body);
    this.modelo.rightSleeve.copyFrom(this.modelo.rightArm);
    this.modelo.leftSleeve.copyFrom(this.modelo.leftArm);
    this.modelo.rightPants.copyFrom(this.modelo.rightLeg);
    this.modelo.leftPants.copyFrom(this.modelo.leftLeg);
    return this.modelo;
  }

  private PlayerModel<AbstractClientPlayer> modeloActual() {
    AbstractClientPlayer jugador = Minecraft.getInstance().player;
    // With no local player, or a skin that is not slim, the wide model is used.
    boolean slim = jugador != null && jugador.getSkin().model() == PlayerSkin.Model.SLIM;
    return preparar(slim);
  }

  /**
   * Coloca el modelo: lo lleva a (cx, cy, z), lo escala volteando la Z, lo
   * gira en torno al eje vertical y lo sube media unidad.
   */
  private static void colocar(PoseStack pose, float cx, float cy, float z, float escala,
      float giro) {
    pose.translate(cx, cy, z);
    // The negative Z scale turns the model to face the screen.
    pose.scale(escala, escala, -escala);
    pose.mulPose(new Quaternionf().rotationY(giro));
    // This runs after the scale, so the half unit is in model space and shifts with `escala`.
    pose.translate(0f, -0.5f, 0f);
  }

  // Zona -> partes del modelo que la forman; null si la zona no tiene partes
  // propias.
  private static ModelPart[] partes(PlayerModel<AbstractClientPlayer> m, String zona) {
    return switch (zona) {
      case "corteza" -> new ModelPart[] {m.head, m.hat};
      case "brazos", "manos" -> new ModelPart[] {
          m.rightArm, m.leftArm, m.rightSleeve, m.leftSleeve};
      case "piernas" -> new ModelPart[] {
          m.rightLeg, m.leftLeg, m.rightPants, m.leftPants};
      case "torso" -> new ModelPart[] {m.body, m.jacket};
      default -> null;
    };
  }

  /** Blanco con la opacidad dada, acotada entre 0 y 1. */
  static int blanco(float alfa) {
    // For example, 0.5 gives alpha 128 (127.5 rounded). Values outside 0..1 become 0 or 255.
    return FastColor.ARGB32.color(Math.round(255f * Mth.clamp(alfa, 0f, 1f)), 255, 255, 255);
  }

  /**
   * Dibuja el esbozo. El cuerpo va con `textura` al `alfa` dado; si `zona`
   * tiene partes propias, esas se pintan aparte con `texturaParte` y
   * `alfaParte`. Si la zona no es conocida, el cuerpo entero va al mayor de
   * los dos alfas. Con `caja` todo se recorta a esa zona de la pantalla.
   */
  void dibujar(GuiGraphics g, float cx, float cy, float escala, float giro,
      ResourceLocation textura, ResourceLocation texturaParte, float alfa,
      String zona, float alfaParte, int[] caja) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null) {
      return; // sin jugador no hay nada que dibujar
    }
    PlayerModel<AbstractClientPlayer> m = modeloActual();
    // A null zone means nothing is painted separately and the whole body uses `alfa`.
    ModelPart[] elegidas = zona == null ? null : partes(m, zona);
    // Zona desconocida: el cuerpo entero, sin pintar nada encima.
    boolean entero = zona != null && elegidas == null;

    // Queued drawing is flushed first, so the clip and pose below do not affect it.
    DibujoGui.vaciar(g);
    if (caja != null) {
      DibujoGui.recortar(g, caja[0], caja[1], caja[2], caja[3]);
    }
    g.pose().pushPose();
    colocar(g.pose(), cx, cy, 100f, escala, giro);

    VertexConsumer vc = g.bufferSource().getBuffer(TiposRender.cuerpoHolograma(textura));
    if (elegidas != null) {
      for (ModelPart p : elegidas) {
        // The chosen parts are hidden so the body pass skips them and they are not drawn twice.
        p.visible = false;
      }
    }
    m.renderToBuffer(g.pose(), vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
        blanco(entero ? Math.max(alfa, alfaParte) : alfa));

    if (elegidas != null) {
      VertexConsumer vcParte = g.bufferSource().getBuffer(TiposRender.cuerpoHolograma(texturaParte));
      for (ModelPart p : elegidas) {
        // This leaves the parts visible again, even though `preparar` resets visibility on the
        // next call anyway.
        p.visible = true;
        p.render(g.pose(), vcParte, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
            blanco(alfaParte));
      }
    }
    // Se suelta lo encolado antes de salir y antes de quitar el recorte.
    g.flush();
    g.pose().popPose();
    if (caja != null) {
      DibujoGui.soltarRecorte(g);
    }
  }

  /**
   * Proyección a la pantalla de unos puntos del esqueleto, con la misma
   * colocación y giro que el esbozo: cada punto sigue a la parte que lo lleva.
   */
  float[][] puntos(Punto[] puntos, float cx, float cy, float escala, float giro) {
    PlayerModel<AbstractClientPlayer> m = modeloActual();
    // Each row holds the screen x and y of the matching input point, in the same order.
    float[][] fuera = new float[puntos.length][2];
    PoseStack ps = new PoseStack();
    // La misma colocación que dibujar(), sin la z.
    colocar(ps, cx, cy, 0f, escala, giro);
    for (int i = 0; i < puntos.length; i++) {
      Punto p = puntos[i];
      ps.pushPose();
      ((ModelPart) p.parte().apply(m)).translateAndRotate(ps);
      // Model pixels are turned into units, 16 per unit. For example, y = 12 becomes 0.75.
      Vector4f v = new Vector4f(p.x() / 16f, p.y() / 16f, p.z() / 16f, 1f);
      ps.last().pose().transform(v);
      fuera[i][0] = v.x();
      fuera[i][1] = v.y();
      ps.popPose();
    }
    return fuera;
  }

  /** Tinte ámbar con la opacidad dada. */
  static int tinte(float alfa) {
    return FastColor.ARGB32.color(Math.round(255f * alfa), 255, 196, 120);
  }
}
