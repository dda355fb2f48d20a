// Stand-in for Minecraft's LivingEntity (the game cannot be had here): health, attributes, effects, equipment, damage and plain movement.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> DATA_HEALTH_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(LivingEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected boolean dead;
    public int hurtTime, hurtDuration, deathTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    private float speed;
    protected boolean jumping;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int swingTime;
    protected float lastHurt;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    @Nullable private LivingEntity lastHurtByMob, lastHurtMob;
    @Nullable protected Player lastHurtByPlayer;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        this.yHeadRot = this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE)
                .add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS).add(Attributes.BURNING_TIME)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).add(Attributes.WATER_MOVEMENT_EFFICIENCY)
                .add(Attributes.MOVEMENT_EFFICIENCY);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) { builder.define(DATA_HEALTH_ID, 1f); }

    // ─── atributos y salud ───
    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void setHealth(float h) { entityData.set(DATA_HEALTH_ID, Math.max(0f, Math.min(getMaxHealth(), h))); }
    public boolean isDeadOrDying() { return getHealth() <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0f; }
    public boolean isHurt() { return getHealth() > 0f && getHealth() < getMaxHealth(); }
    /**
     * This stub heals directly; NeoForge first posts a LivingHealEvent, which can change the
     * amount or cancel the heal.
     */
    public void heal(float cantidad) {
        if (getHealth() > 0f) setHealth(getHealth() + cantidad);
    }
    public float getSpeed() { return speed; }
    public void setSpeed(float s) { speed = s; }
    public void setZza(float v) { zza = v; }
    public void setJumping(boolean j) { jumping = j; }
    public boolean isBaby() { return false; }
    public boolean hasInfiniteMaterials() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean onClimbable() { return false; }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        return level().getFluidState(net.minecraft.core.BlockPos.containing(getX(), getEyeY(), getZ())).is(tag);
    }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float v) { yHeadRot = v; }
    public void setYBodyRot(float v) { yBodyRot = v; }

    // ─── efectos ───
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> e) { return activeEffects.containsKey(clave(e)); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> e) { return activeEffects.get(clave(e)); }

    /** Las claves son los holders registrados; un holder equivalente encuentra el suyo. */
    private Holder<MobEffect> clave(Holder<MobEffect> e) {
        if (activeEffects.containsKey(e)) return e;
        for (Holder<MobEffect> h : activeEffects.keySet()) if (h.value() == e.value()) return h;
        return e;
    }

    public final boolean addEffect(MobEffectInstance inst) { return addEffect(inst, null); }

    /**
     * The source is ignored and no MobEffectEvent.Added is posted here, unlike NeoForge.
     */
    public boolean addEffect(MobEffectInstance inst, @Nullable Entity fuente) {
        if (!canBeAffected(inst)) return false;
        MobEffectInstance vieja = activeEffects.get(clave(inst.getEffect()));
        if (vieja == null) {
            activeEffects.put(inst.getEffect(), inst);
            onEffectAdded(inst);
            return true;
        }
        if (vieja.update(inst)) {
            onEffectUpdated(vieja);
            return true;
        }
        return false;
    }

    /**
     * Only the event decides here; when it keeps its default, Minecraft also refuses some effects
     * by entity-type tag, such as poison for undead.
     */
    public boolean canBeAffected(MobEffectInstance inst) {
        MobEffectEvent.Applicable e = new MobEffectEvent.Applicable(this, inst);
        NeoForge.EVENT_BUS.post(e);
        return e.getResult() != MobEffectEvent.Applicable.Result.DO_NOT_APPLY;
    }


    /**
     * No cancellable MobEffectEvent.Remove is posted here before the effect goes, unlike NeoForge.
     */
    public boolean removeEffect(Holder<MobEffect> e) {
        MobEffectInstance vieja = activeEffects.remove(clave(e));
        if (vieja == null) return false;
        onEffectRemoved(vieja);
        return true;
    }


    protected void onEffectAdded(MobEffectInstance inst) {
        if (!level().isClientSide) {
            inst.getEffect().value().addAttributeModifiers(attributes, inst.getAmplifier());
            inst.onEffectStarted(this);
        }
    }

    protected void onEffectUpdated(MobEffectInstance inst) {
        if (!level().isClientSide) {
            inst.getEffect().value().removeAttributeModifiers(attributes);
            inst.getEffect().value().addAttributeModifiers(attributes, inst.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance inst) {
        if (!level().isClientSide) inst.getEffect().value().removeAttributeModifiers(attributes);
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = List.copyOf(activeEffects.values()).iterator();
        while (it.hasNext()) {
            MobEffectInstance i = it.next();
            // The update callback does nothing here, and no MobEffectEvent.Expired is posted
            // before removal, unlike NeoForge.
            if (!i.tick(this, () -> {}) && !level().isClientSide) {
                activeEffects.remove(i.getEffect());
                onEffectRemoved(i);
            }
        }
    }

    @Override public boolean isCurrentlyGlowing() { return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING); }
    @Override public boolean isInvisible() { return super.isInvisible() || hasEffect(MobEffects.INVISIBILITY); }

    /** Multiplicador de visibilidad ante quien mira (lo ajustan los suscriptores de LivingVisibilityEvent). */
    public double getVisibilityPercent(@Nullable Entity mira) {
        // Invisibility gives a fixed factor here; Minecraft uses 0.7 times the share of worn
        // armor, at least 0.1, and halves it for the looker's worn mob head.
        double v = isInvisible() ? 0.07 : 1.0;
        if (isShiftKeyDown()) v *= 0.8;
        LivingEvent.LivingVisibilityEvent e = new LivingEvent.LivingVisibilityEvent(this, mira, v);
        NeoForge.EVENT_BUS.post(e);
        return Math.max(0, e.getVisibilityModifier() * v);
    }

    // ─── equipo ───
    public ItemStack getItemBySlot(EquipmentSlot s) { return equipment.getOrDefault(s, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot s, ItemStack pila) { equipment.put(s, pila); }
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand mano) {
        return getItemBySlot(mano == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand mano, ItemStack pila) {
        setItemSlot(mano == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, pila);
    }
    public void swing(InteractionHand mano) { swing(mano, false); }
    /**
     * The second argument is ignored and every call restarts the swing; Minecraft restarts only
     * past half the swing and sends an animation packet.
     */
    public void swing(InteractionHand mano, boolean enviar) {
        swinging = true;
        swingTime = 0;
        swingingArm = mano;
    }

    // ─── usar objetos ───
    public void startUsingItem(InteractionHand mano) {
        ItemStack pila = getItemInHand(mano);
        if (pila.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start e = new LivingEntityUseItemEvent.Start(this, pila, pila.getUseDuration(this));
        if (NeoForge.EVENT_BUS.post(e).isCanceled() || e.getDuration() < 0) return;
        useItem = pila;
        useItemRemaining = e.getDuration();
        usedHand = mano;
    }
    public boolean isUsingItem() { return !useItem.isEmpty() && useItemRemaining > 0; }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedHand = null;
    }
    /**
     * No LivingEntityUseItemEvent Tick or Finish is posted, and the hand is not rechecked for the
     * same item, unlike NeoForge.
     */
    protected void updatingUsingItem() {
        if (useItem.isEmpty()) return;
        if (--useItemRemaining <= 0 && !level().isClientSide) {
            InteractionHand mano = getUsedItemHand();
            ItemStack resto = useItem.finishUsingItem(level(), this);
            stopUsingItem();
            setItemInHand(mano, resto);
        }
    }

    // ─── daño y muerte ───
    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(@Nullable LivingEntity e) { lastHurtByMob = e; }
    /**
     * Minecraft's method also records the tick and leaves lastHurtByMob alone; this stub sets
     * lastHurtByMob too.
     */
    public void setLastHurtByPlayer(@Nullable Player p) { lastHurtByPlayer = p; lastHurtByMob = p; }
    public void setLastHurtMob(Entity e) { if (e instanceof LivingEntity l) lastHurtMob = l; }

    @Override
    public boolean hurt(DamageSource fuente, float cantidad) {
        if (isInvulnerableTo(fuente) || level().isClientSide || isDeadOrDying()) return false;
        if (fuente.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        LivingIncomingDamageEvent ev = new LivingIncomingDamageEvent(this, fuente, cantidad);
        if (NeoForge.EVENT_BUS.post(ev).isCanceled()) return false;
        cantidad = ev.getAmount();
        if (cantidad <= 0) return false;
        boolean nuevo = true;
        if (invulnerableTime > 10 && !fuente.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (cantidad <= lastHurt) return false;
            actuallyHurt(fuente, cantidad - lastHurt);
            lastHurt = cantidad;
            nuevo = false;
        } else {
            lastHurt = cantidad;
            invulnerableTime = 20;
            actuallyHurt(fuente, cantidad);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity causa = fuente.getEntity();
        if (causa instanceof Player p) setLastHurtByPlayer(p);
        else if (causa instanceof LivingEntity l) setLastHurtByMob(l);
        if (causa instanceof LivingEntity l) l.setLastHurtMob(this);
        if (nuevo && causa != null && !fuente.is(DamageTypeTags.NO_KNOCKBACK)) {
            Vec3 desde = fuente.getSourcePosition() != null ? fuente.getSourcePosition() : causa.position();
            knockback(0.4, desde.x - getX(), desde.z - getZ());
        }
        // No totem of undying is checked before death here, unlike Minecraft.
        if (isDeadOrDying()) {
            SoundEvent s = getDeathSound();
            if (s != null) level().playSound(null, getX(), getY(), getZ(), s, getSoundSource(), 1f, 1f);
            die(fuente);
        } else if (nuevo) {
            SoundEvent s = getHurtSound(fuente);
            if (s != null) level().playSound(null, getX(), getY(), getZ(), s, getSoundSource(), 1f, 1f);
        }
        return true;
    }

    /** Armadura y resistencia, luego resta vida. */
    protected void actuallyHurt(DamageSource fuente, float cantidad) {
        if (!fuente.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armadura = getArmorValue(), dureza = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float efectiva = Math.max(armadura * 0.2f, Math.min(20f, armadura - cantidad / (2f + dureza / 4f)));
            cantidad *= 1f - efectiva / 25f;
        }
        MobEffectInstance res = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (res != null && !fuente.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            cantidad *= Math.max(0f, 1f - (res.getAmplifier() + 1) * 0.2f);
        }
        // Health drops by the full amount; Minecraft also subtracts enchantment protection and
        // absorption and wears armor down, and NeoForge posts LivingDamageEvent.
        if (cantidad > 0) setHealth(getHealth() - cantidad);
    }

    /**
     * No LivingKnockBackEvent is posted here, unlike NeoForge, so subscribers cannot change or
     * cancel knockback.
     */
    public void knockback(double fuerza, double x, double z) {
        fuerza *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (fuerza <= 0) return;
        Vec3 v = getDeltaMovement();
        double l = Math.sqrt(x * x + z * z);
        if (l < 1e-5) return;
        double kx = x / l * fuerza, kz = z / l * fuerza;
        setDeltaMovement(v.x / 2 - kx, onGround() ? Math.min(0.4, v.y / 2 + fuerza) : v.y, v.z / 2 - kz);
    }

    public void die(DamageSource fuente) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, fuente)).isCanceled()) return;
        // No loot drops, no kill is credited and the pose stays unchanged here; Minecraft does all
        // three on death.
        dead = true;
        if (!level().isClientSide) level().broadcastEntityEvent(this, (byte) 3);
    }

    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    protected void tickDeath() {
        // Minecraft broadcasts the death-smoke entity event before removing; this stub only
        // removes.
        if (++deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public boolean causeFallDamage(float distancia, float multiplicador, DamageSource fuente) {
        LivingFallEvent e = new LivingFallEvent(this, distancia, multiplicador);
        if (NeoForge.EVENT_BUS.post(e).isCanceled()) return false;
        // There is no fall-damage-immunity tag check and no landing sound here, unlike Minecraft.
        int dano = (int) Math.ceil((e.getDistance() - getAttributeValue(Attributes.SAFE_FALL_DISTANCE))
                * e.getDamageMultiplier() * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (dano <= 0) return false;
        hurt(fuente, dano);
        return true;
    }

    protected void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        // This uses raw jump strength; Minecraft also applies the block's jump factor, jump boost
        // and a sprint push.
        setDeltaMovement(v.x, Math.max(getAttributeValue(Attributes.JUMP_STRENGTH), v.y), v.z);
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    @Nullable protected SoundEvent getHurtSound(DamageSource fuente) { return null; }
    @Nullable protected SoundEvent getDeathSound() { return null; }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    // ─── ciclo ───
    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        aiStep();
        tickHeadTurn(getYRot(), 0f);
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
    }

    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        // Fire damage here follows tickCount; Minecraft times it on remaining fire ticks, and its
        // base tick also handles drowning and suffocation.
        if (isOnFire() && !level().isClientSide && tickCount % 20 == 0 && !fireImmune()
                && !hasEffect(MobEffects.FIRE_RESISTANCE)) hurt(damageSources().onFire(), 1f);
        if (isDeadOrDying() && !isRemoved()) tickDeath();
        tickEffects();
    }

    /** Gira el cuerpo hacia la cabeza; devuelve el paso de animación. */
    protected float tickHeadTurn(float yRot, float paso) {
        float d = net.minecraft.util.Mth.wrapDegrees(yRot - yBodyRot);
        yBodyRot += d * 0.3f;
        return paso;
    }

    public void aiStep() {
        if (isDeadOrDying()) { xxa = zza = 0; jumping = false; }
        // There is no jump delay here; Minecraft waits 10 ticks between ground jumps and swims
        // upward in fluids instead.
        if (jumping && onGround()) jumpFromGround();
        if (isControlledByLocalInstance()) travel(new Vec3(xxa * 0.98, yya, zza * 0.98));
    }

    /** Movimiento por el suelo/aire: entrada relativa al giro, gravedad y rozamiento. */
    public void travel(Vec3 entrada) {
        boolean suelo = onGround();
        // Every block counts as friction 0.6 here (0.6 × 0.91 = 0.546); Minecraft uses the
        // friction of the block below.
        float roce = suelo ? 0.546f : 0.91f;
        float fuerza = suelo ? getSpeed() * (0.21600002f / (0.6f * 0.6f * 0.6f)) : 0.02f;
        moveRelative(fuerza, entrada);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double y = v.y;
        if (!isNoGravity()) y -= getAttributeValue(Attributes.GRAVITY);
        setDeltaMovement(v.x * roce, y * 0.98, v.z * roce);
    }

    public void moveRelative(float fuerza, Vec3 entrada) {
        double l2 = entrada.lengthSqr();
        if (l2 < 1e-7) return;
        Vec3 e = (l2 > 1 ? entrada.normalize() : entrada).scale(fuerza);
        double s = Math.sin(Math.toRadians(getYRot())), c = Math.cos(Math.toRadians(getYRot()));
        addDeltaMovement(new Vec3(e.x * c - e.z * s, e.y, e.z * c + e.x * s));
    }

    // ─── guardado ───
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag l = new ListTag();
            for (MobEffectInstance i : activeEffects.values()) l.add(i.save());
            tag.put("active_effects", l);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes", 9) && level() != null && !level().isClientSide) attributes.load(tag.getList("attributes", 10));
        if (tag.contains("active_effects", 9)) {
            ListTag l = tag.getList("active_effects", 10);
            for (int i = 0; i < l.size(); i++) {
                MobEffectInstance m = MobEffectInstance.load(l.getCompound(i));
                if (m != null) activeEffects.put(m.getEffect(), m);
            }
        }
        if (tag.contains("Health", 99)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
