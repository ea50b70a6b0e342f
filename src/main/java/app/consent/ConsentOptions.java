/*
 * Immutable consent options made by the Builder. The constructor copies the enabled flag, the
 * publisher id and the debug settings out of the builder through its static accessors, so later
 * changes to the builder do not reach an options object that is already built.
 */
package app.consent;

public class ConsentOptions {
  private final String publisherId;
  private final boolean enabled;
  private final ConsentConfig debugSettings;

  ConsentOptions(Builder builder) {
    this.enabled = Builder.isEnabled(builder);
    this.publisherId = Builder.getPublisherId(builder);
    this.debugSettings = Builder.getDebugSettings(builder);
  }

  public ConsentConfig getDebugSettings() {
    return debugSettings;
  }

  public boolean isEnabled() {return this.enabled;}

  public final String getPublisherId() {
    return publisherId;
  }

  public static final class Builder {
    private boolean enabled;
    private String publisherId;
    private ConsentConfig debugSettings;

    static ConsentConfig getDebugSettings(Builder builder) {
      return builder.debugSettings;
    }

    static String getPublisherId(Builder builder) {
      return builder.publisherId;
    }

    static boolean isEnabled(Builder builder) {
      return builder.enabled;
    }

    /** Constructs a new {@link ConsentOptions} object. */
    public ConsentOptions build() {
      return new ConsentOptions(this);
    }

    /** Sets the debug settings. */
    public Builder setDebugSettings(
            ConsentConfig debugSettings) {
      // Stores the reference with no check, so null is accepted and the same ConsentConfig is
      // shared by every options object built afterwards.
      this.debugSettings = debugSettings;
      return this;
    }
  }

}
