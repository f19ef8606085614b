/*
 * Stands in for the restaurant's own server, which the guest app reaches over SOAP
 * (network/soap/WebServiceCommunication) and a WebSocket (network/ServerConnection). That server
 * cannot be had here, so this is a small working replacement: it keeps its state in memory, starts
 * from stubs/server/seed.json, serves the placeholder images under stubs/server/images and takes
 * the restaurant staff's side from a console. It binds 127.0.0.1 only.
 */
package ru.britezo.traktir.server;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server program: SOAP at /trguest/devicesoap, images at /images/, the device WebSocket on the
 * next port, and the staff console. Tests start it in-process with start(0) and drive the
 * staff side through command(line).
 */
public final class RestaurantServer {
    public static final String HOST = "127.0.0.1";
    public static final String SOAP_PATH = "/trguest/devicesoap";
    public static final Path DEFAULT_SEED = Paths.get("stubs", "server", "seed.json");

    private final ServerData data;
    private final Path imagesDir;
    private HttpServer http;
    private ExecutorService httpThreads;
    private DeviceSockets sockets;
    private StaffConsole console;

    public RestaurantServer() throws IOException {
        this(DEFAULT_SEED);
    }

    public RestaurantServer(Path seedFile) throws IOException {
        data = ServerData.load(seedFile);
        imagesDir = seedFile.toAbsolutePath().getParent().resolve("images");
    }

    /**
     * Starts listening; port 0 takes a free port. The device socket listens on the next port (on
     * a free one for port 0), so a server restarted on its port is found again by the devices that
     * registered with it. Returns the bound SOAP (HTTP) port.
     */
    public synchronized int start(int port) throws IOException {
        sockets = DeviceSockets.start(HOST, port == 0 ? 0 : port + 1);
        http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        httpThreads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "restaurant-server-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(httpThreads);
        String baseUrl = "http://" + HOST + ":" + http.getAddress().getPort();
        Operations operations = new Operations(data, baseUrl, HOST, sockets);
        http.createContext(SOAP_PATH, new SoapEndpoint(operations, baseUrl + SOAP_PATH));
        http.createContext("/images/", new ImageFiles(imagesDir));
        http.start();
        console = new StaffConsole(data, sockets);
        return getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            httpThreads.shutdownNow();
            http = null;
        }
        if (sockets != null) {
            sockets.shutdown();
            sockets = null;
        }
    }

    /** Performs one staff console command and returns what the console prints for it. */
    public String command(String line) {
        return console.perform(line);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getSocketPort() {
        return sockets.getPort();
    }

    /** "127.0.0.1:PORT", the text the app's About screen takes as its local server. */
    public String getHostAndPort() {
        return HOST + ":" + getPort();
    }

    public String getSoapUrl() {
        return "http://" + getHostAndPort() + SOAP_PATH;
    }

    /** Arguments: [port (default 8080)] [seed file (default stubs/server/seed.json)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED;
        RestaurantServer server = new RestaurantServer(seed);
        server.start(port);
        System.out.println("Restaurant server listening on " + server.getSoapUrl()
                + " (device WebSocket on port " + server.getSocketPort() + ")");
        System.out.println(StaffConsole.HELP);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String output = server.command(line);
            if (!output.isEmpty()) {
                System.out.println(output);
            }
        }
        if (line == null) {
            // No console (input closed): keep serving until the process is stopped.
            System.out.println("Console input closed; serving until the process is stopped.");
            Thread.currentThread().join();
        }
        server.stop();
    }
}
