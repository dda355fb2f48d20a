// Stand-in for Minecraft's Mob (the game cannot be had here): goals, navigation, move control, target and persistence.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected int xpReward;
    public int ambientSoundTime;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {}

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    @Nullable public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity t) { target = t; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean removeWhenFarAway(double distancia) { return true; }
    public int getMaxHeadXRot() { return 40; }
    public int getHeadRotSpeed() { return 10; }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance dificultad, MobSpawnType razon,
                                        @Nullable SpawnGroupData datos) {
        // This stub returns the group data unchanged, while the game's Mob also adds a random
        // follow-range bonus and may make the mob left-handed.
        return datos;
    }

    /** Clic derecho de un jugador: primero la interacción del mob. */
    @Override
    public final InteractionResult interact(Player jugador, InteractionHand mano) {
        // Unlike the game's Mob, which handles leashes, name tags and spawn eggs before calling
        // mobInteract, this stub only refuses dead mobs and then calls mobInteract.
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(jugador, mano);
    }

    protected InteractionResult mobInteract(Player jugador, InteractionHand mano) { return InteractionResult.PASS; }

    @Nullable protected SoundEvent getAmbientSound() { return null; }

    public void playAmbientSound() {
        SoundEvent s = getAmbientSound();
        // Volume and pitch are fixed at 1 here, while the game plays the sound through makeSound
        // with the mob's sound volume and a randomized voice pitch.
        if (s != null) level().playSound(null, getX(), getY(), getZ(), s, getSoundSource(), 1f, 1f);
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            playAmbientSound();
        }
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide && !isDeadOrDying()) serverAiStep();
        super.aiStep();
    }

    /**
     * Unlike the game, this stub ticks no sensing and no jump control.
     */
    protected void serverAiStep() {
        if ((tickCount + getId()) % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
    }

    protected void customServerAiStep() {}

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
    }
}
