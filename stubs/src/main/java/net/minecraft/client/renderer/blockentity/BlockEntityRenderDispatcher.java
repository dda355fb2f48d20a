// Stand-in for Minecraft's BlockEntityRenderDispatcher (the game cannot be had here): block entity
// renderers by type (as registered) and calls into them.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Puts the renderer made for a type (the host, after EntityRenderersEvent.RegisterRenderers). */
    public void poner(BlockEntityType<?> type, BlockEntityRenderer<?> renderer) { renderers.put(type, renderer); }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer<E> r = getRenderer(blockEntity);
        // Minecraft also checks that the type accepts the block state and that shouldRender
        // passes, and takes light from the level; this stub skips both checks and always uses full
        // brightness.
        if (r != null && blockEntity.hasLevel()) {
            r.render(blockEntity, partialTick, pose, buffers, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        }
    }

    public <E extends BlockEntity> boolean renderItem(E blockEntity, PoseStack pose, MultiBufferSource buffers,
                                                      int packedLight, int packedOverlay) {
        BlockEntityRenderer<E> r = getRenderer(blockEntity);
        if (r == null) return true;
        r.render(blockEntity, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false), pose, buffers, packedLight, packedOverlay);
        return false;
    }
}
