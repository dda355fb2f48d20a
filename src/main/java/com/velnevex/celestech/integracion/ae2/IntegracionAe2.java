package com.velnevex.celestech.integracion.ae2;

import appeng.api.AECapabilities;
import appeng.api.implementations.blockentities.ICraftingMachine;

import com.velnevex.celestech.automatizacion.Automatizacion;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.RegistroMultibloques;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModBloques;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Puente con <em>Applied Energistics 2</em>: el fabricador formado se expone a AE2 como máquina de
 * fabricación a través de la capability {@code AECapabilities.CRAFTING_MACHINE}, desde el núcleo y
 * desde cualquier pieza real o fantasma de la estructura.
 */
public final class IntegracionAe2 {

    private IntegracionAe2() {}

    /** Cargar esta clase exige AE2 en el classpath. */
    public static void registrar(IEventBus bus) {
        // The listener is registered only here, so the AE2 classes load only once this method is
        // called.
        bus.addListener(IntegracionAe2::capacidades);
    }

    private static void capacidades(RegisterCapabilitiesEvent e) {
        // el núcleo-fabricador en sí
        e.registerBlockEntity(AECapabilities.CRAFTING_MACHINE, ModBlockEntities.FABRICADOR.get(),
                (be, lado) -> maquina(be.getLevel(), be, be.getBlockPos(), lado));

        // cualquier pieza real o fantasma lleva al controlador
        Block[] piezas = Stream.concat(
                ModBloques.ESTRUCTURAS.stream().map(DeferredHolder::get),
                Stream.of(ModBloques.PARTE_MAQUINA.get(), ModBloques.RAMPA.get())
        ).toArray(Block[]::new);
        // Real structure pieces find their controller from their own position, so AE2 can connect
        // through any face of the formed structure.
        e.registerBlock(AECapabilities.CRAFTING_MACHINE,
                (nivel, pos, estado, be, lado) ->
                        maquina(nivel, RegistroMultibloques.controladorDe(nivel, pos), pos, lado),
                piezas);
        // Phantom pieces use their own controller lookup, separate from that of real pieces.
        e.registerBlock(AECapabilities.CRAFTING_MACHINE,
                (nivel, pos, estado, be, lado) ->
                        maquina(nivel, RegistroMultibloques.controladorDeFantasma(nivel, pos), pos, lado),
                ModBloques.FANTASMA.get());
    }

    /** Máquina de AE2 del fabricador formado, si la cara dada admite automatización de items. */
    @Nullable
    private static ICraftingMachine maquina(@Nullable Level level, @Nullable ControladorBE c, BlockPos pos,
                                            @Nullable Direction lado) {
        // Without a side or a formed fabricator there is no machine; AE2 gets null and does not
        // connect.
        if (level == null || lado == null || !(c instanceof FabricadorBE f) || !f.isFormado()) return null;
        // el mismo criterio que la automatización de items
        if (Automatizacion.items(level, f, pos, lado) == null) return null;
        return new MaquinaAe2(f, pos);
    }
}
