// Stand-in for Firebase Storage, which no registry serves and whose server can't be had here: each
// bucket is a folder on this machine, under the temporary directory. Only the members that the app
// calls.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final File BUCKETS = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    private final File bucket;

    private FirebaseStorage(File bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        return getInstance("gs://default");
    }

    /** url names the bucket, as in gs://name. */
    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(new File(BUCKETS, url.replaceFirst("^gs://", "")));
    }

    public StorageReference getReference() {
        return new StorageReference(bucket);
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }
}
