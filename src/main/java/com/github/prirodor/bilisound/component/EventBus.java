package com.github.prirodor.bilisound.component;

import java.util.ArrayList;

/**
 * Event Bus class
 */
public class EventBus {
    private ArrayList<EventReceiver> eventReceivers = new ArrayList<EventReceiver>();

    public EventBus() {
    }

    public void attach(EventReceiver eventReceiver) {
        if (!(eventReceivers.contains(eventReceiver)))
            eventReceivers.add(eventReceiver);
    }

    public void detach(EventReceiver eventReceiver) {
        if (eventReceivers.contains(eventReceiver))
            eventReceivers.remove(eventReceiver);
    }

    public void clear() {
        eventReceivers.clear();
    }

    public <T> void push(T eventObject, int eventCtaID) {
        for (EventReceiver r : eventReceivers)
            try {
                r.onEvent(eventObject, eventCtaID);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * The interface for event receivers.
     */
    public interface EventReceiver {
        /**
         * This method will be called when there is an event has been posted.
         *
         * @param eventObject The event object carries extra information.
         * @param eventCtaID  A specific identifier for the event.
         * @param <T>         The specific type of the event object.
         *                    (set to null when no extra information is needed)
         */
        <T> void onEvent(T eventObject, int eventCtaID);
    }
}
