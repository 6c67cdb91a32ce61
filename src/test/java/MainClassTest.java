/*
 * Runs MainClass.main as a user would: each test scripts the lines typed on standard input,
 * captures standard output in a buffer, and binds a ZeroMQ peer on a random loopback port that
 * records what the client sends. Request tests compare the recorded messages with the command JSON
 * files in the working directory and check the order of printed replies. The subscribe test
 * publishes until the client shows a message, then checks which topics got through. After each
 * test, restore puts back the real standard output and closes the context.
 */
package main.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/** Drives MainClass.main as a user does, against a peer made here on 127.0.0.1. */
public class MainClassTest {
    /**
     * The real standard output is kept so restore can put it back; otherwise later tests would
     * print into an old buffer.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Every peer socket comes from this context, so closing it in restore closes them and frees
     * their ports.
     */
    private final ZContext context = new ZContext();
    /**
     * Synchronized because the answering thread adds to it while the test thread later reads it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @After
    public void restore() {
        System.setOut(stdout);
        context.close();
    }

    /** MainClass opens a new Scanner at every prompt, so each line is its own stream. */
    private void type(String... lines) {
        List<InputStream> streams = new ArrayList<>();
        for (String line : lines) {
            streams.add(new ByteArrayInputStream((line + "\n").getBytes()));
        }
        System.setIn(new SequenceInputStream(Collections.enumeration(streams)));
        // Autoflush makes output visible in the buffer right away, which the subscribe test needs
        // since it polls the buffer while main runs on another thread.
        System.setOut(new PrintStream(out, true));
    }

    private static String json(String name) throws Exception {
        // json("stop.part") reads stop.part.json, so a test can compare what was sent with the
        // file's text.
        return Files.readString(Path.of(name + ".json"));
    }

    @Test(timeout = 20000)
    public void requestSendsCommandFilesAndPrintsReplies() throws Exception {
        ZMQ.Socket peer = context.createSocket(SocketType.REP);
        int port = peer.bindToRandomPort("tcp://127.0.0.1");
        Thread answering = new Thread(() -> {
            // Three turns match the three requests typed below ("1", the empty file's name and
            // "4"); "-1" is typed last, and output must then end with "Bye".
            for (int i = 1; i <= 3; i++) {
                received.add(peer.recvStr());
                peer.send("reply " + i);
            }
        });
        answering.start();

        // An empty command file, typed by name, is sent as it is.
        Path empty = Files.createTempFile(Path.of("."), "empty", ".json");
        // The name is typed without its .json suffix, the form json() also takes.
        String emptyName = empty.getFileName().toString().replace(".json", "");
        type("1", "127.0.0.1", "" + port, "1", emptyName, "4", "-1");
        try {
            MainClass.main(new String[0]);
        } finally {
            Files.delete(empty);
        }
        answering.join(5000);

        // The empty file arrives as an empty string, between the start and status files.
        assertEquals(List.of(json("start"), "", json("status")), received);
        assertTrue(out.toString().contains("[Received] reply 1"));
        assertTrue(out.toString().contains("[Received] reply 3"));
        assertTrue(out.toString().trim().endsWith("Bye"));
    }

    @Test
    public void requestLoopSurvivesWrongNumberAndMissingReply() throws Exception {
        // A ROUTER peer can leave the second request unanswered and still answer the new socket.
        ZMQ.Socket peer = context.createSocket(SocketType.ROUTER);
        int port = peer.bindToRandomPort("tcp://127.0.0.1");
        Thread answering = new Thread(() -> {
            for (int i = 1; i <= 3; i++) {
                // A ROUTER frame set is the sender's identity, an empty delimiter, then the body.
                byte[] identity = peer.recv();
                peer.recv();
                received.add(peer.recvStr());
                // The second request (stop.all) is never answered, so the client must print a
                // receive time out, and the third reply must still print after it.
                if (i != 2) {
                    peer.sendMore(identity);
                    peer.sendMore("");
                    peer.send("reply " + i);
                }
            }
        });
        answering.start();

        type("1", "127.0.0.1", "" + port, "7", "2", "3", "4", "-1");
        MainClass.main(new String[0]);
        answering.join(5000);

        String printed = out.toString();
        assertTrue(printed.contains("!select wrong number!"));
        assertTrue(printed.contains("Cannot find json file"));
        assertEquals(List.of(json("stop.part"), json("stop.all"), json("status")), received);
        int timeOut = printed.indexOf("!!!ERROR!!!  Receive time out");
        assertTrue(printed.indexOf("[Received] reply 1") < timeOut);
        assertTrue(timeOut < printed.indexOf("[Received] reply 3"));
    }

    @Test
    public void subscribePrintsMessagesUnderTheTypedTopic() throws Exception {
        ZMQ.Socket publisher = context.createSocket(SocketType.PUB);
        int port = publisher.bindToRandomPort("tcp://127.0.0.1");
        // The topic "stop" matches by prefix, so stop.part and stop.all pass, but start does not.
        type("2", "127.0.0.1", "" + port, "stop");
        Thread client = new Thread(() -> {
            try {
                MainClass.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, since nothing typed ends the subscribe loop and the thread must not keep the JVM
        // alive.
        client.setDaemon(true);
        client.start();

        // Published until the subscription has reached the publisher.
        for (int i = 0; i < 100 && !out.toString().contains("stop.part : partly"); i++) {
            publisher.sendMore("stop.part");
            publisher.send("partly");
            Thread.sleep(100);
        }
        publisher.sendMore("start");
        publisher.send("running");
        publisher.sendMore("stop.all");
        publisher.send("stopped");
        for (int i = 0; i < 50 && !out.toString().contains("stop.all : stopped"); i++) {
            Thread.sleep(100);
        }

        assertTrue(out.toString().contains("stop.part : partly"));
        assertTrue(out.toString().contains("stop.all : stopped"));
        // "start" was sent between two messages that did arrive, so its absence shows it was
        // filtered, not lost.
        assertFalse(out.toString().contains("start : running"));
    }
}
