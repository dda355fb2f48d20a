package com.velnevex.celestech.implantes;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Refuerzos temporales de atributos y enfriamientos por jugador.
 *
 * <p>Los refuerzos son modificadores <b>transitorios</b> que caducan por
 * reloj de juego; reaplicar uno quita antes el anterior del mismo nombre.
 */
public final class Temporales {

    private Temporales() {}

    private record Buff(String nombre, long fin, List<ResourceLocation> ids,
                        List<Holder<Attribute>> atributos) {}

    private static final Map<UUID, List<Buff>> BUFFS = new HashMap<>();
    private static final Map<String, Long> ENFRIAMIENTOS = new HashMap<>();

    /**
     * Pega los multiplicadores como modificadores transitorios con id
     * propio por nombre + atributo, durante {@code ticks}.
     */
    public static void aplicar(ServerPlayer jugador, String nombre, int ticks,
                               Map<Holder<Attribute>, Double> multiplicadores) {
        // Any earlier buff with this name is removed first, so there is never more than one and
        // timers do not overlap.
        quitar(jugador, nombre);
        List<ResourceLocation> ids = new ArrayList<>();
        List<Holder<Attribute>> atributos = new ArrayList<>();
        multiplicadores.forEach((atributo, valor) -> {
            AttributeInstance inst = jugador.getAttributes().getInstance(atributo);
            // Attributes the player does not have are skipped and are not recorded in ids.
            if (inst == null) return;
            ResourceLocation id = CelesTech.id(
                    "buff_implante/" + nombre + "/" + atributo.value().getDescriptionId().replace('.', '_'));
            inst.removeModifier(id);
            // Transient, so it is not saved. ADD_MULTIPLIED_TOTAL scales the final value: 0.2
            // means +20%.
            inst.addTransientModifier(new AttributeModifier(id, valor,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            ids.add(id);
            atributos.add(atributo);
        });
        // fin is an absolute game time. The entry is recorded even when ids is empty.
        BUFFS.computeIfAbsent(jugador.getUUID(), k -> new ArrayList<>())
                .add(new Buff(nombre, jugador.level().getGameTime() + ticks, ids, atributos));
    }

    /** Quita el refuerzo de un nombre. */
    public static void quitar(ServerPlayer jugador, String nombre) {
        List<Buff> l = BUFFS.get(jugador.getUUID());
        if (l == null) return;
        // Iterates over a copy because retirar removes from l.
        for (Buff b : List.copyOf(l)) {
            if (b.nombre().equals(nombre)) retirar(jugador, b, l);
        }
    }

    private static void retirar(ServerPlayer jugador, Buff b, List<Buff> l) {
        // ids and atributos are parallel lists with the same index.
        for (int i = 0; i < b.ids().size(); i++) {
            AttributeInstance inst = jugador.getAttributes().getInstance(b.atributos().get(i));
            if (inst != null) inst.removeModifier(b.ids().get(i));
        }
        l.remove(b);
    }

    /** ¿Hay registrado un refuerzo de este nombre? */
    public static boolean activo(ServerPlayer jugador, String nombre) {
        List<Buff> l = BUFFS.get(jugador.getUUID());
        return l != null && l.stream().anyMatch(b -> b.nombre().equals(nombre));
    }

    /** Retira los refuerzos vencidos; sobremarcha y adrenalina avisan con un sonido al acabar. */
    public static void caducar(ServerPlayer jugador) {
        List<Buff> l = BUFFS.get(jugador.getUUID());
        if (l == null || l.isEmpty()) return;
        long ahora = jugador.level().getGameTime();
        // A copy again, because vencidos are removed during the loop.
        for (Buff b : List.copyOf(l)) {
            if (ahora < b.fin()) continue;
            retirar(jugador, b, l);
            if (b.nombre().equals("sobremarcha") || b.nombre().equals("adrenalina")) {
                Activos.sonar(jugador, ModSonidos.IMPLANTE_SOBREMARCHA_FIN, 0.7F);
            }
        }
        // Drops the empty list so the map does not keep players with no buffs.
        if (l.isEmpty()) BUFFS.remove(jugador.getUUID());
    }

    /** Borra los refuerzos y enfriamientos registrados del jugador. */
    public static void olvidar(ServerPlayer jugador) {
        BUFFS.remove(jugador.getUUID());
        // Cooldown keys are "uuid/nombre", so the prefix with "/" selects only this player.
        ENFRIAMIENTOS.keySet().removeIf(k -> k.startsWith(jugador.getUUID() + "/"));
    }

    /** Ticks que le faltan al enfriamiento de un nombre (0 = listo). */
    public static long falta(ServerPlayer jugador, String nombre) {
        Long fin = ENFRIAMIENTOS.get(jugador.getUUID() + "/" + nombre);
        // Never negative: a cooldown that has already expired returns 0.
        return fin == null ? 0L : Math.max(0L, fin - jugador.level().getGameTime());
    }

    public static void enfriar(ServerPlayer jugador, String nombre, int ticks) {
        // Overwrites any running cooldown; it does not extend it.
        ENFRIAMIENTOS.put(jugador.getUUID() + "/" + nombre, jugador.level().getGameTime() + ticks);
    }

    /** El mapa de multiplicadores {velocidad, ataque} para {@link #aplicar}. */
    public static Map<Holder<Attribute>, Double> refuerzo(double velocidad, double ataque) {
        Map<Holder<Attribute>, Double> m = new HashMap<>();
        // Zeros are left out so that aplicar does not create modifiers that do nothing.
        if (velocidad != 0) m.put(Attributes.MOVEMENT_SPEED, velocidad);
        if (ataque != 0) m.put(Attributes.ATTACK_DAMAGE, ataque);
        return m;
    }
}
