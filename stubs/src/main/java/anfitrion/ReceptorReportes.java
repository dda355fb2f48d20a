// Stand-in for the CelesTech team's bug-report endpoint (the real channel cannot be had here): a small local HTTP receiver.
package anfitrion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives bug reports on 127.0.0.1 (a free port): each POST body to {@link #RUTA} is kept and
 * answered with {@code {"ref": "CT-0001", "ultima": ""}}. Point the mod at it with
 * {@code -Dcelestech.reportes.url=<url()>} (or {@code System.setProperty} in a test).
 * {@code ultima} is the latest published version when one is set and the report's
 * {@code "version"} differs from it. Run it alone with {@code java anfitrion.ReceptorReportes}.
 */
public final class ReceptorReportes implements AutoCloseable {
    public static final String RUTA = "/reportes";

    private final HttpServer servidor;
    private final List<String> recibidos = new ArrayList<>();
    private final String ultimaVersion;

    /** Starts the receiver; {@code ultimaVersion} may be empty. */
    public ReceptorReportes(String ultimaVersion) throws IOException {
        this.ultimaVersion = ultimaVersion == null ? "" : ultimaVersion;
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext(RUTA, this::atender);
        servidor.start();
    }

    public ReceptorReportes() throws IOException {
        this("");
    }

    /** The URL to set as {@code celestech.reportes.url}. */
    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + RUTA;
    }

    /** The bodies received so far, in order. */
    public synchronized List<String> recibidos() {
        return List.copyOf(recibidos);
    }

    private void atender(HttpExchange e) throws IOException {
        try (e) {
            if (!"POST".equals(e.getRequestMethod())) {
                responder(e, 405, "{\"error\":\"solo POST\"}");
                return;
            }
            String cuerpo = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (cuerpo.isBlank()) {
                responder(e, 400, "{\"error\":\"vacio\"}");
                return;
            }
            String ref;
            synchronized (this) {
                recibidos.add(cuerpo);
                ref = String.format(Locale.ROOT, "CT-%04d", recibidos.size());
            }
            System.out.println("[reportes] " + ref + ": " + cuerpo.length() + " bytes");
            String ultima = !ultimaVersion.isEmpty() && !cuerpo.contains("\"version\":\"" + ultimaVersion + "\"")
                    ? ultimaVersion : "";
            responder(e, 200, "{\"ref\":\"" + ref + "\",\"ultima\":\"" + ultima + "\"}");
        }
    }

    private static void responder(HttpExchange e, int codigo, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        e.sendResponseHeaders(codigo, b.length);
        try (OutputStream o = e.getResponseBody()) {
            o.write(b);
        }
    }

    @Override
    public void close() {
        servidor.stop(0);
    }

    /** Runs a receiver until the process is stopped and prints its URL. */
    public static void main(String[] args) throws IOException {
        ReceptorReportes r = new ReceptorReportes(args.length > 0 ? args[0] : "");
        System.out.println("-Dcelestech.reportes.url=" + r.url());
    }
}
