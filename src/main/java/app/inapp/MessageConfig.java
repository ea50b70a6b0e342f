/*
 * Holds one remote message's settings: id, enabled and dismissible flags, cooldown, maximum reads,
 * titles and bodies keyed by language code, target URL and content items. A new config is disabled
 * and not dismissible, has no cooldown and effectively unlimited reads, and holds one empty
 * MessageContent. The setters replace maps and lists by reference.
 */
package app.inapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageConfig {
    private boolean enabled;

    private boolean dismissible;
    private final String id;
    /**
     * InAppMessageEntry.isDue compares this with the seconds since the last read. 0 disables the
     * cooldown, and a negative value keeps the message from ever being due.
     */
    private long cooldownSeconds;
    private int maxReadCount;
    private Map localizedBodies;
    private Map localizedTitles;
    private String targetUrl;
    private List contents;

    public MessageConfig(String id) { this(id, null, null); }

    public MessageConfig(String id, String title, String body) {
        this.localizedTitles = new HashMap();
        this.localizedBodies = new HashMap();
        // With MAX_VALUE the read-count check in isDue stays true for any reachable count, until a
        // limit is set.
        this.maxReadCount = Integer.MAX_VALUE;
        this.contents = new ArrayList();
        this.id = id;
        if (title != null) {
            // A title or body given here is stored under the English language code, which is the
            // fallback used by the getters.
            this.localizedTitles.put(Locale.ENGLISH.getLanguage(), title);
        }
        if (body != null) {
            this.localizedBodies.put(Locale.ENGLISH.getLanguage(), body);
        }
        // Every new config starts with one default content item; setContents replaces the whole
        // list.
        this.contents.add(new MessageContent());
    }

    public List getContents() {
        return this.contents;
    }

    public String getId() {
        return this.id;
    }

    public int getMaxReadCount() {
        return this.maxReadCount;
    }

    public String getTargetUrl() {
        return this.targetUrl;
    }

    /**
     * Looks up by language code only, so a Canadian French locale uses "fr". It falls back to
     * English, then to the empty string.
     */
    public String getBodyFor(Locale locale) {
        if (this.localizedBodies.containsKey(locale.getLanguage())) {
            return (String) this.localizedBodies.get(locale.getLanguage());
        }
        if (this.localizedBodies.containsKey(Locale.ENGLISH.getLanguage())) {
            return (String) this.localizedBodies.get(Locale.ENGLISH.getLanguage());
        }
        return "";
    }

    /**
     * Same lookup order as getBodyFor: device language, then English, then empty string.
     */
    public String getTitleFor(Locale locale) {
        if (this.localizedTitles.containsKey(locale.getLanguage())) {
            return (String) this.localizedTitles.get(locale.getLanguage());
        }
        if (this.localizedTitles.containsKey(Locale.ENGLISH.getLanguage())) {
            return (String) this.localizedTitles.get(Locale.ENGLISH.getLanguage());
        }
        return "";
    }

    public long getCooldownSeconds() {
        return this.cooldownSeconds;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isDismissible() {
        return this.dismissible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setContents(List contents) {
        this.contents = contents;
    }

    public void setMaxReadCount(int maxReadCount) {
        this.maxReadCount = maxReadCount;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public void setLocalizedBodies(Map localizedBodies) {
        this.localizedBodies = localizedBodies;
    }

    void setLocalizedTitles(Map localizedTitles) {
        this.localizedTitles = localizedTitles;
    }

    public void setCooldownSeconds(long cooldownSeconds) {
        this.cooldownSeconds = cooldownSeconds;
    }
}
