/*
 * Exercises playback by steering channels with the remote and reading the loading cover, the
 * toasts, the request log and the reports TvService records. Channels run in list order across
 * both groups, eleven in the default data, and UP and DOWN wrap at the ends, so each step count
 * below indexes into that order. Report counts are taken before an action, so startedChannels
 * compares only what followed it. Three tests edit the data before launch to add a channel without
 * sources or one whose first line stalls.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.TvService;

/** Watching, changing channel and line, fallback, resolved sources and reports. */
public class PlaybackTest extends HostedAppTest {
  private void startWatching(String phone) throws Exception {
    launch();
    signIn(phone);
    press(KeyEvent.KEYCODE_BACK);
  }

  private void step(int keyCode, int times) throws Exception {
    for (int time = 0; time < times; time++) press(keyCode);
  }

  /**
   * The picture counts as shown once the loading cover is hidden, because cover returns "" then.
   */
  private void waitForPicture() throws Exception {
    waitFor("the picture", 20_000, () -> cover().isEmpty());
  }

  /**
   * Matching is by prefix, so a logged request may carry more headers after the ones a test
   * checks.
   */
  private static boolean logged(String line) {
    return StandIns.log().stream().anyMatch(entry -> entry.startsWith(line));
  }

  @Test
  public void hlsFlvAndRefererLinesPlayWithTheirHeaders() throws Exception {
    startWatching("13800138020");
    assertEquals("CCTV-1 综合\n线路 1", cover());
    waitForPicture();
    // The first channel's first line is requested with the app's own user agent and with its query
    // intact.
    assertTrue(logged("GET https://tv-service.example/live/cctv1.m3u8?token=a1 User-Agent=TVeasy-Android/0.5.0-legacy44.6-updater"));

    // Five DOWNs from the first channel reach the sixth in list order, the second channel of the
    // second group. The next DOWN plays a line that also sends a Referer, and the one after it
    // plays an FLV line.
    step(KeyEvent.KEYCODE_DPAD_DOWN, 5);
    assertEquals("内蒙古卫视\n线路 1", cover());
    waitForPicture();
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    waitForPicture();
    assertTrue(logged("GET https://media.hndyjyfw.gov.cn/live/hngg.m3u8 User-Agent=TVeasy-Android/0.5.0-legacy44.6-updater"
        + " Referer=https://www.hndyjyfw.gov.cn/livePlay.html?u=1"));
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals("FLV 测试台\n线路 1", cover());
    waitForPicture();
    // The log must hold no entry starting with "refused" for any of these lines.
    assertFalse(logged("refused"));
  }

  @Test
  public void upAndDownWrapTheReverseSettingSwapsThemAndTheLastChannelPlaysNextTime() throws Exception {
    startWatching("13800138021");
    // UP from the first channel wraps to the last. Two DOWNs then wrap through the first channel
    // to the second.
    press(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals("咪咕下线频道\n线路 1", cover());
    step(KeyEvent.KEYCODE_DPAD_DOWN, 2);
    assertEquals("CCTV-2 财经\n线路 1", cover());
    // With the keys reversed, UP moves to the next channel, so from the second channel it reaches
    // the third, channel 103.
    activity.findViewById(R.id.reverse_channel_keys_setting).performClick();
    assertEquals("已反转上下键：按上切换到下一个频道", toast());
    press(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals("CCTV-13 新闻\n线路 1", cover());
    closeApp();

    // After closeApp, the next launch first starts channel 103 on source 1031, the channel last
    // watched.
    int reports = TvService.reports().size();
    launch();
    waitFor("the last channel", 10_000, () -> startedChannels(reports).startsWith("103/1031"));
  }

  @Test
  public void leftAndRightSwitchLinesAndTheChosenLineIsTriedFirst() throws Exception {
    startWatching("13800138022");
    // RIGHT switches the current channel to its second line and announces it with a toast. The
    // panel then lists the channel with that line.
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("正在切换到线路 2", toast());
    assertEquals("CCTV-1 综合\n线路 2", cover());
    waitForPicture();
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(screen(activity.findViewById(R.id.channel_list)).startsWith("CCTV-1 综合\n线路 2\n"));
    press(KeyEvent.KEYCODE_BACK);

    // Leaving with DOWN and returning with UP tries the chosen second line first, reported as
    // 101/1012.
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    int reports = TvService.reports().size();
    press(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals("CCTV-1 综合\n线路 2", cover());
    waitFor("the report", 5_000, () -> startedChannels(reports).equals("101/1012"));
  }

  @Test
  public void failedLinesAreRetriedOrSkippedAndReported() throws Exception {
    startWatching("13800138023");
    int reports = TvService.reports().size();
    step(KeyEvent.KEYCODE_DPAD_DOWN, 2);
    waitForPicture();
    assertTrue(ShadowToast.showedToast("线路 1 播放失败，自动切换到线路 2"));
    assertFalse(ShadowToast.showedToast("线路 1 播放异常，正在重试"));
    assertTrue(startedChannels(reports).endsWith("102/1021 103/1031 103/1032"));
    boolean failureReported = false;
    for (JSONObject report : TvService.reports()) {
      failureReported |= report.optLong("sourceId") == 1031 && report.optString("status").equals("failed")
          && report.optString("errorCode").equals("ERROR_CODE_IO_BAD_HTTP_STATUS");
    }
    assertTrue(failureReported);

    // The next channel, 104, starts its first line twice before its second: once normally and once
    // for the retry the toast announces.
    int dropped = TvService.reports().size();
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    waitFor("the retry", 20_000, () -> ShadowToast.showedToast("线路 1 播放异常，正在重试"));
    waitForPicture();
    assertEquals("104/1041 104/1041 104/1042", startedChannels(dropped));

    // Six more DOWNs from the fourth channel reach the tenth, which fails, is reported, and
    // playback moves on to the last channel with a toast.
    step(KeyEvent.KEYCODE_DPAD_DOWN, 6);
    assertEquals("停播频道\n线路 1", cover());
    waitFor("the next channel", 20_000, () -> ShadowToast.showedToast("播放失败，已上报，自动切换到咪咕下线频道"));
  }

  @Test
  public void aChannelWithoutSourcesFailsOnlyWhileItIsCurrent() throws Exception {
    JSONObject data = data();
    // JSONArray.put at index 6 places a channel with no sources as the seventh channel of the
    // second group. That is the last channel in list order, the one UP from the first channel
    // reaches.
    data.getJSONArray("groups").getJSONObject(1).getJSONArray("channels").put(6, new JSONObject()
        .put("id", 207).put("name", "无源频道").put("type", "hls")
        .put("sources", new JSONArray()).put("sourceIds", new JSONArray()));
    StandIns.setData(data);
    int reports = TvService.reports().size();
    startWatching("13800138026");
    // UP and then an immediate DOWN visit the sourceless channel and return to 101. After the
    // pause there must be no failure toast moving on to CCTV-2, and only CCTV-1's two starts are
    // reported.
    press(KeyEvent.KEYCODE_DPAD_UP);
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    pass(1_500);
    assertFalse(ShadowToast.showedToast("播放失败，已上报，自动切换到CCTV-2 财经"));
    assertEquals("101/1011 101/1011", startedChannels(reports));

    // Staying on the sourceless channel this time makes it fail, and playback wraps on to the
    // first channel.
    press(KeyEvent.KEYCODE_DPAD_UP);
    waitFor("the next channel", 5_000, () -> ShadowToast.showedToast("播放失败，已上报，自动切换到CCTV-1 综合"));
  }

  @Test
  public void miguAndTianjinSourcesPlayThroughTheirResolversAndAFailedResolveFallsBack() throws Exception {
    startWatching("13800138024");
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals("CCTV-2 财经\n线路 1", cover());
    waitForPicture();
    assertTrue(logged("GET https://webapi.miguvideo.com/api/playurl?programId=608807420"));
    assertTrue(logged("GET https://tv-service.example/live/migu-cctv2.m3u8"));

    step(KeyEvent.KEYCODE_DPAD_DOWN, 3);
    assertEquals("天津卫视\n线路 1", cover());
    waitForPicture();
    assertTrue(logged("GET https://live.tjtv.tv/live/tjws.m3u8 User-Agent=TJTVPlayer/1.0 (Linux; Android 4.4)"));

    // Five UPs from the fifth channel wrap to the last. Its resolve fails and playback moves to
    // the first channel, after which the picture must show and the activity must stay open.
    step(KeyEvent.KEYCODE_DPAD_UP, 5);
    assertEquals("咪咕下线频道\n线路 1", cover());
    waitFor("the next channel", 20_000, () -> ShadowToast.showedToast("播放失败，已上报，自动切换到CCTV-1 综合"));
    waitFor("the picture", 20_000, () -> cover().isEmpty() && !activity.isFinishing());
  }

  @Test
  public void aStalledLineReportsStalledThenTimesOutAndTheNextLinePlays() throws Exception {
    JSONObject data = data();
    // Channel 0 of the first group becomes channel 100. Its first line is under a stall path and
    // its second is a normal line.
    data.getJSONArray("groups").getJSONObject(0).getJSONArray("channels").put(0, new JSONObject()
        .put("id", 100).put("name", "卡住的频道").put("type", "hls")
        .put("sources", new JSONArray().put("https://tv-service.example/stall/cctv1.m3u8")
            .put("https://tv-service.example/live/cctv1.m3u8"))
        .put("sourceIds", new JSONArray().put(1001).put(1002)));
    StandIns.setData(data);
    int reports = TvService.reports().size();
    startWatching("13800138025");
    waitFor("the second line", 30_000, () -> startedChannels(reports).equals("100/1001 100/1002"));
    waitForPicture();
    StringBuilder firstLine = new StringBuilder();
    for (JSONObject report : TvService.reports().subList(reports, TvService.reports().size())) {
      if (report.optLong("sourceId") == 1001) {
        firstLine.append(report.optString("status")).append(' ').append(report.optString("errorCode")).append(';');
      }
    }
    // The first line's reports run in order: starting with no code, stalled with no code, then
    // failed with buffer_timeout.
    assertEquals("starting ;stalled ;failed buffer_timeout;", firstLine.toString());
  }
}
