// Stand-in for firebase-components' ComponentFactory (beside the Component stand-in, as no served version holds the member of Component that InstanceFactory calls).
package com.google.firebase.components;

public interface ComponentFactory {
    Object create(ComponentContainer container);
}
