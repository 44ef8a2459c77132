// Stand-in for com.google.firebase:firebase-firestore (not served): ListenerRegistration, the
// handle of a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
	/** Stops the listener; calling it again does nothing. */
	void remove();
}
