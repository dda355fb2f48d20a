// Stand-in for Minecraft's ItemRenderer (the game cannot be had here): item models are art-less; nothing is drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft, getModel always gives the missing model whatever the stack, and the render
 * methods draw nothing.
 */
public class ItemRenderer {
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        return Minecraft.getInstance().getModelManager().getMissingModel();
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack pose, MultiBufferSource buffers, @Nullable Level level, int seed) {}

    public void renderStatic(@Nullable LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                             PoseStack pose, MultiBufferSource buffers, @Nullable Level level, int packedLight,
                             int packedOverlay, int seed) {}

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay, BakedModel model) {}
}
