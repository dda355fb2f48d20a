/*
 * Keeps a combat drone's energy and health in the stack's custom data component, so the drone can
 * be packed into an item and deployed again. Readers clamp stored values to the configured maxima,
 * and a missing key counts as full. `de` packs a live drone through `poner`, and `soltar` rebuilds
 * the entity from the stack. `useOn` calls `soltar` on the server and removes one item unless the
 * player is in creative mode.
 */
package com.velnevex.celestech.item;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.registro.ModEntidades;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * El dron de combate en su forma de objeto: guarda su energía y su salud,
 * y se despliega en el mundo al usarlo sobre un bloque.
 */
public class DronCombateItem extends Item {

    public DronCombateItem(Properties propiedades) {
        super(propiedades);
    }

    // ---- Energía y salud guardadas en el ítem ----

    public static int energia(ItemStack pila) {
        CompoundTag t = datos(pila);
        // A stored value is clamped to [0, dronEnergia()], so with a maximum of 1000 a stored 1500
        // reads as 1000; a stack with no "energia" key reads as fully charged.
        return t.contains("energia")
                ? Mth.clamp(t.getInt("energia"), 0, Configuracion.dronEnergia())
                : Configuracion.dronEnergia();
    }

    public static float vida(ItemStack pila) {
        CompoundTag t = datos(pila);
        // Same rule as `energia`: a missing "vida" key means full health, and a stored value
        // outside [0, dronVida()] is clamped.
        return t.contains("vida")
                ? Mth.clamp(t.getFloat("vida"), 0f, Configuracion.dronVida())
                : Configuracion.dronVida();
    }

    public static float cargaEnergia(ItemStack pila) {
        // The cast makes this a float division, so 250 out of 1000 gives 0.25 rather than the
        // integer result 0.
        return (float) energia(pila) / Configuracion.dronEnergia();
    }

    public static float cargaVida(ItemStack pila) {
        return vida(pila) / Configuracion.dronVida();
    }

    /** Fija de golpe energía y salud. */
    public static void poner(ItemStack pila, int energia, float vida) {
        // Both values are clamped before they are written, so anything stored through here already
        // falls within the ranges the readers expect.
        CustomData.update(DataComponents.CUSTOM_DATA, pila, t -> {
            t.putInt("energia", Mth.clamp(energia, 0, Configuracion.dronEnergia()));
            t.putFloat("vida", Mth.clamp(vida, 0f, Configuracion.dronVida()));
        });
    }

    private static CompoundTag datos(ItemStack pila) {
        CustomData d = pila.get(DataComponents.CUSTOM_DATA);
        // With no custom data an empty tag comes back, and its missing keys make the readers fall
        // back to full values.
        return d == null ? new CompoundTag() : d.copyTag();
    }

    // ---- Meter y soltar ----

    /** Crea el ítem del dron con su energía y salud actuales. */
    public static ItemStack de(DronCombate dron, Item ladrillo) {
        ItemStack pila = new ItemStack(ladrillo);
        // Takes the live drone's current energy and health; `ladrillo` only chooses which item the
        // stack is made of.
        poner(pila, dron.energia(), dron.getHealth());
        return pila;
    }

    /**
     * Despliega el dron del ítem en {@code pos} con el estado que llevaba
     * guardado. Devuelve el dron creado o {@code null} si no se pudo crear.
     */
    @Nullable
    public static DronCombate soltar(ServerLevel nivel, ItemStack pila, Vec3 pos,
                                     float guinada, @Nullable Player dueno) {
        DronCombate dron = ModEntidades.DRON_COMBATE.get().create(nivel);
        if (dron == null) return null;
        // Position, head and body all get the same yaw with pitch 0, so the drone spawns facing
        // one consistent way.
        dron.moveTo(pos.x, pos.y, pos.z, guinada, 0f);
        dron.setYHeadRot(guinada);
        dron.setYBodyRot(guinada);
        // This runs before the stored stats are restored, so the energy and health set below
        // replace whatever the spawn setup assigned.
        dron.finalizeSpawn(nivel, nivel.getCurrentDifficultyAt(BlockPos.containing(pos)),
                MobSpawnType.SPAWN_EGG, null);
        dron.setEnergia(energia(pila));
        // The floor of 1 keeps a drone stored at 0 health from being deployed already dead.
        dron.setHealth(Math.max(1f, vida(pila)));
        if (dueno != null) dron.setPropietario(dueno.getUUID());
        // The entity joins the world only after its position, stats and owner are set.
        nivel.addFreshEntity(dron);
        return dron;
    }

    // ---- Uso ----

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client nothing is spawned; the drone is created only on the server.
        if (!(ctx.getLevel() instanceof ServerLevel nivel)) return InteractionResult.SUCCESS;

        // The drone appears in the block next to the clicked face, at that block's bottom centre.
        BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
        Player jugador = ctx.getPlayer();
        // Adding 180 to the player's yaw turns the drone to face the player; with no player the
        // yaw is 0.
        float guinada = jugador == null ? 0f : jugador.getYRot() + 180f;

        DronCombate dron = soltar(nivel, ctx.getItemInHand(), Vec3.atBottomCenterOf(pos),
                guinada, jugador);
        // If the entity could not be created, the stack is left untouched.
        if (dron == null) return InteractionResult.FAIL;

        // Players who can build instantly keep the item; everyone else, including a missing
        // player, uses up one.
        if (jugador == null || !jugador.getAbilities().instabuild)
            ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack pila, TooltipContext ctx, List<Component> lineas, TooltipFlag avanzado) {
        // The fraction becomes a rounded percentage, so a charge of 0.254 shows as 25.
        lineas.add(Component.translatable("tooltip.celestech.dron.bateria",
                Math.round(cargaEnergia(pila) * 100)).withStyle(ChatFormatting.GOLD));
        lineas.add(Component.translatable("tooltip.celestech.dron.casco",
                Math.round(cargaVida(pila) * 100)).withStyle(ChatFormatting.GRAY));
    }
}
