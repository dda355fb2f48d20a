/*
 * Applies the effects of installed implants to players by reacting to NeoForge game events. Most
 * handlers read an effect strength with UtilImplantes.param and act only when it is positive. Many
 * look up the active Mejora of the matching FamiliaImplante and pay its "_uso" cost through
 * EnergiaCuerpo.gastar, and only apply the effect when that call returns true. Jumping, falling
 * and mining instead charge through EnergiaCuerpo.cobrar without gating anything. The per-tick
 * handler keeps the CANSANCIO exhaustion baseline per player, and the logout handler discards it
 * along with the state kept by Activos, Temporales and Bolsillo.
 */
package com.velnevex.celestech.implantes;

import com.velnevex.celestech.registro.ModSonidos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Efectos de los implantes que dependen de eventos. Cada uno cobra su energía con
 * {@code EnergiaCuerpo.gastar} o {@code EnergiaCuerpo.cobrar}; los jugadores sin implantes
 * se saltan ({@link UtilImplantes#sinImplantes}).
 */
@EventBusSubscriber(modid = "celestech")
public final class EventosCuerpo {

    /**
     * The constructor is private, so the class only holds static handlers.
     */
    private EventosCuerpo() {
    }

    /**
     * Exhaustion level each player had at the end of their previous tick, after any reduction. An
     * entry exists only while the "hambre" effect is active; it is removed when that effect is
     * off, when the player has no implants, and on logout.
     */
    private static final Map<UUID, Float> CANSANCIO = new HashMap<>();

    // ---- cada tick --------------------------------------------------------------------

    @SubscribeEvent
    static void tick(PlayerTickEvent.Post e) {
        // The post-tick event also fires on the client; only server players are handled.
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Runs before the implant check, so temporary boosts still expire for a player who has
        // removed every implant.
        Temporales.caducar(p); // expirar refuerzos temporales
        if (UtilImplantes.sinImplantes(p)) {
            // Dropping the baseline means that when hunger reduction resumes, its first tick only
            // records a value and scales nothing.
            CANSANCIO.remove(p.getUUID());
            return;
        }
        long t = p.level().getGameTime();

        // Hambre: reduce en un porcentaje el cansancio ganado desde el tick anterior.
        double hambre = UtilImplantes.param(p, "hambre");
        if (hambre > 0) {
            FoodData fd = p.getFoodData();
            float ex = fd.getExhaustionLevel();
            Float antes = CANSANCIO.get(p.getUUID());
            // Only the gain since last tick is scaled: antes=2.0, ex=3.0, hambre=25 gives 2.0 +
            // 1.0 × 0.75 = 2.75. When exhaustion dropped, or on the first tick with no baseline,
            // the raw value is just recorded.
            if (antes != null && ex > antes) {
                ex = antes + (ex - antes) * (float) (1.0 - hambre / 100.0);
                fd.setExhaustion(ex);
            }
            // Storing the possibly reduced value keeps the next tick's gain measured from what
            // FoodData actually holds.
            CANSANCIO.put(p.getUUID(), ex);
        } else {
            CANSANCIO.remove(p.getUUID());
        }

        // Respira bajo el agua: el aire no se agota.
        if (UtilImplantes.param(p, "respira_agua") > 0 && p.isEyeInFluid(FluidTags.WATER)) {
            p.setAirSupply(p.getMaxAirSupply());
        }

        // Nanomedicina: cada 4 s, si la salud no está al máximo, cura y cobra.
        double cura = UtilImplantes.param(p, "cura");
        // The period uses absolute game time, so the first heal can come up to 80 ticks after the
        // condition starts. The cost scales with the heal: _uso=2 and cura=3 charge 6. Without an
        // active Mejora the cost is 0.
        if (cura > 0 && t % 80 == 0 && p.getHealth() < p.getMaxHealth()) {
            Mejora m = UtilImplantes.activa(p, FamiliaImplante.NANOMEDICINA);
            double coste = m == null ? 0 : m.params().getOrDefault("_uso", 0.0) * cura;
            if (EnergiaCuerpo.gastar(p, coste)) {
                p.heal((float) cura);
                Activos.sonar(p, ModSonidos.IMPLANTE_NANOMEDICINA, 0.45f);
            }
        }

        // Manos magnéticas: cada 2 ticks atrae los objetos cercanos y cobra por cada uno.
        double radio = UtilImplantes.param(p, "atrae");
        if (radio > 0 && t % 2 == 0) {
            atraer(p, radio, UtilImplantes.param(p, "inventario_directo") > 0);
        }

        // Agachado y quieto → invisible.
        if (UtilImplantes.param(p, "invisible_quieto") > 0
                && p.isCrouching() && p.getDeltaMovement().horizontalDistanceSqr() < 0.0001) {
            // Lasts 6 ticks with no particles or icon and is renewed every qualifying tick, so it
            // lapses shortly after the player moves or stands. Only horizontal speed under 0.01
            // blocks per tick counts; vertical motion is ignored.
            p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 6, 0, true, false, false));
        }

        // Adrenalina: si la salud cae bajo el umbral, aplica un refuerzo durante 6 s con
        // enfriamiento de 30 s. Se comprueba cada 10 ticks.
        double adrenalina = UtilImplantes.param(p, "adrenalina");
        // Triggers below a health fraction: with _umbral=30, 5 of 20 health (0.25) is below 0.3. A
        // zero result from Temporales.falta is taken as the cooldown being over.
        if (adrenalina > 0 && t % 10 == 0
                && p.getHealth() / p.getMaxHealth() < UtilImplantes.param(p, "_umbral") / 100.0
                && Temporales.falta(p, "adrenalina") == 0) {
            Mejora m = UtilImplantes.activa(p, FamiliaImplante.ADRENALINA);
            if (EnergiaCuerpo.gastar(p, m == null ? 0 : m.params().getOrDefault("_uso", 0.0))) {
                // The boost lasts 120 ticks and gets the same fraction twice (adrenalina=40 gives
                // 0.4, 0.4). The 600-tick cooldown is set only after energy is paid; if payment
                // fails, the check simply repeats 10 ticks later.
                Temporales.aplicar(p, "adrenalina", 6 * 20,
                        Temporales.refuerzo(adrenalina / 100.0, adrenalina / 100.0));
                Activos.sonar(p, ModSonidos.IMPLANTE_ADRENALINA, 0.8f);
                Temporales.enfriar(p, "adrenalina", 30 * 20);
                p.displayClientMessage(Component.translatable("mensaje.celestech.implante.adrenalina"), true);
            }
        }
    }

    /**
     * Scans a box grown by radio on every side of the player's bounding box, skipping dead items
     * and items still under pickup delay. Distances are measured to the player's mid-height, and
     * the cost is charged per item.
     */
    private static void atraer(ServerPlayer p, double radio, boolean alInventario) {
        AABB caja = p.getBoundingBox().inflate(radio);
        List<ItemEntity> items = p.level().getEntitiesOfClass(ItemEntity.class, caja,
                i -> i.isAlive() && !i.hasPickUpDelay());
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.MANOS_MAGNETICAS);
        double coste = m == null ? 0 : m.params().getOrDefault("_uso", 0.0);
        for (ItemEntity i : items) {
            Vec3 hacia = p.position().add(0, p.getBbHeight() / 2f, 0).subtract(i.position());
            double d = hacia.length();
            // An item at the exact target point is skipped, since a zero vector cannot be
            // normalized.
            if (d < 0.001) {
                continue;
            }
            // Inventory.add shrinks the given stack by what fit. The entity is discarded only when
            // everything fit; any remainder stays on the ground.
            if (alInventario && d < 1.5) {
                // Junto al jugador: la pila va directa al inventario.
                if (!EnergiaCuerpo.gastar(p, coste)) {
                    // Returning ends the whole scan, so later items in the list are neither
                    // collected nor pulled this tick.
                    return; // sin energía se deja de recoger
                }
                ItemStack pila = i.getItem();
                p.getInventory().add(pila);
                if (pila.isEmpty()) {
                    i.discard();
                }
            } else if (d > 1.0 && EnergiaCuerpo.gastar(p, coste * 0.05)) {
                // Tira del objeto hacia el jugador con un cobro pequeño.
                i.setDeltaMovement(i.getDeltaMovement().scale(0.5).add(hacia.normalize().scale(0.25)));
            }
        }
    }

    @SubscribeEvent
    static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        // Clears every piece of per-player state kept by this handler and its helpers, so nothing
        // carries over to the next login.
        if (e.getEntity() instanceof ServerPlayer p) {
            CANSANCIO.remove(p.getUUID());
            Activos.olvidar(p.getUUID());
            Temporales.olvidar(p); // sus refuerzos y enfriamientos se descartan
            Bolsillo.olvidar(p.getUUID());
        }
    }

    // ---- experiencia ------------------------------------------------------------------

    /** Aprendizaje: la XP ganada rinde más. */
    @SubscribeEvent
    static void experiencia(PlayerXpEvent.XpChange e) {
        // Only gains are boosted; negative amounts, such as XP being spent, pass through
        // unchanged.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getAmount() <= 0) {
            return;
        }
        double xp = UtilImplantes.param(p, "xp");
        if (xp <= 0) {
            return;
        }
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.APRENDIZAJE);
        if (EnergiaCuerpo.gastar(p, m == null ? 0 : m.params().getOrDefault("_uso", 0.0))) {
            // 10 XP with xp=25 becomes 12.5, which rounds to 13.
            e.setAmount((int) Math.round(e.getAmount() * (1 + xp / 100.0)));
        }
    }

    // ---- usar (comida y objetos) ------------------------------------------------------

    @SubscribeEvent
    static void usar(LivingEntityUseItemEvent.Start e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        double r = UtilImplantes.param(p, "uso_rapido");
        if (r > 0) {
            // No energy is charged here. Use time shrinks by r percent: 32 ticks with r=50 gives
            // 16. The floor of 1 keeps r≥100 from producing a zero or negative duration.
            e.setDuration(Math.max(1, (int) Math.round(e.getDuration() * (1 - r / 100.0))));
        }
    }

    // ---- combate ----------------------------------------------------------------------

    /** Golpe certero: probabilidad de crítico. */
    @SubscribeEvent
    static void critico(CriticalHitEvent e) {
        Player p = e.getEntity();
        double prob = UtilImplantes.param(p, "critico");
        // Hits that are already critical return early, so vanilla crits never spend energy. With
        // prob=20, a roll in 0–100 must fall below 20.
        if (prob <= 0 || e.isCriticalHit()) {
            return;
        }
        if (p.getRandom().nextDouble() * 100 >= prob) {
            return;
        }
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.GOLPE_CERTERO);
        if (!EnergiaCuerpo.gastar(p, m == null ? 0 : m.params().getOrDefault("_uso", 0.0))) {
            return;
        }
        e.setCriticalHit(true);
        // Keeps any multiplier above 1.5 already set by another handler.
        e.setDamageMultiplier(Math.max(e.getDamageMultiplier(), 1.5f));
    }

    // ---- movimiento -------------------------------------------------------------------

    /** Muelles hidráulicos: cada salto cobra energía. */
    @SubscribeEvent
    static void saltar(LivingEvent.LivingJumpEvent e) {
        // The jump event fires for every living entity, hence the player filter. The charge's
        // result is ignored, so the jump is never blocked.
        if (!(e.getEntity() instanceof ServerPlayer p) || UtilImplantes.sinImplantes(p)) {
            return;
        }
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.MUELLES);
        if (m != null) {
            EnergiaCuerpo.cobrar(p, m.param("_uso"));
        }
    }

    /** Amortiguadores: cobran las caídas de más de 3 bloques. */
    @SubscribeEvent
    static void caer(LivingFallEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || UtilImplantes.sinImplantes(p)) {
            return;
        }
        // Only falls over 3 blocks are charged; the fall and its damage are not modified here.
        if (e.getDistance() <= 3) {
            return;
        }
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.AMORTIGUADORES);
        if (m != null) {
            EnergiaCuerpo.cobrar(p, m.param("_uso"));
        }
    }

    // ---- minar ------------------------------------------------------------------------

    /** Servos de brazo: el esfuerzo de picar se descuenta a la batería. */
    @SubscribeEvent
    static void picar(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p) || UtilImplantes.sinImplantes(p)) {
            return;
        }
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.SERVOS_BRAZO);
        if (m != null) {
            // The cost scales with block hardness, with a floor of 0.5: _uso=1 costs 1.5 on stone.
            // Instant-break or negative-hardness blocks still cost 0.5.
            EnergiaCuerpo.cobrar(p, m.param("_uso")
                    * Math.max(0.5, e.getState().getDestroySpeed(e.getLevel(), e.getPos())));
        }
    }

    // ---- daño (entrada): salida y blindaje --------------------------------------------

    @SubscribeEvent
    static void dano(LivingIncomingDamageEvent e) {
        // Fires for every living victim; the attacker branch and the victim branch can both apply
        // to the same hit.
        LivingEntity victima = e.getEntity();
        DamageSource fuente = e.getSource();

        // Salida: lo que HACE quien lleva implantes.
        if (fuente.getEntity() instanceof ServerPlayer atacante
                && fuente.getDirectEntity() == atacante && !UtilImplantes.sinImplantes(atacante)) {
            double golpe = UtilImplantes.param(atacante, "dano_golpe");
            if (golpe > 0) {
                Mejora m = UtilImplantes.activa(atacante, FamiliaImplante.GOLPE_CERTERO);
                // Pays half the GOLPE_CERTERO cost, the same family that the critical-hit handler
                // charges in full. Multipliers compound: 10 damage with golpe=20 and muertos=50
                // becomes 10 × 1.2 × 1.5 = 18.
                if (EnergiaCuerpo.gastar(atacante, m == null ? 0 : m.params().getOrDefault("_uso", 0.0) * 0.5)) {
                    e.setAmount(e.getAmount() * (float) (1 + golpe / 100.0));
                }
            }
            double muertos = UtilImplantes.param(atacante, "contra_muertos");
            if (muertos > 0 && (victima.getType().is(EntityTypeTags.UNDEAD)
                    || victima.getType().is(EntityTypeTags.ARTHROPOD))) {
                Mejora m = UtilImplantes.activa(atacante, FamiliaImplante.ANALIZADOR_TEJIDOS);
                if (EnergiaCuerpo.gastar(atacante, m == null ? 0 : m.params().getOrDefault("_uso", 0.0))) {
                    e.setAmount(e.getAmount() * (float) (1 + muertos / 100.0));
                }
            }
            double fuego = UtilImplantes.param(atacante, "fuego");
            if (fuego > 0) {
                Mejora m = UtilImplantes.activa(atacante, FamiliaImplante.FILO_TERMICO);
                if (EnergiaCuerpo.gastar(atacante, m == null ? 0 : m.params().getOrDefault("_uso", 0.0))) {
                    // The "fuego" value is used directly as seconds of burning.
                    victima.igniteForSeconds((float) fuego);
                }
            }
        }

        // Entrada: lo que RECIBE.
        if (!(victima instanceof ServerPlayer p) || UtilImplantes.sinImplantes(p)) {
            return;
        }

        // Explosion reduction runs before the fire check, and its reduced amount is what the
        // reflection below is based on.
        if (fuente.is(DamageTypeTags.IS_EXPLOSION)) {
            double r = UtilImplantes.param(p, "dano_explosion");
            if (r > 0) {
                Mejora m = UtilImplantes.activa(p, FamiliaImplante.BLINDAJE_ANTIEXPLOSION);
                if (EnergiaCuerpo.gastar(p, m == null ? 0 : m.params().getOrDefault("_uso", 0.0))) {
                    e.setAmount(e.getAmount() * (float) (1 - r / 100.0));
                }
            }
        }

        // Fire immunity costs no energy. Returning here also skips reflection for fire hits.
        if (fuente.is(DamageTypeTags.IS_FIRE) && UtilImplantes.param(p, "inmune_fuego") > 0) {
            e.setCanceled(true);
            p.clearFire();
            return;
        }

        double devuelve = UtilImplantes.param(p, "devuelve");
        // Thorns damage is never reflected, so reflected hits do not bounce back. The excluded
        // attacker is the player themselves.
        if (devuelve > 0 && !fuente.is(DamageTypes.THORNS)
                && fuente.getDirectEntity() instanceof LivingEntity atacante && atacante != p) {
            Mejora m = UtilImplantes.activa(p, FamiliaImplante.DESCARGA_REACTIVA);
            if (EnergiaCuerpo.gastar(p, m == null ? 0 : m.params().getOrDefault("_uso", 0.0))) {
                // The reflected share comes from the amount after any reduction: 8 damage with
                // devuelve=25 sends 2 back. Because the direct entity must be living, projectile
                // hits are not reflected.
                atacante.hurt(p.damageSources().thorns(p), e.getAmount() * (float) (devuelve / 100.0));
                Activos.sonar(p, ModSonidos.IMPLANTE_DESCARGA, 0.8f);
            }
        }
    }

    // ---- efectos ----------------------------------------------------------------------

    @SubscribeEvent
    static void efecto(MobEffectEvent.Applicable e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || UtilImplantes.sinImplantes(p)) {
            return;
        }
        MobEffect efecto = e.getEffectInstance().getEffect().value();
        // Beneficial and neutral effects are never blocked or charged.
        if (efecto.getCategory() != MobEffectCategory.HARMFUL) {
            return;
        }
        // Parameters here are read from the SISTEMA_INMUNE Mejora itself rather than through
        // UtilImplantes.param.
        Mejora m = UtilImplantes.activa(p, FamiliaImplante.SISTEMA_INMUNE);
        if (m == null) {
            return;
        }
        boolean inmune = (m.param("inmune_veneno") > 0)
                && (e.getEffectInstance().getEffect().is(MobEffects.POISON)
                        || e.getEffectInstance().getEffect().is(MobEffects.HUNGER));
        // Poison and hunger are always blocked when inmune_veneno is positive. Other harmful
        // effects are blocked with efectos_malos percent chance, and that roll is skipped once
        // inmune is true. Energy is charged only when an effect is actually blocked.
        if ((inmune || p.getRandom().nextDouble() * 100 < m.param("efectos_malos"))
                && EnergiaCuerpo.gastar(p, (Double) m.params().getOrDefault("_uso", 0.0))) {
            e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    // ---- detección --------------------------------------------------------------------

    @SubscribeEvent
    static void visibilidad(LivingEvent.LivingVisibilityEvent e) {
        // Checks Player rather than ServerPlayer, so this also runs on the client.
        if (!(e.getEntity() instanceof Player p) || UtilImplantes.sinImplantes(p)) {
            return;
        }
        double det = UtilImplantes.param(p, "deteccion");
        if (det > 0) {
            // Lowers how far mobs notice the player: det=60 gives 0.4, and det≥100 is clamped to
            // 0.
            e.modifyVisibility(Math.max(0, 1 - det / 100.0));
        }
    }
}
