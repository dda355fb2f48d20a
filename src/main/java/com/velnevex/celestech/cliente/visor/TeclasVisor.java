/*
 * Binds three visor keys (V, period and B) and, after each client tick, turns their pending
 * presses into VisorAccionPayload sends with codes 0, 1 and 3. registrar must add the mappings
 * through RegisterKeyMappingsEvent before any clicks reach tick. tick then drains every queued
 * press of each key, so presses made while there is no player or while a screen is open are thrown
 * away rather than kept for later.
 */
package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.red.VisorAccionPayload;
import com.velnevex.celestech.visor.VisorDatos;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Atajos de teclado del visor.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class TeclasVisor {

    private TeclasVisor() {}

    public static final KeyMapping ALTERNAR = new KeyMapping(
            "key.celestech.visor_alternar", GLFW.GLFW_KEY_V, "key.categories.celestech");
    public static final KeyMapping ABRIR = new KeyMapping(
            "key.celestech.visor_abrir", GLFW.GLFW_KEY_PERIOD, "key.categories.celestech");
    /** Atajo de la prospección; solo actúa con el chip activo. */
    public static final KeyMapping PROSPECTAR = new KeyMapping(
            "key.celestech.visor_prospectar", GLFW.GLFW_KEY_B, "key.categories.celestech");

    @SubscribeEvent
    static void registrar(RegisterKeyMappingsEvent e) {
        e.register(ALTERNAR);
        e.register(ABRIR);
        e.register(PROSPECTAR);
    }

    /**
     * Las pulsaciones solo cuentan con jugador y sin ninguna pantalla abierta.
     */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // The while loop drains every click queued since the last tick. A continue still uses up
        // that press, so a press that fails a check is dropped and not retried on a later tick.
        while (ALTERNAR.consumeClick()) {
            if (mc.player == null || mc.screen != null) continue;
            VisorAccionPayload.enviar(0);
        }
        while (PROSPECTAR.consumeClick()) {
            if (mc.player == null || mc.screen != null) continue;
            // A prospection press with the chip inactive is used up and sends nothing.
            if (!VisorDatos.chipActivo(mc.player, "prospeccion")) continue;
            VisorAccionPayload.enviar(3);
        }
        while (ABRIR.consumeClick()) {
            if (mc.player == null || mc.screen != null) continue;
            // Sin visor no hay nada que abrir.
            if (VisorDatos.buscar(mc.player).isEmpty()) continue;
            VisorAccionPayload.enviar(1);
        }
    }
}
