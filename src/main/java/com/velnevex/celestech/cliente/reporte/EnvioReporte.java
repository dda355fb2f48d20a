package com.velnevex.celestech.cliente.reporte;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.ConfiguracionCliente;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLLoader;

/**
 * Envío de los reportes: arma el cuerpo con lo que el jugador consintió adjuntar y lo manda
 * como JSON por HTTP al destino configurado; la respuesta trae la referencia del reporte.
 *
 * <p>El destino es la propiedad del sistema {@value #PROPIEDAD_DESTINO} (una URL http o https);
 * sin ella, el envío falla con {@code error.sin_destino}. Entre dos envíos hay una espera.
 */
public final class EnvioReporte {
    /** Propiedad del sistema con la URL que recibe los reportes. */
    public static final String PROPIEDAD_DESTINO = "celestech.reportes.url";
    /** Segundos de espera tras un envío correcto. */
    private static final int ESPERA = 60;
    /** Líneas finales del registro que se adjuntan. */
    private static final int LINEAS_REGISTRO = 200;

    private static final Gson GSON = new Gson();
    private static final HttpClient CLIENTE = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /** Cuándo se envió el último reporte correcto (reloj de pared). */
    private static volatile long ultimoEnvio = -1;

    private EnvioReporte() {}

    /**
     * Lo que contestó el destino: si fue bien, la referencia del reporte y la última versión
     * publicada (vacía si la del jugador es la última); si no, la clave del error.
     */
    public record Resultado(boolean ok, String ref, String error, String ultima) {
        public Resultado(boolean ok, String ref, String error) {
            this(ok, ref, error, "");
        }
    }

    /** Segundos que faltan para poder enviar otro reporte; 0 si ya se puede. */
    public static int segundosDeEspera() {
        if (ultimoEnvio < 0) return 0;
        // Rounded up so it never shows 0 while still waiting. Example: 800 ms left shows 1.
        long falta = ultimoEnvio + ESPERA * 1000L - System.currentTimeMillis();
        return falta <= 0 ? 0 : (int) ((falta + 999) / 1000);
    }

    /** El destino configurado, o vacío. */
    static String destino() {
        // Empty when the property is unset. trim drops stray spaces around the URL.
        return System.getProperty(PROPIEDAD_DESTINO, "").trim();
    }

    /**
     * El cuerpo del reporte: los textos siempre; el entorno, el nombre y el registro solo si
     * se marcaron.
     */
    public static Map<String, Object> cuerpo(DatosReporte d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("categoria", d.categoria);
        m.put("titulo", d.titulo.strip());
        m.put("que_paso", d.quePaso.strip());
        m.put("esperaba", d.esperaba.strip());
        m.put("pasos", d.pasos.strip());
        Minecraft mc = Minecraft.getInstance();
        // With no player, for example on the title screen, the name is left out even if ticked.
        if (d.incluirNombre && mc.player != null) {
            m.put("jugador", mc.player.getName().getString());
        }
        if (d.incluirRegistro) {
            String log = registro(mc);
            // An empty or unreadable log leaves the key out rather than sending "".
            if (!log.isEmpty()) m.put("log", log);
        }
        if (d.incluirDatos) {
            String version = CelesTech.class.getPackage().getImplementationVersion();
            // Null when the jar manifest carries no version.
            m.put("version", version == null ? "desarrollo" : version);
            m.put("mc", FMLLoader.versionInfo().mcVersion());
            m.put("loader", "NeoForge " + FMLLoader.versionInfo().neoForgeVersion());
            m.put("idioma", mc.options.languageCode);
            m.put("so", System.getProperty("os.name") + " " + System.getProperty("os.version")
                    + " (" + System.getProperty("os.arch") + ")");
            m.put("java", System.getProperty("java.version") + " " + System.getProperty("java.vendor", ""));
            Runtime r = Runtime.getRuntime();
            // Locale.ROOT keeps the digits independent of the player's locale. Example: 4294967296
            // bytes gives 4096 MB.
            m.put("maquina", String.format(Locale.ROOT, "%d núcleos, %d MB", r.availableProcessors(),
                    r.maxMemory() / (1024 * 1024)));
        }
        return m;
    }

    /** Las últimas líneas de {@code logs/latest.log}, o vacío si no se puede leer. */
    private static String registro(Minecraft mc) {
        try {
            Path log = mc.gameDirectory.toPath().resolve("logs").resolve("latest.log");
            if (!Files.isRegularFile(log)) return "";
            List<String> lineas = Files.readAllLines(log, StandardCharsets.UTF_8);
            // Only the last 200 lines; a shorter file goes whole. The whole file is read into
            // memory first.
            return String.join("\n", lineas.subList(Math.max(0, lineas.size() - LINEAS_REGISTRO), lineas.size()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Manda el reporte. No lanza: cualquier fallo acaba en un {@link Resultado} con su clave de
     * error ({@code error.desactivado}, {@code error.sin_destino}, {@code error.servidor},
     * {@code error.conexion}).
     */
    public static CompletableFuture<Resultado> enviar(DatosReporte d) {
        // Checked first, so a disabled setting wins over a missing URL.
        if (!ConfiguracionCliente.reportesActivos()) {
            return CompletableFuture.completedFuture(new Resultado(false, "", "error.desactivado"));
        }
        String url = destino();
        URI uri;
        try {
            // Bad syntax throws here. An empty string parses with a null scheme and ends in
            // error.sin_destino.
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        if (uri == null || uri.getScheme() == null
                || !(uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
            return CompletableFuture.completedFuture(new Resultado(false, "", "error.sin_destino"));
        }
        HttpRequest pedido = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(cuerpo(d)), StandardCharsets.UTF_8))
                .build();
        return CLIENTE.sendAsync(pedido, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(EnvioReporte::leerRespuesta)
                .exceptionally(e -> {
                    CelesTech.LOGGER.warn("No se pudo enviar el reporte a {}", url, e);
                    return new Resultado(false, "", "error.conexion");
                });
    }

    /** Lee la respuesta: 2xx con {@code {"ref": ..., "ultima": ...}} es un envío correcto. */
    private static Resultado leerRespuesta(HttpResponse<String> r) {
        if (r.statusCode() / 100 != 2) {
            // 429 gets its own key; every other non-2xx status is error.servidor.
            return new Resultado(false, "", r.statusCode() == 429 ? "error.espera" : "error.servidor");
        }
        try {
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            String ref = texto(o.get("ref"));
            if (ref.isEmpty()) return new Resultado(false, "", "error.servidor");
            // The wait starts only after a reply with a reference, so failed sends never block the
            // next one.
            ultimoEnvio = System.currentTimeMillis();
            return new Resultado(true, ref, "", texto(o.get("ultima")));
        } catch (RuntimeException e) {
            return new Resultado(false, "", "error.servidor");
        }
    }

    private static String texto(JsonElement e) {
        // A missing key and a JSON null both read as "".
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
