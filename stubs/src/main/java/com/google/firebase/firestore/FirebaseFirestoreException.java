// Stand-in for com.google.firebase:firebase-firestore (not served): FirebaseFirestoreException,
// the error a snapshot listener may get. The in-process store never raises it.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
	public FirebaseFirestoreException(String message) {
		super(message);
	}
}
