/*
 * Security chip item whose name and tooltip come from its DATOS_CHIP_SEGURIDAD component.
 * nivelAcceso counts the permissions a chip grants and is also used by the chip bank tooltip. A
 * name the player has set takes priority over the owner-based name. The tooltip shows the owner,
 * the count of permissions out of the total, and a revoked mark, or a blank-chip line when there
 * is no data.
 */
package com.velnevex.celestech.item;

import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.seguridad.DatosChipSeguridad;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Chip de seguridad. Sus datos ({@link DatosChipSeguridad}) guardan el
 * propietario, la red y los permisos ({@link PermisoSeguridad}); sin ellos
 * el chip está en blanco.
 */
public class ChipSeguridadItem extends Item {

    public ChipSeguridadItem(Properties propiedades) {
        super(propiedades);
    }

    /** Cuantos de los permisos atómicos reparte este chip (0 si está en blanco). */
    public static int nivelAcceso(DatosChipSeguridad datos) {
        // A null record or a zero permission mask gives 0 without testing anything; otherwise each
        // PermisoSeguridad value is tested, so the result runs from 0 up to the number of
        // permissions.
        if (datos == null || datos.permisos() == 0) return 0;
        int count = 0;
        for (PermisoSeguridad p : PermisoSeguridad.values()) if (datos.tienePermiso(p)) count++;
        return count;
    }

    @Override
    public Component getName(ItemStack stack) {
        // A custom name set by the player takes priority over the owner-based name.
        if (stack.has(DataComponents.CUSTOM_NAME)) return super.getName(stack);
        DatosChipSeguridad datos = stack.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
        // A blank owner name falls back to the item's default name.
        if (datos != null && !datos.nombrePropietario().isBlank()) {
            return Component.translatable("item.celestech.security_chip.vinculado_nombre", datos.nombrePropietario());
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext contexto, List<Component> lineas, TooltipFlag flag) {
        DatosChipSeguridad datos = stack.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
        if (datos != null) {
            String dueno = datos.nombrePropietario();
            // An empty owner is replaced by the first eight characters of the network's string
            // form.
            if (dueno.isEmpty()) dueno = datos.red().toString().substring(0, 8);
            int accesos = 0;
            // The same count as nivelAcceso, shown against the total number of permissions.
            for (PermisoSeguridad p : PermisoSeguridad.values()) if (datos.tienePermiso(p)) accesos++;
            lineas.add(Component.translatable("tooltip.celestech.chip_seguridad.vinculado", dueno)
                    .withStyle(ChatFormatting.AQUA));
            lineas.add(Component.translatable("tooltip.celestech.chip_seguridad.accesos", accesos, PermisoSeguridad.values().length)
                    .withStyle(ChatFormatting.GRAY));
            // The revoked line is added only when SeguridadRed says the chip's data is no longer
            // current in this level.
            if (!SeguridadRed.vigente(contexto.level(), datos)) {
                lineas.add(Component.translatable("tooltip.celestech.chip_seguridad.revocado")
                        .withStyle(ChatFormatting.RED));
            }
        } else {
            lineas.add(Component.translatable("tooltip.celestech.chip_seguridad.en_blanco")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
