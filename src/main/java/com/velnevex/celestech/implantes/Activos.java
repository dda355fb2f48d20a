package com.velnevex.celestech.implantes;

import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Habilidades activas de los implantes. Se ejecutan en el servidor, que comprueba
 * enfriamiento y energía antes de aplicarlas.
 */
@EventBusSubscriber(modid = "celestech")
public final class Activos {
    /** Índices de acción. */
    public static final int MODO = 0;
    /**
     * These values must match the action indices the client sends to pedir; unknown values are
     * ignored.
     */
    public static final int SOBREMARCHA = 1;
    public static final int SALTO = 2;
    public static final int IMPULSO = 3;
    public static final int BOLSILLO = 4;

    private Activos() {
    }

    /** Reproduce un sonido en la posición del jugador, audible para los cercanos. */
    public static void sonar(Player p, DeferredHolder<SoundEvent, SoundEvent> s, float volumen) {
        p.level().playSound(null, p.getX(), p.getY() + 1.0, p.getZ(), s.get(), SoundSource.PLAYERS,
                volumen, 1f);
    }

    /** Jugadores que ya gastaron el doble salto en el aire. Se repone al tocar suelo
     *  (tick de abajo); vive solo en memoria. */
    private static final Set<UUID> SALTO_GASTADO = new HashSet<>();

    /**
     * Drops the player from the double-jump set so the in-memory set does not keep leaving
     * players.
     */
    static void olvidar(UUID jugador) {
        SALTO_GASTADO.remove(jugador);
    }

    public static void pedir(ServerPlayer p, int accion) {
        switch (accion) {
            case MODO -> EventosExtraccion.alternarModo(p);
            case SOBREMARCHA -> sobremarcha(p);
            case SALTO -> saltoDoble(p);
            case IMPULSO -> impulso(p);
            case BOLSILLO -> Bolsillo.abrir(p);
            default -> {
            }
        }
    }

    // --- Sobremarcha -------------------------------------------------------

    /** Refuerzo temporal, seguido de un enfriamiento. */
    static void sobremarcha(ServerPlayer p) {
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.SOBREMARCHA);
        if (m == null)
            return;

        long falta = Temporales.falta(p, "sobremarcha");
        if (falta > 0) {
            AvisoError.enviar(p, Component.translatable("mensaje.celestech.implante.enfriando",
                    (falta + 19) / 20));
            sonar(p, ModSonidos.IMPLANTE_ERROR, 0.6f);
            return;
        }
        // A missing "_uso" parameter means a cost of 0.
        if (!EnergiaCuerpo.gastar(p, m.params().getOrDefault("_uso", 0d))) {
            AvisoError.enviar(p, Component.translatable("mensaje.celestech.implante.sin_energia"));
            sonar(p, ModSonidos.IMPLANTE_SIN_ENERGIA, 0.7f);
            return;
        }

        int duracion = (int) Math.round(m.param("sobremarcha") * 20);
        Temporales.aplicar(p, "sobremarcha", duracion, Temporales.refuerzo(0.6, 0.5));
        // El enfriamiento cuenta desde que empieza el refuerzo, así que incluye su duración.
        int cd = duracion + (int) Math.round(m.params().getOrDefault("_enfriamiento", 60d) * 20);
        Temporales.enfriar(p, "sobremarcha", cd);
        sonar(p, ModSonidos.IMPLANTE_SOBREMARCHA, 0.8f);
        p.displayClientMessage(Component.translatable("mensaje.celestech.implante.sobremarcha"), true);
    }

    // --- Saltos --------------------------------------------------------------

    /** Doble salto: uno por vuelo, solo en el aire; fija una velocidad vertical hacia
     *  arriba y anula la distancia de caída. */
    static void saltoDoble(ServerPlayer p) {
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.IMPULSO);
        if (m == null || m.param("salto_doble") <= 0)
            return;
        // En suelo, en líquido, volando o montado no hay doble salto.
        if (p.onGround() || p.isInWater() || p.isInLava() || p.getAbilities().flying || p.isFallFlying()
                || p.isPassenger())
            return;
        // One double jump per airtime; the tick handler clears the mark once the player is on the
        // ground.
        if (SALTO_GASTADO.contains(p.getUUID()))
            return;
        if (!EnergiaCuerpo.gastar(p, m.params().getOrDefault("_uso", 0d)))
            return;

        // The jump is marked as spent only after energy was paid, so a failed payment leaves it
        // available.
        SALTO_GASTADO.add(p.getUUID());
        Vec3 v = p.getDeltaMovement();
        // Level 1 gives 0.60 upward velocity, level 3 gives 0.70; horizontal speed is kept.
        p.setDeltaMovement(v.x, 0.55 + 0.05 * m.nivel(), v.z);
        // Without hurtMarked the server-side velocity change is not sent to the client, which
        // controls its own movement.
        p.hurtMarked = true;
        // Resetting fall distance keeps the jump from counting the earlier fall toward fall
        // damage.
        p.fallDistance = 0;
        efectoImpulso(p, 0.3);
        sonar(p, ModSonidos.IMPLANTE_SALTO, 0.7f);
    }

    /** Impulso: empuje horizontal hacia donde miras, conservando la velocidad vertical
     *  si sube. Enfriamiento de 2 s. */
    static void impulso(ServerPlayer p) {
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.IMPULSO);
        if (m == null || m.param("impulso") <= 0 || Temporales.falta(p, "impulso") > 0)
            return;

        if (!EnergiaCuerpo.gastar(p, m.params().getOrDefault("_uso", 0d))) {
            sonar(p, ModSonidos.IMPLANTE_SIN_ENERGIA, 0.7f);
            return;
        }

        // Only the horizontal part of the look direction is used, so looking up does not launch
        // the player upward.
        Vec3 mira = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z);
        // Energy is already spent at this point even when no push is applied.
        if (mira.lengthSqr() < 1e-6)
            return; // mirando recto arriba o abajo: no hay dirección horizontal
        // Example: impulso 2 gives 0.9 + 0.70 = 1.6 blocks per tick.
        double fuerza = 0.9 + 0.35 * m.param("impulso");
        Vec3 d = mira.normalize().scale(fuerza);
        Vec3 v = p.getDeltaMovement();
        // On the ground a minimum lift of 0.15 gets the player off the floor; in the air rising
        // speed is kept and falling speed is cut to 0.
        p.setDeltaMovement(d.x, Math.max(v.y, p.onGround() ? 0.15 : 0.0), d.z);
        p.hurtMarked = true;
        // 40 ticks is the 2 s cooldown.
        Temporales.enfriar(p, "impulso", 40);
        efectoImpulso(p, 0.5);
        sonar(p, ModSonidos.IMPLANTE_IMPULSO, 0.8f);
    }

    private static void efectoImpulso(ServerPlayer p, double fuerza) {
        if (p.level() instanceof ServerLevel nivel)
            nivel.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(), p.getZ(), 8, 0.2, 0.05, 0.2, fuerza * 0.1);
    }

    /** El doble salto se recarga al tocar suelo. */
    @SubscribeEvent
    static void tick(PlayerTickEvent.Post e) {
        // Runs every tick for every player, so the refill happens as soon as any ground contact
        // occurs.
        if (e.getEntity() instanceof ServerPlayer p && p.onGround())
            SALTO_GASTADO.remove(p.getUUID());
    }
}
