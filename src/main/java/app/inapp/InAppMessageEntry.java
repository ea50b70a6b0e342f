/*
 * Snapshot of one message that joins its remote config with its stored per-user state, resolved
 * for one locale at construction. The title, body, read count, blocked flag and dismissible flag
 * are copied at that point. isDue still reads the config and the state's last read time live.
 */
package app.inapp;

import java.util.List;
import java.util.Locale;

public class InAppMessageEntry {
    private MessageConfig config;
    private MessageState state;

    private final String title;
    private final String body;
    private final String messageId;
    private final int readCount;
    private boolean blocked, dismissible;
    private List contents;

    InAppMessageEntry(MessageConfig config, MessageState state, Locale locale) {
        this.messageId = config.getId();
        this.config = config;
        this.state = state;
        this.title = config.getTitleFor(locale);
        this.body = config.getBodyFor(locale);
        this.readCount = state.getReadCount();
        this.blocked = state.isBlockedByUser();
        this.dismissible = config.isDismissible();
        this.contents = config.getContents();
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    public boolean isDue() {
        // Seconds since the last read. A state with no recorded read has timestamp 0, so this
        // counts from the epoch and any realistic cooldown has passed.
        long lastRead = (System.currentTimeMillis() - state.getLastReadTimestamp()) / 1000;
        // A cooldown of 0 means no wait, and a negative cooldown is never due. Example: cooldown
        // 3600 with the last read 1800 s ago gives false.
        boolean afterCooldown = (config.getCooldownSeconds() == 0) || ((config.getCooldownSeconds() > 0) && (lastRead >= config.getCooldownSeconds()));
        return readCount < config.getMaxReadCount() && !blocked && afterCooldown;
    }


    /*
     * Getters
     * */

    public List getContents() {
        return contents;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTargetUrl() {
        return config.getTargetUrl();
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDismissible() {
        return dismissible;
    }
}
