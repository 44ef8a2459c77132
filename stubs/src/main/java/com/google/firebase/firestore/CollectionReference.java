// Stand-in for com.google.firebase:firebase-firestore (not served): CollectionReference, a
// collection of the in-process store and the query over all of its documents.
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {

	CollectionReference(FirebaseFirestore firestore, String path) {
		super(firestore, path, new ArrayList<Object[]>());
	}

	public DocumentReference document(String documentPath) {
		return new DocumentReference(firestore, collectionPath + "/" + documentPath);
	}
}
