// Stand-in for Jade's JadeIds (Jade cannot be had here): the ids of Jade's own tooltip parts CelesTech removes.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public final class JadeIds {
    public static final ResourceLocation UNIVERSAL_ITEM_STORAGE = ResourceLocation.fromNamespaceAndPath("jade", "item_storage");
    public static final ResourceLocation UNIVERSAL_FLUID_STORAGE = ResourceLocation.fromNamespaceAndPath("jade", "fluid_storage");

    private JadeIds() {}
}
