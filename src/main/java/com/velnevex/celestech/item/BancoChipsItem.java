/*
 * Stores up to eight security chips inside the bank's own stack through the CONTENEDOR_CHIPS
 * component. Reads always produce an eight-entry list with empty stacks in unused slots, and
 * writes replace the whole component with that list. Chips enter one at a time by right-click in
 * an inventory, from either side (bank on the cursor, or chip on the cursor), and both paths go
 * through insertarChip. Using the item on the server opens BancoChipsMenu tied to the hand's
 * inventory slot. The tooltip counts the stored chips and lists each one with its owner, access
 * level and revocation mark.
 */
package com.velnevex.celestech.item;

import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.seguridad.BancoChipsMenu;
import com.velnevex.celestech.seguridad.DatosChipSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

/**
 * Banco de chips: guarda hasta 8 chips de seguridad.
 *
 * El contenido vive en {@link com.velnevex.celestech.registro.ModComponentes#CONTENEDOR_CHIPS}
 * (componente personalizado). Con click derecho en el inventario sobre un
 * chip (o con un chip sobre el banco) lo guarda directamente, sin abrir
 * ninguna pantalla.
 */
public class BancoChipsItem extends Item {

    /**
     * Sets the size of the list built by leerChips and the bound of the insert and tooltip loops,
     * so all three stay in step.
     */
    public static final int CAPACIDAD = 8;

    public BancoChipsItem(Item.Properties propiedades) {
        super(propiedades);
    }

    /** Lee los chips guardados, siempre como NonNullList de tamaño fijo. */
    public static NonNullList<ItemStack> leerChips(ItemStack banco) {
        // Pre-filled with EMPTY so callers can index 0 to 7 freely; a bank that has no component
        // yet reads as eight empty slots.
        NonNullList<ItemStack> lista = NonNullList.withSize(CAPACIDAD, ItemStack.EMPTY);
        ItemContainerContents contenido = banco.get(ModComponentes.CONTENEDOR_CHIPS.get());
        if (contenido != null) contenido.copyInto(lista);
        return lista;
    }

    public static void guardarChips(ItemStack banco, NonNullList<ItemStack> chips) {
        // Changes made to a list from leerChips do not reach the stack until the list is passed
        // here.
        banco.set(ModComponentes.CONTENEDOR_CHIPS.get(), ItemContainerContents.fromItems(chips));
    }

    /** Intenta meter un chip en el primer hueco libre. Devuelve true si entró. */
    public static boolean insertarChip(ItemStack banco, ItemStack chip) {
        // Only security chips are accepted, so any other item leaves the bank untouched and
        // reports false.
        if (chip.isEmpty() || !chip.is(ModItems.CHIP_SEGURIDAD.get())) return false;
        NonNullList<ItemStack> chips = leerChips(banco);
        for (int i = 0; i < CAPACIDAD; i++) {
            if (chips.get(i).isEmpty()) {
                // split(1) takes one chip out of the caller's stack in place: with 3 chips on the
                // cursor, one goes into the slot and 2 remain there.
                ItemStack aGuardar = chip.split(1);
                chips.set(i, aGuardar);
                guardarChips(banco, chips);
                return true;
            }
        }
        // All eight slots are full; the chip stack is not shrunk.
        return false;
    }

    /** Abre la pantalla del banco. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player jugador, InteractionHand mano) {
        ItemStack stack = jugador.getItemInHand(mano);
        // The menu is opened only on the server; the client takes no action here and still reports
        // success.
        if (!level.isClientSide() && jugador instanceof ServerPlayer sp) {
            // se envía el slot de inventario de este stack para que
            // BancoChipsMenu sepa qué stack sincronizar de vuelta;
            // 40 = la mano secundaria en un inventario de jugador
            int slotMano = mano == InteractionHand.MAIN_HAND ? sp.getInventory().selected : 40;
            // The same slot index goes into the extra buffer so that the menu built on the client
            // refers to the same stack.
            sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
                            (id, inv, p) -> new BancoChipsMenu(id, inv, stack, slotMano),
                            net.minecraft.network.chat.Component.translatable("pantalla.celestech.banco_chips")),
                    buf -> buf.writeInt(slotMano));
            level.playSound(null, jugador.getX(), jugador.getY(), jugador.getZ(),
                    net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1.4f);
        }
        // Gives success on the client and consume on the server, the split that
        // InteractionResultHolder.sidedSuccess makes.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Click derecho con el banco en el cursor sobre un slot con un chip de
     * seguridad: lo guarda directamente.
     */
    @Override
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) {
        // Only a right-click on a slot the player may modify is handled here; any other click
        // keeps the default stacking behaviour.
        if (action != ClickAction.SECONDARY || !slot.allowModification(player)) return super.overrideStackedOnOther(stack, slot, action, player);
        ItemStack stackEnSlot = slot.getItem();
        // insertarChip shrinks the slot's stack directly, so the chip leaves the slot; returning
        // true marks the click as handled.
        if (stackEnSlot.is(ModItems.CHIP_SEGURIDAD.get()) && insertarChip(stack, stackEnSlot)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.5f);
            return true;
        }
        // Reached when the slot holds no chip or the bank is full.
        return super.overrideStackedOnOther(stack, slot, action, player);
    }

    /**
     * La contraparte: banco en un slot, click derecho con un chip en el
     * cursor sobre él: mismo efecto.
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
        if (action != ClickAction.SECONDARY || !slot.allowModification(player)) return super.overrideOtherStackedOnMe(stack, other, slot, action, player, access);
        // Anything on the cursor that is not a security chip falls back to normal behaviour.
        if (!other.is(ModItems.CHIP_SEGURIDAD.get())) return super.overrideOtherStackedOnMe(stack, other, slot, action, player, access);
        // other is the cursor stack, so a successful insert takes one chip off the cursor.
        if (insertarChip(stack, other)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.5f);
            return true;
        }
        return super.overrideOtherStackedOnMe(stack, other, slot, action, player, access);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lineas, TooltipFlag flag) {
        NonNullList<ItemStack> chips = leerChips(stack);
        int ocupados = 0;
        // Counts only slots holding a security chip, so any other item in stored data is left out
        // of the count.
        for (ItemStack c : chips) if (!c.isEmpty() && c.is(ModItems.CHIP_SEGURIDAD.get())) ocupados++;
        lineas.add(Component.translatable("tooltip.celestech.banco_chips.ranuras", ocupados, CAPACIDAD)
                .withStyle(ocupados > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        if (ocupados > 0) {
            for (int i = 0; i < CAPACIDAD; i++) {
                ItemStack c = chips.get(i);
                if (c.isEmpty()) continue;
                DatosChipSeguridad d = c.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
                // A chip with no data is listed under the generic chip name in italics.
                if (d == null) {
                    lineas.add(Component.literal("[" + (i + 1) + "] ").withStyle(ChatFormatting.GOLD)
                            .append(Component.translatable("item.celestech.security_chip")
                                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC)));
                    continue;
                }
                // Uses the owner's name unless it is blank, else the first eight characters of the
                // network's string form.
                String nombre = !d.nombrePropietario().isBlank() ? d.nombrePropietario() : d.red().toString().substring(0, 8);
                int nv = ChipSeguridadItem.nivelAcceso(d);
                // Builds a line such as "[3] name (NV.2)" for slot index 2; the short revoked
                // suffix is added when SeguridadRed.vigente is false.
                lineas.add(Component.literal("[" + (i + 1) + "] ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(nombre).withStyle(ChatFormatting.AQUA))
                        .append(Component.literal(" (NV." + nv + ")").withStyle(ChatFormatting.GREEN))
                        .append(SeguridadRed.vigente(ctx.level(), d) ? Component.empty()
                                : Component.translatable("tooltip.celestech.chip_seguridad.revocado_corto").withStyle(ChatFormatting.RED)));
            }
        }
    }
}
