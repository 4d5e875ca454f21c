package xyz.vellatia.tveasy;

import android.net.Uri;

import java.io.IOException;
import java.util.Locale;

/**
 * Turns a tianjin://<channelKey> source into an address on Tianjin's official media host, which only
 * serves requests carrying its own user agent.
 */
final class TianjinResolver {
  private static final String LIVE_SERVICE = "https://api.tjtv.tv/live/playurl?channelKey=";
  private static final String MEDIA_HOST = "live.tjtv.tv";
  private static final String MEDIA_USER_AGENT = "TJTVPlayer/1.0 (Linux; Android 4.4)";

  private TianjinResolver() {}

  /** The channel key of a tianjin:// source, "" for every other source. */
  static String channelKey(String sourceUrl) {
    return MiguResolver.idAfterPrefix(sourceUrl, "tianjin://");
  }

  static String resolve(String channelKey) throws IOException {
    return MiguResolver.requestAddress(LIVE_SERVICE + Uri.encode(channelKey));
  }

  /** True when the address's host is the official media host or one of its subdomains. */
  static boolean isOfficialMediaUrl(String url) {
    String host = Uri.parse(url).getHost();
    if (host == null) return false;
    host = host.toLowerCase(Locale.US);
    return host.equals(MEDIA_HOST) || host.endsWith("." + MEDIA_HOST);
  }

  static String mediaUserAgent() {
    return MEDIA_USER_AGENT;
  }
}
