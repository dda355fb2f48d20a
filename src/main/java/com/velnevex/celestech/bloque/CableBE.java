package com.velnevex.celestech.bloque;

import com.velnevex.celestech.energia.GestorRedes;
import com.velnevex.celestech.energia.RedCables;
import com.velnevex.celestech.registro.ModBlockEntities;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Una pieza de cable eléctrico. Al cargarse se registra para que
 * {@link GestorRedes} la agrupe con las vecinas en una {@link RedCables}.
 *
 * <p>Cada cara lleva un {@link Modo}. La energía la mueve la red; este bloque
 * guarda su parte, el aspecto que muestra al cliente y los modos de sus caras.
 */
public class CableBE extends BlockEntity {

    /** Subniveles de forma. */
    public static final int NIVELES = 7;

    /** Solo un operador puede fijar el NBT de este bloque. */
    public boolean onlyOpCanSetNbt() {
        return true;
    }

    /**
     * Qué permite este bloque por esta cara. Los nombres en minúscula salen de
     * {@link #nombre()}.
     */
    public enum Modo {
        NORMAL,
        SACA,
        METE,
        QUITADO;

        public String nombre() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Modo de cada cara, indexado por {@link Direction#get3DDataValue()}. */
    private final Modo[] modos =
            {Modo.NORMAL, Modo.NORMAL, Modo.NORMAL, Modo.NORMAL, Modo.NORMAL, Modo.NORMAL};

    /** La red de cables de la que forma parte. {@code null} hasta que se le asigne. */
    @Nullable
    private RedCables red;

    /** Nivel de la forma que se envía al cliente. */
    private int nivel;

    /** Máscara de las caras por las que sale energía, indexada por {@link Direction#get3DDataValue()}. */
    private int salida;

    /** Parte de la energía de la red que corresponde a esta pieza. */
    private long parte;

    /** Parte escrita o leída del disco por última vez; se retira de la red al descargar el chunk. */
    private long parteEnDisco;

    public CableBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CABLE.get(), pos, state);
    }

    @Nullable
    public RedCables red() {
        return red;
    }

    public void setRed(RedCables red) {
        this.red = red;
    }

    /** Parte de la energía de la red que corresponde a esta pieza. */
    public long parte() {
        return parte;
    }

    /** Fija la parte de esta pieza, nunca negativa. */
    public void ponerParte(long parte) {
        // Negative input becomes 0, so parte is never below zero.
        this.parte = Math.max(0, parte);
    }

    /** Devuelve la parte y la deja a cero. */
    public long tomarParte() {
        long s = parte;
        parte = 0;
        return s;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Se registra al llegar (carga del chunk o colocación) para que
        // GestorRedes la agrupe con sus vecinas.
        if (level != null && !level.isClientSide) GestorRedes.pendiente(level, worldPosition);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Retira de la red la parte que quedó en disco e invalida la red para
        // que se rehaga con las piezas que siguen cargadas.
        if (level == null || level.isClientSide || red == null || !red.esValida()) return;
        // Withdraw before invalidating, while the network still counts this piece's energy.
        red.retirar(parteEnDisco);
        red.invalidar();
    }

    public int nivel() {
        return nivel;
    }

    /** ¿Sale energía por esa cara? */
    public boolean sale(Direction d) {
        // Bit i of salida stands for the face whose get3DDataValue() is i; only the low six bits
        // are read, one per Direction.
        return (salida >> d.get3DDataValue() & 1) != 0;
    }

    /** Modo de esa cara. */
    public Modo modo(Direction d) {
        return modos[d.get3DDataValue()];
    }

    /** Cambia el modo de una cara y lo avisa al cliente. */
    public void setModo(Direction d, Modo modo) {
        modos[d.get3DDataValue()] = modo;
        setChanged();
        // Updates are sent only from the server; on the client the mode just changes locally.
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Deja anotados nivel y salidas y avisa al cliente si el aspecto ha cambiado.
     * La energía no entra por aquí; la mueve la red.
     */
    public void mostrar(int nivel, int salida) {
        // Skipping unchanged values avoids sending a block update to clients every time the
        // network calls this.
        if (nivel == this.nivel && salida == this.salida) return;
        this.nivel = nivel;
        this.salida = salida;
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // ----- sincronización con el cliente (no se escribe a disco) -----

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registros) {
        // Nivel, salidas y modos para el cliente; la parte no se envía.
        CompoundTag tag = new CompoundTag();
        // Both values are cut to a byte; salida fits its six face bits, and nivel is expected
        // within NIVELES.
        tag.putByte("nivel", (byte) nivel);
        tag.putByte("salida", (byte) salida);
        guardarModos(tag);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ----- guardado (sí se escribe a disco) -----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        guardarModos(tag);
        // Pone al día las partes de la red y guarda la de esta pieza.
        if (level != null && !level.isClientSide) {
            // The network's totals are spread back into each piece's parte first; without this the
            // value written would be stale.
            if (red != null && red.esValida()) red.partesAlDia();
            // The saved amount is remembered so onChunkUnloaded can take exactly that much back
            // out of the network, since it now lives on disk and will come back on the next load.
            parteEnDisco = parte;
            // Zero is not written; on load a missing key keeps parte at its default of 0.
            if (parte > 0) tag.putLong("parte", parte);
        }
    }

    /** Guarda las caras de E/S al disco y al cliente, pasando el enum a bytes. */
    private void guardarModos(CompoundTag tag) {
        byte[] m = new byte[6];
        // Modes are stored by ordinal, so reordering or inserting constants in Modo changes what
        // existing saves and client packets decode to.
        for (int k = 0; k < 6; k++) m[k] = (byte) modos[k].ordinal();
        tag.putByteArray("modos", m);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("nivel")) nivel = tag.getByte("nivel");
        if (tag.contains("salida")) salida = tag.getByte("salida");
        // Clamped to zero like ponerParte, and parteEnDisco matches what was read so an unload
        // before the next save withdraws the right amount.
        if (tag.contains("parte")) { parte = Math.max(0, tag.getLong("parte")); parteEnDisco = parte; }
        if (tag.contains("modos")) {
            byte[] m = tag.getByteArray("modos");
            for (int k = 0; k < 6 && k < m.length; k++)
                modos[k] = Modo.values()[java.lang.Math.floorMod(m[k], Modo.values().length)];
        }
    }

    /**
     * Marca como inválida su red y la de los cables de alrededor. Al romper una
     * pieza esas redes se parten en varias y cada pieza vuelve a agruparse sola.
     */
    public static void invalidarAlrededor(Level level, BlockPos pos) {
        invalidar(level, pos);
        for (Direction d : Direction.values()) invalidar(level, pos.relative(d));
    }

    private static void invalidar(Level level, BlockPos pos) {
        // Only cables are touched; neighbours of other kinds are ignored.
        if (level.getBlockEntity(pos) instanceof CableBE be) {
            if (be.red != null) be.red.invalidar();
            // Reagrupará en cuanto pueda, igual que al cargar el chunk.
            GestorRedes.pendiente(level, pos);
        }
    }
}
