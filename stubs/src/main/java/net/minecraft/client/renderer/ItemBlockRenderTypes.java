// Stand-in for Minecraft's ItemBlockRenderTypes (the game cannot be had here): the chunk layers of a block
// (solid unless a layer was set for it).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;

public class ItemBlockRenderTypes {
    private static final Map<Block, ChunkRenderTypeSet> LAYERS = new HashMap<>();

    public static void setRenderLayer(Block block, RenderType type) { LAYERS.put(block, ChunkRenderTypeSet.of(type)); }

    public static ChunkRenderTypeSet getRenderLayers(BlockState state) {
        return LAYERS.getOrDefault(state.getBlock(), ChunkRenderTypeSet.of(RenderType.solid()));
    }
}
