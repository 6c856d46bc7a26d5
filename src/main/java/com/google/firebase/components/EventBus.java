/*
 * Delivers events to handlers registered per event class, each on the executor chosen when it
 * subscribed. Until enablePublishingAndFlushPending runs, publish only queues events. That call
 * detaches the queue and republishes its events in order, and from then on publish dispatches at
 * once. The outer map is guarded by the bus's own lock, while each per-type ConcurrentHashMap lets
 * dispatch iterate without holding it.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Publisher, Subscriber {

    /**
     * Event class mapped to handler-to-executor pairs. A class's entry is removed when its last
     * handler unsubscribes.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap;
    private final Executor defaultExecutor;
    /**
     * Non-null while publishing is held back, and null from the first flush onward.
     */
    private Queue<Event<?>> pendingEvents;

    EventBus(Executor executor) {
        handlerMap = new HashMap<>();
        pendingEvents = new ArrayDeque<>();
        this.defaultExecutor = executor;
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        // The null check and the add share the flush's lock, so no event can be added to a queue
        // that has already been detached and then be lost.
        synchronized (this) {
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }
        // Iteration runs outside the lock over a live ConcurrentHashMap entry set, so a handler
        // added or removed meanwhile may or may not see this event. Each handler gets its own task
        // on its own executor.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(EventDelivery.of(entry, event));
        }
    }

    /** Hands the event to the handler held by the entry. */
    static void deliver(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        // Lookup uses the event's exact type, so handlers registered for a supertype are not
        // matched.
        Map<EventHandler<Object>, Executor> subscribers = handlerMap.get(event.getType());
        if (subscribers == null) {
            return Collections.emptySet();
        }
        return subscribers.entrySet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // Subscribing the same handler twice replaces its executor rather than adding a second
        // entry.
        if (!handlerMap.containsKey(type)) {
            handlerMap.put(type, new ConcurrentHashMap<>());
        }

        handlerMap.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        // Falls back to the executor given to the constructor.
        subscribe(type, defaultExecutor, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        // Unsubscribing from an unknown type, or a handler that was never added, changes nothing.
        if (!handlerMap.containsKey(type)) {
            return;
        }
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
        handlers.remove(handler);
        // Dropping emptied types keeps the map from growing with classes that have no handlers
        // left.
        if (handlers.isEmpty()) {
            handlerMap.remove(type);
        }
    }

    /** Stops queueing and publishes the events queued so far. */
    final void enablePublishingAndFlushPending() {
        Queue<Event<?>> events;
        // Swapping the queue out under the lock lets the publishing below run without it. Later
        // calls find null and do nothing.
        synchronized (this) {
            if (pendingEvents != null) {
                events = pendingEvents;
                pendingEvents = null;
            } else {
                events = null;
            }
        }

        if (events != null) {
            for (Event<?> event : events) {
                // pendingEvents is already null here, so each call dispatches instead of queueing
                // again, and queue order is kept.
                publish(event);
            }
        }
    }

}
