/*
 * Declares the sound events and queues each one in a single NeoForge deferred register for the
 * vanilla sound-event registry. Each constant is produced during class initialization by sonido,
 * which records a registry name built from the register's namespace and a dotted id. It also
 * stores a supplier that constructs the variable-range SoundEvent later. registrar hands the
 * register to an event bus, and only after that bus fires the registry event are the holders
 * bound. From then on get() works on them, while their ids are known from the start.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.CelesTech;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Has no instance state. The register and all holders are static final and are created once, when
 * the class first initializes. That initialization is what queues every registration, in the order
 * the fields are declared.
 */
public final class ModSonidos {

    /**
     * Must stay above every holder. Static fields initialize top to bottom, and each holder calls
     * sonido, which reads this field; declared lower, it would still be null and class
     * initialization would throw. Keys take the namespace given here and the id as path, so
     * sonido("canon.motor") is keyed celestech:canon.motor.
     */
    public static final DeferredRegister<SoundEvent> SONIDOS =
            DeferredRegister.create(Registries.SOUND_EVENT, "celestech");

    // Canon emisor
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_DESBLOQUEO =
            sonido("canon.desbloqueo");
    /**
     * Calling get() on this or any holder before the sound-event registry event has bound it
     * fails. Code that runs during class loading elsewhere can keep the holder but cannot yet read
     * its SoundEvent.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_HIDRAULICA =
            sonido("canon.hidraulica");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_RECOGER =
            sonido("canon.recoger");
    /**
     * The suffix impacto recurs in dron.impacto and meteorito.impacto. The group before the dot
     * keeps the three keys apart, so only the full id has to be unique within this register.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_IMPACTO =
            sonido("canon.impacto");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_ENCAJE =
            sonido("canon.encaje");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_MOTOR =
            sonido("canon.motor");
    /**
     * Where a constant sits in the class does not affect its key, which comes only from the id
     * string. Moving it to another group keeps celestech:canon.servo, as long as it stays below
     * SONIDOS.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_SERVO =
            sonido("canon.servo");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_ARRANQUE =
            sonido("canon.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_TOPE =
            sonido("canon.tope");
    /**
     * A second constant built from the id canon.carga would be refused by the register as a
     * duplicate name while this class initializes. That leaves the class unusable, so none of
     * these sounds would be registered.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_CARGA =
            sonido("canon.carga");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_ACTIVAR =
            sonido("canon.activar");
    /**
     * The holder object exists from class initialization and never changes, so other static fields
     * may keep a reference to it. Only the SoundEvent behind it is supplied later.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_DISPARO =
            sonido("canon.disparo");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_RAYO =
            sonido("canon.rayo");
    /**
     * Ids become resource paths, which accept lowercase letters, digits, underscores, hyphens,
     * dots and slashes. An uppercase letter or a space in an id would make building the key throw
     * as soon as this class initializes.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CANON_APAGAR =
            sonido("canon.apagar");

    // Radar
    public static final DeferredHolder<SoundEvent, SoundEvent> RADAR_APUNTAR =
            sonido("radar.apuntar");
    /**
     * DeferredHolder is itself a Holder<SoundEvent>, so it can be passed directly wherever the
     * game accepts a sound holder. Once bound, get() yields the bare SoundEvent.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RADAR_COMPLETO =
            sonido("radar.completo");
    /**
     * Traced for this line: sonido("radar.bucle") stores a supplier under celestech:radar.bucle
     * and returns its holder at once. The supplier, and so the SoundEvent, runs only when the
     * register handles the registry event.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RADAR_BUCLE =
            sonido("radar.bucle");

    // Forja
    public static final DeferredHolder<SoundEvent, SoundEvent> FORJA_ARRANQUE =
            sonido("forja.arranque");
    /**
     * The two type arguments are the registry's element type and the held value type. Both are
     * SoundEvent because each entry is a plain SoundEvent created by the same factory call.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FORJA_BUCLE =
            sonido("forja.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> FORJA_COMPLETADA =
            sonido("forja.completada");
    public static final DeferredHolder<SoundEvent, SoundEvent> FORJA_APAGADO =
            sonido("forja.apagado");

    // Fundición
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNDICION_CARGA =
            sonido("fundicion.carga");
    /**
     * getId() on this holder gives celestech:fundicion.sellado even before registration, because
     * the key is fixed when sonido runs. Only the value waits for the registry event.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNDICION_SELLADO =
            sonido("fundicion.sellado");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNDICION_ALINEACION =
            sonido("fundicion.alineacion");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNDICION_IGNICION =
            sonido("fundicion.ignicion");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNDICION_BUCLE =
            sonido("fundicion.bucle");
    /**
     * Code that may run before registration can ask isBound() on a holder such as this one. It can
     * skip playing the sound until that reports true, instead of letting get() fail.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNDICION_DESCARGA =
            sonido("fundicion.descarga");

    // Condensador
    public static final DeferredHolder<SoundEvent, SoundEvent> CONDENSADOR_APUNTAR =
            sonido("condensador.apuntar");
    /**
     * The dot is an ordinary path character to the registry, not a level of nesting.
     * condensador.encaje is one flat key, and condensador_encaje would be a different, unrelated
     * key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONDENSADOR_ENCAJE =
            sonido("condensador.encaje");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONDENSADOR_ARRANQUE =
            sonido("condensador.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONDENSADOR_BUCLE =
            sonido("condensador.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONDENSADOR_APAGADO =
            sonido("condensador.apagado");
    /**
     * Adding a sound means adding a constant built through sonido in this class. A SoundEvent
     * created elsewhere without this register is not among the entries that registrar submits to
     * the bus.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONDENSADOR_LISTO =
            sonido("condensador.listo");

    // Mesa de fabricación
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_ENCENDIDO =
            sonido("mesa.encendido");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_SERVO =
            sonido("mesa.servo");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_LASER =
            sonido("mesa.laser");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_ESCANER =
            sonido("mesa.escaner");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_PLATO =
            sonido("mesa.plato");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_AGARRE =
            sonido("mesa.agarre");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_GIRO =
            sonido("mesa.giro");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_VUELO =
            sonido("mesa.vuelo");
    /**
     * encaje is reused by canon, condensador, mesa and astillero. Each full id differs in its
     * first segment, so the four keys stay distinct.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_ENCAJE =
            sonido("mesa.encaje");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_BANDEJA =
            sonido("mesa.bandeja");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_APAGADO =
            sonido("mesa.apagado");
    /**
     * The suffix sin_energia appears under mesa, implante, cargador_energia and alerta. The
     * underscore belongs to the path, so celestech:mesa.sin_energia is a single key with no link
     * to the other three.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_SIN_ENERGIA =
            sonido("mesa.sin_energia");
    public static final DeferredHolder<SoundEvent, SoundEvent> MESA_COMPUERTA =
            sonido("mesa.compuerta");

    // Silla
    public static final DeferredHolder<SoundEvent, SoundEvent> SILLA_ARRANQUE =
            sonido("silla.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> SILLA_BUCLE =
            sonido("silla.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SILLA_APAGADO =
            sonido("silla.apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> SILLA_INSTALAR =
            sonido("silla.instalar");
    public static final DeferredHolder<SoundEvent, SoundEvent> SILLA_EXTRAER =
            sonido("silla.extraer");
    public static final DeferredHolder<SoundEvent, SoundEvent> SILLA_ERROR =
            sonido("silla.error");

    // Astillero
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_AVISO =
            sonido("astillero.aviso");
    /**
     * Multi-word parts use underscores inside the path. This constant maps to
     * celestech:astillero.persiana_sube, and its counterpart below maps to
     * astillero.persiana_baja; the two keys share nothing but their start.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_PERSIANA_SUBE =
            sonido("astillero.persiana_sube");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_PERSIANA_BAJA =
            sonido("astillero.persiana_baja");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_CARRO_ARRANQUE =
            sonido("astillero.carro_arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_CARRO_BUCLE =
            sonido("astillero.carro_bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_CARRO_FRENADA =
            sonido("astillero.carro_frenada");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_TIJERA_BUCLE =
            sonido("astillero.tijera_bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_TIJERA_PARADA =
            sonido("astillero.tijera_parada");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_GANCHO_BUCLE =
            sonido("astillero.gancho_bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_GIRO_BUCLE =
            sonido("astillero.giro_bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_BRAZO_SERVO =
            sonido("astillero.brazo_servo");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_MORDAZA =
            sonido("astillero.mordaza");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_PINZAS =
            sonido("astillero.pinzas");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_GARRA =
            sonido("astillero.garra");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_ENCAJE =
            sonido("astillero.encaje");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_PUNTEO =
            sonido("astillero.punteo");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_ARCO_ENCENDIDO =
            sonido("astillero.arco_encendido");
    /**
     * Suppliers run only inside the registry event, so none of these constants builds a SoundEvent
     * at class initialization. The work done there is just creating the holder and queuing the
     * entry.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_ARCO_BUCLE =
            sonido("astillero.arco_bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_ARCO_APAGADO =
            sonido("astillero.arco_apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_VAPOR =
            sonido("astillero.vapor");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_SONDA_TOQUE =
            sonido("astillero.sonda_toque");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_SONDA_BUCLE =
            sonido("astillero.sonda_bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_ATORNILLADO =
            sonido("astillero.atornillado");
    /**
     * All astillero constants share one register with the other groups. Attaching that register
     * once through registrar covers every group in the class.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTILLERO_CIERRE =
            sonido("astillero.cierre");

    // Bomba
    public static final DeferredHolder<SoundEvent, SoundEvent> BOMBA_ARRANQUE =
            sonido("bomba.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOMBA_BUCLE =
            sonido("bomba.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOMBA_APAGADO =
            sonido("bomba.apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOMBA_SIN_AGUA =
            sonido("bomba.sin_agua");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOMBA_MANGUERA =
            sonido("bomba.manguera");
    /**
     * The register invokes each supplier while it processes the sound-event registry. The object
     * that supplier returns becomes the value every later reader of the holder sees.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOMBA_CHAPOTEO =
            sonido("bomba.chapoteo");

    // Criogenizador
    public static final DeferredHolder<SoundEvent, SoundEvent> CRIOGENIZADOR_ARRANQUE =
            sonido("criogenizador.arranque");
    /**
     * Each call creates its own lambda that captures that call's id. The supplier for
     * criogenizador.arranque therefore builds its location from criogenizador.arranque, whatever
     * sonido is called with afterwards.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CRIOGENIZADOR_BUCLE =
            sonido("criogenizador.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRIOGENIZADOR_APAGADO =
            sonido("criogenizador.apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRIOGENIZADOR_LICUADO =
            sonido("criogenizador.licuado");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRIOGENIZADOR_VENTEO =
            sonido("criogenizador.venteo");

    // Centrifugadora
    public static final DeferredHolder<SoundEvent, SoundEvent> CENTRIFUGADORA_ARRANQUE =
            sonido("centrifugadora.arranque");
    /**
     * getKey() on a holder returns the sound-event ResourceKey whose location is, here,
     * celestech:centrifugadora.bucle. That key can be used for lookups without the value being
     * bound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CENTRIFUGADORA_BUCLE =
            sonido("centrifugadora.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CENTRIFUGADORA_APAGADO =
            sonido("centrifugadora.apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> CENTRIFUGADORA_SEPARACION =
            sonido("centrifugadora.separacion");

    // Antena
    public static final DeferredHolder<SoundEvent, SoundEvent> ANTENA_APUNTA =
            sonido("antena.apunta");
    /**
     * The constants are public so other classes read them directly. Being final keeps any of them
     * from being swapped for a different holder after initialization.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ANTENA_BUCLE =
            sonido("antena.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANTENA_COMPLETO =
            sonido("antena.completo");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANTENA_FIJAR =
            sonido("antena.fijar");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANTENA_ERROR =
            sonido("antena.error");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANTENA_LIBERA =
            sonido("antena.libera");

    // Meteorito
    public static final DeferredHolder<SoundEvent, SoundEvent> METEORITO_LLUVIA =
            sonido("meteorito.lluvia");
    public static final DeferredHolder<SoundEvent, SoundEvent> METEORITO_ENTRADA =
            sonido("meteorito.entrada");
    public static final DeferredHolder<SoundEvent, SoundEvent> METEORITO_DESCENSO =
            sonido("meteorito.descenso");
    public static final DeferredHolder<SoundEvent, SoundEvent> METEORITO_FRAGMENTA =
            sonido("meteorito.fragmenta");
    public static final DeferredHolder<SoundEvent, SoundEvent> METEORITO_ESTAMPIDO =
            sonido("meteorito.estampido");
    public static final DeferredHolder<SoundEvent, SoundEvent> METEORITO_IMPACTO =
            sonido("meteorito.impacto");
    public static final DeferredHolder<SoundEvent, SoundEvent> METEORITO_HALLAZGO =
            sonido("meteorito.hallazgo");

    // Implante
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_SOBREMARCHA =
            sonido("implante.sobremarcha");
    /**
     * implante.sobremarcha and implante.sobremarcha_fin are distinct keys. The longer id merely
     * begins with the shorter one, and the registry does not treat such ids as related.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_SOBREMARCHA_FIN =
            sonido("implante.sobremarcha_fin");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_ADRENALINA =
            sonido("implante.adrenalina");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_SALTO =
            sonido("implante.salto");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_IMPULSO =
            sonido("implante.impulso");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_MODO =
            sonido("implante.modo");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_BOLSILLO =
            sonido("implante.bolsillo");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_ERROR =
            sonido("implante.error");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_SIN_ENERGIA =
            sonido("implante.sin_energia");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_DESCARGA =
            sonido("implante.descarga");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLANTE_NANOMEDICINA =
            sonido("implante.nanomedicina");

    // Generadores
    public static final DeferredHolder<SoundEvent, SoundEvent> GENERADOR_SIN_MATERIA =
            sonido("generador.sin_materia");
    public static final DeferredHolder<SoundEvent, SoundEvent> GENERADOR_TIER =
            sonido("generador.tier");
    public static final DeferredHolder<SoundEvent, SoundEvent> GENERADOR_ASTRO =
            sonido("generador.astro");

    // Toma de aire
    public static final DeferredHolder<SoundEvent, SoundEvent> TOMA_AIRE_ARRANQUE =
            sonido("toma_aire.arranque");
    /**
     * The group segment may itself contain an underscore. This constant maps to
     * celestech:toma_aire.bucle, one path whose only dot comes after toma_aire.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TOMA_AIRE_BUCLE =
            sonido("toma_aire.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOMA_AIRE_APAGADO =
            sonido("toma_aire.apagado");

    // Solar
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLAR_COMPUERTAS_ABREN =
            sonido("solar.compuertas_abren");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLAR_MASTIL_SUBE =
            sonido("solar.mastil_sube");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLAR_ALAS_ABREN =
            sonido("solar.alas_abren");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLAR_BUCLE =
            sonido("solar.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLAR_NIVELA =
            sonido("solar.nivela");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLAR_ALAS_PLIEGAN =
            sonido("solar.alas_pliegan");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLAR_MASTIL_BAJA =
            sonido("solar.mastil_baja");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOLAR_COMPUERTAS_CIERRAN =
            sonido("solar.compuertas_cierran");

    // Seguridad
    public static final DeferredHolder<SoundEvent, SoundEvent> SEGURIDAD_DENEGADO =
            sonido("seguridad.denegado");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEGURIDAD_ALARMA =
            sonido("seguridad.alarma");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEGURIDAD_GRABADO =
            sonido("seguridad.grabado");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEGURIDAD_PURGA =
            sonido("seguridad.purga");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEGURIDAD_REVOCA =
            sonido("seguridad.revoca");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEGURIDAD_CLICK =
            sonido("seguridad.click");

    // Tanque
    public static final DeferredHolder<SoundEvent, SoundEvent> TANQUE_SELECTOR =
            sonido("tanque.selector");

    // Cargador de energía
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_ARRANQUE =
            sonido("cargador_energia.arranque");
    /**
     * The cargador_energia ids never collide with the cargador ids further down.
     * cargador_energia.arranque and cargador.arranque differ right after cargador, where one has
     * an underscore and the other a dot.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_BUCLE =
            sonido("cargador_energia.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_APAGADO =
            sonido("cargador_energia.apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_SONDA =
            sonido("cargador_energia.sonda");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_SONDAS_RECOGEN =
            sonido("cargador_energia.sondas_recogen");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_ESCANEO =
            sonido("cargador_energia.escaneo");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_CUERPO =
            sonido("cargador_energia.cuerpo");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_SIN_NUCLEO =
            sonido("cargador_energia.sin_nucleo");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_SIN_ENERGIA =
            sonido("cargador_energia.sin_energia");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_LLENO =
            sonido("cargador_energia.lleno");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ENERGIA_LISTO =
            sonido("cargador_energia.listo");

    // Horno
    public static final DeferredHolder<SoundEvent, SoundEvent> HORNO_ARRANQUE =
            sonido("horno.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> HORNO_ARCO =
            sonido("horno.arco");
    public static final DeferredHolder<SoundEvent, SoundEvent> HORNO_APAGADO =
            sonido("horno.apagado");

    // Triturador
    public static final DeferredHolder<SoundEvent, SoundEvent> TRITURADOR_ARRANQUE =
            sonido("triturador.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRITURADOR_ZUMBIDO =
            sonido("triturador.zumbido");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRITURADOR_PULSO =
            sonido("triturador.pulso");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRITURADOR_APAGADO =
            sonido("triturador.apagado");

    // Compresor
    public static final DeferredHolder<SoundEvent, SoundEvent> COMPRESOR_ARRANQUE =
            sonido("compresor.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMPRESOR_ZUMBIDO =
            sonido("compresor.zumbido");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMPRESOR_APAGADO =
            sonido("compresor.apagado");

    // Electrolizador
    public static final DeferredHolder<SoundEvent, SoundEvent> ELECTROLIZADOR_ARRANQUE =
            sonido("electrolizador.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> ELECTROLIZADOR_ZUMBIDO =
            sonido("electrolizador.zumbido");
    public static final DeferredHolder<SoundEvent, SoundEvent> ELECTROLIZADOR_APAGADO =
            sonido("electrolizador.apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> ELECTROLIZADOR_VENTEO =
            sonido("electrolizador.venteo");

    // Procesado
    public static final DeferredHolder<SoundEvent, SoundEvent> PROCESADO_HECHO =
            sonido("procesado.hecho");

    // Cristal
    public static final DeferredHolder<SoundEvent, SoundEvent> CRISTAL_CRECE =
            sonido("cristal.crece");

    // Dron
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_DISPARO =
            sonido("dron.disparo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_DISPARO_ZAP =
            sonido("dron.disparo_zap");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_DISPARO_ECO =
            sonido("dron.disparo_eco");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_BLOQUEO =
            sonido("dron.bloqueo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_IMPACTO =
            sonido("dron.impacto");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_IMPACTO_BLOQUE =
            sonido("dron.impacto_bloque");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_ZUMBIDO =
            sonido("dron.zumbido");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_DESPEGUE =
            sonido("dron.despegue");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_VUELO =
            sonido("dron.vuelo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_ATERRIZAJE =
            sonido("dron.aterrizaje");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_HERIDO =
            sonido("dron.herido");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_CAIDA =
            sonido("dron.caida");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRON_EXPLOSION =
            sonido("dron.explosion");

    // Compactador
    public static final DeferredHolder<SoundEvent, SoundEvent> COMPACTADOR_ARRANQUE =
            sonido("compactador.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMPACTADOR_BUCLE =
            sonido("compactador.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMPACTADOR_PRENSADO =
            sonido("compactador.prensado");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMPACTADOR_COMPRESION =
            sonido("compactador.compresion");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMPACTADOR_APAGADO =
            sonido("compactador.apagado");

    // Inyector
    public static final DeferredHolder<SoundEvent, SoundEvent> INYECTOR_ARRANQUE =
            sonido("inyector.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> INYECTOR_BUCLE =
            sonido("inyector.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> INYECTOR_CARGA =
            sonido("inyector.carga");
    public static final DeferredHolder<SoundEvent, SoundEvent> INYECTOR_INYECCION =
            sonido("inyector.inyeccion");
    public static final DeferredHolder<SoundEvent, SoundEvent> INYECTOR_APAGADO =
            sonido("inyector.apagado");

    // Colector
    public static final DeferredHolder<SoundEvent, SoundEvent> COLECTOR_ARRANQUE =
            sonido("colector.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLECTOR_BUCLE =
            sonido("colector.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLECTOR_PRODUCCION =
            sonido("colector.produccion");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLECTOR_APAGADO =
            sonido("colector.apagado");

    // Hangar y cohete
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_AVISO =
            sonido("hangar.aviso");
    /**
     * Hangar and cohete constants sit under one heading but use two different first segments.
     * Their keys begin with celestech:hangar. and celestech:cohete. respectively.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_PESTILLO =
            sonido("hangar.pestillo");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_HOJAS =
            sonido("hangar.hojas");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_PLATAFORMA_SUBE =
            sonido("hangar.plataforma_sube");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_PLATAFORMA_BAJA =
            sonido("hangar.plataforma_baja");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_CIERRE =
            sonido("hangar.cierre");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_VAPOR =
            sonido("hangar.vapor");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_DETECCION =
            sonido("hangar.deteccion");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_ALARMA_MATRIZ =
            sonido("hangar.alarma_matriz");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANGAR_ESPERA =
            sonido("hangar.espera");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_IGNICION =
            sonido("cohete.ignicion");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_IGNICION_GOLPE =
            sonido("cohete.ignicion_golpe");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_CREPITAR =
            sonido("cohete.crepitar");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_RUGIDO_GRAVE =
            sonido("cohete.rugido_grave");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_RUGIDO_TURBINA =
            sonido("cohete.rugido_turbina");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_RUGIDO_DESPEGUE =
            sonido("cohete.rugido_despegue");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_ESTAMPIDO =
            sonido("cohete.estampido");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_VENTEO =
            sonido("cohete.venteo");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_ABRAZADERA =
            sonido("cohete.abrazadera");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_BRAZO =
            sonido("cohete.brazo");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_TUNEL =
            sonido("cohete.tunel");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_TOQUE =
            sonido("cohete.toque");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_SERVO =
            sonido("cohete.servo");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_MONTAJE_ESCANEO =
            sonido("cohete.montaje_escaneo");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_MONTAJE_TRAMO =
            sonido("cohete.montaje_tramo");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_MONTAJE_BLOQUEO =
            sonido("cohete.montaje_bloqueo");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_SISTEMA_LISTO =
            sonido("cohete.sistema_listo");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_PURGA =
            sonido("cohete.purga");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_BRAZO_SUELTA =
            sonido("cohete.brazo_suelta");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_BRAZO_CONECTA =
            sonido("cohete.brazo_conecta");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_IGNICION_ANILLO =
            sonido("cohete.ignicion_anillo");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_EMPUJE_PLENO =
            sonido("cohete.empuje_pleno");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_COLA =
            sonido("cohete.cola");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_ENFRIANDO =
            sonido("cohete.enfriando");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_REENTRADA =
            sonido("cohete.reentrada");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_CORTE =
            sonido("cohete.corte");
    public static final DeferredHolder<SoundEvent, SoundEvent> COHETE_COMPROBACION =
            sonido("cohete.comprobacion");

    // Supernova, construcción y desmontaje
    public static final DeferredHolder<SoundEvent, SoundEvent> SUPERNOVA_SELLADO =
            sonido("supernova.sellado");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUPERNOVA_COLAPSO =
            sonido("supernova.colapso");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUPERNOVA_ARRANQUE =
            sonido("supernova.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUPERNOVA_ZUMBIDO =
            sonido("supernova.zumbido");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUPERNOVA_APAGADO =
            sonido("supernova.apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUPERNOVA_ESTALLIDO =
            sonido("supernova.estallido");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCCION_ESCANEO =
            sonido("construccion.escaneo");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCCION_PLANO =
            sonido("construccion.plano");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCCION_FONDO =
            sonido("construccion.fondo");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCCION_ENCAJE_CELDA =
            sonido("construccion.encaje_celda");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCCION_ENCENDIDO =
            sonido("construccion.encendido");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCCION_EN_LINEA =
            sonido("construccion.en_linea");
    /**
     * Besides supernova, construccion and desmontaje, this block also declares cargador,
     * ensamblador and alerta ids. Their keys depend only on those ids, not on the block they are
     * written in.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_ARRANQUE =
            sonido("cargador.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_BUCLE =
            sonido("cargador.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARGADOR_HECHO =
            sonido("cargador.hecho");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENSAMBLADOR_COLOCAR =
            sonido("ensamblador.colocar");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENSAMBLADOR_RECOGER =
            sonido("ensamblador.recoger");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALERTA_SIN_ENERGIA =
            sonido("alerta.sin_energia");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALERTA_LLENA =
            sonido("alerta.llena");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESMONTAJE_PLANO =
            sonido("desmontaje.plano");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESMONTAJE_FONDO =
            sonido("desmontaje.fondo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESMONTAJE_ENJAMBRE =
            sonido("desmontaje.enjambre");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESMONTAJE_APAGADO =
            sonido("desmontaje.apagado");

    // Colapsador
    public static final DeferredHolder<SoundEvent, SoundEvent> COLAPSADOR_ARRANQUE =
            sonido("colapsador.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLAPSADOR_BUCLE =
            sonido("colapsador.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLAPSADOR_CARGA =
            sonido("colapsador.carga");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLAPSADOR_COLISION =
            sonido("colapsador.colision");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLAPSADOR_APAGADO =
            sonido("colapsador.apagado");

    // Reactor
    public static final DeferredHolder<SoundEvent, SoundEvent> REACTOR_ARRANQUE =
            sonido("reactor.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> REACTOR_BUCLE =
            sonido("reactor.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> REACTOR_FULGURACION =
            sonido("reactor.fulguracion");
    public static final DeferredHolder<SoundEvent, SoundEvent> REACTOR_APAGADO =
            sonido("reactor.apagado");

    // Crisol
    public static final DeferredHolder<SoundEvent, SoundEvent> CRISOL_ARRANQUE =
            sonido("crisol.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRISOL_BUCLE =
            sonido("crisol.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRISOL_ERUPCION =
            sonido("crisol.erupcion");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRISOL_APAGADO =
            sonido("crisol.apagado");

    // Banco y termo
    public static final DeferredHolder<SoundEvent, SoundEvent> BANCO_BUCLE =
            sonido("banco.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> BANCO_ARCO =
            sonido("banco.arco");
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMO_ARRANQUE =
            sonido("termo.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMO_BUCLE =
            sonido("termo.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMO_APAGADO =
            sonido("termo.apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMO_ARRANQUE_GAS =
            sonido("termo.arranque_gas");
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMO_BUCLE_GAS =
            sonido("termo.bucle_gas");
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMO_CARGA_CARBON =
            sonido("termo.carga_carbon");
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMO_CARGA_GAS =
            sonido("termo.carga_gas");
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMO_BRASA =
            sonido("termo.brasa");
    public static final DeferredHolder<SoundEvent, SoundEvent> BANCO_BUCLE_DESCARGA =
            sonido("banco.bucle_descarga");
    public static final DeferredHolder<SoundEvent, SoundEvent> BANCO_ARRANQUE =
            sonido("banco.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> BANCO_APAGADO =
            sonido("banco.apagado");
    public static final DeferredHolder<SoundEvent, SoundEvent> BANCO_CELDA_PUESTA =
            sonido("banco.celda_puesta");
    public static final DeferredHolder<SoundEvent, SoundEvent> BANCO_CELDA_QUITADA =
            sonido("banco.celda_quitada");

    // Estabilizador
    public static final DeferredHolder<SoundEvent, SoundEvent> ESTABILIZADOR_ARRANQUE =
            sonido("estabilizador.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> ESTABILIZADOR_BUCLE =
            sonido("estabilizador.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ESTABILIZADOR_ESTALLIDO =
            sonido("estabilizador.estallido");
    public static final DeferredHolder<SoundEvent, SoundEvent> ESTABILIZADOR_APAGADO =
            sonido("estabilizador.apagado");

    // Penrose
    public static final DeferredHolder<SoundEvent, SoundEvent> PENROSE_ARRANQUE =
            sonido("penrose.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENROSE_BUCLE =
            sonido("penrose.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENROSE_APAGADO =
            sonido("penrose.apagado");

    // Cuásar
    public static final DeferredHolder<SoundEvent, SoundEvent> CUASAR_ENCENDIDO =
            sonido("cuasar.encendido");
    public static final DeferredHolder<SoundEvent, SoundEvent> CUASAR_APAGADO =
            sonido("cuasar.apagado");

    /**
     * These are the last holders in the class. A constant added after them is still queued in
     * time, provided it is a static field initialized through sonido, because class initialization
     * completes before registrar attaches the register.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_ARRANQUE =
            sonido("fabricador.arranque");
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_SERVO =
            sonido("fabricador.servo");
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_PINZA =
            sonido("fabricador.pinza");
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_LASER =
            sonido("fabricador.laser");
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_ESCANER =
            sonido("fabricador.escaner");
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_CARGA =
            sonido("fabricador.carga");
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_FUSION =
            sonido("fabricador.fusion");
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_ENTREGA =
            sonido("fabricador.entrega");
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_BUCLE =
            sonido("fabricador.bucle");
    public static final DeferredHolder<SoundEvent, SoundEvent> FABRICADOR_APAGADO =
            sonido("fabricador.apagado");

    /**
     * Private and empty, so the class cannot be instantiated. Everything in it is reached
     * statically.
     */
    private ModSonidos() {}

    /**
     * Queues one entry per call. register builds the key from the register's namespace and the id
     * at once and returns a holder tied to that key, keeping the lambda for later. A repeated id
     * is refused with an exception, and since this runs during static field initialization, that
     * failure stops the class from initializing.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sonido(String id) {
        // createVariableRangeEvent gives an event whose hearing range follows the volume used when
        // it is played, rather than a fixed distance. The event's own location comes from
        // CelesTech.id(id), while the registry key comes from the namespace literal in SONIDOS, so
        // the two are set in different places.
        return SONIDOS.register(id, () -> SoundEvent.createVariableRangeEvent(CelesTech.id(id)));
    }

    /**
     * Calling this touches the class and so runs every static initializer first. All constants
     * above are therefore already queued when the register is attached. It has to receive the bus
     * that fires registry events, before those events run, because entries added after the
     * register has handled its event are refused.
     */
    public static void registrar(IEventBus bus) {
        // The register adds its own listener to the bus. Attaching the same register a second time
        // is rejected with an exception, so this method runs once per game start.
        SONIDOS.register(bus);
    }
}
