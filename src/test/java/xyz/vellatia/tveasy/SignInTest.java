/*
 * Signs in through the login dialog the way a viewer would, by typing, moving focus and pressing
 * keys. Along the way it checks the dialog's messages, focus and countdown. Codes are read back
 * from the StandIns log with codeSentTo. One test moves the main looper's clock forward to skip
 * the countdown. Another compares log sizes to show that invalid input never reaches the service.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;

import stubs.StandIns;

/** Sign in by SMS or email code, and switch account. */
public class SignInTest extends HostedAppTest {
  @Test
  public void smsSignInCountsDownChecksTheCodeAndLoadsTheChannels() throws Exception {
    launch();
    waitFor("the login dialog", 10_000, () -> dialog() != null);
    View login = dialog().getWindow().getDecorView();
    // type appends to the focused field, here the account field. DOWN moves focus to the send
    // button and CENTER presses it.
    type("13800138001");
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("the code", 10_000, () -> !codeSentTo("13800138001").isEmpty());
    // After sending, the button counts down from 60 seconds, a message confirms the SMS, and focus
    // moves to the code field.
    waitFor("the countdown", 5_000, () -> text(login, R.id.send_code_button).equals("60 秒"));
    assertEquals("验证码已发送，请检查手机短信", text(login, R.id.auth_error));
    assertTrue(login.findViewById(R.id.verification_code).isFocused());
    // About one second of wall time ticks the count to 59. Idling the main looper for 60 seconds
    // finishes the countdown, and the button offers a resend.
    pass(1_100);
    assertEquals("59 秒", text(login, R.id.send_code_button));
    shadowMainLooper().idleFor(Duration.ofSeconds(60));
    assertEquals("重新获取", text(login, R.id.send_code_button));

    String code = codeSentTo("13800138001");
    // The typed code is chosen to differ from the one sent: 111111 when the sent code is 000000,
    // otherwise 000000.
    type(code.equals("000000") ? "111111" : "000000");
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    // The stand-in answers 401 {"error":"验证码错误"}; the JDK's HttpURLConnection, which stands in for
    // Android's here, drops a 401 body in streaming mode, so only the refusal itself is checked.
    waitFor("the refusal", 10_000, () -> login.findViewById(R.id.auth_submit_button).isEnabled());
    assertTrue(login.isShown());
    ((EditText) login.findViewById(R.id.verification_code)).setText(code);
    login.findViewById(R.id.auth_submit_button).performClick();
    waitFor("the channels", 10_000, () -> text(activity.getWindow().getDecorView(), R.id.channel_count).equals("共 11 个"));
    assertFalse(login.isShown());
    assertEquals("13800138001", text(activity.getWindow().getDecorView(), R.id.account_status));
  }

  @Test
  public void switchingAccountByEmailKeepsEachTabsDraft() throws Exception {
    launch();
    signIn("13800138002");
    press(KeyEvent.KEYCODE_BACK);
    // MENU then CENTER opens the switch-account dialog, and BACK closes it without switching.
    press(KeyEvent.KEYCODE_MENU);
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    Dialog switching = dialog();
    View view = switching.getWindow().getDecorView();
    assertEquals("切换登录账号", text(view, R.id.auth_title));
    press(KeyEvent.KEYCODE_BACK);
    assertFalse("switching account can be cancelled", switching.isShowing());

    press(KeyEvent.KEYCODE_DPAD_CENTER);
    view = dialog().getWindow().getDecorView();
    // Each tab keeps its own draft. The email tab opens empty with its own hint, and moving LEFT
    // and RIGHT brings each typed value back.
    type("13900139000");
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("邮箱地址", ((EditText) view.findViewById(R.id.auth_account)).getHint().toString());
    assertEquals("", text(view, R.id.auth_account));
    type("Viewer@Example.com");
    press(KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals("13900139000", text(view, R.id.auth_account));
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("Viewer@Example.com", text(view, R.id.auth_account));

    // The mixed-case address is lowercased: the code is sent to the lowercase form, and the
    // account status shows it.
    view.findViewById(R.id.send_code_button).performClick();
    waitFor("the mail", 10_000, () -> !codeSentTo("viewer@example.com").isEmpty());
    ((EditText) view.findViewById(R.id.verification_code)).setText(codeSentTo("viewer@example.com"));
    view.findViewById(R.id.auth_submit_button).performClick();
    waitFor("the new account", 10_000,
        () -> text(activity.getWindow().getDecorView(), R.id.account_status).equals("viewer@example.com"));
  }

  @Test
  public void malformedAccountsAndShortCodesAreRefusedWithoutAsking() throws Exception {
    launch();
    waitFor("the login dialog", 10_000, () -> dialog() != null);
    View view = dialog().getWindow().getDecorView();
    int requests = StandIns.log().size();
    EditText account = view.findViewById(R.id.auth_account);
    // A number starting with 12 fails the phone check. A five-digit code fails the six-digit rule,
    // and viewer@example fails the email check.
    account.setText("12800138000");
    view.findViewById(R.id.send_code_button).performClick();
    assertEquals("请输入有效的中国大陆手机号", text(view, R.id.auth_error));
    account.setText("13800138000");
    ((EditText) view.findViewById(R.id.verification_code)).setText("12345");
    view.findViewById(R.id.auth_submit_button).performClick();
    assertEquals("请输入 6 位验证码", text(view, R.id.auth_error));
    view.findViewById(R.id.email_login_tab).performClick();
    account.setText("viewer@example");
    view.findViewById(R.id.send_code_button).performClick();
    assertEquals("请输入有效的邮箱地址", text(view, R.id.auth_error));
    // Half a second of wall time lets any request that had been sent reach the log. The log size
    // is unchanged, so every refusal happened before the service was asked.
    pass(500);
    assertEquals("no request reached the service", requests, StandIns.log().size());
  }
}
