package app.libversion;

import androidx.annotation.Nullable;

public abstract class VersionInfo {
  @Nullable
  public static String getVersionString() {
    // Returns null when that class cannot be loaded at runtime.
    try {
      return B2.d_2.f.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
