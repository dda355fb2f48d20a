package com.velnevex.celestech.meteorito;

import com.velnevex.celestech.registro.ModSonidos;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Dónde cae un meteorito y el cráter que abre: un cuenco en el suelo con el núcleo del
 * tipo en el fondo ({@link TipoMeteorito#celdasNucleo()} bloques, de ellos
 * {@link TipoMeteorito#celdasBrutas()} de su bloque de núcleo y el resto del secundario).
 */
public final class GeneradorImpactoMeteorito {

    /** Radio del cráter. */
    public static final int RADIO = 5;
    /** Distancia mínima a cualquier bloque con entidad (máquinas, cofres...). */
    public static final int DISTANCIA_ESTRUCTURAS = 12;
    /** Cuánto se aparta cada intento, y cuántos intentos hay. */
    private static final int PASO = 16, INTENTOS = 8;

    /** Aviso de carga de chunk de un impacto en vuelo; dura algo más que el intervalo con que se renueva. */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("celestech_meteorito", Comparator.comparingLong(ChunkPos::toLong), 60);

    private GeneradorImpactoMeteorito() {}

    /** Mantiene cargada la zona de un impacto (se renueva mientras sigue en vuelo). */
    public static void mantenerCargado(ServerLevel level, BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        // Radius-2 ticket around the impact chunk. It lapses after 60 ticks, so it only holds
        // while this keeps being called.
        level.getChunkSource().addRegionTicket(TICKET, chunk, 2, chunk);
    }

    /** El bloque de la superficie en esa columna (el más alto que frena el movimiento, sin hojas). */
    public static BlockPos alSuelo(ServerLevel level, BlockPos pos) {
        // Loads the chunk first so the heightmap reads real terrain and not an ungenerated column.
        level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        // The heightmap gives the first free Y above the top block, hence the -1. An empty column
        // is clamped to the lowest build height.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()) - 1;
        return new BlockPos(pos.getX(), Math.max(y, level.getMinBuildHeight()), pos.getZ());
    }

    /** Si hay alguna estructura (un bloque con entidad) cerca del sitio. */
    private static boolean hayEstructura(ServerLevel level, BlockPos sitio) {
        int r = DISTANCIA_ESTRUCTURAS;
        // Visits every chunk touching the square of side 2r+1. The >> 4 floors negative
        // coordinates too, so x = -3 and r = 12 gives -15 >> 4 = -1.
        for (int cx = (sitio.getX() - r) >> 4; cx <= (sitio.getX() + r) >> 4; cx++) {
            for (int cz = (sitio.getZ() - r) >> 4; cz <= (sitio.getZ() + r) >> 4; cz++) {
                for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
                    BlockPos p = be.getBlockPos();
                    // Square and horizontal only: a block entity at any height inside the square
                    // counts.
                    if (Math.abs(p.getX() - sitio.getX()) <= r && Math.abs(p.getZ() - sitio.getZ()) <= r) return true;
                }
            }
        }
        return false;
    }

    /** Aparta el sitio de las estructuras, probando en las ocho direcciones cada vez más lejos. */
    public static BlockPos apartarDeEstructuras(ServerLevel level, BlockPos suelo) {
        return apartar(level, suelo, 0, 0);
    }

    private static BlockPos apartar(ServerLevel level, BlockPos suelo, double dx, double dz) {
        if (!hayEstructura(level, suelo)) return suelo;
        // With an origin, the first direction (k = 0) points away from it. With no direction (0,
        // 0), the search starts towards +X.
        double inicio = dx == 0 && dz == 0 ? 0 : Math.atan2(dz, dx);
        for (int i = 1; i <= INTENTOS; i++) {
            for (int k = 0; k < 8; k++) {
                double a = inicio + k * Math.PI / 4;
                // Ring i lies 16 * i blocks out. That makes up to 8 rings of 8 directions (64
                // tries) and up to 128 blocks, each attempt set back on the surface.
                BlockPos p = alSuelo(level, suelo.offset((int) Math.round(Math.cos(a) * PASO * i), 0,
                        (int) Math.round(Math.sin(a) * PASO * i)));
                if (!hayEstructura(level, p)) return p;
            }
        }
        // If every try is near a structure, it still falls on the original site.
        return suelo;
    }

    /** El sitio de caída en la columna (x, z), apartado de las estructuras y alejándose de {@code origen}. */
    public static BlockPos elegirSitio(ServerLevel level, int x, int z, BlockPos origen) {
        return apartar(level, alSuelo(level, new BlockPos(x, 0, z)), x - origen.getX(), z - origen.getZ());
    }

    /** Abre el cráter en el sitio y deja el núcleo del tipo en el fondo. */
    public static void generarEn(ServerLevel level, BlockPos sitio, TipoMeteorito tipo) {
        int r = RADIO;
        // Cuenco: media esfera hueca bajo el sitio, abierta hacia arriba.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = -r; dy <= r; dy++) {
                    // Below the surface dy counts twice as much squared, which flattens the bowl.
                    // With r = 5, dy = -3 gives sqrt(18) ≈ 4.24 and is cleared, but dy = -4 gives
                    // sqrt(32) ≈ 5.66 and is not. Above the surface the whole column of radius r
                    // is cleared, so the bowl opens to the sky.
                    double d = Math.sqrt(dx * dx + dz * dz + (dy < 0 ? dy * dy * 2.0 : 0));
                    BlockPos p = sitio.offset(dx, dy, dz);
                    // Never clears bedrock or the lowest build layer.
                    if (d <= r && p.getY() > level.getMinBuildHeight() && !level.getBlockState(p).is(Blocks.BEDROCK)) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        // Núcleo: las celdas en capas de 3x3 desde el fondo del cuenco.
        BlockPos fondo = sitio.below((int) Math.floor(r / Math.sqrt(2.0)));
        for (int i = 0; i < tipo.celdasNucleo(); i++) {
            // Cell i goes to x = i % 3 - 1, z = i / 3 % 3 - 1, y = i / 9, so there are 9 cells per
            // layer building upwards. For example, i = 10 gives (0, 1, -1). The base is floor(5 /
            // √2) = 3 down, which is the deepest cleared cell.
            BlockPos p = fondo.offset(i % 3 - 1, i / 9, i / 3 % 3 - 1);
            // The first celdasBrutas() cells get the core block and the rest get the secondary.
            Block b = i < tipo.celdasBrutas() ? tipo.bloqueNucleo() : tipo.bloqueSecundario();
            level.setBlock(p, b.defaultBlockState(), Block.UPDATE_ALL);
        }
        // With a null player every nearby client hears it; volume 4 widens its range.
        level.playSound(null, sitio, ModSonidos.METEORITO_IMPACTO.get(), SoundSource.AMBIENT, 4.0F, 1.0F);
    }

    /** Elige el sitio de la columna (x, z), abre allí el cráter y devuelve el sitio. */
    public static BlockPos generar(ServerLevel level, int x, int z, TipoMeteorito tipo) {
        // Unlike elegirSitio, there is no origin here, so the search starts towards +X.
        BlockPos sitio = apartarDeEstructuras(level, alSuelo(level, new BlockPos(x, 0, z)));
        generarEn(level, sitio, tipo);
        return sitio;
    }
}
