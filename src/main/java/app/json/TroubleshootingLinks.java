package app.json;

/**
 * Factory creating links to troubleshooting documentation.
 */
public abstract class TroubleshootingLinks {

  public static String troubleshootingUrl(final String anchor) {
    // The anchor is inserted after "#" as given, without encoding.
    return String.format(
      "https://github.com/google/gson/blob/main/Troubleshooting.md#%s", anchor);
  }

}
