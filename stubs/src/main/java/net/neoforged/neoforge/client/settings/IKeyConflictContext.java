// Stand-in for NeoForge's IKeyConflictContext (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.settings;

/** Where a key binding is live; two bindings on one key only clash when their contexts overlap. */
public interface IKeyConflictContext {
  boolean isActive();
  boolean conflicts(IKeyConflictContext other);
}
