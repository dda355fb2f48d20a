package com.velnevex.celestech.tanque;

import com.velnevex.celestech.fluidos.FluidosPosibles;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Entidad de bloque con tanque. Todos los niveles y familias comparten esta clase:
 * el bloque marca la familia y el nivel, y la capacidad sale de {@link Tanques}.
 *
 * Las seis caras son cada una entrada, salida, ambas o ninguna, y la salida puede
 * ser automática: con la expulsión encendida el tanque empuja su contenido hacia
 * los bloques pegados a las caras de salida. La ranura de cubo llena o vacía el
 * recipiente que se le meta y lo pasa a la ranura de salida al acabar.
 */
public class TanqueBE extends BlockEntity implements FluidosPosibles.Declara, GeoBlockEntity, ConAcciones, MenuProvider {

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    // Modos por cara.

    public static final int NADA = 0;
    public static final int ENTRADA = 1;
    public static final int SALIDA = 2;
    public static final int AMBAS = 3;

    // Modos de la ranura de cubo.

    public static final int CUBO_AMBOS = 0;
    public static final int CUBO_VACIAR = 1;
    public static final int CUBO_LLENAR = 2;

    // ---- Acciones de la pantalla ----
    // valor ciclar: (cara << 2) | modo, modo de NADA a AMBAS.
    // valor expulsar: distinto de 0 enciende, 0 apaga.
    // valor cubo: CUBO_AMBOS, CUBO_VACIAR o CUBO_LLENAR.
    // valor vaciar: ninguno, va todo.
    public static final int ACCION_CARA = 1;
    public static final int ACCION_EXPULSAR = 2;
    public static final int ACCION_CUBO = 3;
    public static final int ACCION_VACIAR = 4;
    public static final int DATOS = 1;

    // ---- Ranuras ----
    // 0, el cubo a procesar. 1, aquí sale el cubo acabado.

    public static final int RANURA_ENTRADA = 0;
    public static final int RANURA_SALIDA = 1;

    /** Fluido máximo por cada paso de la ranura de cubo. */
    private static final int PASO_CUBO = 16000;

    private final Familia familia;
    private final int nivel;
    private final FluidTank tanque;

    /**
     * Only operators may apply saved data to this entity, because it carries fluid, items and face
     * configuration.
     */
    @Override
    public boolean onlyOpCanSetNbt() {
        return true;
    }

    /** Un modo por cara, indexado por el modelo. Todo bidireccional de serie. */
    private final int[] caras = {AMBAS, AMBAS, AMBAS, AMBAS, AMBAS, AMBAS};

    /** Una fachada por cara, estables para la caché de capacidades. */
    private final IFluidHandler[] manejadores = new IFluidHandler[6];

    private final ItemStackHandler ranuras = new ItemStackHandler(2) {
        @Override
        public int getSlotLimit(int slot) {
            // La entrada admite un solo cubo; la salida acumula.
            return slot == RANURA_ENTRADA ? 1 : 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack pila) {
            // The output slot accepts any item. The input slot only accepts stacks that expose a
            // fluid handler.
            return slot == RANURA_SALIDA || pila.getCapability(Capabilities.FluidHandler.ITEM) != null;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    private final EstadoOs estadoOs = new EstadoOs();
    private boolean expulsar;
    private int modoCubo = CUBO_AMBOS;
    /** El cubo ya se llenó o se vació y espera a entrar en la salida. */
    private boolean cuboAcabado;

    /** Última señal emitida al comparador. -1 fuerza el primer aviso. */
    private int ultimaSenal = -1;

    private final ContainerData datos = new ContainerData() {
        @Override
        public int get(int i) {
            // There is a single data slot, so the index is ignored and the packed OS state is
            // always returned.
            return estadoOs.packEstado();
        }

        @Override
        public void set(int i, int valor) {
            // El autoritativo es el servidor, el cliente no pisa su estado.
        }

        @Override
        public int getCount() {
            return 1;
        }
    };

    public TanqueBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.TANQUE.get(), pos, estado);
        // Any block that is not a TanqueBlock falls back to LIQUIDOS at level 1, so capacity and
        // filter are still defined.
        TanqueBlock b = estado.getBlock() instanceof TanqueBlock t ? t : null;
        this.familia = b == null ? Familia.LIQUIDOS : b.familia();
        this.nivel = b == null ? 1 : b.nivel();
        this.tanque = new FluidTank(
                Tanques.capacidad(nivel),
                f -> Tanques.acepta(familia, nivel, f)) {
            @Override
            protected void onContentsChanged() {
                setChanged();
                // Content changes reach clients only from the server. The client copy is just
                // marked as changed.
                if (level != null && !level.isClientSide) {
                    level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        };
    }

    // ---- GeckoLib ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // Sin animaciones.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // ---- Acceso ----

    public Familia familia() {
        return familia;
    }

    public int nivel() {
        return nivel;
    }

    public FluidTank tanque() {
        return tanque;
    }

    public IFluidHandler fluidos() {
        return tanque;
    }

    public ItemStackHandler ranuras() {
        return ranuras;
    }

    public EstadoOs estadoOs() {
        return estadoOs;
    }

    public ContainerData datos() {
        return datos;
    }

    // ---- Caras ----
    // Las caras se guardan en el modelo. Cada lado del mundo se lee a través
    // de delModelo, así que mirando al Norte las marcas coinciden con el modelo.

    /**
     * Manejador de fluidos de una cara, indicada en el espacio del mundo. Una
     * cara en NADA devuelve null; sin lado se da el tanque entero.
     */
    public @Nullable IFluidHandler fluidos(@Nullable Direction lado) {
        if (lado == null) {
            return tanque;
        }
        // The world side is converted to the model face, and caras is indexed by that face.
        int i = delModelo(lado).get3DDataValue();
        if (caras[i] == NADA) {
            return null;
        }
        // Each face keeps the same object once created, so capability caches keep a valid
        // reference. Cara reads the face mode on every call.
        if (manejadores[i] == null) {
            manejadores[i] = new Cara(i);
        }
        return manejadores[i];
    }

    private Direction frente() {
        BlockState e = getBlockState();
        return e.hasProperty(TanqueBlock.FACING) ? e.getValue(TanqueBlock.FACING) : Direction.NORTH;
    }

    /** Vueltas horarias del modelo, viendo la planta, para llegar al mundo. */
    private int giros() {
        // get2DDataValue gives SOUTH 0, WEST 1, NORTH 2, EAST 3. Adding 2 mod 4 gives NORTH 0
        // turns, EAST 1, SOUTH 2 and WEST 3, so a block facing north keeps model and world
        // aligned.
        return (frente().get2DDataValue() + 2) & 3;
    }

    public Direction delMundo(Direction modelo) {
        if (modelo.getAxis().isVertical()) {
            return modelo;
        }
        // Vertical faces never rotate. Horizontal ones turn clockwise once per turn.
        for (int i = giros(); i > 0; i--) {
            modelo = modelo.getClockWise();
        }
        return modelo;
    }

    public Direction delModelo(Direction mundo) {
        if (mundo.getAxis().isVertical()) {
            return mundo;
        }
        // This is the inverse of delMundo: the same number of turns, counter-clockwise.
        for (int i = giros(); i > 0; i--) {
            mundo = mundo.getCounterClockWise();
        }
        return mundo;
    }

    /** Modo de una cara, indicada en el espacio del modelo. */
    public int modoCara(Direction modelo) {
        return caras[modelo.get3DDataValue()];
    }

    public void ponerModoCara(Direction modelo, int modo) {
        // Modes outside 0..3 are clamped rather than rejected.
        int m = Mth.clamp(modo, NADA, AMBAS);
        // An unchanged mode skips the save, the client sync and the cache invalidation.
        if (caras[modelo.get3DDataValue()] == m) {
            return;
        }
        caras[modelo.get3DDataValue()] = m;
        cambiado();
        if (level != null && !level.isClientSide) {
            // Las fachadas leen las caras en cada consulta, las cachés solo
            // necesitan enterarse de que algo cambió.
            level.invalidateCapabilities(worldPosition);
        }
    }

    // ---- Expulsión ----

    public boolean expulsar() {
        return expulsar;
    }

    public void ponerExpulsar(boolean valor) {
        if (expulsar == valor) {
            return;
        }
        expulsar = valor;
        cambiado();
    }

    /** Invierte la expulsión y devuelve el valor resultante. */
    public boolean alternarExpulsion() {
        boolean nuevo = !expulsar;
        if (nuevo) {
            // Sin ninguna salida la expulsión no tiene por dónde tirar: se pone
            // una de serie debajo.
            boolean alguna = false;
            // Only a face set exactly to SALIDA counts. AMBAS is not enough, which matches the
            // filter in the expulsion loop.
            for (int m : caras) {
                if (m == SALIDA) {
                    alguna = true;
                }
            }
            if (!alguna) {
                // With no SALIDA face, the bottom face becomes the output so that expulsion has
                // somewhere to push.
                ponerModoCara(Direction.DOWN, SALIDA);
            }
        }
        ponerExpulsar(nuevo);
        return nuevo;
    }

    // ---- Cubo ----

    public int modoCubo() {
        return modoCubo;
    }

    public void ponerModoCubo(int modo) {
        int m = Mth.clamp(modo, CUBO_AMBOS, CUBO_LLENAR);
        if (modoCubo == m) {
            return;
        }
        modoCubo = m;
        cambiado();
    }

    private void cambiado() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Una cara vista desde fuera. La máscara se lee al filtrar, así poner el modo
     * no obliga a repartir fachadas nuevas por el exterior.
     */
    private final class Cara implements IFluidHandler {

        private final int indice;

        Cara(int indice) {
            this.indice = indice;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int i) {
            return tanque.getFluidInTank(i);
        }

        @Override
        public int getTankCapacity(int i) {
            return tanque.getTankCapacity(i);
        }

        @Override
        public boolean isFluidValid(int i, FluidStack fluido) {
            // The modes are bit flags: ENTRADA is bit 1 and SALIDA is bit 2, and AMBAS (3) has
            // both. NADA blocks both directions here too, even though fluidos(lado) already
            // returns null for it.
            return (caras[indice] & ENTRADA) != 0 && tanque.isFluidValid(i, fluido);
        }

        @Override
        public int fill(FluidStack fluido, FluidAction accion) {
            return (caras[indice] & ENTRADA) == 0 ? 0 : tanque.fill(fluido, accion);
        }

        @Override
        public FluidStack drain(FluidStack fluido, FluidAction accion) {
            return (caras[indice] & SALIDA) == 0 ? FluidStack.EMPTY : tanque.drain(fluido, accion);
        }

        @Override
        public FluidStack drain(int cuanto, FluidAction accion) {
            return (caras[indice] & SALIDA) == 0 ? FluidStack.EMPTY : tanque.drain(cuanto, accion);
        }
    }

    // ---- Servidor ----

    /** 1/16 de la capacidad total por tic y por cara. */
    public int salidaPorTic() {
        // For example, a capacity of 64000 gives 4000 per tick and per face. A capacity below 16
        // gives 0, so nothing is ever pushed.
        return tanque.getCapacity() / 16;
    }

    public boolean permitido() {
        return level == null || !estadoOs.parada(level, worldPosition);
    }

    /** Tic del servidor: migrar si cambió el contenido, cubo y vaciado. */
    public void tickServidor() {
        if (level == null) {
            return;
        }

        // El contenido manda: un fluido de otra familia migra al bloque que le toca.
        if (!tanque.isEmpty() && Tanques.familiaDe(tanque.getFluid().getFluid()) != familia) {
            migrar();
            return;
        }

        // El OS vigila el pulso aunque el tanque esté parado.
        if (estadoOs.vigilarPulso(level, worldPosition)) {
            cambiado();
        }

        // Avisa al comparador solo cuando cambia la señal.
        int senal = senalComparador();
        // ultimaSenal starts at -1, so the first tick always notifies the neighbours.
        if (senal != ultimaSenal) {
            ultimaSenal = senal;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }

        // Parado no mueve nada.
        if (!permitido()) {
            return;
        }

        procesarCubo();

        if (expulsar && !tanque.isEmpty()) {
            for (Direction modelo : Direction.values()) {
                // Only SALIDA faces push. AMBAS faces wait to be drained from outside.
                if (caras[modelo.get3DDataValue()] != SALIDA) {
                    continue;
                }
                Direction mundo = delMundo(modelo);
                IFluidHandler vecino = level.getCapability(Capabilities.FluidHandler.BLOCK,
                        worldPosition.relative(mundo), mundo.getOpposite());
                if (vecino == null) {
                    continue;
                }
                // The simulation is repeated for each face because the previous face may have
                // drained the tank. When it is empty, the whole loop ends.
                FluidStack saldria = tanque.drain(salidaPorTic(), FluidAction.SIMULATE);
                if (saldria.isEmpty()) {
                    return;
                }
                int cabe = vecino.fill(saldria, FluidAction.SIMULATE);
                if (cabe > 0) {
                    // Only what the neighbour said it would accept is drained, so no fluid is lost
                    // between the two operations.
                    FluidStack real = tanque.drain(cabe, FluidAction.EXECUTE);
                    if (!real.isEmpty()) {
                        vecino.fill(real, FluidAction.EXECUTE);
                    }
                }
            }
        }
    }

    /** Llenar el cubo de la ranura o vaciarlo, según el modo de cubo. */
    private void procesarCubo() {
        ItemStack entrada = ranuras.getStackInSlot(RANURA_ENTRADA);
        if (entrada.isEmpty()) {
            // An empty input slot clears the flag, so the next container starts a new transfer.
            cuboAcabado = false;
            return;
        }

        // El trasvase ya está hecho, solo queda pasar el cubo a la salida.
        if (cuboAcabado) {
            moverASalida(entrada);
            return;
        }

        IFluidHandlerItem manejador = entrada.getCapability(Capabilities.FluidHandler.ITEM);
        if (manejador == null) {
            return;
        }

        // In CUBO_AMBOS, a container holding fluid is emptied into the tank, and an empty one is
        // filled from the tank.
        boolean vaciar = modoCubo == CUBO_VACIAR
                || (modoCubo == CUBO_AMBOS && llevaFluido(manejador));
        if (vaciar) {
            // Each tick moves at most PASO_CUBO. The container is drained only by what the tank
            // accepts.
            FluidStack f = manejador.drain(PASO_CUBO, FluidAction.SIMULATE);
            if (!f.isEmpty()) {
                int cabe = tanque.fill(f, FluidAction.SIMULATE);
                if (cabe > 0) {
                    FluidStack real = manejador.drain(cabe, FluidAction.EXECUTE);
                    tanque.fill(real, FluidAction.EXECUTE);
                }
            }
        } else {
            FluidStack f = tanque.drain(PASO_CUBO, FluidAction.SIMULATE);
            if (f.isEmpty()) {
                return;
            }
            int acepta = manejador.fill(f, FluidAction.SIMULATE);
            if (acepta > 0) {
                FluidStack real = tanque.drain(acepta, FluidAction.EXECUTE);
                manejador.fill(real, FluidAction.EXECUTE);
            }
        }

        // getContainer devuelve la pila tal como quedó tras el trasvase.
        ItemStack resultado = manejador.getContainer();
        IFluidHandlerItem despues = resultado.getCapability(Capabilities.FluidHandler.ITEM);
        // A result with no fluid handler counts as finished. Otherwise it is finished when it is
        // empty (emptying mode) or full (filling mode).
        boolean terminado = despues == null
                || (vaciar ? !llevaFluido(despues) : estaLleno(despues));
        // The result is written back only if it changed, such as a bucket swapped for its empty or
        // full form.
        if (!ItemStack.matches(resultado, entrada)) {
            ranuras.setStackInSlot(RANURA_ENTRADA, resultado);
        }
        if (terminado) {
            cuboAcabado = true;
            moverASalida(resultado);
        }
    }

    /** Mete el cubo en la salida. Sin sitio, se para hasta la próxima.*/
    private void moverASalida(ItemStack pila) {
        // The whole stack must fit in the output. If it does not, it stays in the input with
        // cuboAcabado set, and the move is retried on the next tick.
        if (!ranuras.insertItem(RANURA_SALIDA, pila, true).isEmpty()) {
            return;
        }
        // A copy is inserted so the output slot does not share the same object as the input.
        ranuras.insertItem(RANURA_SALIDA, pila.copy(), false);
        ranuras.setStackInSlot(RANURA_ENTRADA, ItemStack.EMPTY);
        cuboAcabado = false;
    }

    private static boolean llevaFluido(IFluidHandler manejador) {
        for (int i = 0; i < manejador.getTanks(); i++) {
            if (!manejador.getFluidInTank(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean estaLleno(IFluidHandler manejador) {
        for (int i = 0; i < manejador.getTanks(); i++) {
            if (manejador.getFluidInTank(i).getAmount() < manejador.getTankCapacity(i)) {
                return false;
            }
        }
        // A handler with no tanks never counts as full.
        return manejador.getTanks() > 0;
    }

    /**
     * Cambia el bloque por el de la nueva familia conservando todo: contenido,
     * caras, expulsión, modo de cubo, las dos ranuras, el OS y la dirección.
     */
    private void migrar() {
        if (level == null) {
            return;
        }
        Familia otra = Tanques.familiaDe(tanque.getFluid().getFluid());
        List<DeferredBlock<TanqueBlock>> lista = otra.esGas()
                ? ModBloques.TANQUES_GASES : ModBloques.TANQUES_LIQUIDOS;
        // The lists are indexed from 0 and the levels start at 1.
        BlockState nuevoEstado = lista.get(nivel - 1).get().defaultBlockState();
        if (nuevoEstado.hasProperty(TanqueBlock.FACING)) {
            nuevoEstado = nuevoEstado.setValue(TanqueBlock.FACING, frente());
        }

        // Se copia todo antes de sustituir el bloque, luego se mete en la nueva entidad.
        FluidStack contenido = tanque.getFluid().copy();
        int[] misCaras = caras.clone();
        boolean misExpulsar = expulsar;
        int misCubos = modoCubo;
        int pack = estadoOs.packEstado();
        ItemStack entrada = ranuras.getStackInSlot(RANURA_ENTRADA).copy();
        ItemStack salida = ranuras.getStackInSlot(RANURA_SALIDA).copy();
        // Both slots are emptied before the block is replaced, so the items exist only in the
        // copies handed to the new entity.
        ranuras.setStackInSlot(RANURA_ENTRADA, ItemStack.EMPTY);
        ranuras.setStackInSlot(RANURA_SALIDA, ItemStack.EMPTY);

        BlockPos pos = worldPosition;
        Level mundo = level;
        // The new entity is created with an empty tank and default values. Everything is copied in
        // below.
        mundo.setBlock(pos, nuevoEstado, Block.UPDATE_ALL);
        if (mundo.getBlockEntity(pos) instanceof TanqueBE nuevo) {
            nuevo.tanque.setFluid(contenido);
            // caras is final, so its contents are copied rather than the array being replaced.
            System.arraycopy(misCaras, 0, nuevo.caras, 0, 6);
            nuevo.expulsar = misExpulsar;
            nuevo.modoCubo = misCubos;
            nuevo.estadoOs.unpackEstado(pack);
            nuevo.ranuras.setStackInSlot(RANURA_ENTRADA, entrada);
            nuevo.ranuras.setStackInSlot(RANURA_SALIDA, salida);
            nuevo.cambiado();
        }
    }

    /** Señal al comparador: nivel del contenido, no de la potencia. */
    public int senalComparador() {
        int cantidad = tanque.getFluidAmount();
        if (cantidad <= 0) {
            return 0;
        }
        // For example, a capacity of 16000 with 8000 stored gives 1 + 7 = 8, and a full tank gives
        // 15. Any nonzero amount gives at least 1. The long prevents overflow in 14 * cantidad,
        // and Math.max avoids dividing by zero.
        return Mth.clamp(1 + (int) (14L * cantidad / Math.max(1, tanque.getCapacity())), 1, 15);
    }

    // ---- Red de tuberías ----

    @Override
    public Set<Fluid> fluidosQueAcepta() {
        if (!tanque.isEmpty()) {
            // A tank that already has content only accepts that same fluid from the pipe network.
            return Set.of(tanque.getFluid().getFluid());
        }
        return FluidosPosibles.aceptadosPor(tanque);
    }

    @Override
    public Set<Fluid> fluidosQueOfrece() {
        return tanque.isEmpty() ? Set.of() : Set.of(tanque.getFluid().getFluid());
    }

    // ---- Menú y acciones de la pantalla ----

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventario, Player jugador) {
        return new TanqueMenu(id, inventario, this, datos);
    }

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        // The OS actions are handled first. Without a player, only the tank's own actions are
        // processed.
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) {
            cambiado();
            return;
        }
        switch (accion) {
            case ACCION_CARA -> {
                // For example, valor 9 = (2 << 2) | 1 gives face 2 in model space with mode
                // ENTRADA. The face is clamped to 0..5.
                int cara = Mth.clamp(valor >> 2, 0, 5);
                ponerModoCara(Direction.from3DDataValue(cara), valor & 3);
            }
            case ACCION_EXPULSAR -> {
                if (valor == 0) {
                    ponerExpulsar(false);
                } else if (!expulsar) {
                    alternarExpulsion();
                }
            }
            case ACCION_CUBO -> ponerModoCubo(valor);
            case ACCION_VACIAR -> {
                if (!tanque.isEmpty()) {
                    tanque.setFluid(FluidStack.EMPTY);
                    cambiado();
                    if (level != null && !level.isClientSide) {
                        // Emptying the tank changes what the capabilities offer, so neighbouring
                        // caches are told to look again.
                        level.invalidateCapabilities(worldPosition);
                    }
                }
            }
            default -> {
            }
        }
    }

    // ---- Guardado ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("tanque", tanque.writeToNBT(registros, new CompoundTag()));
        tag.putIntArray("caras", caras);
        tag.putBoolean("expulsar", expulsar);
        tag.putInt("cubo", modoCubo);
        tag.put("ranuras", ranuras.serializeNBT(registros));
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        tanque.readFromNBT(registros, tag.getCompound("tanque"));
        // Si lo guardado supera la capacidad, se recorta sin tirar el fluido.
        if (tanque.getFluidAmount() > tanque.getCapacity()) {
            // If the capacity is now smaller than what was saved, the amount is trimmed to it and
            // the same fluid is kept.
            tanque.setFluid(tanque.getFluid().copyWithAmount(tanque.getCapacity()));
        }
        // Without a caras tag, the current modes are kept. Missing entries become AMBAS, and
        // out-of-range values are clamped.
        if (tag.contains("caras", Tag.TAG_INT_ARRAY)) {
            int[] leidas = tag.getIntArray("caras");
            for (int i = 0; i < 6; i++) {
                caras[i] = i < leidas.length ? Mth.clamp(leidas[i], NADA, AMBAS) : AMBAS;
            }
        }
        expulsar = tag.getBoolean("expulsar");
        // A missing tag reads as 0, which is CUBO_AMBOS.
        modoCubo = Mth.clamp(tag.getInt("cubo"), CUBO_AMBOS, CUBO_LLENAR);
        if (tag.contains("ranuras")) {
            ranuras.deserializeNBT(registros, tag.getCompound("ranuras"));
        }
        estadoOs.cargar(tag);
    }

    // ---- Componentes de items ----
    // Romper el tanque conserva el contenido en el componente de contenido de
    // fluido, y colocar la pieza lo recupera.

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder constructor) {
        super.collectImplicitComponents(constructor);
        constructor.set(ModComponentes.CONTENIDO_FLUIDO.get(),
                SimpleFluidContent.copyOf(tanque.getFluid()));
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput entrada) {
        super.applyImplicitComponents(entrada);
        SimpleFluidContent c = entrada.get(ModComponentes.CONTENIDO_FLUIDO.get());
        if (c != null && !c.isEmpty()) {
            FluidStack f = c.copy();
            // A fluid this level does not accept leaves the tank empty, and the component's fluid
            // is discarded.
            if (!Tanques.acepta(nivel, f)) {
                // Un fluido que este nivel no acepta no se carga: el tanque nace vacío.
                return;
            }
            // The amount from the item is capped at the tank's capacity.
            tanque.setFluid(f.copyWithAmount(Math.min(f.getAmount(), tanque.getCapacity())));
        }
    }

    // ---- Sync cliente ----

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registros) {
        // The client receives everything that gets saved, including fluid, faces and slots, so it
        // can draw them and fill the screen.
        return saveWithoutMetadata(registros);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
