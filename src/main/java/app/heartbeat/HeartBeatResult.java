/*
 * Immutable value that pairs a user agent with its list of used dates. The constructor rejects
 * nulls, equality compares both fields against any HeartBeatInfo, and the hash is built from those
 * same fields.
 */
package app.heartbeat;

import java.util.List;

final class HeartBeatResult extends HeartBeatInfo {
    private final String userAgent;
    private final List usedDates;

    /**
     * Stores the list reference it is passed, so later changes to that list show through
     * getUsedDates.
     */
    HeartBeatResult(String str, List list) {
        if (str == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = str;
        if (list == null) {
            throw new NullPointerException("Null usedDates");
        }
        this.usedDates = list;
    }

    @Override // app.heartbeat.HeartBeatInfo
    public List getUsedDates() {
        return this.usedDates;
    }

    @Override // app.heartbeat.HeartBeatInfo
    public String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any HeartBeatInfo with the same agent and dates counts as equal, not only another
        // HeartBeatResult.
        if (obj instanceof HeartBeatInfo) {
            HeartBeatInfo heartBeatInfo = (HeartBeatInfo) obj;
            if (this.userAgent.equals(heartBeatInfo.getUserAgent()) && this.usedDates.equals(heartBeatInfo.getUsedDates())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines both field hashes, so objects that equals treats as equal also hash equally.
        return ((this.userAgent.hashCode() ^ 1000003) * 1000003) ^ this.usedDates.hashCode();
    }

    @Override
    public String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
