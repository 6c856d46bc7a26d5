/*
 * Checks that InstanceFactory's create returns the very object it wraps, and how EventBus handles
 * events: it holds them until publishing is enabled, hands them to each handler's executor,
 * delivers at once after that until unsubscribe, and refuses null arguments with
 * NullPointerException.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/** InstanceFactory, and EventBus with EventDelivery between the bus and the handlers. */
public class ComponentesTest {
    private final List<Runnable> pendientes = new ArrayList<>();
    /**
     * This executor only queues each task, so a test can see work handed over before any handler
     * runs; ejecutarPendientes then runs the queue in order.
     */
    private final Executor enEspera = pendientes::add;
    private final List<Object> recibidos = new ArrayList<>();
    private final EventHandler<String> textos = evento -> recibidos.add(evento.getPayload());

    private void ejecutarPendientes() {
        for (Runnable r : pendientes) {
            r.run();
        }
        // The queue is cleared after running, so a later call runs only tasks queued since;
        // without this the repeated flush check would run "uno" and "dos" again and count 4.
        pendientes.clear();
    }

    @Test
    public void instanceFactoryEntregaSuValor() {
        Object valor = new Object();
        assertSame(valor, InstanceFactory.of(valor).create(null));
    }

    @Test
    public void eventBusGuardaLosEventosHastaHabilitarloYLuegoLosEntregaUnaVezEnElExecutorDelHandler() {
        EventBus bus = new EventBus(Runnable::run);
        bus.subscribe(String.class, enEspera, textos);
        List<Object> enteros = new ArrayList<>();
        bus.subscribe(Integer.class, (EventHandler<Integer>) evento -> enteros.add(evento.getPayload()));
        bus.publish(new Event<>(String.class, "uno"));
        bus.publish(new Event<>(String.class, "dos"));
        // Before enablePublishingAndFlushPending, published events reach neither the handler nor
        // its executor.
        assertTrue(pendientes.isEmpty());

        bus.enablePublishingAndFlushPending();
        assertTrue(recibidos.isEmpty());
        assertEquals(2, pendientes.size());
        ejecutarPendientes();
        assertEquals(Arrays.asList("uno", "dos"), recibidos);
        assertTrue(enteros.isEmpty());

        // A second flush must not send "uno" and "dos" again, so recibidos stays at 2.
        bus.enablePublishingAndFlushPending();
        ejecutarPendientes();
        assertEquals(2, recibidos.size());
    }

    @Test
    public void eventBusHabilitadoEntregaEnSeguidaHastaQueSeCancelaLaSuscripcion() {
        EventBus bus = new EventBus(Runnable::run);
        bus.enablePublishingAndFlushPending();
        bus.subscribe(String.class, textos);
        bus.publish(new Event<>(String.class, "tres"));
        assertEquals(Arrays.asList("tres"), recibidos);

        bus.unsubscribe(String.class, textos);
        bus.publish(new Event<>(String.class, "cuatro"));
        assertEquals(1, recibidos.size());
    }

    @Test
    public void eventBusRechazaNulos() {
        EventBus bus = new EventBus(Runnable::run);
        // Each call passes null where a value is required; fail() is inside the try, so a call
        // that returns normally throws AssertionError, which this catch does not swallow.
        Runnable[] llamadas = {
            () -> bus.publish(null),
            () -> bus.subscribe(null, textos),
            () -> bus.subscribe(String.class, null, textos),
            () -> bus.unsubscribe(String.class, null),
        };
        for (Runnable llamada : llamadas) {
            try {
                llamada.run();
                fail();
            } catch (NullPointerException esperado) {
                // refused
            }
        }
    }
}
