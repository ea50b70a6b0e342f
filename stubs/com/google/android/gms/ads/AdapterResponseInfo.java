// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): the members the app calls.
// No ad is ever served: every load reports the "no fill" error, as an offline SDK would.
package com.google.android.gms.ads;

public interface AdapterResponseInfo {
    /** Null when this adapter had no error. */
    AdError getAdError();

    String getAdapterClassName();
}
