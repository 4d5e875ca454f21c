package xyz.vellatia.tveasy.host;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's file system part of APK verification: Android's own v2/v3 signature verifier memory-maps
 * a file unless it is on incremental storage, and Robolectric cannot map it. Answering "incremental"
 * makes the verifier read the file with pread instead, which Robolectric implements, so the real
 * signature check runs on the downloaded package. Registered in robolectric.properties.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
  @Implementation
  protected static boolean isIncrementalFileFd(FileDescriptor fd) {
    return true;
  }
}
