// Stand-in for com.google.firebase:firebase-firestore (not served): DocumentReference, one
// document path in the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class DocumentReference {

	private final FirebaseFirestore firestore;
	private final String path;

	DocumentReference(FirebaseFirestore firestore, String path) {
		this.firestore = firestore;
		this.path = path;
	}

	public CollectionReference collection(String collectionPath) {
		return new CollectionReference(firestore, path + "/" + collectionPath);
	}

	/** Replaces the whole document with a copy of the map. */
	public Task<Void> set(Map<String, ?> data) {
		firestore.write(path, data);
		return done();
	}

	public Task<Void> delete() {
		firestore.write(path, null);
		return done();
	}

	public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
		return firestore.listen(path, listener);
	}

	private static Task<Void> done() {
		TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
		tcs.setResult(null);
		return tcs.getTask();
	}
}
