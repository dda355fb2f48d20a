/*
 * Turns stored energy into compressed air. Each server tick it first pushes up to CAUDAL mB into
 * neighbouring fluid handlers. Then, if the tank has room and CONSUMO energy can be taken, it adds
 * up to CAUDAL mB more. A count of idle ticks drives the `trabaja` flag with a one-second delay,
 * and the flag is the only data sent to clients in updates. Outside blocks see the tank through
 * `Acceso`, which only allows draining. Energy, tank and flag are saved to NBT.
 */
package com.velnevex.celestech.aire;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.fluidos.FluidosPosibles;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModFluidos;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * La Toma de Aire: con energía llena su depósito de aire comprimido y lo empuja a los vecinos
 * que lo acepten.
 */
public class TomaAireBE extends BlockEntity implements FluidosPosibles.Declara {
  /** Energía gastada por cada tick de trabajo. */
  public static final int CONSUMO = 10;

  /** Aire (mB) que saca y empuja por tick. */
  public static final int CAUDAL = 100;
  /**
   * 2000 mB is twenty ticks of CAUDAL.
   */
  public static final int CAPACIDAD_AIRE = 2000;
  public static final int CAPACIDAD_ENERGIA = 2000;

  /**
   * Built from the capacity, a tenth of it (200) and 0, with `setChanged` as its callback.
   */
  private final AlmacenEnergia energia =
      new AlmacenEnergia(CAPACIDAD_ENERGIA, CAPACIDAD_ENERGIA / 10, 0, this::setChanged);
  /**
   * The tank only takes the air source fluid; filling it with any other fluid adds nothing.
   */
  private final FluidTank aire =
      new FluidTank(CAPACIDAD_AIRE, f -> f.is(ModFluidos.AIRE.fuente().get()));
  private final IFluidHandler acceso = new Acceso();

  /** Si trabajó hace poco: el estado llega al cliente. */
  private boolean trabaja;

  /**
   * Counts consecutive ticks without producing air. It resets to 0 on any producing tick and is
   * not saved.
   */
  private int sinTrabajar;

  public TomaAireBE(BlockPos pos, BlockState estado) {
    super(ModBlockEntities.TOMA_AIRE.get(), pos, estado);
  }

  /**
   * Tells the game that only operators may apply this block entity's data from an item.
   */
  public boolean onlyOpCanSetNbt() {
    return true;
  }

  public IEnergyStorage energia() {
    return energia;
  }

  /**
   * Returns the restricted handler, which can only be drained.
   */
  public IFluidHandler fluidos() {
    return acceso;
  }

  /**
   * Returns the raw tank, which, unlike `fluidos`, can also be filled.
   */
  public FluidTank deposito() {
    return aire;
  }

  /** La lógica del servidor. */
  public void tickServidor() {
    if (level == null || level.isClientSide) {
      return;
    }
    // Pushing comes before producing, so a full tank can still make air in the same tick. For
    // example, a tank at 2000 mB pushes 100 mB out, which leaves 100 mB of space to fill.
    empujar();
    // Because of the short-circuit, energy is only taken when there is space. A full tank with no
    // takers uses no energy.
    boolean saca = aire.getSpace() > 0 && energia.consumir(CONSUMO);
    if (saca) {
      // With 40 mB of space, only 40 mB is added, yet the full 10 energy has already been used.
      aire.fill(
          new FluidStack(ModFluidos.AIRE.fuente().get(),
              Math.min(CAUDAL, aire.getSpace())),
          IFluidHandler.FluidAction.EXECUTE);
    }
    sinTrabajar = saca ? 0 : sinTrabajar + 1;
    // Histéresis de un segundo: no titila al cortarse un ciclo.
    boolean ahora = sinTrabajar < 20;
    if (ahora != trabaja) {
      trabaja = ahora;
      BlockState s = getBlockState();
      // Sent only when the flag changes. Sending it makes clients receive `getUpdatePacket`.
      level.sendBlockUpdated(worldPosition, s, s, Block.UPDATE_CLIENTS);
    }
  }

  /** Si trabajó hace poco. */
  public boolean trabaja() {
    return trabaja;
  }

  /** Gancho del cliente en cada tick; por defecto no hace nada. */
  public static java.util.function.Consumer<TomaAireBE> alTickEnCliente = t -> {};

  public void tickCliente() {
    if (level == null) {
      return;
    }
    // The hook is static, so one replacement applies to every instance on the client.
    alTickEnCliente.accept(this);
  }

  @Override
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registros) {
    // Only the flag is sent; the tank and energy stay on the server.
    CompoundTag tag = new CompoundTag();
    tag.putBoolean("trabaja", trabaja);
    return tag;
  }

  /** Empuja el aire a los vecinos que lo acepten, rotando la cara de inicio cada tick. */
  private void empujar() {
    if (aire.isEmpty()) {
      return;
    }
    Level nivel = level;
    // Never offers more than one tick's flow or more than the tank holds.
    int restante = Math.min(CAUDAL, aire.getFluidAmount());
    // Changes which face is tried first each tick. For example, at game time 13 the start is 1, so
    // the order is up, north, south, west, east, down.
    int inicio = (int) (nivel.getGameTime() % 6);
    for (int k = 0; k < 6 && restante > 0; k++) {
      Direction d = Direction.from3DDataValue((k + inicio) % 6);
      BlockPos vecino = worldPosition.relative(d);
      // Skips unloaded neighbours so pushing never loads chunks.
      if (!nivel.isLoaded(vecino)) {
        continue;
      }
      // Asks for the neighbour's capability on the face that looks back at this block.
      IFluidHandler manejador =
          nivel.getCapability(
              Capabilities.FluidHandler.BLOCK, vecino, d.getOpposite());
      if (manejador == null) {
        continue;
      }
      int metido =
          manejador.fill(
              new FluidStack(ModFluidos.AIRE.fuente().get(), restante),
              IFluidHandler.FluidAction.EXECUTE);
      if (metido > 0) {
        // Removes from the tank exactly what the neighbour accepted.
        aire.drain(metido, IFluidHandler.FluidAction.EXECUTE);
        setChanged();
        restante -= metido;
      }
    }
  }

  @Override
  public Set<Fluid> fluidosQueAcepta() {
    // Accepts nothing and offers only air, which matches what `Acceso` allows.
    return Set.of();
  }

  @Override
  public Set<Fluid> fluidosQueOfrece() {
    return Set.of(ModFluidos.AIRE.fuente().get());
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
    super.saveAdditional(tag, registros);
    tag.put("energia", energia.serializeNBT(registros));
    tag.put("aire", aire.writeToNBT(registros, new CompoundTag()));
    tag.putBoolean("trabaja", trabaja);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
    super.loadAdditional(tag, registros);
    // Energy is restored only when the tag has it.
    if (tag.contains("energia")) {
      energia.deserializeNBT(registros, tag.get("energia"));
    }
    aire.readFromNBT(registros, tag.getCompound("aire"));
    trabaja = tag.getBoolean("trabaja");
  }

  /** Solo deja sacar aire; no acepta entradas. */
  private final class Acceso implements IFluidHandler {
    @Override
    public int getTanks() {
      return 1;
    }

    @Override
    public FluidStack getFluidInTank(int i) {
      return aire.getFluid();
    }

    @Override
    public int getTankCapacity(int i) {
      return aire.getCapacity();
    }

    @Override
    public boolean isFluidValid(int i, FluidStack f) {
      return false;
    }

    @Override
    public int fill(FluidStack f, IFluidHandler.FluidAction a) {
      // Always refuses, so outside blocks can never fill the tank.
      return 0;
    }

    @Override
    public FluidStack drain(FluidStack f, IFluidHandler.FluidAction a) {
      // Drains only when the requested stack is the same fluid with the same components as the
      // stored air.
      return FluidStack.isSameFluidSameComponents(aire.getFluid(), f)
          ? aire.drain(f, a)
          : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int cantidad, IFluidHandler.FluidAction a) {
      return aire.isEmpty() ? FluidStack.EMPTY : aire.drain(cantidad, a);
    }
  }
}
