/*
 * StubServer: a stand-in for the SmartDict app's backend, for local runs and tests.
 *
 * The real backend can't be reached here, so this small server plays its part on loopback. It answers every call
 * the app's Retrofit interfaces make (network/api), at "/" + the interface's relative path, inside the app's
 * {code,msg,data} envelope (code 0 = success; business errors are HTTP 200 with code != 0 and a plain msg; a
 * missing or expired x-token is HTTP 401). Every list, count and summary is computed from the in-memory state,
 * which is seeded from /stubserver/seed.json on the class path at each start and changed only by requests.
 * Work the real backend hands to AI models is done model-free from the input. Nothing here ever marks an order
 * paid or grants VIP.
 *
 * Besides the API it serves the media the seed points at (/media/...) and a tiny object store for the app's COS
 * uploads and downloads (/cos/object/{key}).
 *
 * Run alone: java -cp <classes>:<gson jar>:<resources dir> stubserver.StubServer
 * (port from the system property smartdict.stub.port, default 18080; binds 127.0.0.1 only).
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

public final class StubServer {
  static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

  private final HttpServer http;
  private final ExecutorService pool;
  private final Store store;
  private final String baseUrl;
  private final Map<String, Route> routes = new HashMap<>();

  interface Route {
    Object handle(Req r) throws ApiError;
  }

  /** A business error: HTTP 200 with code != 0, or HTTP 401 when code is 401. */
  static final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;
    final int code;

    ApiError(int code, String msg) {
      super(msg);
      this.code = code;
    }
  }

  /** Named inputs from a JSON object, falling back to query parameters; each read under the name the app sends. */
  static class In {
    final JsonObject json;
    final Map<String, String> query;

    In(JsonObject json, Map<String, String> query) {
      this.json = json;
      this.query = query;
    }

    JsonElement el(String name) {
      JsonElement e = json.get(name);
      if (e != null && !e.isJsonNull()) return e;
      String q = query.get(name);
      return q == null ? null : new JsonPrimitive(q);
    }

    boolean has(String name) {
      return el(name) != null;
    }

    /** The value as text; "" when it is absent. */
    String str(String name) {
      JsonElement e = el(name);
      return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    Integer intOrNull(String name) {
      JsonElement e = el(name);
      try {
        if (e != null && e.isJsonPrimitive()) return (int) Math.round(Double.parseDouble(e.getAsString().trim()));
      } catch (NumberFormatException ignored) {
        // not a number: absent
      }
      return null;
    }

    int integer(int def, String name) {
      Integer v = intOrNull(name);
      return v == null ? def : v;
    }

    Boolean boolOrNull(String name) {
      String s = str(name).toLowerCase();
      if (s.equals("true") || s.equals("1") || s.equals("yes")) return true;
      if (s.equals("false") || s.equals("0") || s.equals("no")) return false;
      return null;
    }

    /** The objects of an array field, each as its own In. */
    List<In> items(String name) {
      List<In> out = new ArrayList<>();
      JsonElement e = json.get(name);
      if (e != null && e.isJsonArray()) {
        for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) out.add(new In(x.getAsJsonObject(), Map.of()));
      }
      return out;
    }
  }

  /** One API request: its inputs, plus the caller's zone and "today" from X-Timezone / X-Timezone-Offset. */
  static final class Req extends In {
    final Store store;
    final Headers headers;
    final byte[] body;
    final ZoneId zone;
    final LocalDate today;
    final String remote;

    Req(Store store, HttpExchange ex, byte[] body) {
      super(bodyJson(ex, body), parseForm(ex.getRequestURI().getRawQuery()));
      this.store = store;
      this.headers = ex.getRequestHeaders();
      this.body = body;
      this.remote = ex.getRemoteAddress().getAddress().getHostAddress();
      this.zone = zoneOf(header("X-Timezone"), header("X-Timezone-Offset"));
      this.today = LocalDate.now(zone);
    }

    private static JsonObject bodyJson(HttpExchange ex, byte[] body) {
      String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
      String text = new String(body, StandardCharsets.UTF_8).trim();
      JsonObject j = new JsonObject();
      if (ct.startsWith("multipart/")) return j;
      if (text.startsWith("{")) {
        try {
          return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException ignored) {
          // a malformed body reads as empty; each handler reports what it is missing
        }
      } else if (ct.contains("x-www-form-urlencoded")) {
        parseForm(text).forEach(j::addProperty);
      }
      return j;
    }

    private static ZoneId zoneOf(String name, String offset) {
      try {
        if (!name.isBlank()) return ZoneId.of(name.trim());
      } catch (RuntimeException ignored) {
        // fall back to the offset
      }
      try {
        return ZoneOffset.ofTotalSeconds(Math.max(-840, Math.min(840, Integer.parseInt(offset.trim()))) * 60);
      } catch (RuntimeException e) {
        return ZoneOffset.ofHours(8);
      }
    }

    String header(String name) {
      String v = headers.getFirst(name);
      return v == null ? "" : v;
    }

    int page() {
      return Math.max(1, integer(1, "page"));
    }

    int pageSize(int def) {
      return Math.max(1, Math.min(500, integer(def, "pageSize")));
    }

    String token() {
      return header("x-token").trim();
    }

    Store.User userOrNull() {
      Store.Session s = store.sessions.get(token());
      if (s == null || s.expiresAt != 0 && s.expiresAt < System.currentTimeMillis()) return null;
      return store.users.get(s.userId);
    }

    Store.User user() throws ApiError {
      Store.User u = userOrNull();
      if (u == null) throw new ApiError(401, token().isEmpty() ? "未登录" : "登录已失效，请重新登录");
      return u;
    }
  }

  static Map<String, String> parseForm(String raw) {
    Map<String, String> m = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) return m;
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      int i = pair.indexOf('=');
      String k = i < 0 ? pair : pair.substring(0, i);
      String v = i < 0 ? "" : pair.substring(i + 1);
      m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return m;
  }

  /** Builds a JSON object from alternating keys and values, in order. */
  static Map<String, Object> o(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  private StubServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    store = new Store(baseUrl);
    AccountApi.register(this, store);
    StudyApi.register(this, store);
    SocialApi.register(this, store);
    ToolsApi.register(this, store);
    pool = Executors.newFixedThreadPool(8, r -> {
      Thread t = new Thread(r, "stubserver");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  /** Starts a server on 127.0.0.1:port (0 = any free port) with a freshly seeded state. */
  public static StubServer start(int port) throws IOException {
    return new StubServer(port);
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String baseUrl() {
    return baseUrl;
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(System.getProperty("smartdict.stub.port", "18080"));
    StubServer s = start(port);
    System.out.println("SmartDict stub server listening on " + s.baseUrl());
  }

  void on(String path, Route route) {
    routes.put(path, route);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), StandardCharsets.UTF_8);
      while (path.startsWith("/")) path = path.substring(1);
      byte[] body = ex.getRequestBody().readAllBytes();
      if (path.startsWith("media/")) {
        synchronized (store) {
          Media.serve(store, ex, path);
        }
        return;
      }
      if (path.startsWith("cos/object/")) {
        synchronized (store) {
          ToolsApi.serveObject(store, ex, path.substring("cos/object/".length()), body);
        }
        return;
      }
      if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
      Route route = routes.get(path);
      if (route == null) {
        send(ex, 404, o("code", 404, "msg", "没有这个接口: /" + path, "data", null));
        return;
      }
      Req req = new Req(store, ex, body);
      String appId = req.header("X-App-Id").trim();
      int status = 200;
      String json;
      synchronized (store) {
        Map<String, Object> reply;
        try {
          if (!appId.isEmpty() && !appId.equals(String.valueOf(Store.APP_ID))) {
            throw new ApiError(1001, "未知的应用 X-App-Id: " + appId);
          }
          reply = o("code", 0, "msg", "ok", "data", route.handle(req));
        } catch (ApiError e) {
          status = e.code == 401 ? 401 : 200;
          reply = o("code", e.code, "msg", e.getMessage(), "data", null);
        }
        json = GSON.toJson(reply);
      }
      sendBytes(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      e.printStackTrace();
      send(ex, 500, o("code", 500, "msg", "服务器内部错误: " + e, "data", null));
    }
  }

  static void send(HttpExchange ex, int status, Object payload) throws IOException {
    sendBytes(ex, status, "application/json; charset=utf-8", GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
  }

  static void sendBytes(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType);
    boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
    ex.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
    if (!head && bytes.length > 0) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(bytes);
      }
    }
    ex.close();
  }
}
