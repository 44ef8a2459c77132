// Stand-in for com.google.firebase:firebase-firestore (not served): FirebaseFirestore, the entry
// point. This one is an in-process document store that starts empty; nothing leaves the process.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Documents are kept by full path ("trucks/ABC/weighings/5"). Snapshot listeners of a document get
 * the current snapshot on registration and a new one after every set() or delete() of it, posted
 * to the main looper like the real SDK does.
 */
public class FirebaseFirestore {

	private static FirebaseFirestore instance;

	private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
	private final Map<String, List<Registration>> listeners = new HashMap<>();

	private FirebaseFirestore() {
	}

	public static synchronized FirebaseFirestore getInstance() {
		if (instance == null)
			instance = new FirebaseFirestore();
		return instance;
	}

	public CollectionReference collection(String collectionPath) {
		return new CollectionReference(this, collectionPath);
	}

	synchronized DocumentSnapshot snapshot(String path) {
		Map<String, Object> data = documents.get(path);
		return new DocumentSnapshot(path, data != null ? new HashMap<>(data) : null);
	}

	/** Snapshots of the documents directly inside the collection, in id order. */
	synchronized List<DocumentSnapshot> documentsOf(String collectionPath) {
		List<DocumentSnapshot> result = new ArrayList<>();
		String prefix = collectionPath + "/";
		for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix).entrySet()) {
			if (!e.getKey().startsWith(prefix))
				break;
			if (e.getKey().indexOf('/', prefix.length()) < 0)
				result.add(new DocumentSnapshot(e.getKey(), new HashMap<>(e.getValue())));
		}
		return result;
	}

	/** Stores a copy of data, or deletes the document when data is null. */
	synchronized void write(String path, Map<String, ?> data) {
		Map<String, Object> old = data != null ? documents.put(path, new HashMap<String, Object>(data)) : documents.remove(path);
		// Listeners hear only of a real change.
		if (old == null ? data == null : old.equals(data))
			return;
		List<Registration> regs = listeners.get(path);
		if (regs != null) {
			for (Registration r : regs)
				deliver(r, path);
		}
	}

	synchronized ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
		Registration r = new Registration(path, listener);
		List<Registration> regs = listeners.get(path);
		if (regs == null) {
			regs = new ArrayList<>();
			listeners.put(path, regs);
		}
		regs.add(r);
		deliver(r, path);
		return r;
	}

	private void deliver(final Registration r, String path) {
		final DocumentSnapshot snap = snapshot(path);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!r.removed)
					r.listener.onEvent(snap, null);
			}
		});
	}

	private class Registration implements ListenerRegistration {
		final String path;
		final EventListener<DocumentSnapshot> listener;
		volatile boolean removed = false;

		Registration(String path, EventListener<DocumentSnapshot> listener) {
			this.path = path;
			this.listener = listener;
		}

		@Override
		public void remove() {
			removed = true;
			synchronized (FirebaseFirestore.this) {
				List<Registration> regs = listeners.get(path);
				if (regs != null)
					regs.remove(this);
			}
		}
	}
}
