package com.velnevex.celestech.cliente.prospeccion;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.visor.HudProspeccion;
import com.velnevex.celestech.red.ProspeccionPayload;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Dibuja en la pantalla las marcas que llegaron del servidor: tras una prospección, cada marca
 * recibe un rombo con su color y su distancia durante un tiempo limitado.
 *
 * <p>Al terminar de pintar el mundo se guardan las matrices de vista y proyección y la posición
 * de la cámara; después, una capa de interfaz proyecta cada marca sobre la pantalla con ellas.</p>
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class MarcasProspeccion {

    private static final ResourceLocation CAPA = CelesTech.id("prospeccion");

    /** Cuánto viven las marcas en pantalla (ms). */
    public static final long DURACION_MS = 25_000L;
    /** Tramo final en el que las marcas se apagan en vez de saltar de golpe al irse. */
    public static final long DESVANECE_MS = 1_500L;

    private static final int[] COLORES = HudProspeccion.COLORES;

    private static List<ProspeccionPayload.Marca> marcas = List.of();
    private static long inicio;

    private static final Matrix4f VISTA = new Matrix4f();
    private static final Matrix4f PROYECCION = new Matrix4f();
    private static Vec3 camara = Vec3.ZERO;
    private static boolean matricesListas;

    private MarcasProspeccion() {}

    /** Recoge las marcas recién escaneadas y reinicia su reloj. */
    public static void recibir(ProspeccionPayload p) {
        // Each payload replaces the whole list rather than adding to it, and the clock restarts
        // for all marks.
        marcas = p.marcas();
        inicio = Util.getMillis();
    }

    public static List<ProspeccionPayload.Marca> marcas() {
        return marcas;
    }

    /**
     * Al terminar de pintar el mundo se guardan las matrices del cuadro y la posición de la
     * cámara para proyectar cada marca sobre su bloque.
     */
    @SubscribeEvent
    static void alTerminarElMundo(RenderLevelStageEvent e) {
        // Matrices are captured only while marks exist. Once set, matricesListas stays true, so a
        // new batch of marks can be drawn with the previous frame's matrices until this stage runs
        // again.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || marcas.isEmpty()) return;
        VISTA.set(e.getModelViewMatrix());
        PROYECCION.set(e.getProjectionMatrix());
        camara = e.getCamera().getPosition();
        matricesListas = true;
    }

    @SubscribeEvent
    static void capas(RegisterGuiLayersEvent e) {
        e.registerAboveAll(CAPA, MarcasProspeccion::dibujar);
    }

    private static void dibujar(GuiGraphics g, DeltaTracker delta) {
        if (marcas.isEmpty() || !matricesListas) return;

        long edad = Util.getMillis() - inicio;
        if (edad >= DURACION_MS) {
            // Emptying the list makes every later frame return at the first check until recibir
            // brings a new batch.
            marcas = List.of(); // caducaron
            return;
        }

        // Las marcas se desvanecen en el último tramo de su vida.
        float visible = Mth.clamp((DURACION_MS - edad) / (float) DESVANECE_MS, 0f, 1f);

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int ancho = g.guiWidth();
        int alto = g.guiHeight();

        // Recuento y distancia mínima por tipo, para el HUD. Se rellena en el mismo bucle que el
        // dibujo de marcas — una sola pasada.
        int[] cuantas = new int[COLORES.length];
        // Double.MAX_VALUE means no mark of that type was seen this frame.
        double[] cerca = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };

        // Pálpito suave de los rombos: solo varía la intensidad, no la posición.
        float latido = 0.5f + 0.5f * Mth.sin(edad / 1000f * 2f * (float) Math.PI / 1.8f);

        Vector4f v = new Vector4f();
        for (ProspeccionPayload.Marca m : marcas) {
            // Out-of-range types are clamped to the nearest valid index, so they take the first or
            // last colour instead of throwing.
            int t = Mth.clamp(m.tipo(), 0, COLORES.length - 1);
            // The +0.5 aims at the block centre. Positions are taken relative to the camera
            // because the saved view matrix has no camera translation.
            double dx = m.pos().getX() + 0.5 - camara.x;
            double dy = m.pos().getY() + 0.5 - camara.y;
            double dz = m.pos().getZ() + 0.5 - camara.z;
            double distancia = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Recuento por tipo + distancia al más cercano: cuentan todas, no solo las que
            // caen dentro de la pantalla o delante de la cámara.
            cuantas[t]++;
            cerca[t] = Math.min(cerca[t], distancia);

            // Proyección por las mismas matrices del mundo: primero la vista, luego la
            // perspectiva. w es positiva delante de la cámara y negativa detrás.
            v.set((float) dx, (float) dy, (float) dz, 1f);
            VISTA.transform(v);
            PROYECCION.transform(v);
            // w near zero or negative means the point is at or behind the camera. Dividing by it
            // would flip or blow up the coordinates.
            if (v.w <= 0.01f) continue; // tras la cámara: no se molesta

            // NDC from -1 to 1 maps to GUI pixels. With ancho 480, NDC x 0 gives 240 and x 1 gives
            // 480.
            float x = (v.x / v.w * 0.5f + 0.5f) * ancho;
            // Y is flipped because NDC points up and GUI coordinates point down.
            float y = (0.5f - v.y / v.w * 0.5f) * alto;
            // The 8 px margin keeps a rhombus (radius 4) that is partly off the edge from
            // vanishing abruptly.
            if (x < -8 || x > ancho + 8 || y < -8 || y > alto + 8) continue; // fuera del encuadre

            rombo(g, Math.round(x), Math.round(y), COLORES[t],
                    visible * (0.65f + 0.35f * latido));

            // La distancia acompaña al rombo, en blanco, debajo de él.
            String etiqueta = Math.round(distancia) + " m";
            g.drawString(font, etiqueta,
                    Math.round(x) - font.width(etiqueta) / 2, Math.round(y) + 8,
                    conAlfa(-1, visible * 0.9f), true);
        }

        // El resumen del HUD se desvanece junto con las marcas.
        HudProspeccion.dibujar(g, font, cuantas, cerca, visible, edad, DURACION_MS, edad / 1000f);
    }

    /** Rombo relleno del color del eco con un centro blanco, centrado en (cx, cy). */
    private static void rombo(GuiGraphics g, int cx, int cy, int color, float alfa) {
        int borde = conAlfa(color, alfa);
        int centro = conAlfa(-1, alfa);
        int r = 4;
        for (int i = -r; i <= r; i++) {
            int ancho = r - Math.abs(i);
            // Row i spans 2*(4-|i|)+1 px. The middle row is 9 px wide and the tips are 1 px,
            // giving a 9×9 rhombus.
            g.fill(cx - ancho, cy + i, cx + ancho + 1, cy + i + 1, borde);
        }
        // The 3×3 white centre is drawn after the fill so it covers it.
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, centro);
    }

    /** Escala el alfa de un color ARGB. */
    private static int conAlfa(int color, float alfa) {
        // The colour's own alpha is scaled, not replaced. For example, -1 (alpha 255) with alfa
        // 0.5 gives 128; the clamp guards against alfa outside 0..1.
        int a = Mth.clamp(Math.round(((color >>> 24) & 0xFF) * alfa), 0, 255);
        return (a << 24) | (color & 0xFFFFFF);
    }
}
