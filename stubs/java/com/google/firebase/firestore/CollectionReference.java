// Working replacement for Cloud Firestore (a server that can't be had): one in-memory collection.
package com.google.firebase.firestore;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(Map<String, Map<String, Object>> documents) {
        super(documents, null, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(documents, id);
    }
}
