/*
 * Block entity of the creative tank: it stores one chosen fluid and exposes it through a handler
 * that hands out any requested amount up to CAPACIDAD_CREATIVO without ever running down, and
 * refuses all filling. setFluido swaps the fluid, rebuilds the displayed stack, marks the entity
 * dirty, invalidates capabilities and, on the server, pushes a block update. The update tag reuses
 * the saved data, so clients learn the same fluid id that is persisted.
 */
package com.velnevex.celestech.tanque;

import com.velnevex.celestech.fluidos.FluidosPosibles;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModFluidos;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * La entidad del TANQUE CREATIVO: ofrece SIEMPRE mil millones de su fluido y
 * no admite llenado. Guarda UN solo dato: cual fluido entrega.
 */
public class TanqueCreativoBE extends BlockEntity implements FluidosPosibles.Declara {

    /**
     * Returning true means block-entity data carried by an item is applied on placement only for
     * operators.
     */
    @Override
    public boolean onlyOpCanSetNbt() {
        return true;
    }

    /**
     * This is the default fluid until setFluido or loadAdditional replaces it; mostrado must be
     * rebuilt whenever fluido changes so getFluidInTank reports the current fluid at full
     * capacity.
     */
    private Fluid fluido = ModFluidos.HIDROGENO.fuente().get();
    private FluidStack mostrado = new FluidStack(fluido, Tanques.CAPACIDAD_CREATIVO);
    /**
     * A single handler instance reads fluido and mostrado live, so it never needs replacing when
     * the fluid changes.
     */
    private final IFluidHandler manejador = new Infinito();

    public TanqueCreativoBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.TANQUE_CREATIVO.get(), pos, estado);
    }

    public IFluidHandler fluidos() {
        return manejador;
    }

    public Fluid fluido() {
        return fluido;
    }

    /** Cambia el fluido infinito y avisa a los clientes. */
    public void setFluido(Fluid nuevo) {
        // Null, EMPTY and the current fluid are ignored, so repeating a selection triggers no save
        // or network update.
        if (nuevo == null || nuevo == Fluids.EMPTY || nuevo == fluido) {
            return;
        }
        fluido = nuevo;
        mostrado = new FluidStack(fluido, Tanques.CAPACIDAD_CREATIVO);
        setChanged();
        if (level != null) {
            // Cached handler lookups at this position are dropped so neighbours fetch the handler
            // again and see the new fluid.
            level.invalidateCapabilities(worldPosition);
            if (!level.isClientSide) {
                // Old and new state are the same because only entity data changed; UPDATE_CLIENTS
                // sends getUpdatePacket to clients.
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    public Set<Fluid> fluidosQueAcepta() {
        return Set.of(); // no acepta ninguno: solo ofrece
    }

    @Override
    public Set<Fluid> fluidosQueOfrece() {
        return Set.of(fluido);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        // Only the fluid's registry id is persisted; the displayed stack is rebuilt from it on
        // load.
        tag.putString("fluido", BuiltInRegistries.FLUID.getKey(fluido).toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // A malformed id, or one that resolves to EMPTY, leaves the current fluid and stack
        // unchanged.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("fluido"));
        Fluid f = id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(id);
        if (f != Fluids.EMPTY) {
            fluido = f;
            mostrado = new FluidStack(fluido, Tanques.CAPACIDAD_CREATIVO);
        }
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registros) {
        // The update tag is the full saved data, so the client's loadAdditional sets the same
        // fluid.
        return saveWithoutMetadata(registros);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** La boca infinita: enseña el fluido y mil millones, y no admite llenado. */
    private final class Infinito implements IFluidHandler {

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tanque) {
            return mostrado;
        }

        @Override
        public int getTankCapacity(int tanque) {
            return Tanques.CAPACIDAD_CREATIVO;
        }

        @Override
        public boolean isFluidValid(int tanque, FluidStack stack) {
            // Rejecting every fluid matches fill always returning 0.
            return false;
        }

        @Override
        public int fill(FluidStack resource, FluidAction accion) {
            return 0; // ya viene lleno para siempre: no admite más
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction accion) {
            // Empty, non-positive or different-fluid requests give EMPTY; otherwise the amount is
            // capped at CAPACIDAD_CREATIVO, e.g. asking 5,000 mB of the current fluid returns
            // 5,000 mB, and nothing is ever subtracted, whatever the FluidAction.
            return resource.isEmpty() || resource.getAmount() <= 0
                    || !resource.getFluid().isSame(fluido)
                    ? FluidStack.EMPTY
                    : new FluidStack(fluido, Math.min(resource.getAmount(), Tanques.CAPACIDAD_CREATIVO));
        }

        @Override
        public FluidStack drain(int maximo, FluidAction accion) {
            // Same cap as the stack-based drain, without checking which fluid is asked for.
            return maximo <= 0 ? FluidStack.EMPTY
                    : new FluidStack(fluido, Math.min(maximo, Tanques.CAPACIDAD_CREATIVO));
        }
    }
}
