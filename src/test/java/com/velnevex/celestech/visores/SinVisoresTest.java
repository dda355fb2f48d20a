package com.velnevex.celestech.visores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import anfitrion.Visores;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.sodium.CompatSodium;
import com.velnevex.celestech.cliente.guia.AccesoJei;
import com.velnevex.celestech.registro.ModBloques;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import snownee.jade.api.BlockAccessor;

/** JEI, Jade, REI, EMI, Sodium and Iris gates: a dedicated server with JEI and Jade loaded; REI, EMI, Sodium and Iris absent. */
class SinVisoresTest {
    static {
        // Without anfitrion.cliente the host runs as a dedicated server. JEI is loaded yet, being
        // a client mod, it leaves v.jei null.
        System.setProperty("anfitrion.mods", "jei,jade");
        System.setProperty("anfitrion.iris.pack", "Nebulosa");
    }

    private static final Anfitrion a = Anfitrion.arrancar();

    static void usar(ItemStack pila, BlockPos pos) {
        var j = a.jugador();
        j.setItemInHand(InteractionHand.MAIN_HAND, pila);
        j.gameMode.useItemOn(j, a.nivel(), pila, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void sinClienteNiVisoresNadaSeRegistraYSinSodiumNiIrisTodoVaPorElCaminoNormal() {
        Visores v = Visores.actual();
        // The recipe viewers are client mods, and REI and EMI are not loaded: no plugin ran, the guide has no links.
        assertNull(v.jei);
        assertNull(v.reiCategorias);
        assertNull(v.emi);
        // Only Jade's plugin ran, as REI and EMI are not loaded and JEI needs the client.
        assertEquals(List.of("jade"), List.copyOf(v.plugins.keySet()));
        assertFalse(AccesoJei.disponible);
        assertFalse(AccesoJei.pulsar(GLFW.GLFW_KEY_R, 0, new ItemStack(ModBloques.CABLE_COBRE.get()), FluidStack.EMPTY));
        // Jade's server half gives a cable network's energy; its client half is not there.
        BlockPos f = new BlockPos(300, 80, 300);
        usar(new ItemStack(ModBloques.FUENTE_CREATIVA.get()), f);
        usar(new ItemStack(ModBloques.CABLE_COBRE.get()), f.east());
        a.tick(20);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(f.east()), Direction.UP, f.east(), false);
        var cable = new BlockAccessor.Builder().level(a.nivel()).player(a.jugador()).blockState(a.nivel().getBlockState(f.east()))
                .blockEntity(a.nivel().getBlockEntity(f.east())).hit(hit).build();
        assertTrue(cable.getBlockEntity() instanceof CableBE);
        // The network reached from the cable reports one energy entry.
        assertEquals(1, v.jadeComun.energia(cable).size());
        assertNull(v.jadeCliente);
        assertNull(v.jade(hit));

        // Without Sodium nothing is written through its writer and every box is visible.
        var b = new BufferBuilder(new ByteBufferBuilder(1024), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        // One quad: 4 vertices of 5 floats (position and UV), 20 floats.
        float[] cara = {0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1};
        assertFalse(CompatSodium.escribir(b, cara, new float[] {0, 0, 1}, null, null, null,
                new Matrix4f(), new Matrix3f(), 0xFFFFFFFF, 0, 0xF000F0));
        // -1 means the mesh was not taken. The 36 floats are 4 vertices of 9.
        assertEquals(-1, CompatSodium.escribirMalla(b, new float[36], null, new Matrix4f(), new Matrix3f(), 0xFFFFFFFF, 0, 0xF000F0, 9, false));
        // Nothing reached the buffer, so building it gives null.
        assertNull(b.build());
        // A box a million blocks away still counts as visible, since there is no culling without
        // Sodium.
        assertTrue(CompatSodium.seVe(new AABB(1e6, 0, 1e6, 1e6 + 1, 1, 1e6 + 1)));
        assertNull(CompatSodium.luzRapida(b, true, false));
        assertEquals("sin Sodium", CompatSodium.cuadros());
        // Without Iris there is no pack (whatever is selected), no switch, and the sky is drawn as is.
        assertFalse(CompatShaders.packActivo());
        assertEquals("", CompatShaders.nombrePack());
        assertFalse(CompatShaders.fijarPack(true));
        // A one-element array so the lambda can count the draws.
        int[] dibujos = {0};
        CompatShaders.comoCieloDelPack(() -> dibujos[0]++);
        assertEquals(1, dibujos[0]);
    }
}
