/*
 * Process-wide holder of a set of LibraryVersion values, obtained through a lazily created
 * singleton and read by LibraryVersionComponent.
 */
package app.libversion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LibraryVersionRegistry {
  private static volatile LibraryVersionRegistry instance;
  private final Set<LibraryVersion> versions = new HashSet<>();

  /**
   * Uses double-checked locking; volatile on instance makes other threads see the fully
   * constructed object.
   */
  public static LibraryVersionRegistry getInstance() {
    if (instance == null) {
      synchronized (LibraryVersionRegistry.class) {
        if (instance == null) {
          instance = new LibraryVersionRegistry();
        }
      }
    }

    return instance;
  }

  LibraryVersionRegistry() {}

  Set<LibraryVersion> getVersions() {
    synchronized (versions) {
      // Returns a read-only view, not a copy: later changes to the set show through it, and the
      // lock covers only the creation of the view.
      return Collections.unmodifiableSet(versions);
    }
  }
}
