// Stand-in for Minecraft's ModelBlockRenderer (the game cannot be had here): writes a model's quads to a consumer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft, which reseeds the random to 42 before each face and colours only tinted quads,
 * this stub seeds once and colours every quad.
 */
public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int packedLight, int packedOverlay) {
        RandomSource random = RandomSource.create(42L);
        for (Direction d : Direction.values()) {
            for (BakedQuad q : model.getQuads(state, d, random)) consumer.putBulkData(pose, q, red, green, blue, 1.0F, packedLight, packedOverlay);
        }
        for (BakedQuad q : model.getQuads(state, null, random)) consumer.putBulkData(pose, q, red, green, blue, 1.0F, packedLight, packedOverlay);
    }
}
