package com.velnevex.celestech.transporte;

import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.energia.GestorRedes;
import com.velnevex.celestech.registro.ModBlockEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Lo que un tubo recuerda: cada lado con su modo y su filtro; el color que
 * deja pasar; el clasificador; las pilas que van corriendo dentro, que se
 * guardan con el chunk; y la red a la que pertenece, una referencia que no se
 * persiste.
 *
 * <p>Cambiar el filtro, el modo, el color o el clasificador avisa a la red de
 * que sus extremos han cambiado.
 *
 * <p>Los viajes son trabajo en curso: un tubo roto los suelta todos.
 */
public class TuboItemsBE extends BlockEntity {
	/**
	 * Upper bound on journeys restored from NBT; extra entries in a saved list are dropped on
	 * load.
	 */
	public static final int MAX_PILAS = 32;

	/**
	 * Only operators may apply NBT to this block entity from an item, since the tag carries item
	 * stacks and network-affecting settings.
	 */
	public boolean onlyOpCanSetNbt() {
		return true;
	}

	/**
	 * Indexed by Direction.get3DDataValue, so always six entries; saved by ordinal, so reordering
	 * Modo changes what old saves mean.
	 */
	private final CableBE.Modo[] modos = new CableBE.Modo[] {
			CableBE.Modo.NORMAL, CableBE.Modo.NORMAL, CableBE.Modo.NORMAL,
			CableBE.Modo.NORMAL, CableBE.Modo.NORMAL, CableBE.Modo.NORMAL};
	/** Por lado como los modos; {@code null}, sin filtro. */
	private final Item[] filtros = new Item[6];
	/** {@code null}: deja pasar cualquier color; si no, solo las pilas de ese color. */
	@Nullable private DyeColor color;
	/**
	 * Saved with the chunk and sent to clients in the update tag; the list is exposed live by
	 * viajes().
	 */
	final List<Viaje> viajes = new ArrayList<>();
	/**
	 * Not persisted; set again when the network is rebuilt after onLoad queues this tube.
	 */
	@Nullable private RedTubos red;
	boolean sucio;
	/** Solo lo sabe el cliente: el tiempo del mundo de la última actualización recibida. */
	public long llegada;
	@Nullable private Clasificador clasificador;

	public TuboItemsBE(BlockPos pos, BlockState state) {
		super(ModBlockEntities.TUBO_ITEMS.get(), pos, state);
	}

	@Nullable
	public RedTubos red() { return red; }
	void setRed(@Nullable RedTubos red) { this.red = red; }

	/** La lista viva, sin copia. */
	public List<Viaje> viajes() { return viajes; }

	public CableBE.Modo modo(Direction d) { return modos[d.get3DDataValue()]; }

	public void setModo(Direction d, CableBE.Modo modo) {
		modos[d.get3DDataValue()] = modo;
		if (modo == CableBE.Modo.QUITADO) filtros[d.get3DDataValue()] = null;
		cambio();
	}

	@Nullable
	public Item filtro(Direction d) { return filtros[d.get3DDataValue()]; }

	/** {@code null} o aire quita el filtro. */
	public void setFiltro(Direction d, @Nullable Item filtro) {
		filtros[d.get3DDataValue()] = filtro == Items.AIR ? null : filtro;
		cambio();
	}

	/** Si la pila pasa el filtro de ese lado. */
	public boolean dejaPasar(Direction d, ItemStack pila) {
		Item f = filtros[d.get3DDataValue()];
		return f == null || pila.is(f);
	}

	@Nullable
	public Clasificador clasificador() { return clasificador; }

	public void setClasificador(@Nullable Clasificador c) {
		clasificador = c;
		cambio();
	}

	/** El clasificador ha cambiado por dentro: el aviso de siempre, sin reiniciar nada. */
	public void clasificadorCambia() { cambio(); }

	@Nullable
	public DyeColor color() { return color; }

	public void setColor(@Nullable DyeColor nuevo) {
		if (color == nuevo) return;
		color = nuevo;
		cambio();
	}

	/** Si una pila de ese color puede pasar por este tubo. */
	public boolean dejaPasarColor(@Nullable DyeColor deLaPila) {
		return color == null || color == deLaPila;
	}

	/**
	 * Every setting change takes this path so the save flag, the network and the clients all hear
	 * of it.
	 */
	private void cambio() {
		setChanged();
		if (red != null) red.extremosCambian();
		if (level != null && !level.isClientSide) {
			// Flag 2 sends the update to clients without a neighbour block update.
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
		}
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Only on the server; the network is built later through GestorRedes rather than during
		// chunk load.
		if (level != null && !level.isClientSide) GestorRedes.pendiente(level, worldPosition);
	}

	@Override
	public void onChunkUnloaded() {
		super.onChunkUnloaded();
		// Al descargarse el chunk, la red de este tubo deja de valer.
		if (level != null && !level.isClientSide && red != null && red.esValida()) red.invalidar();
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
		super.saveAdditional(tag, registros);
		guardarLados(tag);
		guardarViajes(tag, registros);
	}

	private void guardarLados(CompoundTag tag) {
		byte[] m = new byte[6];
		for (int k = 0; k < 6; k++) m[k] = (byte) modos[k].ordinal();
		tag.putByteArray("modos", m);
		var lista = new ListTag();
		boolean hay = false;
		for (Item f : filtros) {
			hay |= f != null;
			// Empty sides are written as empty strings so each side keeps its position in the
			// list.
			lista.add(StringTag.valueOf(f == null ? "" : BuiltInRegistries.ITEM.getKey(f).toString()));
		}
		// The list is left out when no side has a filter, which keeps the tag small.
		if (hay) tag.put("filtros", lista);
		if (color != null) tag.putByte("color", (byte) color.getId());
		if (clasificador != null) tag.put("clasificador", clasificador.guardar());
	}

	private void guardarViajes(CompoundTag tag, HolderLookup.Provider registros) {
		if (viajes.isEmpty()) return;
		var lista = new ListTag();
		for (Viaje v : viajes) lista.add(v.guardar(registros));
		tag.put("viajes", lista);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
		super.loadAdditional(tag, registros);
		if (tag.contains("modos")) {
			byte[] m = tag.getByteArray("modos");
			for (int k = 0; k < 6 && k < m.length; k++) {
				// floorMod keeps an unknown or negative byte inside the enum range instead of
				// throwing; for example, -1 with 4 modes gives 3.
				modos[k] = CableBE.Modo.values()[Math.floorMod(m[k], CableBE.Modo.values().length)];
			}
		}
		// Cleared first so a tag without filters also removes any filters held before.
		Arrays.fill(filtros, null);
		if (tag.contains("filtros", Tag.TAG_LIST)) {
			var lista = tag.getList("filtros", Tag.TAG_STRING);
			for (int k = 0; k < 6 && k < lista.size(); k++) {
				var id = ResourceLocation.tryParse(lista.getString(k));
				// An unparsable or unknown id resolves to air and ends up as no filter.
				Item f = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
				filtros[k] = f == Items.AIR ? null : f;
			}
		}
		// A missing key means any colour, so a tube saved without a colour loads unrestricted.
		color = tag.contains("color") ? DyeColor.byId(Mth.clamp(tag.getByte("color"), 0, 15)) : null;
		clasificador = tag.contains("clasificador", Tag.TAG_COMPOUND) ? Clasificador.leer(tag.getCompound("clasificador")) : null;
		viajes.clear();
		if (tag.contains("viajes", Tag.TAG_LIST)) {
			var lista = tag.getList("viajes", Tag.TAG_COMPOUND);
			// Unreadable journeys are skipped, and loading stops once MAX_PILAS is reached.
			for (int k = 0; k < lista.size() && viajes.size() < MAX_PILAS; k++) {
				Viaje v = Viaje.leer(lista.getCompound(k), registros);
				if (v != null) viajes.add(v);
			}
		}
		// The "t" key only exists in the update tag, so saved chunks fall back to the current game
		// time.
		if (level != null && level.isClientSide) {
			llegada = tag.contains("t", Tag.TAG_LONG) ? tag.getLong("t") : level.getGameTime();
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registros) {
		var tag = new CompoundTag();
		guardarLados(tag);
		guardarViajes(tag, registros);
		// Lets the client know the server tick this snapshot belongs to.
		if (level != null) tag.putLong("t", level.getGameTime());
		return tag;
	}

	@Override
	@Nullable
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	/** Las pilas del tubo, listas para repartir; la lista queda vacía. */
	public List<ItemStack> soltar() {
		List<ItemStack> l = new ArrayList<>();
		// Returns the stacks themselves, not copies; empty stacks are dropped.
		for (Viaje v : viajes) if (!v.pila.isEmpty()) l.add(v.pila);
		viajes.clear();
		return l;
	}
}
