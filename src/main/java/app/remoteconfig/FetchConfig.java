/*
 * Immutable settings for a remote config fetch, built through the nested Builder. The Builder
 * starts from a fetch timeout of 60 and the fetch handler's default minimum interval, and it
 * rejects negative intervals.
 */
package app.remoteconfig;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

public class FetchConfig {

  private final long fetchTimeout;

  private final long minimumFetchInterval;

  public long getFetchTimeout() { return fetchTimeout; }

  public long getMinimumFetchInterval() {
    return minimumFetchInterval;
  }

  private FetchConfig(Builder builder) {
    fetchTimeout = builder.fetchTimeout;
    minimumFetchInterval = builder.minimumFetchInterval;
  }



  public static class Builder {
    /**
     * The Builder has no setter for this field, so every built config keeps 60.
     */
    private long fetchTimeout = 60;

    private long minimumFetchInterval = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

    public FetchConfig build() {
      return new FetchConfig(this);
    }

    /**
     * Sets the minimum interval between fetches.
     *
     * @param minimumFetchInterval the minimum interval between fetches.
     * @throws IllegalArgumentException when {@code minimumFetchInterval} is negative.
     */
    public Builder setMinimumFetchInterval(long minimumFetchInterval) {
      // Zero passes, allowing fetches with no minimum interval. Only negative values throw, and in
      // that case the field keeps its previous value.
      if (minimumFetchInterval < 0) {
        throw new IllegalArgumentException(
            "Minimum interval between fetches has to be a non-negative number. "
                + minimumFetchInterval
                + " is an invalid argument");
      }

      this.minimumFetchInterval = minimumFetchInterval;
      return this;
    }
  }


}
