/*
 * Builds an agent string of library/version pairs. component() declares a RegisteredComponent
 * whose factory creates this class from a set of LibraryVersion values and the registry singleton.
 * The constructor joins the set once, and getAgentString appends the registry's versions each time
 * it is called.
 */
package app.libversion;

import O1.q_2;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionComponent implements RegisteredComponent {
  private final String componentName;
  private final LibraryVersionRegistry registry;

  public static O1.d_2 component() {
    return O1.d_2.c(RegisteredComponent.class)
        .b(q_2.j(LibraryVersion.class))
        .e(container -> new LibraryVersionComponent(
            container.d(LibraryVersion.class),
            LibraryVersionRegistry.getInstance()))
        .c();
  }

  LibraryVersionComponent(Set<LibraryVersion> versions, LibraryVersionRegistry registry) {
    this.componentName = joinVersions(versions);
    this.registry = registry;
  }

  /**
   * Joins entries as name/version separated by single spaces, with no trailing space. For example,
   * a 1.0 and b 2 give "a/1.0 b/2" in the set's iteration order, and an empty set gives an empty
   * string.
   */
  private static String joinVersions(Set<LibraryVersion> versions) {
    StringBuilder builder = new StringBuilder();
    Iterator<LibraryVersion> iterator = versions.iterator();

    while (iterator.hasNext()) {
      LibraryVersion version = iterator.next();
      builder.append(version.getLibraryName())
          .append('/')
          .append(version.getVersion());

      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  @Override
  public String getAgentString() {
    // With no registry versions the joined name is returned alone, with no trailing space.
    if (registry.getVersions().isEmpty()) {
      return componentName;
    }

    return componentName + " " + joinVersions(registry.getVersions());
  }
}
