/*
 * Checks in survival mode that breaking a hydrogen-filled gas tank with an iron pickaxe drops
 * exactly one tank item that still holds its 5000 mB, while breaking an identical tank by hand
 * removes the block and drops nothing. lleno places and fills a tank at a given position, and
 * caidas collects the item entities around a position so each case's drops can be inspected
 * separately.
 */
package com.velnevex.celestech.fluidos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.tanque.TanqueBE;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

/** En supervivencia un tanque lleno se recupera con pico (con su fluido); a mano no cae nada. */
class HerramientasTest {

    @Test
    void picoDeHierroRecuperaElTanqueConSuHidrogenoYAManoNoCaeNada() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        ServerPlayer j = a.jugador();
        j.setGameMode(GameType.SURVIVAL);
        Block tanque = ModBloques.TANQUES_GASES.get(0).get();

        // The two tanks are ten blocks apart in x, so the search box that caidas builds around one
        // never reaches the other's drops.
        BlockPos p = lleno(n, tanque, new BlockPos(40, -60, 40));
        j.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        assertTrue(j.gameMode.destroyBlock(p));
        List<ItemEntity> caidas = caidas(n, p);
        assertEquals(1, caidas.size());
        ItemStack pieza = caidas.get(0).getItem();
        assertTrue(pieza.is(tanque.asItem()));
        SimpleFluidContent contenido = pieza.get(ModComponentes.CONTENIDO_FLUIDO.get());
        // The amount is read from the dropped item's fluid component, so 5000 means the whole fill
        // went into the item.
        assertEquals(5000, contenido.getAmount());
        assertTrue(contenido.is(ModFluidos.HIDROGENO.fuente().get()));

        BlockPos q = lleno(n, tanque, new BlockPos(50, -60, 40));
        j.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(j.gameMode.destroyBlock(q));
        assertTrue(n.getBlockState(q).isAir());
        assertEquals(List.of(), caidas(n, q));
    }

    /** Un tanque colocado en pos con 5000 mB de hidrógeno. */
    private static BlockPos lleno(ServerLevel n, Block tanque, BlockPos pos) {
        n.setBlockAndUpdate(pos, tanque.defaultBlockState());
        TanqueBE t = (TanqueBE) n.getBlockEntity(pos);
        // fill with EXECUTE returns the amount accepted, so asserting 5000 proves the tank was
        // completely full before it is broken.
        assertEquals(5000, t.tanque().fill(new FluidStack(ModFluidos.HIDROGENO.fuente().get(), 5000),
                IFluidHandler.FluidAction.EXECUTE));
        return pos;
    }

    private static List<ItemEntity> caidas(ServerLevel n, BlockPos pos) {
        // Inflating a one-block box by 2 on every side gives a 5x5x5 region centered on pos.
        return n.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
    }
}
