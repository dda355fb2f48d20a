// Stand-in for Minecraft's Animal (the game cannot be had here): food, love and breeding of farm-like mobs.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public abstract boolean isFood(ItemStack pila);

    public boolean canFallInLove() { return inLove <= 0; }
    public boolean isInLove() { return inLove > 0; }
    /**
     * The player is ignored; Minecraft also records them as the love cause.
     */
    public void setInLove(Player p) { inLove = 600; }
    public void resetLove() { inLove = 0; }
    public boolean canMate(Animal otro) { return otro != this && otro.getClass() == getClass() && isInLove() && otro.isInLove(); }

    @Override
    protected InteractionResult mobInteract(Player jugador, InteractionHand mano) {
        ItemStack pila = jugador.getItemInHand(mano);
        // Feeding a baby does nothing here, whereas Minecraft consumes the food and ages the baby
        // up.
        if (isFood(pila)) {
            if (!level().isClientSide && getAge() == 0 && canFallInLove()) {
                pila.consume(1, jugador);
                setInLove(jugador);
                return InteractionResult.SUCCESS;
            }
            if (level().isClientSide) return InteractionResult.CONSUME;
        }
        return super.mobInteract(jugador, mano);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (inLove > 0) inLove--;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("InLove", inLove);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inLove = tag.getInt("InLove");
    }
}
