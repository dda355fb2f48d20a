package com.velnevex.celestech.misiones;

import com.velnevex.celestech.visor.Notificaciones;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Engancha el motor con las misiones: con cada misión obtenida manda el progreso entero al cliente
 * y lo reparte al equipo. Las misiones son logros {@code celestech:misiones/<id>}; aquí se obtiene
 * el {@code <id>} a partir del recurso.
 */
@EventBusSubscriber(modid = "celestech")
public final class EventosMisiones {
    /** Donde viven las misiones dentro de sus logros. */
    public static final String PREFIJO = "misiones/";

    private EventosMisiones() {
    }

    /** Si el logro es una misión {@code celestech}, devuelve su id (sin el prefijo); si no, {@code null}. */
    @Nullable
    static String idMision(AdvancementHolder logro) {
        ResourceLocation id = logro.id();
        // Both namespace and prefix must match; for example celestech:misiones/forja gives the id
        // forja, and other paths give null.
        return id.getNamespace().equals("celestech") && id.getPath().startsWith(PREFIJO)
                ? id.getPath().substring(PREFIJO.length())
                : null;
    }

    /** Las misiones completadas por el jugador. */
    public static List<String> completadas(ServerPlayer jugador) {
        List<String> lista = new ArrayList<>();
        // Every loaded advancement is scanned on each call, so the cost grows with the advancement
        // count.
        for (AdvancementHolder h : jugador.server.getAdvancements().getAllAdvancements()) {
            String id = idMision(h);
            // getOrStartProgress is used so that advancements the player never touched count as
            // not done rather than failing.
            if (id != null && jugador.getAdvancements().getOrStartProgress(h).isDone())
                lista.add(id);
        }
        return lista;
    }

    /** Manda al jugador el conjunto entero de misiones completadas. */
    public static void enviar(ServerPlayer jugador) {
        PacketDistributor.sendToPlayer(jugador, new MisionesPayload(completadas(jugador)));
    }

    /**
     * Al entrar repasa el inventario (para los criterios de inventario), pone al jugador al día con su
     * equipo y le manda sus misiones.
     */
    @SubscribeEvent
    static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer jugador) {
            // An empty-stack inventory change is fired so that inventory criteria are evaluated
            // against items already held at login.
            CriteriaTriggers.INVENTORY_CHANGED.trigger(jugador, jugador.getInventory(), ItemStack.EMPTY);
            // Syncing runs before sending, so the packet already includes missions granted from
            // the team.
            CompartirMisiones.sincronizar(jugador);
            enviar(jugador);
        }
    }

    @SubscribeEvent
    static void alCompletar(AdvancementEvent.AdvancementEarnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer jugador))
            return;
        String id = idMision(e.getAdvancement());
        if (id == null)
            return;
        // The whole set is sent again rather than a delta, so the client state always replaces the
        // previous one.
        enviar(jugador);
        Notificaciones.enviar(jugador, "hito", 0L, id);
        // Sharing runs last; grants to teammates trigger this handler for them, and the
        // repartiendo flag stops those calls from resharing.
        CompartirMisiones.alCompletar(jugador, id);
    }

    /** Si se retira progreso de una misión (p. ej. con {@code advancement revoke}), reenvía el conjunto al cliente. */
    @SubscribeEvent
    static void alCambiar(AdvancementEvent.AdvancementProgressEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer jugador))
            return;
        // Only revocations are handled here, since earning a mission is already covered by
        // alCompletar.
        if (idMision(e.getAdvancement()) != null && e.getProgressType() == AdvancementEvent.AdvancementProgressEvent.ProgressType.REVOKE)
            enviar(jugador);
    }
}
