// Stand-in for Firebase Storage (see FirebaseStorage): a stored object's place in its bucket folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(uri, file);
    }

    /** The stored copy's file URI, which Picasso loads; fails where nothing is stored. */
    public Task<Uri> getDownloadUrl() {
        if (file.isFile()) {
            return Tasks.forResult(Uri.fromFile(file));
        }
        // This fails with FileNotFoundException, where Firebase fails with a StorageException.
        return Tasks.forException(new FileNotFoundException("Object does not exist at location " + file));
    }
}
