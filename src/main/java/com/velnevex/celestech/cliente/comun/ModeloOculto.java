package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.multibloque.BloqueMiembro;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * Envoltorio del modelo de los bloques de multibloque. Si el bloque está marcado
 * como {@code OCULTO}, no pinta su geometría propia: sirve solo los quads que
 * {@link ArmazonEnChunk} tiene para su posición, en la capa de recorte.
 */
public class ModeloOculto extends BakedModelWrapper<BakedModel> {

    /** Capa única de los bloques ocultos. */
    private static final ChunkRenderTypeSet RECORTE = ChunkRenderTypeSet.of(RenderType.cutoutMipped());

    public ModeloOculto(BakedModel original) {
        super(original);
    }

    private static boolean oculto(@Nullable BlockState state) {
        // States without the OCULTO property are treated as visible.
        return state != null && state.hasProperty(BloqueMiembro.OCULTO)
                && state.getValue(BloqueMiembro.OCULTO);
    }

    /** En un bloque oculto la data lleva sus quads, si se conocen. */
    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        if (!oculto(state)) return super.getModelData(level, pos, state, data);
        // With no known quads the data is EMPTY, and getQuads then returns an empty list.
        List<BakedQuad> quads = ArmazonEnChunk.quads(pos);
        return quads == null ? ModelData.EMPTY
                : ModelData.builder().with(ArmazonEnChunk.QUADS, quads).build();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction lado,
                                    RandomSource azar, ModelData data, @Nullable RenderType tipo) {
        if (!oculto(state)) return super.getQuads(state, lado, azar, data, tipo);
        List<BakedQuad> quads = data.get(ArmazonEnChunk.QUADS);
        // Solo sin lado concreto y solo en la capa de recorte, para no repetirlos.
        return quads != null && lado == null && (tipo == null || tipo == RenderType.cutoutMipped())
                ? quads : List.of();
    }

    /** Sin data, un bloque oculto no pinta nada. */
    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction lado,
                                    RandomSource azar) {
        // Without the ModelData the stored quads cannot be reached.
        return oculto(state) ? List.of() : super.getQuads(state, lado, azar);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource azar, ModelData data) {
        // Matches the layer getQuads checks, so the chunk asks for the quads in that layer.
        return oculto(state) ? RECORTE : super.getRenderTypes(state, azar, data);
    }
}
