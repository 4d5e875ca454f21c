/*
 * Drives MainActivity through remote keys and clicks against the StandIns data and checks what the
 * screen shows. Each test launches through HostedAppTest and most sign in with a phone number,
 * then press BACK before steering the channel panel, the settings menu or the update check. Some
 * tests change the StandIns data before launch or mid-run. Others call closeApp and launch again
 * to prove that a chosen aspect mode or the guide's first-run state survives a restart.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.StandIns;

/** The channel panel, picture aspect, reload, the first-run guide, update check. */
public class ChannelsTest extends HostedAppTest {
  @Test
  public void theChannelPanelListsGroupsAndChannelsAndAPickPlays() throws Exception {
    launch();
    signIn("13800138010");
    press(KeyEvent.KEYCODE_BACK);
    View screen = activity.getWindow().getDecorView();
    // CENTER during playback opens the channel panel. The count and group labels show the default
    // data holds 11 channels in two groups.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(activity.findViewById(R.id.channel_panel).isShown());
    assertEquals("共 11 个", text(screen, R.id.channel_count));
    assertTrue(screen(activity.findViewById(R.id.group_list)).startsWith("央视\n地方"));
    // Each channel row shows its name and then its current line, so the first group's four
    // channels give eight lines of text.
    assertEquals("CCTV-1 综合\n线路 1\nCCTV-2 财经\n线路 1\nCCTV-13 新闻\n线路 1\nCCTV-5 体育\n线路 1\n",
        screen(activity.findViewById(R.id.channel_list)));
    assertTrue(activity.findViewById(R.id.channel_list).hasFocus());

    // LEFT moves focus from the channel list to the group list. DOWN then CENTER picks the second
    // group, whose channels replace the first group's in the list.
    press(KeyEvent.KEYCODE_DPAD_LEFT);
    assertTrue(activity.findViewById(R.id.group_list).hasFocus());
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(screen(activity.findViewById(R.id.channel_list)).startsWith("天津卫视\n线路 1\n内蒙古卫视"));
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    // The report count is taken before the pick, so startedChannels sees only the reports this
    // pick causes.
    int reports = stubs.TvService.reports().size();
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse(activity.findViewById(R.id.channel_panel).isShown());
    // Picking a channel closes the panel and shows the loading cover with its name and line. The
    // second channel of the second group reports as channel 202 on source 2021, which
    // startedChannels writes as 202/2021.
    assertEquals("内蒙古卫视\n线路 1", cover());
    waitFor("the report", 5_000, () -> startedChannels(reports).equals("202/2021"));

    // BACK closes a panel that CENTER opened. The left touch zone opens the panel by touch, and a
    // click on the scrim closes it.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    press(KeyEvent.KEYCODE_BACK);
    assertFalse(activity.findViewById(R.id.channel_panel).isShown());
    activity.findViewById(R.id.left_touch_zone).performClick();
    assertTrue(activity.findViewById(R.id.channel_panel).isShown());
    activity.findViewById(R.id.panel_scrim).performClick();
    assertFalse(activity.findViewById(R.id.channel_panel).isShown());
  }

  @Test
  public void reloadingAnEmptyListShowsTheEmptyText() throws Exception {
    launch();
    signIn("13800138011");
    press(KeyEvent.KEYCODE_BACK);
    // The emptied group list takes effect only through the reload setting. The wait ends when the
    // count label reads zero.
    StandIns.setData(data().put("groups", new JSONArray()));
    press(KeyEvent.KEYCODE_MENU);
    activity.findViewById(R.id.reload_setting).performClick();
    waitFor("the reload", 10_000, () -> text(activity.getWindow().getDecorView(), R.id.channel_count).equals("共 0 个"));
    // With no channels, the opened panel shows the empty text instead of the list.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(activity.findViewById(R.id.empty_text).isShown());
    assertFalse(activity.findViewById(R.id.channel_list).isShown());
  }

  @Test
  public void theAspectSettingCyclesIsSavedAndApplied() throws Exception {
    launch();
    View setting = activity.findViewById(R.id.resize_mode_setting);
    String labels = text(activity.getWindow().getDecorView(), R.id.resize_mode_setting);
    // Four clicks walk a cycle of four modes and return to the first, so the label string ends up
    // holding five labels.
    for (int click = 0; click < 4; click++) {
      setting.performClick();
      labels += " " + text(activity.getWindow().getDecorView(), R.id.resize_mode_setting);
    }
    assertEquals("画面比例：自适应 画面比例：统一 16:9 画面比例：铺满屏幕 画面比例：强制 4:3 画面比例：自适应", labels);
    // Two more clicks move from the first mode past 16:9 to fill. After closeApp and a new launch,
    // both the label and the PlayerView's resize mode read fill, so the choice was saved.
    setting.performClick();
    setting.performClick();
    closeApp();

    launch();
    assertEquals("画面比例：铺满屏幕", text(activity.getWindow().getDecorView(), R.id.resize_mode_setting));
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL,
        ((PlayerView) activity.findViewById(R.id.player_view)).getResizeMode());
  }

  @Test
  public void theGuideShowsOnceSwallowsKeysAndThenTheWaitingUpdateShows() throws Exception {
    // Setting latestVersionCode to 28 gives the update data a version the app treats as new, as
    // the dialog shown later confirms.
    StandIns.setData(data().put("update", data().getJSONObject("update").put("latestVersionCode", 28)));
    launch();
    signIn("13800138012");
    assertTrue(activity.findViewById(R.id.onboarding_overlay).isShown());
    assertEquals("用遥控器轻松换台", text(activity.getWindow().getDecorView(), R.id.onboarding_title));
    // While the first-run guide shows, no dialog is up yet. DOWN is swallowed and must not change
    // the channel.
    assertEquals(null, dialog());
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    assertFalse("keys wait for the guide", cover().startsWith("CCTV-2"));
    // CENTER dismisses the guide, and only then does the waiting update dialog appear.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse(activity.findViewById(R.id.onboarding_overlay).isShown());
    Dialog update = dialog();
    assertTrue(screen(update.getWindow().getDecorView()).contains("发现新版本"));
    update.dismiss();
    closeApp();

    // On the second launch the channels load and the guide stays hidden, so it shows only on the
    // first run.
    launch();
    waitFor("the channels", 10_000, () -> text(activity.getWindow().getDecorView(), R.id.channel_count).equals("共 11 个"));
    assertFalse(activity.findViewById(R.id.onboarding_overlay).isShown());
  }

  @Test
  public void checkingForUpdatesSaysUpToDateOrThatItFailed() throws Exception {
    launch();
    signIn("13800138013");
    press(KeyEvent.KEYCODE_BACK);
    press(KeyEvent.KEYCODE_MENU);
    View check = activity.findViewById(R.id.update_setting);
    // While the check runs, the setting shows a busy label and is disabled. When no newer version
    // exists, the toast names the app's current version.
    check.performClick();
    assertEquals("正在检查更新…", text(activity.getWindow().getDecorView(), R.id.update_setting));
    assertFalse(check.isEnabled());
    waitFor("the answer", 10_000, () -> toast().equals("当前已是最新版本 0.5.0-legacy44.6-updater"));
    assertEquals("检查更新", text(activity.getWindow().getDecorView(), R.id.update_setting));

    // After StandIns is stopped, the next check fails. It must show the failure toast and enable
    // the setting again.
    StandIns.stop();
    check.performClick();
    waitFor("the failure", 10_000, () -> toast().equals("检查更新失败，请稍后重试"));
    assertTrue(check.isEnabled());
  }
}
