/*
 * Registers the NeoForge capability providers that let pipes, cables and other automation reach
 * this mod's energy, item and fluid storage. On RegisterCapabilitiesEvent, `registrar` attaches
 * providers to block entity types, to items (portable tanks and every `ItemConEnergia`), and to
 * plain blocks: multiblock parts, structure blocks, ghost blocks and the creative source. Most
 * block entity providers hand their storage to `Automatizacion.energiaDe`, `itemsDe` or
 * `fluidosDe` together with the entity and the queried side. Multiblock machines pass null until
 * `isFormado()` is true, so nothing is exposed before they are built. Blocks without their own
 * entity look up their controller through `RegistroMultibloques` on every query and answer through
 * it.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.aire.TomaAireBE;
import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.automatizacion.Automatizacion;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.cargador.CargadorBE;
import com.velnevex.celestech.colapsador.ColapsadorBE;
import com.velnevex.celestech.colector.ColectorOscuraBE;
import com.velnevex.celestech.compactador.CompactadorBE;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.criogenia.CentrifugadoraBE;
import com.velnevex.celestech.criogenia.CriogenizadorBE;
import com.velnevex.celestech.energia.EnergiaEnUnSentido;
import com.velnevex.celestech.energia.EnergiaInfinita;
import com.velnevex.celestech.energia.EnergiaItem;
import com.velnevex.celestech.ensamblador.CargadorEstructurasBE;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.inyector.InyectorBE;
import com.velnevex.celestech.item.ItemConEnergia;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.RegistroMultibloques;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.silla.SillaCirugiaBE;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.tanque.Familia;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.tanque.TanqueCreativoBE;
import com.velnevex.celestech.tanque.Tanques;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;

import java.util.stream.Stream;

import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack;

/** Expone las capacidades de los bloques e items (p.ej. {@link IEnergyStorage}). */
@EventBusSubscriber(modid = "celestech")
public final class ModCapacidades {

    /**
     * Private so the class is never instantiated; it holds only static members and the event
     * handler.
     */
    private ModCapacidades() {}

    /** Almacén de energía por la pared de un controlador: el suyo si ambos
     * sentidos están abiertos, o uno de un solo sentido según si la energía
     * sale de sus paredes. */
    private static IEnergyStorage energiaDePared(ControladorBE c) {
        // A null result means "no capability on this side", so a missing controller or a
        // controller with no storage yields nothing rather than an empty wrapper.
        if (c == null || c.energia() == null) return null;
        // With both directions open, the controller's own storage is shared unchanged. Otherwise
        // the wrapper flag is the negation of `energiaSaleDeLasParedes()`. For example, a
        // controller whose energy leaves its walls gets `new EnergiaEnUnSentido(storage, false)`,
        // the same flag the generator-type entities pass further down. One whose energy does not
        // leave gets `true`, as the consuming machines do.
        return c.energiaEnAmbosSentidos() ? c.energia()
                : new EnergiaEnUnSentido(c.energia(), !c.energiaSaleDeLasParedes());
    }

    /** Energía de una pieza del multibloque, resuelta por su controlador;
     * sin controlador no ofrece capacidad. */
    private static IEnergyStorage energiaPieza(
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction lado, ControladorBE c) {
        // The null check comes first, so `energiaDePared` and `Automatizacion.energia` never see a
        // missing controller. Otherwise `Automatizacion.energia` receives the part's own position
        // and side together with the controller and the wall storage derived from it, so the
        // answer can depend on which block of the structure was queried.
        return c == null ? null : Automatizacion.energia(level, c, pos, lado, energiaDePared(c));
    }

    /**
     * Runs once when capabilities are registered, while each lambda runs later on every lookup.
     * Each cast inside a lambda is valid only because that provider is tied to the matching block
     * entity type, so a lambda copied onto another type must have its cast changed too.
     */
    @SubscribeEvent
    static void registrar(RegisterCapabilitiesEvent e) {
        // The air intake exposes its energy and fluid storage with no formation check. The raw
        // storage is passed along with the entity and side so `Automatizacion` can decide per
        // face.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.TOMA_AIRE.get(),
                (ent, lado) -> {
                    var be = (TomaAireBE) ent;
                    return Automatizacion.energiaDe(be, lado, be.energia());
                });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.TOMA_AIRE.get(),
                (ent, lado) -> {
                    var be = (TomaAireBE) ent;
                    return Automatizacion.fluidosDe(be, lado, be.fluidos());
                });
        // The charger follows the same pattern for energy and items: `be.items()` is handed over
        // whole, and `Automatizacion.itemsDe` picks what the queried side sees.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CARGADOR.get(),
                (ent, lado) -> {
                    var be = (CargadorBE) ent;
                    return Automatizacion.energiaDe(be, lado, be.energia());
                });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.CARGADOR.get(),
                (ent, lado) -> {
                    var be = (CargadorBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.items());
                });
        // The creative tank goes through `Automatizacion.fluidosDe`, unlike the regular tank
        // below.
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.TANQUE_CREATIVO.get(),
                (ent, lado) -> {
                    var be = (TanqueCreativoBE) ent;
                    return Automatizacion.fluidosDe(be, lado, be.fluidos());
                });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.TANQUE.get(),
                (ent, lado) -> {
                    var be = (TanqueBE) ent;
                    // The regular tank bypasses `Automatizacion` and asks the entity for a
                    // per-side handler itself, so any side rules live in `TanqueBE.fluidos(lado)`.
                    return be.fluidos(lado);
                });
        // Tanques portátiles: el fluido se guarda en el componente de la pila
        // y solo se aceptan los fluidos de su familia y nivel.
        for (var tanque : ModItems.TANQUES) {
            // Level and family are read once per registered item and captured by the lambda, so
            // every stack of that item shares the same capacity and filter. For example, an item
            // with level n always gets `Tanques.capacidad(n)` as its capacity.
            var item = tanque.get();
            int nivel = item.nivel();
            Familia familia = item.familia();
            // A new handler is built on each query around the stack itself, and the contents live
            // in the `CONTENIDO_FLUIDO` data component. Nothing is cached between queries, so the
            // stack is the only state.
            e.registerItem(Capabilities.FluidHandler.ITEM, (pila, ctx) ->
                    new FluidHandlerItemStack(ModComponentes.CONTENIDO_FLUIDO, pila, Tanques.capacidad(nivel)) {
                        @Override
                        public boolean isFluidValid(int tanque, net.neoforged.neoforge.fluids.FluidStack f) {
                            // Both validity checks use the same `Tanques.acepta` rule. A fluid
                            // outside the tank's family and level is therefore rejected by either
                            // path rather than by only one of them.
                            return Tanques.acepta(familia, nivel, f);
                        }

                        public boolean canFillFluidType(net.neoforged.neoforge.fluids.FluidStack f) {
                            return Tanques.acepta(familia, nivel, f);
                        }
                    }, item);
        }
        // Cualquier item con energía expone su almacén.
        for (var h : ModItems.ITEMS.getEntries()) {
            // The pattern match filters the whole item registry. Items that do not implement
            // `ItemConEnergia` get no energy capability at all, and matching items are registered
            // one by one.
            if (h.get() instanceof ItemConEnergia conEnergia) {
                // Each query wraps the current stack in a new `EnergiaItem`, which pairs the stack
                // with its item's `ItemConEnergia` description.
                e.registerItem(Capabilities.EnergyStorage.ITEM,
                        (pila, ctx) -> new EnergiaItem(pila, conEnergia), h.get());
            }
        }
        // Máquinas multibloque: solo ofrecen capacidades una vez formadas.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.FORJA.get(),
                (ent, lado) -> { var be = (ForjaBE) ent;
                    // Sin formar: sin capacidad.
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        // The forge's item handler, like all the multiblock handlers below, is null until the
        // structure is formed. The energy provider just above wraps storage with flag `true`, the
        // same value `energiaDePared` gives a controller whose energy does not leave its walls.
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.FORJA.get(),
                (ent, lado) -> { var be = (ForjaBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        // The supernova chamber exposes energy, items and fluids, each gated on `isFormado()`. Its
        // energy uses the same one-way `true` wrapper as the forge.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CAMARA_SUPERNOVA.get(),
                (ent, lado) -> { var be = (CamaraSupernovaBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.CAMARA_SUPERNOVA.get(),
                (ent, lado) -> { var be = (CamaraSupernovaBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.CAMARA_SUPERNOVA.get(),
                (ent, lado) -> { var be = (CamaraSupernovaBE) ent;
                    return Automatizacion.fluidosDe(be, lado, be.isFormado() ? be.fluidos() : null); });
        // The collapser, dark collector, compactor, injector and structure loader all repeat the
        // forge pattern: one-way energy with flag `true`, plus items, and nothing while unformed.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.COLAPSADOR.get(),
                (ent, lado) -> { var be = (ColapsadorBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.COLAPSADOR.get(),
                (ent, lado) -> { var be = (ColapsadorBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.COLECTOR_OSCURA.get(),
                (ent, lado) -> { var be = (ColectorOscuraBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.COLECTOR_OSCURA.get(),
                (ent, lado) -> { var be = (ColectorOscuraBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.COMPACTADOR.get(),
                (ent, lado) -> { var be = (CompactadorBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.COMPACTADOR.get(),
                (ent, lado) -> { var be = (CompactadorBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.INYECTOR.get(),
                (ent, lado) -> { var be = (InyectorBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.INYECTOR.get(),
                (ent, lado) -> { var be = (InyectorBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CARGADOR_ESTRUCTURAS.get(),
                (ent, lado) -> { var be = (CargadorEstructurasBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.CARGADOR_ESTRUCTURAS.get(),
                (ent, lado) -> { var be = (CargadorEstructurasBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        // The platform passes its energy storage unwrapped, so once formed it is offered in both
        // directions, unlike the `EnergiaEnUnSentido` machines.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.PLATAFORMA.get(),
                (ent, lado) -> { var be = (PlataformaBE) ent;
                    return Automatizacion.energiaDe(be, lado, be.isFormado() ? be.energia() : null); });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.PLATAFORMA.get(),
                (ent, lado) -> { var be = (PlataformaBE) ent;
                    return Automatizacion.fluidosDe(be, lado, be.isFormado() ? be.fluidos() : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.PLATAFORMA.get(),
                (ent, lado) -> { var be = (PlataformaBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        // The shipyard combines one-way energy with fluids and items, each null before formation.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.ASTILLERO.get(),
                (ent, lado) -> { var be = (AstilleroBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.ASTILLERO.get(),
                (ent, lado) -> { var be = (AstilleroBE) ent;
                    return Automatizacion.fluidosDe(be, lado, be.isFormado() ? be.fluidos() : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.ASTILLERO.get(),
                (ent, lado) -> { var be = (AstilleroBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        // Like the platform, the bank exposes its raw energy storage without a one-way wrapper.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.BANCO.get(),
                (ent, lado) -> { var be = (BancoBE) ent;
                    return Automatizacion.energiaDe(be, lado, be.isFormado() ? be.energia() : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.BANCO.get(),
                (ent, lado) -> { var be = (BancoBE) ent;
                    // Los items del banco son sus celdas.
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.celdas() : null); });
        // The hangar registers only energy, so item and fluid queries on it find no provider here.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.HANGAR.get(),
                (ent, lado) -> { var be = (HangarBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CENTRIFUGADORA.get(),
                (ent, lado) -> { var be = (CentrifugadoraBE) ent;
                    // The centrifuge skips `energiaDe` and has no `isFormado()` check. It uses the
                    // same `Automatizacion.energia` path as multiblock parts, passing the entity,
                    // its own level and position, and its storage.
                    return Automatizacion.energia(be.getLevel(), be, be.getBlockPos(), lado,
                            be.energia());
                });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.CENTRIFUGADORA.get(),
                (ent, lado) -> {
                    var be = (CentrifugadoraBE) ent;
                    // No fluid handler is passed here; `Automatizacion.fluidos` gets only the
                    // level, the entity, the position and the side.
                    return Automatizacion.fluidos(be.getLevel(), be, be.getBlockPos(), lado);
                });
        // The cryogenizer is registered exactly like the centrifuge for energy and fluids.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CRIOGENIZADOR.get(),
                (ent, lado) -> {
                    var be = (CriogenizadorBE) ent;
                    return Automatizacion.energia(be.getLevel(), be, be.getBlockPos(), lado,
                            be.energia());
                });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.CRIOGENIZADOR.get(),
                (ent, lado) -> {
                    var be = (CriogenizadorBE) ent;
                    return Automatizacion.fluidos(be.getLevel(), be, be.getBlockPos(), lado);
                });
        // The water pump exposes both storages directly through `Automatizacion`, with no
        // formation gate.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.BOMBA_AGUA.get(),
                (ent, lado) -> {
                    var be = (BombaAguaBE) ent;
                    return Automatizacion.energiaDe(be, lado, be.energia());
                });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.BOMBA_AGUA.get(),
                (ent, lado) -> {
                    var be = (BombaAguaBE) ent;
                    return Automatizacion.fluidosDe(be, lado, be.fluidos());
                });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.GENERADOR_TERMO.get(),
                (ent, lado) -> { var be = (GeneradorTermoBE) ent;
                    // The thermoelectric generator uses flag `false`, the value `energiaDePared`
                    // gives when energy leaves the walls. The generator and solar panel below use
                    // the same flag, while every other wrapped machine uses `true`.
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), false) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.GENERADOR_TERMO.get(),
                (ent, lado) -> { var be = (GeneradorTermoBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.GENERADOR_TERMO.get(),
                (ent, lado) -> { var be = (GeneradorTermoBE) ent;
                    return Automatizacion.fluidosDe(be, lado, be.isFormado() ? be.fluidos() : null); });
        // The fabricator follows the consumer pattern: one-way energy with `true`, plus items.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.FABRICADOR.get(),
                (ent, lado) -> { var be = (FabricadorBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.FABRICADOR.get(),
                (ent, lado) -> { var be = (FabricadorBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        // The radar, cannon and condenser register only energy, wrapped one-way with `true` once
        // formed.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.RADAR.get(),
                (ent, lado) -> { var be = (RadarBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CANON.get(),
                (ent, lado) -> { var be = (CanonBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CONDENSADOR.get(),
                (ent, lado) -> { var be = (CondensadorBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        // The generator pairs its `false`-wrapped energy with an item handler. Both stay null
        // until it is formed.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.GENERADOR.get(),
                (ent, lado) -> { var be = (GeneradorBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), false) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.GENERADOR.get(),
                (ent, lado) -> { var be = (GeneradorBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        // The solar panel registers energy only, wrapped with `false`.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.PANEL_SOLAR.get(),
                (ent, lado) -> { var be = (PanelSolarBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), false) : null); });
        // The processing machine exposes all three capabilities, with `true`-wrapped energy.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.PROCESADO.get(),
                (ent, lado) -> { var be = (ProcesadoBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.PROCESADO.get(),
                (ent, lado) -> { var be = (ProcesadoBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.PROCESADO.get(),
                (ent, lado) -> { var be = (ProcesadoBE) ent;
                    return Automatizacion.fluidosDe(be, lado, be.isFormado() ? be.fluidos() : null); });
        // The surgery chair offers only energy. The implant table below adds an item handler as
        // well.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.SILLA_CIRUGIA.get(),
                (ent, lado) -> { var be = (SillaCirugiaBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.MESA_IMPLANTES.get(),
                (ent, lado) -> { var be = (MesaImplantesBE) ent;
                    return Automatizacion.energiaDe(be, lado,
                            be.isFormado() ? new EnergiaEnUnSentido(be.energia(), true) : null); });
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.MESA_IMPLANTES.get(),
                (ent, lado) -> { var be = (MesaImplantesBE) ent;
                    return Automatizacion.itemsDe(be, lado, be.isFormado() ? be.items() : null); });
        // Partes del multibloque: las tres capacidades, a través de su
        // controlador.
        e.registerBlock(Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, lado) -> energiaPieza(level, pos, lado,
                        RegistroMultibloques.controladorDe(level, pos)), ModBloques.PARTE_MAQUINA.get());
        // Machine parts have no storage of their own. Each query resolves the controller from the
        // level at `pos`, so a part that is no longer attached to a controller stops offering
        // items without any extra bookkeeping.
        e.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, lado) -> {
                    ControladorBE c = RegistroMultibloques.controladorDe(level, pos);
                    return c == null ? null : Automatizacion.items(level, c, pos, lado);
                }, ModBloques.PARTE_MAQUINA.get());
        // Fluid access for parts works the same way: it returns null without a controller and
        // otherwise hands the controller, position and side to `Automatizacion.fluidos`.
        e.registerBlock(Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, lado) -> {
                    ControladorBE c = RegistroMultibloques.controladorDe(level, pos);
                    return c == null ? null : Automatizacion.fluidos(level, c, pos, lado);
                }, ModBloques.PARTE_MAQUINA.get());
        // Las partes estructurales se automatizan con las mismas tres
        // capacidades, delegando en su controlador.
        Block[] estructuras = Stream.concat(
                ModBloques.ESTRUCTURAS.stream().map(h -> (Block) h.get()),
                java.util.stream.Stream.of((Block) ModBloques.RAMPA.get())).toArray(Block[]::new);
        // The `estructuras` array is built once, at registration time, from every entry of
        // `ESTRUCTURAS` plus `RAMPA`. It then receives exactly the same three controller-resolving
        // providers as `PARTE_MAQUINA`, so a block added to `ESTRUCTURAS` is covered without a new
        // registration.
        e.registerBlock(Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, lado) -> energiaPieza(level, pos, lado,
                        RegistroMultibloques.controladorDe(level, pos)), estructuras);
        // The item lookup for structure blocks repeats the machine-part logic exactly: resolve the
        // controller, then return null or `Automatizacion.items`.
        e.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, lado) -> {
                    ControladorBE c = RegistroMultibloques.controladorDe(level, pos);
                    return c == null ? null : Automatizacion.items(level, c, pos, lado);
                }, estructuras);
        // The fluid lookup for structure blocks mirrors the machine-part fluid provider.
        e.registerBlock(Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, lado) -> {
                    ControladorBE c = RegistroMultibloques.controladorDe(level, pos);
                    return c == null ? null : Automatizacion.fluidos(level, c, pos, lado);
                }, estructuras);
        // Los bloques fantasma también delegan en su controlador.
        e.registerBlock(Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, lado) -> energiaPieza(level, pos, lado,
                        RegistroMultibloques.controladorDeFantasma(level, pos)), ModBloques.FANTASMA.get());
        // Ghost blocks find their controller with `controladorDeFantasma` instead of
        // `controladorDe`. Apart from that, they go through the same `Automatizacion` calls as
        // parts and structure blocks. The creative source registered after them always returns the
        // single `EnergiaInfinita.INSTANCIA`, whatever its position or side.
        e.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, lado) -> {
                    ControladorBE c = RegistroMultibloques.controladorDeFantasma(level, pos);
                    return c == null ? null : Automatizacion.items(level, c, pos, lado);
                }, ModBloques.FANTASMA.get());
        // If no controller is found for the ghost block, fluid queries also return null.
        e.registerBlock(Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, lado) -> {
                    ControladorBE c = RegistroMultibloques.controladorDeFantasma(level, pos);
                    return c == null ? null : Automatizacion.fluidos(level, c, pos, lado);
                }, ModBloques.FANTASMA.get());
        // Fuente creativa: energía infinita en todas las caras.
        e.registerBlock(Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, lado) -> EnergiaInfinita.INSTANCIA,
                ModBloques.FUENTE_CREATIVA.get());
    }
}
