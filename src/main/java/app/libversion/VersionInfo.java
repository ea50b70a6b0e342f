/*
 * Returns the Kotlin standard library version string, or null when that runtime class is missing
 * at run time.
 */
package app.libversion;

import androidx.annotation.Nullable;

public abstract class VersionInfo {
  @Nullable
  public static String getVersionString() {
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
