package com.velnevex.celestech.bloque;

import com.velnevex.celestech.fluidos.RedTuberias;
import com.velnevex.celestech.registro.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/** Tubería de fluidos: pertenece a una red de tuberías y guarda lo que muestra (nivel, salida,
 *  fluido y relleno), además del modo y el filtro de cada lado. */
public class TuberiaBE extends BlockEntity {

    public static final int NIVELES = 7;
    /** Solo los operadores pueden fijar su NBT. */
    @Override public boolean onlyOpCanSetNbt() { return true; }

    // Un modo por lado, como en el cable; todos empiezan en NORMAL.
    private final CableBE.Modo[] modos = {CableBE.Modo.NORMAL, CableBE.Modo.NORMAL,
        CableBE.Modo.NORMAL, CableBE.Modo.NORMAL, CableBE.Modo.NORMAL, CableBE.Modo.NORMAL};

    /** Filtro por lado: el fluido que admite esa cara; null = admite cualquiera. */
    private final Fluid[] filtros = new Fluid[6];

    public TuberiaBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TUBERIA.get(), pos, state);
    }

    /** La red a la que pertenece esta tubería (null si aún no tiene). */
    @org.jetbrains.annotations.Nullable private RedTuberias red;
    public @org.jetbrains.annotations.Nullable RedTuberias red() { return red; }
    public void setRed(RedTuberias red) { this.red = red; }

    private int nivel=0, salida=0;                      // salida: máscara de bits por lado
    private Fluid fluido = Fluids.EMPTY;
    private int relleno;

    /** Parte del contenido de la red asignada a esta tubería, con su fluido. Se guarda en disco. */
    private long parte; private Fluid fluidoParte = Fluids.EMPTY;
    private long parteEnDisco;            // la parte tal como quedó en el último guardado o carga
    public long parte() { return parte; }
    public net.minecraft.world.level.material.Fluid fluidoParte() { return fluidoParte; }
    /** Fija la parte (nunca negativa); si queda en 0, su fluido pasa a vacío. */
    public void ponerParte(long cuanto, net.minecraft.world.level.material.Fluid f) {
        // Negative amounts clamp to 0, and a parte of 0 always has the empty fluid.
        parte = Math.max(0, cuanto);
        fluidoParte = parte > 0 ? f : Fluids.EMPTY;
    }
    /** Vacía la parte. */
    public void tomarParte() { parte = 0; fluidoParte = Fluids.EMPTY; }

    /** Clasificador opcional de esta tubería. */
    @org.jetbrains.annotations.Nullable private com.velnevex.celestech.transporte.Clasificador clasificador;
    /** Al cargar: la posición se encola en el gestor de redes. */
    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server queues the position; the network is rebuilt by the manager later, not
        // here.
        if (level != null && !level.isClientSide)
            com.velnevex.celestech.energia.GestorRedes.pendiente(level, worldPosition);
    }
    // Al descargarse el chunk: la red retira lo guardado en disco y se invalida.
    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Withdraws the amount recorded at the last save or load, not the live parte, because that
        // is what the chunk will bring back when it loads again.
        if (level != null && !level.isClientSide && red != null && red.esValida()) {
            red.retirar(parteEnDisco);
            red.invalidar();
        }
    }
    public @org.jetbrains.annotations.Nullable com.velnevex.celestech.transporte.Clasificador clasificador() { return clasificador; }
    public void setClasificador(@org.jetbrains.annotations.Nullable com.velnevex.celestech.transporte.Clasificador c) {
        this.clasificador = c; clasificadorCambia();
    }
    /** Cambió el clasificador: se avisa a la red de que cambian sus extremos y se sincroniza. */
    public void clasificadorCambia() {
        // A clasificador changes the network's endpoints, so the network is told before the sync
        // is sent.
        setChanged(); if (red != null) red.extremosCambian();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Tubería guardada sin la marca v2. Se decide al cargar. */
    private boolean antigua;
    public boolean antigua() { return antigua; }
    /** Quita la marca de antigua. */
    public void marcarNueva() { if (antigua) { antigua = false; setChanged(); } }
    /** Marca la tubería como antigua. */
    public void marcarAntigua() { antigua = true; }

    // Vista del cliente: 7 pares de valores.
    public final float[] vista = {0f,1f, 0f,1f, 0f,1f, 0f,1f, 0f,1f, 0f,1f, 0f,1f};
    private net.minecraft.world.level.material.Fluid fluidoVisto = Fluids.EMPTY;
    private long ultimaVista;
    public net.minecraft.world.level.material.Fluid fluidoVisto() { return fluidoVisto; }
    public void recordarFluido(net.minecraft.world.level.material.Fluid f) { fluidoVisto = f; }
    public boolean hayVista() {
        // Only the even entries of each pair are checked; a pair counts as visible once its first
        // value goes above 0.01.
        for (int i = 0; i < vista.length; i += 2) if (vista[i] > 0.01f) return true;
        return false;
    }
    /** Δt desde la llamada anterior, en segundos (0.05 la primera vez, como mucho 0.25). */
    public float pasoVista() {
        long ahora = System.nanoTime();
        // The first call uses 0.05 s, one tick. The cap keeps a long pause from producing a large
        // jump; for example, a 2 s gap counts as 0.25.
        float dt = ultimaVista == 0 ? 0.05f : Math.min(0.25f, (ahora - ultimaVista) / 1e9f);
        ultimaVista = ahora;
        return dt;
    }

    public int relleno() { return relleno; }
    public boolean bloqueadaPorFrio() { return red != null && red.frioBloqueado(); }
    public int  nivel()  { return nivel; }
    /** Si el lado d está marcado en la máscara de salida. */
    public boolean sale(Direction d) { return ((salida >> d.get3DDataValue()) & 1) != 0; }
    public Fluid fluido(){ return fluido; }
    public CableBE.Modo modo(Direction d){ return modos[d.get3DDataValue()]; }
    public @org.jetbrains.annotations.Nullable Fluid filtro(Direction d){ return filtros[d.get3DDataValue()]; }
    public void setFiltro(Direction d, @org.jetbrains.annotations.Nullable Fluid f) {
        // EMPTY and null both mean no filter; storing null keeps the equality check below exact.
        Fluid nuevo = (f == Fluids.EMPTY) ? null : f;          // Fluids.EMPTY = quita el filtro
        // An unchanged filter returns here without notifying the network or sending an update.
        if (filtros[d.get3DDataValue()] == nuevo) return;
        filtros[d.get3DDataValue()] = nuevo;
        // Un filtro cambia los extremos de la red.
        if (red != null) red.extremosCambian();
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }
    public void setModo(Direction d, CableBE.Modo modo){
        modos[d.get3DDataValue()]=modo;
        // un lado quitado pierde su filtro
        if (modo == CableBE.Modo.QUITADO) filtros[d.get3DDataValue()] = null;
        setChanged();
        if (level!=null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    public void mostrar(int n, int sal, Fluid fl, int rel){
        // Returns early when nothing changed, so repeated calls with the same values send no block
        // update to clients.
        if (n==nivel && sal==salida && fl==fluido && rel==relleno) return;
        nivel=n; salida=sal; fluido=fl; relleno=rel;
        if (level!=null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider r){
        CompoundTag t=new CompoundTag();
        // Stored as single bytes, so nivel, salida and relleno must fit in 0..255; salida only
        // uses the low 6 bits, one per side.
        t.putByte("nivel", (byte)nivel); t.putByte("salida", (byte)salida);
        t.putByte("relleno", (byte)relleno);
        t.putString("fluido", net.minecraft.core.registries.BuiltInRegistries.FLUID
            .getKey(fluido).toString());
        // The side modes, filters and clasificador go into both the update tag and the saved data,
        // so the client can show them.
        guardarLados(t);                       // los lados viajan con el estado
        return t;
    }
    @Nullable @Override public Packet<ClientGamePacketListener> getUpdatePacket(){ return ClientboundBlockEntityDataPacket.create(this); }

    @Override protected void saveAdditional(CompoundTag t, HolderLookup.Provider r){
        super.saveAdditional(t,r); guardarLados(t);
        // Solo las tuberías no antiguas llevan la marca v2.
        if (!antigua) t.putBoolean("v2", true);
        if (level != null && !level.isClientSide) {
            // Pone al día las partes de la red antes de guardar.
            if (red != null && red.esValida()) red.partesAlDia();
            // Recorded before the conditional write: when parte is 0 or has no fluid, nothing is
            // written and parteEnDisco still holds 0, so the unload withdraws nothing.
            parteEnDisco = parte;
            if (parte > 0 && fluidoParte != Fluids.EMPTY) {
                t.putLong("parte", parte);
                t.putString("fluido_parte", net.minecraft.core.registries.BuiltInRegistries.FLUID
                    .getKey(fluidoParte).toString());
            }
        }
    }

    private void guardarLados(CompoundTag t) {
        byte[] ms = new byte[6];
        for (int i = 0; i < 6; i++) ms[i] = (byte) modos[i].ordinal();
        t.putByteArray("modos", ms);
        // filtros: una lista de 6 con "" por cara libre; solo se escribe si hay alguno.
        boolean alguno = false;
        net.minecraft.nbt.ListTag fs = new net.minecraft.nbt.ListTag();
        for (Fluid f : filtros) {
            // The list always has 6 entries, one per face in get3DDataValue order, so loading can
            // match each entry to its face by index.
            alguno |= (f != null);
            fs.add(net.minecraft.nbt.StringTag.valueOf(
                f == null ? "" : net.minecraft.core.registries.BuiltInRegistries.FLUID
                    .getKey(f).toString()));
        }
        if (alguno) t.put("filtros", fs);
        if (clasificador != null) t.put("clasificador", clasificador.guardar());
    }

    @Override protected void loadAdditional(CompoundTag t, HolderLookup.Provider r){
        super.loadAdditional(t,r);
        // Sin "nivel" (datos de disco): es antigua si no lleva la marca v2.
        if (!t.contains("nivel")) antigua = !t.getBoolean("v2");
        if (t.contains("nivel")) nivel = t.getByte("nivel");
        if (t.contains("salida")) salida = t.getByte("salida");
        if (t.contains("relleno")) relleno = t.getByte("relleno");
        if (t.contains("fluido")) {
            var id = net.minecraft.resources.ResourceLocation.tryParse(t.getString("fluido"));
            fluido = id == null ? Fluids.EMPTY
                : net.minecraft.core.registries.BuiltInRegistries.FLUID.get(id);
        }
        if (t.contains("parte") && t.contains("fluido_parte")) {
            var id = net.minecraft.resources.ResourceLocation.tryParse(t.getString("fluido_parte"));
            Fluid fp = id == null ? Fluids.EMPTY
                : net.minecraft.core.registries.BuiltInRegistries.FLUID.get(id);
            // A parte whose fluid id fails to parse, or resolves to empty, loads as 0, so no
            // amount is kept without a fluid.
            ponerParte(fp == Fluids.EMPTY ? 0 : t.getLong("parte"), fp);
            // parteEnDisco matches what was just read, so a later chunk unload withdraws exactly
            // this amount from the network.
            parteEnDisco = parte;
        }
        if (t.contains("modos")) {
            byte[] ms = t.getByteArray("modos");
            // A shorter array leaves the remaining sides with their current modes; extra bytes are
            // ignored.
            for (int i = 0; i < 6 && i < ms.length; i++)
                modos[i] = CableBE.Modo.values()[Math.floorMod(ms[i], CableBE.Modo.values().length)];
        }
        clasificador = t.contains("clasificador", net.minecraft.nbt.Tag.TAG_COMPOUND)
            ? com.velnevex.celestech.transporte.Clasificador.leer(t.getCompound("clasificador")) : null;
        // Cleared first because a missing "filtros" tag means no side has a filter, and leftover
        // filters from before must not survive.
        java.util.Arrays.fill(filtros, null);              // toda cara sin filtro: "" o sin tag = cualquiera
        if (t.contains("filtros", net.minecraft.nbt.Tag.TAG_LIST)) {
            net.minecraft.nbt.ListTag lf = t.getList("filtros", net.minecraft.nbt.Tag.TAG_STRING);
            for (int i = 0; i < 6 && i < lf.size(); i++) {
                var id = net.minecraft.resources.ResourceLocation.tryParse(lf.getString(i));
                Fluid f = id == null ? Fluids.EMPTY
                    : net.minecraft.core.registries.BuiltInRegistries.FLUID.get(id);
                // The empty string and ids that fail to parse end up as Fluids.EMPTY here, which
                // means no filter.
                filtros[i] = f == Fluids.EMPTY ? null : f;     // un id inválido cae a null, no a un filtro
            }
        }
    }

    /** Invalida la red de la tubería en pos y las de sus vecinas, y las encola en el gestor. */
    public static void invalidarAlrededor(Level level, BlockPos pos) {
        invalidar(level, pos);
        // The six neighbours are included because placing or removing this pipe can join or split
        // their networks.
        for (Direction d : Direction.values()) invalidar(level, pos.relative(d));
    }
    private static void invalidar(Level level, BlockPos pos) {
        // Positions without a TuberiaBE are skipped, so calling this on any neighbour is harmless.
        if (level.getBlockEntity(pos) instanceof TuberiaBE t) {
            if (t.red != null) t.red.invalidar();
            com.velnevex.celestech.energia.GestorRedes.pendiente(level, pos);
        }
    }
}
