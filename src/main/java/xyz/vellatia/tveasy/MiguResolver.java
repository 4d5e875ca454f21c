package xyz.vellatia.tveasy;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Turns a migu://<programId> source into a playable address by asking Migu's play-address service,
 * which answers {"url": "<address>"}.
 */
final class MiguResolver {
  private static final String PLAY_ADDRESS_SERVICE = "https://webapi.miguvideo.com/api/playurl?programId=";
  private static final String SCHEME_PREFIX = "migu://";

  private MiguResolver() {}

  /** The program id of a migu:// source, "" for every other source. */
  static String programId(String sourceUrl) {
    return idAfterPrefix(sourceUrl, SCHEME_PREFIX);
  }

  static String resolve(String programId) throws IOException {
    return requestAddress(PLAY_ADDRESS_SERVICE + Uri.encode(programId));
  }

  /** The text after prefix up to a path, query or fragment; "" for a source without that prefix. */
  static String idAfterPrefix(String sourceUrl, String prefix) {
    if (sourceUrl == null || !sourceUrl.regionMatches(true, 0, prefix, 0, prefix.length())) return "";
    String id = sourceUrl.substring(prefix.length());
    for (char separator : new char[] {'/', '?', '#'}) {
      int end = id.indexOf(separator);
      if (end >= 0) id = id.substring(0, end);
    }
    return id.trim();
  }

  /**
   * GETs a play-address service and returns the "url" of its JSON reply. A reply that is not 2xx,
   * not JSON or without an address is an IOException.
   */
  static String requestAddress(String serviceUrl) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
    try {
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(10_000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "TVeasy-Android/0.5.0-legacy44.6-updater");
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) throw new IOException("解析服务返回 " + code);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
      }
      String address;
      try {
        address = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).optString("url");
      } catch (Exception error) {
        throw new IOException("解析服务返回了无法识别的数据", error);
      }
      if (address.isEmpty()) throw new IOException("解析服务没有返回播放地址");
      return address;
    } finally {
      connection.disconnect();
    }
  }
}
