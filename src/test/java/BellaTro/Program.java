/*
 * Starts BellaTro.BellaTro in a new JVM with the board list in FTD2XX_STUB_DEVICES, the licence
 * URL as a property and target/stubs first on the class path, and captures exit code, stdout and
 * stderr. licenseServer returns once its server accepts connections.
 */
package BellaTro;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the program as its own process, the way users run it: the device stand-in's boards in
 * FTD2XX_STUB_DEVICES and target/stubs ahead of the class path. Also starts the licence server's
 * stand-in.
 */
final class Program {
    /**
     * The running JVM's own java executable, so child processes use the same runtime.
     */
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    final int exitCode;
    final String out;
    final String err;

    private Program(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    static Program run(String devices, String licenseServer, String... args) throws Exception {
        // Classes in target/stubs are found before same-named ones later on the class path.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Dlicense.server=" + licenseServer,
                "-cp", "target/stubs" + File.pathSeparator + System.getProperty("java.class.path"), "BellaTro.BellaTro"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("FTD2XX_STUB_DEVICES", devices);
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        // Output goes to files rather than pipes, so waitFor cannot hang on a full pipe buffer.
        Process process = builder.redirectOutput(out).redirectError(err).start();
        int exitCode = process.waitFor();
        return new Program(exitCode, read(out), read(err));
    }

    static String read(File file) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Deletes the file after reading, so each file can be read only once.
        file.delete();
        return text;
    }

    static int freePort() throws Exception {
        try(ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts `java stubs/LicenseServer.java PORT` with its output in log, once it listens. */
    static Process licenseServer(int port, File log) throws Exception {
        // The java launcher runs the single source file directly; stderr is merged into the log.
        Process server = new ProcessBuilder(JAVA, "stubs/LicenseServer.java", String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
        // Polls up to 300 times, 100 ms apart, about 30 seconds in all, until a connection
        // succeeds.
        for(int i = 0; i < 300; i++) {
            try(Socket socket = new Socket("localhost", port)) {
                return server;
            }
            catch(java.io.IOException ex) {
                Thread.sleep(100);
            }
        }
        server.destroy();
        throw new IllegalStateException("licence server stand-in did not start");
    }
}
