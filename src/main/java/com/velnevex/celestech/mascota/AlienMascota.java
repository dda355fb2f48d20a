/*
 * A tamable pet entity that chooses its eye expression each server tick from two countdown timers,
 * its sitting pose and its health, and publishes that choice and a random constellation to clients
 * through synced entity data. hurt and alegrarse start the timers and fire one-shot animations by
 * name; tick counts the timers down and turns them into an expression. mobInteract uses glowstone
 * dust to tame a wild pet or heal its injured owner's pet, and toggles sitting for the owner. Two
 * GeckoLib controllers split a looping body animation from the triggered one-shot animations.
 */
package com.velnevex.celestech.mascota;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Mascota alien: sigue al dueño, se sienta por orden y cambia de expresión
 * según su estado. Es un {@link TamableAnimal}: se amansa y se cura con
 * <b>polvo de glowstone</b>, tiene "Sentar" ({@link SitWhenOrderedToGoal}) y no
 * se reproduce. La constelación del cuello se elige al azar al crearla.
 *
 * <p>Modelo + animaciones GeckoLib. Sin IA de combate; huye cuando recibe daño
 * ({@code TamableAnimalPanicGoal}).</p>
 */
public class AlienMascota extends TamableAnimal implements GeoEntity {

    /** Constelaciones con arte de cuello (índice = id sincronizado). */
    public static final int CONSTELACIONES = 4;
    /** Nombre del arte por id. */
    public static final String[] NOMBRES_CONSTELACION = {"orion", "osa", "casiopea", "cruz"};

    /** Expresiones de los ojos (visibilidad por hueso; SLEEP al sentarse). */
    public enum Expresion {
        NORMAL("eyes_normal"), HAPPY("eyes_happy"), SLEEP("eyes_sleep"),
        SURPRISED("eyes_surprised"), SAD("eyes_sad");

        public final String hueso;

        Expresion(String hueso) { this.hueso = hueso; }

        /**
         * Clamps out-of-range ids instead of throwing: for example 7 gives SAD, the last value,
         * and -1 gives NORMAL.
         */
        public static Expresion de(int id) {
            Expresion[] v = values();
            return v[Mth.clamp(id, 0, v.length - 1)];
        }
    }

    /**
     * The client only reads this value; the server sets it.
     */
    private static final EntityDataAccessor<Integer> CONSTELACION =
            SynchedEntityData.defineId(AlienMascota.class, EntityDataSerializers.INT);
    /**
     * Holds an Expresion ordinal; only the server-side tick writes it.
     */
    private static final EntityDataAccessor<Integer> EXPRESION =
            SynchedEntityData.defineId(AlienMascota.class, EntityDataSerializers.INT);

    /**
     * Both timers count down once per server tick in tick().
     */
    private static final int TICKS_FELIZ = 100;   // ~5 s de alegría
    private static final int TICKS_SUSTO = 40;    // ~2 s de susto al recibir daño
    /**
     * A fraction of max health: with 12 max health, anything below 4.8 shows SAD.
     */
    private static final float VIDA_TRISTE = 0.4f;
    /**
     * The amount restored by each piece of glowstone dust fed to an injured pet.
     */
    private static final float CURA = 4f;         // 2 corazones

    private static final String BASE = "animation.alien_mascota.";
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop(BASE + "idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop(BASE + "walk");
    private static final RawAnimation SLEEP = RawAnimation.begin().thenLoop(BASE + "sleep");
    private static final RawAnimation HAPPY = RawAnimation.begin().thenPlay(BASE + "happy");
    private static final RawAnimation WAVE = RawAnimation.begin().thenPlay(BASE + "wave");
    /**
     * The same clip is chained three times, so one trigger plays it three times in a row.
     */
    private static final RawAnimation SCARED = RawAnimation.begin()
            .thenPlay(BASE + "scared").thenPlay(BASE + "scared").thenPlay(BASE + "scared");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int felizTicks;
    private int sustoTicks;

    public AlienMascota(EntityType<? extends AlienMascota> tipo, Level nivel) {
        super(tipo, nivel);
        // The constellation is random for every new server instance; clients receive it. For a
        // loaded entity, readAdditionalSaveData() then overwrites it with the saved value.
        if (!nivel.isClientSide) entityData.set(CONSTELACION, random.nextInt(CONSTELACIONES));
    }

    /**
     * Base attributes for the entity type: 12 health, walking speed and a 16-block follow range.
     */
    public static AttributeSupplier.Builder atributos() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /**
     * A lower number means higher priority, so floating and the panic goal take precedence over
     * sitting, tempting and following the owner.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new TamableAnimalPanicGoal(this, 1.5));
        goalSelector.addGoal(3, new SitWhenOrderedToGoal(this));
        // Draws the pet toward players who hold glowstone dust, the same item that tames and heals
        // it.
        goalSelector.addGoal(4, new TemptGoal(this, 1.0,
                s -> s.is(Items.GLOWSTONE_DUST), false));
        // Follows the owner at 1.1 speed once it is more than 5 blocks away, and stops at 2
        // blocks.
        goalSelector.addGoal(5, new FollowOwnerGoal(this, 1.1, 5.0f, 2.0f));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.9));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder constructor) {
        super.defineSynchedData(constructor);
        // 0 is only the initial value; on the server the constructor replaces it right away with a
        // random index.
        constructor.define(CONSTELACION, 0);
        constructor.define(EXPRESION, Expresion.NORMAL.ordinal());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag etiqueta) {
        super.addAdditionalSaveData(etiqueta);
        // Saves the clamped value, so a stored id is always within 0 to CONSTELACIONES - 1.
        etiqueta.putInt("Constelacion", constelacion());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag etiqueta) {
        super.readAdditionalSaveData(etiqueta);
        // Without the key, the random constellation from the constructor stays; the clamp keeps a
        // bad saved value inside the art table.
        if (etiqueta.contains("Constelacion")) {
            entityData.set(CONSTELACION, Mth.clamp(etiqueta.getInt("Constelacion"), 0, CONSTELACIONES - 1));
        }
    }

    /**
     * Also clamped on read, so a caller can index NOMBRES_CONSTELACION directly.
     */
    public int constelacion() {
        return Mth.clamp(entityData.get(CONSTELACION), 0, CONSTELACIONES - 1);
    }

    public void setConstelacion(int c) {
        entityData.set(CONSTELACION, Mth.clamp(c, 0, CONSTELACIONES - 1));
    }

    public Expresion expresion() {
        return Expresion.de(entityData.get(EXPRESION));
    }

    // ─── ciclo ────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        // Timers and expression are computed only on the server; clients get the result through
        // EXPRESION.
        if (level().isClientSide) return;
        if (felizTicks > 0) felizTicks--;
        if (sustoTicks > 0) sustoTicks--;
        // Checks run in priority order: sitting beats surprise, surprise beats low health, and low
        // health beats happiness. A sitting pet that was just hurt therefore shows SLEEP.
        Expresion e;
        if (isInSittingPose()) e = Expresion.SLEEP;
        else if (sustoTicks > 0) e = Expresion.SURPRISED;
        else if (getHealth() < getMaxHealth() * VIDA_TRISTE) e = Expresion.SAD;
        else if (felizTicks > 0) e = Expresion.HAPPY;
        else e = Expresion.NORMAL;
        // Writes only when the value changes, so an unchanged expression causes no data sync.
        if (e.ordinal() != entityData.get(EXPRESION)) entityData.set(EXPRESION, e.ordinal());
    }

    @Override
    public boolean hurt(DamageSource fuente, float cantidad) {
        // The timer and animation react only when the superclass reports that damage was actually
        // applied.
        boolean herida = super.hurt(fuente, cantidad);
        if (herida && !level().isClientSide) {
            sustoTicks = TICKS_SUSTO;
            // The controller and animation names must match those registered in
            // registerControllers.
            triggerAnim("accion", "scared");
        }
        return herida;
    }

    /** Pone la expresión feliz un rato. {@code saltito}: además dispara la
     *  animación <i>happy</i>. */
    public void alegrarse(boolean saltito) {
        // The timer only counts down and affects the expression in the server tick.
        felizTicks = TICKS_FELIZ;
        if (saltito && !level().isClientSide) triggerAnim("accion", "happy");
    }

    /** ¿Es el jugador el dueño de esta mascota domada? */
    public boolean esDueno(Player jugador) {
        // Requires the pet to be tamed; if no owner is set, equals returns false.
        return isTame() && jugador.getUUID().equals(getOwnerUUID());
    }

    public boolean isFood(ItemStack pila) {
        return pila.is(Items.GLOWSTONE_DUST);
    }

    /**
     * All three overrides turn off breeding, even though glowstone dust counts as food.
     */
    @Override public boolean canFallInLove() { return false; }
    @Override public boolean canMate(Animal otro) { return false; }
    @Override public @Nullable AgeableMob getBreedOffspring(ServerLevel nivel, AgeableMob pareja) {
        return null;
    }

    @Override
    public InteractionResult mobInteract(Player jugador, InteractionHand mano) {
        ItemStack pila = jugador.getItemInHand(mano);
        // The server makes every state change; both sides return sidedSuccess so the client also
        // reports the click as handled.
        boolean cliente = level().isClientSide();

        // Polvo de glowstone: doma si es salvaje, cura si es del dueño y está herida.
        if (isFood(pila)) {
            if (!isTame()) {
                if (!cliente) {
                    pila.consume(1, jugador);
                    tame(jugador);
                    navigation.stop();
                    setTarget(null);
                    // Clears any sit order so the newly tamed pet starts free to follow the owner.
                    setOrderedToSit(false); // recién domada queda libre, siguiendo al dueño
                    setInSittingPose(false);
                    alegrarse(true);
                    level().broadcastEntityEvent(this, (byte) 7);
                    setPersistenceRequired(); // la mascota no desaparece
                }
                return InteractionResult.sidedSuccess(cliente);
            }
            // A pet at full health skips this branch, so the owner's click falls through to the
            // sit toggle below.
            if (esDueno(jugador) && getHealth() < getMaxHealth()) {
                if (!cliente) {
                    pila.consume(1, jugador);
                    heal(CURA);
                    alegrarse(true);
                    level().broadcastEntityEvent(this, (byte) 7);
                }
                return InteractionResult.sidedSuccess(cliente);
            }
        }
        if (esDueno(jugador)) {
            // Dueño: primero la interacción de vanilla; si no la consume, alterna sentarse.
            InteractionResult r = super.mobInteract(jugador, mano);
            if (r.consumesAction()) return r;
            // Only the main hand toggles sitting; an off-hand click passes.
            if (mano != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            // Worked out on both sides, but only the server applies it.
            boolean sentar = !isOrderedToSit();
            if (!cliente) {
                setOrderedToSit(sentar);
                if (!sentar) alegrarse(true); // se alegra al levantarse
            }
            return InteractionResult.sidedSuccess(cliente);
        }
        // Only a wild pet clicked with an empty main hand waves; any other case goes to the
        // default handling.
        if (!isTame() && mano == InteractionHand.MAIN_HAND && pila.isEmpty()) {
            // Salvaje y con la mano vacía: saluda.
            if (!cliente) triggerAnim("accion", "wave");
            return InteractionResult.sidedSuccess(cliente);
        }
        return super.mobInteract(jugador, mano);
    }

    /**
     * Returning null plays no ambient sound.
     */
    @Override protected @Nullable SoundEvent getAmbientSound() {
        // Callada mientras está sentada.
        return isInSittingPose() ? null : SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
    }

    @Override protected SoundEvent getHurtSound(DamageSource fuente) {
        return SoundEvents.ALLAY_HURT;
    }

    @Override protected SoundEvent getDeathSound() {
        return SoundEvents.ALLAY_DEATH;
    }

    // ─── animación ────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // A body controller with a 5-tick blend: the sitting pose loops SLEEP, otherwise WALK or
        // IDLE depending on movement.
        controladores.add(new AnimationController<>(this, "movimiento", 5, estado -> {
            if (isInSittingPose()) return estado.setAndContinue(SLEEP);
            return estado.setAndContinue(estado.isMoving() ? WALK : IDLE);
        }));
        // The predicate always returns STOP, so this controller plays only the animations
        // triggered by name through triggerAnim.
        controladores.add(new AnimationController<>(this, "accion", 3, estado -> PlayState.STOP)
                .triggerableAnim("happy", HAPPY)
                .triggerableAnim("wave", WAVE)
                .triggerableAnim("scared", SCARED));
    }

    /**
     * Returns the single cache created with the entity.
     */
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
