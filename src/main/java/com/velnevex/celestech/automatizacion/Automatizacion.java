package com.velnevex.celestech.automatizacion;

import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.TuberiaBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.transporte.TuboItemsBE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * La automatización por caras: cada cara de una pieza de la máquina puede ir a uno de sus
 * {@link Puerto}s ({@link Conexiones}). Una cara sin conexión da lo de siempre; una cara
 * conectada da solo lo de su puerto. La app de automatización de CelesOS edita las
 * conexiones con {@link #accion}.
 *
 * <p>La clave de una cara es la posición de la pieza respecto al controlador y la cara,
 * las dos sin girar (mirando al norte), así que sobreviven a girar la máquina.
 */
public final class Automatizacion {

    /** Conecta una cara a un puerto: valor = cara ({@link #cara}) | (índice del puerto + 1) << 27; 0 la desconecta. */
    public static final int ACCION_CONECTAR = 120;
    /** Marca si una cara conectada expulsa: valor = cara | (1 << 27) para expulsar. */
    public static final int ACCION_EXPULSAR = 121;
    /** Quita todas las conexiones. */
    public static final int ACCION_VACIAR = 122;

    /**
     * The low 27 bits of an action value hold the packed face. The bits above carry the port index
     * plus one, or the eject flag.
     */
    private static final int MASCARA_CARA = (1 << 27) - 1;

    private Automatizacion() {}

    // ---- claves ------------------------------------------------------------------------------

    /** La cara empaquetada en 27 bits: dx, dy, dz (8 bits con signo cada uno) y la cara (3 bits), sin girar. */
    public static int cara(ControladorBE c, BlockPos pos, Direction lado) {
        // Offset and side are both undone against the controller's facing, so the key stays the
        // same when the machine is turned.
        BlockPos rel = Multibloque.desgirar(pos.subtract(c.getBlockPos()), c.frente());
        Direction d = sinGirar(lado, c.frente());
        // Each offset keeps only its low 8 bits, so it must lie within -128..127 of the
        // controller. Example: offset (-1, 2, 0) on the UP side (data value 1) packs to 0x7F81001.
        return (rel.getX() & 0xFF) << 19 | (rel.getY() & 0xFF) << 11 | (rel.getZ() & 0xFF) << 3 | d.get3DDataValue();
    }

    /** La clave de {@link Conexiones} de una cara empaquetada. */
    public static long clave(int cara) {
        // Drops everything above bit 26, so a face that arrives with a port index or eject flag
        // still maps to the same key.
        return cara & MASCARA_CARA;
    }

    /** La posición en el mundo de una cara empaquetada. */
    public static BlockPos posicion(ControladorBE c, int cara) {
        // The byte casts sign-extend each 8-bit field, undoing the packing in cara: 0xFF reads
        // back as -1.
        BlockPos rel = new BlockPos((byte) (cara >> 19), (byte) (cara >> 11), (byte) (cara >> 3));
        return c.getBlockPos().offset(Multibloque.girar(rel, c.frente()));
    }

    /** La dirección en el mundo de una cara empaquetada. */
    public static Direction direccion(ControladorBE c, int cara) {
        Direction d = Direction.from3DDataValue(cara & 7);
        // The stored side is unturned. Rotating its unit step by the current facing gives the side
        // in the world.
        BlockPos v = Multibloque.girar(BlockPos.ZERO.relative(d), c.frente());
        return deVector(v);
    }

    private static Direction sinGirar(Direction lado, Direction frente) {
        return deVector(Multibloque.desgirar(BlockPos.ZERO.relative(lado), frente));
    }

    private static Direction deVector(BlockPos v) {
        for (Direction d : Direction.values()) {
            if (d.getStepX() == v.getX() && d.getStepY() == v.getY() && d.getStepZ() == v.getZ()) return d;
        }
        // A vector that is no unit step falls back to NORTH.
        return Direction.NORTH;
    }

    /** El puerto al que va esa cara, o null si no está conectada. */
    @Nullable
    private static Puerto puertoDe(ControladorBE c, BlockPos pos, Direction lado) {
        // Connections store the port id. If c.puerto gives null for it, the face is treated as
        // unconnected.
        Conexiones.Conexion con = c.conexiones().en(clave(cara(c, pos, lado)));
        return con == null ? null : c.puerto(con.puerto());
    }

    // ---- capacidades -------------------------------------------------------------------------

    /** Energía de la cara de una pieza de la máquina: la de su puerto si está conectada, si no la dada. */
    @Nullable
    public static IEnergyStorage energia(Level level, ControladorBE c, BlockPos pos, @Nullable Direction lado,
                                         @Nullable IEnergyStorage porDefecto) {
        // Without a side there is no face to route, so the default is returned.
        if (lado == null) return porDefecto;
        Puerto p = puertoDe(c, pos, lado);
        return p == null ? porDefecto : c.energiaDePuerto(p);
    }

    /** Items de la cara de una pieza de la máquina: los de su puerto si está conectada, si no los de la máquina. */
    @Nullable
    public static IItemHandler items(Level level, ControladorBE c, BlockPos pos, @Nullable Direction lado) {
        if (lado == null) return c.items();
        Puerto p = puertoDe(c, pos, lado);
        return p == null ? c.items() : c.itemsDePuerto(p);
    }

    /** Fluidos de la cara de una pieza de la máquina: los de su puerto si está conectada, si no los de la máquina. */
    @Nullable
    public static IFluidHandler fluidos(Level level, ControladorBE c, BlockPos pos, @Nullable Direction lado) {
        if (lado == null) return c.fluidos();
        Puerto p = puertoDe(c, pos, lado);
        return p == null ? c.fluidos() : c.fluidosDePuerto(p);
    }

    /** Energía de la cara del propio bloque; sin capacidad por defecto (p. ej. sin formar), nada. */
    @Nullable
    public static IEnergyStorage energiaDe(BlockEntity be, @Nullable Direction lado, @Nullable IEnergyStorage porDefecto) {
        // Only the controller block itself is routed here. When there is no default capability the
        // face gives nothing, even if it is connected.
        if (porDefecto == null || !(be instanceof ControladorBE c)) return porDefecto;
        return energia(be.getLevel(), c, be.getBlockPos(), lado, porDefecto);
    }

    @Nullable
    public static IItemHandler itemsDe(BlockEntity be, @Nullable Direction lado, @Nullable IItemHandler porDefecto) {
        // Same rule as energiaDe, and a null side also keeps the default.
        if (porDefecto == null || lado == null || !(be instanceof ControladorBE c)) return porDefecto;
        Puerto p = puertoDe(c, be.getBlockPos(), lado);
        return p == null ? porDefecto : c.itemsDePuerto(p);
    }

    @Nullable
    public static IFluidHandler fluidosDe(BlockEntity be, @Nullable Direction lado, @Nullable IFluidHandler porDefecto) {
        if (porDefecto == null || lado == null || !(be instanceof ControladorBE c)) return porDefecto;
        Puerto p = puertoDe(c, be.getBlockPos(), lado);
        return p == null ? porDefecto : c.fluidosDePuerto(p);
    }

    // ---- la app --------------------------------------------------------------------------------

    /**
     * Lado del servidor de la app de automatización. Devuelve false si la acción no es
     * suya (la maneja la máquina).
     */
    public static boolean accion(ControladorBE c, ServerPlayer jugador, int accion, int valor) {
        // Any other action code is left for the machine.
        if (accion != ACCION_CONECTAR && accion != ACCION_EXPULSAR && accion != ACCION_VACIAR) return false;
        boolean cambia;
        if (accion == ACCION_VACIAR) {
            // Read before clearing, since afterwards the map is always empty.
            cambia = !c.conexiones().todas().isEmpty();
            c.conexiones().vaciar();
        } else {
            int cara = valor & MASCARA_CARA;
            // A face outside the controller and its walls is ignored, but the action still counts
            // as handled.
            if (!esDeLaMaquina(c, posicion(c, cara))) return true;
            long clave = clave(cara);
            if (accion == ACCION_CONECTAR) {
                // The unsigned shift makes the top bits give 0..31. A value of 0 becomes -1 and
                // disconnects the face.
                int indice = (valor >>> 27) - 1;
                List<Puerto> puertos = c.puertos();
                if (indice < 0) {
                    cambia = c.conexiones().quitar(clave);
                } else if (indice < puertos.size()) {
                    // Changing the port keeps the eject flag the face already had.
                    Conexiones.Conexion antes = c.conexiones().en(clave);
                    cambia = c.conexiones().poner(clave, new Conexiones.Conexion(puertos.get(indice).id(),
                            antes != null && antes.expulsar()));
                } else {
                    // An index past the port list changes nothing but is still handled.
                    return true;
                }
            } else {
                Conexiones.Conexion antes = c.conexiones().en(clave);
                // Eject can only be set on a face that already has a port.
                if (antes == null) return true;
                cambia = c.conexiones().poner(clave, new Conexiones.Conexion(antes.puerto(), (valor >>> 27 & 1) != 0));
            }
        }
        // The machine is told only when quitar or poner reported a change.
        if (cambia) c.conexionesCambian();
        return true;
    }

    /** La posición es el controlador o una de sus paredes. */
    private static boolean esDeLaMaquina(ControladorBE c, BlockPos pos) {
        return pos.equals(c.getBlockPos()) || c.paredes().contains(pos);
    }

    /** Las piezas de la máquina: el controlador y sus paredes. */
    private static List<BlockPos> piezas(ControladorBE c) {
        // A new list, so adding the controller leaves the wall collection untouched.
        List<BlockPos> l = new ArrayList<>(c.paredes());
        l.add(c.getBlockPos());
        return l;
    }

    /**
     * Las caras de la máquina han cambiado: invalida las capacidades de sus piezas y avisa
     * a las redes de conductos que la tocan.
     */
    public static void avisarConductos(ControladorBE c) {
        Level level = c.getLevel();
        if (level == null || level.isClientSide) return;
        for (BlockPos p : piezas(c)) {
            // Unloaded pieces are skipped.
            if (!level.isLoaded(p)) continue;
            level.invalidateCapabilities(p);
            for (Direction d : Direction.values()) {
                BlockEntity v = level.getBlockEntity(p.relative(d));
                // Only the first matching conduit type is told. A neighbour without a network is
                // left alone.
                if (v instanceof CableBE cable && cable.red() != null) cable.red().extremosCambian();
                else if (v instanceof TuberiaBE tuberia && tuberia.red() != null) tuberia.red().extremosCambian();
                else if (v instanceof TuboItemsBE tubo && tubo.red() != null) tubo.red().extremosCambian();
            }
        }
    }

    /** Empuja hasta mB de cada cara que expulsa a lo que tenga fluidos al otro lado. */
    public static void expulsarFluidos(ControladorBE c, int mB) {
        Level level = c.getLevel();
        if (level == null || level.isClientSide) return;
        for (Map.Entry<Long, Conexiones.Conexion> e : c.conexiones().todas().entrySet()) {
            if (!e.getValue().expulsar()) continue;
            Puerto p = c.puerto(e.getValue().puerto());
            IFluidHandler origen = p == null ? null : c.fluidosDePuerto(p);
            if (origen == null) continue;
            // Keys come from clave and fit in 27 bits, so the narrowing cast keeps them whole.
            int cara = (int) (long) e.getKey();
            BlockPos pos = posicion(c, cara);
            Direction lado = direccion(c, cara);
            // The target block must be loaded before its capability is asked for.
            if (!level.isLoaded(pos.relative(lado))) continue;
            // Queried from the side facing back toward the machine.
            IFluidHandler destino = level.getCapability(Capabilities.FluidHandler.BLOCK, pos.relative(lado), lado.getOpposite());
            if (destino == null) continue;
            // Both sides are simulated first, so only what the target accepts leaves the port.
            // Example: with mB 100, a port holding 80 and a target taking 50, 50 is drained and
            // filled.
            FluidStack puede = origen.drain(mB, IFluidHandler.FluidAction.SIMULATE);
            if (puede.isEmpty()) continue;
            int cabe = destino.fill(puede, IFluidHandler.FluidAction.SIMULATE);
            if (cabe <= 0) continue;
            destino.fill(origen.drain(cabe, IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE);
        }
    }
}
