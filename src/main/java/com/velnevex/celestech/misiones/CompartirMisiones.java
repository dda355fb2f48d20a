package com.velnevex.celestech.misiones;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Reparte las misiones completadas entre los miembros de un equipo. Lleva el agregado <b>por equipo</b>
 * en {@link MisionesDeEquipo} y lo concede a los miembros conectados que aún no lo tengan.
 */
public final class CompartirMisiones {
    /**
     * Quién pertenece a cada equipo. Si es {@code null}, no se comparte nada.
     */
    @Nullable
    public static EquiposMisiones equipos;

    /** Evita que conceder un logro mientras se reparte vuelva a disparar el reparto. */
    private static boolean repartiendo;

    private CompartirMisiones() {
    }

    /**
     * Anota la misión en el agregado del equipo y la concede a los <b>demás</b> conectados (el que la
     * completó ya tiene su logro).
     */
    public static void alCompletar(ServerPlayer jugador, String mision) {
        EquiposMisiones e = equipos;
        if (e == null || repartiendo)
            return;
        Optional<UUID> equipo = e.equipoDe(jugador);
        if (equipo.isEmpty())
            return;
        MisionesDeEquipo.de(jugador.server).anadir(equipo.get(), mision);
        // The flag is raised only after recording, so the grant below cannot re-enter; granting to
        // a teammate fires that teammate's earn event, which would otherwise reshare the same
        // mission.
        repartiendo = true;
        try {
            // The completer is skipped because their own advancement is already done; conceder
            // would return false for them anyway.
            for (ServerPlayer otro : e.conectados(equipo.get()))
                if (otro != jugador)
                    conceder(otro, mision);
        } finally {
            repartiendo = false;
        }
    }

    /** Pone al jugador al día con el agregado de su equipo. */
    public static void sincronizar(ServerPlayer jugador) {
        EquiposMisiones e = equipos;
        if (e == null)
            return;
        sincronizar(jugador, e.equipoDe(jugador));
    }

    /**
     * Lo mismo, con el equipo ya resuelto. Añade al agregado lo que el jugador ya tenía y lo concede
     * a él y a su equipo conectado. Sin equipo, no comparte nada.
     */
    public static void sincronizar(ServerPlayer jugador, Optional<UUID> equipo) {
        EquiposMisiones e = equipos;
        if (e == null || repartiendo || equipo.isEmpty())
            return;
        MisionesDeEquipo datos = MisionesDeEquipo.de(jugador.server);
        // The player's own completions are merged in first, so a player who completed missions
        // while teamless contributes them on joining a team.
        for (String m : EventosMisiones.completadas(jugador))
            datos.anadir(equipo.get(), m);
        // This is a copy, so the loop below does not iterate a set that anadir could modify during
        // grants.
        Set<String> delEquipo = datos.de(equipo.get());
        repartiendo = true;
        try {
            for (String m : delEquipo)
                conceder(jugador, m);
            // Teammates receive the full aggregate too, including anything this player just added.
            for (ServerPlayer otro : e.conectados(equipo.get()))
                if (otro != jugador)
                    for (String m : delEquipo)
                        conceder(otro, m);
        } finally {
            repartiendo = false;
        }
    }

    /** Concede el logro por cada uno de sus criterios pendientes. Devuelve {@code true} si se avanzó algo. */
    public static boolean conceder(ServerPlayer jugador, String mision) {
        AdvancementHolder logro = jugador.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("celestech", EventosMisiones.PREFIJO + mision));
        if (logro == null)
            return false;
        AdvancementProgress progreso = jugador.getAdvancements().getOrStartProgress(logro);
        if (progreso.isDone())
            return false;
        boolean cambio = false;
        // The remaining criteria are copied first, since awarding changes the progress that
        // getRemainingCriteria reads from.
        List<String> faltan = new ArrayList<>();
        progreso.getRemainingCriteria().forEach(faltan::add);
        for (String criterio : faltan)
            cambio |= jugador.getAdvancements().award(logro, criterio);
        return cambio;
    }
}
