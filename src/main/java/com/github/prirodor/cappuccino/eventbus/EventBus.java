/*
 * Keeps one static list of receiver objects. bind adds an object at most once, unbind removes it
 * and init empties the list. broadcast copies the list under the lock and invokes every public
 * BindEventBus method of each receiver with the event. Every marked method gets every event, so
 * each must check the event itself. Inherited public methods count too.
 */
package com.github.prirodor.cappuccino.eventbus;

import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers each broadcast synchronously, on the broadcasting thread, to every method marked
 * BindEventBus of the bound objects. Receivers move to their UI thread themselves.
 */
public final class EventBus {
    private static final List<Object> receivers = new ArrayList<>();

    public static void init() {
        synchronized (receivers) {
            receivers.clear();
        }
    }

    public static void bind(Object receiver) {
        synchronized (receivers) {
            if (!receivers.contains(receiver)) receivers.add(receiver);
        }
    }

    public static void unbind(Object receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    public static void broadcast(Event event) {
        Object[] targets;
        synchronized (receivers) {
            // Delivery works on this copy outside the lock, so receivers may bind or unbind during
            // a broadcast without blocking it.
            targets = receivers.toArray();
        }
        for (Object target : targets) {
            for (Method method : target.getClass().getMethods()) {
                if (method.isAnnotationPresent(BindEventBus.class)) {
                    try {
                        method.invoke(target, event);
                    } catch (Exception e) {
                        // A failing receiver, including one whose parameters do not fit the event,
                        // is logged and skipped, and delivery goes on.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
