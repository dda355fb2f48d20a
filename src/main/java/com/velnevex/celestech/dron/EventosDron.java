package com.velnevex.celestech.dron;

import com.velnevex.celestech.red.EfectoDronPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Cuando una bala de dron mata a algo, envía a los jugadores cercanos el efecto de tipo 3
 * a media altura del cuerpo.
 */
@EventBusSubscriber(modid = "celestech")
public final class EventosDron {

    private EventosDron() {}

    @SubscribeEvent
    static void muerte(LivingDeathEvent e) {
        // Only kills whose direct entity is a drone bullet count, and only on the server side; the
        // payload is sent from the server level, so client-side deaths are ignored.
        if (!(e.getSource().getDirectEntity() instanceof BalaDron)
            || !(e.getEntity().level() instanceof ServerLevel nivel)) return;
        LivingEntity v = e.getEntity();
        // Effect type 3 is placed at half the victim's bounding-box height, so a 1.8-tall mob gets
        // it 0.9 above its feet; direction and extra value are zero.
        EfectoDronPayload.enviarCerca(nivel, new EfectoDronPayload(
            3, v.position().add(0, v.getBbHeight() * 0.5, 0), Vec3.ZERO, 0));
    }
}
