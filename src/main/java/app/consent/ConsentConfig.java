/*
 * Holds consent debug settings. The Builder keeps the application context and a geography value,
 * which starts at 0. build() decides the debug flag once and copies it and the geography into an
 * immutable ConsentConfig through the package-private constructor.
 */
package app.consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzcm;
import com.google.android.gms.internal.consent_sdk.zzcu;

import java.util.ArrayList;
import java.util.List;

public class ConsentConfig {
  private final int debugGeography;
  private final boolean debug;

  ConsentConfig(boolean debug, Builder builder) {
    this.debug = debug;
    // The geography is read through the builder's static accessor, so the config keeps the value
    // the builder had at build time.
    this.debugGeography = Builder.getGeography(builder);
  }

  public int getDebugGeography() {
    return debugGeography;
  }

  public boolean isDebug() {
    return debug;
  }

  public static class Builder {

    private int geography =
        0;

    private final Context context;
    private final List testDeviceIds = new ArrayList();
    private boolean forced;

    /**
     * @param context must not be null.
     */
    public Builder(Context context) {
      // Only the application context is kept, so the builder does not hold on to a passed
      // activity.
      this.context = context.getApplicationContext();
    }


    static int getGeography(Builder builder) {
      return builder.geography;
    }

    /**
     * Debug when zzcu allows it, the device id from zzcm is listed, or it is forced.
     */
    public ConsentConfig build() {
      var isDebug = zzcu.a(true) || testDeviceIds.contains(
                zzcm.a(context)
            ) || forced;

      return new ConsentConfig(
              isDebug,
              this
      );
    }
  }
}
