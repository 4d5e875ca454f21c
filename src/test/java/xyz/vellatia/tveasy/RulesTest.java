/*
 * Checks the small rules the jobs rely on, without a launched activity. These cover SourceIdentity
 * keys, how Models parses sparse JSON, which source prefixes each resolver accepts, and
 * LegacyTlsCompat. The TLS test changes Build.VERSION.SDK_INT and the default HTTPS socket factory
 * for the whole process. It restores both in finally, so later tests see the platform values.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIns;

/** The rules the jobs rest on: source identity, parsing, resolver addresses, and TLS on Android 4.4. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  @Test
  public void aSourceKeepsItsIdentityAcrossQueriesButNeedsSchemeAndHost() {
    // Scheme and host are lowercased, the explicit port stays, and the query and fragment are
    // dropped. A rotated token therefore keeps the same key.
    String key = SourceIdentity.key("HTTPS://Live.Example.com:8443/tv/cctv1.m3u8?token=a1#start");
    assertEquals("https://live.example.com:8443/tv/cctv1.m3u8", key);
    assertEquals(key, SourceIdentity.key("https://live.example.com:8443/tv/cctv1.m3u8?token=b2"));
    assertEquals("migu://608807420", SourceIdentity.key("migu://608807420"));
    // A relative path has no scheme and a file URI has an empty host, so both give "".
    assertEquals("", SourceIdentity.key("/tv/cctv1.m3u8"));
    assertEquals("", SourceIdentity.key("file:///sdcard/cctv1.ts"));

    // Two entries share the key, and indexOf returns 1, the first of them, even though its query
    // differs and the third entry matches exactly.
    List<String> sources = Arrays.asList("https://a.example/1.m3u8", "https://b.example/2.m3u8?t=1", "https://b.example/2.m3u8");
    assertEquals(1, SourceIdentity.indexOf(sources, "https://b.example/2.m3u8"));
    assertEquals(-1, SourceIdentity.indexOf(sources, "https://c.example/2.m3u8"));
  }

  @Test
  public void missingFieldsParseToEmptyValues() throws Exception {
    // A null object parses to null. A sparse one fills absent booleans with false and absent
    // strings with "".
    assertNull(Models.parseUpdate(null));
    Models.AppUpdate update = Models.parseUpdate(new JSONObject("{\"available\":true}"));
    assertTrue(update.available);
    assertFalse(update.required);
    assertEquals("", update.apkUrl + update.sha256 + update.latestVersionName + update.releaseNotes);
    assertTrue(Models.parseGroups(null).isEmpty());

    // Sources and sourceIds are parsed separately, so two sources can sit beside one id. A channel
    // with no sources field gets an empty list.
    List<Models.Group> groups = Models.parseGroups(new JSONArray(
        "[{\"id\":1,\"channels\":[{\"id\":7,\"sources\":[\"https://a.example/1.m3u8\",\"https://b.example/2.m3u8\"],"
            + "\"sourceIds\":[70]},{\"id\":8}]}]"));
    Models.Channel channel = groups.get(0).channels.get(0);
    assertEquals("", groups.get(0).name + channel.name + channel.type);
    assertEquals(2, channel.sources.size());
    assertEquals(Arrays.asList(70L), channel.sourceIds);
    assertTrue(groups.get(0).channels.get(1).sources.isEmpty());
  }

  @Test
  public void resolversOnlyTakeTheirOwnSources() {
    assertEquals("608807420", MiguResolver.programId("migu://608807420?quality=hd"));
    assertEquals("", MiguResolver.programId("https://webapi.miguvideo.com/migu://608807420"));
    assertEquals("", MiguResolver.programId("tianjin://tjws"));
    assertEquals("tjws", TianjinResolver.channelKey("tianjin://tjws/"));
    assertEquals("", TianjinResolver.channelKey("migu://608807420"));
    assertEquals("", TianjinResolver.channelKey("https://live.tjtv.tv/live/tjws.m3u8"));
    // A subdomain passes the host check. A host that starts with the media host but ends in
    // another domain fails, because the check is equality or a suffix after a dot.
    assertTrue(TianjinResolver.isOfficialMediaUrl("https://cdn1.live.tjtv.tv/live/tjws.m3u8"));
    assertFalse(TianjinResolver.isOfficialMediaUrl("https://live.tjtv.tv.example/live/tjws.m3u8"));
  }

  @Test
  public void tlsCompatEnablesModernProtocolsOnlyBeforeAndroid5() throws Exception {
    SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
    LegacyTlsCompat.install();
    // At Robolectric's default SDK, install leaves the default factory untouched.
    assertSame(platform, HttpsURLConnection.getDefaultSSLSocketFactory());

    int sdk = Build.VERSION.SDK_INT;
    // Forcing SDK_INT to 19 makes install swap in a new factory whose sockets enable TLSv1.2.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
    try {
      LegacyTlsCompat.install();
      SSLSocketFactory legacy = HttpsURLConnection.getDefaultSSLSocketFactory();
      assertNotSame(platform, legacy);
      try (SSLSocket socket = (SSLSocket) legacy.createSocket()) {
        assertTrue(Arrays.asList(socket.getEnabledProtocols()).contains("TLSv1.2"));
      }
      // A request to the service through the swapped factory must get an HTTP answer. That answer
      // is 405 for this plain GET to the start endpoint.
      StandIns.setData(StandIns.loadData());
      StandIns.start();
      HttpURLConnection connection = (HttpURLConnection) new URL("https://tv-service.example/api/tv/start").openConnection();
      assertEquals("the stand-in answered over the legacy factory", 405, connection.getResponseCode());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
      HttpsURLConnection.setDefaultSSLSocketFactory(platform);
    }
  }
}
