/*
 * STAND-IN, not the real servers. One HTTPS server on 127.0.0.1:443 stands in for every server TVeasy
 * talks to: the TV service (tv-service.example, see TvService), Migu's and Tianjin's play-address
 * services and the media hosts (see MediaHosts). stubs/hosts maps their names to this machine and the
 * trust store made by stubs/build.xml carries its certificate; both reach the app as JVM options, so the
 * app's own HTTPS code runs unchanged. Its data is stubs/data/service.json (or the file named by the
 * STUBS_DATA environment variable); what it does is printed as its log.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandIns {
  /** Committed inputs (data, media) and what stubs/build.xml makes (certificates, update packages). */
  static final Path STUBS = Paths.get("stubs");
  static final Path BUILT = Paths.get("target", "stubs");
  private static final String PASSWORD = "tveasy-stubs";

  private static final List<String> LOG = new ArrayList<>();
  private static HttpsServer server;
  private static JSONObject data;

  private StandIns() {}

  /** Starts the server once; a second call while it runs does nothing. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    if (data == null) setData(loadData());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(BUILT.resolve("server.p12").toFile())) {
      keys.load(input, PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "stand-in");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", StandIns::handle);
    server.start();
    log("listening on https://127.0.0.1:443 for " + new String(Files.readAllBytes(STUBS.resolve("hosts")), StandardCharsets.UTF_8).trim());
  }

  /** Stops answering, as a server that is down. */
  public static synchronized void stop() {
    if (server == null) return;
    server.stop(0);
    server = null;
    log("stopped");
  }

  static synchronized boolean running() {
    return server != null;
  }

  public static JSONObject loadData() throws Exception {
    String file = System.getenv("STUBS_DATA");
    Path path = file == null || file.isEmpty() ? STUBS.resolve("data").resolve("service.json") : Paths.get(file);
    return new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
  }

  /** Replaces the data the stand-ins answer from, as an operator editing the service's settings. */
  public static synchronized void setData(JSONObject value) {
    data = value;
  }

  static synchronized JSONObject data() {
    return data;
  }

  public static List<String> log() {
    synchronized (LOG) {
      return new ArrayList<>(LOG);
    }
  }

  static void log(String line) {
    synchronized (LOG) {
      LOG.add(line);
    }
    System.out.println("[stand-in] " + line);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String host = exchange.getRequestHeaders().getFirst("Host");
      host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
      String path = exchange.getRequestURI().getPath();
      // Media segments are not logged: the playlists that lead to them are.
      if (!path.endsWith(".ts")) {
        log(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI()
            + " User-Agent=" + exchange.getRequestHeaders().getFirst("User-Agent")
            + " Referer=" + exchange.getRequestHeaders().getFirst("Referer"));
      }
      if (host.equals("tv-service.example") && path.startsWith("/api/tv/")) {
        TvService.handle(exchange, path);
      } else {
        MediaHosts.handle(exchange, host, path);
      }
    } catch (Exception error) {
      log("error " + error);
      reply(exchange, 500, "{\"error\":\"服务内部错误\"}");
    } finally {
      exchange.close();
    }
  }

  static void reply(HttpExchange exchange, int code, String json) throws IOException {
    reply(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
  }

  static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }
}
