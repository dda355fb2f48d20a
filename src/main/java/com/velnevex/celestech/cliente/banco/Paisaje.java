package com.velnevex.celestech.cliente.banco;

import com.velnevex.celestech.CelesTech;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * El paisaje verde del Banco en tomas: cambia a musgo la tierra que queda
 * al aire dentro de una zona.
 */
public final class Paisaje {

    private Paisaje() {
    }

    /**
     * Convierte en musgo la tierra, tierra gruesa o pasto con algún lado
     * horizontal libre (aire o reemplazable sin fluido), hasta 24 bloques
     * por debajo de la superficie, en los chunks cargados de la zona.
     *
     * @return cuántos bloques se han cambiado
     */
    public static int vestir(ServerLevel level, int x0, int z0, int x1, int z1) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        int musgo = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Skips unloaded chunks so the scan never forces them to load.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                // Top of the highest blocking block ignoring leaves; the scan starts one below it.
                int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                // At most 24 layers deep, stopping above the minimum build height.
                for (int y = h - 1; y >= h - 24 && y > level.getMinBuildHeight(); y--) {
                    BlockState b = level.getBlockState(p.set(x, y, z));
                    if (!(b.is(Blocks.DIRT) || b.is(Blocks.COARSE_DIRT)
                            || b.is(Blocks.GRASS_BLOCK))) {
                        continue;
                    }
                    boolean alAire = false;
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        BlockState v = level.getBlockState(q.setWithOffset(p, d));
                        // Replaceable blocks holding fluid do not count, so dirt next to water
                        // stays as it is.
                        if (v.isAir() || (v.canBeReplaced() && v.getFluidState().isEmpty())) {
                            alAire = true;
                            break;
                        }
                    }
                    if (alAire) {
                        // No neighbour updates are sent, only client updates, so nearby blocks are
                        // not triggered.
                        level.setBlock(p, Blocks.MOSS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        musgo++;
                    }
                }
            }
        }
        CelesTech.LOGGER.info("BANCO tomas: paisaje vestido de verde ({} caras de tierra a musgo)", musgo);
        return musgo;
    }

}
