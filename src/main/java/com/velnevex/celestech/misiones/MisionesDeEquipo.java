package com.velnevex.celestech.misiones;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Qué misiones ha completado cada equipo. Así una misión cuenta para todo el equipo aunque quien la
 * completó ya no esté conectado.
 *
 * <p>Se guarda en el overworld.
 */
public final class MisionesDeEquipo extends SavedData {
    private static final String NOMBRE = "celestech_misiones_equipos";

    /** Completadas por equipo. */
    private final Map<UUID, Set<String>> porEquipo = new HashMap<>();

    public static MisionesDeEquipo de(MinecraftServer server) {
        // Data is always stored in the overworld, so every dimension shares one team record.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MisionesDeEquipo::new, MisionesDeEquipo::cargar, null), NOMBRE);
    }

    public static MisionesDeEquipo cargar(CompoundTag tag, HolderLookup.Provider registros) {
        MisionesDeEquipo d = new MisionesDeEquipo();
        CompoundTag equipos = tag.getCompound("equipos");
        for (String clave : equipos.getAllKeys()) {
            UUID equipo;
            try {
                // Keys are UUID strings written by save; unparseable keys are skipped
                // individually.
                equipo = UUID.fromString(clave);
            } catch (IllegalArgumentException e) {
                continue; // una clave que no sabemos leer no nos impide leer las demás
            }
            // LinkedHashSet keeps the saved order and removes duplicates in the list.
            Set<String> ids = new LinkedHashSet<>();
            // getList filters by string type; entries of any other type produce an empty list.
            for (Tag t : equipos.getList(clave, Tag.TAG_STRING))
                ids.add(t.getAsString());
            d.porEquipo.put(equipo, ids);
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        CompoundTag equipos = new CompoundTag();
        porEquipo.forEach((equipo, ids) -> {
            ListTag lista = new ListTag();
            ids.forEach(id -> lista.add(StringTag.valueOf(id)));
            equipos.put(equipo.toString(), lista);
        });
        tag.put("equipos", equipos);
        return tag;
    }

    /** Copia de lo completado por el equipo. */
    public Set<String> de(UUID equipo) {
        // Callers get a copy, so changes to it never touch the stored data; an unknown team yields
        // an empty set.
        return new LinkedHashSet<>(porEquipo.getOrDefault(equipo, Set.of()));
    }

    /** Anota la misión; si es nueva, marca los datos para guardar. Devuelve si era nueva. */
    public boolean anadir(UUID equipo, String mision) {
        // Only a genuinely new id marks the data dirty, so re-adding existing missions never
        // forces a save.
        boolean nueva = porEquipo.computeIfAbsent(equipo, k -> new LinkedHashSet<>()).add(mision);
        if (nueva)
            setDirty();
        return nueva;
    }
}
