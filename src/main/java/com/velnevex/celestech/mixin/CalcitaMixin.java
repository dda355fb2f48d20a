/*
 * Injects into BlockBehaviour, which every block shares, but acts only when the instance is
 * vanilla calcite. It makes calcite report random ticking. On each random tick it passes the
 * level, position and random source to CristalLuzEstelar.tic before the original randomTick runs.
 */
package com.velnevex.celestech.mixin;

import com.velnevex.celestech.bloque.CristalLuzEstelar;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * La calcita recibe tics aleatorios y en cada uno deja actuar al crecimiento de los
 * cristales de luz estelar. La lógica vive en CristalLuzEstelar.
 */
@Mixin(BlockBehaviour.class)
abstract class CalcitaMixin {

    @Inject(method = "isRandomlyTicking", at = @At("HEAD"), cancellable = true)
    private void celestech$calcitaConTics(BlockState estado, CallbackInfoReturnable<Boolean> cir) {
        // The identity check is needed because this injection applies to every block type. Without
        // random ticking turned on, randomTick below would never be called for calcite.
        if ((Object) this == Blocks.CALCITE) cir.setReturnValue(true);
    }

    @Inject(method = "randomTick", at = @At("HEAD"))
    private void celestech$brotarCristal(BlockState estado, ServerLevel nivel, BlockPos pos,
            RandomSource azar, CallbackInfo ci) {
        if ((Object) this == Blocks.CALCITE) CristalLuzEstelar.tic(nivel, pos, azar);
    }
}
