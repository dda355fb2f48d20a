package com.velnevex.celestech.integracion;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.multibloque.BloqueFantasma;
import com.velnevex.celestech.multibloque.BloqueMiembro;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.RegistroMultibloques;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.visor.VisorDatos;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.JadeIds;
import snownee.jade.api.ui.IBoxElement;

/** Parte de cliente de la integración con Jade. */
final class JadeVisorCliente {

    /**
     * Null until registerClient runs; until then alApuntar leaves the accessor unchanged.
     */
    static IWailaClientRegistration registro;

    private JadeVisorCliente() {}

    /** En plataformas, astilleros y miembros de multibloque se quitan el inventario y los
     *  tanques del tooltip. */
    static void alRecoger(IBoxElement caja, Accessor<?> accesor) {
        if (!(accesor instanceof BlockAccessor b)) return;
        boolean nuestro = b.getBlockEntity() instanceof PlataformaBE
                || b.getBlockEntity() instanceof AstilleroBE
                || b.getBlock() instanceof BloqueMiembro;
        if (!nuestro) return;
        // Only the generic storage entries are removed; the other lines stay.
        caja.getTooltip().remove(JadeIds.UNIVERSAL_ITEM_STORAGE);
        caja.getTooltip().remove(JadeIds.UNIVERSAL_FLUID_STORAGE);
    }

    /** Decide qué muestra Jade al apuntar:
     *   · con el visor de datos activo, las entidades no tienen tooltip;
     *   · los bloques fantasma y los miembros de un multibloque muestran su controlador. */
    static Accessor<?> alApuntar(HitResult golpe, Accessor<?> accesor, Accessor<?> original) {
        LocalPlayer jugador = Minecraft.getInstance().player;
        // With the data viewer active, returning null hides Jade for entities.
        if (accesor instanceof EntityAccessor && jugador != null
                && VisorDatos.activo(jugador)) {
            return null; // el visor de datos manda
        }

        // Ghost blocks are resolved through the ghost registry and members through their
        // controller; anything else is returned as it is.
        if (accesor instanceof BlockAccessor b && registro != null) {
            BlockPos c = null;
            if (b.getBlock() instanceof BloqueFantasma) {
                RegistroMultibloques.Fantasma f =
                        RegistroMultibloques.fantasmaDe(b.getLevel(), b.getPosition());
                if (f != null) c = f.controlador();
            } else if (b.getBlock() instanceof BloqueMiembro) {
                ControladorBE controlador =
                        RegistroMultibloques.controladorDe(b.getLevel(), b.getPosition());
                if (controlador != null) c = controlador.getBlockPos();
            }
            // If the controller is unknown or its chunk isn't loaded, the hit block itself is
            // shown.
            if (c == null || !b.getLevel().isLoaded(c)) return accesor;

            // El mismo accesor, apuntando al controlador.
            return registro.blockAccessor()
                    .from(b)
                    .blockState(b.getLevel().getBlockState(c))
                    .blockEntity(b.getLevel().getBlockEntity(c))
                    .hit(((BlockHitResult) b.getHitResult()).withPosition(c))
                    .build();
        }
        return accesor;
    }
}
