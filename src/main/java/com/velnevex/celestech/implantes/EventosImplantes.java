package com.velnevex.celestech.implantes;

import com.velnevex.celestech.red.CatalogoImplantesPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Carga y sincroniza el catálogo de implantes y reaplica sus efectos a los jugadores. */
@EventBusSubscriber(modid = "celestech")
public final class EventosImplantes {

    /**
     * Static class of listeners only; it is not instantiated.
     */
    private EventosImplantes() {
    }

    @SubscribeEvent
    static void lector(AddReloadListenerEvent e) {
        // Registers the catalogue as a reload listener, so it is rebuilt on every datapack reload.
        e.addListener(new CatalogoImplantes());
    }

    /** Envía el catálogo actual a los jugadores afectados por la sincronización. */
    @SubscribeEvent
    static void sincronizar(OnDatapackSyncEvent e) {
        // A single packet with the whole catalogue is shared among all recipients.
        CatalogoImplantesPayload paquete = new CatalogoImplantesPayload(CatalogoImplantes.actual().todas());
        // Covers both a single player who joins and everyone on a global reload.
        e.getRelevantPlayers().forEach(j -> PacketDistributor.sendToPlayer(j, paquete));
    }

    /** Aplica los efectos de los implantes al entrar. */
    @SubscribeEvent
    static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        // Attributes and modifiers are reapplied from the installed implants on login, because
        // they are recalculated and not kept.
        if (e.getEntity() instanceof ServerPlayer jugador) EfectosImplantes.aplicar(jugador);
    }

    /** Reaparecer renueva los modificadores. */
    @SubscribeEvent
    static void alReaparecer(PlayerEvent.PlayerRespawnEvent e) {
        // Respawning creates a new player entity, which arrives without the modifiers of the
        // previous one.
        if (e.getEntity() instanceof ServerPlayer jugador) EfectosImplantes.aplicar(jugador);
    }

    /** Cambiar de dimensión también reaplica los efectos. */
    @SubscribeEvent
    static void alCambiarDeDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Changing dimension is another point where the effects are reapplied to the player.
        if (e.getEntity() instanceof ServerPlayer jugador) EfectosImplantes.aplicar(jugador);
    }
}
