// Stand-in for NeoForge's KeyConflictContext (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
  /** Always live. */
  UNIVERSAL {
    @Override public boolean isActive() { return true; }
    @Override public boolean conflicts(IKeyConflictContext other) { return true; }
  },
  /** Live while a screen is open. */
  GUI {
    @Override public boolean isActive() { return Minecraft.getInstance().screen != null; }
    // Unlike NeoForge, this also conflicts with UNIVERSAL.
    @Override public boolean conflicts(IKeyConflictContext other) { return this == other || other == UNIVERSAL; }
  },
  /** Live while no screen is open. */
  IN_GAME {
    @Override public boolean isActive() { return !GUI.isActive(); }
    @Override public boolean conflicts(IKeyConflictContext other) { return this == other || other == UNIVERSAL; }
  }
}
