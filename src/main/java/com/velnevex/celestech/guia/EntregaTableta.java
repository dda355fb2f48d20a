package com.velnevex.celestech.guia;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.registro.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Da la Holotableta la primera vez que un jugador entra al juego, si la
 * configuración lo permite.
 *
 * El "ya se la di" se guarda en los datos persistentes del jugador, para no
 * entregarla más de una vez.
 */
@EventBusSubscriber(modid = "celestech")
public final class EntregaTableta {

    private static final String ENTREGADA = "celestech_tableta_entregada";

    private EntregaTableta() {}

    @SubscribeEvent
    static void alEntrar(PlayerEvent.PlayerLoggedInEvent evento) {
        // Only on the server side; the client copy of the player never gets the item or the flag.
        if (evento.getEntity() instanceof ServerPlayer jugador) entregar(jugador);
    }

    /**
     * Entrega la tableta si toca.
     *
     * @return {@code true} si se entregó AHORA (la primera vez); {@code false}
     *         si estaba desactivada o el jugador ya la tenía.
     */
    public static boolean entregar(Player jugador) {
        // With the option off nothing is marked, so turning it on later still delivers to players
        // who already joined.
        if (!Configuracion.tabletaAlEntrar()) return false;

        CompoundTag persistente = jugador.getPersistentData();
        // Stored under the PlayerPersisted compound, which NeoForge copies onto the new player on
        // respawn, so the flag survives death.
        CompoundTag datos = persistente.contains("PlayerPersisted")
            ? persistente.getCompound("PlayerPersisted") : new CompoundTag();
        if (datos.getBoolean(ENTREGADA)) return false;

        // The flag is written before handing out the item, so a failure further down never causes
        // a second delivery.
        datos.putBoolean(ENTREGADA, true);
        persistente.put("PlayerPersisted", datos);

        ItemStack tableta = new ItemStack((ItemLike) ModItems.HOLOTABLETA.get());
        // If the inventory is full the tablet is dropped at the player's feet rather than lost.
        if (!jugador.getInventory().add(tableta)) jugador.drop(tableta, false);

        jugador.displayClientMessage(
            Component.translatable("mensaje.celestech.tableta_entregada"), true);
        return true;
    }
}
