// Stand-in for Firebase Storage (see FirebaseStorage): copies a local file into the bucket folder
// on the main thread after the caller has added its listeners, reporting progress as it goes. The
// result is a real Task from play-services-tasks, which calls its listeners on the main thread.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final TaskCompletionSource<TaskSnapshot> result = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private TaskSnapshot progress;

    UploadTask(final Uri source, final File target) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Only the URI's path is read, so a content URI fails with FileNotFoundException
                // here, whereas Firebase reads any URI through the content resolver.
                upload(new File(source.getPath()), target);
            }
        });
    }

    private void upload(File source, File target) {
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long sent = 0;
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                sent += n;
                // The session URI here is the stored copy's file, not an upload session as in
                // Firebase.
                progress = new TaskSnapshot(sent, source.length(), Uri.fromFile(target));
                for (OnProgressListener<? super TaskSnapshot> listener : new ArrayList<>(progressListeners)) {
                    listener.onProgress(progress);
                }
            }
        } catch (IOException e) {
            // A failed copy fails the task with the IOException itself, where Firebase fails it
            // with a StorageException.
            result.setException(e);
            return;
        }
        result.setResult(progress != null ? progress : new TaskSnapshot(0, 0, Uri.fromFile(target)));
    }

    /** A listener added after the upload began is told the progress so far. */
    public UploadTask addOnProgressListener(final OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        final TaskSnapshot sofar = progress;
        if (sofar != null) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(sofar);
                }
            });
        }
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        result.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        result.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        result.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        result.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        result.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        result.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return result.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return result.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return result.getTask().isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return result.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X {
        return result.getTask().getResult(type);
    }

    @Override
    public Exception getException() {
        return result.getTask().getException();
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final Uri uploadSessionUri;

        TaskSnapshot(long bytesTransferred, long totalByteCount, Uri uploadSessionUri) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.uploadSessionUri = uploadSessionUri;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}
