package heise.utils;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {

    private FileUtils() {
    }

    /** The app's external files directories that exist (unavailable volumes are left out). */
    public static List<File> getExternalFilesDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        for (File dir : ContextCompat.getExternalFilesDirs(context, null))
            if (dir != null)
                dirs.add(dir);
        return dirs;
    }

    public static boolean isExternalStorageMounted(File directory) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(directory));
    }

    /** Deletes a file or directory tree; a missing file is no error, a failure throws UncheckedIOException. */
    public static void deleteRecursive(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null)
            for (File child : children)
                deleteRecursive(child);
        if (file.exists() && !file.delete())
            throw new UncheckedIOException(new IOException("Could not delete " + file));
    }
}
