/*
 * Helpers that declare components supplying a LibraryVersion. withVersion uses a fixed name and
 * version. withVersionProvider builds the version when the factory runs, by passing a Context
 * taken from the container to a VersionNameProvider.
 */
package app.libversion;

import O1.q_2;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class LibraryVersionComponents {
  public static O1.d_2 withVersion(String libraryName, String version) {
    return O1.d_2.i(
        LibraryVersion.create(libraryName, version),
        LibraryVersion.class);
  }

  public static O1.d_2 withVersionProvider(
      String libraryName, VersionNameProvider provider) {
    return O1.d_2.j(LibraryVersion.class)
        .b(q_2.h(Context.class))
        .e(container ->
            LibraryVersion.create(libraryName, provider.getVersionName(container.a(Context.class))))
        .c();
  }

  /**
   * The context arrives typed as Object, so implementations must cast it themselves.
   */
  public interface VersionNameProvider {
    String getVersionName(@NonNull Object context);
  }
}
