/*
 * Immutable value type holding a library name and a version, with value equality against any
 * LibraryVersion.
 */
package app.libversion;

final class LibraryVersionValue extends LibraryVersion {
  private final String libraryName;
  private final String version;

  /**
   * Both fields are required. A null argument throws NullPointerException naming the field, and
   * the name is checked first.
   */
  LibraryVersionValue(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      // Compares through the getters, so another LibraryVersion subclass with the same name and
      // version counts as equal.
      if (libraryName.equals(that.getLibraryName()) && version.equals(that.getVersion())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the name hash with a constant and a multiplier, then XORs in the version hash, so
    // equal pairs always hash alike.
    return (libraryName.hashCode() ^ 0xf4243) * 1000003 ^ version.hashCode();
  }

  @Override
  public String toString() {
    return "LibraryVersion{libraryName=" + libraryName + ", version=" + version + "}";
  }
}
