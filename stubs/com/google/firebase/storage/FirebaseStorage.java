// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), not the real one. The
// storage service keeps its objects as files under the folder in the system property
// firebase.storage.dir (default: firebase-storage in java.io.tmpdir).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        File root = new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
        return new StorageReference(root, "");
    }
}
