package com.velnevex.celestech.item;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.registro.ModComponentes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Celda de contención de astros. El astro contenido se guarda en el
 * componente {@link ModComponentes#ASTRO}; sin él, la celda está vacía.
 */
public class CeldaContencionItem extends Item {

    /** Nivel de la celda, mostrado en el tooltip cuando está vacía. */
    private final int tier;

    /**
     * The tier is only read for the tooltip and by callers of tier().
     */
    public CeldaContencionItem(int tier, Item.Properties propiedades) {
        super(propiedades);
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    /**
     * Solo en el cliente: con la celda llena en la mano principal o
     * secundaria, emite partículas del astro cerca de la mano.
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entidad, int ranura, boolean seleccionada) {
        TipoAstro astro = stack.get(ModComponentes.ASTRO.get());
        // Runs only on the client and only for a full cell held by a living entity.
        if (!level.isClientSide || astro == null || !(entidad instanceof LivingEntity vivo)) return;
        boolean enMano = seleccionada || vivo.getOffhandItem() == stack;
        if (!enMano) return;
        // punto delante de los ojos, desplazado a la derecha y hacia abajo
        net.minecraft.world.phys.Vec3 mira = vivo.getViewVector(1.0f);
        // Cross product with the vertical gives a horizontal right-hand vector; looking straight
        // up or down makes it zero and normalize cannot give a direction.
        net.minecraft.world.phys.Vec3 derecha = mira.cross(new net.minecraft.world.phys.Vec3(0, 1, 0)).normalize();
        net.minecraft.world.phys.Vec3 mano = vivo.getEyePosition().add(mira.scale(0.55)).add(derecha.scale(0.38)).add(0, -0.32, 0);
        com.velnevex.celestech.astro.ParticulasAstro.emitir(level, mano, 0.17, astro, 0.45f);
    }

    /** Partículas sobre la celda caída en el suelo. */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, net.minecraft.world.entity.item.ItemEntity entidad) {
        TipoAstro astro = stack.get(ModComponentes.ASTRO.get());
        if (astro != null && entidad.level().isClientSide) {
            com.velnevex.celestech.astro.ParticulasAstro.emitir(entidad.level(), entidad.position().add(0, 0.35, 0), 0.15, astro, 0.3f);
        }
        // false lets the item entity keep its normal update.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lineas, TooltipFlag flag) {
        TipoAstro astro = stack.get(ModComponentes.ASTRO.get());
        lineas.add(astro == null
                ? Component.translatable("tooltip.celestech.celda.vacia", tier).withStyle(ChatFormatting.GRAY)
                : Component.translatable("tooltip.celestech.celda.llena", astro.nombre()).withStyle(ChatFormatting.AQUA));
        // Vida restante del astro (componente VIDA, fracción 0-1). Solo se
        // muestra si la celda tiene astro y la vida está por debajo de 1.
        Float v = stack.get(ModComponentes.VIDA.get());
        // Life is shown only for a full cell that is below 100%; a missing VIDA component hides
        // the line.
        if (astro != null && v != null && v < 1f) {
            // Rounded to a percentage and clamped to at least 0, e.g. 0.456 shows 46.
            lineas.add(Component.translatable("tooltip.celestech.celda.vida",
                    Math.max(0, Math.round(v * 100)))
                    .withStyle(v <= 0.1f ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
    }
}
