// Working replacement for Cloud Firestore (a server that can't be had): documents held in memory by this process.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /**
     * Documents live only in this process's memory, not on Firestore's server, and every caller
     * shares them.
     */
    private final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
    private FirebaseFirestoreSettings firestoreSettings;

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return firestoreSettings;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings firestoreSettings) {
        this.firestoreSettings = firestoreSettings;
    }

    public synchronized CollectionReference collection(String name) {
        Map<String, Map<String, Object>> documents = collections.get(name);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(name, documents);
        }
        return new CollectionReference(documents);
    }
}
