package xyz.vellatia.tveasy.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The device's part that Robolectric, standing in for the TV box, does not do by itself: an H.264
 * decoder, a screen surface for the player view, the installed package's signing certificate, and
 * the window manager's delivery of remote keys.
 * Used by ./start and by the tests; the app's code is not touched.
 */
public final class Device {
  private static final String DECODER = "c2.device.avc.decoder";
  /** A real clock: in Robolectric's sandbox System.nanoTime and currentTimeMillis follow the app's clock. */
  public static final Clock WALL = Clock.systemUTC();
  private static long clockAt;

  private Device() {}

  /**
   * The box's hardware: a remote and no touch screen, so windows are not in touch mode, and a
   * video/avc decoder that hands every input buffer on as a decoded frame.
   */
  public static void prepare() {
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
    CodecProfileLevel[] levels = new CodecProfileLevel[3];
    int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
    for (int index = 0; index < profiles.length; index++) {
      levels[index] = new CodecProfileLevel();
      levels[index].profile = profiles[index];
      levels[index].level = CodecProfileLevel.AVCLevel41;
    }
    CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(format)
        .setIsEncoder(false)
        .setProfileLevels(levels)
        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
        .build();
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName(DECODER).setIsEncoder(false).setCapabilities(capabilities).build());
    ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024,
        (input, output) -> output.put(input)));
  }

  /** Gives the player view's SurfaceView the surface a screen would create for it. */
  public static void attachSurface(Activity activity) {
    SurfaceView view = findSurfaceView(activity.getWindow().getDecorView());
    if (view == null) return;
    Surface surface = new Surface(new SurfaceTexture(0));
    SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Surface getSurface() {
        return surface;
      }
    };
    for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
    }
  }

  /** Makes the installed package signed by the stand-in's update key, as the released build is. */
  public static void installSignedBy(Context context, String keyStore) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keyStore)) {
      keys.load(input, "tveasy-stubs".toCharArray());
    }
    byte[] certificate = keys.getCertificate("update").getEncoded();
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
        new Signature[] {new Signature(certificate)};
  }

  /** From now on the app's clock follows wall time, as the box's does. */
  public static void startClock() {
    clockAt = WALL.millis();
  }

  /** Brings the app's clock up to wall time, runs what falls due, and lets the top window have focus. */
  public static void catchUp() {
    long now = WALL.millis();
    shadowMainLooper().idleFor(Duration.ofMillis(Math.max(0, now - clockAt)));
    clockAt = now;
    focusTopWindow();
  }

  /**
   * As the window manager does, gives the top window focus when windows come and go, once it is laid
   * out. A new window's views have no size before its first layout, so a view group that prefers its
   * children (AppCompat's dialog button bar, a ScrollView) keeps focus itself; on the box the window's
   * first focusable child has it, so a window gaining focus hands such focus down.
   */
  public static View focusTopWindow() {
    View window = topWindow();
    if (window == null || !window.isLaidOut()) return window;
    for (View each : WindowManagerGlobal.getInstance().getWindowViews()) {
      if (each.hasWindowFocus() != (each == window)) {
        ((ShadowViewRootImpl) Shadow.extract(each.getViewRootImpl())).callWindowFocusChanged(each == window);
        View focused = each.findFocus();
        if (each == window && focused instanceof ViewGroup
            && ((ViewGroup) focused).getDescendantFocusability() == ViewGroup.FOCUS_AFTER_DESCENDANTS) {
          focused.restoreDefaultFocus();
        }
      }
    }
    return window;
  }

  /** A key as the box delivers it: down and up through the focused window's view root, so arrows move focus. */
  public static void press(int keyCode) {
    View window = focusTopWindow();
    shadowMainLooper().idle();
    long now = SystemClock.uptimeMillis();
    window.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
    window.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    shadowMainLooper().idle();
  }

  /** The top shown window that takes keys: a dialog over the activity, or the activity's own; null with none. */
  public static View topWindow() {
    List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
    for (int index = windows.size() - 1; index >= 0; index--) {
      View window = windows.get(index);
      WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
      if (window.isShown() && (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return window;
    }
    return windows.isEmpty() ? null : windows.get(0);
  }

  private static SurfaceView findSurfaceView(View view) {
    if (view instanceof SurfaceView) return (SurfaceView) view;
    if (!(view instanceof ViewGroup)) return null;
    for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
      SurfaceView found = findSurfaceView(((ViewGroup) view).getChildAt(index));
      if (found != null) return found;
    }
    return null;
  }
}
