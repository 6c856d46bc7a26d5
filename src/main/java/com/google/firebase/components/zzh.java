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

class zzh implements Publisher, Subscriber {

    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza;
    private final Executor zzc;
    private Queue<Event<?>> zzb;

    zzh(Executor executor) {
        zza = new HashMap<>();
        zzb = new ArrayDeque<>();
        this.zzc = executor;
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (zzb != null) {
                zzb.add(event);
                return;
            }
        }
        for (Map.Entry<EventHandler<Object>, Executor> entry : zza(event)) {
            entry.getValue().execute(zzi.zza(entry, event));
        }
    }

    /** Hands the event to the handler held by the entry. */
    static void access$2000(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
        Map<EventHandler<Object>, Executor> subscribers = zza.get(event.getType());
        if (subscribers == null) {
            return Collections.emptySet();
        }
        return subscribers.entrySet();
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!zza.containsKey(type)) {
            zza.put(type, new ConcurrentHashMap<>());
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        Object eventHandler = handler;
        zza.get(type).put((EventHandler<Object>) eventHandler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, zzc, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (!zza.containsKey(type)) {
            return;
        }
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(type);
        handlers.remove(handler);
        if (handlers.isEmpty()) {
            zza.remove(type);
        }
    }

    /** Stops queueing and publishes the events queued so far. */
    final void zza() {
        Queue<Event<?>> events;
        synchronized (this) {
            if (zzb != null) {
                events = zzb;
                zzb = null;
            } else {
                events = null;
            }
        }

        if (events != null) {
            for (Event<?> event : events) {
                publish(event);
            }
        }
    }

}
