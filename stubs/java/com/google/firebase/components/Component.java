// Stand-in for firebase-components' Component: no served version holds the member that InstanceFactory calls.
package com.google.firebase.components;

public final class Component {

    /** The body of the factory that InstanceFactory makes: gives the value back. */
    static Object instance(Object value) {
        return value;
    }
}
