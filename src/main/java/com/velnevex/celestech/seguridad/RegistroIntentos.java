package com.velnevex.celestech.seguridad;

import com.velnevex.celestech.red.IntentosRedPayload;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Historial en disco de los intentos fallidos de acceso a las máquinas de una red, para que su
 * propietario pueda revisarlos. SavedData de la overworld; guarda tick de juego, jugador, permiso
 * que faltaba y máquina. Hasta MAXIMO entradas por red, las más recientes primero.
 */
public class RegistroIntentos extends SavedData {

    /** Entradas máximas guardadas por red. */
    public static final int MAXIMO = 12;

    /**
     * Key under which the overworld data storage keeps this SavedData; renaming it makes existing
     * saves load as an empty history.
     */
    private static final String NOMBRE = "celestech_intentos";

    /** Un intento fallido. {@code permiso} es el ordinal del permiso que faltó según {@link PermisoSeguridad}. */
    public record Intento(String jugador, int permiso, String maquina, long tick) {
        /**
         * Field order here fixes the wire format; client and server must agree on it, so
         * reordering breaks decoding.
         */
        public static final StreamCodec<ByteBuf, Intento> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Intento::jugador,
                ByteBufCodecs.VAR_INT, Intento::permiso,
                ByteBufCodecs.STRING_UTF8, Intento::maquina,
                ByteBufCodecs.VAR_LONG, Intento::tick,
                Intento::new);

        /** Permiso que faltó (el ordinal se envuelve si queda fuera de rango). */
        public PermisoSeguridad permisoSeguridad() {
            PermisoSeguridad[] todos = PermisoSeguridad.values();
            // floorMod keeps a stale or negative ordinal in range: with 5 permissions, 7 maps to 2
            // and -1 maps to 4, so an old save never throws.
            return todos[Math.floorMod(permiso, todos.length)];
        }
    }

    /**
     * Keyed by network id, which is the owner's player UUID; each list is kept newest first and
     * capped at MAXIMO.
     */
    private final Map<UUID, List<Intento>> intentos = new HashMap<>();

    // Caché cliente: la última red sincronizada y sus intentos.
    private static List<Intento> cliente = List.of();
    /**
     * Null until the first sync arrives, so delCliente returns empty until then.
     */
    private static UUID redCliente;

    /**
     * Always stored in the overworld, so every dimension shares one history.
     */
    public static RegistroIntentos de(MinecraftServer servidor) {
        return servidor.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RegistroIntentos::new, RegistroIntentos::cargar), NOMBRE);
    }

    /** Intentos de una red, los más recientes primero (vacía si no hay ninguno). */
    public List<Intento> de(UUID red) {
        // The returned list is the live internal one when present; callers must not modify it.
        return intentos.getOrDefault(red, List.of());
    }

    /** Registra un intento en el historial de la red (tope de {@link #MAXIMO}) y marca el guardado. */
    public void registrar(MinecraftServer servidor, UUID red, Intento intento) {
        List<Intento> lista = intentos.computeIfAbsent(red, r -> new ArrayList<>());
        // Inserting at the front keeps the newest first; trimming from the tail drops the oldest,
        // so a 13th entry evicts the earliest.
        lista.add(0, intento);
        while (lista.size() > MAXIMO) lista.remove(lista.size() - 1);
        // Without setDirty the new entry would not be written to disk on the next save.
        setDirty();
        // Si el propietario está conectado, se le envía el historial al momento.
        ServerPlayer dueno = servidor.getPlayerList().getPlayer(red);
        // The network id doubles as the owner's UUID, so looking it up as a player finds the owner
        // only.
        if (dueno != null) enviarA(dueno);
    }

    /** Envía al jugador el historial de la red cuyo id es su UUID. */
    public void enviarA(ServerPlayer jugador) {
        PacketDistributor.sendToPlayer(jugador,
                new IntentosRedPayload(
                        jugador.getUUID(), de(jugador.getUUID())));
    }

    /** Cliente: aplica el historial recibido. */
    public static void actualizarCliente(@Nullable UUID red, List<Intento> lista) {
        redCliente = red;
        // Copied so later changes to the received list cannot alter the cache.
        cliente = List.copyOf(lista);
    }

    /** Cliente: el historial de la red indicada (o vacío si no coincide con la sincronizada). */
    public static List<Intento> delCliente(@Nullable UUID red) {
        // Only one network is cached per client; asking for any other, or for null, yields empty.
        return red != null && red.equals(redCliente) ? cliente : List.of();
    }

    /* ============================== Persistencia ============================== */

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        ListTag redes = new ListTag();
        intentos.forEach((red, lista) -> {
            CompoundTag r = new CompoundTag();
            r.putUUID("red", red);
            ListTag l = new ListTag();
            for (Intento i : lista) {
                CompoundTag t = new CompoundTag();
                t.putString("jugador", i.jugador());
                t.putInt("permiso", i.permiso());
                t.putString("maquina", i.maquina());
                t.putLong("tick", i.tick());
                l.add(t);
            }
            r.put("intentos", l);
            redes.add(r);
        });
        tag.put("redes", redes);
        return tag;
    }

    private static RegistroIntentos cargar(CompoundTag tag, HolderLookup.Provider registros) {
        RegistroIntentos datos = new RegistroIntentos();
        for (Tag t : tag.getList("redes", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag) t;
            // Entries without a network UUID are skipped instead of failing the whole load.
            if (!r.hasUUID("red")) continue;
            List<Intento> lista = new ArrayList<>();
            for (Tag u : r.getList("intentos", Tag.TAG_COMPOUND)) {
                CompoundTag i = (CompoundTag) u;
                lista.add(new Intento(i.getString("jugador"), i.getInt("permiso"),
                        i.getString("maquina"), i.getLong("tick")));
            }
            // A duplicate network UUID in the tag overwrites the earlier list. The loaded list is
            // not trimmed to MAXIMO until the next registrar.
            datos.intentos.put(r.getUUID("red"), lista);
        }
        return datos;
    }
}
