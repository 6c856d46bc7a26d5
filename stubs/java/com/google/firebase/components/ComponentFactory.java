// Stand-in for firebase-components' ComponentFactory (no served version holds zzb's names).
package com.google.firebase.components;

public interface ComponentFactory {
    Object create(ComponentContainer container);
}
