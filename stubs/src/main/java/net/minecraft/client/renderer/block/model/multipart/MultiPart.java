// Stand-in for Minecraft's MultiPart (the game cannot be had here): a multipart block model (the mod's mixin
// target); baking gives a new model over the missing one (no textures here).
package net.minecraft.client.renderer.block.model.multipart;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class MultiPart {
    private final StateDefinition<Block, BlockState> definition;

    public MultiPart(StateDefinition<Block, BlockState> definition) { this.definition = definition; }

    /**
     * Wraps the missing model; Minecraft bakes each part's model instead.
     */
    public BakedModel bake(ModelBaker baker, Function<Material, TextureAtlasSprite> sprites, ModelState state) {
        return new net.neoforged.neoforge.client.model.BakedModelWrapper<>(Minecraft.getInstance().getModelManager().getMissingModel()) {};
    }
}
