/*
 * Simple observer list: on each dispatch, listeners are called in the order they were added.
 */
package rs.lib.event;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {
    private final List<EventListener> listeners = new ArrayList<>();

    public void add(EventListener listener) {
        // Duplicates are kept, so a listener added twice runs twice per dispatch.
        listeners.add(listener);
    }

    public void removeAll() {
        listeners.clear();
    }

    /**
     * Runs over a copy, so a listener may add or remove listeners.
     */
    public void dispatch(Event e) {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(e);
        }
    }
}
