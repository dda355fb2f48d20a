package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.multibloque.RegistroMultibloques;
import com.velnevex.celestech.multibloque.RomperMaquinas;
import com.velnevex.celestech.multibloque.TablaHitbox;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Lógica del ensamblador:
 * <ul>
 * <li><b>Colocar:</b> si las celdas del plano están despejadas y se permite construir en ellas, planta el
 *     controlador y su estructura; si la máquina no queda formada, lo deshace.</li>
 * <li><b>Recoger:</b> desmonta la máquina apuntada y la guarda en la biblioteca del ensamblador.</li>
 * </ul>
 */
public final class Colocacion {
    /** Alcance en bloques para colocar o recoger la estructura. */
    public static final double ALCANCE = 16.0;

    private Colocacion() {}

    /**
     * Cache per plan of the name of its hitbox table; an empty string means it has none, so the
     * block entity is not built again.
     */
    private static final Map<Plano, String> TABLAS = new EnumMap<>(Plano.class);

    /** Nombre de la tabla de hitbox extra que declara el controlador del plano; cacheado por plano. */
    private static String tabla(Plano plano) {
        return TABLAS.computeIfAbsent(plano, p -> {
            Block b = p.controlador();
            // Builds a temporary block entity at ZERO only to ask for its table name; it is never
            // placed in the world.
            BlockEntity be = b instanceof EntityBlock eb ? eb.newBlockEntity(BlockPos.ZERO, b.defaultBlockState()) : null;
            String t = be instanceof ControladorBE c ? c.nombreTablaHitbox() : null;
            return t == null ? "" : t;
        });
    }

    /**
     * Todas las celdas mundo que ocuparía {@code plano} anclado en {@code pos} mirando a {@code frente}:
     * las piezas de su estructura, las que pide su tabla de hitbox extra y el propio controlador.
     */
    public static Set<BlockPos> celdas(Plano plano, BlockPos pos, Direction frente) {
        Set<BlockPos> celdas = new HashSet<>();
        Multibloque forma = plano.forma();
        for (BlockPos rel : forma.piezas().keySet()) {
            // Each relative piece is rotated according to the facing before being moved to the
            // anchor.
            celdas.add(pos.offset(Multibloque.girar(rel, frente)));
        }
        String nombre = tabla(plano);
        if (!nombre.isEmpty()) {
            try {
                TablaHitbox.Plan plan = TablaHitbox.de(nombre).plan(forma);
                for (int i = 0; i < plan.tamano(); i += 1) {
                    celdas.add(plan.posicion(i, pos, frente));
                }
            } catch (RuntimeException ex) {
                CelesTech.LOGGER.warn("Ensamblador: no se pudo leer la tabla de hitbox de {}", nombre, ex);
            }
        }
        // The anchor is always included, even if the shape does not contain the relative origin.
        celdas.add(pos);
        return celdas;
    }

    /** Celdas de {@code celdas} que impiden colocar: fuera del mundo o con un bloque que no sea aire
     *  ni reemplazable. */
    public static List<BlockPos> estorban(Level level, Set<BlockPos> celdas) {
        List<BlockPos> malas = new ArrayList<>();
        for (BlockPos p : celdas) {
            // Out-of-bounds cells count as blocking before the state is read.
            if (!level.isInWorldBounds(p)) {
                malas.add(p);
                continue;
            }
            BlockState s = level.getBlockState(p);
            if (!s.isAir() && !s.canBeReplaced()) {
                malas.add(p);
            }
        }
        return malas;
    }

    /** La recogida se anuncia sobre la hotbar; el resto de avisos van por el aviso de error compartido. */
    private static void aviso(ServerPlayer j, String clave, Object... args) {
        Component texto = Component.translatable("mensaje.celestech.ensamblador." + clave, args);
        // Only the "recogida" key goes to the action bar; every other key is treated as an error.
        if (clave.equals("recogida")) {
            j.displayClientMessage(texto, true);
        } else {
            AvisoError.enviar(j, texto);
        }
    }

    /** El ensamblador que llevas en la mano (principal o secundaria), o vacío si no llevas ninguno. */
    public static ItemStack ensamblador(Player j) {
        for (InteractionHand mano : InteractionHand.values()) {
            ItemStack s = j.getItemInHand(mano);
            if (s.getItem() instanceof EnsambladorItem) {
                return s;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Intenta erigir el plano elegido en el ensamblador en {@code pos}, anclado por {@code frente}.
     *
     * @return {@code true} si la máquina quedó colocada y formada.
     */
    public static boolean colocar(ServerPlayer jugador, BlockPos pos, Direction frente) {
        ItemStack stack = ensamblador(jugador);
        PaqueteEstructura paquete = stack.isEmpty() ? null : EnsambladorItem.paquete(stack);
        if (paquete == null) {
            if (!stack.isEmpty()) {
                aviso(jugador, "vacio");
            }
            return false;
        }
        Plano plano = paquete.planoOrNull();
        // Plans are only anchored on a horizontal face; an up or down facing fails with no
        // message.
        if (plano == null || frente.getAxis().isVertical()) {
            return false;
        }
        ServerLevel level = jugador.serverLevel();
        // 256.0 is 16 squared, the same as ALCANCE.
        if (jugador.distanceToSqr(Vec3.atCenterOf(pos)) > 256.0) {
            aviso(jugador, "lejos");
            return false;
        }
        Set<BlockPos> celdas = celdas(plano, pos, frente);
        // Bounding box of all the cells, so that hasChunksAt can check loading in a single call.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockPos p : celdas) {
            x0 = Math.min(x0, p.getX());
            y0 = Math.min(y0, p.getY());
            z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX());
            y1 = Math.max(y1, p.getY());
            z1 = Math.max(z1, p.getZ());
        }
        if (!level.hasChunksAt(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            aviso(jugador, "sin_cargar");
            return false;
        }
        List<BlockPos> malas = estorban(level, celdas);
        if (!malas.isEmpty()) {
            aviso(jugador, malas.size() == 1 ? "estorban_uno" : "estorban", malas.size());
            return false;
        }
        // Permisos: el jugador debe poder construir en cada celda.
        if (!jugador.mayBuild()) {
            aviso(jugador, "protegida");
            return false;
        }
        for (BlockPos p : celdas) {
            // Each cell is checked with mayInteract and with a placement event; a single
            // cancellation blocks the whole thing.
            if (!level.isInWorldBounds(p) || !level.mayInteract(jugador, p)) {
                aviso(jugador, "protegida");
                return false;
            }
            var evento = NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, p), level.getBlockState(p), jugador));
            if (evento.isCanceled()) {
                aviso(jugador, "protegida");
                return false;
            }
        }

        BlockState estado = plano.controlador().defaultBlockState();
        if (estado.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            estado = estado.setValue(BlockStateProperties.HORIZONTAL_FACING, frente);
        }
        // The controller goes in first so that comprobarEstructura finds its block entity.
        level.setBlock(pos, estado, Block.UPDATE_ALL);
        // The structure block comes from the list by tier-1: tier 1 uses index 0.
        plano.forma().construir(level, pos, frente, ModBloques.ESTRUCTURAS.get(paquete.tier() - 1).get().defaultBlockState());
        if (level.getBlockEntity(pos) instanceof ControladorBE be) {
            be.comprobarEstructura();
            if (be.isFormado()) {
                be.alColocar(jugador);
                if (!jugador.isCreative()) {
                    // Creative mode spends nothing from the library.
                    Biblioteca.gastarElegida(stack);
                    // Agotaste el modelo elegido: se abre la biblioteca para elegir otro, si queda alguno.
                    if (Biblioteca.elegida(stack) == null && !Biblioteca.vacia(stack)) {
                        BibliotecaMenu.abrir(jugador);
                    }
                }
                level.playSound(null, pos, ModSonidos.ENSAMBLADOR_COLOCAR.get(), SoundSource.BLOCKS, 0.6f, 1f);
                return true;
            }
        }
        // La máquina no quedó formada: se deshace todo lo colocado en sus celdas.
        for (BlockPos p : celdas) {
            if (!level.getBlockState(p).isAir()) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        aviso(jugador, "no_cabe");
        return false;
    }

    /**
     * Recoge la máquina apuntada en el ensamblador que llevas en la mano: la desmonta con animación y
     * la suma a su biblioteca.
     */
    public static boolean recoger(ServerPlayer jugador, BlockPos mira) {
        ItemStack stack = ensamblador(jugador);
        if (stack.isEmpty() || jugador.distanceToSqr(Vec3.atCenterOf(mira)) > 256.0) {
            return false;
        }
        @Nullable ControladorBE c = RomperMaquinas.maquinaEn(jugador.level(), mira);
        Plano plano = c == null ? null : c.planoDeMaquina();
        if (c == null || plano == null) {
            // Explica por qué no se puede recoger: máquina sin plano, controlador sin formar u otra cosa.
            ControladorBE apuntado = jugador.level().getBlockEntity(mira) instanceof ControladorBE directo
                    ? directo : RegistroMultibloques.controladorDe(jugador.level(), mira);
            if (apuntado != null && apuntado.planoDeMaquina() == null) {
                aviso(jugador, "pequena");
            } else if (apuntado != null && !apuntado.isFormado()) {
                aviso(jugador, "sin_formar");
            } else {
                aviso(jugador, "no_recogible");
            }
            return false;
        }
        if (c.enConstruccion() || c.enDesmontaje()) {
            jugador.displayClientMessage(Component.translatable("mensaje.celestech.construyendo"), true);
            return false;
        }
        // ¿Se te permitiría romper la máquina? El evento de rotura se lanza con soloConsulta activo.
        Level level = jugador.level();
        boolean vetada;
        // The flag must return to false even if the event throws; that is why it lives in finally.
        RomperMaquinas.soloConsulta = true;
        try {
            vetada = !jugador.mayBuild()
                    || !level.mayInteract(jugador, c.getBlockPos())
                    || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, c.getBlockPos(), c.getBlockState(), jugador)).isCanceled();
        } finally {
            RomperMaquinas.soloConsulta = false;
        }
        if (vetada) {
            aviso(jugador, "protegida");
            return false;
        }
        // La biblioteca debe tener hueco para este plano y tier.
        int tier = Math.max(1, Math.min(5, c.getTier()));
        if (!Biblioteca.hayHueco(stack, plano.id(), tier)) {
            aviso(jugador, "lleno");
            return false;
        }
        // The machine is dismantled only after checking for room, so a full library loses nothing.
        c.desmontarAnimado();
        Biblioteca.agregar(stack, plano.id(), tier, 1);
        aviso(jugador, "recogida", plano.nombre());
        return true;
    }
}
