package com.velnevex.celestech.transporte;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Una pila que recorre un tubo: cuánto le falta, por dónde entró y por dónde
 * sale, adónde va, de dónde salió y con qué color viaja. Se guarda con el tubo,
 * así que sobrevive a la descarga del chunk.
 */
public final class Viaje {
	/** La pila que viaja. */
	public ItemStack pila;
	/** Avance dentro del tubo, de 0 a 100. */
	public int progreso;
	/** Por la cara del tubo, tal y como se metió. */
	public Direction entra;
	/** Por la cara que se está cruzando; {@code null} si aún no se ha elegido. */
	@Nullable public Direction sale;
	/** Adónde va; puede ser {@code null}. */
	@Nullable public Boca destino;
	/** De dónde salió. */
	public Boca casa;
	/**
	 * Saved only when true, so a missing key reads back as false.
	 */
	public boolean volviendo;
	/**
	 * Not saved; a restored journey starts with zero wait.
	 */
	public int espera;
	/** Con qué color se viaja. */
	@Nullable public DyeColor color;
	/** Último tic procesado; {@code Long.MIN_VALUE} si aún ninguno. */
	long tic = Long.MIN_VALUE;

	/** Un lado concreto de un tubo concreto. */
	public record Boca(BlockPos tubo, Direction lado) {
		/** El bloque vecino por ese lado. */
		public BlockPos inventario() { return tubo.relative(lado); }
	}

	/**
	 * progreso starts at 0 and sale at null; both are set by whoever moves the journey.
	 */
	public Viaje(ItemStack pila, Direction entra, @Nullable Boca destino, Boca casa, @Nullable DyeColor color) {
		this.pila = pila;
		this.entra = entra;
		this.destino = destino;
		this.casa = casa;
		this.color = color;
	}

	public CompoundTag guardar(HolderLookup.Provider registros) {
		var t = new CompoundTag();
		t.put("pila", pila.save(registros));
		// Fits in a byte because progress stays within 0 to 100.
		t.putByte("progreso", (byte) progreso);
		t.putByte("entra", (byte) entra.get3DDataValue());
		if (sale != null) t.putByte("sale", (byte) sale.get3DDataValue());
		if (destino != null) guardarBoca(t, "destino", destino);
		guardarBoca(t, "casa", casa);
		if (volviendo) t.putBoolean("volviendo", true);
		if (color != null) t.putByte("color", (byte) color.getId());
		return t;
	}

	private static void guardarBoca(CompoundTag t, String nombre, Boca b) {
		t.put(nombre + "_tubo", NbtUtils.writeBlockPos(b.tubo()));
		t.putByte(nombre + "_lado", (byte) b.lado().get3DDataValue());
	}

	@Nullable
	private static Boca leerBoca(CompoundTag t, String nombre) {
		// A missing or malformed position yields null, which leer treats as no home or no
		// destination.
		if (!t.contains(nombre + "_tubo")) return null;
		return NbtUtils.readBlockPos(t, nombre + "_tubo")
				.map(p -> new Boca(p, Direction.from3DDataValue(Mth.clamp(t.getByte(nombre + "_lado"), 0, 5))))
				.orElse(null);
	}

	/** {@code null} si falta la pila o la casa. */
	@Nullable
	public static Viaje leer(CompoundTag t, HolderLookup.Provider registros) {
		// Without a stack or a home the journey is discarded, since it could neither travel nor
		// return.
		ItemStack pila = ItemStack.parseOptional(registros, t.getCompound("pila"));
		Boca casa = leerBoca(t, "casa");
		if (pila.isEmpty() || casa == null) return null;
		var v = new Viaje(pila,
				Direction.from3DDataValue(Mth.clamp(t.getByte("entra"), 0, 5)),
				leerBoca(t, "destino"), casa,
				t.contains("color") ? DyeColor.byId(Mth.clamp(t.getByte("color"), 0, 15)) : null);
		// Clamped so a corrupt tag cannot put progress outside 0 to 100.
		v.progreso = Mth.clamp(t.getByte("progreso"), 0, 100);
		if (t.contains("sale")) v.sale = Direction.from3DDataValue(Mth.clamp(t.getByte("sale"), 0, 5));
		v.volviendo = t.getBoolean("volviendo");
		return v;
	}
}
