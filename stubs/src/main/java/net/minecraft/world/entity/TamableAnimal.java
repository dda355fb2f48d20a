// Stand-in for Minecraft's TamableAnimal (the game cannot be had here): owner, taming and sitting.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_FLAGS_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(TamableAnimal.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);
    @Nullable private UUID ownerUUID;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FLAGS_ID, (byte) 0);
    }

    private boolean bandera(int b) { return (entityData.get(DATA_FLAGS_ID) & b) != 0; }

    private void bandera(int b, boolean v) {
        byte f = entityData.get(DATA_FLAGS_ID);
        entityData.set(DATA_FLAGS_ID, (byte) (v ? f | b : f & ~b));
    }

    public boolean isTame() { return bandera(4); }
    /**
     * The second argument is ignored here, while in the game true also applies the animal's taming
     * side effects.
     */
    public void setTame(boolean t, boolean aplicar) { bandera(4, t); }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean s) { orderedToSit = s; }
    public boolean isInSittingPose() { return bandera(1); }
    public void setInSittingPose(boolean s) { bandera(1, s); }
    @Override @Nullable public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(@Nullable UUID u) { ownerUUID = u; }

    /**
     * Unlike the game, no tame-animal advancement trigger fires for the player.
     */
    public void tame(Player p) {
        setTame(true, true);
        setOwnerUUID(p.getUUID());
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        return ownerUUID == null ? null : level().getPlayerByUUID(ownerUUID);
    }

    public boolean unableToMoveToOwner() { return isOrderedToSit() || isPassenger() || getLeashed(); }

    /**
     * This always gives false, so a leash never keeps the animal from moving to its owner, unlike
     * in the game.
     */
    private boolean getLeashed() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            setTame(true, false);
        }
        orderedToSit = tag.getBoolean("Sitting");
        setInSittingPose(orderedToSit);
    }

    /** Huye al recibir daño (mientras no esté sentada por orden). */
    public static class TamableAnimalPanicGoal extends PanicGoal {
        private final TamableAnimal animal;

        public TamableAnimalPanicGoal(TamableAnimal animal, double velocidad) {
            super(animal, velocidad);
            this.animal = animal;
        }

        @Override
        public boolean canUse() { return !animal.isOrderedToSit() && super.canUse(); }
    }
}
