/*
 * Loads the native library bundled on the classpath, with loadLibrary running the attempt at most
 * once. loadGipNetNativeLibrary maps the library name for the platform, checks that the classpath
 * holds it, then calls extractAndLoadLibraryFile for each candidate temp folder in turn. That
 * method runs cleanup, copies the resource to a uniquely named file next to an empty .lck marker,
 * checks the copy byte for byte against the resource, and passes the file to System.load. If no
 * folder works, the directories on java.library.path are tried with the plain mapped name. Failing
 * that, an exception lists every path tried. The .lck marker of a live process keeps its extracted
 * file safe from another process's cleanup, and both files are scheduled for deletion at exit.
 */
package com.dalrerel.core;

import com.dalrerel.core.util.OSInfo;
import com.dalrerel.core.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

class NativeLibLoader {
    /**
     * Together these form the LIBRARY_NAME-VERSION prefix that every extracted file name starts
     * with and that cleanup matches.
     */
    private static final String LIBRARY_NAME = GXunHelper.getNativeLibName();
    private static final String VERSION = GXunHelper.getVersion();
    /**
     * Only the first caller runs the search; concurrent callers return at once without waiting for
     * the load to finish.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * load native library file
     */
    public static void loadLibrary() throws Exception {
        // getAndSet marks the flag before any attempt, so if the attempt throws, later calls still
        // return without retrying.
        if (!loaded.getAndSet(true)) {
            List<String> tryTempDirs = new ArrayList<String>();
            tryTempDirs.add(System.getProperty("java.io.tmpdir"));
            //Get possible temp dir in all disks(include usb disk etc.)
            for (File root : File.listRoots()) {
                // Each file-system root adds a temp subfolder, e.g. root C:\ gives C:\temp and the
                // Unix root / gives /temp; a missing folder is created later by extractLibrary.
                tryTempDirs.add(new File(root, "temp").getAbsolutePath());
            }
            loadGipNetNativeLibrary(tryTempDirs);
        }
    }

    /**
     * try to delete old native library files that have no ".lck" file,if failed,ignore it.
     */
    private static void cleanup(String tempFolder) {
        File tempDir = new File(tempFolder);
        if (!tempDir.exists()) {
            return;
        }
        //find old native library files,the extension is not ".lck" and startswith LIBRARY_NAME"-"VERSION
        File[] nativeLibFiles = tempDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The prefix matches this version's extracted libraries and their lock files, and
                // the suffix test drops the locks, so only library files are candidates; other
                // versions never match.
                return name.startsWith(LIBRARY_NAME + "-" + VERSION) && !name.endsWith(".lck");
            }
        });
        //not null and delete
        if (nativeLibFiles != null) {
            for (File nativeLibFile : nativeLibFiles) {
                // A library whose name plus .lck still exists is kept, since extractLibrary
                // creates that marker and only exit-time deletion removes it.
                File lckFile = new File(nativeLibFile.getAbsolutePath() + ".lck");
                if (!lckFile.exists()) {
                    try {
                        // A failed delete is only logged, and the file stays a candidate for the
                        // next cleanup.
                        if (!nativeLibFile.delete()) {
                            System.err.println("[clean up] Failed to delete old native lib,path:" + nativeLibFile.getAbsolutePath());
                        }
                    } catch (SecurityException e) {
                        System.err.println("Failed to delete old native lib" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * check extracted native library file content is equals native library file content.
     */
    private static boolean contentsEquals(InputStream in1, InputStream in2) {
        try {

            // Buffering makes the single-byte reads below cheap; streams that are already buffered
            // are used as they are.
            if (!(in1 instanceof BufferedInputStream)) {
                in1 = new BufferedInputStream(in1);
            }
            if (!(in2 instanceof BufferedInputStream)) {
                in2 = new BufferedInputStream(in2);
            }

            // Compares byte by byte until in1 ends and returns false at the first mismatch.
            // Example: in1 "ab" and in2 "abc" agree for two bytes, but in2 then still yields 'c'
            // instead of -1, so the final check gives false.
            int ch = in1.read();
            while (ch != -1) {
                int ch2 = in2.read();
                if (ch != ch2) {
                    return false;
                }
                ch = in1.read();
            }
            int ch2 = in2.read();
            return ch2 == -1;
        } catch (Exception e) {
            // Any exception during reading yields false, so an unreadable stream counts as unequal
            // content.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Extracts and loads the specified library file
     *
     * @param libraryFileName Library to be extracted
     */
    private static boolean extractAndLoadLibraryFile(String libFolderForCurrentOS, String libraryFileName, String targetFolder) {
        // Old unlocked copies in this folder are removed before the new copy is written.
        cleanup(targetFolder);
        String libraryFileInJar = libFolderForCurrentOS + "/" + libraryFileName;
        // The random UUID makes each attempt's file name unique, so processes sharing a folder
        // don't overwrite each other's loaded copy, e.g. LIBRARY_NAME-VERSION-uuid-libfoo.so.
        final String uuid = UUID.randomUUID().toString();
        //native library name,with version and uuid.
        final String nativeLibName = String.format(LIBRARY_NAME + "-%s-%s-%s", VERSION, uuid, libraryFileName);
        final String extractedLckFileName = nativeLibName + ".lck";
        boolean extracted = extractLibrary(libraryFileInJar, targetFolder, nativeLibName, extractedLckFileName); // Extract the library contained in jar file
        if (!extracted) {
            return false;
        }
        return loadNativeLibrary(targetFolder, nativeLibName);
    }

    /**
     * extract this native library file to specified path.
     *
     * @param src          native library file path
     * @param targetDir    extracted path
     * @param nativeLibName    extracted file name
     * @param extractedLckFileName extracted lock file name
     */
    private static boolean extractLibrary(final String src, final String targetDir,
                                          final String nativeLibName, final String extractedLckFileName) {
        File dir = new File(targetDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }
        // extracted path & directory
        final File extractedLibFile = new File(dir, nativeLibName);
        File extractedLckFile = new File(dir, extractedLckFileName);

        InputStream reader = null;
        FileOutputStream writer = null;

        try {
            // src starts with '/', so the lookup is from the classpath root; when the resource is
            // absent nothing is written, and the final check fails to open the file and returns
            // false.
            reader = NativeLibLoader.class.getResourceAsStream(src);
            if (reader != null) {
                // The empty lock is created before the library file, so a cleanup running in
                // another process never sees the new library without its marker.
                if (!extractedLckFile.exists()) {
                    new FileOutputStream(extractedLckFile).close();
                }
                writer = new FileOutputStream(extractedLibFile);
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, bytesRead);
                }
                //set permission
                if (!extractedLibFile.setReadable(true)) {
                    System.err.println("Failed to set readable");
                }
                if (!extractedLibFile.setWritable(true, true)) {
                    System.err.println("Failed to set writable");
                }
                if (!extractedLibFile.setExecutable(true)) {
                    System.err.println("Failed to set executable");
                }
            }
        } catch (Exception e) {
            // This return waits for the finally block, which still schedules deletion and closes
            // both streams.
            return false;
        } finally {
            // deleteOnExit removes files in reverse order of registration, so the lock goes before
            // the library; a library that can't be deleted then is left without a lock, for a
            // later cleanup.
            extractedLibFile.deleteOnExit();
            extractedLckFile.deleteOnExit();
            closeSafely(writer);
            closeSafely(reader);
        }
        // Reopens the resource and the written file and compares them, which catches a truncated
        // copy.
        return checkExtractSuccess(src, extractedLibFile.getAbsolutePath());
    }

    private static void closeSafely(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * check extracted native library file content is equals native file content.
     */
    private static boolean checkExtractSuccess(String nativeLibFilePath, String extractedLibFilePath) {
        // A fresh resource stream is needed because the stream in extractLibrary has been read to
        // the end.
        InputStream nativeIn = NativeLibLoader.class.getResourceAsStream(nativeLibFilePath);
        InputStream extractedLibIn = null;
        try {
            extractedLibIn = new FileInputStream(extractedLibFilePath);
            if (!contentsEquals(nativeIn, extractedLibIn)) {
                System.err.printf("Failed to write a native library file at %s%n", extractedLibFilePath);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeSafely(nativeIn);
            closeSafely(extractedLibIn);
        }
        return true;
    }


    /**
     * load native library from path and name
     */
    private static boolean loadNativeLibrary(String path, String name) {
        // System.load needs an absolute path, so folder and name are joined and resolved; a
        // missing file returns false without trying.
        File libPath = new File(path, name);
        if (libPath.exists()) {
            try {
                System.load(libPath.getAbsolutePath());
                return true;
            } catch (UnsatisfiedLinkError e) {
                System.err.println("Failed to loadLibrary native library:" + name + ". osinfo: " + OSInfo.getNativeLibFolderPathForCurrentOS());
                return false;
            }
        } else {
            return false;
        }
    }

    private static void loadGipNetNativeLibrary(List<String> tryTempDirs) throws Exception {
        // Example for a name foo: Linux gives libfoo.so, kept as is; Windows gives foo.dll, which
        // becomes libfoo.dll; a .dylib name becomes libfoo.jnilib. The bundled files must carry
        // these names.
        String libName = System.mapLibraryName(LIBRARY_NAME);
        if (libName != null && libName.endsWith(".dll") && !libName.startsWith("lib")) {
            libName = "lib" + libName;
        }
        if (libName != null && libName.endsWith(".dylib")) {
            libName = libName.replace(".dylib", ".jnilib");
        }
        String libFolderForCurrentOS = String.format("/%s", OSInfo.getNativeLibFolderPathForCurrentOS());
        // Without a bundled file for this platform the method fails at once, before any folder is
        // touched.
        boolean hasNativeLib = hasResource(libFolderForCurrentOS + "/" + libName);
        if (!hasNativeLib) {
            throw new Exception("No native library for current os");
        }

        //try system temp path , then to extract and load native libs to user specified temp,maybe be any disk(include usb disk etc.)
        for (final String tempDir : tryTempDirs) {
            // not empty
            if (tempDir != null && !tempDir.isEmpty()) {
                // The first folder where extraction, verification and loading all succeed ends the
                // search; a failure moves on to the next folder.
                boolean success = extractAndLoadLibraryFile(libFolderForCurrentOS, libName, tempDir);
                if (success) {
                    System.out.printf(Locale.getDefault(), "Succeed to extract and load native library in temp dir (%s)%n", tempDir);
                    return;
                } else {
                    System.err.printf(Locale.getDefault(), "Failed to extract and load native library in temp dir (%s)%n", tempDir);
                }
            }
        }

        // try to find library in system dir  java.library.path
        String  javaLibPath = System.getProperty("java.library.path", "");
        // Directories on java.library.path are tried with the plain mapped name, not an extracted
        // copy; empty entries from doubled separators are skipped.
        for (final String ldPath : javaLibPath.split(File.pathSeparator))
        {
            if (ldPath.isEmpty())
                continue;
            if (loadNativeLibrary(ldPath, libName)) {
                return;
            }
            else {
                // Failed directories join the list only so that the final error names every place
                // tried.
                tryTempDirs.add(ldPath);
            }
        }

        throw new Exception(String.format("No native library found for os.name=%s, os.arch=%s, paths=[%s]",
                OSInfo.getOSName(),
                OSInfo.getArchName(),
                StringUtils.join(tryTempDirs, File.pathSeparator))
        );
    }

    private static boolean hasResource(String path)
    {
        return NativeLibLoader.class.getResource(path) != null;
    }
}
