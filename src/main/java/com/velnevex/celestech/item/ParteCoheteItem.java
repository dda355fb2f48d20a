package com.velnevex.celestech.item;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cohete.TipoCohete;
import com.velnevex.celestech.cohete.TiposCohete;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * Parte de cohete: cada una lleva su cohete y su puesto dentro del cohete como
 * componentes del ítem ({@link ModComponentes#COHETE} + {@link ModComponentes#PARTE}).
 * El tipo de cohete se resuelve con {@link TiposCohete}.
 */
public class ParteCoheteItem extends Item {
    /** Los puestos conocidos, en el orden de sus íconos. */
    private static final List<String> ICONOS = List.of("propulsion", "tanques", "bodega", "avionica");

    public ParteCoheteItem(Properties props) {
        super(props);
    }

    /** Id del tipo de cohete minero. */
    public static final ResourceLocation MINERO = CelesTech.id("minero");

    /** Las partes del minero, en orden. */
    public static final List<String> PARTES_MINERO = ICONOS;

    /** La parte {@code indice} del tipo {@link #MINERO}. */
    public static ItemStack minero(int indice) {
        // indice must be 0 to 3; anything else throws from List.get.
        return de(MINERO, PARTES_MINERO.get(indice));
    }

    /** Qué puesto del minero es este ítem (0..3), o -1 si no es parte del minero. */
    public static int indiceMinero(ItemStack stack) {
        // Needs both the rocket part item and the miner id. Another rocket type's parts give -1
        // even when their slot name matches.
        if (!stack.is(ModItems.PARTE_DE_COHETE.get()) || !MINERO.equals(cohete(stack))) return -1;
        String parte = parte(stack);
        // A slot name not in the list also gives -1 through indexOf.
        return parte == null ? -1 : PARTES_MINERO.indexOf(parte);
    }

    /** Una parte del cohete {@code cohete}, en el puesto {@code parte}. */
    public static ItemStack de(ResourceLocation cohete, String parte) {
        // Always the registered rocket part item, whatever item the caller has in mind.
        ItemStack stack = new ItemStack((ItemLike) ModItems.PARTE_DE_COHETE.get());
        stack.set(ModComponentes.COHETE.get(), cohete);
        stack.set(ModComponentes.PARTE.get(), parte);
        return stack;
    }

    /** A qué cohete sirve. */
    @Nullable
    public static ResourceLocation cohete(ItemStack stack) {
        return stack.get(ModComponentes.COHETE.get());
    }

    /** El nombre de su puesto dentro del cohete. */
    @Nullable
    public static String parte(ItemStack stack) {
        return stack.get(ModComponentes.PARTE.get());
    }

    /** El tipo del cohete, o null si no lleva cohete o el tipo no está registrado. */
    @Nullable
    public static TipoCohete tipo(ItemStack stack) {
        // The id may be null when the stack has no rocket; this depends on TiposCohete.get giving
        // null for that and for unknown ids.
        return TiposCohete.get(cohete(stack));
    }

    /** El ícono para el ítem: 0 sin puesto (o con uno desconocido), 1..4 según el puesto. */
    public static int icono(ItemStack stack) {
        String parte = parte(stack);
        // An unknown slot gives indexOf -1, plus 1 is 0, the same icon as no slot. "tanques" gives
        // 2.
        return parte == null ? 0 : ICONOS.indexOf(parte) + 1;
    }

    /** El nombre de su pieza y de su cohete, o el genérico si falta alguno. */
    @Override
    public Component getName(ItemStack stack) {
        TipoCohete tipo = tipo(stack);
        String parteId = parte(stack);
        // The part is looked up in the rocket type, so a slot name that the type does not have
        // falls back to the generic name.
        TipoCohete.Parte parte = tipo == null || parteId == null ? null : tipo.parte(parteId);
        return tipo == null || parte == null
                ? super.getName(stack)
                : Component.translatable("item.celestech.rocket_part.nombre", parte.texto(), tipo.texto());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lineas, TooltipFlag flag) {
        TipoCohete tipo = tipo(stack);
        if (tipo == null) {
            lineas.add(Component.translatable("tooltip.celestech.parte_de_cohete.sin_datos")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        String parteId = parte(stack);
        // -1 both with no slot and when indiceDe does not find it, and then the position line is
        // skipped.
        int k = parteId == null ? -1 : tipo.indiceDe(parteId);
        lineas.add(Component.translatable("tooltip.celestech.parte_de_cohete.tier", tipo.tier())
                .withStyle(ChatFormatting.GRAY));
        if (k >= 0) {
            // Posición contada desde 1, sobre el total de partes del cohete.
            lineas.add(Component.translatable("tooltip.celestech.parte_de_cohete.posicion",
                    k + 1, tipo.partes().size()).withStyle(ChatFormatting.DARK_AQUA));
        }
    }
}
