package com.velnevex.celestech.dron;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.red.EfectoDronPayload;
import com.velnevex.celestech.registro.ModEntidades;
import com.velnevex.celestech.seguridad.SeguridadRed;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * El proyectil del dron. No físico: avanza recto a paso constante y se detiene
 * en el primer bloque o criatura. Al tocar a una criatura aplica el daño
 * configurado y manda el efecto de impacto a los clientes cercanos.
 *
 * No sincroniza datos de entidad: el servidor comprueba el impacto y avisa con
 * un payload, y el cliente simula la traza por su cuenta.
 */
public class BalaDron extends Projectile {

    /**
     * Distance covered per tick; with VIDA of 12 the bullet reaches at most 3.5 * 12 = 42 blocks
     * before it discards itself.
     */
    public static final double VELOCIDAD = 3.5;   // bloques/tic
    public static final int VIDA = 12;            // tics hasta autodestruirse
    private static final double EMPUJON = 0.15;

    /** Callback del cliente que pinta la traza. */
    public static Consumer<BalaDron> alTickEnCliente = b -> {};

    @Nullable
    private UUID propietario;
    private int edad;

    public BalaDron(EntityType<? extends BalaDron> tipo, Level nivel) {
        super(tipo, nivel);
        // With noPhysics set, the engine does not collide the bullet, so tick() has to trace
        // blocks and creatures itself every tick.
        this.noPhysics = true; // las colisiones las trazamos nosotros
    }

    /** punto de partida para rehacer la traza en el cliente */
    public Vec3 origen = Vec3.ZERO;
    public boolean rozada;

    /** Crea una bala en la boca del cañón del dron y empieza a volar. */
    public static BalaDron disparar(DronCombate dron, Vec3 boca, Vec3 dir) {
        // The bullet takes its level from the drone and only spawns when addFreshEntity is called
        // below.
        BalaDron bala = new BalaDron(ModEntidades.BALA_DRON.get(), dron.level());
        bala.setOwner(dron);
        // propietario is kept apart from setOwner so the owner check in puedeGolpear and the saved
        // tag both work from a UUID, even with no live owner entity.
        bala.propietario = dron.propietario();
        bala.setPos(boca);
        // origen is the muzzle point on the server; it is later sent as the source of the camera
        // shake effect.
        bala.origen = boca;
        bala.setDeltaMovement(dir.scale(VELOCIDAD));
        // 57.29577951308232 is degrees per radian. A direction of (0, 0, 1) gives a yaw of 0, and
        // (-1, 0, 0) gives a yaw of 90.
        bala.setYRot((float) (Math.atan2(-dir.x, dir.z) * 57.29577951308232));
        // Pitch is negative when the bullet climbs, so a direction of (0, 1, 0) gives -90.
        bala.setXRot((float) (-Math.atan2(dir.y, Math.hypot(dir.x, dir.z)) * 57.29577951308232));
        dron.level().addFreshEntity(bala);
        return bala;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // sin datos sincronizados
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling uses a box inflated by 2.5 blocks so the trail is still drawn while the bullet
        // itself sits just off screen.
        return getBoundingBox().inflate(2.5);
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so rays and other projectiles do not stop on the bullet.
        return false;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int posRotationIncrements) {
        // El cliente simula la traza recta por su cuenta; no aplicamos
        // posiciones de red.
    }

    @Override
    public void tick() {
        // super.tick() runs first so the base projectile bookkeeping, such as tickCount, is up to
        // date before the trace.
        super.tick();
        Vec3 v = getDeltaMovement();

        // En el cliente la traza se simula aquí mismo para no transmitir cada bala.
        if (level().isClientSide) {
            // On the client, origen is set again on the first tick from the position it received,
            // as the start of its own trail.
            if (this.tickCount == 1) origen = position();
            Vec3 destino = position().add(v);
            HitResult golpe = level().clip(new ClipContext(position(), destino,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (golpe.getType() != HitResult.Type.MISS) {
                // On the client a block stops the trail at the hit point; creatures are not
                // checked here, only the server deals damage.
                setPos(golpe.getLocation());
                discard();
            } else {
                setPos(destino);
                // The trail callback only runs while the bullet lives, never on the tick it is
                // discarded.
                if (++edad >= VIDA) discard();
                else alTickEnCliente.accept(this);
            }
            return;
        }

        // Comprobamos el trayecto del tic: rayo a los bloques + caja de cada
        // criatura. Lo más cercano del recorrido gana.
        HitResult golpe = trazar(v);
        if (golpe.getType() != HitResult.Type.MISS) {
            impactar(golpe);
            return;
        }
        // The position only advances after a clean miss; any hit ends in impactar, which discards
        // the bullet.
        setPos(position().add(v));
        if (++edad >= VIDA) discard();
    }

    private HitResult trazar(Vec3 v) {
        Vec3 desde = position();
        Vec3 hasta = desde.add(v);
        HitResult bloque = level().clip(new ClipContext(desde, hasta,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The entity search is cut off at the block hit, so a creature behind a wall cannot be hit
        // through it.
        if (bloque.getType() != HitResult.Type.MISS) hasta = bloque.getLocation();

        // The search box covers the whole move plus 1 block, and each creature box is inflated by
        // 0.12 for the test.
        EntityHitResult entidad = ProjectileUtil.getEntityHitResult(level(), this, desde, hasta,
                getBoundingBox().expandTowards(v).inflate(1.0),
                this::puedeGolpear, 0.12f);
        // When both are found, the creature is returned, and it lies no farther than the cut-off
        // block point.
        return entidad != null ? entidad : bloque;
    }

    private boolean puedeGolpear(Entity e) {
        if (!(e instanceof LivingEntity vivo) || !vivo.isAlive() || vivo.isSpectator()) return false;
        if (e instanceof DronCombate) return false;
        if (e instanceof Player p) {
            // The owner, creative players and invulnerable players are never hit, whatever the
            // config says.
            if (p.getUUID().equals(propietario) || p.isCreative() || p.getAbilities().invulnerable) return false;
            if (!Configuracion.defensasContraJugadores(level())) return false;
            return !SeguridadRed.esInmuneADrones(p, propietario);
        }
        return true;
    }

    private void impactar(HitResult golpe) {
        ServerLevel nivel = (ServerLevel) level();
        Vec3 sitio = golpe.getLocation();
        // contra is the reverse of the flight direction, sent as the facing of the creature hit
        // effect.
        Vec3 contra = getDeltaMovement().normalize().scale(-1);

        if (golpe instanceof EntityHitResult e && e.getEntity() instanceof LivingEntity vivo) {
            golpear(vivo);
            EfectoDronPayload.enviarCerca(nivel, new EfectoDronPayload(0, sitio, contra, 0));
        } else if (golpe instanceof BlockHitResult b) {
            // For a block, the face normal is sent instead, so the effect points out of the face
            // that was hit.
            Vec3i n = b.getDirection().getNormal();
            EfectoDronPayload.enviarCerca(nivel, new EfectoDronPayload(1, sitio,
                    new Vec3(n.getX(), n.getY(), n.getZ()), 0));
        }
        discard();
    }

    private void golpear(LivingEntity vivo) {
        float dano = vivo instanceof Player ? Configuracion.dronDanoJugador() : Configuracion.dronDanoCriatura();
        Entity dueno = getOwner();
        // EnderMan esquiva los proyectiles: se le aplica un ataque directo en su lugar.
        DamageSource fuente = vivo instanceof EnderMan && dueno instanceof LivingEntity atacante
                ? damageSources().mobAttack(atacante)
                : damageSources().mobProjectile(this, dueno instanceof LivingEntity l ? l : null);

        Vec3 dir = getDeltaMovement().normalize();
        Vec3 velocidadAntes = vivo.getDeltaMovement();
        // Se salta el hueco de invulnerabilidad tras cada golpe: cada bala es un
        // proyectil aparte y tiene que pegar.
        vivo.invulnerableTime = 0;
        // If hurt rejects the damage, the knockback and the player packet are both skipped.
        if (!vivo.hurt(fuente, dano)) return;
        // `hurt` aplica su propio empujón: se restaura la velocidad y se empuja a mano.
        vivo.setDeltaMovement(velocidadAntes);
        // The push is a fixed EMPUJON along the flight direction; knockback takes the reversed
        // vector.
        vivo.knockback(EMPUJON, -dir.x, -dir.z);

        // La velocidad del jugador no viaja en el paquete normal: marcamos el
        // cambio para que cuente como un empujón de verdad.
        if (vivo instanceof ServerPlayer jugador) {
            // hurtMarked makes the server send this player's changed velocity to their client.
            jugador.hurtMarked = true;
            EfectoDronPayload.enviarA(jugador, new EfectoDronPayload(2, origen, dir,
                    Configuracion.dronSacudidaCamara() ? 1 : 0));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only written when set, so the reader treats a missing key as having no owner.
        if (propietario != null) tag.putUUID("propietarioDron", propietario);
        tag.putInt("edad", edad);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        propietario = tag.hasUUID("propietarioDron") ? tag.getUUID("propietarioDron") : null;
        // An old tag without the key reads as age 0, which gives a full lifetime again.
        edad = tag.getInt("edad");
    }
}
