// Working replacement for Cloud Firestore (a server that can't be had): a query over the in-memory documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {

    final Map<String, Map<String, Object>> documents;
    private final String field;
    private final Object value;

    Query(Map<String, Map<String, Object>> documents, String field, Object value) {
        this.documents = documents;
        this.field = field;
        this.value = value;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(documents, field, value);
    }

    /** A completed task whose listeners run on the main thread, as the Firestore client delivers them. */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> matches = new ArrayList<>();
        synchronized (documents) {
            for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
                Map<String, Object> data = document.getValue();
                if (field == null || data.containsKey(field) && equal(data.get(field), value)) {
                    matches.add(new DocumentSnapshot(document.getKey(), data));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(matches));
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
