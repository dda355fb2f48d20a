/*
 * Draws the visor HUD on a GUI layer registered above all others. Each frame, dibujar returns
 * early without a player and shows only the notifications while the visor is inactive. Otherwise
 * it draws the energy gauge, the held-tool panel, the target card and, with the "rastreo_mobs"
 * chip, the radar, then the notifications last. The tool panel and target card keep their
 * animation state in static fields, which are reset when the item or target changes or disappears.
 * Positions are computed against twice the GUI width and height and passed through
 * HudDisposicion.enFino with an element key and an anchor point.
 */
package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.energia.EnergiaItem;
import com.velnevex.celestech.item.GafasEstelaresItem;
import com.velnevex.celestech.item.ItemConEnergia;
import com.velnevex.celestech.visor.VisorDatos;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.Tags;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * El HUD del Visor Estelar: indicador de energía, panel de la herramienta en
 * mano, ficha del objetivo con su modelo 3D y radar de hostiles. Se dibuja en
 * una capa propia registrada por encima de todas las demás.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class HudVisor {

    private static final ResourceLocation CAPA = CelesTech.id("visor_hud");
    /**
     * Icon sheet addressed as a 128x32 texture by the blit call in indicador.
     */
    private static final ResourceLocation ICONOS = CelesTech.id("textures/gui/visor/iconos.png");
    private static final int BLANCO = 0xFFFFF4E6;

    /** Estado del panel de la herramienta en mano. */
    private static Item herramientaItem;
    /**
     * Millisecond time when the current tool item first appeared; drives the panel's entry fade.
     */
    private static long herramientaInicio;
    /**
     * Time of the previous tool-panel frame, used to derive the smoothing step.
     */
    private static long herramientaCuadro;
    /**
     * Smoothed charge fraction shown by the bar and percentage, trailing the real value.
     */
    private static float herramientaCarga;

    private HudVisor() {
    }

    /**
     * Registered with registerAboveAll so the HUD is painted over every other layer.
     */
    @SubscribeEvent
    static void capas(RegisterGuiLayersEvent e) {
        e.registerAboveAll(CAPA, HudVisor::dibujar);
    }

    private static void dibujar(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player jugador = mc.player;
        if (jugador == null) {
            return;
        }
        // Seconds from Util.getMillis, shared by every pulse and sweep so they stay in step.
        float t = Util.getMillis() / 1000f;
        if (!VisorDatos.activo(jugador)) {
            // Los avisos se muestran aunque el visor no esté activo.
            NotificacionesVisor.dibujar(g, mc.font, t);
            return;
        }
        indicador(g, mc.font, VisorDatos.puesto(jugador), t);
        ItemStack herramienta = herramientaEnMano(jugador);
        if (!herramienta.isEmpty()) {
            herramienta(g, mc.font, herramienta, t);
        } else {
            // Clearing the item makes the next tool shown restart its fade and snap the smoothed
            // charge.
            herramientaItem = null;
        }
        LivingEntity objetivo = ObjetivoVisor.actual();
        if (objetivo != null) {
            tarjeta(g, mc.font, objetivo, t);
        } else {
            // Resetting the id makes the next target, even the same entity, count as new and
            // replay its entry.
            idObjetivo = -1;
        }
        if (VisorDatos.chipActivo(jugador, "rastreo_mobs")) {
            radar(g, mc.font, t);
        }
        // Drawn last so notifications overlay every other HUD element.
        NotificacionesVisor.dibujar(g, mc.font, t);
    }

    /** Indicador de energía del visor. */
    private static void indicador(GuiGraphics g, Font font, ItemStack visor, float t) {
        float carga = EnergiaItem.fraccion(visor, GafasEstelaresItem.capacidadDe(visor));
        // Below 25 % the gauge turns red and its ring pulses faster (1.1 s instead of 2.6 s).
        boolean baja = carga < 0.25f;
        int color = baja ? 0xFFFF6A5A : 0xFFFF9A3A;
        int x0 = 12;
        // The panel sits 52 units above the bottom of the doubled height and is 40 tall, so it
        // ends at the 12-unit anchor given to enFino.
        int y0 = g.guiHeight() * 2 - 52;
        int cx = x0 + 34, cy = y0 + 20;
        HudDisposicion.enFino(g, "energia", 12, g.guiHeight() * 2 - 12, () -> {
            HudHolo.panel(g, x0, y0, x0 + 170, y0 + 40, 10, 1.0f, t);
            // Oscillates between 0.3 and 1.0, so the ring alpha below ranges from 42 to 70.
            float latido = 0.65f + 0.35f * Mth.sin(t * Mth.TWO_PI / (baja ? 1.1f : 2.6f));
            HudHolo.arco(g, cx, cy, 15, 32, carga, color, 1.0f);
            g.setColor(1, 1, 1, 1);
            // Copies the 16x16 icon at u=80, v=16 of the sheet, centred on the arc.
            g.blit(ICONOS, cx - 8, cy - 8, 16, 16, 80, 16, 16, 16, 128, 32);
            DibujoGui.lote(g, () -> anilloFino(g, cx, cy, 20, DibujoGui.alfa(color, Math.round(30 + 40 * latido))));
            TextoFino.dibujar(g, font, tr("gui.celestech.visor.energia"), x0 + 62, y0 + 9, 0xFF8A919B, 0.8f);
            TextoFino.dibujar(g, font, String.valueOf(Math.round(carga * 100)), x0 + 62, y0 + 18,
                    baja ? 0xFFFF6A5A : BLANCO, 1.9f);
            // The percent sign goes right after the number scaled by 1.9: a number 10 units wide
            // puts it at x0 + 62 + 19 + 3.
            TextoFino.dibujar(g, font, "%", x0 + 62 + Math.round(font.width(String.valueOf(Math.round(carga * 100))) * 1.9f) + 3,
                    y0 + 21, 0xFF8A919B, 1.0f);
            HudHolo.barra(g, x0 + 112, y0 + 26, x0 + 158, 3, 10, carga, color, 1.0f);
        });
    }

    /**
     * Plots 64 single-pixel dots on a circle; at radius 56 the circumference is about 352 px, so
     * the dots sit about 5.5 px apart and read as a dotted ring.
     */
    private static void anilloFino(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int k = 0; k < 64; k++) {
            double a = k * Math.PI * 2 / 64;
            int px = cx + (int) Math.round(Math.cos(a) * r);
            int py = cy + (int) Math.round(Math.sin(a) * r);
            DibujoGui.rect(g, px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Resolves a translation key to its plain string for the current language.
     */
    private static String tr(String clave) {
        return Component.translatable(clave).getString();
    }

    /** El primer ítem con energía en las manos que no sea el visor. */
    private static ItemStack herramientaEnMano(Player jugador) {
        // The main hand is checked first, so it wins when both hands hold an energy item.
        for (ItemStack pila : new ItemStack[]{jugador.getMainHandItem(), jugador.getOffhandItem()}) {
            if (pila.getItem() instanceof ItemConEnergia && !VisorDatos.esVisor(pila)) {
                return pila;
            }
        }
        return ItemStack.EMPTY;
    }

    private static void herramienta(GuiGraphics g, Font font, ItemStack pila, float t) {
        long ahora = Util.getMillis();
        // Capacity is at least 1 to avoid dividing by zero; the clamp caps energy above capacity
        // at a full bar.
        int capacidad = Math.max(1, ((ItemConEnergia) pila.getItem()).capacidad());
        int fe = EnergiaItem.energia(pila);
        float carga = Mth.clamp((float) fe / capacidad, 0f, 1f);
        // Compared by Item, not by stack, so swapping between two stacks of the same item keeps
        // the running animation.
        if (pila.getItem() != herramientaItem) {
            herramientaItem = pila.getItem();
            herramientaInicio = ahora;
            herramientaCarga = carga;
        }
        // The step is capped at 0.1 s, so the first frame (herramientaCuadro starts at 0) or a
        // frame after a pause moves the bar at most 80 % of the gap; at 60 fps the step is about
        // 13 %.
        float dt = Math.min(0.1f, (ahora - herramientaCuadro) / 1000f);
        herramientaCuadro = ahora;
        herramientaCarga += (carga - herramientaCarga) * Math.min(1f, dt * 8f);
        // Entry progress over the first 0.3 s since the item appeared; it scales the alpha of
        // every piece of the panel.
        float a = EntradaDePantalla.progreso((ahora - herramientaInicio) / 1000f, 0f, 0.3f);
        boolean baja = carga < 0.25f;
        int color = baja ? 0xFFFF6A5A : 0xFFFF9A3A;
        // 98 units above the bottom and 40 tall, so the panel ends 58 units up, the anchor passed
        // to enFino, stacked above the energy gauge.
        int x0 = 12, y0 = g.guiHeight() * 2 - 98;
        int ox = x0 + 11, oy = y0 + 4;

        HudDisposicion.enFino(g, "herramienta", 12, g.guiHeight() * 2 - 58, () -> {
            HudHolo.panel(g, x0, y0, x0 + 170, y0 + 40, 10, a, t);
            DibujoGui.esquinasCaja(g, x0 + 8, y0 + 3, x0 + 46, y0 + 37, 5,
                    DibujoGui.alfa(color, Math.round(150 * a)));
            // The item is drawn at double size inside the corner box; push and pop keep the scale
            // from leaking into later drawing.
            g.pose().pushPose();
            g.pose().translate(ox, oy, 0);
            g.pose().scale(2f, 2f, 1f);
            g.renderItem(pila, 0, 0);
            g.pose().popPose();
            TextoFino.ajustado(g, font, pila.getHoverName().getString(), x0 + 54, y0 + 6, 108,
                    HudHolo.op(BLANCO, a), 1.0f);
            HudHolo.barra(g, x0 + 54, y0 + 19, x0 + 160, 5, 20, herramientaCarga, color, a);
            // Groups thousands with the default locale and swaps commas for dots, so 12345 prints
            // as "12.345" where the locale groups with commas.
            TextoFino.dibujar(g, font, String.format("%,d", fe).replace(',', '.') + " / "
                            + String.format("%,d", capacidad).replace(',', '.') + " FE",
                    x0 + 54, y0 + 28, HudHolo.op(0xFF8A919B, a), 0.8f);
            // The percentage follows the smoothed charge, while the FE line shows the exact stored
            // value.
            TextoFino.derecha(g, font, Math.round(herramientaCarga * 100) + " %", x0 + 160, y0 + 27,
                    HudHolo.op(baja ? 0xFFFF6A5A : BLANCO, a), 1.0f);
        });
    }

    // ---- radar de criaturas ----

    /** El radar de criaturas hostiles cercanas, a la derecha de la pantalla. */
    private static void radar(GuiGraphics g, Font font, float t) {
        int r = 52;
        // Centre sits a radius plus 36 units from the right edge, at the vertical middle of the
        // doubled height.
        int cx = g.guiWidth() * 2 - r - 36;
        int cy = g.guiHeight();
        // Fetched once, then used for both the dots and the hostile count.
        List<RadarVisor.Punto> puntos = RadarVisor.puntos();
        HudDisposicion.enFino(g, "radar", g.guiWidth() * 2 - 12, g.guiHeight(), () -> {
            // Fondo en discos concéntricos y anillos de píxeles.
            DibujoGui.disco(g, cx, cy, r + 4, DibujoGui.alfa(0xFF0B0908, 175));
            DibujoGui.disco(g, cx, cy, r * 2 / 3, DibujoGui.alfa(0xFF0B0908, 70));
            DibujoGui.disco(g, cx, cy, r / 3, DibujoGui.alfa(0xFF0B0908, 70));
            anilloFino(g, cx, cy, r + 4, DibujoGui.alfa(0xFFFF9A3A, 210));
            DibujoGui.anillo(g, cx, cy, r * 2 / 3, DibujoGui.alfa(0xFFFF9A3A, 70), 1);
            DibujoGui.anillo(g, cx, cy, r / 3, DibujoGui.alfa(0xFFFF9A3A, 55), 1);
            // Retícula, marcas del borde y flecha del frente en un lote.
            DibujoGui.lote(g, () -> {
                // Horizontal and vertical crosshair lines spanning the disc plus its outer ring.
                DibujoGui.rect(g, cx - r - 4, cy, cx + r + 5, cy + 1, DibujoGui.alfa(0xFFFF9A3A, 38));
                DibujoGui.rect(g, cx, cy - r - 4, cx + 1, cy + r + 5, DibujoGui.alfa(0xFFFF9A3A, 38));
                // 36 ticks every 10 degrees, starting at the top (-90°); k = 0, 9, 18, 27 are the
                // four cardinal marks, 4 px long and brighter, every third tick is 2 px and the
                // rest 1 px, all starting 8 units outside the radius.
                for (int k = 0; k < 36; k++) {
                    double a = Math.toRadians(k * 10 - 90);
                    int largo = k % 9 == 0 ? 4 : k % 3 == 0 ? 2 : 1;
                    for (int d = 0; d < largo; d++) {
                        int px1 = cx + (int) Math.round(Math.cos(a) * (r + 8 + d));
                        int py1 = cy + (int) Math.round(Math.sin(a) * (r + 8 + d));
                        DibujoGui.rect(g, px1, py1, px1 + 1, py1 + 1,
                                DibujoGui.alfa(k % 9 == 0 ? 0xFFFFC080 : 0xFF8A919B, k % 9 == 0 ? 230 : 120));
                    }
                }
                // Five rows that narrow from 9 px to 1 px moving down, forming a small triangle
                // above the disc.
                for (int i = 0; i < 5; i++) {
                    DibujoGui.rect(g, cx - 4 + i, cy - r - 18 + i, cx + 5 - i, cy - r - 17 + i, 0xFFFF9A3A);
                }
            });
            // El pulso de escaneo se expande y se apaga.
            float eco = (t * 0.4f) % 1f;
            DibujoGui.anillo(g, cx, cy, Math.max(2, Math.round(r * eco)),
                    DibujoGui.alfa(0xFFFF9A3A, Math.round(60 * (1 - eco))), 1);
            DibujoGui.disco(g, cx, cy, 2, BLANCO);
            float respira = 0.5f + 0.5f * Mth.sin(t * 2.4f);
            for (RadarVisor.Punto p : puntos) {
                // A point 32 units from the player along an axis lands on the rim; the clamp pins
                // farther ones 4 units inside it.
                float escala = r / 32f;
                int px = cx + Math.round(Mth.clamp(p.derecha() * escala, -r + 4, r - 4));
                // Subtracted because screen y grows downward, so points ahead appear above the
                // centre.
                int py = cy - Math.round(Mth.clamp(p.delante() * escala, -r + 4, r - 4));
                // Los de otro piso se dibujan más chicos y tenues.
                boolean otroPiso = Math.abs(p.altura()) > 6f;
                int rr = otroPiso ? 3 : 4;
                // The halo's alpha breathes between its base (18 or 30) and 20 more.
                HudHolo.rombo(g, px, py, rr + 3, DibujoGui.alfa(0xFFFF6A5A, Math.round((otroPiso ? 18 : 30) + 20 * respira)));
                HudHolo.rombo(g, px, py, rr, otroPiso ? DibujoGui.alfa(0xFFFF6A5A, 150) : 0xFFFF6A5A);
            }
            // Conteo de hostiles bajo el disco.
            String texto = Component.translatable(
                    "visor.celestech.hud.hostiles", puntos.size()).getString();
            // Width of the scaled count text, used to place the side dashes 8 units clear of it.
            int ancho = Math.round(font.width(texto) * 1.3f);
            int ty = cy + r + 22;
            // Grey when no hostile is in range, red otherwise.
            int color = puntos.isEmpty() ? 0xFF8A919B : 0xFFFF6A5A;
            TextoFino.centrado(g, font, texto, cx, ty, color, 1.3f);
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, cx - ancho / 2 - 34, ty + 5, cx - ancho / 2 - 8, ty + 6,
                        DibujoGui.alfa(color, 150));
                DibujoGui.rect(g, cx + ancho / 2 + 8, ty + 5, cx + ancho / 2 + 34, ty + 6,
                        DibujoGui.alfa(color, 150));
            });
        });
    }

    // ---- ficha del objetivo ----

    private static int idObjetivo = -1;

    /**
     * Time the current target was first shown; drives the card's entry fade.
     */
    private static long inicioObjetivo;
    /**
     * Time of the previous card frame, for the smoothing step.
     */
    private static long ultimoCuadro;
    /**
     * Health fraction shown by the main bar, easing toward the real value.
     */
    private static float vidaMostrada;
    /**
     * Trailing fraction that marks recently lost health behind the main bar.
     */
    private static float vidaFantasma;

    private static void tarjeta(GuiGraphics g, Font font, LivingEntity e, float t) {
        long ahora = Util.getMillis();
        // Max health is floored at 1 to avoid dividing by zero, and the fraction is clamped to
        // 0–1.
        float vida = Mth.clamp(e.getHealth() / Math.max(1.0f, e.getMaxHealth()), 0f, 1f);
        // A new entity id snaps both bars to its real health and restarts the entry fade.
        if (e.getId() != idObjetivo) {
            idObjetivo = e.getId();
            inicioObjetivo = ahora;
            vidaMostrada = vida;
            vidaFantasma = vida;
        }
        // Step capped at 0.1 s, as in the tool panel.
        float dt = Math.min(0.1f, (ahora - ultimoCuadro) / 1000f);
        ultimoCuadro = ahora;
        // La barra desliza hasta su nivel; el fantasma sube al instante y baja despacio.
        vidaMostrada += (vida - vidaMostrada) * Math.min(1f, dt * 8f);
        // On a drop from 1.0 to 0.5 at 60 fps, the main bar closes about 13 % of the gap per frame
        // and the ghost about 2.3 %, so the lost slice fades out over roughly a second; healing
        // lifts the ghost at once.
        vidaFantasma = vida >= vidaFantasma ? vida
                : vidaFantasma + (vida - vidaFantasma) * Math.min(1f, dt * 1.4f);

        // Entry progress over the first 0.35 s since this target was picked up.
        float a = EntradaDePantalla.progreso((ahora - inicioObjetivo) / 1000f, 0f, 0.35f);

        String tipo = tipo(e);
        // Bosses are gold, hostiles red, everything else orange.
        int colorTipo = tipo.equals("hostil") ? 0xFFFF6A5A : tipo.equals("jefe") ? 0xFFFFC24D : 0xFFFF9A3A;
        String etiqueta = Component.translatable(
                "visor.celestech.hud." + tipo).getString().toUpperCase(Locale.ROOT);

        // Panel y textos, ubicados a través de la disposición.
        HudDisposicion.enFino(g, "objetivo", 16, 16, () -> {
            HudHolo.panel(g, 16, 16, 296, 110, 16, a, t);
            HudHolo.base(g, 58, 98, 28, 6, t, a);

            int x = 112;
            int x1 = 284;
            int ancho = x1 - x;
            TextoFino.ajustado(g, font, e.getDisplayName().getString(), x, 23, ancho, HudHolo.op(BLANCO, a), 2.2f);
            DibujoGui.lote(g, () -> {
                HudHolo.rombo(g, x + 3, 49, 3, HudHolo.op(0xFFFF9A3A, a));
                // Dashed underline of 4-unit segments whose alpha fades from 200 to 30 across the
                // 172-unit width; the first segment at x + 10 gets about 190.
                for (int xx = x + 10; xx < x1; xx += 4) {
                    DibujoGui.rect(g, xx, 48, Math.min(xx + 4, x1), 50,
                            HudHolo.op(DibujoGui.alfa(0xFFFF9A3A, Math.round(Mth.lerp((xx - x) / (float) ancho, 200, 30))), a));
                }
            });
            // Chip de tipo y números de vida.
            DibujoGui.lote(g, () -> DibujoGui.rect(g, x, 62, x + 8, 70, HudHolo.op(colorTipo, a)));
            TextoFino.dibujar(g, font, etiqueta, x + 14, 58, HudHolo.op(colorTipo, a), 1.3f);
            // The maximum is right-aligned at x1 and the current value is right-aligned just left
            // of it, offset by the maximum's scaled width.
            String maximo = " / " + numero(e.getMaxHealth());
            int anchoMax = Math.round(font.width(maximo) * 1.2f);
            TextoFino.derecha(g, font, maximo, x1, 62, HudHolo.op(0xFF8A919B, a), 1.2f);
            TextoFino.derecha(g, font, numero(e.getHealth()), x1 - anchoMax, 55, HudHolo.op(BLANCO, a), 2.2f);
            // Barra de vida con fantasma.
            HudHolo.barraVida(g, x, 82, x1, 14, vidaMostrada, vidaFantasma, vida < 0.25f ? 0xFFFF6A5A : 0xFFFF5A3C, a, t);
        });
        // The 3D model appears only once the card is over 55 % into its entry.
        if (a > 0.55f) {
            // El modelo 3D aparece cuando la ficha ya entró, en coordenadas mapeadas por la disposición.
            int w = g.guiWidth() * 2, h = g.guiHeight() * 2;
            // Its box, local points (11, 9) to (51, 52), is mapped to screen coordinates through
            // the layout, because the model is drawn outside enFino. The spin runs at 40° per
            // second, one turn every 9 s.
            modelo(g, Math.round(HudDisposicion.mapaX("objetivo", w, h, 11)),
                    Math.round(HudDisposicion.mapaY("objetivo", w, h, 9)),
                    Math.round(HudDisposicion.mapaX("objetivo", w, h, 51)),
                    Math.round(HudDisposicion.mapaY("objetivo", w, h, 52)),
                    e, (t * 40) % 360);
        }
    }

    /**
     * Order matters: players come first, and the boss tag is checked before Enemy so hostile
     * bosses become "jefe". The result also forms the translation key.
     */
    private static String tipo(LivingEntity e) {
        if (e instanceof Player) return "jugador";
        if (e.getType().is(Tags.EntityTypes.BOSSES)) return "jefe";
        if (e instanceof Enemy) return "hostil";
        if (e instanceof NeutralMob) return "neutral";
        return "pasivo";
    }

    /** Números redondos sin "3.0"; un decimal cuando lo hay (vida a medias). */
    private static String numero(float v) {
        // 20.0 prints "20" and 7.5 prints "7.5"; from 100 up it always rounds, so 150.5 prints
        // "151". The ROOT locale keeps the dot as the decimal separator.
        return (v == Math.floor(v) || v >= 100) ? String.valueOf(Math.round(v))
                : String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * El modelo de la criatura girando dentro del recuadro. La postura de la
     * entidad se fija durante el render y se restaura después.
     */
    private static void modelo(GuiGraphics g, int x1, int y1, int x2, int y2, LivingEntity e, float giro) {
        // Scale fits the tighter of 92 % of the box height and 90 % of its width; the minimum
        // sizes stop very small mobs from being blown up. A 1.95-tall, 0.6-wide mob in a 40x43 box
        // gets min(20.3, 60) = 20.3.
        float escala = Math.min((y2 - y1) * 0.92f / Math.max(e.getBbHeight(), 0.8f),
                (x2 - x1) * 0.90f / Math.max(e.getBbWidth(), 0.6f));
        // The entity's real rotations are saved, since the render overwrites them on the live
        // entity.
        float yBody = e.yBodyRot;
        float yRot = e.getYRot();
        float xRot = e.getXRot();
        float yHeadO = e.yHeadRotO;
        float yHead = e.yHeadRot;
        // Clips the model to its box so large mobs cannot spill over the card.
        g.enableScissor(x1, y1, x2, y2);
        try {
            // Siempre de frente a la cámara, con un giro lento para dar vida.
            e.yBodyRot = 180f + giro;
            e.setYRot(180f + giro);
            e.setXRot(0f);
            // Setting the previous head yaw to the same value keeps interpolation from swinging
            // the head between frames.
            e.yHeadRot = e.getYRot();
            e.yHeadRotO = e.getYRot();
            // Centred in the box, raised by half its height so it sits in the middle, and flipped
            // by a half turn about Z.
            InventoryScreen.renderEntityInInventory(g, (x1 + x2) / 2f, (y1 + y2) / 2f, escala,
                    new Vector3f(0, e.getBbHeight() / 2f, 0), new Quaternionf().rotateZ((float) Math.PI),
                    new Quaternionf(), e);
        } finally {
            // Restored in finally, so even a failed render leaves the world entity's rotations as
            // they were.
            e.yBodyRot = yBody;
            e.setYRot(yRot);
            e.setXRot(xRot);
            e.yHeadRotO = yHeadO;
            e.yHeadRot = yHead;
            // Disabled in finally so the scissor enabled above is always released.
            g.disableScissor();
        }
    }
}
