package com.velnevex.celestech.implantes;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.registro.ModImplantes;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/**
 * Materializa los efectos de los implantes instalados sobre el jugador.
 * Cada efecto es un modificador de atributo transitorio.
 *
 * <p>Identidad: cada modificador lleva el id {@code celestech:implante/
 * <familia>/<atributo>}. Así "aplicar" equivale a borrar lo nuestro y volver
 * a escribirlo de los datos vigentes, sin acumular valores ni tocar lo que
 * pongan otros mods en el mismo atributo.
 */
public final class EfectosImplantes {

    private static final String PREFIJO = "implante/";

    private EfectosImplantes() {}

    /**
     * Recalcula los modificadores de implantes del jugador. Idempotente.
     */
    public static void aplicar(Player jugador) {
        DatosImplantes datos = jugador.getData(ModImplantes.CUERPO);

        // 1) Limpiar todo lo nuestro. Se recorren todos los atributos del
        //    registro a propósito: tras una desinstalación o un cambio de
        //    nivel pueden quedar modificadores de un implante que ya no está.
        for (Holder<Attribute> atributo : BuiltInRegistries.ATTRIBUTE.holders().map(h -> (Holder<Attribute>) h)
                .toList()) {
            AttributeInstance inst = jugador.getAttributes().getInstance(atributo);
            if (inst == null) {
                continue;
            }
            for (AttributeModifier mod : inst.getModifiers().stream()
                    .filter(EfectosImplantes::esDeImplante).toList()) {
                // The matching modifiers are copied into a list before removal, so removing them
                // never changes the collection being streamed.
                inst.removeModifier(mod.id());
            }
        }

        // 2) Escribir los efectos de los vigentes (activados y con energía o
        //    sin ella por diseño).
        CatalogoImplantes.Catalogo catalogo = CatalogoImplantes.actual();
        for (DatosImplantes.Instalado i : datos.todoInstalado()) {
            if (!i.activo()) {
                continue;
            }
            Mejora m = catalogo.de(i.familia(), i.nivel());
            // Implants that need energy are skipped while the body has none. Free implants keep
            // their effects even without a core.
            if (m == null || !EnergiaCuerpo.funciona(jugador, m)) {
                continue;
            }
            for (Mejora.Efecto e : m.efectos()) {
                Optional<Holder.Reference<Attribute>> atributo =
                        BuiltInRegistries.ATTRIBUTE.getHolder(e.atributo());
                if (atributo.isEmpty()) {
                    continue; // el atributo no está registrado
                }
                AttributeInstance inst = jugador.getAttributes().getInstance(atributo.get());
                if (inst == null) {
                    continue;
                }
                // The id depends only on family and attribute path, so a rewrite replaces the
                // previous modifier rather than stacking a second one.
                ResourceLocation id = CelesTech.id(PREFIJO + i.familia() + "/" + e.atributo().getPath());
                boolean multiplicar = e.operacion() == Mejora.Operacion.MULTIPLICAR;
                // For MULTIPLICAR the data holds the final factor, and ADD_MULTIPLIED_TOTAL adds a
                // fraction of the total. For example, 1.2 is stored as 0.2 and gives ×1.2, while
                // 1.0 gives 0 and has no effect.
                inst.addTransientModifier(new AttributeModifier(id,
                        multiplicar ? e.valor() - 1 : e.valor(),
                        multiplicar
                                ? AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                                : AttributeModifier.Operation.ADD_VALUE));
            }
        }

        // 3) Subir salud max puede dejar la vida por encima: acotar.
        if (jugador.getHealth() > jugador.getMaxHealth()) {
            // This runs after the modifiers are written, so it clamps against the new maximum. A
            // lowered max health would otherwise leave current health above it.
            jugador.setHealth(jugador.getMaxHealth());
        }

        // 4) En el servidor, reajustar el bolsillo.
        if (jugador instanceof ServerPlayer sp) {
            // This runs last so the adjustment sees the attributes as they are after this pass.
            Bolsillo.ajustar(sp);
        }
    }

    private static boolean esDeImplante(AttributeModifier mod) {
        // Only ids in the celestech namespace under the implant prefix match. Other modifiers from
        // this mod or from other mods on the same attribute are left alone.
        return mod.id().getNamespace().equals("celestech")
                && mod.id().getPath().startsWith(PREFIJO);
    }
}
