/*
 * Boots a host with a client and checks, one behaviour at a time, that the mod's mixins take
 * effect. The hangar aura recolours the glow of its target. The star brightness is read after a
 * night sky render. The cinema clock freezes game time and steps it one frame at a time.
 * Background mode leaves the mouse untouched. Render switches reuse baked multiparts and bone
 * animation queues. Two accessors expose the camera's eye heights and a buffer builder's format.
 */
package com.velnevex.celestech.mezclas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.cliente.cinematica.RelojCine;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.mixin.BufferBuilderAccessor;
import com.velnevex.celestech.mixin.CameraAccessor;
import com.velnevex.celestech.registro.ModBloques;
import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.multipart.MultiPart;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.cache.object.GeoBone;

/** The host applies the mod's mixins (the camera accessor too); each one acts through the mod's code. */
class MezclasTest {

    /**
     * Assigned in the static block only after the client property is set, so the host boots with a
     * client.
     */
    private static final Anfitrion A;

    static {
        System.setProperty("anfitrion.cliente", "true");
        A = Anfitrion.arrancar();
    }

    /**
     * A minimal hostile mob type created here so the hangar has a monster to target.
     */
    static final class Hostil extends Monster {
        Hostil(EntityType<? extends Monster> t, Level l) { super(t, l); }
    }

    /**
     * The type is built here but not registered. Its attributes are added in the static block
     * below so that create can build a living entity.
     */
    private static final EntityType<Hostil> HOSTIL = EntityType.Builder.of(Hostil::new, MobCategory.MONSTER)
            .sized(0.6f, 1.95f).build("hostil");

    static {
        // A Monster needs default attributes before it can be created. Max health 20 is added to
        // the standard monster set.
        DefaultAttributes.put(HOSTIL, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 20).build());
    }

    @Test
    void elAuraDelHangarSeVuelveNaranja() {
        ServerLevel n = A.nivel();
        A.jugador().setPos(6000.5, -60, 6000.5);
        // After 200 ticks, the hangar's block entity is searched in the chunk holding x = z =
        // 6000, which is 6000 >> 4 = chunk 375.
        A.ejecutar("/celestech build hangar");
        A.tick(200);
        HangarBE h = null;
        for (BlockEntity be : n.getChunk(6000 >> 4, 6000 >> 4).getBlockEntities().values()) if (be instanceof HangarBE x) h = x;
        assertNotNull(h);
        BlockPos c = h.getBlockPos();
        // malo stands 10 blocks east and 20 south of the hangar. otro stands 300 blocks east and
        // gets a plain glow for 600 ticks as the control.
        Hostil malo = HOSTIL.create(n), otro = HOSTIL.create(n);
        malo.moveTo(c.getX() + 10.5, -60, c.getZ() + 20.5, 0, 0);
        otro.moveTo(c.getX() + 300.5, -60, c.getZ() + 0.5, 0, 0);
        n.addFreshEntity(malo);
        n.addFreshEntity(otro);
        otro.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600));
        A.tick(40);
        // The antenna marks the target with its glow (amplifier 17): orange; any other glow keeps the team colour.
        assertEquals(HangarBE.NIVEL_AURA, malo.getEffect(MobEffects.GLOWING).getAmplifier());
        assertEquals(0xFF8A1F, malo.getTeamColor());
        // otro's glow comes from an ordinary effect, so its colour stays white.
        assertEquals(0xFFFFFF, otro.getTeamColor());
    }

    @Test
    void cieloRelojFondoInterruptoresYAccesores() {
        Minecraft mc = Minecraft.getInstance();
        // Sky: at night the vanilla stars are scaled by the machine view's factor.
        A.nivel().setDayTime(18000);
        // The server and client levels are both set to midnight so that the client reports visible
        // stars before the sky render.
        mc.level.setDayTime(18000);
        assertTrue(mc.level.getStarBrightness(0f) > 0f);
        // The sky render is called with null matrices. Afterwards brilloEstrellas must read 0 even
        // though the level's own star brightness is above 0.
        mc.levelRenderer.renderSky(null, null, 0f, mc.gameRenderer.getMainCamera(), false, () -> {});
        assertEquals(0f, mc.levelRenderer.brilloEstrellas());

        // Cinema clock: the game's time stands still between frames and steps a frame at a time.
        RelojCine.activar(20);
        double t0 = Blaze3D.getTime();
        assertEquals(t0, Blaze3D.getTime());
        RelojCine.avanzar();
        assertEquals(0.05, Blaze3D.getTime() - t0, 1e-6);
        // Turned off so that later code sees the normal clock.
        RelojCine.desactivar();

        // Background mode: the cursor is neither grabbed nor released and raw input stays as it was.
        long ventana = mc.getWindow().getWindow();
        // The switch is a system property flipped mid-test. While it is true, neither the grab nor
        // raw input is applied, so no cursor is recorded and raw input stays off.
        System.setProperty("celestech.fondo", "true");
        InputConstants.grabOrReleaseMouse(ventana, 212995, 10, 20);
        InputConstants.updateRawMouseInput(ventana, true);
        assertNull(InputConstants.cursor(ventana));
        assertFalse(InputConstants.entradaCruda(ventana));
        System.setProperty("celestech.fondo", "false");
        // With the switch off, the same grab call records the cursor, and its first element is the
        // value passed in.
        InputConstants.grabOrReleaseMouse(ventana, 212995, 10, 20);
        assertEquals(212995, (int) InputConstants.cursor(ventana)[0]);

        // Render switches: a mod block's multipart bakes once; another's bakes anew.
        Interruptores.multipartCompartido = true;
        MultiPart delMod = new MultiPart(ModBloques.CRISTAL_LUZ_ESTELAR.get().getStateDefinition());
        MultiPart otra = new MultiPart(Blocks.STONE.getStateDefinition());
        assertSame(delMod.bake(null, null, null), delMod.bake(null, null, null));
        assertNotSame(otra.bake(null, null, null), otra.bake(null, null, null));
        // The same bones keep their animation queues, emptied; new bones get new ones.
        Interruptores.colasAnimacion = true;
        // The anonymous subclass exposes the protected createInitialQueues. The controller has no
        // animatable, and its handler always continues.
        var control = new AnimationController<GeoAnimatable>(null, s -> PlayState.CONTINUE) {
            void colas(List<GeoBone> huesos) { createInitialQueues(huesos); }
        };
        List<GeoBone> huesos = List.of(new GeoBone(null, "rotor", false, null, null, null));
        control.colas(huesos);
        BoneAnimationQueue cola = control.getBoneAnimationQueues().get("rotor");
        // The same bone object keeps its queue under rotor. A new GeoBone with the same name gets
        // a new queue, so reuse follows the bone object, not the name.
        control.colas(huesos);
        assertSame(cola, control.getBoneAnimationQueues().get("rotor"));
        control.colas(List.of(new GeoBone(null, "rotor", false, null, null, null)));
        assertNotSame(cola, control.getBoneAnimationQueues().get("rotor"));

        // Accessors: the camera's eye heights as VistaMaquina reads them, and a builder's format.
        Camera camara = mc.gameRenderer.getMainCamera();
        // The camera is set up twice in a row before the accessor reads the current and old eye
        // heights.
        camara.setup(mc.level, mc.player, false, false, 1f);
        camara.setup(mc.level, mc.player, false, false, 1f);
        var ojo = (CameraAccessor) camara;
        assertEquals(mc.player.getEyeHeight(), ojo.celestech$altura());
        assertEquals(mc.player.getEyeHeight(), ojo.celestech$alturaVieja());
        VertexFormat formato = DefaultVertexFormat.NEW_ENTITY;
        // A builder made with NEW_ENTITY must return that same format instance through the
        // accessor.
        assertSame(formato, ((BufferBuilderAccessor) new BufferBuilder(null, VertexFormat.Mode.QUADS, formato)).celestech$formato());
    }
}
