/*
 * Packs a random picture into a jar, writes node config files for sub ids 2001 and 2002 with free
 * loopback ports, and then runs FileReceiver and FileSender in child JVMs in a temporary folder.
 * The receiver must print its prompt before the sender starts, and it stops only after "exit" is
 * written to its input. The test passes when exactly one out_ file in the work folder holds the
 * picture's bytes.
 */
package com.dalrerel.core.demo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs FileReceiver and FileSender as a user does, in a folder that holds E:/opt/examplecorp. */
class FileTransferTest {

    /**
     * Runs the same java binary as this JVM, with the jar ahead of the compiled classes on the
     * classpath; the working directory is the temp folder, and stderr goes to the test's own
     * output.
     */
    private static Process start(Path dir, Path jar, String program) throws Exception {
        // The folder or jar that FileSender was loaded from supplies the demo classes to the child
        // JVM.
        Path classes = Path.of(FileSender.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", jar + File.pathSeparator + classes, "com.dalrerel.core.demo." + program)
                .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT);
        // The center stand-in's folder goes under TMPDIR, so nodes started by hand stay apart.
        builder.environment().put("TMPDIR", dir.toString());
        return builder.start();
    }

    @Test
    void pictureFromAJarArrivesWhole(@TempDir Path dir) throws Exception {
        // A picture that doesn't compress, packaged in a jar, is read back in pieces shorter
        // than a block.
        byte[] picture = new byte[300_000];
        // Random bytes with seed 7, so the data barely compresses and is the same on every run.
        new Random(7).nextBytes(picture);
        Path jar = dir.resolve("picture.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("image/test.png"));
            out.write(picture);
        }
        // The configs go here, and the received file is looked for here, under the temp folder.
        Path work = Files.createDirectories(dir.resolve("E:/opt/examplecorp"));
        for (int subId = 2001; subId <= 2002; subId++) {
            // The socket exists only to obtain a free port number and is closed before any node
            // binds it.
            try (ServerSocket socket = new ServerSocket(0)) {
                Files.writeString(work.resolve("props_gnode_" + subId + ".conf"), "gid=1000131\nsubId=" + subId
                        + "\nlistenIp=127.0.0.1\nlistenPort=" + socket.getLocalPort() + "\n");
            }
        }

        Process receiver = start(dir, jar, "FileReceiver");
        BufferedReader lines = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
        String line;
        // Reads the receiver's output up to its prompt line; if the receiver exits first, readLine
        // gives null and the loop ends.
        do {
            line = lines.readLine();
        } while (line != null && !line.startsWith("INPUT 'EXIT'"));
        Process sender = start(dir, jar, "FileSender");
        // waitFor returns false if the sender runs past 60 seconds, which fails the test.
        assertTrue(sender.waitFor(60, TimeUnit.SECONDS));
        OutputStream input = receiver.getOutputStream();
        // The prompt asks for EXIT, but lowercase is sent, followed by a newline, since a whole
        // line is read.
        input.write("exit\n".getBytes());
        input.flush();
        assertTrue(receiver.waitFor(60, TimeUnit.SECONDS));

        List<Path> received;
        try (Stream<Path> files = Files.list(work)) {
            received = files.filter(file -> file.getFileName().toString().startsWith("out_")).collect(Collectors.toList());
        }
        // Exactly one out_ file must exist, and it must match the picture byte for byte.
        assertEquals(1, received.size());
        assertArrayEquals(picture, Files.readAllBytes(received.get(0)));
    }
}
