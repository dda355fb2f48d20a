package com.velnevex.celestech.util;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Cuándo cuenta un ítem como el pedido.
 *
 * <p>Tres juicios, y por ese orden:
 * <ol>
 *   <li><b>Es el mismo.</b> Ítem y componentes iguales.</li>
 *   <li><b>Sin componentes cambiados.</b> Si alguno de los dos trae
 *       componentes propios y no son iguales, no vale.</li>
 *   <li><b>Los dos son del mismo material.</b> El pedido tiene una etiqueta
 *       de material que también tiene el que se tiene.</li>
 * </ol>
 */
public final class Equivalentes {
	private Equivalentes() {}

	public static boolean vale(ItemStack tengo, ItemStack pedido) {
		// An empty stack never counts, not even against another empty one.
		if (tengo.isEmpty() || pedido.isEmpty()) return false;
		// Lo más barato primero.
		if (ItemStack.isSameItemSameComponents(tengo, pedido)) return true;
		// Con componentes propios solo vale la igualdad exacta.
		if (!tengo.getComponentsPatch().isEmpty() || !pedido.getComponentsPatch().isEmpty()) return false;
		// Una etiqueta de material común basta.
		return pedido.getTags().anyMatch(t -> esDeMaterial(t) && tengo.is(t));
	}

	/**
	 * Las etiquetas que dicen de qué material es un ítem, y no otra cosa: las
	 * propias bajo {@code materiales/}, el silicio y las familias comunes de
	 * lingotes, placas, gemas, polvos, materias primas y pepitas. Se decide por
	 * el nombre.
	 */
	static boolean esDeMaterial(TagKey<Item> t) {
		var ns = t.location().getNamespace();
		var p = t.location().getPath();
		if (ns.equals("celestech")) return p.startsWith("materiales/");
		if (!ns.equals("c")) return false;
		if (p.equals("silicon")) return true;
		int barra = p.indexOf('/');
		// Needs a family before a slash, so a bare "c:ingots" does not count but "c:ingots/copper"
		// does.
		return barra > 0 && switch (p.substring(0, barra)) {
			case "ingots", "plates", "gems", "dusts", "raw_materials", "nuggets" -> true;
			default -> false;
		};
	}
}
