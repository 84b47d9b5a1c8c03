package com.obrelio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The stubs/ stand-in for the central servers, started as its own process; operator commands are
 * typed on its standard input and everything it says goes to a log.
 */
class Central implements AutoCloseable {
    final Process process;
    final PrintWriter console;
    final Path log;
    final List<Socket> drivers = new ArrayList<>();

    Central() throws Exception {
        log = Files.createTempFile("central", ".log");
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/CentralServer.java")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        console = new PrintWriter(process.getOutputStream(), true);
        long end = System.currentTimeMillis() + 30000;
        while (!log().contains("servidor central listo")) {
            if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException(log());
            Thread.sleep(100);
        }
    }

    void type(String command) {
        console.println(command);
    }

    /** Types the command and waits, in real time only, until the log shows its effect. */
    void type(String command, String effect) throws Exception {
        int before = log().split(effect, -1).length;
        type(command);
        long end = System.currentTimeMillis() + 10000;
        while (log().split(effect, -1).length == before && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    String log() throws Exception {
        return Files.readString(log);
    }

    /** Another driver's app: a raw connection that sends these packets and answers nothing. */
    BufferedReader driver(String... packets) throws Exception {
        Socket socket = new Socket("127.0.0.1", 6081);
        drivers.add(socket);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        for (String p : packets) {
            out.println(p);
            in.readLine();
        }
        return in;
    }

    @Override
    public void close() throws Exception {
        for (Socket s : drivers) s.close();
        process.destroy();
        process.waitFor();
        Files.deleteIfExists(log);
    }
}
