package com.velnevex.celestech.dron;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Drón de combate volador: despega, patrulla, combate y se retira a recargar.
 * El estado se sincroniza al cliente, que anima el modelo y lanza los efectos
 * mediante los ganchos estáticos de cliente.
 */
public class DronCombate extends PathfinderMob implements GeoEntity {

    private static final EntityDataAccessor<Integer> ESTADO =
            SynchedEntityData.defineId(DronCombate.class, EntityDataSerializers.INT);
    /** Objetivo de la torreta (id de entidad, -1 = ninguno). */
    private static final EntityDataAccessor<Integer> OBJETIVO =
            SynchedEntityData.defineId(DronCombate.class, EntityDataSerializers.INT);
    /** Energía (FE); se recarga aparcado durante la retirada. */
    private static final EntityDataAccessor<Integer> ENERGIA =
            SynchedEntityData.defineId(DronCombate.class, EntityDataSerializers.INT);
    /** Orientación de la torreta, sincronizada para el render. */
    private static final EntityDataAccessor<Float> TORRETA_GIRO =
            SynchedEntityData.defineId(DronCombate.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TORRETA_ELEV =
            SynchedEntityData.defineId(DronCombate.class, EntityDataSerializers.FLOAT);

    /** Ticks que dura el despegue. */
    public static final int TICKS_DESPEGUE = 36;
    /** Ticks que dura el aterrizaje. */
    public static final int TICKS_ATERRIZAJE = 40;
    /** Ticks que dura la secuencia de muerte antes de la explosión y el borrado. */
    public static final int TICKS_MUERTE = 30;

    /** Evento: explosión de partículas en cliente. */
    public static final byte EVENTO_EXPLOSION = 70;
    /** Evento: reproducir la animación de disparo del cañón izquierdo. */
    public static final byte EVENTO_DISPARO_IZQ = 71;
    /** Evento: ídem cañón derecho. */
    public static final byte EVENTO_DISPARO_DER = 72;
    /** Evento: reproducir la animación de bloqueo. */
    public static final byte EVENTO_BLOQUEO = 73;

    /** Gancho de cliente llamado en cada tick. */
    public static Consumer<DronCombate> alTickEnCliente = d -> {};
    /** Gancho de cliente para el sonido, llamado en cada tick. */
    public static Consumer<DronCombate> alSonidoEnCliente = d -> {};
    /** Gancho de cliente al disparar (true = cañón izquierdo). */
    public static BiConsumer<DronCombate, Boolean> alDisparar = (d, izq) -> {};
    /** Gancho de cliente al bloquear. */
    public static Consumer<DronCombate> alBloquear = d -> {};

    /*===========================================================================*/
    /*  Clips de animación                                                       */
    /*===========================================================================*/

    private static String clip(String nombre) {
        return "animation.dron_combate." + nombre;
    }

    private static final RawAnimation SUELO = RawAnimation.begin().thenLoop(clip("suelo"));
    private static final RawAnimation DESPEGUE = RawAnimation.begin()
            .thenPlay(clip("despegue")).thenLoop(clip("estacionario"));
    private static final RawAnimation ATERRIZAJE = RawAnimation.begin()
            .thenPlay(clip("aterrizar")).thenLoop(clip("suelo"));
    /** Secuencia de muerte; se mantiene la última pose. */
    private static final RawAnimation MUERTE = RawAnimation.begin().thenPlayAndHold(clip("muerte"));

    private static final RawAnimation ESTACIONARIO = RawAnimation.begin().thenLoop(clip("estacionario"));
    private static final RawAnimation ACELERAR = RawAnimation.begin()
            .thenPlay(clip("acelerar")).thenLoop(clip("crucero"));
    private static final RawAnimation CRUCERO = RawAnimation.begin().thenLoop(clip("crucero"));
    private static final RawAnimation FRENAR = RawAnimation.begin()
            .thenPlay(clip("frenar")).thenLoop(clip("estacionario"));
    private static final RawAnimation GIRAR_IZQ = RawAnimation.begin().thenLoop(clip("girar_izq"));
    private static final RawAnimation GIRAR_DER = RawAnimation.begin().thenLoop(clip("girar_der"));

    private static final RawAnimation GOLPE = RawAnimation.begin().thenPlay(clip("golpe"));
    private static final RawAnimation DISPARAR_IZQ = RawAnimation.begin().thenPlay(clip("disparar_izq"));
    private static final RawAnimation DISPARAR_DER = RawAnimation.begin().thenPlay(clip("disparar_der"));
    private static final RawAnimation BLOQUEO = RawAnimation.begin().thenPlay(clip("bloqueo"));

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Estado visual del cliente (fase de vuelo, clips, disparos). */
    public final VisualDron visual = new VisualDron();

    /*===========================================================================*/
    /*  Estado                                                                   */
    /*===========================================================================*/

    /** Propietario y hangar asignados (si los hay). */
    @Nullable private UUID propietario;
    @Nullable private BlockPos hangar;
    /** Si es false, al aparcar no vuelve a despegar solo. */
    private boolean despegueAutomatico = true;
    /** Bahía en el hangar; -1 = sin plaza. */
    private int bahia = -1;
    /** Autopiloto de regreso al hangar en curso. */
    private boolean regresando;

    /** Centro de la zona de patrulla. */
    @Nullable private Vec3 origen;
    /** Nivel del suelo de referencia; NaN = sin medir. */
    private double sueloRef = Double.NaN;

    private int ticksEstado;
    /** Altitudes absolutas de la fase en curso (se fijan al entrar en ella). */
    private double yInicio;
    private double yFin;
    /** Estado reconstruido tras una carga: recalcular altitudes al primer tick. */
    private boolean faseSinIniciar;

    /** Interruptor de la IA. */
    private boolean ia = true;
    /** Rumbo fijo (null = patrulla autónoma). */
    @Nullable private Float rumboFijo;
    /** Objetivo de combate; la torreta lo sigue. */
    @Nullable private LivingEntity objetivoCombate;
    /** Retirada para recargar (batería baja o dañado): no combate mientras dura. */
    private boolean retirandose;

    /** Armas del drón. */
    public final ArmasDron armas = new ArmasDron(this);

    public DronCombate(EntityType<? extends DronCombate> tipo, Level nivel) {
        super(tipo, nivel);
        this.moveControl = new ControlVuelo(this);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /*===========================================================================*/
    /*  Interpolación de red                                                     */
    /*===========================================================================*/

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int pasos) {
        /* Se interpola siempre en un solo paso, ignorando los pasos recibidos. */
        super.lerpTo(x, y, z, yRot, xRot, 1);
    }

    /*===========================================================================*/
    /*  Atributos / datos                                                        */
    /*===========================================================================*/

    public static AttributeSupplier.Builder atributos() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, Configuracion.dronVida())
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.FLYING_SPEED, Configuracion.dronVelocidad())
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new or unsaved drone starts parked. The state is stored as an ordinal, so reordering
        // EstadoDron changes what synced values mean.
        builder.define(ESTADO, EstadoDron.APARCADO.ordinal());
        builder.define(OBJETIVO, -1);
        // Starts with a full battery. setEnergia clamps to this same maximum.
        builder.define(ENERGIA, Configuracion.dronEnergia());
        builder.define(TORRETA_GIRO, 0f);
        builder.define(TORRETA_ELEV, 0f);
    }

    @Override
    protected void registerGoals() {
        /* Prioridad (el menor gana): regreso al hangar > retirada > combate > patrulla. */
        this.goalSelector.addGoal(0, new RegresoGoal(this));
        this.goalSelector.addGoal(1, new RetiradaGoal(this));
        this.goalSelector.addGoal(2, new CombateGoal(this));
        this.goalSelector.addGoal(3, new PatrullaGoal(this));
    }

    @Override
    protected PathNavigation createNavigation(Level nivel) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, nivel);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    /*===========================================================================*/
    /*  Control del estado (en el servidor)                                      */
    /*===========================================================================*/

    public EstadoDron estado() {
        return EstadoDron.de(this.entityData.get(ESTADO));
    }

    public void ponerEstado(EstadoDron nuevo) {
        // Only the server changes state. The client follows through the synced ESTADO value and
        // onSyncedDataUpdated.
        if (this.level().isClientSide) return;
        // Write the synced state before iniciarFase so the client sees the new phase in the same
        // tick. ticksEstado restarts so phase timers count from zero.
        this.entityData.set(ESTADO, nuevo.ordinal());   // dispara el evento de cliente
        this.ticksEstado = 0;
        iniciarFase(nuevo);
        if (nuevo == EstadoDron.DESPEGANDO) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSonidos.DRON_DESPEGUE.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        } else if (nuevo == EstadoDron.ATERRIZANDO) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSonidos.DRON_ATERRIZAJE.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
    }

    /** Fija las altitudes de la fase (una vez al entrar) probando el techo antes de subir. */
    private void iniciarFase(EstadoDron e) {
        // Clear the reload flag first. Any explicit state change makes the pending recalculation
        // unnecessary.
        this.faseSinIniciar = false;
        switch (e) {
            case DESPEGANDO -> {
                this.yInicio = this.getY();
                /* Sube la altura de patrulla cuanto le permita el techo. */
                double techo = distanciaLibre(this.position(), new Vec3(0, 1, 0), 64);
                // Keeps 1.2 blocks below the ceiling and never goes negative. Example: ceiling 5
                // blocks above gives min(config, 3.8); ceiling 1 gives 0, so it lifts off in
                // place.
                double altura = Math.min(Configuracion.dronAlturaPatrulla(),
                        Math.max(0, techo - 1.2));
                this.yFin = this.yInicio + altura;
                /* Suelo de referencia medido bajo el punto de despegue. */
                double suelo = sueloEn(this.getX(), this.getY() + 0.3, this.getZ());
                // With no ground within 64 blocks below, the take-off height itself becomes the
                // reference.
                this.sueloRef = Double.isNaN(suelo) ? this.yInicio : suelo;
            }
            case ATERRIZANDO -> {
                this.yInicio = this.getY();
                double suelo = sueloEn(this.getX(), this.getY() + 0.3, this.getZ());
                // Fallback order: ground measured now, then the stored reference, then the current
                // height, which means it lands where it is.
                this.yFin = Double.isNaN(suelo)
                        ? (Double.isNaN(this.sueloRef) ? this.yInicio : this.sueloRef) : suelo;
                /* Si regresa al hangar, el destino es su plataforma, no el suelo. */
                HangarBE h = this.regresando ? hangarBE() : null;
                // This only applies while returning and when the hangar is loaded and formed.
                // Otherwise it lands on the measured ground.
                if (h != null) this.yFin = h.enMundo(0f, 78f, 0f).y;
            }
            case VUELO -> {
                /* Entrada en vuelo sin suelo medido (carga reconstruida): medirlo ahora. */
                if (Double.isNaN(this.sueloRef)) {
                    double suelo = sueloEn(this.getX(), this.getY() + 0.3, this.getZ());
                    // With no ground found, it assumes it is already flying at patrol height above
                    // the ground.
                    this.sueloRef = Double.isNaN(suelo) ? this.getY() - Configuracion.dronAlturaPatrulla() : suelo;
                }
            }
            // Dropping the target also sets the synced turret target to -1.
            case MUERTO -> this.setObjetivoCombate(null);
            default -> {}
        }
    }

    public int ticksEstado() {
        return this.ticksEstado;
    }

    /** Altitud absoluta donde empezó la fase en curso (la fija `iniciarFase`). */
    public double yInicioFase() {
        return this.yInicio;
    }

    /** Altitud absoluta a la que va la fase en curso. */
    public double yFinFase() {
        return this.yFin;
    }

    /** ¿La IA está activa? */
    public boolean iaActiva() {
        return this.ia;
    }

    public void setIaActiva(boolean activa) {
        this.ia = activa;
    }

    /** Activa o desactiva el despegue automático. */
    public void setDespegueAutomatico(boolean auto) {
        this.despegueAutomatico = auto;
    }

    /** Rumbo fijo (null = patrulla). */
    @Nullable
    public Float rumboFijo() {
        return rumboFijo;
    }

    public void setRumboFijo(@Nullable Float yaw) {
        this.rumboFijo = yaw;
    }

    /** Centro de la zona de patrulla; si falta, toma la posición actual. */
    public Vec3 origenPatrulla() {
        // Set lazily. The first query fixes the centre at the current position and keeps it.
        if (origen == null) origen = this.position();
        return origen;
    }

    public void setOrigenPatrulla(Vec3 centro) {
        this.origen = centro;
    }

    @Nullable
    public UUID propietario() {
        return propietario;
    }

    public void setPropietario(@Nullable UUID id) {
        this.propietario = id;
    }

    @Nullable
    public BlockPos hangar() {
        return hangar;
    }

    public void setHangar(@Nullable BlockPos pos) {
        this.hangar = pos;
    }

    public int bahia() {
        return bahia;
    }

    public void setBahia(int bahia) {
        this.bahia = bahia;
    }

    public boolean regresando() {
        return regresando;
    }

    public void setRegresando(boolean regresando) {
        this.regresando = regresando;
        // Starting the return drops the target, so combat does not compete with the autopilot.
        if (regresando) this.setObjetivoCombate(null);
    }

    /** Su hangar, si está cargado y formado (solo en el servidor). */
    @Nullable
    public HangarBE hangarBE() {
        // Always null on the client or without an assigned hangar. An unloaded chunk also gives
        // null, so the block is never loaded through this call.
        if (hangar == null || this.level().isClientSide) return null;
        if (!this.level().isLoaded(hangar)) return null;
        // Only counts if the block entity is a HangarBE and the structure is formed.
        return this.level().getBlockEntity(hangar) instanceof HangarBE h && h.isFormado() ? h : null;
    }

    /** Entidad a la que apunta la torreta (sincronizada). */
    @Nullable
    public Entity objetivoTorreta() {
        int id = this.entityData.get(OBJETIVO);
        // Negative ids mean no target. A valid id whose entity is not loaded on this side also
        // returns null.
        return id < 0 ? null : this.level().getEntity(id);
    }

    public void setObjetivoTorreta(@Nullable Entity objetivo) {
        this.entityData.set(OBJETIVO, objetivo == null ? -1 : objetivo.getId());
    }

    /** Objetivo de combate actual. */
    @Nullable
    public LivingEntity objetivoCombate() {
        return objetivoCombate;
    }

    public void setObjetivoCombate(@Nullable LivingEntity objetivo) {
        this.objetivoCombate = objetivo;
        // The combat target and the synced turret target always change together through this
        // setter.
        this.setObjetivoTorreta(objetivo);   // la torreta lo sigue
    }

    /** Orientación sincronizada de la torreta. */
    public float torretaGiro() {
        return this.entityData.get(TORRETA_GIRO);
    }

    public float torretaElev() {
        return this.entityData.get(TORRETA_ELEV);
    }

    /** Lo fija el servidor; se sincroniza al cliente. */
    void setTorreta(float giro, float elev) {
        this.entityData.set(TORRETA_GIRO, giro);
        this.entityData.set(TORRETA_ELEV, elev);
    }

    /*===========================================================================*/
    /*  Energía y auto-retirada                                                  */
    /*===========================================================================*/

    public int energia() {
        return this.entityData.get(ENERGIA);
    }

    public void setEnergia(int fe) {
        // Always kept within [0, configured maximum], including when loading a save or spending
        // more than is left.
        this.entityData.set(ENERGIA, Mth.clamp(fe, 0, Configuracion.dronEnergia()));
    }

    /** Gasta energía. */
    public void gastar(int fe) {
        setEnergia(energia() - fe);
    }

    /** Carga de 0 a 1. */
    public float cargaEnergia() {
        // Example: 2000 of 10000 FE gives 0.2, which is exactly the edge of the retreat threshold.
        return energia() / (float) Configuracion.dronEnergia();
    }

    public boolean retirandose() {
        return retirandose;
    }

    public void setRetirandose(boolean retirada) {
        this.retirandose = retirada;
        // Retreating drops the target. recargar clears the flag directly because there is no
        // target to drop when it ends.
        if (retirada) this.setObjetivoCombate(null);
    }

    /**
     * Decide retirarse en vuelo: batería por debajo del 20% o vida por debajo
     * del 30%. Si tiene hangar disponible, además regresa a él.
     */
    private void comprobarRetirada() {
        // Checked only in flight and only once per retreat. A parked drone does not retreat again
        // on its own.
        if (retirandose || estado() != EstadoDron.VUELO) return;
        // Strict thresholds. At exactly 20% battery or 30% health it does not retreat yet.
        if (cargaEnergia() < 0.2f || this.getHealth() < this.getMaxHealth() * 0.3f) {
            setRetirandose(true);
            // Without an available hangar it only stops fighting; the autopilot return is not
            // started.
            if (hangarBE() != null) this.setRegresando(true);
        }
    }

    /**
     * Aparcado en retirada: recarga energía y repara. Con el 90% de energía y
     * el 60% de vida termina la retirada y, si procede, despega.
     */
    private void recargar() {
        // One charge and repair step per parked tick. The clamp absorbs any overshoot past the
        // maximum.
        setEnergia(energia() + Configuracion.dronRecarga());
        if (this.getHealth() < this.getMaxHealth()) {
            this.heal((float) Configuracion.dronReparacion());
        }
        // The end thresholds, 90% and 60%, are higher than the entry ones, 20% and 30%. This keeps
        // it from flipping in and out of retreat.
        if (cargaEnergia() >= 0.9f && this.getHealth() >= this.getMaxHealth() * 0.6f) {
            this.retirandose = false;
            // Without automatic take-off it stays parked after recharging.
            if (despegueAutomatico) ponerEstado(EstadoDron.DESPEGANDO);
        }
    }

    /*===========================================================================*/
    /*  Consultas de mundo: suelo y espacio libre                                */
    /*===========================================================================*/

    /** Y del suelo bajo (x,z) desde yDesde hasta 64 bloques abajo; NaN si no hay. */
    public double sueloEn(double x, double yDesde, double z) {
        BlockHitResult cae = this.level().clip(new ClipContext(
                new Vec3(x, yDesde, z), new Vec3(x, yDesde - 64, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A miss over the 64 blocks gives NaN. Callers must check it with Double.isNaN.
        return cae.getType() == HitResult.Type.MISS ? Double.NaN : cae.getLocation().y;
    }

    /** Distancia libre desde `desde` en `dir`, hasta `max` bloques. */
    private double distanciaLibre(Vec3 desde, Vec3 dir, double max) {
        BlockHitResult golpe = this.level().clip(new ClipContext(
                desde, desde.add(dir.scale(max)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Returns max when nothing blocks the path, and the distance to the first collider
        // otherwise.
        return golpe.getType() == HitResult.Type.MISS ? max : golpe.getLocation().distanceTo(desde);
    }

    /*===========================================================================*/
    /*  Spawn                                                                    */
    /*===========================================================================*/

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor nivel, DifficultyInstance dificultad,
                                        MobSpawnType razon, @Nullable SpawnGroupData datos) {
        AttributeInstance vida = this.getAttribute(Attributes.MAX_HEALTH);
        // Resets the base health from the configuration at spawn, in case it changed after the
        // attributes were registered.
        if (vida != null) vida.setBaseValue(Configuracion.dronVida());
        this.setHealth(this.getMaxHealth());
        this.setEnergia(Configuracion.dronEnergia());   // nace con la batería llena
        // The patrol centre is the spawn point.
        this.origen = this.position();
        return super.finalizeSpawn(nivel, dificultad, razon, datos);
    }

    /*===========================================================================*/
    /*  Tick                                                                     */
    /*===========================================================================*/

    @Override
    public void tick() {
        super.tick();
        // Cuerpo y cabeza alineados con el giro de la entidad.
        this.yBodyRotO = this.yRotO;
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();

        if (this.level().isClientSide) {
            this.visual.avanzar(this);
            alTickEnCliente.accept(this);
            alSonidoEnCliente.accept(this);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // After a load the altitudes are unknown. They are recalculated for the restored state
        // before any timer runs.
        if (this.faseSinIniciar) iniciarFase(estado());
        this.ticksEstado++;
        this.armas.tick();
        comprobarRetirada();

        switch (estado()) {
            case DESPEGANDO -> {
                // Strict >, so take-off lasts 37 server ticks and landing lasts 41.
                if (this.ticksEstado > TICKS_DESPEGUE) ponerEstado(EstadoDron.VUELO);
            }
            case ATERRIZANDO -> {
                if (this.ticksEstado > TICKS_ATERRIZAJE) ponerEstado(EstadoDron.APARCADO);
            }
            // With a hangar, it never takes off on its own here except by finishing a retreat.
            case APARCADO -> {
                /* En retirada recarga; si no, sin hangar y con la IA activa
                   despega solo a los 20 ticks. */
                if (this.retirandose) {
                    recargar();
                } else if (this.ia && this.despegueAutomatico && this.hangar == null
                        && this.ticksEstado >= 20) {
                    ponerEstado(EstadoDron.DESPEGANDO);
                }
            }
            default -> {}
        }
    }

    /*===========================================================================*/
    /*  Vuelo                                                                    */
    /*===========================================================================*/

    @Override
    public void travel(Vec3 viaje) {
        if (estado().vuela()) {
            /* En vuelo la velocidad la fija ControlVuelo: se aplica tal cual. */
            if (this.isControlledByLocalInstance()) {
                // In flight, the velocity set by ControlVuelo is applied without friction or
                // gravity. Only the instance that controls the movement moves the entity.
                this.move(MoverType.SELF, this.getDeltaMovement());
            }
        } else {
            super.travel(viaje);   // en tierra: movimiento normal
        }
    }

    @Override
    public boolean isNoGravity() {
        // Gravity depends on the state, so landing on the ground turns it back on.
        return estado().vuela();
    }

    @Override
    public boolean causeFallDamage(float distancia, float multiplicador, DamageSource fuente) {
        /* Sin daño por caída. */
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity otra) {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distancia) {
        // Never despawns for distance. Together with setPersistenceRequired, it stays in the
        // world.
        return false;
    }

    /** Caja ampliada para el culling, mayor que la caja física. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Widened so the model, which is larger than the hitbox, is not culled at screen edges.
        return this.getBoundingBox().inflate(1.2, 0.8, 1.2);
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // Returning the step unchanged skips the body and head turning logic.
        return animStep;
    }

    /*===========================================================================*/
    /*  Sonidos                                                                  */
    /*===========================================================================*/

    @Override
    protected SoundEvent getHurtSound(DamageSource fuente) {
        return ModSonidos.DRON_HERIDO.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSonidos.DRON_CAIDA.get();
    }

    /*===========================================================================*/
    /*  Muerte y explosión                                                       */
    /*===========================================================================*/

    @Override
    public void handleDamageEvent(DamageSource fuente) {
        super.handleDamageEvent(fuente);
        // The hit reaction plays only in flight or parked, not during take-off, landing or death.
        if (estado() == EstadoDron.VUELO || estado() == EstadoDron.APARCADO) {
            this.triggerAnim("reaccion", "golpe");
        }
    }

    @Override
    public void die(DamageSource fuente) {
        /* El servidor marca MUERTO y avisa al hangar. */
        if (!this.level().isClientSide && this.estado() != EstadoDron.MUERTO) {
            ponerEstado(EstadoDron.MUERTO);
            HangarBE h = hangarBE();
            if (h != null) h.dronPerdido(this);
        }
        super.die(fuente);
    }

    @Override
    protected void tickDeath() {
        this.deathTime++;
        // Explodes only on the server after TICKS_MUERTE ticks, and only once because the entity
        // is removed. The client only counts deathTime until removal.
        if (this.deathTime >= TICKS_MUERTE && !this.level().isClientSide && !this.isRemoved()) {
            // Particles are drawn on each client through handleEntityEvent. The sound is played
            // from the server for everyone.
            this.level().broadcastEntityEvent(this, EVENTO_EXPLOSION);
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSonidos.DRON_EXPLOSION.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
            // Ya explotó (partículas + sonido): se retira la entidad.
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        // The event ids 70–73 must not collide with the base entity events, which go to super.
        switch (id) {
            case EVENTO_EXPLOSION -> explosionDeParticulas();
            case EVENTO_DISPARO_IZQ -> {
                this.triggerAnim("armas", "disparar_izq");
                alDisparar.accept(this, true);
            }
            case EVENTO_DISPARO_DER -> {
                this.triggerAnim("armas", "disparar_der");
                alDisparar.accept(this, false);
            }
            case EVENTO_BLOQUEO -> {
                this.triggerAnim("armas", "bloqueo");
                alBloquear.accept(this);
            }
            default -> super.handleEntityEvent(id);
        }
    }

    /** Chispas en todas direcciones + fogonazo + humareda + explosión central. */
    private void explosionDeParticulas() {
        RandomSource azar = this.getRandom();
        double cx = this.getX(), cy = this.getY() + 0.5, cz = this.getZ();

        // Random directions with vertical spread flattened to 0.8 and speed in [0.12, 0.50).
        for (int i = 0; i < 56; i++) {
            Vec3 d = new Vec3(azar.nextGaussian(), azar.nextGaussian() * 0.8, azar.nextGaussian())
                    .normalize().scale(0.12 + azar.nextDouble() * 0.38);
            this.level().addParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFFA040, 1.1f),
                    cx, cy, cz, d.x, d.y, d.z);
        }
        for (int i = 0; i < 6; i++) {   // fogonazo denso, casi inmóvil
            this.level().addParticle(ModParticulas.de(ModParticulas.FULGOR, 0xFFD8A0, 2.6f),
                    cx + azar.nextGaussian() * 0.25, cy + azar.nextGaussian() * 0.2,
                    cz + azar.nextGaussian() * 0.25, 0, 0, 0);
        }
        for (int i = 0; i < 8; i++) {   // humareda que sube
            this.level().addParticle(ModParticulas.de(ModParticulas.VAPOR, 0x707070, 2.2f),
                    cx + azar.nextGaussian() * 0.3, cy, cz + azar.nextGaussian() * 0.3,
                    azar.nextGaussian() * 0.03, 0.03 + azar.nextDouble() * 0.04,
                    azar.nextGaussian() * 0.03);
        }
        this.level().addParticle(ParticleTypes.EXPLOSION, cx, cy, cz, 0, 0, 0);
    }

    /*===========================================================================*/
    /*  Persistencia                                                             */
    /*===========================================================================*/

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved by name rather than ordinal, so reordering EstadoDron does not corrupt saves.
        tag.putString("estado", estado().name().toLowerCase(Locale.ROOT));
        if (propietario != null) tag.putUUID("propietario", propietario);
        if (hangar != null) tag.put("hangar", NbtUtils.writeBlockPos(hangar));
        if (origen != null) {
            tag.putDouble("origenX", origen.x);
            tag.putDouble("origenY", origen.y);
            tag.putDouble("origenZ", origen.z);
        }
        if (!Double.isNaN(sueloRef)) tag.putDouble("sueloRef", sueloRef);
        tag.putBoolean("despegueAutomatico", despegueAutomatico);
        tag.putInt("energia", energia());
        tag.putBoolean("retirandose", retirandose);
        tag.putInt("bahia", bahia);
        tag.putBoolean("regresando", regresando);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("estado")) {
            try {
                // An unknown name throws IllegalArgumentException, which is caught below.
                entityData.set(ESTADO,
                        EstadoDron.valueOf(tag.getString("estado").toUpperCase(Locale.ROOT)).ordinal());
            } catch (IllegalArgumentException ignorado) {
                // Nombre desconocido: se conserva el estado actual.
            }
        }
        propietario = tag.hasUUID("propietario") ? tag.getUUID("propietario") : null;
        // A missing tag leaves the drone with no hangar.
        hangar = NbtUtils.readBlockPos(tag, "hangar").orElse(null);
        if (tag.contains("origenX")) {
            origen = new Vec3(tag.getDouble("origenX"), tag.getDouble("origenY"), tag.getDouble("origenZ"));
        }
        // Without the key it goes back to NaN. Entering VUELO measures it again.
        sueloRef = tag.contains("sueloRef") ? tag.getDouble("sueloRef") : Double.NaN;
        if (tag.contains("despegueAutomatico")) {
            despegueAutomatico = tag.getBoolean("despegueAutomatico");
        }
        if (tag.contains("energia")) setEnergia(tag.getInt("energia"));
        // Missing flags read as false.
        retirandose = tag.getBoolean("retirandose");
        // Missing bay means no bay, -1.
        bahia = tag.contains("bahia") ? tag.getInt("bahia") : -1;
        regresando = tag.getBoolean("regresando");
        /* Las altitudes de la fase se recalculan en el primer tick del servidor. */
        faseSinIniciar = true;
    }

    /*===========================================================================*/
    /*  Animaciones                                                              */
    /*===========================================================================*/

    /** Empuje visual según el estado; lo usan los efectos de cliente. */
    public float empuje() {
        // Counts client ticks since the client saw the phase change, not the server's ticksEstado.
        float s = tickCount - visual.inicioEstado;   // ticks de cliente desde que entró la fase
        return switch (estado()) {
            case DESPEGANDO -> {
                float k = Mth.clamp(s / TICKS_DESPEGUE, 0f, 1f);
                // Take-off goes from 0.35 to 0.5 with a hump in the middle. At k = 0.5 it gives
                // 0.425 + 0.45 = 0.875.
                yield Mth.lerp(k, 0.35f, 0.5f) + 0.45f * Mth.sin(k * (float) Math.PI);
            }
            case ATERRIZANDO -> {
                float k = Mth.clamp(s / TICKS_ATERRIZAJE, 0f, 1f);
                // Landing goes from 0.5 down to 0.1 with a smaller hump. At k = 0.5 it gives 0.3 +
                // 0.25 = 0.55.
                yield Mth.lerp(k, 0.5f, 0.1f) + 0.25f * Mth.sin(k * (float) Math.PI);
            }
            /* En vuelo: base + velocidad horizontal + aceleración + disparo reciente. */
            case VUELO -> {
                // Fires for 6 ticks after each shot.
                float llamarada = (tickCount - visual.ultimoDisparo) < 6 ? 0.3f : 0f;
                // Ranges from 0.5 to 1.3. Horizontal speed saturates at 0.3 and longitudinal
                // acceleration at 0.05.
                yield 0.5f
                        + 0.2f * Mth.clamp((float) visual.velH / 0.3f, 0f, 1f)
                        + 0.3f * Mth.clamp(Math.abs(visual.acelLong) / 0.05f, 0f, 1f)
                        + llamarada;
            }
            /* Se apaga a lo largo de la secuencia de muerte. */
            case MUERTO -> 0.8f * (1f - Mth.clamp(deathTime / (float) TICKS_MUERTE, 0f, 1f));
            case APARCADO -> 0f;
        };
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        controladores.add(new AnimationController<>(this, "movimiento", 6, this::animacionMovimiento));
        // These controllers play nothing on their own. They only run animations triggered by
        // entity events or damage.
        controladores.add(new AnimationController<>(this, "armas", 0,
                estado -> PlayState.STOP)
                .triggerableAnim("disparar_izq", DISPARAR_IZQ)
                .triggerableAnim("disparar_der", DISPARAR_DER)
                .triggerableAnim("bloqueo", BLOQUEO));
        controladores.add(new AnimationController<>(this, "reaccion", 1,
                estado -> PlayState.STOP)
                .triggerableAnim("golpe", GOLPE));
    }

    /** El clip cambia según fase/maniobra; al cambiar de clip hay una transición de 6 ticks. */
    private PlayState animacionMovimiento(AnimationState<DronCombate> estado) {
        RawAnimation clip = clipActual();
        AnimationController<DronCombate> c = estado.getController();
        // Compared by reference, which works because every clip is a static constant.
        if (clip != visual.ultimoClip) {
            // Transición de 6 ticks al cambiar; el primer clip entra sin transición.
            c.transitionLength(visual.ultimoClip == null ? 0 : 6);
            visual.ultimoClip = clip;
            visual.tickCambioClip = tickCount;
        } else if (tickCount - visual.tickCambioClip > 8) {
            c.transitionLength(0);   // pasado el cambio, sin transición
        }
        return estado.setAndContinue(clip);
    }

    private RawAnimation clipActual() {
        return switch (estado()) {
            case DESPEGANDO -> DESPEGUE;
            case ATERRIZANDO -> ATERRIZAJE;
            case MUERTO -> MUERTE;
            case APARCADO -> SUELO;
            // Flying is the only state that depends on the client-side manoeuvre phase.
            case VUELO -> switch (visual.fase) {
                case ESTACIONARIO -> ESTACIONARIO;
                case ACELERANDO -> ACELERAR;
                case CRUCERO -> CRUCERO;
                case FRENANDO -> FRENAR;
                case GIRO_IZQ -> GIRAR_IZQ;
                case GIRO_DER -> GIRAR_DER;
            };
        };
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> clave) {
        super.onSyncedDataUpdated(clave);
        // On the client only, so the visual state resets when the synced phase changes.
        if (ESTADO.equals(clave) && this.level().isClientSide) {
            visual.alCambiarEstado(this);
        }
    }
}
