/*
 * Stand-in for the PLC (the robot cell's controller); the PLC itself is a device and is not
 * rebuilt here. It answers the client's PLC_Request over REP and publishes each answer over PUB,
 * both bound on loopback only. Start after the build, from the repository root:
 *   java -cp "target/dependency/*" stubs/PlcStandIn.java <request port> <publish port>
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class PlcStandIn {
    private static final Pattern COMMAND = Pattern.compile("\"command\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) {
        String state = "stopped";
        try (ZContext context = new ZContext()) {
            ZMQ.Socket replier = context.createSocket(SocketType.REP);
            replier.bind("tcp://127.0.0.1:" + args[0]);
            ZMQ.Socket publisher = context.createSocket(SocketType.PUB);
            publisher.bind("tcp://127.0.0.1:" + args[1]);
            System.out.println("PLC stand-in: requests on " + args[0] + ", publishing on " + args[1]);

            while (!Thread.currentThread().isInterrupted()) {
                Matcher matcher = COMMAND.matcher(replier.recvStr());
                String command = matcher.find() ? matcher.group(1) : "";
                boolean known = true;
                switch (command) {
                    case "start":
                        state = "running";
                        break;
                    case "stop.part":
                        state = "partly stopped";
                        break;
                    case "stop.all":
                        state = "stopped";
                        break;
                    case "status":
                        break;
                    default:
                        known = false;
                }
                String answer = "{\"command\": \"" + command + "\", "
                        + (known ? "" : "\"error\": \"unknown command\", ")
                        + "\"state\": \"" + state + "\"}";
                replier.send(answer);
                publisher.sendMore(command);
                publisher.send(answer);
                System.out.println(answer);
            }
        }
    }
}
