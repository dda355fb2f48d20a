/*
 * Registers four implant key mappings and, after each client tick, sends an activation payload to
 * the server for every queued press, but only if the player carries a matching implant family. The
 * codes sent are 0 for mode, 1 for overdrive, 3 for impulse and 4 for pocket, with 2 reserved for
 * the double jump. The double jump is detected from the jump input, with `saltabaAntes` carrying
 * the previous tick's jump state. Nothing is handled while there is no player or a screen is open.
 */
package com.velnevex.celestech.cliente.implantes;

import com.velnevex.celestech.implantes.FamiliaImplante;
import com.velnevex.celestech.implantes.UtilImplantes;
import com.velnevex.celestech.red.ActivarImplantePayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Las teclas de los implantes activos: cada pulsación se envía al servidor solo si el
 * jugador lleva el implante correspondiente. Además, saltar en el aire con el implante
 * de impulso pide el doble salto.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class TeclasImplantes {

    public static final KeyMapping MODO = new KeyMapping("key.celestech.implante_modo",
            InputConstants.KEY_Z, "key.categories.celestech");
    public static final KeyMapping SOBREMARCHA = new KeyMapping("key.celestech.implante_sobremarcha",
            InputConstants.KEY_G, "key.categories.celestech");
    public static final KeyMapping IMPULSO = new KeyMapping("key.celestech.implante_impulso",
            InputConstants.KEY_X, "key.categories.celestech");
    public static final KeyMapping BOLSILLO = new KeyMapping("key.celestech.implante_bolsillo",
            InputConstants.KEY_H, "key.categories.celestech");

    /**
     * The jump input from the previous tick, used to catch only the moment jump goes from released
     * to pressed.
     */
    private static boolean saltabaAntes;

    private TeclasImplantes() {
    }

    @SubscribeEvent
    static void registrar(RegisterKeyMappingsEvent e) {
        e.register(MODO);
        e.register(SOBREMARCHA);
        e.register(IMPULSO);
        e.register(BOLSILLO);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Con una pantalla abierta las teclas no cuentan.
        LocalPlayer p = mc.player;
        // The stored jump state is cleared here; presses still queued on the key mappings are not
        // drained on these ticks.
        if (p == null || mc.screen != null) {
            saltabaAntes = false;
            return;
        }
        // Each queued click is consumed even when the implant is missing, and then it is
        // discarded. Two presses within one tick send two payloads.
        while (MODO.consumeClick()) {
            // Owning any one of the three extraction-related families is enough for the mode key.
            if (alguno(p, FamiliaImplante.SELECTOR_EXTRACCION, FamiliaImplante.VETA, FamiliaImplante.TUNEL))
                ActivarImplantePayload.enviar(0);
        }
        while (SOBREMARCHA.consumeClick()) {
            if (UtilImplantes.tiene(p, FamiliaImplante.SOBREMARCHA))
                ActivarImplantePayload.enviar(1);
        }
        while (IMPULSO.consumeClick()) {
            if (UtilImplantes.tiene(p, FamiliaImplante.IMPULSO))
                ActivarImplantePayload.enviar(3);
        }
        while (BOLSILLO.consumeClick()) {
            if (UtilImplantes.tiene(p, FamiliaImplante.BOLSILLO_IMPLANTADO))
                ActivarImplantePayload.enviar(4);
        }
        // Doble salto: pulsar salto estando en el aire, fuera del agua y sin volar.
        boolean salta = p.input.jumping;
        // Fires only on the pressing edge: holding jump over several ticks sends code 2 once, and
        // so does landing and pressing again.
        if (salta && !saltabaAntes && !p.onGround() && !p.isInWater()
                && !p.getAbilities().flying && UtilImplantes.tiene(p, FamiliaImplante.IMPULSO))
            ActivarImplantePayload.enviar(2);
        // Stored after the check so that the next tick compares against this one.
        saltabaAntes = salta;
    }

    /**
     * Returns true at the first family the player has; with no families passed, it returns false.
     */
    private static boolean alguno(LocalPlayer p, FamiliaImplante... familias) {
        for (FamiliaImplante f : familias) if (UtilImplantes.tiene(p, f)) return true;
        return false;
    }
}
