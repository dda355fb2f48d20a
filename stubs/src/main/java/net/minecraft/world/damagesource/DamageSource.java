// Stand-in for Minecraft's DamageSource (the game cannot be had here): the type of a hit and who dealt it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final ResourceKey<DamageType> key;
    @Nullable private final Entity causingEntity, directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity direct, @Nullable Entity causing, @Nullable Vec3 pos) {
        this(type, type.unwrapKey().orElse(null), direct, causing, pos);
    }
    public DamageSource(Holder<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) { this(type, direct, causing, null); }
    public DamageSource(Holder<DamageType> type, Vec3 pos) { this(type, null, null, pos); }
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    DamageSource(Holder<DamageType> type, @Nullable ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing, @Nullable Vec3 pos) {
        this.type = type;
        this.key = key;
        this.directEntity = direct;
        this.causingEntity = causing;
        this.damageSourcePosition = pos;
    }

    public boolean isDirect() { return causingEntity == directEntity; }
    @Nullable public Entity getDirectEntity() { return directEntity; }
    @Nullable public Entity getEntity() { return causingEntity; }
    public String getMsgId() { return type.value().msgId(); }
    public float getFoodExhaustion() { return type.value().exhaustion(); }
    public DamageType type() { return type.value(); }
    public Holder<DamageType> typeHolder() { return type; }
    public boolean is(ResourceKey<DamageType> k) { return k.equals(key); }

    /**
     * Tags come from the fixed DamageTypes.ETIQUETAS table, only for the minecraft namespace and
     * only for a source with a key; the game reads tag contents from loaded data.
     */
    public boolean is(TagKey<DamageType> tag) {
        var tipos = DamageTypes.ETIQUETAS.get(tag.location().getPath());
        return key != null && tipos != null && "minecraft".equals(tag.location().getNamespace())
                && tipos.contains(key.location().getPath());
    }

    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }

    @Nullable public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    /**
     * Without an entity this never falls back to the victim's kill credit, as the game does.
     */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String base = "death.attack." + getMsgId();
        Entity e = causingEntity != null ? causingEntity : directEntity;
        return e != null ? Component.translatable(base + ".player", victim.getDisplayName(), e.getDisplayName())
                : Component.translatable(base, victim.getDisplayName());
    }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
