// Stand-in for Minecraft's BlockRenderDispatcher (the game cannot be had here): block models (art-less here)
// and a model renderer that writes their quads.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager models;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(ModelManager models) { this.models = models; }

    /**
     * Always the missing model, whatever the state, unlike the game.
     */
    public BakedModel getBlockModel(BlockState state) { return models.getMissingModel(); }

    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {}
}
