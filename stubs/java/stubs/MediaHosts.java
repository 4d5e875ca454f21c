/*
 * STAND-IN for the media side, which cannot be had here: Migu's play-address service
 * (webapi.miguvideo.com), Tianjin's live service (api.tjtv.tv) and official media host (live.tjtv.tv),
 * the nmtv and hndyjyfw media hosts, and the TV service's own streams and update packages. Streams are
 * live: an HLS playlist without an end whose window moves on with the clock over the two segments in
 * stubs/media, and an endless FLV stream that loops stubs/media/clip.flv. A media host refuses (403) a
 * request that lacks the headers the data file names for it. /stall/<stream>.m3u8 is the live
 * playlist of <stream>, whose segment requests are then held without an answer until the player gives
 * up (stops refreshing that playlist) or the stand-ins stop, as a stuck edge server does.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class MediaHosts {
  /** Segments in a playlist window, and the length of each. */
  private static final int WINDOW = 4;
  private static final int SEGMENT_SECONDS = 2;
  /** When the player last asked for each /stall/ stream's playlist. */
  private static final Map<String, Long> ASKED = new ConcurrentHashMap<>();

  private MediaHosts() {}

  static void handle(HttpExchange exchange, String host, String path) throws Exception {
    JSONObject data = StandIns.data();
    switch (host) {
      case "webapi.miguvideo.com":
        if (path.equals("/api/playurl")) {
          resolve(exchange, data.optJSONObject("migu"), query(exchange, "programId"));
          return;
        }
        break;
      case "api.tjtv.tv":
        if (path.equals("/live/playurl")) {
          resolve(exchange, data.optJSONObject("tianjin"), query(exchange, "channelKey"));
          return;
        }
        break;
      case "tv-service.example":
        if (path.startsWith("/updates/")) {
          Path file = StandIns.BUILT.resolve(path.substring("/updates/".length()).replace("/", ""));
          if (Files.isRegularFile(file)) {
            StandIns.reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
            return;
          }
        }
        if (path.startsWith("/stall/")) {
          String name = path.substring("/stall/".length());
          String stream = name.replaceFirst("(\\.m3u8|/\\d+\\.ts)$", "");
          if (name.endsWith(".ts")) {
            hold(stream);
            return;
          }
          ASKED.put(stream, System.currentTimeMillis());
          if (serveStream(exchange, data, name)) return;
        }
        if (path.startsWith("/drop/")) {
          // Closes the connection without an answer, as a failing edge server does.
          StandIns.log("dropped the connection");
          return;
        }
        break;
      default:
        JSONObject required = data.optJSONObject("mediaHosts").optJSONObject(host);
        if (required == null) break;
        for (Iterator<String> names = required.keys(); names.hasNext(); ) {
          String name = names.next();
          if (!required.getString(name).equals(exchange.getRequestHeaders().getFirst(name))) {
            StandIns.log("refused " + host + ": wrong or missing " + name);
            StandIns.reply(exchange, 403, "{\"error\":\"forbidden\"}");
            return;
          }
        }
    }
    if (path.startsWith("/live/") && serveStream(exchange, data, path.substring("/live/".length()))) return;
    StandIns.reply(exchange, 404, "{\"error\":\"not found\"}");
  }

  /**
   * Holds a segment request of a /stall/ stream without an answer while the player still refreshes
   * that stream's playlist (at least every target duration while it plays it) and the stand-ins run.
   */
  private static void hold(String stream) throws InterruptedException {
    StandIns.log("holding a segment of " + stream);
    while (StandIns.running() && System.currentTimeMillis() - ASKED.getOrDefault(stream, 0L) < 3 * SEGMENT_SECONDS * 1000) {
      Thread.sleep(100);
    }
  }

  private static void resolve(HttpExchange exchange, JSONObject known, String id) throws Exception {
    String url = known == null ? "" : known.optString(id);
    if (url.isEmpty()) {
      StandIns.reply(exchange, 404, "{\"error\":\"节目不存在\"}");
      return;
    }
    StandIns.reply(exchange, 200, new JSONObject().put("url", url).toString());
  }

  private static String query(HttpExchange exchange, String name) {
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0 && pair.substring(0, equals).equals(name)) {
        return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
      }
    }
    return "";
  }

  /** name is "<stream>.m3u8", "<stream>/<sequence>.ts" or "<stream>.flv" for a stream the data lists. */
  private static boolean serveStream(HttpExchange exchange, JSONObject data, String name) throws Exception {
    String stream = name.replaceFirst("(\\.m3u8|\\.flv|/\\d+\\.ts)$", "");
    if (stream.equals(name) || !data.optJSONArray("streams").toString().contains("\"" + stream + "\"")) return false;
    if (name.endsWith(".m3u8")) {
      StandIns.reply(exchange, 200, "application/vnd.apple.mpegurl", playlist(stream).getBytes(StandardCharsets.UTF_8));
    } else if (name.endsWith(".ts")) {
      long sequence = Long.parseLong(name.substring(stream.length() + 1, name.length() - 3));
      Path segment = StandIns.STUBS.resolve("media").resolve("seg" + (sequence % 2) + ".ts");
      StandIns.reply(exchange, 200, "video/mp2t", Files.readAllBytes(segment));
    } else {
      streamFlv(exchange);
    }
    return true;
  }

  /**
   * A live window of WINDOW segments ending at the current time. The two stored segments
   * alternate; each return to the first one restarts its timestamps, so it is marked as a discontinuity.
   */
  private static String playlist(String stream) {
    long first = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS - WINDOW;
    StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n")
        .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
        .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / 2).append('\n');
    for (long sequence = first; sequence < first + WINDOW; sequence++) {
      if (sequence > first && sequence % 2 == 0) text.append("#EXT-X-DISCONTINUITY\n");
      text.append("#EXTINF:" + SEGMENT_SECONDS + ".000,\n").append(stream).append('/').append(sequence).append(".ts\n");
    }
    return text.toString();
  }

  /**
   * Sends clip.flv's header and tags, then its audio and video tags again and again with their
   * timestamps moved on, at about the speed they play, until the player hangs up.
   */
  private static void streamFlv(HttpExchange exchange) throws Exception {
    byte[] clip = Files.readAllBytes(StandIns.STUBS.resolve("media").resolve("clip.flv"));
    int headerEnd = ((clip[5] & 0xff) << 24 | (clip[6] & 0xff) << 16 | (clip[7] & 0xff) << 8 | (clip[8] & 0xff)) + 4;
    List<int[]> tags = new ArrayList<>();
    int lastTimestamp = 0;
    for (int offset = headerEnd; offset + 11 <= clip.length; ) {
      int size = 11 + ((clip[offset + 1] & 0xff) << 16 | (clip[offset + 2] & 0xff) << 8 | (clip[offset + 3] & 0xff));
      tags.add(new int[] {offset, size});
      lastTimestamp = Math.max(lastTimestamp, timestamp(clip, offset));
      offset += size + 4;
    }
    int loopMs = lastTimestamp + 40;
    exchange.getResponseHeaders().set("Content-Type", "video/x-flv");
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(clip, 0, headerEnd);
      for (int loop = 0; loop < 600; loop++) {
        for (int[] tag : tags) {
          // The metadata and the decoder configuration are sent once, at the start.
          boolean setup = clip[tag[0]] == 18 || (clip[tag[0]] == 9 && clip[tag[0] + 12] == 0);
          if (loop > 0 && setup) continue;
          byte[] copy = new byte[tag[1] + 4];
          System.arraycopy(clip, tag[0], copy, 0, copy.length);
          int moved = timestamp(clip, tag[0]) + loop * loopMs;
          copy[4] = (byte) (moved >> 16);
          copy[5] = (byte) (moved >> 8);
          copy[6] = (byte) moved;
          copy[7] = (byte) (moved >> 24);
          output.write(copy);
        }
        output.flush();
        if (loop > 0) Thread.sleep(loopMs);
      }
    } catch (IOException playerHungUp) {
      StandIns.log("flv stream closed by the player");
    }
  }

  private static int timestamp(byte[] clip, int offset) {
    return (clip[offset + 7] & 0xff) << 24 | (clip[offset + 4] & 0xff) << 16
        | (clip[offset + 5] & 0xff) << 8 | (clip[offset + 6] & 0xff);
  }
}
