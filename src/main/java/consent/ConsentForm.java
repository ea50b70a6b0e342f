package consent;

/**
 * How ads are presented: the line shown with the banner and the interstitial intervals.
 */
public class ConsentForm {
    private final Summary summary;
    private final IntervalConfig intervalConfig;

    ConsentForm(Summary summary, IntervalConfig intervalConfig) {
        this.summary = summary;
        this.intervalConfig = intervalConfig;
    }

    public Summary getSummary() {
        return summary;
    }

    public IntervalConfig getIntervalConfig() {
        return intervalConfig;
    }

    /**
     * The text shown next to the banner.
     */
    public static class Summary {
        private final CharSequence text;

        Summary(CharSequence text) {
            this.text = text;
        }

        public CharSequence getText() {
            return text;
        }
    }
}
