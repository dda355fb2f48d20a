package com.velnevex.celestech.item;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.registro.ModComponentes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Núcleo de nebulosa de un astro; el astro va en el componente
 * {@code ModComponentes.ASTRO}.
 */
public class NucleoNebulosaItem extends Item {
    public NucleoNebulosaItem(Properties propiedades) {
        super(propiedades);
    }

    /** Un núcleo de {@code item} con el astro dado. */
    public static ItemStack de(Item item, TipoAstro astro) {
        // The core takes its star body from the component, so a stack made without this method
        // shows the generic name and no tier.
        ItemStack stack = new ItemStack(item);
        stack.set(ModComponentes.ASTRO.get(), astro);
        return stack;
    }

    /** El nombre cambia con el astro del componente; sin astro, el genérico. */
    @Override
    public Component getName(ItemStack stack) {
        TipoAstro astro = stack.get(ModComponentes.ASTRO.get());
        // With no ASTRO component the item keeps its registry name; with one, the name carries the
        // body's name.
        return astro == null ? super.getName(stack)
                : Component.translatable("item.celestech.nebula_core.de", astro.nombre());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lineas, TooltipFlag flag) {
        TipoAstro astro = stack.get(ModComponentes.ASTRO.get());
        // The tier line is added only when the stack has a body; a core without one shows no extra
        // lines.
        if (astro != null) {
            lineas.add(Component.translatable("tooltip.celestech.tier", astro.tier())
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
