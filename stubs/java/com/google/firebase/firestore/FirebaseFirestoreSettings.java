// Working replacement for Cloud Firestore (a server that can't be had): settings kept, with nothing to tune in memory.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    public static class Builder {
        public Builder setTimestampsInSnapshotsEnabled(boolean enabled) {
            return this;
        }

        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
