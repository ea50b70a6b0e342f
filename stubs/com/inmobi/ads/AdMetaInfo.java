// Stand-in for the InMobi SDK (com.inmobi.monetization:inmobi-ads): the members the app calls. No ad is ever
// served: every load reports NO_FILL on the main thread, as an offline SDK would.
package com.inmobi.ads;

public class AdMetaInfo {
    AdMetaInfo() {
    }
}
