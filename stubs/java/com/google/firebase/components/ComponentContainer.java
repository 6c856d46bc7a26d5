// Stand-in for firebase-components' ComponentContainer (no served version holds zzb's names).
package com.google.firebase.components;

public interface ComponentContainer {
}
