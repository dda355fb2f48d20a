package com.velnevex.celestech.integracion;

import com.velnevex.celestech.bloque.CableBE;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/** Integración con Jade: energía de los cables y, en el cliente, los bloques del
 *  multibloque redirigidos a su controlador y sin tooltip de inventario ni tanques. */
@WailaPlugin
public class JadeVisor implements IWailaPlugin {

    /**
     * Runs on both sides; it provides the server-side data.
     */
    @Override
    public void register(IWailaCommonRegistration registro) {
        // El cable expone su red en el contrato estándar de energía.
        registro.registerEnergyStorage(JadeCables.INSTANCE, CableBE.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registro) {
        // El proveedor de energía también se registra en el cliente para leer los datos.
        registro.registerEnergyStorageClient(JadeCables.INSTANCE);

        // Stored before the callbacks are added, because alApuntar needs it to rebuild accessors.
        JadeVisorCliente.registro = registro;
        // Priority 10000 for both callbacks sets their order relative to other Jade callbacks.
        registro.addRayTraceCallback(10000, JadeVisorCliente::alApuntar);
        registro.addTooltipCollectedCallback(10000, JadeVisorCliente::alRecoger);
    }
}
