// Stand-in for Jade's IJadeProvider (Jade cannot be had here): a provider's id.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IJadeProvider {
    ResourceLocation getUid();
}
