// Stand-in for Minecraft's Player (the game cannot be had here): inventory, menus, abilities, food, experience and item pick-up.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    public int experienceLevel, totalExperience;
    public float experienceProgress;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        setUUID(profile.getId());
        this.gameProfile = profile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0).add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.SUBMERGED_MINING_SPEED).add(Attributes.SNEAKING_SPEED).add(Attributes.MINING_EFFICIENCY)
                .add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();
    @Override public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean isLocalPlayer() { return false; }
    @Override public boolean isControlledByLocalInstance() { return isLocalPlayer(); }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    /**
     * Returns the bare name; Minecraft adds team formatting and hover and click events.
     */
    @Override public Component getDisplayName() { return getName(); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    @Override public SoundSource getSoundSource() { return SoundSource.PLAYERS; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double r = blockInteractionRange() + extra;
        return getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) < r * r;
    }
    public boolean hasContainerOpen() { return containerMenu != inventoryMenu; }

    // ─── mensajes y menús (el servidor los manda; aquí no hay a quién) ───
    public void displayClientMessage(Component mensaje, boolean barra) {}
    public void sendSystemMessage(Component mensaje) {}
    public void playNotifySound(SoundEvent sonido, SoundSource fuente, float volumen, float tono) {}
    public OptionalInt openMenu(@Nullable MenuProvider proveedor) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }
    /**
     * Does nothing here; on the server Minecraft broadcasts the pick-up animation to nearby
     * clients.
     */
    public void take(Entity e, int cantidad) {}

    // ─── equipo desde el inventario ───
    @Override
    public ItemStack getItemBySlot(EquipmentSlot s) {
        return switch (s) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(s.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot s, ItemStack pila) {
        // No equip sound or other equip handling runs, unlike Minecraft.
        switch (s) {
            case MAINHAND -> inventory.setItem(inventory.selected, pila);
            case OFFHAND -> inventory.offhand.set(0, pila);
            case BODY -> {}
            default -> inventory.armor.set(s.getIndex(), pila);
        }
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    // ─── objetos ───
    public boolean addItem(ItemStack pila) { return inventory.add(pila); }

    @Nullable public ItemEntity drop(ItemStack pila, boolean traza) { return drop(pila, false, traza); }

    /** Tira la pila desde los ojos: hacia delante o, {@code alrededor}, en cualquier dirección. */
    @Nullable
    public ItemEntity drop(ItemStack pila, boolean alrededor, boolean traza) {
        if (pila.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), pila.copyAndClear());
        e.setPickUpDelay(40);
        if (traza) e.setThrower(this);
        if (alrededor) {
            double f = random.nextDouble() * 0.5, a = random.nextDouble() * Math.PI * 2;
            e.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            // Throws straight along the look direction; Minecraft adds a small random spread to
            // this motion.
            e.setDeltaMovement(getLookAngle().scale(0.3).add(0, 0.1, 0));
        }
        if (!level().isClientSide) level().addFreshEntity(e);
        return e;
    }

    public boolean hasCorrectToolForDrops(BlockState estado) {
        return !estado.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(estado);
    }

    public float getDestroySpeed(BlockState estado) { return getDigSpeed(estado, null); }

    /** Velocidad de picar (herramienta, atributos) ajustada por PlayerEvent.BreakSpeed. */
    public float getDigSpeed(BlockState estado, @Nullable BlockPos pos) {
        float f = inventory.getSelected().getDestroySpeed(estado);
        // Haste and Mining Fatigue are not applied here, while Minecraft scales the speed by them
        // before the attribute multipliers.
        if (f > 1f) f += (float) getAttributeValue(Attributes.MINING_EFFICIENCY);
        f *= (float) getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        if (isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) f *= (float) getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
        if (!onGround()) f /= 5f;
        PlayerEvent.BreakSpeed e = new PlayerEvent.BreakSpeed(this, estado, f, pos);
        return NeoForge.EVENT_BUS.post(e).isCanceled() ? -1f : e.getNewSpeed();
    }

    // ─── comida y experiencia ───
    public void causeFoodExhaustion(float f) {
        if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(f);
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int xp) {
        PlayerXpEvent.XpChange e = new PlayerXpEvent.XpChange(this, xp);
        if (NeoForge.EVENT_BUS.post(e).isCanceled()) return;
        xp = e.getAmount();
        experienceProgress += (float) xp / getXpNeededForNextLevel();
        totalExperience = Math.max(0, Math.min(Integer.MAX_VALUE, totalExperience + xp));
        while (experienceProgress < 0f) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1f + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0f;
            }
        }
        while (experienceProgress >= 1f) {
            experienceProgress = (experienceProgress - 1f) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int n) {
        // Resets progress and total whenever the level ends at 0, even from 1 to 0; Minecraft
        // resets them only when the level would fall below 0.
        experienceLevel = Math.max(0, experienceLevel + n);
        if (experienceLevel == 0) {
            experienceProgress = 0f;
            totalExperience = 0;
        }
    }

    // ─── daño ───
    @Override
    public boolean isInvulnerableTo(DamageSource fuente) {
        return super.isInvulnerableTo(fuente) || abilities.invulnerable && !fuente.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource fuente, float cantidad) {
        if (isInvulnerableTo(fuente)) return false;
        if (fuente.getFoodExhaustion() > 0) causeFoodExhaustion(fuente.getFoodExhaustion());
        // Damage from sources that scale with difficulty is not adjusted here, and exhaustion is
        // added before the hit is resolved, while Minecraft adds it only when damage is actually
        // dealt.
        return super.hurt(fuente, cantidad);
    }

    /** Golpe cuerpo a cuerpo: daño de ATTACK_DAMAGE, crítico decidido por CriticalHitEvent. */
    public void attack(Entity objetivo) {
        if (!objetivo.isAttackable()) return;
        // Deals the full attribute damage with no attack-cooldown scaling, enchantment bonus,
        // knockback or sweep, and the critical check lacks Minecraft's charged-attack condition.
        float dano = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean critico = fallDistance > 0f && !onGround() && !onClimbable() && !isInWater()
                && !hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS) && !isPassenger()
                && objetivo instanceof LivingEntity && !isSprinting();
        var e = new net.neoforged.neoforge.event.entity.player.CriticalHitEvent(this, objetivo, critico ? 1.5f : 1f, critico);
        NeoForge.EVENT_BUS.post(e);
        if (e.isCriticalHit()) dano *= e.getDamageMultiplier();
        if (objetivo.hurt(damageSources().playerAttack(this), dano)) setLastHurtMob(objetivo);
        causeFoodExhaustion(0.1f);
    }

    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        causeFoodExhaustion(isSprinting() ? 0.2f : 0.05f);
    }

    // ─── ciclo ───
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        noPhysics = isSpectator();
        super.tick();
        if (!level().isClientSide && containerMenu != null && !containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
        cooldowns.tick();
        if (!level().isClientSide) foodData.tick(this);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public void aiStep() {
        inventory.tick();
        super.aiStep();
        if (getHealth() > 0f && !isSpectator() && !level().isClientSide) {
            // Only item entities are touched; Minecraft touches every nearby entity, so experience
            // orbs and arrows are picked up too.
            for (ItemEntity e : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0), ItemEntity::isAlive)) {
                e.playerTouch(this);
            }
        }
    }

    // ─── guardado ───
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }
}
