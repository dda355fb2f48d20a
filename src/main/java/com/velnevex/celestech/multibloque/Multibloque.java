package com.velnevex.celestech.multibloque;

import com.velnevex.celestech.registro.ModBloques;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Forma de las máquinas multibloque: cada forma se pinta como {@code String[]} por capas
 * desde la base ({@code '.'} aire, {@code 'C'} pared, {@code 'S'} relleno,
 * {@code 'R'} rampa) y el carácter {@code 'M'} marca el lugar del controlador.
 * <p>
 * Las piezas se guardan en coordenadas relativas al controlador mirando al norte.
 * {@link #validar} la mide contra el mundo girada hacia donde mira el controlador.
 */
public final class Multibloque {

    /** Lo que hace falta en cada pieza de la forma. */
    public enum Rol {
        /** Pieza de la carcasa: un miembro del multibloque que no sea rampa. */
        PARED,
        /** Hueco: aire. */
        AIRE,
        /** Un bloque de {@link ModBloques#RAMPA}, que {@link #construir} coloca solo. */
        RAMPA,
        /** Relleno ({@code 'S'} en las formas por capas); se mide como una pared. */
        RELLENO;

        /** Si en la pieza debe acabar un bloque de la máquina (lo demás queda en el aire). */
        public boolean llevaBloque() {
            return this != AIRE;
        }
    }

    /** El resultado de medir la forma sobre el mundo. */
    public record Resultado(boolean valido, int tier, List<BlockPos> paredes) {
        /** La forma no se cumple. */
        static final Resultado INVALIDO = new Resultado(false, 0, List.of());
        /** Todavía no se puede medir: parte de la forma cae en chunks no cargados. */
        public static final Resultado SIN_CARGAR = new Resultado(false, 0, List.of());
    }

    private final Map<BlockPos, Rol> piezas;

    private Multibloque(Map<BlockPos, Rol> piezas) {
        this.piezas = piezas;
    }

    /**
     * Cubo hueco de lado {@code lado}: los bordes son pared, el interior aire y el
     * controlador queda en el centro de la capa de la base.
     */
    public static Multibloque cuboHueco(int lado) {
        // Integer halving sets the reach: lado 5 gives r 2 and x, z from -2 to 2, five blocks
        // across; an even lado 4 still gives r 2, so the shape spans five blocks, not four.
        int r = lado / 2;
        Map<BlockPos, Rol> piezas = new LinkedHashMap<>();
        for (int y = 0; y < lado; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    // The controller's own cell is left out, so the shape never tests or
                    // overwrites the controller block.
                    if (x == 0 && y == 0 && z == 0) continue;
                    // Base and top layers are entirely wall; in between, only the outer ring at
                    // |x| or |z| equal to r is wall, and the rest is hollow.
                    boolean borde = y == 0 || y == lado - 1
                            || Math.abs(x) == r || Math.abs(z) == r;
                    piezas.put(new BlockPos(x, y, z), borde ? Rol.PARED : Rol.AIRE);
                }
            }
        }
        return new Multibloque(piezas);
    }

    /**
     * Una forma pintada por capas desde la base. {@code 'M'} marca el controlador (si
     * aparece varias veces, cuenta la última). Las posiciones quedan relativas al
     * controlador mirando al norte, igual que {@link #cuboHueco}.
     */
    public static Multibloque porCapas(String[]... capas) {
        BlockPos controlador = null;
        for (int y = 0; y < capas.length; y++) {
            for (int z = 0; z < capas[y].length; z++) {
                // Only the first 'M' in a row is found; a later row with 'M' replaces the
                // position, so the last row that holds one wins.
                int x = capas[y][z].indexOf('M');
                if (x >= 0) controlador = new BlockPos(x, y, z);
            }
        }
        if (controlador == null) throw new IllegalArgumentException("la forma no tiene controlador (M)");

        Map<BlockPos, Rol> piezas = new LinkedHashMap<>();
        for (int y = 0; y < capas.length; y++) {
            for (int z = 0; z < capas[y].length; z++) {
                String fila = capas[y][z];
                for (int x = 0; x < fila.length(); x++) {
                    // 'M' and any unknown character map to null and are not stored as pieces, so
                    // the controller cell is never measured or built.
                    Rol rol = switch (fila.charAt(x)) {
                        case 'C' -> Rol.PARED;
                        case 'R' -> Rol.RAMPA;
                        case 'S' -> Rol.RELLENO;
                        case '.' -> Rol.AIRE;
                        default -> null;
                    };
                    // Subtracting the controller makes it the origin: 'M' at column 2, layer 0,
                    // row 1 turns a 'C' at column 0, row 1 into (-2, 0, 0).
                    if (rol != null) piezas.put(new BlockPos(x, y, z).subtract(controlador), rol);
                }
            }
        }
        return new Multibloque(piezas);
    }

    /** Las piezas de la forma, relativas al controlador mirando al norte. */
    public Map<BlockPos, Rol> piezas() {
        return Collections.unmodifiableMap(piezas);
    }

    /** Gira una posición relativa del norte a {@code frente}. */
    public static BlockPos girar(BlockPos relativa, Direction frente) {
        return relativa.rotate(rotacionDe(frente));
    }

    /**
     * Gira una caja (en píxeles, con el centro de bloque en el 8) de norte a
     * {@code frente}.
     */
    public static double[] girarCaja(double[] caja, Direction frente) {
        // Coordinates are shifted so the block centre is the origin, rotated, then shifted back by
        // 8; Y is left as it is.
        double ax = caja[0] - 8, az = caja[2] - 8;
        double bx = caja[3] - 8, bz = caja[5] - 8;
        double[] p = switch (rotacionDe(frente)) {
            // After rotating, a corner's min and max can swap, so the caja is rebuilt below with
            // min and max on each axis.
            case CLOCKWISE_90 -> new double[]{-az, ax, -bz, bx};
            case CLOCKWISE_180 -> new double[]{-ax, -az, -bx, -bz};
            case COUNTERCLOCKWISE_90 -> new double[]{az, -ax, bz, -bx};
            default -> new double[]{ax, az, bx, bz};
        };
        return new double[]{
            Math.min(p[0], p[2]) + 8, caja[1], Math.min(p[1], p[3]) + 8,
            Math.max(p[0], p[2]) + 8, caja[4], Math.max(p[1], p[3]) + 8};
    }

    /**
     * Cuánto se extiende la forma, girada hacia {@code frente}, en la dirección
     * {@code hacia}, en bloques desde el controlador.
     */
    public int alcance(Direction frente, Direction hacia) {
        Rotation rotacion = rotacionDe(frente);
        // Starts at 0, so a shape that reaches nothing in that direction returns 0 and never a
        // negative value.
        int max = 0;
        for (BlockPos p : piezas.keySet()) {
            BlockPos r = p.rotate(rotacion);
            // The dot product with the direction's step measures the distance along it: with hacia
            // EAST, a piece at rotated x 3 gives 3.
            max = Math.max(max, r.getX() * hacia.getStepX() + r.getZ() * hacia.getStepZ());
        }
        return max;
    }

    /** Deshace {@link #girar}. */
    public static BlockPos desgirar(BlockPos desplazamiento, Direction frente) {
        // Each case is the opposite turn of rotacionDe, so girar followed by desgirar gives back
        // the starting position.
        Rotation inversa = switch (frente) {
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return desplazamiento.rotate(inversa);
    }

    /**
     * La caja que ocupa la forma, relativa al controlador y girada hacia {@code frente}
     * (mínimo y máximo en X, Y y Z, incluyendo siempre el controlador).
     */
    public BlockPos[] caja(Direction frente) {
        Rotation rotacion = rotacionDe(frente);
        // Bounds start at 0, so the box always holds the controller even when every piece is on
        // one side of it.
        int x0 = 0, y0 = 0, z0 = 0, x1 = 0, y1 = 0, z1 = 0;
        for (BlockPos p : piezas.keySet()) {
            BlockPos r = p.rotate(rotacion);
            x0 = Math.min(x0, r.getX()); y0 = Math.min(y0, r.getY()); z0 = Math.min(z0, r.getZ());
            x1 = Math.max(x1, r.getX()); y1 = Math.max(y1, r.getY()); z1 = Math.max(z1, r.getZ());
        }
        return new BlockPos[]{new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)};
    }

    /**
     * Mide la forma sobre el mundo: las paredes deben ser piezas de la carcasa, las rampas
     * rampas y el hueco, aire libre. El tier es el mínimo de la carcasa; sin ninguna pieza
     * con tier la forma no vale.
     */
    public Resultado validar(Level level, BlockPos controlador, Direction frente) {
        return validar(level, controlador, frente, true);
    }

    /** Con {@code exigirAireLibre} false no se comprueba que el hueco esté libre. */
    public Resultado validar(Level level, BlockPos controlador, Direction frente, boolean exigirAireLibre) {
        // Checked before anything is read, so unloaded chunks give SIN_CARGAR rather than
        // INVALIDO, and the caller can tell them apart.
        if (!cargada(level, controlador, frente)) return Resultado.SIN_CARGAR;
        Rotation rotacion = rotacionDe(frente);
        // MAX_VALUE means no piece had a tier above 0; the last line turns that into INVALIDO.
        int tier = Integer.MAX_VALUE;
        List<BlockPos> paredes = new ArrayList<>();
        for (var pieza : piezas.entrySet()) {
            BlockPos pos = controlador.offset(pieza.getKey().rotate(rotacion));
            BlockState state = level.getBlockState(pos);
            switch (pieza.getValue()) {
                case PARED, RELLENO -> {
                    // Carcasa: el miembro, pero no la rampa.
                    if (!(state.getBlock() instanceof MiembroMultibloque miembro)
                            || state.getBlock() instanceof RampaBlock) {
                        return Resultado.INVALIDO;
                    }
                    int tierPieza = miembro.tierCarcasa();
                    // Tier 0 pieces, ramps among them, are skipped, so they never pull the minimum
                    // down.
                    if (tierPieza > 0) tier = Math.min(tier, tierPieza);
                    paredes.add(pos);
                }
                case AIRE -> {
                    if (exigirAireLibre && !aireLibre(state)) return Resultado.INVALIDO;
                }
                case RAMPA -> {
                    if (!(state.getBlock() instanceof RampaBlock)) return Resultado.INVALIDO;
                    paredes.add(pos);
                }
            }
        }
        // An invalid result is returned at the first piece that fails, so paredes is only returned
        // whole.
        return tier == Integer.MAX_VALUE ? Resultado.INVALIDO : new Resultado(true, tier, paredes);
    }

    /**
     * Si la caja de la forma cae entera en chunks cargados en los que el mundo hace
     * tick de bloques.
     */
    public boolean cargada(Level level, BlockPos controlador, Direction frente) {
        BlockPos[] c = caja(frente);
        int x0 = controlador.getX() + c[0].getX(), z0 = controlador.getZ() + c[0].getZ();
        int x1 = controlador.getX() + c[1].getX(), z1 = controlador.getZ() + c[1].getZ();
        // The shift by 4 turns a block coordinate into a chunk coordinate and floors negatives
        // too: x -1 gives chunk -1.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                // One block in each chunk is enough, since being loaded and ticking apply to the
                // whole chunk.
                BlockPos p = new BlockPos(cx << 4, controlador.getY(), cz << 4);
                if (!level.isLoaded(p) || !level.shouldTickBlocksAt(p)) return false;
            }
        }
        return true;
    }

    /**
     * Lo que cuenta como hueco libre: aire, capas de nieve, conductos y bloques
     * {@link BloqueFantasma}.
     */
    public static boolean aireLibre(BlockState estado) {
        return estado.isAir() || estado.getBlock() instanceof SnowLayerBlock
                || BloqueFantasma.esConducto(estado) || BloqueFantasma.esFantasma(estado);
    }

    /** Quita las capas de nieve del hueco de la forma; devuelve cuántas se quitaron. */
    public int limpiarNieve(Level level, BlockPos controlador, Direction frente) {
        Rotation rotacion = rotacionDe(frente);
        int quitadas = 0;
        for (var pieza : piezas.entrySet()) {
            if (pieza.getValue() != Rol.AIRE) continue;
            BlockPos pos = controlador.offset(pieza.getKey().rotate(rotacion));
            // Positions in unloaded chunks are skipped instead of being loaded just to clear snow.
            if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof SnowLayerBlock) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                quitadas++;
            }
        }
        return quitadas;
    }

    /**
     * Coloca la forma girada hacia {@code frente}: paredes y relleno con {@code carcasa},
     * hueco despejado y las rampas en su sitio.
     */
    public void construir(Level level, BlockPos controlador, Direction frente, BlockState carcasa) {
        Rotation rotacion = rotacionDe(frente);
        for (var pieza : piezas.entrySet()) {
            BlockPos pos = controlador.offset(pieza.getKey().rotate(rotacion));
            BlockState estado = switch (pieza.getValue()) {
                case AIRE -> Blocks.AIR.defaultBlockState();
                case RAMPA -> ModBloques.RAMPA.get().defaultBlockState();
                // PARED and RELLENO both get carcasa; the controller cell is not among the pieces,
                // so it is never touched.
                default -> carcasa;
            };
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, estado, 3);
        }
    }

    /**
     * NORTH, UP and DOWN all fall to NONE, so the shape is only rotated on the horizontal plane.
     */
    private static Rotation rotacionDe(Direction frente) {
        return switch (frente) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }
}
