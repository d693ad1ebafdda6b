/*
 * A stand-in for the monitoring server, not the real one: a small TCP server on this machine, port 8888,
 * that keeps what it is told and answers the monitor app from that. It prints each request it gets.
 *
 *   java -cp <gson jar> stubs/MonitorServer.java
 *
 * Commands on its standard input:
 *   assign NAME PIN STATUS STREAM   assigns a camera to the monitors (pushes webcamassignment)
 *   status PIN STATUS               changes a camera's status (pushes webcamassignment)
 *   motion PIN EVENTFILENAME        a motion event, now that camera's latest (pushes analyticresult)
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorServer implements Closeable {
    private static final String USAGE = "commands: assign NAME PIN STATUS STREAM | status PIN STATUS | motion PIN EVENTFILENAME";

    private final Map<String, JsonObject> cameras = new LinkedHashMap<>();
    private final Map<String, String> latestEvents = new HashMap<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final List<OutputStream> monitors = new CopyOnWriteArrayList<>();
    /** Every request received, in order. */
    public final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;

    public MonitorServer() throws IOException {
        serverSocket = new ServerSocket(8888, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptConnections).start();
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket connection = serverSocket.accept();
                connections.add(connection);
                new Thread(() -> serve(connection)).start();
            }
        } catch (IOException closed) {
            // close() ends the server
        }
    }

    // Each request is a head, a blank line, then one line of json
    private void serve(Socket connection) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = connection.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("{")) {
                    JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                    System.out.println("request: " + request);
                    requests.add(request);
                    answer(request, out);
                }
            }
        } catch (IOException closed) {
            // the monitor went away
        }
    }

    private synchronized void answer(JsonObject request, OutputStream out) {
        String pin = request.has("pin") ? request.get("pin").getAsString() : null;
        switch (request.get("method").getAsString()) {
            case "register":
                monitors.add(out);
                JsonArray list = new JsonArray();
                cameras.values().forEach(list::add);
                JsonObject cameraList = message("cameralist");
                cameraList.add("cameras", list);
                send(out, cameraList);
                break;
            case "removewebcam":
                cameras.remove(pin);
                send(out, message("ack"));
                break;
            case "getlatesteventfilename":
                JsonObject latest = message("latesteventfilename");
                latest.addProperty("pin", pin);
                latest.addProperty("eventfilename", latestEvents.get(pin));
                send(out, latest);
                break;
            default:
                break;
        }
    }

    /** Carries out one command line, as typed on the standard input. */
    public synchronized void command(String line) {
        String[] words = line.trim().split("\\s+");
        JsonObject camera;
        switch (words[0]) {
            case "assign":
                camera = new JsonObject();
                camera.addProperty("name", words[1]);
                camera.addProperty("pin", words[2]);
                camera.addProperty("status", words[3]);
                camera.addProperty("ffserverstream", words[4]);
                cameras.put(words[2], camera);
                break;
            case "status":
                camera = cameras.get(words[1]);
                camera.addProperty("status", words[2]);
                break;
            case "motion":
                latestEvents.put(words[1], words[2]);
                JsonObject event = message("analyticresult");
                event.addProperty("pin", words[1]);
                event.addProperty("eventfilename", words[2]);
                push(event);
                return;
            default:
                System.out.println(USAGE);
                return;
        }
        JsonObject assignment = camera.deepCopy();
        assignment.addProperty("method", "webcamassignment");
        push(assignment);
    }

    /** Sends a message to every registered monitor. */
    public void push(JsonObject message) {
        for (OutputStream out : monitors) {
            send(out, message);
        }
    }

    private static JsonObject message(String method) {
        JsonObject message = new JsonObject();
        message.addProperty("method", method);
        return message;
    }

    private void send(OutputStream out, JsonObject message) {
        String json = message.toString();
        String framed = "HTTP/1.0 200 OK\r\nContent-Length: " + json.length() + "\r\n\r\n" + json + "\r\n";
        try {
            synchronized (out) {
                out.write(framed.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException gone) {
            monitors.remove(out);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket connection : connections) {
            connection.close();
        }
    }

    public static void main(String[] args) throws IOException {
        MonitorServer server = new MonitorServer();
        System.out.println("monitoring server stand-in on port 8888; " + USAGE);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            try {
                server.command(line);
            } catch (RuntimeException e) {
                System.out.println(USAGE);
            }
        }
        server.close();
    }
}
