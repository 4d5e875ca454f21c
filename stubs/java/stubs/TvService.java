/*
 * STAND-IN for TVeasy's TV service API (https://tv-service.example/api/tv/...), which cannot be had
 * here. It does the real work: sign-in codes are made per account and printed to the log, in place of
 * the SMS and mail gateways; tokens are issued and checked; channel groups, the update offer and the
 * notice come from the data file; playback reports are recorded and logged.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Answers the TV API's POST calls (others get 405), reading each JSON body (an empty one counts as
 * {}) and mapping its bearer token to an account through TOKENS before picking a handler by path.
 * Sending a code checks the phone or email form, keeps a fresh six-digit code per account in place
 * of any earlier one, and logs it. Signing in spends a matching code once and binds a new 128-bit
 * hex token to the account. The start call offers an update to a build below latestVersionCode,
 * and adds groups and the notice only for a known token. Playback reports need a token and are
 * kept for reports(). The class lock guards all three collections.
 */
public final class TvService {
  private static final String PHONE = "1[3-9]\\d{9}";
  private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
  private static final SecureRandom RANDOM = new SecureRandom();
  /** account -> the code last sent to it; token -> the account it was issued to. */
  private static final Map<String, String> CODES = new HashMap<>();
  private static final Map<String, String> TOKENS = new HashMap<>();
  private static final List<JSONObject> REPORTS = new ArrayList<>();

  private TvService() {}

  public static synchronized List<JSONObject> reports() {
    return new ArrayList<>(REPORTS);
  }

  static void handle(HttpExchange exchange, String path) throws Exception {
    if (!"POST".equals(exchange.getRequestMethod())) {
      StandIns.reply(exchange, 405, "{\"error\":\"只支持 POST\"}");
      return;
    }
    JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String account;
    synchronized (TvService.class) {
      account = authorization == null ? null : TOKENS.get(authorization.replaceFirst("^Bearer ", ""));
    }
    switch (path) {
      case "/api/tv/start":
        StandIns.reply(exchange, 200, start(body.optInt("appVersionCode"), account).toString());
        break;
      case "/api/tv/sms/send-code":
        sendCode(exchange, body.optString("phone"), PHONE, "短信");
        break;
      case "/api/tv/email/send-code":
        sendCode(exchange, body.optString("email"), EMAIL, "邮件");
        break;
      case "/api/tv/sms/auth":
        auth(exchange, body.optString("phone"), body.optString("code"));
        break;
      case "/api/tv/email/auth":
        auth(exchange, body.optString("email"), body.optString("code"));
        break;
      case "/api/tv/playback-report":
        report(exchange, body, account);
        break;
      default:
        StandIns.reply(exchange, 404, "{\"error\":\"接口不存在\"}");
    }
  }

  private static JSONObject start(int appVersionCode, String account) throws Exception {
    JSONObject data = StandIns.data();
    JSONObject reply = new JSONObject();
    JSONObject update = offeredUpdate(data.optJSONObject("update"), appVersionCode);
    if (update != null) reply.put("update", update);
    if (account == null) {
      return reply.put("access", new JSONObject().put("authenticated", false));
    }
    reply.put("access", new JSONObject().put("authenticated", true).put("account", account));
    reply.put("groups", data.optJSONArray("groups"));
    if (data.has("notice")) reply.put("notice", data.get("notice"));
    return reply;
  }

  /** An update is offered to a build older than latestVersionCode, and required below minimumVersionCode. */
  private static JSONObject offeredUpdate(JSONObject config, int appVersionCode) throws Exception {
    if (config == null || config.optInt("latestVersionCode") <= appVersionCode) return null;
    String apk = config.optString("apk");
    Path file = StandIns.BUILT.resolve(apk);
    // A sha256 in the data is announced as configured; otherwise it is computed from the package.
    String sha256 = config.optString("sha256");
    if (sha256.isEmpty() && Files.isRegularFile(file)) sha256 = sha256(Files.readAllBytes(file));
    return new JSONObject()
        .put("available", true)
        .put("required", appVersionCode < config.optInt("minimumVersionCode"))
        .put("latestVersionCode", config.optInt("latestVersionCode"))
        .put("latestVersionName", config.optString("latestVersionName"))
        .put("releaseNotes", config.optString("releaseNotes"))
        .put("apkUrl", "https://tv-service.example/updates/" + apk)
        .put("sha256", sha256);
  }

  private static void sendCode(HttpExchange exchange, String account, String pattern, String gateway)
      throws Exception {
    if (!account.matches(pattern)) {
      StandIns.reply(exchange, 400, new JSONObject().put("error", "账号格式不正确").toString());
      return;
    }
    String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
    synchronized (TvService.class) {
      CODES.put(account, code);
    }
    StandIns.log(gateway + " to " + account + ": 验证码 " + code);
    StandIns.reply(exchange, 200, "{}");
  }

  private static void auth(HttpExchange exchange, String account, String code) throws Exception {
    String token = null;
    synchronized (TvService.class) {
      if (!code.isEmpty() && code.equals(CODES.get(account))) {
        CODES.remove(account);
        token = String.format(Locale.US, "%032x", new java.math.BigInteger(128, RANDOM));
        TOKENS.put(token, account);
      }
    }
    if (token == null) {
      StandIns.reply(exchange, 401, new JSONObject().put("error", "验证码错误").toString());
      return;
    }
    StandIns.log("signed in " + account);
    StandIns.reply(exchange, 200, new JSONObject().put("token", token).toString());
  }

  private static void report(HttpExchange exchange, JSONObject body, String account) throws Exception {
    if (account == null) {
      StandIns.reply(exchange, 401, "{\"error\":\"未登录\"}");
      return;
    }
    synchronized (TvService.class) {
      REPORTS.add(body);
    }
    StandIns.log("report " + body.optString("status") + " channel " + body.optLong("channelId")
        + " source " + body.optLong("sourceId") + " error " + body.optString("errorCode")
        + " playedMs " + body.optLong("playedMs") + " firstFrameMs " + body.optLong("firstFrameMs"));
    StandIns.reply(exchange, 200, "{}");
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format(Locale.US, "%02x", item & 0xff));
    }
    return hex.toString();
  }

  private static String readBody(InputStream input) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
    String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    return text.isEmpty() ? "{}" : text;
  }
}
