// Stand-in for NeoForge's NeoForgeRegistries (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The registries NeoForge adds (fluid types, data attachments); they join
 * {@code BuiltInRegistries.REGISTRY} when this class loads (the host touches it before posting
 * the registry events).
 */
public final class NeoForgeRegistries {
  private NeoForgeRegistries() {}

  /**
   * Only two of NeoForge's registries, joined to the root registry at class load; NeoForge has
   * more.
   */
  public static final Registry<FluidType> FLUID_TYPES = add(new MappedRegistry<>(Keys.FLUID_TYPES));
  public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = add(new MappedRegistry<>(Keys.ATTACHMENT_TYPES));

  private static <R extends Registry<?>> R add(R registry) {
    BuiltInRegistries.REGISTRY.register(ResourceKey.create(BuiltInRegistries.REGISTRY.key(), registry.key().location()), registry, RegistrationInfo.BUILT_IN);
    return registry;
  }

  public static final class Keys {
    private Keys() {}
    public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("fluid_type");
    public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");

    private static <T> ResourceKey<Registry<T>> key(String name) {
      return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
    }
  }
}
