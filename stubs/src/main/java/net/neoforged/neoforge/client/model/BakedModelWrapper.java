// Stand-in for NeoForge's BakedModelWrapper (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

/** A model that hands everything to the model it wraps; subclasses change what they need. */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
  protected final T originalModel;

  public BakedModelWrapper(T originalModel) { this.originalModel = originalModel; }

  @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) { return originalModel.getQuads(state, side, rand); }

  @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
    return originalModel.getQuads(state, side, rand, data, renderType);
  }

  @Override public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
    return originalModel.getModelData(level, pos, state, data);
  }

  @Override public boolean useAmbientOcclusion() { return originalModel.useAmbientOcclusion(); }
  @Override public boolean isGui3d() { return originalModel.isGui3d(); }
  @Override public boolean usesBlockLight() { return originalModel.usesBlockLight(); }
  @Override public boolean isCustomRenderer() { return originalModel.isCustomRenderer(); }
  @Override public TextureAtlasSprite getParticleIcon() { return originalModel.getParticleIcon(); }
  @Override public TextureAtlasSprite getParticleIcon(ModelData data) { return originalModel.getParticleIcon(data); }

  @Override public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
    return originalModel.getRenderTypes(state, rand, data);
  }
}
