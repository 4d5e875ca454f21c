/*
 * Sends JSON POST requests to one fixed service address for device start-up, SMS and email code
 * login, and playback reporting, and returns each reply as a status code with its parsed JSON
 * body. Each public method builds a body and passes it to post. post sets the timeouts and
 * headers, adds a bearer token only when one is given, and writes the UTF-8 payload with a fixed
 * length. JSON-building and reply-parsing failures are rethrown as IOException, so callers handle
 * one exception type.
 */
package xyz.vellatia.tveasy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
  private static final String BASE_URL = "https://tv-service.example";

  /**
   * The token may be empty, in which case post sends no Authorization header.
   */
  ApiResponse start(String deviceId, String token) throws IOException {
    JSONObject body = new JSONObject();
    try {
      body.put("deviceId", deviceId);
      body.put("appVersionCode", 27);
      body.put("appVersionName", "0.5.0-legacy44.6-updater");
      body.put("catalogMode", "production");
      body.put("releaseChannel", "legacy44");
    } catch (JSONException error) {
      throw new IOException("无法创建启动请求", error);
    }
    return post("/api/tv/start", body, token);
  }

  ApiResponse sendSmsCode(String phone, String deviceId) throws IOException {
    // The code-request and code-login calls pass an empty token, so they are sent without
    // authorization.
    return post("/api/tv/sms/send-code", jsonBody("phone", phone, "deviceId", deviceId), "");
  }

  ApiResponse smsAuth(String phone, String code, String deviceId) throws IOException {
    return post("/api/tv/sms/auth", jsonBody("phone", phone, "code", code, "deviceId", deviceId), "");
  }

  ApiResponse sendEmailCode(String email, String deviceId) throws IOException {
    return post("/api/tv/email/send-code", jsonBody("email", email, "deviceId", deviceId), "");
  }

  ApiResponse emailAuth(String email, String code, String deviceId) throws IOException {
    return post("/api/tv/email/auth", jsonBody("email", email, "code", code, "deviceId", deviceId), "");
  }

  /**
   * The version and catalog keys are put into the passed object itself and overwrite any keys of
   * the same name.
   */
  ApiResponse reportPlayback(JSONObject body, String token) throws IOException {
    try {
      body.put("appVersion", "0.5.0-legacy44.6-updater");
      body.put("catalogMode", "production");
    } catch (JSONException error) {
      throw new IOException("无法创建播放上报数据", error);
    }
    return post("/api/tv/playback-report", body, token);
  }

  /**
   * Arguments are read as alternating key and value pairs, so the count must be even; ("phone", p,
   * "deviceId", d) gives two keys.
   */
  private JSONObject jsonBody(String... keyValues) throws IOException {
    JSONObject json = new JSONObject();
    try {
      for (int index = 0; index < keyValues.length; index += 2) {
        json.put(keyValues[index], keyValues[index + 1]);
      }
      return json;
    } catch (JSONException error) {
      throw new IOException("无法创建请求数据", error);
    }
  }

  private ApiResponse post(String path, JSONObject body, String token) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(15_000);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "TVeasy-Android/0.5.0-legacy44.6-updater");
    if (token != null && !token.isEmpty()) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }

    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
    // Declaring the exact length up front sends a Content-Length header and streams the body
    // without buffering it.
    connection.setFixedLengthStreamingMode(payload.length);
    try (OutputStream output = connection.getOutputStream()) {
      output.write(payload);
    }

    int statusCode = connection.getResponseCode();
    // For status 400 and above the body comes from the error stream, because HttpURLConnection
    // throws when getInputStream is called for an error status.
    String text = readFully(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
    connection.disconnect();
    try {
      // An empty body becomes an empty object, so errorMessage falls back to its default text. A
      // body that is not JSON raises IOException.
      return new ApiResponse(statusCode, text.isEmpty() ? new JSONObject() : new JSONObject(text));
    } catch (Exception error) {
      throw new IOException("服务返回了无法识别的数据", error);
    }
  }

  private String readFully(InputStream stream) throws IOException {
    // getErrorStream returns null when the server sent no body.
    if (stream == null) return "";
    StringBuilder text = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) text.append(line);
    }
    return text.toString();
  }

  static final class ApiResponse {
    final int code;
    final JSONObject body;

    ApiResponse(int code, JSONObject body) {
      this.code = code;
      this.body = body;
    }

    boolean isSuccessful() { return code >= 200 && code < 300; }
    /**
     * Returns the body's "error" field, or a fixed default message when that field is absent.
     */
    String errorMessage() { return body.optString("error", "服务暂时不可用"); }
  }
}
