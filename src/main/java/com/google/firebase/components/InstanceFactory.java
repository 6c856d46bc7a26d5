/*
 * Component factory that ignores the container and, on every create call, wraps the value it was
 * built with through Component.instance.
 */
package com.google.firebase.components;

final class InstanceFactory implements ComponentFactory {

    private final Object instance;

    private InstanceFactory(Object value) {
        this.instance = value;
    }

    public static ComponentFactory of(Object value) {
        return new InstanceFactory(value);
    }

    @Override
    public final Object create(ComponentContainer container) {
        return Component.instance(instance);
    }
}
