/*
 * Hooks the mod's networking and server-side timing into NeoForge's event bus. On payload
 * registration it binds each custom packet to its codec and handler, and marks it as
 * server-to-client or client-to-server. When a player logs in, it sends the current state of
 * several server-wide managers to that player alone. After each level tick it advances the sky,
 * the meteor shower and the meteor registry, filtered so they step once per server tick.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.cielo.Firmamento;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;
import com.velnevex.celestech.misiones.MisionesPayload;
import com.velnevex.celestech.seguridad.EpocasRed;
import com.velnevex.celestech.seguridad.RegistroIntentos;
import com.velnevex.celestech.transporte.ClasificadorPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "celestech")
public final class ModRed {

    private ModRed() {
    }

    @SubscribeEvent
    static void paquetes(RegisterPayloadHandlersEvent e) {
        // Both sides register under this version string, which NeoForge checks when a client
        // connects. If a codec's byte layout changes between builds, changing this string keeps
        // mismatched sides from reading each other's packets with the wrong codec.
        var reg = e.registrar("1");
        // The method sets the direction: playToClient payloads go from server to client,
        // playToServer payloads from client to server, and each handler runs on the side that
        // receives the packet.
        reg.playToClient(FirmamentoPayload.TYPE, FirmamentoPayload.STREAM_CODEC,
                FirmamentoPayload::manejar);
        reg.playToServer(AccionMaquinaPayload.TYPE, AccionMaquinaPayload.STREAM_CODEC,
                AccionMaquinaPayload::manejar);
        reg.playToServer(ClasificadorPayload.TYPE, ClasificadorPayload.STREAM_CODEC,
                ClasificadorPayload::manejar);
        reg.playToServer(EnsambladorPayload.TYPE, EnsambladorPayload.STREAM_CODEC,
                EnsambladorPayload::manejar);
        reg.playToServer(AbrirBibliotecaPayload.TYPE, AbrirBibliotecaPayload.STREAM_CODEC,
                AbrirBibliotecaPayload::manejar);
        reg.playToServer(ElegirEstructuraPayload.TYPE, ElegirEstructuraPayload.STREAM_CODEC,
                ElegirEstructuraPayload::manejar);
        reg.playToServer(AbrirMejorasPayload.TYPE, AbrirMejorasPayload.STREAM_CODEC,
                AbrirMejorasPayload::manejar);
        reg.playToServer(CandadoMaquinaPayload.TYPE, CandadoMaquinaPayload.STREAM_CODEC,
                CandadoMaquinaPayload::manejar);
        reg.playToServer(PedirTelemetriaPayload.TYPE, PedirTelemetriaPayload.STREAM_CODEC,
                PedirTelemetriaPayload::manejar);
        reg.playToServer(BorrarImpactoPayload.TYPE, BorrarImpactoPayload.STREAM_CODEC,
                BorrarImpactoPayload::manejar);
        reg.playToClient(TelemetriaPayload.TYPE, TelemetriaPayload.STREAM_CODEC,
                TelemetriaPayload::manejar);
        reg.playToServer(HologramaPayload.TYPE, HologramaPayload.STREAM_CODEC,
                HologramaPayload::manejar);
        // Camera traffic uses two types: CamaraPayload travels up to the server, and
        // OrdenCamaraPayload carries an orientation back down to clients.
        reg.playToServer(CamaraPayload.TYPE, CamaraPayload.STREAM_CODEC, CamaraPayload::manejar);
        reg.playToClient(OrdenCamaraPayload.TYPE, OrdenCamaraPayload.STREAM_CODEC,
                OrdenCamaraPayload::manejar);
        reg.playToClient(EfectoDronPayload.TYPE, EfectoDronPayload.STREAM_CODEC,
                EfectoDronPayload::manejar);
        reg.playToClient(SincronizarImpactosPayload.TYPE, SincronizarImpactosPayload.STREAM_CODEC,
                SincronizarImpactosPayload::manejar);
        reg.playToClient(EstadoLluviaPayload.TYPE, EstadoLluviaPayload.STREAM_CODEC,
                EstadoLluviaPayload::manejar);
        reg.playToClient(EpocasRedPayload.TYPE, EpocasRedPayload.STREAM_CODEC,
                EpocasRedPayload::manejar);
        reg.playToClient(IntentosRedPayload.TYPE, IntentosRedPayload.STREAM_CODEC,
                IntentosRedPayload::manejar);
        reg.playToClient(TiposCoheteRedPayload.TYPE, TiposCoheteRedPayload.STREAM_CODEC,
                TiposCoheteRedPayload::manejar);
        reg.playToClient(ProspeccionPayload.TYPE, ProspeccionPayload.STREAM_CODEC,
                ProspeccionPayload::manejar);
        reg.playToServer(VisorAccionPayload.TYPE, VisorAccionPayload.STREAM_CODEC,
                VisorAccionPayload::manejar);
        reg.playToClient(NotificacionVisorPayload.TYPE, NotificacionVisorPayload.STREAM_CODEC,
                NotificacionVisorPayload::manejar);
        reg.playToClient(AvisoHerramientaPayload.TYPE, AvisoHerramientaPayload.STREAM_CODEC,
                AvisoHerramientaPayload::manejar);
        reg.playToClient(AvisoErrorPayload.TYPE, AvisoErrorPayload.STREAM_CODEC,
                AvisoErrorPayload::manejar);
        reg.playToClient(MisionesPayload.TYPE, MisionesPayload.STREAM_CODEC,
                MisionesPayload::manejar);
        reg.playToClient(CatalogoImplantesPayload.TYPE, CatalogoImplantesPayload.STREAM_CODEC,
                CatalogoImplantesPayload::manejar);
        reg.playToServer(AccionImplantePayload.TYPE, AccionImplantePayload.STREAM_CODEC,
                AccionImplantePayload::manejar);
        reg.playToServer(ActivarImplantePayload.TYPE, ActivarImplantePayload.STREAM_CODEC,
                ActivarImplantePayload::manejar);
    }

    /** El jugador acaba de entrar: le mando el estado que el cliente necesita del servidor. */
    @SubscribeEvent
    static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        // The pattern match both filters and casts, because each enviarA takes a ServerPlayer.
        // Each de(sp.server) looks up the manager for this server instance, so the joining player
        // is sent the state held for this server.
        if (e.getEntity() instanceof ServerPlayer sp) {
            Firmamento.de(sp.server).enviarA(sp);
            GestorLluviaMeteoritos.de(sp.server).enviarA(sp);
            RegistroMeteoritos.de(sp.server).enviarA(sp);
            EpocasRed.de(sp.server).enviarA(sp);
            RegistroIntentos.de(sp.server).enviarA(sp);
        }
    }

    /** Sólo se avanza en el Overworld, una vez por tic para todo el servidor. */
    @SubscribeEvent
    static void tickMundo(LevelTickEvent.Post e) {
        // LevelTickEvent fires for each loaded level, client levels included. Dropping non-server
        // levels and then every dimension other than the Overworld leaves one call per server
        // tick.
        if (!(e.getLevel() instanceof ServerLevel nivel)) return;
        if (nivel.dimension() != Level.OVERWORLD) return;
        // Each manager is looked up per server and stepped once. Firmamento and the shower manager
        // take the server, while RegistroMeteoritos takes the Overworld level itself.
        Firmamento.de(nivel.getServer()).tick(nivel.getServer());
        GestorLluviaMeteoritos.de(nivel.getServer()).tick(nivel.getServer());
        RegistroMeteoritos.de(nivel.getServer()).tick(nivel);
    }
}
