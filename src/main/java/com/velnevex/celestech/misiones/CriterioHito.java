package com.velnevex.celestech.misiones;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * El disparador {@code celestech:hito}. Se da <b>a mano</b> (ver {@link Hitos}).
 */
public class CriterioHito extends SimpleCriterionTrigger<CriterioHito.Instancia> {
    /**
     * Condición: aplica si el id del hito coincide.
     */
    public record Instancia(Optional<ContextAwarePredicate> player, String hito) implements SimpleInstance {
        /**
         * The player field is optional in the JSON, while hito is required, so an advancement
         * without it fails to parse.
         */
        public static final Codec<Instancia> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instancia::player),
                        Codec.STRING.fieldOf("hito").forGetter(Instancia::hito))
                .apply(i, Instancia::new));
    }

    @Override
    public Codec<Instancia> codec() {
        return Instancia.CODEC;
    }

    /** Marca el hito {@code hito} a nombre del jugador. */
    public void disparar(ServerPlayer jugador, String hito) {
        // Only instances whose hito string equals the given id are satisfied; the player predicate
        // is checked by the base trigger.
        trigger(jugador, instancia -> instancia.hito().equals(hito));
    }
}
