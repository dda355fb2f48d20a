package com.velnevex.celestech.meteorito;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.red.SincronizarImpactosPayload;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registro de los meteoritos generados, guardado en el Overworld. Los m\u00e1s nuevos van primero.
 * Borrado manual s\u00f3lo si la roca ya cay\u00f3.
 */
public class RegistroMeteoritos extends SavedData {
    private static final String NOMBRE = "celestech_meteoritos";

    private final List<ImpactoRegistrado> impactos = new ArrayList<>();

    /** Lista del cliente (la compartida por todos los jugadores), reemplazada por el broadcast. */
    private static final List<ImpactoRegistrado> impactosCliente = new ArrayList<>();

    /** ID del meteorito que el usuario ha marcado como "Activo". */
    private static UUID impactoRastreadoCliente = null;

    public static RegistroMeteoritos de(MinecraftServer servidor) {
        return servidor.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(RegistroMeteoritos::new, RegistroMeteoritos::cargar),
                NOMBRE
        );
    }

    // --- API cliente ---

    public static List<ImpactoRegistrado> obtenerCliente() {
        return Collections.unmodifiableList(impactosCliente);
    }

    public static UUID getImpactoRastreadoCliente() {
        return impactoRastreadoCliente;
    }

    public static void setImpactoRastreadoCliente(UUID id) {
        impactoRastreadoCliente = id;
    }

    public static ImpactoRegistrado getImpactoActivo() {
        if (impactoRastreadoCliente == null) return null;
        for (ImpactoRegistrado imp : impactosCliente) {
            if (imp.id().equals(impactoRastreadoCliente)) return imp;
        }
        return null;
    }

    /** Reemplaza la lista del cliente con el snapshot recibido del broadcast. */
    public static void actualizarCliente(List<ImpactoRegistrado> lista) {
        impactosCliente.clear();
        impactosCliente.addAll(lista);
        // Si el activo ya no existe (borrado), limpiar ref
        if (impactoRastreadoCliente != null) {
            // Drops the tracked id when the broadcast no longer contains it, so getImpactoActivo
            // cannot point at a deleted entry.
            if (impactosCliente.stream().noneMatch(i -> i.id().equals(impactoRastreadoCliente))) {
                impactoRastreadoCliente = null;
            }
        }
    }

    // --- Operaciones del servidor ---

    public List<ImpactoRegistrado> lista() {
        return Collections.unmodifiableList(impactos);
    }

    /** Registra el IMPACTO de un meteorito. Se a\u00f1ade AL TOPE (los m\u00e1s nuevos arriba). */
    public void registrarImpacto(MinecraftServer servidor, ImpactoRegistrado impacto) {
        // Inserting at index 0 keeps newest-first order; the list is never sorted elsewhere.
        impactos.add(0, impacto);
        setDirty();
        sincronizar(servidor);
    }

    /** Borra un impacto por id. S\u00f3lo se permite si la roca ya cay\u00f3; el que sigue en vuelo no se
     *  puede borrar. Devuelve true si se borr\u00f3. */
    public boolean borrar(MinecraftServer servidor, UUID id) {
        for (int i = 0; i < impactos.size(); i++) {
            ImpactoRegistrado imp = impactos.get(i);
            if (!imp.id().equals(id)) continue;
            // A flying rock is kept even when asked to delete, so its crater still opens and its
            // zone stays loaded.
            if (imp.enVuelo()) return false; // a\u00fan en ca\u00edda
            impactos.remove(i);
            setDirty();
            sincronizar(servidor);
            return true;
        }
        return false;
    }

    /** Marca un impacto como explorado (un jugador pas\u00f3 cerca). */
    public void marcarExplorado(MinecraftServer servidor, UUID id) {
        boolean modificado = false;
        for (int i = 0; i < impactos.size(); i++) {
            if (impactos.get(i).id().equals(id)) {
                impactos.set(i, impactos.get(i).conExplorado(true));
                modificado = true;
                break;
            }
        }
        if (modificado) {
            setDirty();
            sincronizar(servidor);
        }
    }

    /** Tick: cada 5 ticks revisa impactos cuyo tickCaida ya pas\u00f3 \u2192 abre el cr\u00e1ter. Cada 20
     *  ticks mantiene cargados los que siguen en vuelo y comprueba la proximidad de los exploradores. */
    public void tick(ServerLevel level) {
        // Falls are checked every 5 ticks, so a crater may open up to 4 ticks after tickCaida.
        if (level.getGameTime() % 5 == 0) {
            resolverCaidas(level, level.getGameTime());
        }
        if (level.getGameTime() % 20 == 0) {
            mantenerCargadosLosEnVuelo(level);
            comprobarProximidad(level);
        }
    }

    /** Mantiene cargada la zona de cada impacto que sigue en vuelo. */
    private void mantenerCargadosLosEnVuelo(ServerLevel level) {
        for (ImpactoRegistrado imp : impactos) {
            if (imp.enVuelo()) GeneradorImpactoMeteorito.mantenerCargado(level, imp.posicion());
        }
    }

    /** Abre el cr\u00e1ter de cada impacto cuyo tick de ca\u00edda ya lleg\u00f3 y lo marca como ca\u00eddo; si hubo
     *  cambios, guarda y sincroniza. */
    public void resolverCaidas(ServerLevel level, long ahora) {
        boolean cambiado = false;
        for (int i = 0; i < impactos.size(); i++) {
            ImpactoRegistrado imp = impactos.get(i);
            // Resolving only when the tick has passed means a late check still catches up on every
            // overdue impact at once.
            if (!imp.enVuelo() || ahora < imp.tickCaida()) continue;
            {
                try {
                    BlockPos suelo = GeneradorImpactoMeteorito.alSuelo(level, imp.posicion());
                    // Se aparta de las estructuras; si el sitio cambia, el impacto queda REUBICADO al punto real.
                    BlockPos sitio = GeneradorImpactoMeteorito.apartarDeEstructuras(level, suelo);
                    // The relocated copy replaces the stored one below, so clients see the crater
                    // where it was really made.
                    if (!sitio.equals(suelo)) imp = imp.conPosicion(sitio);
                    GeneradorImpactoMeteorito.generarEn(level, sitio, imp.tipo());
                } catch (RuntimeException e) {
                    CelesTech.LOGGER.error("No se pudo abrir el cr\u00e1ter del meteorito en {}", imp.posicion(), e);
                }
                // imp may already be the relocated copy; conCaido keeps that new position.
                impactos.set(i, imp.conCaido()); // deja de contar como "en vuelo"
                cambiado = true;
            }
        }
        if (cambiado) {
            setDirty();
            sincronizar(level.getServer());
        }
    }

    /** Comprueba, para cada jugador, si est\u00e1 a \u2264\u202f16\u202fbloques (256 d\u00b2) de alg\u00fan impacto
     *  A\u00daN SIN explorar; si s\u00ed, lo marca explorado, lo avisa y suena el hallazgo. */
    public void comprobarProximidad(ServerLevel level) {
        if (impactos.isEmpty()) return;
        MinecraftServer servidor = level.getServer();
        for (ServerPlayer jugador : level.players()) {
            for (ImpactoRegistrado imp : impactos) {
                // Un cr\u00e1ter en vuelo NO se ha hallado a\u00fan: no vale explorarlo al cruzarlo.
                if (!imp.explorado() && !imp.enVuelo()
                        && jugador.distanceToSqr(imp.posicion().getCenter()) <= 256.0) {
                    // This replaces the element in impactos while the loop iterates it; set does
                    // not change size, and the break below leaves the loop right after.
                    marcarExplorado(servidor, imp.id());
                    jugador.displayClientMessage(Component.translatable(
                            "mensaje.celestech.meteorito.explorado", imp.tipo().componente()), true);
                    level.playSound(null, imp.posicion(), ModSonidos.METEORITO_HALLAZGO.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
                    // Stops after one find per player per pass; other nearby craters are found on
                    // later passes, 20 ticks apart.
                    break; // un hallazgo por jugador y revisi\u00f3n
                }
            }
        }
    }

    // --- Sincronizaci\u00f3n y persistencia ---

    /** Empuja la relaci\u00f3n de meteoritos a todos los clientes conectados. */
    public void sincronizar(MinecraftServer servidor) {
        PacketDistributor.sendToAllPlayers(new SincronizarImpactosPayload(impactos));
    }

    /** Env\u00eda la relaci\u00f3n \u00fanicamente a un jugador. */
    public void enviarA(ServerPlayer jugador) {
        PacketDistributor.sendToPlayer(jugador, new SincronizarImpactosPayload(impactos));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag listaTag = new ListTag();
        for (ImpactoRegistrado imp : impactos) listaTag.add(imp.guardar());
        tag.put("impactos", listaTag);
        return tag;
    }

    private static RegistroMeteoritos cargar(CompoundTag tag, HolderLookup.Provider provider) {
        RegistroMeteoritos reg = new RegistroMeteoritos();
        // A save without the list, or a new world, loads as an empty registry.
        if (tag.contains("impactos", Tag.TAG_LIST)) {
            ListTag listaTag = tag.getList("impactos", Tag.TAG_COMPOUND);
            for (int i = 0; i < listaTag.size(); i++) reg.impactos.add(ImpactoRegistrado.cargar(listaTag.getCompound(i)));
        }
        return reg;
    }
}
