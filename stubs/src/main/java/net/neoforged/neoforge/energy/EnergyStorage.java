// Stand-in for NeoForge's EnergyStorage (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.energy;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/** A buffer of energy with a capacity and per-call limits in and out; saved as an int tag. */
public class EnergyStorage implements IEnergyStorage, INBTSerializable<Tag> {
  protected int energy;
  protected int capacity;
  protected int maxReceive;
  protected int maxExtract;

  public EnergyStorage(int capacity) { this(capacity, capacity, capacity, 0); }
  public EnergyStorage(int capacity, int maxTransfer) { this(capacity, maxTransfer, maxTransfer, 0); }
  public EnergyStorage(int capacity, int maxReceive, int maxExtract) { this(capacity, maxReceive, maxExtract, 0); }

  public EnergyStorage(int capacity, int maxReceive, int maxExtract, int energy) {
    this.capacity = capacity;
    this.maxReceive = maxReceive;
    this.maxExtract = maxExtract;
    this.energy = Math.max(0, Math.min(capacity, energy));
  }

  @Override public int receiveEnergy(int toReceive, boolean simulate) {
    if (!canReceive() || toReceive <= 0) return 0;
    int in = Math.max(0, Math.min(capacity - energy, Math.min(maxReceive, toReceive)));
    if (!simulate) energy += in;
    return in;
  }

  @Override public int extractEnergy(int toExtract, boolean simulate) {
    if (!canExtract() || toExtract <= 0) return 0;
    int out = Math.max(0, Math.min(energy, Math.min(maxExtract, toExtract)));
    if (!simulate) energy -= out;
    return out;
  }

  @Override public int getEnergyStored() { return energy; }
  @Override public int getMaxEnergyStored() { return capacity; }
  @Override public boolean canExtract() { return maxExtract > 0; }
  @Override public boolean canReceive() { return maxReceive > 0; }

  @Override public Tag serializeNBT(HolderLookup.Provider provider) { return IntTag.valueOf(energy); }

  @Override public void deserializeNBT(HolderLookup.Provider provider, Tag nbt) {
    if (!(nbt instanceof IntTag intNbt)) throw new IllegalArgumentException("Can not deserialize to an instance that isn't the default implementation");
    energy = intNbt.getAsInt();
  }
}
