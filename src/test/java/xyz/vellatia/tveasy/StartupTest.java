package xyz.vellatia.tveasy;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

/** Start and connect, and start-up diagnostics. */
public class StartupTest extends HostedAppTest {
  @Test
  public void withoutServiceTheErrorDialogRetriesThenTheLoginAndANoticeShow() throws Exception {
    JSONObject data = data();
    data.put("notice", new JSONObject().put("title", "维护通知").put("message", "今晚 2 点维护"));
    StandIns.setData(data);
    // The data is set before stopping: StandIns.start only loads the data file when none is set,
    // so the later restart still serves this notice.
    StandIns.stop();
    launch();
    waitFor("the error dialog", 10_000, () -> dialog() != null);
    assertThat(screen(dialog().getWindow().getDecorView()), containsString("暂时无法连接"));
    assertEquals("连接失败", text(activity.getWindow().getDecorView(), R.id.loading_text));

    StandIns.start();
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("the login dialog", 10_000, () -> dialog() != null && dialog().findViewById(R.id.auth_title) != null);
    assertEquals("登录 TVeasy", text(dialog().getWindow().getDecorView(), R.id.auth_title));
    press(KeyEvent.KEYCODE_BACK);
    // Back has just been pressed, so a dialog still being there shows the login is required.
    assertTrue("a required login cannot be dismissed", dialog() != null);

    signIn("13800138000");
    waitFor("the notice", 5_000, () -> dialog() != null && screen(dialog().getWindow().getDecorView()).contains("今晚 2 点维护"));
    assertThat(screen(dialog().getWindow().getDecorView()), containsString("维护通知"));
  }

  @Test
  public void aStartupFailureIsRecordedWithItsStageShownAndTheScreenCloses() {
    // A theme the AppCompat layout cannot use makes setContentView fail.
    Context context = RuntimeEnvironment.getApplication();
    for (ActivityInfo info : shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).activities) {
      // Every activity of the package gets the platform Material theme before the activity is
      // built, so nothing else in the app has to change for the failure to happen.
      info.theme = android.R.style.Theme_Material;
    }
    controller = Robolectric.buildActivity(MainActivity.class).create();
    activity = controller.get();
    // The failure is handled inside create: the activity finishes instead of the test seeing an
    // exception.
    assertTrue(activity.isFinishing());
    assertThat(toast(), containsString("MainActivity:setContentView"));
    assertThat(activity.getSharedPreferences("tveasy_diagnostics", 0).getString("last_error", ""),
        containsString("MainActivity:setContentView"));
    controller.destroy();
  }
}
