// Stand-in for Minecraft's ItemEntity (the game cannot be had here): a dropped stack that falls, ages and is picked up by players.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;

    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;
    public int lifespan = LIFETIME;
    @Nullable private UUID thrower, target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack pila) {
        this(level, x, y, z, pila, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack pila, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setYRot(random.nextFloat() * 360f);
        setItem(pila);
    }

    /**
     * Nothing is synced, so clients never learn the stack; Minecraft syncs the item through entity
     * data.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack pila) { item = pila; }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setNeverPickUp() { pickupDelay = INFINITE_PICKUP_DELAY; }
    public void setPickUpDelay(int t) { pickupDelay = t; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setUnlimitedLifetime() { age = -32768; }
    public void setExtendedLifetime() { age = -6000; }
    public void setThrower(Entity e) { thrower = e.getUUID(); }
    public void setTarget(@Nullable UUID u) { target = u; }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (item.getItem().onEntityItemUpdate(item, this)) return;
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        // Nearby matching stacks never merge and the item does not float in water, unlike
        // Minecraft's item entities.
        move(MoverType.SELF, getDeltaMovement());
        float roce = onGround() ? 0.6f * 0.98f : 0.98f;
        setDeltaMovement(getDeltaMovement().multiply(roce, 0.98, roce));
        if (age != -32768) age++;
        if (!level().isClientSide && age >= lifespan) discard();
    }

    /** Un jugador lo toca: la pila entra en su inventario (lo que quepa). */
    public void playerTouch(Player p) {
        if (level().isClientSide || hasPickUpDelay() || (target != null && !target.equals(p.getUUID()))) return;
        int antes = item.getCount();
        if (p.getInventory().add(item)) {
            p.take(this, antes);
            if (item.isEmpty()) discard();
        }
    }

    @Override public boolean isAttackable() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Lifespan and health are not saved, while NeoForge stores Lifespan and Minecraft stores
        // Health.
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.contains("Item", 10)) setItem(ItemStack.parse(level().registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        else setItem(ItemStack.EMPTY);
        if (item.isEmpty()) discard();
    }
}
