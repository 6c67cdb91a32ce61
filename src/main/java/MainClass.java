/*
 * Runs a console client for a ZeroMQ peer in one of two modes picked from standard input. Both
 * modes read an IP and port and connect to a tcp address built from them. Request mode sends the
 * contents of a local JSON file, chosen from a command menu, over a REQ socket and prints each
 * reply or a timeout. Subscribe mode filters a SUB socket by a typed topic and prints incoming
 * two-frame messages until the thread is interrupted.
 */
package main.java;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class MainClass {
    public static void main(String[] args) throws UnsupportedEncodingException {
        System.out.println("1. PLC_Request");
        System.out.println("2. PLC_Subscribe");
        System.out.print("Selected Number : ");
        Scanner SelectScan;
        SelectScan = new Scanner(System.in);
        String selected = SelectScan.nextLine();

        // Input other than "1" or "2" matches no case, so main returns without connecting.
        switch (selected) {
            case ("1"):
                System.out.println("Selected Request");
                request();
                break;
            case ("2"):
                System.out.println("Selected Subscribe");
                subscribe();
                break;
        }
    }

    private static void request() throws UnsupportedEncodingException {
        String ip = null;
        String port = null;

        System.out.print("IP : ");
        Scanner ipScan;
        ipScan = new Scanner(System.in);
        ip = ipScan.nextLine();

        System.out.print("Port : ");
        Scanner portScan;
        portScan = new Scanner(System.in);
        port = portScan.nextLine();

        ZContext context = new ZContext();
        ZMQ.Socket socket = context.createSocket(SocketType.REQ);
        socket.connect("tcp://" + ip + ":" + port);

        while (true) {
            String fileNum;

            // This runs at the start of every pass, so each reply wait is bounded at 5000 ms.
            socket.setReceiveTimeOut(5000);

            System.out.println("");

            System.out.println("Select number(1 ~ 4) || exit: -1");
            System.out.println("1. start");
            System.out.println("2. stop.part");
            System.out.println("3. stop.all");
            System.out.println("4. status");

            Scanner jsonScan;
            jsonScan = new Scanner(System.in);
            fileNum = jsonScan.nextLine();

            if (fileNum.equals("-1")) {
                break;
            }

            switch (fileNum) {
                case ("1"):
                    fileNum = "start";
                    break;
                case ("2"):
                    fileNum = "stop.part";
                    break;
                case ("3"):
                    fileNum = "stop.all";
                    break;
                case ("4"):
                    fileNum = "status";
                    break;
                // fileNum keeps the typed text here, so entering 7 makes fileReader look for
                // ./7.json.
                default:
                    System.out.println("!select wrong number!" + "\r");
                    break;
            }

            String result = fileReader(fileNum);

            // A null result means the file could not be opened or read. Skipping the send keeps
            // the REQ socket waiting to send, so the next pass may send again.
            if (result == null) {
                System.out.println("Cannot find json file" + "\r");
                continue;
            } else {
                socket.send(result.getBytes("UTF-8"), 0);
            }

            System.out.println("Sending...");
            System.out.println(result);

            // This blocks until a reply arrives or the timeout elapses, in which case it returns
            // null.
            byte[] reply = socket.recv(0);

            if (reply != null) {
                System.out.println("[Received] " + new String(reply, "UTF-8") + " " + "\r");
            } else {
                System.out.println("!!!ERROR!!!  Receive time out");

                // A REQ socket that missed its reply cannot send again, so it is recreated
                context.destroySocket(socket);
                socket = context.createSocket(SocketType.REQ);
                socket.connect("tcp://" + ip + ":" + port);
                // The 1000 ms value is replaced by 5000 ms at the top of the next pass, before any
                // recv uses it.
                socket.setReceiveTimeOut(1000);
            }
        }
        // This is reached only when -1 is entered, because every other path loops.
        context.close();
        System.out.println("System terminated");
        System.out.println("Bye");
    }



    private static void subscribe() throws UnsupportedEncodingException {
        String ip = null;
        String port = null;

        System.out.print("IP : ");
        Scanner ipScan;
        ipScan = new Scanner(System.in);
        ip = ipScan.nextLine();

        System.out.print("Port : ");
        Scanner portScan;
        portScan = new Scanner(System.in);
        port = portScan.nextLine();

        System.out.print("topic : ");
        Scanner topicScan;
        topicScan = new Scanner(System.in);
        String topic = topicScan.nextLine();

        try (ZContext context = new ZContext()) {
            ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
            subscriber.connect("tcp://" + ip + ":" + port);
            // The topic bytes are matched as a prefix of the first frame of each published
            // message.
            subscriber.subscribe(topic.getBytes("UTF-8"));

            System.out.println("subscribe...");

            while (!Thread.currentThread().isInterrupted()) {
                // Each message is read as two frames, the topic frame and then the body, so both
                // reads keep the pairs aligned.
                String address = subscriber.recvStr();
                String contents = subscriber.recvStr();
                System.out.println(address + " : " + contents);
            }
        }
    }
    /**
     * Returns the text of ./<fileName>.json, resolved from the working directory, or null if the
     * file is missing or an IOException occurs.
     */
    private static String fileReader(String fileName) {
        String filepath = "./" + fileName + ".json";
        String jsonStr = null;

        try {
            FileInputStream fileStream;
            fileStream = new FileInputStream(filepath);
            // The buffer is sized by available(), and the loop keeps only the text from the first
            // read.
            byte[] readBuffer = new byte[fileStream.available()];
            // An empty file reads 0 bytes on every pass, so the loop ends once the text is taken.
            while (fileStream.read(readBuffer) != -1 && jsonStr == null) {
                // The bytes are decoded with the platform default charset, while request
                // re-encodes the text as UTF-8 before sending.
                jsonStr = new String(readBuffer);
            }
            fileStream.close();

        } catch (FileNotFoundException e) {
            e.getStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }
}
