// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), not the real one: a path
// in the store; putFile copies a local file there on a background thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {
    private static final Executor UPLOADS = Executors.newSingleThreadExecutor();
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String p = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(root, p);
    }

    /** Uploads a file: Uri; the task's result is the number of bytes stored. */
    public Task<Long> putFile(Uri uri) {
        return Tasks.call(UPLOADS, () -> {
            if (!"file".equals(uri.getScheme())) throw new IllegalArgumentException("not a file Uri: " + uri);
            File source = new File(uri.getPath());
            if (!source.isFile()) throw new FileNotFoundException(source.getPath());
            File target = new File(root, path);
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.length();
        });
    }
}
