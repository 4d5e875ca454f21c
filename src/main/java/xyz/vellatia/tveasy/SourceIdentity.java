package xyz.vellatia.tveasy;

import android.net.Uri;

import java.util.List;
import java.util.Locale;

/**
 * The identity of a source that survives a changed query string, such as a rotated token: scheme,
 * host, port and path, without query or fragment.
 */
final class SourceIdentity {
  private SourceIdentity() {}

  /** "" when the address has no scheme or host; such sources are not remembered. */
  static String key(String sourceUrl) {
    if (sourceUrl == null) return "";
    Uri uri = Uri.parse(sourceUrl.trim());
    String scheme = uri.getScheme();
    String host = uri.getHost();
    if (scheme == null || scheme.isEmpty() || host == null || host.isEmpty()) return "";
    StringBuilder key = new StringBuilder()
        .append(scheme.toLowerCase(Locale.US)).append("://").append(host.toLowerCase(Locale.US));
    if (uri.getPort() >= 0) key.append(':').append(uri.getPort());
    String path = uri.getPath();
    if (path != null) key.append(path);
    return key.toString();
  }

  /** The index of the first source whose key equals key, else -1. */
  static int indexOf(List<String> sources, String key) {
    for (int index = 0; index < sources.size(); index++) {
      if (key(sources.get(index)).equals(key)) return index;
    }
    return -1;
  }
}
