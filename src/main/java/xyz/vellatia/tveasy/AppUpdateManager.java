/*
 * Shows an app-update dialog, downloads the package over HTTPS on one background thread, verifies
 * it and hands it to the system installer. show stores the update and tells the listener whether
 * the screen must block. The dialog's update button calls download, which streams to a .part file
 * while hashing, checks size, SHA-256, package name, version code and signatures, renames the file
 * and posts installDownloadedApk to the main thread. On API 26 and later without install
 * permission, the permission settings screen is opened and onResume continues the install once the
 * permission is granted. After the installer opens for a required update, onResume shows the
 * dialog again.
 */
package xyz.vellatia.tveasy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppUpdateManager {
  /**
   * Receives the update's required flag when a dialog is shown, and false when an optional dialog
   * is dismissed.
   */
  interface BlockingListener {
    void onBlockingChanged(boolean blocking);
  }

  /**
   * 100 MiB is 104,857,600 bytes. The limit is checked against the declared length and again
   * against the bytes actually read.
   */
  private static final long MAX_APK_BYTES = 100L * 1024 * 1024;

  private final AppCompatActivity activity;
  private final BlockingListener listener;
  /**
   * A single thread runs download jobs one at a time, off the main thread.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private AlertDialog dialog;
  /**
   * The last update passed to show. It is reused by download, by retries from showError and by the
   * reshow in onResume.
   */
  private Models.AppUpdate currentUpdate;
  private File downloadedApk;
  /**
   * Set when the install-permission settings screen is opened, and cleared by onResume once the
   * permission is present.
   */
  private boolean waitingForInstallPermission;
  private boolean installerOpened;

  AppUpdateManager(AppCompatActivity activity, BlockingListener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  void show(Models.AppUpdate update) {
    // Ignores a null or unavailable update and a finishing activity, which cannot host a dialog.
    if (update == null || !update.available || activity.isFinishing()) return;
    currentUpdate = update;
    listener.onBlockingChanged(update.required);

    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    String title = update.required ? "需要更新 TVeasy" : "发现新版本";
    StringBuilder message = new StringBuilder();
    if (!update.latestVersionName.isEmpty()) {
      message.append("最新版本：").append(update.latestVersionName).append("\n\n");
    }
    if (!update.releaseNotes.trim().isEmpty()) {
      message.append(update.releaseNotes.trim());
    } else {
      message.append("建议更新到最新版本，以获得更稳定的播放体验。");
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message.toString())
        .setCancelable(!update.required)
        .setPositiveButton("立即更新", null);
    if (!update.required) builder.setNegativeButton("稍后", null);
    dialog = builder.create();
    dialog.setCanceledOnTouchOutside(!update.required);
    // The click handler is attached after showing instead of through the builder, so pressing the
    // button runs download without closing the dialog.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> download()));
    // A dialog replaced by a newer one leaves the blocking state to the newer one.
    dialog.setOnDismissListener(dismissed -> {
      // Dismissing a required dialog never clears the blocking state here.
      if (!update.required && dismissed == dialog) listener.onBlockingChanged(false);
    });
    dialog.show();
    // Gives the update button initial focus for key navigation.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
  }

  void onResume() {
    if (waitingForInstallPermission) {
      // Below API 26 no per-app install permission exists. If the permission is still missing, the
      // flag stays set and the install waits for the next resume.
      if (Build.VERSION.SDK_INT < 26 || Api26Install.canRequestPackageInstalls(activity)) {
        waitingForInstallPermission = false;
        installDownloadedApk();
      }
      return;
    }
    if (installerOpened && currentUpdate != null && currentUpdate.required) {
      installerOpened = false;
      // Returning from the installer while a required update is still current reopens the blocking
      // dialog after 250 ms.
      mainHandler.postDelayed(() -> show(currentUpdate), 250);
    }
  }

  void shutdown() {
    // shutdownNow interrupts a running download, and clearing the handler drops pending progress,
    // error and install posts.
    executor.shutdownNow();
    mainHandler.removeCallbacksAndMessages(null);
  }

  private void download() {
    Models.AppUpdate update = currentUpdate;
    // Rejects a non-HTTPS address or a hash that is not exactly 64 hex characters, in either case.
    // For example, a 63-character hash shows the error instead of downloading.
    if (update == null || !update.apkUrl.startsWith("https://") || !update.sha256.matches("(?i)^[a-f0-9]{64}$")) {
      showError("更新配置不完整，请稍后重试");
      return;
    }
    // The buttons stay disabled during the download; showError enables them again.
    if (dialog != null) {
      dialog.setMessage("正在下载更新…");
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      if (!update.required && dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
      }
    }

    executor.execute(() -> {
      HttpURLConnection connection = null;
      File part = null;
      try {
        File directory = activity.getExternalCacheDir();
        if (directory == null) directory = activity.getCacheDir();
        directory = new File(directory, "updates");
        if (!directory.exists() && !directory.mkdirs()) {
          throw new IllegalStateException("无法创建更新目录");
        }
        // Files are named by version code. Code 28 downloads to TVeasy-28.apk.part, which is
        // renamed to TVeasy-28.apk. Any leftover .part file is removed first.
        part = new File(directory, "TVeasy-" + update.latestVersionCode + ".apk.part");
        downloadedApk = new File(directory, "TVeasy-" + update.latestVersionCode + ".apk");
        if (part.exists() && !part.delete()) {
          throw new IllegalStateException("无法清理旧的下载文件");
        }

        connection = (HttpURLConnection) new URL(update.apkUrl).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream");
        connection.setRequestProperty("User-Agent", "TVeasy-Android/0.5.0-legacy44.6-updater");
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) throw new IllegalStateException("下载服务返回 " + code);
        // After redirects are followed, the final address must still use HTTPS.
        if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
          throw new IllegalStateException("下载地址重定向到了非 HTTPS 地址");
        }
        // getContentLengthLong exists only from API 24, so the call sits in a helper class. Both
        // variants return -1 when the length is unknown.
        long expectedBytes = Build.VERSION.SDK_INT >= 24
            ? Api24Connection.contentLengthLong(connection)
            : connection.getContentLength();
        // An unknown length (-1) passes this check, and the limit inside the read loop still
        // applies.
        if (expectedBytes > MAX_APK_BYTES) throw new IllegalStateException("安装包超过 100MB");

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32 * 1024];
        long downloadedBytes = 0;
        int lastProgress = -1;
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             FileOutputStream output = new FileOutputStream(part)) {
          int read;
          while ((read = input.read(buffer)) != -1) {
            downloadedBytes += read;
            // The limit is checked before the chunk is written, so a chunk crossing it is never
            // stored.
            if (downloadedBytes > MAX_APK_BYTES) {
              throw new IllegalStateException("安装包超过 100MB");
            }
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            if (expectedBytes > 0) {
              // Percent from bytes read. For example, 3 MB of 10 MB gives 30. Because lastProgress
              // starts at -1, the first post happens at 4 percent, then in steps of at least 5.
              int progress = (int) Math.min(100, downloadedBytes * 100 / expectedBytes);
              if (progress >= lastProgress + 5) {
                lastProgress = progress;
                mainHandler.post(() -> updateProgress(progress));
              }
            }
          }
          // Forces the written bytes to storage before the file is checked and renamed.
          output.getFD().sync();
        }
        if (downloadedBytes == 0) throw new IllegalStateException("下载内容为空");
        String actualHash = hex(digest.digest());
        // hex produces lowercase digits, and the server hash may use either case.
        if (!actualHash.equalsIgnoreCase(update.sha256)) {
          throw new IllegalStateException("安装包校验失败，请联系管理员");
        }
        // Checks run on the .part file, so a failed file is deleted by the catch block and never
        // reaches the final name.
        validateDownloadedApk(part, update);
        if (downloadedApk.exists() && !downloadedApk.delete()) {
          throw new IllegalStateException("无法替换旧安装包");
        }
        if (!part.renameTo(downloadedApk)) throw new IllegalStateException("无法保存安装包");
        mainHandler.post(this::installDownloadedApk);
      } catch (Exception error) {
        // The exception's message is shown when present, otherwise a generic failure text.
        if (part != null && part.exists()) part.delete();
        String message = error.getMessage();
        mainHandler.post(() -> showError(message == null ? "更新下载失败" : message));
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }

  /**
   * The archive must parse, carry this app's package name, have exactly the server's
   * latestVersionCode, and be above 27, the version code that start reports. Its signature array
   * must equal the installed one element by element, in the same order.
   */
  private void validateDownloadedApk(File file, Models.AppUpdate update) throws Exception {
    PackageManager packageManager = activity.getPackageManager();
    PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    if (archiveInfo == null) throw new IllegalStateException("下载内容不是有效安装包");
    if (!activity.getPackageName().equals(archiveInfo.packageName)) {
      throw new IllegalStateException("更新包不是 Android 4.4 兼容版");
    }
    if (archiveInfo.versionCode != update.latestVersionCode
        || archiveInfo.versionCode <= 27) {
      throw new IllegalStateException("更新包版本与服务器配置不一致");
    }

    PackageInfo installedInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    Signature[] installedSignatures = installedInfo.signatures;
    Signature[] archiveSignatures = archiveInfo.signatures;
    if (installedSignatures == null || archiveSignatures == null
        || installedSignatures.length != archiveSignatures.length
        || !Arrays.equals(installedSignatures, archiveSignatures)) {
      throw new IllegalStateException("更新包签名与当前兼容版不一致");
    }
  }

  private void updateProgress(int progress) {
    if (dialog == null || !dialog.isShowing()) return;
    // %% prints a literal percent sign, so 45 shows as "45%".
    dialog.setMessage(String.format(Locale.CHINA, "正在下载更新… %d%%", progress));
  }

  /**
   * With a visible dialog, this switches it to a retry state. Otherwise it shows a toast and
   * reopens the dialog, which also reports the blocking state again.
   */
  private void showError(String message) {
    if (dialog != null && dialog.isShowing()) {
      dialog.setMessage(message);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("重试");
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
      if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
      }
      return;
    }
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    if (currentUpdate != null) show(currentUpdate);
  }

  private void installDownloadedApk() {
    if (downloadedApk == null || !downloadedApk.isFile()) {
      showError("安装包不存在，请重新下载");
      return;
    }
    // Opens the per-app unknown-sources settings and returns. onResume calls back here once the
    // permission is granted.
    if (Build.VERSION.SDK_INT >= 26 && !Api26Install.canRequestPackageInstalls(activity)) {
      waitingForInstallPermission = true;
      try {
        Intent settings = Api26Install.unknownSourcesIntent(activity);
        activity.startActivity(settings);
        Toast.makeText(activity, "请允许 TVeasy 安装未知应用，然后返回", Toast.LENGTH_LONG).show();
      } catch (ActivityNotFoundException error) {
        showError("无法打开安装权限设置");
      }
      return;
    }
    try {
      // The content URI uses the authority <package>.fileprovider. The read-grant flag lets the
      // installer open the file.
      Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", downloadedApk);
      Intent install = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Set before dismissing and launching so onResume can reshow a required update. It is reset
      // if the launch fails.
      installerOpened = true;
      if (dialog != null) dialog.dismiss();
      activity.startActivity(install);
    } catch (Exception error) {
      installerOpened = false;
      showError("无法打开系统安装器：" + error.getMessage());
    }
  }

  private String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    // & 0xff maps a signed byte to 0..255, so -1 becomes "ff".
    for (byte item : bytes) value.append(String.format(Locale.US, "%02x", item & 0xff));
    return value.toString();
  }

  /**
   * Helper classes hold calls to newer APIs and are invoked only after an SDK_INT check.
   */
  private static final class Api24Connection {
    static long contentLengthLong(HttpURLConnection connection) {
      return connection.getContentLengthLong();
    }
  }

  private static final class Api26Install {
    static boolean canRequestPackageInstalls(AppCompatActivity activity) {
      return activity.getPackageManager().canRequestPackageInstalls();
    }

    static Intent unknownSourcesIntent(AppCompatActivity activity) {
      return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName()));
    }
  }
}
