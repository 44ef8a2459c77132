// Stand-in for com.google.firebase:firebase-firestore (not served): Query, filters over the
// documents of one collection of the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable: each where call returns a new Query with one more filter. A document matches when it
 * has every filtered field; numbers compare by value whatever their boxed type, strings by text.
 */
public class Query {

	final FirebaseFirestore firestore;
	final String collectionPath;
	private final List<Object[]> filters;	// {field, "==" or ">", value}

	Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters) {
		this.firestore = firestore;
		this.collectionPath = collectionPath;
		this.filters = filters;
	}

	public Query whereEqualTo(String field, Object value) {
		return with(field, "==", value);
	}

	public Query whereGreaterThan(String field, Object value) {
		return with(field, ">", value);
	}

	private Query with(String field, String op, Object value) {
		List<Object[]> f = new ArrayList<>(filters);
		f.add(new Object[]{field, op, value});
		return new Query(firestore, collectionPath, f);
	}

	public Task<QuerySnapshot> get() {
		return get(Source.SERVER);
	}

	/** The store is in-process, so every source reads the same documents. */
	public Task<QuerySnapshot> get(Source source) {
		List<DocumentSnapshot> result = new ArrayList<>();
		for (DocumentSnapshot d : firestore.documentsOf(collectionPath)) {
			if (matches(d))
				result.add(d);
		}
		TaskCompletionSource<QuerySnapshot> tcs = new TaskCompletionSource<>();
		tcs.setResult(new QuerySnapshot(result));
		return tcs.getTask();
	}

	private boolean matches(DocumentSnapshot d) {
		for (Object[] f : filters) {
			Object actual = d.get((String) f[0]);
			if (actual == null)
				return false;
			Integer cmp = compare(actual, f[2]);
			boolean ok;
			if ("==".equals(f[1]))
				ok = cmp != null ? cmp == 0 : actual.equals(f[2]);
			else
				ok = cmp != null && cmp > 0;
			if (!ok)
				return false;
		}
		return true;
	}

	/** Order of two numbers or two strings; null when they cannot be ordered. */
	private static Integer compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			if (isIntegral(a) && isIntegral(b))
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof String && b instanceof String)
			return ((String) a).compareTo((String) b);
		return null;
	}

	private static boolean isIntegral(Object n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}
}
