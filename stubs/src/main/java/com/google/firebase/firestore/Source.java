// Stand-in for com.google.firebase:firebase-firestore (not served): Source, where a get() reads
// from. The in-process store has one place only, so the value is not acted on.
package com.google.firebase.firestore;

public enum Source {
	SERVER
}
