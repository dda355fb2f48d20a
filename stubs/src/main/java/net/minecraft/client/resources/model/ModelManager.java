// Stand-in for Minecraft's ModelManager (the game cannot be had here): atlases by id and the (empty) missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BakedModel missing = new BakedModel() {
        // No faces here; the game's missing model is a cube bearing the missing texture.
        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }

        @Override public boolean useAmbientOcclusion() { return false; }

        @Override public boolean isGui3d() { return false; }

        @Override public boolean usesBlockLight() { return false; }

        @Override public boolean isCustomRenderer() { return false; }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(ResourceLocation.withDefaultNamespace("missingno"));
        }
    };

    public TextureAtlas getAtlas(ResourceLocation location) { return atlases.computeIfAbsent(location, TextureAtlas::new); }

    public BakedModel getMissingModel() { return missing; }
}
