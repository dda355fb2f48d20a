// Stand-in for NeoForge's IEnergyStorage (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
  /** Adds up to {@code toReceive}; returns how much went in (or would, when simulating). */
  int receiveEnergy(int toReceive, boolean simulate);
  /** Removes up to {@code toExtract}; returns how much came out (or would). */
  int extractEnergy(int toExtract, boolean simulate);
  int getEnergyStored();
  int getMaxEnergyStored();
  boolean canExtract();
  boolean canReceive();
}
