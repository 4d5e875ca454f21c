package xyz.vellatia.tveasy;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.TvService;
import xyz.vellatia.tveasy.host.Device;

/** MainActivity started as ./start starts it, against the stand-ins, with the app's clock on wall time. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedAppTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void startStandIns() throws Exception {
    StandIns.setData(StandIns.loadData());
    StandIns.start();
    Device.prepare();
  }

  @After
  public void closeApp() {
    if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
  }

  MainActivity launch() {
    Device.startClock();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    Device.attachSurface(activity);
    return activity;
  }

  /** Lets wall time pass for the app until done holds, failing after maxMillis. */
  void waitFor(String what, long maxMillis, BooleanSupplier done) throws InterruptedException {
    long end = Device.WALL.millis() + maxMillis;
    while (true) {
      Device.catchUp();
      if (done.getAsBoolean()) return;
      assertTrue("timed out waiting for " + what + "; the screen shows:\n" + screen(Device.topWindow()) + toast(), Device.WALL.millis() < end);
      Thread.sleep(5);
    }
  }

  void pass(long millis) throws InterruptedException {
    long end = Device.WALL.millis() + millis;
    waitFor("time", millis + 5_000, () -> Device.WALL.millis() >= end);
  }

  void press(int keyCode) throws InterruptedException {
    Device.press(keyCode);
    pass(50);
  }

  /** Types into the focused field of the top window, as the remote's keyboard does. */
  static void type(String text) {
    ((EditText) Device.topWindow().findFocus()).getText().append(text);
  }

  static JSONObject data() throws Exception {
    return StandIns.loadData();
  }

  Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  static String toast() {
    return String.valueOf(ShadowToast.getTextOfLatestToast());
  }

  static String codeSentTo(String account) {
    List<String> log = StandIns.log();
    for (int index = log.size() - 1; index >= 0; index--) {
      if (log.get(index).contains(" to " + account + ": ")) return log.get(index).replaceAll(".*验证码 ", "");
    }
    return "";
  }

  /** Signs in through the login dialog with an SMS code and waits for the channels. */
  void signIn(String phone) throws Exception {
    waitFor("the login dialog", 10_000, () -> dialog() != null && dialog().findViewById(R.id.auth_account) != null);
    Dialog login = dialog();
    ((EditText) login.findViewById(R.id.auth_account)).setText(phone);
    login.findViewById(R.id.send_code_button).performClick();
    waitFor("the code", 10_000, () -> !codeSentTo(phone).isEmpty());
    ((EditText) login.findViewById(R.id.verification_code)).setText(codeSentTo(phone));
    login.findViewById(R.id.auth_submit_button).performClick();
    waitFor("the channels", 10_000, () -> !login.isShowing() && text(activity.getWindow().getDecorView(), R.id.channel_count).startsWith("共"));
  }

  /** The channel ids of the "starting" reports the stand-in recorded since index from. */
  static String startedChannels(int from) {
    StringBuilder ids = new StringBuilder();
    List<JSONObject> reports = TvService.reports();
    for (int index = from; index < reports.size(); index++) {
      if (reports.get(index).optString("status").equals("starting")) {
        ids.append(ids.length() == 0 ? "" : " ").append(reports.get(index).optLong("channelId"))
            .append('/').append(reports.get(index).optLong("sourceId"));
      }
    }
    return ids.toString();
  }

  /** The loading cover's text while it covers the player, else "". */
  String cover() {
    TextView text = activity.findViewById(R.id.playback_loading_text);
    return text.isShown() ? text.getText().toString() : "";
  }

  /** All shown texts under root, one a line, for finding a text and for failure messages. */
  static String screen(View root) {
    if (!root.isShown()) return "";
    StringBuilder texts = new StringBuilder();
    if (root instanceof TextView) texts.append(((TextView) root).getText()).append('\n');
    if (root instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
        texts.append(screen(((ViewGroup) root).getChildAt(index)));
      }
    }
    return texts.toString();
  }
}
