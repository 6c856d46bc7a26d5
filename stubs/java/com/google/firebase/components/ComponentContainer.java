// Stand-in for firebase-components' ComponentContainer (beside the Component stand-in, as no served version holds the member of Component that InstanceFactory calls).
package com.google.firebase.components;

public interface ComponentContainer {
}
