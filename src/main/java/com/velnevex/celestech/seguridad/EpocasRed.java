package com.velnevex.celestech.seguridad;

import com.velnevex.celestech.red.EpocasRedPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Épocas de las redes de seguridad: un número por red, guardado con el mundo y sincronizado con
 * los clientes.
 */
public class EpocasRed extends SavedData {

    private static final String NOMBRE = "celestech_epocas_red";

    private final Map<UUID, Integer> epocas = new HashMap<>();

    /** Copia en el cliente: la rellena {@link #actualizarCliente}. */
    private static Map<UUID, Integer> cliente = Map.of();

    public static EpocasRed de(MinecraftServer servidor) {
        // Always stored in the overworld, so there is a single table per server, whatever the
        // player's dimension.
        return servidor.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(EpocasRed::new, EpocasRed::cargar), NOMBRE);
    }

    /**
     * Época vigente de una red, sea cual sea el lado que lo pregunte (el servidor lee sus datos
     * guardados, el cliente su copia sincronizada). Sin nivel, época 0: la inicial.
     */
    public static int actual(@Nullable Level level, UUID red) {
        if (level == null) {
            return 0;
        }
        if (level.isClientSide()) {
            // On the client, a network missing from the synced copy is treated as epoch 0, like
            // one never raised.
            return cliente.getOrDefault(red, 0);
        }
        MinecraftServer servidor = level.getServer();
        return servidor == null ? 0 : de(servidor).epocas.getOrDefault(red, 0);
    }

    /** Sube la época de la red, marca los datos para guardar y la envía a todos los jugadores. */
    public int subir(UUID red) {
        // The first raise of an unknown network gives 1; each call adds one more.
        int nueva = epocas.merge(red, 1, Integer::sum);
        setDirty();
        // The whole table is sent to every player, not just the changed network, so each client
        // copy is fully replaced.
        PacketDistributor.sendToAllPlayers(new EpocasRedPayload(epocas));
        return nueva;
    }

    /** Envía todas las épocas a un jugador. */
    public void enviarA(ServerPlayer jugador) {
        PacketDistributor.sendToPlayer(jugador, new EpocasRedPayload(epocas));
    }

    /** Reemplaza la copia del cliente (ver {@link #actual}). */
    public static void actualizarCliente(Map<UUID, Integer> nuevas) {
        // An immutable copy, so later changes to the received map do not alter the client state.
        cliente = Map.copyOf(nuevas);
    }

    // --- Guardado ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        ListTag lista = new ListTag();
        epocas.forEach((red, epoca) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("red", red);
            t.putInt("epoca", epoca);
            lista.add(t);
        });
        tag.put("epocas", lista);
        return tag;
    }

    private static EpocasRed cargar(CompoundTag tag, HolderLookup.Provider registros) {
        EpocasRed datos = new EpocasRed();
        for (Tag t : tag.getList("epocas", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Entries without a UUID are dropped; a missing epoch is read as 0.
            if (c.hasUUID("red")) {
                datos.epocas.put(c.getUUID("red"), c.getInt("epoca"));
            }
        }
        return datos;
    }
}
