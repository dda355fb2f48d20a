package com.velnevex.celestech.item;

import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.TuberiaBE;
import com.velnevex.celestech.energia.RedCables;
import com.velnevex.celestech.fluidos.RedTuberias;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.RegistroMultibloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.visor.AvisosHerramienta;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Multímetro de la LLAVE INGLESA.
 *
 * La llave tiene dos modos, guardados en el componente de datos {@code ModComponentes.MODO}:
 *
 *  - MODO LLAVE (defecto).
 *  - MULTÍMETRO: sobre un CABLE, la red del conductor entero (tamaño, capacidad y
 *    flujo); sobre una TUBERÍA, la red de fluido (tamaño, fluido, caudal y
 *    fuentes/destinos); sobre una MÁQUINA, su carga de energía y sus depósitos.
 *
 * En modo multímetro se cambia de modo con clic derecho agachado sobre un bloque.
 */
@EventBusSubscriber(modid = "celestech")
public final class Multimetro {
    /** Modo de la llave: los dos valores de {@code ModComponentes.MODO}. */
    public static final int MODO_LLAVE = 0;
    public static final int MODO_MULTIMETRO = 1;

    private Multimetro() {}

    /** ¿Esta llave está en modo MULTÍMETRO? (otro ítem y el modo por defecto dan false). */
    public static boolean activo(ItemStack stack) {
        // Any other item is never in multimeter mode; a wrench with no MODO component counts as
        // MODO_LLAVE, so a fresh wrench starts as a wrench.
        return stack.getItem() instanceof LlaveInglesaItem
                && stack.getOrDefault(ModComponentes.MODO.get(), MODO_LLAVE) == MODO_MULTIMETRO;
    }

    /** Alterna el modo en la herramienta y avisa al jugador. */
    public static void cambiarModo(ItemStack stack, Player jugador) {
        // Reads the current mode through activo, so an unset component flips to MODO_MULTIMETRO on
        // the first toggle.
        int nuevo = activo(stack) ? MODO_LLAVE : MODO_MULTIMETRO;
        stack.set(ModComponentes.MODO.get(), nuevo);
        // The same key picks both translation texts, "aviso.celestech.llave.multimetro" or
        // "aviso.celestech.llave.llave", each with a ".detalle" variant.
        String clave = nuevo == MODO_MULTIMETRO ? "multimetro" : "llave";
        AvisosHerramienta.enviar(jugador, clave, stack.getHoverName(),
                Component.translatable("aviso.celestech.llave." + clave),
                Component.translatable("aviso.celestech.llave." + clave + ".detalle"));
    }

    /**
     * Con el multímetro activo, el clic derecho sobre un bloque no lo usa: agachado
     * cambia el modo, si no, diagnostica el bloque por la cara pulsada. Solo en el
     * servidor y con la mano principal.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void alClicDerecho(PlayerInteractEvent.RightClickBlock evento) {
        ItemStack stack = evento.getItemStack();
        if (!activo(stack)) return;
        // The block use, item use and cancel are set before the side and hand checks, so they also
        // apply on the client and for the off hand. The block never reacts even when no reading is
        // sent.
        evento.setUseBlock(TriState.FALSE); // no abrimos puertas/cofres con el multímetro
        evento.setUseItem(TriState.FALSE);
        evento.setCanceled(true);
        evento.setCancellationResult(InteractionResult.SUCCESS);
        Level level = evento.getLevel();
        // Only the server and the main hand go on, so each click gives one reading or one toggle,
        // not one per side or per hand.
        if (level.isClientSide() || evento.getHand() != InteractionHand.MAIN_HAND) return;
        Player jugador = evento.getEntity();
        // Sneaking toggles the mode instead of reading, which is the only way back to wrench mode
        // while the multimeter is active.
        if (jugador.isShiftKeyDown()) {
            cambiarModo(stack, jugador);
            return;
        }
        leer(level, evento.getPos(), evento.getFace(), jugador);
    }

    /** Lee el bloque apuntado y manda el diagnóstico al jugador. */
    public static void leer(Level level, BlockPos pos, Direction cara, Player jugador) {
        BlockEntity be = level.getBlockEntity(pos);
        String nombre = level.getBlockState(pos).getBlock().getName().getString();
        jugador.sendSystemMessage(Component.translatable("multimetro.celestech.titulo", nombre)
                .withStyle(ChatFormatting.GOLD));

        // A cable or pipe with no network yet falls through to the machine reading instead of
        // being reported as a network.
        if (be instanceof CableBE cable && cable.red() != null) {
            leerCable(jugador, cable.red());
        } else if (be instanceof TuberiaBE tuberia && tuberia.red() != null) {
            leerTuberia(jugador, tuberia.red());
        } else if (!leerMaquina(level, pos, cara, jugador)) {
            jugador.sendSystemMessage(Component.translatable("multimetro.celestech.nada")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Lo que cuenta una red de CABLE entera: tamaño, capacidad, flujo, fuentes y consumidores. */
    private static void leerCable(Player jugador, RedCables red) {
        jugador.sendSystemMessage(Component.translatable("multimetro.celestech.cable",
                red.cables(), miles(red.capacidad())).withStyle(ChatFormatting.WHITE));
        int fe = Math.round(red.flujoFE());
        // Guarded so a zero or negative capacity gives 0% instead of dividing by zero. For example
        // 450 FE over a capacity of 500 gives 90.
        int porcentaje = red.capacidad() <= 0 ? 0 : Math.round(100f * fe / red.capacidad());
        jugador.sendSystemMessage(Component.translatable("multimetro.celestech.cable_flujo",
                miles(fe), porcentaje, red.fuentes(), red.consumidores())
                .withStyle(fe > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        // Only the first matching warning is shown: no sources goes before no consumers, and
        // saturation is checked only when both exist.
        if (red.fuentes() == 0) {
            jugador.sendSystemMessage(Component.translatable("multimetro.celestech.cable_sin_fuentes")
                    .withStyle(ChatFormatting.RED));
        } else if (red.consumidores() == 0) {
            jugador.sendSystemMessage(Component.translatable("multimetro.celestech.cable_sin_consumidores")
                    .withStyle(ChatFormatting.RED));
        } else if (porcentaje >= 95) { // un conductor al máximo es un cuello de botella
            jugador.sendSystemMessage(Component.translatable("multimetro.celestech.cable_saturado")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** Lo que cuenta una red de TUBERÍA entera: tamaño, fluido, caudal, fuentes y destinos. */
    private static void leerTuberia(Player jugador, RedTuberias red) {
        jugador.sendSystemMessage(Component.translatable("multimetro.celestech.tuberia",
                red.tamano(),
                Component.translatable(red.aislada() ? "multimetro.celestech.aislada" : "multimetro.celestech.normal"),
                miles(red.caudal() * 20)).withStyle(ChatFormatting.WHITE));
        // Per-tick flow is also scaled by 20 to per second before rounding. Below 0.5 mB/s after
        // rounding it counts as no flow.
        int mb = Math.round(red.flujoMB() * 20f);
        // The fluid is only looked up when some flow shows; otherwise the "none" text is shown
        // whatever the network holds.
        Component fluido = mb > 0 ? red.fluido().getFluidType().getDescription()
                : Component.translatable("multimetro.celestech.ninguno");
        jugador.sendSystemMessage(Component.translatable("multimetro.celestech.tuberia_flujo",
                miles(mb), fluido, red.fuentes(), red.destinos())
                .withStyle(mb > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        // The cold block takes priority over the missing source or destination warnings.
        if (red.frioBloqueado()) {
            jugador.sendSystemMessage(Component.translatable("multimetro.celestech.tuberia_frio")
                    .withStyle(ChatFormatting.RED));
        } else if (red.fuentes() == 0) {
            jugador.sendSystemMessage(Component.translatable("multimetro.celestech.tuberia_sin_fuentes")
                    .withStyle(ChatFormatting.RED));
        } else if (red.destinos() == 0) {
            jugador.sendSystemMessage(Component.translatable("multimetro.celestech.tuberia_sin_destinos")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Lee una MÁQUINA: su carga de energía y sus depósitos de fluido.
     * Las capacidades se buscan primero por la cara pulsada y, si no hay, en el dueño
     * del multibloque (o el propio bloque). Un controlador sin formar solo avisa.
     */
    private static boolean leerMaquina(Level level, BlockPos pos, Direction cara, Player jugador) {
        BlockPos duenoMulti = RegistroMultibloques.duenoDe(level, pos);
        // A block that belongs to a multiblock is read through its owner; otherwise the block
        // itself is the node.
        BlockPos nodo = duenoMulti != null ? duenoMulti : pos;
        boolean algo = false;
        // An unformed controller returns true at once, so no energy or tanks are read and the
        // "nothing" line is never added.
        if (level.getBlockEntity(nodo) instanceof ControladorBE ctl && !ctl.isFormado()) {
            jugador.sendSystemMessage(Component.translatable("multimetro.celestech.sin_formar")
                    .withStyle(ChatFormatting.RED));
            return true;
        }

        // ── Energía (por la cara; si no da, en el dueño sin cara) ──
        IEnergyStorage energia = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, cara);
        // The fallback asks the node with a null side, so a multiblock part with no capability on
        // that face still shows the owner's storage.
        if (energia == null) energia = level.getCapability(Capabilities.EnergyStorage.BLOCK, nodo, null);
        // A storage with zero maximum is skipped entirely, which also keeps the percentage below
        // from dividing by zero.
        if (energia != null && energia.getMaxEnergyStored() > 0) {
            algo = true;
            int guardada = energia.getEnergyStored();
            int maxima = energia.getMaxEnergyStored();
            // A storage that can neither receive nor extract is labelled "only out".
            String papel = energia.canReceive() && energia.canExtract()
                    ? "multimetro.celestech.entra_y_sale"
                    : energia.canReceive() ? "multimetro.celestech.solo_entra" : "multimetro.celestech.solo_sale";
            jugador.sendSystemMessage(Component.translatable("multimetro.celestech.energia",
                    miles(guardada), miles(maxima), Math.round(100f * guardada / maxima),
                    Component.translatable(papel)).withStyle(guardada > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
            // The missing energy warning applies only to storages that can receive, so an empty
            // pure generator does not get it.
            if (guardada <= 0 && energia.canReceive()) {
                jugador.sendSystemMessage(Component.translatable("multimetro.celestech.falta_energia")
                        .withStyle(ChatFormatting.RED));
            }
        }

        // ── Fluidos: cada depósito por separado, con su contenido y su capacidad ──
        IFluidHandler fluidos = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, cara);
        // Same fallback as energy: the clicked face first, then the node with no side.
        if (fluidos == null) fluidos = level.getCapability(Capabilities.FluidHandler.BLOCK, nodo, null);
        if (fluidos != null) {
            for (int i = 0; i < fluidos.getTanks(); i++) {
                int tapa = fluidos.getTankCapacity(i);
                if (tapa <= 0) continue; // los depósitos sin capacidad no se muestran
                algo = true;
                FluidStack dentro = fluidos.getFluidInTank(i);
                // The tank number counts from 1 for the player, while the handler index starts at
                // 0.
                jugador.sendSystemMessage(dentro.isEmpty()
                        ? Component.translatable("multimetro.celestech.deposito_vacio", i + 1, miles(tapa))
                                .withStyle(ChatFormatting.GRAY)
                        : Component.translatable("multimetro.celestech.deposito",
                                i + 1, dentro.getHoverName(), miles(dentro.getAmount()), miles(tapa))
                                .withStyle(ChatFormatting.AQUA));
            }
        }
        // true if at least one energy reading or tank line was sent.
        return algo;
    }

    /** 125000 → "125.000": con punto de miles. */
    private static String miles(int v) {
        // Locale.ROOT always groups with commas, which are then turned into dots. A negative value
        // keeps its sign: -1500 gives "-1.500".
        return String.format(Locale.ROOT, "%,d", v).replace(',', '.');
    }
}
