// Stand-in for com.google.firebase:firebase-firestore (not served): DocumentSnapshot, a copy of
// one document of the in-process store at one moment.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

	private final String path;
	private final Map<String, Object> data;	// null when the document does not exist

	DocumentSnapshot(String path, Map<String, Object> data) {
		this.path = path;
		this.data = data;
	}

	public String getId() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public boolean exists() {
		return data != null;
	}

	public Object get(String field) {
		return data != null ? data.get(field) : null;
	}

	/** A copy of the fields, or null when the document does not exist. */
	public Map<String, Object> getData() {
		return data != null ? new HashMap<>(data) : null;
	}

	@Override
	public String toString() {
		return "DocumentSnapshot{key=" + path + ", data=" + data + "}";
	}
}
