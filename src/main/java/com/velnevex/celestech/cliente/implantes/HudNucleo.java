package com.velnevex.celestech.cliente.implantes;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.implantes.EnergiaCuerpo;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * El indicador del Núcleo: un panelito con la barra de energía del cuerpo abajo a la derecha,
 * en un naranja más rojo cuando queda poca carga. Si no hay capacidad, no se pinta nada.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class HudNucleo {

    private static final ResourceLocation CAPA = CelesTech.id("nucleo_hud");

    private HudNucleo() {
    }

    @SubscribeEvent
    static void capas(RegisterGuiLayersEvent e) {
        e.registerAboveAll(CAPA, HudNucleo::dibujar);
    }

    private static void dibujar(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player, with the HUD hidden, or while a screen is open.
        if (mc.player == null || mc.options.hideGui || mc.screen != null) return;
        double capacidad = EnergiaCuerpo.capacidad(mc.player);
        // No capacity means no Núcleo, so the panel is skipped.
        if (capacidad <= 0) return;
        float carga = EnergiaCuerpo.carga(mc.player);
        int w = 74, h = 20;
        // The 74×20 panel sits 6 units from the right and bottom edges of the scaled window.
        int x = mc.getWindow().getGuiScaledWidth() - w - 6;
        int y = mc.getWindow().getGuiScaledHeight() - h - 6;
        // Below 15% charge the accent switches to a redder orange.
        int naranja = carga < 0.15f ? 0xFFE0502A : 0xFFFF9A3A;
        g.fill(x, y, x + w, y + h, 0xB00B0908);
        g.fill(x, y, x + 1, y + h, naranja);
        g.drawString(mc.font, Component.translatable("hud.celestech.nucleo"), x + 5, y + 3, 0xFFFFE0B0, false);
        // El porcentaje a la derecha, para saberlo de un vistazo.
        String pc = Math.round(carga * 100) + " %";
        g.drawString(mc.font, pc, x + w - 4 - mc.font.width(pc), y + 3, naranja, false);
        // La barra, en segmentos.
        int segmentos = 12;
        // Segment width uses integer division, (74-10)/12 = 5, so the 12 segments cover 60 units
        // and a 1-unit gap is left inside each.
        int bx = x + 5, by = y + 13, sw = (w - 10) / segmentos;
        // Rounding up lights a segment as soon as there is any charge in it, e.g. 0.05 × 12 = 0.6
        // gives 1 segment.
        int llenos = Mth.ceil(carga * segmentos);
        for (int i = 0; i < segmentos; i++) {
            int sx = bx + i * sw;
            g.fill(sx, by, sx + sw - 1, by + 3, i < llenos ? naranja : 0xFF2A2420);
        }
    }
}
