package xyz.vellatia.tveasy.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import xyz.vellatia.tveasy.MainActivity;

/**
 * The start: runs TVeasy as the TV box does, with Robolectric as the box. It starts the stand-ins,
 * then the application and MainActivity (created, started, resumed), keeps the app's clock running
 * with wall time, and reads the remote from standard input, one command a line: up, down, left,
 * right, ok, menu, back, "text WORDS" (typed into the focused field), "wait SECONDS", open (the
 * launcher, once the app has closed), quit. After each it prints the texts the screen shows (the
 * focused view marked with >) and the latest toast.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
  private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
  private ActivityController<MainActivity> controller;
  private boolean resumed;
  private String lastToast;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Thread reader = new Thread(() -> {
      try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = input.readLine()) != null; ) commands.put(line.trim());
      } catch (Exception ignored) {
      }
      commands.add("quit");
    }, "remote");
    reader.setDaemon(true);
    reader.start();

    StandIns.start();
    Application application = RuntimeEnvironment.getApplication();
    Device.prepare();
    Device.installSignedBy(application, "target/stubs/update-key.p12");
    Device.startClock();
    open();
    System.out.println("TVeasy started. Remote: up, down, left, right, ok, menu, back, text WORDS, wait SECONDS, open, quit");
    runFor(2_000);
    show("start");
    while (true) {
      if (controller != null && controller.get().isFinishing()) {
        System.out.println("TVeasy closed.");
        close();
      }
      String command = null;
      while (command == null) {
        command = commands.poll(20, TimeUnit.MILLISECONDS);
        runFor(0);
      }
      if (command.isEmpty()) continue;
      if (command.equals("quit")) break;
      perform(command);
      show(command);
    }
    if (controller != null) close();
    StandIns.stop();
  }

  /**
   * The launcher: creates MainActivity in this process, so its stored data stays, and goes on to
   * start, post-create, resume and show it only while it is not finishing, as the box does.
   */
  private void open() {
    controller = Robolectric.buildActivity(MainActivity.class).create();
    resumed = !controller.get().isFinishing();
    if (!resumed) return;
    controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    Device.attachSurface(controller.get());
  }

  /** A finishing MainActivity is paused and stopped if it got that far, then destroyed. */
  private void close() {
    if (resumed) controller.pause().stop();
    controller.destroy();
    controller = null;
  }

  private void perform(String command) throws Exception {
    String[] parts = command.split(" ", 2);
    if (parts[0].equals("open")) {
      if (controller == null) open();
      runFor(2_000);
      return;
    }
    if (controller == null && !parts[0].equals("wait")) {
      System.out.println("(TVeasy is closed: open or quit)");
      return;
    }
    switch (parts[0]) {
      case "up": press(KeyEvent.KEYCODE_DPAD_UP); break;
      case "down": press(KeyEvent.KEYCODE_DPAD_DOWN); break;
      case "left": press(KeyEvent.KEYCODE_DPAD_LEFT); break;
      case "right": press(KeyEvent.KEYCODE_DPAD_RIGHT); break;
      case "ok": press(KeyEvent.KEYCODE_DPAD_CENTER); break;
      case "menu": press(KeyEvent.KEYCODE_MENU); break;
      case "back": press(KeyEvent.KEYCODE_BACK); break;
      case "text":
        View focused = Device.topWindow().findFocus();
        if (focused instanceof EditText && parts.length > 1) {
          ((EditText) focused).getText().append(parts[1]);
        } else {
          System.out.println("(no text field has focus)");
        }
        break;
      case "wait":
        runFor((long) (Double.parseDouble(parts.length > 1 ? parts[1] : "1") * 1000));
        return;
      default:
        System.out.println("(unknown command: " + command + ")");
        return;
    }
    runFor(1_000);
  }

  private void press(int keyCode) throws InterruptedException {
    Device.press(keyCode);
    runFor(0);
  }

  /** Lets wall time pass for the app: its clock advances with it and what falls due runs. */
  private void runFor(long millis) throws InterruptedException {
    long end = Device.WALL.millis() + millis;
    do {
      Device.catchUp();
      answerSystemScreens();
      if (millis > 0) Thread.sleep(10);
    } while (Device.WALL.millis() < end);
  }

  /** The system's screens the app opens: the user allows unknown apps, and returns from the installer. */
  private void answerSystemScreens() {
    Application application = RuntimeEnvironment.getApplication();
    Intent started = shadowOf(application).getNextStartedActivity();
    if (started == null) return;
    if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
      System.out.println("[device] 安装未知应用：用户已允许 TVeasy");
      shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
    } else {
      System.out.println("[device] 打开 " + started.getAction() + " " + started.getData() + " " + started.getType()
          + "，用户返回");
    }
    controller.pause().resume();
  }

  private void show(String command) {
    System.out.println("== " + command + " ==");
    for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
      if (window.isShown()) printTexts(window);
    }
    String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
    lastToast = toast;
  }

  /** A text view, a clickable row or the focused view is one line; the focused one is marked with >. */
  private static void printTexts(View view) {
    if (!view.isShown()) return;
    if (view.isFocused() || view.isClickable() || view instanceof TextView) {
      StringBuilder line = new StringBuilder();
      appendTexts(view, line);
      if (line.length() > 0 || view.isFocused()) {
        System.out.println((view.isFocused() ? ">" : " ") + (line.length() > 0 ? line : " (" + view.getClass().getSimpleName() + ")"));
      }
    } else if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        printTexts(((ViewGroup) view).getChildAt(index));
      }
    }
  }

  private static void appendTexts(View view, StringBuilder line) {
    if (!view.isShown()) return;
    if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString();
      if (text.isEmpty() && view instanceof EditText) text = "[" + ((TextView) view).getHint() + "]";
      if (!text.isEmpty()) line.append(' ').append(text.replace("\n", " / "));
    } else if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        appendTexts(((ViewGroup) view).getChildAt(index), line);
      }
    }
  }
}
