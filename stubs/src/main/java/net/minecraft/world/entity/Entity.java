// Stand-in for Minecraft's Entity (the game cannot be had here): only what CelesTech calls, with plain real behaviour.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    private static final AtomicInteger SIGUIENTE_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = SIGUIENTE_ID.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public float fallDistance;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public float yRotO, xRotO;
    public boolean noPhysics;
    public boolean hurtMarked;
    public int invulnerableTime;
    public boolean horizontalCollision, verticalCollision;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private boolean onGround, noGravity, shiftKeyDown, sprinting, invisible, glowing, invulnerable, silent;
    private int remainingFireTicks;
    @Nullable private RemovalReason removalReason;
    @Nullable private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ─── identidad ───
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    public DamageSources damageSources() { return level.damageSources(); }
    /**
     * No custom name is kept, so this is always the type's description; the game returns a set
     * custom name first and adds team style to the display name.
     */
    public Component getName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return getStringUUID(); }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ─── posición ───
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return blockPosition; }
    public final Vec3 getPosition(float parcial) {
        return new Vec3(Mth.lerp(parcial, xo, getX()), Mth.lerp(parcial, yo, getY()), Mth.lerp(parcial, zo, getZ()));
    }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public final void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }
    public void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }
    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); yRotO = yRot; xRotO = xRot;
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z); }
    public void moveTo(BlockPos p, float yRot, float xRot) { moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yRot, xRot); }
    /**
     * This moves on either side; the game teleports only in a server level, also moving
     * passengers.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int pasos) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { if (Float.isFinite(v)) yRot = v; }
    public void setXRot(float v) { if (Float.isFinite(v)) xRot = Mth.clamp(v % 360f, -90f, 90f); }
    public float getYHeadRot() { return 0f; }
    public void setYHeadRot(float v) {}
    /**
     * The partial tick is ignored; the game interpolates from yRotO and xRotO unless it is 1.
     */
    public float getViewYRot(float parcial) { return yRot; }
    public float getViewXRot(float parcial) { return xRot; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }

    /** Mueve eje a eje parando contra las formas de colisión de los bloques. */
    public void move(MoverType tipo, Vec3 v) {
        if (noPhysics || level == null) {
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            return;
        }
        // Vertical movement is settled first, then x, then z, against block collision shapes only;
        // the game also weighs entity and world border shapes, steps up low ledges and may settle
        // z before x.
        double dx = v.x, dy = v.y, dz = v.z;
        if (dy != 0 && choca(bb.move(0, dy, 0))) dy = ajustar(0, dy, 0);
        double x = getX(), y = getY() + dy, z = getZ();
        AABB caja = dimensions.makeBoundingBox(x, y, z);
        if (dx != 0 && choca(caja.move(dx, 0, 0))) dx = ajustarDesde(caja, dx, 0, 0);
        caja = caja.move(dx, 0, 0);
        if (dz != 0 && choca(caja.move(0, 0, dz))) dz = ajustarDesde(caja, 0, 0, dz);
        horizontalCollision = dx != v.x || dz != v.z;
        verticalCollision = dy != v.y;
        onGround = verticalCollision && v.y < 0;
        setPos(x + dx, y, z + dz);
        if (onGround) {
            if (fallDistance > 0) causeFallDamage(fallDistance, 1f, damageSources().fall());
            fallDistance = 0;
        }
        else if (dy < 0) fallDistance -= (float) dy;
        if (horizontalCollision) setDeltaMovement(dx != v.x ? 0 : deltaMovement.x, deltaMovement.y, dz != v.z ? 0 : deltaMovement.z);
        if (verticalCollision) setDeltaMovement(deltaMovement.x, 0, deltaMovement.z);
    }

    private double ajustar(double dx, double dy, double dz) { return ajustarDesde(bb, dx, dy, dz); }

    /** Reduce el paso por bisección hasta que la caja no choque. */
    private double ajustarDesde(AABB caja, double dx, double dy, double dz) {
        // Twelve halvings leave lo within 1/4096 of contact, so a blocked move can stop up to that
        // share of the step short; the game computes the exact offset. The result scales the
        // single non-zero component.
        double lo = 0, hi = 1;
        for (int i = 0; i < 12; i++) {
            double m = (lo + hi) / 2;
            if (choca(caja.move(dx * m, dy * m, dz * m))) hi = m; else lo = m;
        }
        return (dx != 0 ? dx : dy != 0 ? dy : dz) * lo;
    }

    private boolean choca(AABB caja) {
        int x0 = Mth.floor(caja.minX), x1 = Mth.floor(caja.maxX - 1e-7);
        int y0 = Mth.floor(caja.minY) - 1, y1 = Mth.floor(caja.maxY - 1e-7);
        int z0 = Mth.floor(caja.minZ), z1 = Mth.floor(caja.maxZ - 1e-7);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = level.getBlockState(p);
                    if (s.isAir()) continue;
                    for (AABB b : s.getCollisionShape(level, p).toAabbs())
                        if (b.move(x, y, z).intersects(caja)) return true;
                }
        return false;
    }

    // ─── caja, ojos, mirada ───
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB caja) { bb = caja; }
    public AABB getBoundingBoxForCulling() { return bb; }
    public EntityDimensions getDimensions(Pose pose) { return dimensions; }
    /**
     * The pose follows the shift flag alone; the game keeps a pose in synced data.
     */
    public Pose getPose() { return shiftKeyDown ? Pose.CROUCHING : Pose.STANDING; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float parcial) {
        double x = Mth.lerp(parcial, xo, getX()), y = Mth.lerp(parcial, yo, getY()) + getEyeHeight();
        return new Vec3(x, y, Mth.lerp(parcial, zo, getZ()));
    }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float parcial) { return calculateViewVector(getViewXRot(parcial), getViewYRot(parcial)); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot), g = Math.toRadians(-yRot);
        double cp = Math.cos(p);
        return new Vec3(Math.sin(g) * cp, -Math.sin(p), Math.cos(g) * cp);
    }
    /** Bloque que se mira a {@code distancia} desde los ojos. */
    public net.minecraft.world.phys.HitResult pick(double distancia, float parcial, boolean fluidos) {
        Vec3 ojo = getEyePosition(parcial);
        Vec3 fin = ojo.add(getViewVector(parcial).scale(distancia));
        return level.clip(new net.minecraft.world.level.ClipContext(ojo, fin, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluidos ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public float distanceTo(Entity otra) { return (float) Math.sqrt(distanceToSqr(otra)); }
    public double distanceToSqr(Entity otra) { return distanceToSqr(otra.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(getYRot()); }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }

    // ─── estado ───
    private int airSupply = 300;
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int a) { airSupply = a; }
    public int getMaxAirSupply() { return 300; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    protected int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int nivel) { return getPermissionLevel() >= nivel; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isInvisible() { return invisible; }
    /**
     * Teams are not consulted; the game lets allies see friendly invisible members.
     */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player p) { return isInvisible() && !p.isSpectator(); }
    public void setInvisible(boolean v) { invisible = v; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean v) { glowing = v; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean v) { silent = v; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    /**
     * Water and lava are checked only at the block position, or the eye block for isUnderWater;
     * the game tests the whole bounding box against fluids and keeps the result from its tick.
     */
    public boolean isInWater() { return level != null && level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.WATER); }
    public boolean isInLava() { return level != null && level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.LAVA); }
    public boolean isUnderWater() { return level != null && level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(net.minecraft.tags.FluidTags.WATER); }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, (int) (s * 20)); }
    public void igniteForTicks(int t) { remainingFireTicks = Math.max(remainingFireTicks, t); }
    public void clearFire() { remainingFireTicks = 0; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isPushable() { return false; }
    public boolean isPushedByFluid() { return true; }
    public boolean isPickable() { return false; }
    public float getPickRadius() { return 0f; }
    public boolean isAttackable() { return true; }
    public boolean isSpectator() { return false; }
    public boolean isControlledByLocalInstance() { return level != null && !level.isClientSide; }
    public boolean causeFallDamage(float distancia, float multiplicador, DamageSource fuente) { return false; }
    protected void doPush(Entity otra) {}
    public void push(Entity otra) {}
    /**
     * No scoreboard teams exist here: the colour is always white and no entity is an ally, where
     * the game reads both from teams.
     */
    public int getTeamColor() { return 0xFFFFFF; }
    public boolean isAlliedTo(Entity otra) { return false; }

    public boolean isPassenger() { return false; }

    // ─── ciclo ───
    public void tick() { baseTick(); }
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        // Fire only counts down: a non-immune entity loses one tick and is never hurt, while the
        // game deals onFire damage every 20 ticks; an immune one loses 4, e.g. 10, 6, 2, then
        // clamped to 0.
        if (remainingFireTicks > 0) {
            if (fireImmune()) remainingFireTicks -= 4; else remainingFireTicks--;
            if (remainingFireTicks < 0) remainingFireTicks = 0;
        }
        if (getY() < (level == null ? -64 : level.getMinBuildHeight()) - 64) onBelowWorld();
    }
    protected void onBelowWorld() { discard(); }
    /**
     * Always false without marking the entity hurt; the game sets hurtMarked when isInvulnerableTo
     * does not block the source.
     */
    public boolean hurt(DamageSource fuente, float cantidad) { return false; }
    public boolean isInvulnerableTo(DamageSource fuente) {
        return isRemoved() || invulnerable && !fuente.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !fuente.isCreativePlayer()
                || fuente.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && fireImmune();
    }
    public void handleEntityEvent(byte id) {}
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player jugador, net.minecraft.world.InteractionHand mano) {
        return net.minecraft.world.InteractionResult.PASS;
    }
    public void handleDamageEvent(DamageSource fuente) {}
    public void kill() { remove(RemovalReason.KILLED); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    /**
     * Only the first reason is kept and nothing is notified; the game also drops riders and tells
     * the level callback.
     */
    public void remove(RemovalReason motivo) { setRemoved(motivo); }
    protected void setRemoved(RemovalReason motivo) { if (removalReason == null) removalReason = motivo; }
    public boolean isRemoved() { return removalReason != null; }
    public void unsetRemoved() { removalReason = null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> clave) {}
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> valores) {}

    // ─── guardado ───
    public boolean save(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        if (!type.canSerialize()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Air supply, silence and passengers are not written, though the game saves them as Air,
        // Silent and Passengers.
        tag.put("Pos", listaDobles(getX(), getY(), getZ()));
        tag.put("Motion", listaDobles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag l = new ListTag();
            for (String t : tags) l.add(net.minecraft.nbt.StringTag.valueOf(t));
            tag.put("Tags", l);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag adjuntos = serializeAttachments(level.registryAccess());
        if (adjuntos != null) tag.put("neoforge:attachments", adjuntos);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6), mov = tag.getList("Motion", 6), rot = tag.getList("Rotation", 5);
        // Motion and position are taken as saved; the game zeroes motion parts above 10 in size
        // and rejects a non-finite position.
        if (mov.size() == 3) setDeltaMovement(mov.getDouble(0), mov.getDouble(1), mov.getDouble(2));
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        tags.clear();
        ListTag l = tag.getList("Tags", 8);
        for (int i = 0; i < l.size(); i++) tags.add(l.getString(i));
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData");
        if (tag.contains("neoforge:attachments", 10)) deserializeAttachments(level.registryAccess(), tag.getCompound("neoforge:attachments"));
        readAdditionalSaveData(tag);
    }

    private static ListTag listaDobles(double... v) {
        ListTag l = new ListTag();
        for (double d : v) l.add(DoubleTag.valueOf(d));
        return l;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getStringUUID() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(type)
                + " " + String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
