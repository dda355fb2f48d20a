// Stand-in for Minecraft's EntityModelSet (the game cannot be had here): bakes model layers (art-less: an empty part).
package net.minecraft.client.model.geom;

public class EntityModelSet {
    /**
     * Always an empty part; Minecraft bakes the layer's cubes.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(java.util.List.of(), java.util.Map.of()); }
}
