package com.velnevex.celestech.implantes;

import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.registro.ModImplantes;
import com.velnevex.celestech.registro.ModSonidos;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Instalar y desinstalar implantes: instalar consume el item del
 * inventario y desinstalar lo devuelve (o lo suelta al suelo si no
 * hay hueco).
 *
 * <p>Instalar reemplaza al de la misma familia y <b>te lo devuelve</b>.
 * Todo se comprueba con las reglas de {@link ReglasImplantes}.
 */
public final class OperacionesImplantes {

    private OperacionesImplantes() {}

    /**
     * Instala lo que llevas en {@code ranura} del inventario.
     * Devuelve {@link ReglasImplantes.Resultado#OK} al consumirlo.
     */
    public static ReglasImplantes.Resultado instalar(Player jugador, int tier, int ranura) {
        // Out-of-range slots are rejected quietly, with no message to the player.
        if (ranura < 0 || ranura >= jugador.getInventory().getContainerSize())
            return ReglasImplantes.Resultado.NO_ES_UN_IMPLANTE;
        ItemStack pila = jugador.getInventory().getItem(ranura);
        if (!(pila.getItem() instanceof ImplanteItem item)) {
            return aviso(jugador, ReglasImplantes.Resultado.NO_ES_UN_IMPLANTE);
        }
        return instalar(jugador, tier, pila, item.familia().id(), item.nivel());
    }

    static ReglasImplantes.Resultado instalar(Player jugador, int tier, ItemStack pila,
                                               String familia, int nivel) {
        DatosImplantes datos = jugador.getData(ModImplantes.CUERPO);
        CatalogoImplantes.Catalogo catalogo = CatalogoImplantes.actual();
        ReglasImplantes.Resultado r = ReglasImplantes.puedeInstalar(datos, tier, familia, nivel, catalogo);
        // Every rejection sends the translated message to the player and returns the same result.
        if (r != ReglasImplantes.Resultado.OK) return aviso(jugador, r);

        // Si ya había uno de esta familia, se devuelve al jugador.
        DatosImplantes.Instalado antes = datos.instaladoDe(familia);

        // The stack is consumed before the replaced implant is returned, so the returned item
        // cannot land back in the slot and then be consumed.
        pila.shrink(1);
        if (antes != null) devolver(jugador, antes);

        // New state is computed from the snapshot taken before the stack was consumed;
        // ReglasImplantes.instalar replaces any entry of the same family.
        jugador.setData(ModImplantes.CUERPO, ReglasImplantes.instalar(datos, familia, nivel, catalogo));
        // Effects are reapplied after setData so that they read the new state.
        EfectosImplantes.aplicar(jugador);
        sincronizarInventario(jugador);
        jugador.level().playSound(null, jugador.getX(), jugador.getY(), jugador.getZ(),
                ModSonidos.SILLA_INSTALAR.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        return ReglasImplantes.Resultado.OK;
    }

    public static ReglasImplantes.Resultado desinstalar(Player jugador, int tier, String familia) {
        DatosImplantes datos = jugador.getData(ModImplantes.CUERPO);
        ReglasImplantes.Resultado r = ReglasImplantes.puedeDesinstalar(datos, tier, familia, CatalogoImplantes.actual());
        if (r != ReglasImplantes.Resultado.OK) return aviso(jugador, r);

        // Read before setData removes it; puedeDesinstalar already ensured it is not null.
        DatosImplantes.Instalado quitado = datos.instaladoDe(familia);
        jugador.setData(ModImplantes.CUERPO, ReglasImplantes.desinstalar(datos, familia));
        devolver(jugador, quitado);
        EfectosImplantes.aplicar(jugador);
        sincronizarInventario(jugador);
        jugador.level().playSound(null, jugador.getX(), jugador.getY(), jugador.getZ(),
                ModSonidos.SILLA_EXTRAER.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        return ReglasImplantes.Resultado.OK;
    }

    /** Reenvía el estado completo del inventario al cliente tras el cambio. */
    private static void sincronizarInventario(Player jugador) {
        jugador.inventoryMenu.sendAllDataToRemote();
    }

    /** Devuelve un implante al inventario del jugador (o al suelo si no cabe). */
    private static void devolver(Player jugador, DatosImplantes.Instalado i) {
        ImplanteItem item = ModImplantes.item(i.familia(), i.nivel());
        // When no item exists for that family and level, nothing is returned.
        if (item == null) return;
        ItemStack pila = new ItemStack(item);
        // When the inventory is full, the item is dropped at the player's feet so it is never
        // lost.
        if (!jugador.getInventory().add(pila)) jugador.drop(pila, false);
    }

    private static ReglasImplantes.Resultado aviso(Player jugador, ReglasImplantes.Resultado r) {
        AvisoError.enviar(jugador, Component.translatable(r.clave()));
        return r;
    }
}
