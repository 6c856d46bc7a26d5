// Stand-in for firebase-components' Component: no served version holds the member that zzb calls.
package com.google.firebase.components;

public final class Component {

    /** The body of the factory that zzb makes: gives the value back. */
    static Object access$2100(Object value) {
        return value;
    }
}
