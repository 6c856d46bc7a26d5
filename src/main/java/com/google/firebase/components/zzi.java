package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

final class zzi implements Runnable {

    private final Map.Entry<EventHandler<Object>, Executor> zza;
    private final Event<?> zzb;

    private zzi(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        this.zza = entry;
        this.zzb = event;
    }

    static Runnable zza(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        return new zzi(entry, event);
    }

    @Override
    public final void run() {
        zzh.access$2000(zza, zzb);
    }
}
