// Stand-in for an ELM327 adapter and a car: a plain TCP server on loopback that answers each
// command from a reply table its user gives in a file. No replies are built in.
//
// Reply file: one "COMMAND => REPLY" per line; lines starting with # and blank lines are ignored.
// The command is compared upper-case with spaces removed. In a reply, a literal \r separates the
// lines of one answer, and | separates answers that are given in turn (cycled), so live values
// change; a command given on several lines adds its answers to the same cycle.
//
// Behaviour: reads bytes up to '\r' ('\n' ignored), echoes the command when echo is on (ATZ turns
// it on, ATE0 off, ATE1 on), then writes the reply and "\r\r>". Unknown commands answer "?".
// keepEchoOffAfterReset(), called only by a test's or a try's own code, makes ATZ leave echo off,
// as the adapter is after a signed copy's set-up command.
// Run: java elm327.Elm327StandIn <reply file> [port, 0 = a free one]
package elm327;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Elm327StandIn implements Closeable {
    private final Map<String, List<String>> replies = new HashMap<>();
    private final Map<String, Integer> turns = new HashMap<>();
    private final ServerSocket server;
    private volatile boolean running;
    private volatile boolean echoAfterReset = true;
    private volatile Socket conversation;

    public Elm327StandIn(String replyFile, int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(replyFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            int arrow = line.indexOf("=>");
            if (arrow < 0) throw new IOException("No \"=>\" in line: " + line);
            String command = normalise(line.substring(0, arrow));
            List<String> list = replies.computeIfAbsent(command, k -> new ArrayList<>());
            for (String answer : line.substring(arrow + 2).split("\\|")) {
                list.add(answer.trim().replace("\\r", "\r").replaceAll(" *\r *", "\r"));
            }
        }
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    }

    static String normalise(String command) {
        return command.replace(" ", "").trim().toUpperCase(Locale.US);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** From now on ATZ leaves echo off. Only a test's or a try's own code calls this. */
    public void keepEchoOffAfterReset() {
        echoAfterReset = false;
    }

    /** Accepts connections on a background thread, one conversation at a time. */
    public void start() {
        running = true;
        Thread accept = new Thread("Elm327StandIn") {
            @Override
            public void run() {
                while (running) {
                    try (Socket socket = server.accept()) {
                        conversation = socket;
                        converse(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException e) {
                        // the peer went away or the server was closed
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    private void converse(InputStream in, OutputStream out) throws IOException {
        // Echo starts on for each new connection, but an ELM327 keeps its settings in the chip, so
        // a real adapter keeps its last echo setting across a reconnect.
        boolean echo = true;
        StringBuilder received = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') continue;
            if (b != '\r') {
                received.append((char) b);
                continue;
            }
            String raw = received.toString();
            received.setLength(0);
            String command = normalise(raw);
            StringBuilder answer = new StringBuilder();
            if (echo) answer.append(raw).append('\r');
            // Only echo is reset here; an ELM327's ATZ restores all its settings to their
            // defaults, such as headers and spaces, none of which this class tracks.
            if (command.equals("ATZ")) echo = echoAfterReset;
            if (command.equals("ATE1")) echo = true;
            if (command.equals("ATE0")) echo = false;
            answer.append(reply(command)).append("\r\r>");
            out.write(answer.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    /** The next answer for the command, in turn; "?" when the table has none. */
    synchronized String reply(String command) {
        List<String> list = replies.get(command);
        if (list == null) return "?";
        int turn = turns.getOrDefault(command, 0);
        turns.put(command, turn + 1);
        return list.get(turn % list.size());
    }

    @Override
    public void close() {
        running = false;
        try { server.close(); } catch (IOException e) { }
        // the adapter goes away: the open conversation is cut off (reset, not an orderly close)
        try {
            if (conversation != null) {
                conversation.setSoLinger(true, 0);
                conversation.close();
            }
        } catch (IOException e) { }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java elm327.Elm327StandIn <reply file> [port]");
            System.exit(2);
        }
        Elm327StandIn standIn = new Elm327StandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        standIn.start();
        System.out.println("ELM327 stand-in on 127.0.0.1:" + standIn.getPort() + " answering from " + args[0]);
        Thread.currentThread().join();
    }
}
