/*
 * Builds the list of due in-app messages by joining remotely configured messages with per-message
 * states stored through a MessageDao. It publishes that list to observers and to a by-id cache.
 * refreshMessages runs once from the constructor and again after every markRead or blockMessage
 * save, through persistState. Remote messages are read as a JSON string from ConfigSource and are
 * kept only when the major format version matches 2. When the remote source yields no messages,
 * nothing is published, so observers keep whatever list they last received.
 */
package app.inapp;

import app.config.ConfigSource;
import logging.Logger2;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.quanedex.notepat.settings.AppConfigParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import org.json.JSONArray;

/**
 * Handles fetching of in app messages, keeping important state regarding them. Exposes observer for
 * consumers
 **/

public class InAppMessageManager {

    /**
     * Receives each new due list in refreshMessages and also serves as the lock for swapping
     * messagesById. It replays the last list to each new observer, since observers subscribe
     * after their own refresh has already published.
     */
    private final BehaviorSubject subject;
    private final ConfigSource settings;
    private final Logger2 logger;
    private final Resources resources;
    private final MessageDao dao;
    /**
     * Volatile so readers on other threads see the map that refreshMessages swaps in. The map is
     * replaced as a whole on each refresh, never filled in place.
     */
    private volatile HashMap<String, InAppMessageEntry> messagesById;

    public InAppMessageManager(ConfigSource settings, SharedPreferences prefs, Resources resources, Logger2 logger, MessageDao dao) {
        this.settings = settings;
        this.resources = resources;
        this.logger = logger;
        this.dao = dao;
        this.subject = BehaviorSubject.create();
        // Stays empty until a refresh that finds messages finishes.
        this.messagesById = new LinkedHashMap<>();
        // Runs on the io scheduler and only logs failures, so the constructor returns before the
        // first list exists.
        this.refreshMessages()
                .subscribe(
                        () -> {
                        },
                        e -> logger.log("[InApMeSe] cnstr " + e)
                );
    }


    /*
     * Private
     * */

    private Single loadStoredStates() {
        // Turns the stored list into an id-keyed map; when two rows share an id, the later one
        // wins.
        return dao.loadAll()
                .map(e -> {
                    List<MessageState> l = (List<MessageState>) e;
                    Map<String, MessageState> m = new HashMap<>();
                    for (MessageState x : l) {
                        m.put(x.getId(), x);
                    }
                    return m;
                });
    }

    private List<InAppMessageEntry> buildMessages(Map<String, MessageState> storedStates, Map<String, MessageConfig> fetchedMessages) {
        List<InAppMessageEntry> messagesFinal = new ArrayList<>();
        // Order follows fetchedMessages, a LinkedHashMap in JSON array order, so the first due
        // message in the array heads the published list.
        for (MessageConfig config : fetchedMessages.values()) {
            String id = config.getId();
            MessageState state;
            if (storedStates.containsKey(id)) {
                state = storedStates.get(id);
            } else {
                // A message with no stored row gets a fresh state: read count 0, not blocked, last
                // read timestamp 0.
                state = new MessageState(id);
            }
            // The locale is taken from the current resource configuration on every build, so a
            // language change shows up at the next refresh.
            InAppMessageEntry entry = new InAppMessageEntry(config, state, resources.getConfiguration().locale);
            messagesFinal.add(entry);
        }
        return messagesFinal;
    }

    private Maybe fetchRemoteMessages(ConfigSource settings) {
        return Maybe.create(e -> {
            Map<String, MessageConfig> map = new LinkedHashMap<>();
            String raw = settings.getString(AppConfigParam.MESSAGES);
            String formatVersion = InAppMessageParser.parseFormVersion(raw);
            // Only the major number is compared: "2.5" passes, while "3.0" or a missing version
            // yields no messages.
            if (isVersionCompatible("2.0", formatVersion)) {
                JSONArray arr = InAppMessageParser.parseInAppArray(raw);
                if (arr != null) {
                    for (int i = 0; i < arr.length(); ++i) {
                        MessageConfig config = InAppMessageParser.parseMessage(arr.getJSONObject(i));
                        if (config != null) {
                            // With duplicate ids the later config replaces the earlier one but
                            // keeps the earlier position, because LinkedHashMap re-insertion does
                            // not reorder keys.
                            map.put(config.getId(), config);
                        }
                    }
                }
            }

            // Completing without a value makes refreshMessages skip building and publishing
            // entirely.
            if (map.isEmpty())
                e.onComplete();
            else e.onSuccess(map);
        });
    }

    private Completable persistState(MessageState state) {
        // Saves first and then refreshes, so the published list reflects the new state. For
        // example, a message reaching its max read count drops out.
        return dao.save(state)
                .andThen(refreshMessages())
                .subscribeOn(Schedulers.io())
                .doOnError(e -> logger.log("[InApMeSe] upMeSt id=" + state.getId() + " " + e));
    }


    /*
     * Public
     * */

    public Maybe findById(String id) {
        return dao.findById(id)
                .subscribeOn(Schedulers.io());
    }

    public Completable blockMessage(String id) {
        // An unknown id starts from a new state. Blocking also counts as one read, and a blocked
        // message is never due again.
        return findById(id)
                .switchIfEmpty(Maybe.fromCallable(() -> new MessageState(id)))
                .flatMapCompletable(item -> {
                    MessageState state = (MessageState) item;
                    state.setReadCount(state.getReadCount() + 1);
                    state.setBlockedByUser(true);
                    return persistState(state);
                });
    }

    public Observable observeMessages() {
        // Items arrive on whichever thread runs refreshMessages; subscribeOn does not move the
        // emissions of a subject.
        return subject
                .subscribeOn(Schedulers.io());
    }

    public HashMap<String, InAppMessageEntry> getCachedMessages() {
        return messagesById;
    }

    public Completable markRead(String id) {
        return findById(id)
                .switchIfEmpty(Maybe.fromCallable(() -> new MessageState(id)))
                .flatMapCompletable(item -> {
                    MessageState state = (MessageState) item;
                    state.setReadCount(state.getReadCount() + 1);
                    // The timestamp restarts the cooldown that isDue measures.
                    state.setLastReadTimestamp(System.currentTimeMillis());
                    return persistState(state);
                });
    }


    /*
     * Protected
     * */

    protected boolean isVersionCompatible(String x, String y) {
        // Compares only the integer before the first dot. "2" and "2.0" match, while a non-numeric
        // part such as "v2" throws, is logged and gives false.
        if (x == null || y == null) {
            return false;
        }
        try {
            String version1 = x;
            String[] versionArr1 = version1.split("\\.");
            int first1 = Integer.parseInt(versionArr1[0]);
            String version2 = y;
            String[] versionArr2 = version2.split("\\.");
            int first2 = Integer.parseInt(versionArr2[0]);
            return (first1 == first2);
        } catch (Exception e) {
            logger.log("[InApMeSe] isFVComp " + e);
            return false;
        }
    }


    /*
     * High level operation
     * */

    public Completable refreshMessages() {
        // Fetches the remote configs, loads all stored states, joins them into entries, keeps only
        // the due ones and publishes them.
        return fetchRemoteMessages(settings)
                .flatMapSingleElement(fetchedMessages -> loadStoredStates()
                        .map(statesMap -> buildMessages((Map<String, MessageState>) statesMap, (Map<String, MessageConfig>) fetchedMessages)))
                .map(renderables -> {
                    List<InAppMessageEntry> list = new ArrayList<>();
                    // Locking on the subject makes each refresh swap the cache and publish as one
                    // step. Without it, two concurrent refreshes could leave the cache from one
                    // and the last published list from the other.
                    synchronized (subject) {
                        HashMap<String, InAppMessageEntry> map = new LinkedHashMap<>();
                        for (InAppMessageEntry e : (List<InAppMessageEntry>) renderables) {
                            if (e.isDue()) {
                                list.add(e);
                                map.put(e.getMessageId(), e);
                            }
                        }
                        messagesById = map;
                        subject.onNext(list);
                    }
                    return list;
                })
                .ignoreElement()
                .subscribeOn(Schedulers.io());
    }
}
