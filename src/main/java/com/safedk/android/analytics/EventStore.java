package com.safedk.android.analytics;

import android.content.SharedPreferences;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.ObjectSerializer;
import com.safedk.android.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Keeps stats events in a live in-memory set and in SharedPreferences. Prefs hold one
 * separator-joined string plus a separate count under SET_SIZE_KEY, and saveToPrefs writes both
 * keys in one commit.
 */
public class EventStore {

    public static final String PREFS_EVENTS_KEY = "SERIALIZED_EVENTS";
    public static final String EVENT_SEPARATOR = "%$%";
    public static final String SET_SIZE_KEY = "SET_SIZE";

    private static final String TAG = EventStore.class.getSimpleName();

    /**
     * Types trimEvents never drops, so a batch made only of these can still exceed maxEventCount.
     */
    private static final Set<StatsCollector.EventType> KEEP_TYPES = new HashSet<>(Arrays.asList(
            StatsCollector.EventType.Launch,
            StatsCollector.EventType.Thread));

    private Set<StatsEvent> memoryEvents;
    private SharedPreferences prefs;
    private int maxEventCount;
    private int aggregationThreshold;
    private int aggregationCounter;

    public EventStore(SharedPreferences prefs, int maxEventCount, int aggregationThreshold) {

        this.prefs = prefs;
        this.maxEventCount = maxEventCount;
        this.aggregationThreshold = aggregationThreshold;
        this.aggregationCounter = 0;
        // Backed by ConcurrentHashMap, so iterating while another thread adds or removes does not
        // throw ConcurrentModificationException.
        this.memoryEvents = Collections.newSetFromMap(new ConcurrentHashMap<StatsEvent, Boolean>());
    }

    /**
     * Drops just enough events from toAdd, which must be mutable, so that storeSize plus toAdd
     * fits maxEventCount. Events go in StatsEvent's natural order and KEEP_TYPES are skipped.
     * Example: storeSize 8, 5 to add and max 10 removes the first 3 removable events. Nothing is
     * trimmed when the store is already at or over the max, and fewer are removed if the rest are
     * kept types. Returns the number removed.
     */
    public static int trimEvents(int storeSize, Set<StatsEvent> toAdd, int maxEventCount) {
        int removedCounter = 0;
        if (storeSize < maxEventCount) {
            int expectedToAdd = storeSize + toAdd.size() - maxEventCount;
            if (expectedToAdd >= 1) {
                // removing events in sorted order, skipping the kept types
                List<StatsEvent> all = new ArrayList<>(toAdd);
                Collections.sort(all);
                int len = all.size();
                for (int i = 0; i < len && removedCounter < expectedToAdd; ++i) {
                    StatsEvent curEvent = all.get(i);
                    if (!KEEP_TYPES.contains(curEvent.getType())) {
                        toAdd.remove(curEvent);
                        ++removedCounter;
                    }
                }
            }
        }
        if (removedCounter > 0){
            Logger.d(TAG, "trimmed out events: " + removedCounter);
        }
        return removedCounter;
    }

    private Set<StatsEvent> deserializeEvents(String events) {
        Set<StatsEvent> setEvents = new HashSet<StatsEvent>();
        try {
            // The separator contains the regex metacharacter $, so it has to be quoted for split.
            String[] eventArray = events.split(Pattern.quote(EVENT_SEPARATOR));

            for (String eventString : eventArray) {
                StatsEvent currEvent = (StatsEvent) ObjectSerializer.deserialize(eventString);
                // All or nothing: one event that deserializes to null, or any throwable, discards
                // every event already read.
                if (currEvent != null) {
                    setEvents.add(currEvent);
                } else {
                    Logger.d(TAG, "Deserialized a null event, returning an empty hash set");
                    setEvents.clear();
                    break;
                }
            }

        } catch (Throwable e) {
            Logger.e(TAG, "failed during generateSetFromPrefsString()", e);
            setEvents.clear();
        }
        return setEvents;
    }

    /**
     * Merges events that share an aggregation key into the first one met, mutating it, and
     * replaces the set's contents with the merged events. Events whose uid differs from the
     * current uid are dropped. eventSet must support clear and addAll.
     */
    public static void aggregateEvents(Set<StatsEvent> eventSet) {
        try{
            Logger.d(TAG, "Number of events before aggregation: " + eventSet.size());
            Map<String,StatsEvent> aggregationMap = new HashMap<String,StatsEvent>();

            String eventKey;
            StatsEvent curValueInMap;

            int currentUid = SafeDK.getCurrentUid();

            for (StatsEvent event : eventSet) {
                if (event.getUid() == currentUid) {
                    eventKey = event.getAggregationKey();
                    curValueInMap = aggregationMap.get(eventKey);
                    if (curValueInMap != null) {
                        curValueInMap.mergeWith(event);
                    } else {
                        aggregationMap.put(eventKey, event);
                    }
                }
            }

            // Clearing only after the loop keeps the iteration over eventSet valid.
            eventSet.clear();
            eventSet.addAll(aggregationMap.values());

            Logger.d(TAG, "Number of events after aggregation: " + eventSet.size());

        } catch (Throwable throwable){
            Logger.e(TAG, "failed during aggregateEvents()", throwable);
            new CrashReporter().reportCaughtException(throwable);
        }
    }

    /**
     * Trims toAdd against memory first. If it still does not fit, the whole batch is rejected, and
     * with clearToAddAfter the rejected events are discarded anyway. Only accepted events count
     * toward aggregation.
     */
    private void addToMemory(Set<StatsEvent> toAdd, boolean clearToAddAfter) {
        trimEvents(memoryEvents.size(), toAdd, maxEventCount);

        int numOfEventsInMem = memoryEvents.size();
        if (toAdd.size() + numOfEventsInMem <= maxEventCount) {
            memoryEvents.addAll(toAdd);
            Logger.d(TAG, "added: #" + toAdd.size() + " events foreground. All events in memory: #"
                    + memoryEvents.size());
            addToAggregationCounter(toAdd.size());
        } else {
            Logger.e(TAG, "can't add events. events to add: #" + toAdd.size() + " events in memory: #"
                    + numOfEventsInMem + " maximum event size: #" + maxEventCount);
        }

        if (clearToAddAfter) {
            toAdd.clear();
        }
    }

    /**
     * Appends the non-null events that serialize after what prefs already hold, then rewrites
     * string and count in one synchronous commit. Events that fail to serialize are left out of
     * the count. Empty input writes nothing and leaves toAdd untouched.
     */
    private void saveToPrefs(Set<StatsEvent> toAdd, boolean clearToAddAfter, boolean addCounter) {
        if (!toAdd.isEmpty()) {
            //setting the string to be saved
            Iterator<StatsEvent> iter = toAdd.iterator();
            StringBuilder toStoreBuffer = new StringBuilder();
            int addedEventSize = 0;
            while (iter.hasNext()) {
                StatsEvent next = iter.next();
                if (next != null) {
                    String current = ObjectSerializer.serialize(next);
                    if (current != null) {
                        //if there are more than one item, separate them
                        if (toStoreBuffer.length() > 0) {
                            toStoreBuffer.append(EVENT_SEPARATOR);
                        }
                        //appending serialized StatsEvent object
                        toStoreBuffer.append(current);
                        addedEventSize++;
                    }
                }
            }
            //saving retrieved set to store
            String oldValue = getSerializedEvents();
            StorageUtils.onPrefsRead(oldValue);
            String newValue = toStoreBuffer.toString();
            int newSize = addedEventSize;
            if (!oldValue.isEmpty()) {
                //prefs not empty - append after a separator
                newValue = oldValue + EVENT_SEPARATOR + newValue;
                // The earlier total comes from SET_SIZE_KEY; the stored string is not recounted.
                newSize += getStoredEventCount();
            }
            Logger.d(TAG, "was " + getStoredEventCount() + " events in prefs saved: # " + addedEventSize
                    + " now " + newSize + " events in prefs");

            StorageUtils.onPrefsWrite(newValue);
            // replacing value
            SharedPreferences.Editor editor = getEditor();
            editor.putString(PREFS_EVENTS_KEY, newValue);
            editor.putInt(SET_SIZE_KEY, newSize);
            editor.commit();

            if (addCounter) {
                //counting the saved events towards the aggregation threshold only when requested
                addToAggregationCounter(addedEventSize);
            }
            if (clearToAddAfter) {
                toAdd.clear();
            }
        }
    }

    private boolean canFitInPrefs(int expectedToAdd) {
        return getStoredEventCount() + expectedToAdd <= maxEventCount;
    }

    private boolean hasEnoughStorage(int expectedToAdd) {
        boolean hasEnoughStorage = true;
        // Rough per-event estimate: 100 events need more than 62,000 bytes available. If the
        // storage query throws, the check passes.
        int avgEventSizeInByte = 620;
        long estimatedSize = expectedToAdd * avgEventSizeInByte;
        try {
            if (StorageUtils.getAvailableStorage() <= estimatedSize) {
                hasEnoughStorage = false;
            }
        } catch (Throwable th){
            Logger.e(TAG, "exception during checkEnoughStorageMemory()");
            new CrashReporter().reportCaughtException(th);
        }
        return hasEnoughStorage;
    }

    /**
     * This method aggregates the events currently stored in Prefs and saves the result back to Prefs
     */
    private void aggregateStoredEvents() {
        //loading the stored events.
        Set<StatsEvent> prefsEvents = loadEvents(false);

        //aggregating the unsent eventsSet into one eventsSet.
        aggregateEvents(prefsEvents);
        // loadEvents(false) has merged prefs into memoryEvents and cleared prefs, so the
        // aggregate covers the whole store. Resetting first leaves the counter equal to the number
        // of events written back.
        resetAggregationCounter();
        // prefsEvents is the live memoryEvents set, so clearing it empties memory; the aggregated
        // events then exist only in prefs.
        saveToPrefs(prefsEvents, true, true);
    }

    private void clearPrefs() {
        SharedPreferences.Editor editor = getEditor();
        // clear() removes every key in this preferences file, both event keys included.
        editor.clear().commit();
    }

    /**
     * @return memoryEvents (not a copy)
     */
    public Set<StatsEvent> getMemoryEvents() {
        // Only the field read is synchronized; callers get the live set and change it directly.
        synchronized (this) {
            return memoryEvents;
        }
    }

    /**
     * Walks on every event, removing those older than the given time or of the given types and returns them in a new set.
     *
     * @param eventsIn Set of events to remove the events from
     * @param eventFilterMinTime         events older than this time are removed
     * @param addRemovedBack            if true adds the remaining events back to the serialized prefs
     * @param extraValidTypes           event types that are removed regardless of their time
     * @return                          Set of the removed events
     */
    public Set<StatsEvent> removeEventsFromLastMinute(Set<StatsEvent> eventsIn,
                                                      long eventFilterMinTime,
                                                      boolean addRemovedBack,
                                                      List<StatsCollector.EventType> extraValidTypes) {
        Set<StatsEvent> eventsToSend = new HashSet<StatsEvent>();
        try {
            StatsEvent curEvent;

            int sizeBeforeRemove = eventsIn.size();
            // Events are moved, not copied: each match is removed from eventsIn through the
            // iterator.
            Iterator<StatsEvent> iterator = eventsIn.iterator();
            while (iterator.hasNext()) {
                curEvent = iterator.next();
                //deciding if older than the time OR event type is listed
                if (curEvent.getTimestamp() < eventFilterMinTime
                        || extraValidTypes.contains(curEvent.getType())) {
                    eventsToSend.add(curEvent);
                    iterator.remove();
                }
            }


            int numOfRemainingEvents = sizeBeforeRemove - eventsToSend.size();
            if (sizeBeforeRemove < eventsToSend.size()){
                Logger.d(TAG, "sizeBeforeRemove: #" + sizeBeforeRemove + " eventsToSend: #" + eventsToSend);
                Logger.d(TAG, "maybe eventsToSend wasn't cleared");
            }
            Logger.d(TAG, "removed events from last minute: #" + numOfRemainingEvents);

            // The remaining events go to addEvents with clearing on, so eventsIn ends empty on a
            // successful save. They may still be trimmed, or refused for lack of room.
            if (addRemovedBack) {
                Logger.d(TAG, "saving back events to prefs: #" + numOfRemainingEvents);
                addEvents(eventsIn, true, true);
            }
        } catch (Throwable throwable){
            Logger.e(TAG, "failed during removeEventsFromLastMinute()", throwable);
            new CrashReporter().reportCaughtException(throwable);
        }
        return eventsToSend;
    }

    /**
     * Retrieving the serialized String from SharedPrefs and converting it into a Set<StatsEvent>
     * Then clears all events from Prefs
     *
     * @param returnCopy returns the loaded events instead of the events in memory
     * @return events loaded from Prefs
     */
    public Set<StatsEvent> loadEvents(boolean returnCopy) {
        synchronized (this) {
            try {
                String loadedEvents = getSerializedEvents();
                StorageUtils.onPrefsRead(loadedEvents);
                Set<StatsEvent> loaded;
                if (!loadedEvents.isEmpty()) {
                    // Prefs are cleared right after this even if deserialization returned an empty
                    // set, so an unreadable string is dropped rather than kept.
                    loaded = deserializeEvents(loadedEvents);
                    Logger.d(TAG, "loadEvents() Loaded: #" + loaded.size() + " events");
                    // Updating the memoryEvents with the events previously loaded from shared prefs.

                    clearPrefs();
                    // With returnCopy false, the loaded events are merged into memoryEvents and
                    // the live set is returned.
                    if (!returnCopy) {
                        memoryEvents.addAll(loaded);
                        loaded = memoryEvents;
                    }
                } else {
                    Logger.d(TAG, "LoadSetEventsTask.load(): serialized string is empty. SharedPreferences events empty");
                    if (returnCopy) {
                        loaded = new HashSet<>();
                    } else {
                        // With no stored events the non-copy path returns memoryEvents as it is;
                        // on failure below it clears memoryEvents and returns it empty.
                        loaded = memoryEvents;
                    }
                }
                return loaded;
            } catch (Throwable th) {
                Logger.e(TAG, "failed during loadSet", th);
                new CrashReporter().reportCaughtException(th);
                Set<StatsEvent> loaded;
                if (returnCopy) {
                    loaded = new HashSet<>();
                } else {
                    loaded = memoryEvents;
                    loaded.clear();
                }
                return loaded;
            }
        }
    }

    public void setMaxEventCount(int maxEventCount) {
        this.maxEventCount = maxEventCount;
    }
    /**
     * Given a set and flags inserts those events into: Memory, Prefs, or starts an aggregation process.
     *
     * @param eventsToAdd      requested events
     * @param saveToPrefs       flag for if the events should be added to the prefs or to the events in memory
     * @param clearToAddAfter flag for if the events should be deleted after saving them
     */
    public void addEvents(Set<StatsEvent> eventsToAdd, boolean saveToPrefs, boolean clearToAddAfter) {
        // Failures are logged and reported, never thrown. With saveToPrefs false nothing touches
        // disk.
        try {
            if (!eventsToAdd.isEmpty()) {
                //handling memory data
                if (!saveToPrefs) {
                    //if saveToPrefs is false-prevent any more disk actions
                    addToMemory(eventsToAdd, clearToAddAfter);
                    return;
                }

                // Trimming here is measured against the stored count, not against memory.
                trimEvents(getStoredEventCount(), eventsToAdd, maxEventCount);
                // processing the new events. adding the new events into shared prefs after making sure there's enough
                // space, aggregating if exceeding aggregation limit
                // if no space first aggregate and then add if fits
                if (!hasEnoughStorage(eventsToAdd.size())) {
                    Logger.e(TAG, "not enough storage memory. can't add #" + eventsToAdd.size()
                            + " events. events in prefs: #" + getStoredEventCount());
                    return;
                }

                // Aggregation runs once the counter reaches the threshold; a threshold of 0
                // aggregates before every save.
                if (aggregationCounter < aggregationThreshold) { // Checking if not reached the aggregation
                    // threshold yet
                    if (canFitInPrefs(eventsToAdd.size())) { // Checking if there is still space for the events set.
                        saveToPrefs(eventsToAdd, clearToAddAfter, true);
                    } else {
                        Logger.e(TAG, "can't aggregate and can't add #" + eventsToAdd.size()
                                + " events. events in prefs: #" + getStoredEventCount());
                    }
                } else { // if reached threshold, aggregate first and then add if it fits
                    Logger.d(TAG, "above threshold: starting aggregation. threshold: #" + aggregationThreshold
                            + " threshold counter: #" + aggregationCounter);
                    // This also pulls memoryEvents into prefs and empties memory.
                    aggregateStoredEvents();
                    if (canFitInPrefs(eventsToAdd.size())) {
                        Logger.d(TAG, "adding event after aggregation");
                        saveToPrefs(eventsToAdd, clearToAddAfter, true);
                    } else {
                        Logger.d(TAG, "aggregation wasn't enough. prefs size: #" + getStoredEventCount());
                    }
                }
            } else {
                Logger.d(TAG, "eventsToAdd is empty");
            }
        } catch (Throwable th) {
            Logger.e(TAG, "Failed to add events");
            new CrashReporter().reportCaughtException(th);
        }
    }

    public void resetAggregationCounter(){
        this.aggregationCounter = 0;
    }

    public void setAggregationThreshold(int aggregationThreshold) {
        this.aggregationThreshold = aggregationThreshold;
    }

    /**
     * Public method to save the current event set into the prefs store
     */
    public void saveMemoryEvents() {
        // Not counted toward aggregation, since addToMemory already counted these events. Only
        // the saved events leave memoryEvents, so events added meanwhile stay for the next save.
        Set<StatsEvent> toSave = new HashSet<>(memoryEvents);
        saveToPrefs(toSave, false, false);
        memoryEvents.removeAll(toSave);
    }

    public void addToAggregationCounter(int adder){
        this.aggregationCounter += adder;
    }

    /**
     * Clears all the available events wether in prefs or in memory
     */
    public void clearAll() {
        //removing everything in one shot
        memoryEvents.clear();
        // Clears every key in the prefs file in one synchronous commit.
        prefs.edit().clear().commit();
        this.aggregationCounter = 0;
    }

    public int getStoredEventCount() {
        // Kept next to the string by saveToPrefs; 0 when absent.
        return prefs.getInt(SET_SIZE_KEY, 0);
    }

    public String getSerializedEvents() {
        return prefs.getString(PREFS_EVENTS_KEY, "");
    }

    public SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }
}
