package xyz.vellatia.tveasy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Records how far start-up got, so a failure on an old device can be told apart by its stage. The
 * stage is written with commit(), so it is on disk even when the process dies right after.
 */
public final class LegacyDiagnosticApplication extends Application {
  private static final String PREFS = "tveasy_diagnostics";
  private static final String KEY_STAGE = "last_stage";
  private static final String KEY_ERROR = "last_error";

  @Override
  public void onCreate() {
    super.onCreate();
    stage(this, "Application.onCreate");
  }

  static void stage(Context context, String stage) {
    preferences(context).edit().putString(KEY_STAGE, stage).commit();
  }

  /** Records the error with the last stage reached and shows both; the caller finishes right after. */
  static void recordAndShow(Activity activity, Throwable error) {
    String stage = preferences(activity).getString(KEY_STAGE, "");
    String message = stage + "：" + error;
    preferences(activity).edit().putString(KEY_ERROR, message).commit();
    // The toast belongs to the application, so it stays on screen after the activity finishes.
    Toast.makeText(activity.getApplicationContext(), "TVeasy 启动失败（" + message + "）", Toast.LENGTH_LONG).show();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
