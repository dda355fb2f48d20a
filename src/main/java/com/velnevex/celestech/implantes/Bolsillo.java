package com.velnevex.celestech.implantes;

import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.registro.ModImplantes;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Bolsillo Implantado: almacenamiento propio del jugador, guardado en un dato adjunto
 * y abierto como un cofre de 1 a 3 filas.
 */
public final class Bolsillo {
    private Bolsillo() {
    }

    /** Contenedor abierto por cada jugador (la sesión vigente). */
    private static final Map<UUID, SimpleContainer> ABIERTOS = new HashMap<>();

    /** Olvida la sesión del jugador. */
    public static void olvidar(UUID jugador) {
        // Removing the session also makes its listener stop saving, because guardar checks that
        // the container is still the one stored here.
        ABIERTOS.remove(jugador);
    }

    /** La sesión abierta de un jugador, o {@code null}. */
    @Nullable
    public static SimpleContainer abiertoDe(Player j) {
        return ABIERTOS.get(j.getUUID());
    }

    /** Ranuras útiles: el parámetro redondeado al múltiplo de 9 de abajo, tope 27. */
    public static int ranuras(ServerPlayer p) {
        int n = (int) Math.round(UtilImplantes.param(p, "ranuras"));
        // Example: 20 gives 18, 8 gives 0, 40 gives 27. The result is always 0, 9, 18 or 27,
        // matching the chest menus below.
        return Math.min(27, n / 9 * 9);
    }

    /** Acción del slot: abre el bolsillo. */
    public static void abrir(ServerPlayer p) {
        int n = ranuras(p);
        if (n == 0) {
            AvisoError.enviar(p, Component.translatable("mensaje.celestech.implante.sin_bolsillo"));
            Activos.sonar(p, ModSonidos.IMPLANTE_ERROR, 0.6f);
            return;
        }
        UtilImplantes.activa(p, FamiliaImplante.BOLSILLO_IMPLANTADO);

        SimpleContainer c = new SimpleContainer(n);
        List<ItemStack> guardado = p.getData(ModImplantes.BOLSILLO);
        // If the saved list is longer than the current size, the extra items are not loaded here;
        // ajustar handles shrinking.
        for (int i = 0; i < Math.min(n, guardado.size()); i++)
            c.setItem(i, guardado.get(i).copy());
        // The listener saves on every change, so no save on close is needed.
        c.addListener(cambiado -> guardar(p, c));

        // Replacing the entry makes any earlier open container stale, and its listener stops
        // writing.
        ABIERTOS.put(p.getUUID(), c);
        int filas = n / 9;
        MenuType<?> tipo = filas == 1 ? MenuType.GENERIC_9x1
                : filas == 2 ? MenuType.GENERIC_9x2 : MenuType.GENERIC_9x3;
        Activos.sonar(p, ModSonidos.IMPLANTE_BOLSILLO, 0.7f);
        p.openMenu(new SimpleMenuProvider(
                (id, inv, j) -> new ChestMenu(tipo, id, inv, c, filas),
                Component.translatable("implante.celestech.bolsillo_implantado")));
    }

    /** Copia el contenedor al dato adjunto en cada cambio, si es la sesión vigente. */
    private static void guardar(ServerPlayer p, Container c) {
        if (ABIERTOS.get(p.getUUID()) != c)
            return; // sesión ya cerrada o reemplazada
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i < c.getContainerSize(); i++)
            l.add(c.getItem(i).copy());
        p.setData(ModImplantes.BOLSILLO, l);
    }

    /** Si ya no caben las ranuras guardadas, el excedente vuelve al inventario y el dato
     *  queda en la nueva medida. */
    public static void ajustar(ServerPlayer p) {
        List<ItemStack> guardado = p.getData(ModImplantes.BOLSILLO);
        if (guardado.isEmpty())
            return;
        int n = ranuras(p);
        // Nothing changes when everything still fits and the pocket still exists; losing the
        // pocket entirely (n is 0) always empties the data.
        if (guardado.size() <= n && n > 0)
            return; // todo sigue cabiendo

        // Se cierra la sesión abierta antes de repartir el excedente por el inventario.
        SimpleContainer vivo = ABIERTOS.remove(p.getUUID());
        if (vivo != null && p.containerMenu instanceof ChestMenu cm && cm.getContainer() == vivo)
            p.closeContainer(); // su guardar() ahora no hace nada (ya no es la sesión viva)
        // Reread after closing, because the close may have triggered a last save from the live
        // session.
        guardado = p.getData(ModImplantes.BOLSILLO);

        List<ItemStack> queda = new ArrayList<>();
        for (int i = 0; i < guardado.size(); i++) {
            ItemStack s = guardado.get(i);
            // Empty slots past the new size are dropped; items are copied back into the inventory.
            if (i < n)
                queda.add(s);
            else if (!s.isEmpty())
                p.getInventory().placeItemBackInInventory(s.copy());
        }
        p.setData(ModImplantes.BOLSILLO, n == 0 ? List.of() : queda);
    }
}
