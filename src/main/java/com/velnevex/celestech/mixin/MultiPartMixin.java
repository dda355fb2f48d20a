/*
 * Caches, per MultiPart instance, the first model baked for a block in the celestech namespace
 * while the multipartCompartido switch is on. The HEAD injection returns the cached model when the
 * requested ModelState is the very object cached with it. Otherwise bake runs normally, and the
 * RETURN injection stores the result only if nothing is cached yet. Both sides lock on the
 * MultiPart, so the model and its rotation are read and written as a pair.
 */
package com.velnevex.celestech.mixin;

import com.velnevex.celestech.cliente.medicion.Interruptores;

import java.util.function.Function;

import net.minecraft.client.renderer.block.model.multipart.MultiPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Para los bloques del mod, un MultiPart guarda el primer modelo horneado y lo
 * devuelve de nuevo cuando se pide con el mismo giro. Va detrás de un interruptor.
 */
@Mixin(MultiPart.class)
abstract class MultiPartMixin {
    @Shadow @Final private StateDefinition<Block, BlockState> definition;

    // Primer horneado y su giro; se accede bajo cerrojo porque el horneado puede ir en varios hilos.
    @Unique private BakedModel celestech$horneado;
    @Unique private ModelState celestech$giro;

    @Inject(method = "bake", at = @At("HEAD"), cancellable = true)
    private void celestech$reutilizar(ModelBaker baker, Function<Material, TextureAtlasSprite> sprites,
            ModelState giro, CallbackInfoReturnable<BakedModel> cir) {
        if (!celestech$delMod()) return;
        synchronized (this) {
            // The rotation is compared by reference, so an equal but distinct ModelState misses
            // the cache and bakes again.
            if (celestech$horneado != null && celestech$giro == giro) cir.setReturnValue(celestech$horneado);
        }
    }

    @Inject(method = "bake", at = @At("RETURN"))
    private void celestech$guardar(ModelBaker baker, Function<Material, TextureAtlasSprite> sprites,
            ModelState giro, CallbackInfoReturnable<BakedModel> cir) {
        if (!celestech$delMod() || cir.getReturnValue() == null) return;
        synchronized (this) {
            // Only the first non-null result is kept. Bakes with other rotations still return
            // their own model but never replace the cached one, so they rebake on every request.
            if (celestech$horneado == null) {
                celestech$horneado = cir.getReturnValue();
                celestech$giro = giro;
            }
        }
    }

    @Unique
    private boolean celestech$delMod() {
        // The namespace of the owning block's registry key decides whether caching applies; blocks
        // from any other namespace bypass both injections.
        return Interruptores.multipartCompartido
                && "celestech".equals(BuiltInRegistries.BLOCK.getKey(definition.getOwner()).getNamespace());
    }
}
