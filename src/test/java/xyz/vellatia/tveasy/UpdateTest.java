package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;
import xyz.vellatia.tveasy.host.Device;

/** The update offer and its dialog: download, checks and hand-over to the installer. */
public class UpdateTest extends HostedAppTest {
  /**
   * Runs before each test, so the signature checks in every test compare against what
   * Device.installSignedBy sets up from the key store under target/stubs.
   */
  @Before
  public void installReleasedBuild() throws Exception {
    Device.installSignedBy(RuntimeEnvironment.getApplication(), "target/stubs/update-key.p12");
  }

  private static void offer(int minimumVersionCode, String apk, String sha256) throws Exception {
    JSONObject data = data();
    data.getJSONObject("update").put("latestVersionCode", 28).put("minimumVersionCode", minimumVersionCode)
        .put("apk", apk).put("sha256", sha256);
    StandIns.setData(data);
  }

  private AlertDialog updateDialog() throws Exception {
    // Polls for up to 10 seconds until the shown dialog is an AlertDialog, so the cast below
    // cannot fail.
    waitFor("the update dialog", 10_000, () -> dialog() instanceof AlertDialog);
    return (AlertDialog) dialog();
  }

  private String message(AlertDialog dialog) {
    return screen(dialog.findViewById(android.R.id.message));
  }

  private static File[] updates() {
    File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
    // Downloads are looked for in an updates folder under the external cache, or under the
    // internal cache when there is no external one.
    File[] files = new File(cache == null ? RuntimeEnvironment.getApplication().getCacheDir() : cache, "updates").listFiles();
    // A folder that does not exist yet gives an empty array, so the length checks read 0 instead
    // of failing.
    return files == null ? new File[0] : files;
  }

  @Test
  public void anOptionalUpdateWaitsForLaterAndPlaybackGoesOn() throws Exception {
    offer(0, "TVeasy-28.apk", "");
    launch();
    signIn("13800138030");
    press(KeyEvent.KEYCODE_BACK);
    AlertDialog dialog = updateDialog();
    assertTrue(screen(dialog.getWindow().getDecorView()).startsWith("发现新版本\n最新版本：0.5.1-legacy44.7-updater\n\n修复部分频道切换后黑屏的问题。"));
    // The negative button is the way to put an optional update off; the test then expects playback
    // to carry on.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    pass(50);
    assertFalse(dialog.isShowing());
    waitFor("the picture", 20_000, () -> cover().isEmpty());
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals("CCTV-2 财经\n线路 1", cover());
  }

  @Test
  public void aRequiredUpdateDownloadsIsCheckedAndGoesToTheInstaller() throws Exception {
    offer(28, "TVeasy-28.apk", "");
    launch();
    AlertDialog dialog = updateDialog();
    assertTrue(screen(dialog.getWindow().getDecorView()).startsWith("需要更新 TVeasy"));
    // A required update offers no way to decline.
    assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    press(KeyEvent.KEYCODE_BACK);
    assertTrue("a required update cannot be dismissed", dialog.isShowing());
    // Nothing plays behind a required update.
    assertEquals("", cover());

    // Progress text shows only while downloading, so every message seen while polling is kept. The
    // assertion below then passes if the progress line appeared at least once before the
    // permission prompt opened.
    StringBuilder seen = new StringBuilder();
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("the permission prompt", 20_000, () -> {
      seen.append(message(dialog));
      return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    });
    assertTrue(seen.toString(), seen.toString().contains("正在下载更新… "));
    Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // The first activity started is the unknown-sources settings screen for this package, which
    // opens before the install permission is granted.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, prompt.getAction());
    assertEquals("package:xyz.vellatia.tveasy", prompt.getDataString());

    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    // The permission is only granted now, and the install intent is expected right after pause and
    // resume. So the app checks it again on resume and then hands the file to the installer.
    controller.pause().resume();
    Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The package goes to the installer as a content URI of the app's file provider, not as a file
    // path.
    assertTrue(install.getDataString(), install.getDataString().startsWith("content://xyz.vellatia.tveasy.fileprovider/"));
    assertTrue(install.getDataString().endsWith("/TVeasy-28.apk"));
    assertEquals("TVeasy-28.apk", updates()[0].getName());
    assertFalse(dialog.isShowing());

    // The update is still required after the hand-over, so another resume must show a new dialog
    // instance, not the closed one.
    controller.pause().resume();
    waitFor("the update dialog again", 5_000, () -> dialog() != null && dialog() != dialog);
  }

  @Test
  public void aPackageWhoseHashDiffersIsRefusedAndRemoved() throws Exception {
    // This hash is announced as given, so it cannot match the package that is downloaded.
    offer(28, "TVeasy-28.apk", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
    launch();
    AlertDialog dialog = updateDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("the refusal", 20_000, () -> message(dialog).equals("安装包校验失败，请联系管理员\n"));
    Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals("重试", retry.getText().toString());
    assertTrue(retry.isEnabled());
    // The refused download must also be deleted from the updates folder.
    assertEquals(0, updates().length);
  }

  @Test
  public void aPackageSignedWithAnotherKeyIsRefused() throws Exception {
    // This package is built under target/stubs and served through /updates/ like the genuine one,
    // so only its signature tells it apart.
    offer(28, "TVeasy-28-foreign-key.apk", "");
    launch();
    AlertDialog dialog = updateDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("the refusal", 20_000, () -> message(dialog).equals("更新包签名与当前兼容版不一致\n"));
    // No permission prompt and no installer are started for a refused package.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void checkingForUpdatesShowsANewerVersion() throws Exception {
    launch();
    signIn("13800138031");
    press(KeyEvent.KEYCODE_BACK);
    // The offer is put in the data only after launch and sign-in, so the dialog below can only
    // come from the check started by update_setting.
    offer(0, "TVeasy-28.apk", "");
    press(KeyEvent.KEYCODE_MENU);
    activity.findViewById(R.id.update_setting).performClick();
    AlertDialog dialog = updateDialog();
    assertTrue(screen(dialog.getWindow().getDecorView()).startsWith("发现新版本"));
    // The positive button has focus, so a centre press installs.
    assertTrue("OK installs", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isFocused());
    // Opening the update dialog hides the settings panel.
    assertFalse(activity.findViewById(R.id.settings_panel).isShown());
  }
}
