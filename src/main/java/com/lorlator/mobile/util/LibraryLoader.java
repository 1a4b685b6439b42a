package com.lorlator.mobile.util;

import android.content.Context;

import java.io.File;

/**
 * Loads a native library from the library path, else from the app's native library directory.
 * Throws UnsatisfiedLinkError when neither has it.
 */
public final class LibraryLoader {

    public static void load(Context context, String libName, ClassLoader loader) {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            // On Android, mapLibraryName("foo") gives "libfoo.so".
            File lib = new File(context.getApplicationInfo().nativeLibraryDir, System.mapLibraryName(libName));
            if (!lib.isFile()) {
                // Rethrows the first error when no file is found there either.
                throw e;
            }
            System.load(lib.getAbsolutePath());
        }
        Log.i("yy-media", "[LibraryLoader]loaded " + libName);
    }
}
