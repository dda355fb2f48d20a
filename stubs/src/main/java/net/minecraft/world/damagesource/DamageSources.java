// Stand-in for Minecraft's DamageSources (the game cannot be had here): builds damage sources of the vanilla types.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> tipos = new HashMap<>();

    public DamageSources(RegistryAccess registries) {}

    public DamageSources() {}

    /**
     * Holders are built and cached per key, with the path camel-cased as the message id; the game
     * reads types from registry data, where player_attack's id is player.
     */
    private Holder<DamageType> tipo(ResourceKey<DamageType> k) {
        return tipos.computeIfAbsent(k, x -> Holder.direct(new DamageType(x.location().getPath().equals("out_of_world") ? "outOfWorld" : camel(x.location().getPath()),
                x == DamageTypes.FALL || x == DamageTypes.GENERIC_KILL ? 0f : 0.1f)));
    }

    private static String camel(String s) {
        StringBuilder b = new StringBuilder();
        boolean subir = false;
        for (char c : s.toCharArray()) {
            if (c == '_') subir = true;
            else { b.append(subir ? Character.toUpperCase(c) : c); subir = false; }
        }
        return b.toString();
    }

    public DamageSource source(ResourceKey<DamageType> k) { return new DamageSource(tipo(k), k, null, null, null); }
    public DamageSource source(ResourceKey<DamageType> k, @Nullable Entity e) { return new DamageSource(tipo(k), k, e, e, null); }
    public DamageSource source(ResourceKey<DamageType> k, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(tipo(k), k, direct, causing, null);
    }

    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player p) { return source(DamageTypes.PLAYER_ATTACK, p); }
    public DamageSource mobProjectile(Entity proyectil, @Nullable LivingEntity dueno) { return source(DamageTypes.MOB_PROJECTILE, proyectil, dueno); }
    public DamageSource thorns(Entity e) { return source(DamageTypes.THORNS, e); }
    /**
     * The player variant needs a Player as causer here; the game picks it whenever both entities
     * are given.
     */
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
