package com.velnevex.celestech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** La configuración del servidor y la del cliente leídas de sus archivos, acotadas y migradas. */
class ConfiguracionTest {

    static Path carpeta;

    @BeforeAll
    static void arrancarConArchivo() throws Exception {
        // A fresh temporary folder gives every run its own config files.
        carpeta = Files.createTempDirectory("config");
        Files.writeString(carpeta.resolve("celestech-server.toml"), """
                [panelSolar]
                produccion = [240, 600, 1440, 3600, 9600]
                [condensador]
                consumoExtraccion = 75
                multiplicadorCaudal = 500.0
                """);
        Files.writeString(carpeta.resolve("celestech-client.toml"), """
                [cohete]
                intensidadTemblor = 500
                [accesibilidad]
                reducirMovimiento = true
                [suavizado]
                intensidad = "alta"
                umbralProfundidad = 0.05
                """);
        // These are set before startup so the host reads these files and runs in client mode.
        System.setProperty("anfitrion.config", carpeta.toString());
        System.setProperty("anfitrion.cliente", "true");
        Anfitrion.arrancar();
    }

    @Test
    void leeAcotaYMigraLosValoresAntiguosDelPanel() throws Exception {
        assertEquals(75, Configuracion.condensadorConsumo());
        // Fuera de rango: se corrige al extremo más cercano.
        assertEquals(100.0f, Configuracion.condensadorCaudal(), 1e-6f);
        // La lista con los valores por defecto antiguos pasa a los nuevos y se guarda.
        assertEquals(300, Configuracion.panelSolarProduccion(1));
        assertEquals(20000, Configuracion.panelSolarProduccion(5));
        // Un tier fuera de la lista lee el extremo más cercano.
        assertEquals(20000, Configuracion.panelSolarProduccion(9));
        // Tier 0 is below the list and reads the first value.
        assertEquals(300, Configuracion.panelSolarProduccion(0));
        // The migrated values are written back to the server file.
        assertTrue(Files.readString(carpeta.resolve("celestech-server.toml")).contains("20000"));
    }

    @Test
    void conElClienteLeeSuArchivoAcotandoYConElDefectoSiElTipoNoSirve() {
        assertTrue(ConfiguracionCliente.reducirMovimiento());
        // 500 is clamped to the upper bound of 1.0.
        assertEquals(1.0f, ConfiguracionCliente.intensidadTemblor(), 1e-6f);
        // 0.05 is bounded and reads as 0.002.
        assertEquals(0.002f, ConfiguracionCliente.suavizadoUmbral(), 1e-6f);
        // "alta" is a string where a number is expected, so the default 0.75 applies.
        assertEquals(0.75f, ConfiguracionCliente.suavizadoIntensidad(), 1e-6f);
    }
}
