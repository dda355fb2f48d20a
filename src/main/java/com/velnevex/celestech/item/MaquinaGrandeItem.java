package com.velnevex.celestech.item;

import com.velnevex.celestech.guia.Plano;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * Ítem de una máquina multibloque: identifica el plano por su controlador.
 * Si el plano tiene piezas no se coloca a mano y avisa al jugador; si no,
 * se comporta como un BlockItem normal.
 */
public class MaquinaGrandeItem extends MaquinaGeoItem {

    private final Plano plano;

    public MaquinaGrandeItem(Block bloque, Properties propiedades) {
        // The plan is looked up by the block, so the block must be some plan's controller.
        this(bloque, propiedades, Plano.porControlador(bloque));
    }

    private MaquinaGrandeItem(Block bloque, Properties propiedades, Plano plano) {
        // el modelo es el del plano y el clip quieto depende de la máquina
        super(bloque, propiedades, plano.modelo(), quieta(plano));
        this.plano = plano;
    }

    /**
     * Each clip name here must exist in that plan's model animation file.
     */
    private static String quieta(Plano plano) {
        return switch (plano) {
            case FORJA -> "inactiva";
            case PANEL_SOLAR -> "guardada";
            default -> "reposo";
        };
    }

    @Override
    public InteractionResult place(BlockPlaceContext contexto) {
        // Only plans with no parts place like a normal block item.
        if (plano.forma().piezas().isEmpty()) return super.place(contexto);
        // Con piezas no se planta nada: solo se avisa al jugador
        if (contexto.getPlayer() != null && !contexto.getLevel().isClientSide) {
            contexto.getPlayer().displayClientMessage(
                    Component.translatable("mensaje.celestech.nucleo.ensamblador"), true);
        }
        // Placement always fails for plans with parts, so the item is never used up.
        return InteractionResult.FAIL;
    }
}
