package com.github.prirodor.cappuccino.eventbus;

/**
 * An event is named by its id; two events with the same id are equal whatever their bodies.
 */
public final class Event {
    private final String id;
    private Object body;

    private Event(String id) {
        this.id = id;
    }

    public static Event create(String id) {
        return new Event(id);
    }

    /**
     * A copy carries the same id, so it still equals the original, and can take its own body.
     */
    public static Event duplicate(Event event) {
        return new Event(event.id).body(event.body);
    }

    public Event body(Object body) {
        this.body = body;
        return this;
    }

    public Object body() {
        return body;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Event && id.equals(((Event) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
