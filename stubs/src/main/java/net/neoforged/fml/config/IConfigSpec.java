// Stand-in for FML's IConfigSpec (the game cannot be had here): only what CelesTech calls.
package net.neoforged.fml.config;

/** A config specification a mod registers (NeoForge's ModConfigSpec is the one CelesTech uses). */
public interface IConfigSpec {
  boolean isEmpty();
}
