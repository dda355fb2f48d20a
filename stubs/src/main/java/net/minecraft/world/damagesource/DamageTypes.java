// Stand-in for Minecraft's DamageTypes (the game cannot be had here): the vanilla damage type keys and the vanilla tags they carry.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Tag membership here is the fixed ETIQUETAS map, listing only some vanilla types per tag; the
 * game loads damage type tags from data, so packs can change them.
 */
public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");

    /** Etiquetas vanilla (damage_type tags) de cada tipo, por ruta. */
    Map<String, Set<String>> ETIQUETAS = Map.of(
            "is_fire", Set.of("in_fire", "on_fire", "lava", "hot_floor"),
            "is_explosion", Set.of("explosion", "player_explosion"),
            "is_projectile", Set.of("arrow", "mob_projectile"),
            "is_fall", Set.of("fall"),
            "is_drowning", Set.of("drown"),
            "is_freezing", Set.of("freeze"),
            "is_lightning", Set.of("lightning_bolt"),
            "bypasses_armor", Set.of("on_fire", "in_wall", "drown", "starve", "fall", "out_of_world", "generic", "magic", "wither", "freeze", "generic_kill"),
            "bypasses_invulnerability", Set.of("out_of_world", "generic_kill"),
            "no_knockback", Set.of("in_fire", "on_fire", "lava", "hot_floor", "in_wall", "drown", "starve", "fall", "out_of_world", "generic", "magic", "wither", "freeze", "thorns", "generic_kill"));

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
    }
}
