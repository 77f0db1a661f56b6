// Working replacement for Cloud Firestore (a server that can't be had): one document's id and fields.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = new HashMap<>(data);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
