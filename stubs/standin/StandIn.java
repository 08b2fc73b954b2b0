package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the carrier billing gateway, on one loopback HTTP port that the emulator reaches as
 * its JVM HTTP proxy (absolute-form requests) or directly (origin-form):
 * <ul>
 * <li>{@code POST .../servlet/checkAuth}: the carrier provisioning, AuthResult 0 and an AuthURL on
 * this port;</li>
 * <li>{@code POST /msp} (the AuthURL): the session start. Paid, the session-init packet goes to the
 * messaging server (MessagingServer, the other stand-in) and its reply comes back with
 * {@code <Status>0</Status>} and the {@code <Proxy>} of that server; unpaid, the answer is
 * {@code <Status>2</Status>}: the subscription notice offering the buy page, and no session;</li>
 * <li>{@code HEAD /msp}: the connectivity probe;</li>
 * <li>{@code GET /buy}, {@code GET /help}: plain pages (the buy page cannot make anyone paid).</li>
 * </ul>
 * The verdict is unpaid. Only code can change it: {@link #paid()}, overridden in a test.
 *
 * <p>Start: {@code java standin.StandIn [httpPort [socketPort]]} (defaults 8080 and 8081, 0 = any
 * free port).
 */
public class StandIn {

    /** The AuthURL path. */
    static final String SESSION_PATH = "/msp";

    private final int wantedHttpPort;
    private final MessagingServer messaging;
    private ServerSocket http;
    private volatile boolean running;
    private int txid;
    private final List<String> gateway = new ArrayList<String>();

    public StandIn(int httpPort, int socketPort) {
        wantedHttpPort = httpPort;
        messaging = new MessagingServer(socketPort);
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        standIn.start();
        System.out.println("stand-in: billing gateway http://127.0.0.1:" + standIn.httpPort()
                + "/ , messaging server 127.0.0.1:" + standIn.socketPort());
        Thread.currentThread().join();
    }

    /** Whether the account is paid up. The stand-in's answer is no. */
    protected boolean paid() {
        return false;
    }

    public void start() throws IOException {
        messaging.start();
        http = new ServerSocket(wantedHttpPort, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        MessagingServer.daemon(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket socket = http.accept();
                        MessagingServer.daemon(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }, "stand-in http");
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "stand-in billing gateway");
    }

    public void stop() {
        running = false;
        try {
            http.close();
        } catch (IOException e) {
            // closing anyway
        }
        messaging.stop();
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    public int socketPort() {
        return messaging.port();
    }

    /**
     * The gateway's exchanges, e.g. "checkAuth en", "probe", "session start: unpaid x-language=0
     * x-sessioninit=True ..." (with every X- header the client sent).
     */
    public synchronized List<String> gateway() {
        return new ArrayList<String>(gateway);
    }

    /** The requests the messaging server took from this account, decoded, e.g. "add bob@example.com". */
    public List<String> requests(String address) {
        return messaging.received(address);
    }

    /** The messages relayed to this account, as "sender: text". */
    public List<String> relayed(String address) {
        return messaging.relayed(address);
    }

    /** The server signs the account out (as when the service ends a session); false if it is not connected. */
    public boolean signOut(String address) {
        return messaging.signOut(address);
    }

    /**
     * From now on the server takes the requests of the account's connection but answers none (a reply that never
     * comes); false if it is not connected.
     */
    public boolean mute(String address) {
        return messaging.mute(address);
    }

    private synchronized void log(String line) {
        gateway.add(line);
    }

    // ---- HTTP

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String h = line(in); h.length() != 0; h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
            }
            byte[] body = body(in, headers);
            String method = request[0];
            String path = request.length > 1 ? request[1] : "/";
            if (path.indexOf("://") > 0) {
                // absolute form, as sent to a proxy
                int slash = path.indexOf('/', path.indexOf("://") + 3);
                path = slash < 0 ? "/" : path.substring(slash);
            }
            if (path.indexOf('?') >= 0) {
                path = path.substring(0, path.indexOf('?'));
            }
            OutputStream out = socket.getOutputStream();
            if (path.endsWith("/servlet/checkAuth")) {
                respond(out, 200, "text/xml", Packet.utf8(checkAuth(headers)), method);
            } else if (path.equals(SESSION_PATH) && method.equals("HEAD")) {
                log("probe");
                respond(out, 200, "text/plain", new byte[0], method);
            } else if (path.equals(SESSION_PATH) && method.equals("POST")) {
                respond(out, 200, "application/octet-stream", sessionStart(body, headers), method);
            } else if (path.equals("/buy") || path.equals("/help")) {
                log("page " + path);
                respond(out, 200, "text/html; charset=utf-8", Packet.utf8(page(path)), method);
            } else {
                respond(out, 404, "text/plain", Packet.utf8("not here\n"), method);
            }
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                s.append((char) c);
            }
        }
        if (c == -1 && s.length() == 0) {
            throw new IOException("end of request");
        }
        return s.toString();
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                copy(in, body, size);
            }
            while (line(in).length() != 0) {
                // trailer
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream to, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("body cut short");
            }
            to.write(c);
        }
    }

    private static void respond(OutputStream out, int code, String type, byte[] body, String method) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        if (!method.equals("HEAD")) {
            out.write(body);
        }
        out.flush();
    }

    // ---- the gateway's answers

    /**
     * One line, no declaration, no attributes, nothing after the last child: the shape
     * MsnClient.parseAuthNode reads. The language follows the request's Locale.
     */
    private String checkAuth(Map<String, String> headers) {
        String locale = headers.get("locale");
        log("checkAuth " + locale);
        return "<AuthResponse><SessionID>S" + System.currentTimeMillis() + "</SessionID>"
                + "<AuthProcessURI></AuthProcessURI>"
                + "<AuthURL>http://127.0.0.1:" + httpPort() + SESSION_PATH + "</AuthURL>"
                + "<GatewayURL></GatewayURL>"
                + "<CarrierName>Loopback</CarrierName>"
                + "<MSFTCarrierID>215</MSFTCarrierID>"
                + "<AuthResult>0</AuthResult>"
                + "<CarrierLanguage>" + ("zh-TW".equals(locale) ? 1 : 0) + "</CarrierLanguage>"
                + "<ProxyIP></ProxyIP></AuthResponse>";
    }

    /**
     * Body: int32 total, int32 length of the provisioning reply, that reply, the session-init
     * packet (just " " when the client resumes a session it left without signing out). Answer:
     * the packet length as four hex nibbles written '0'+n, the messaging server's reply packet, and
     * the tags MsnClient.exchangeXml scans for.
     */
    private byte[] sessionStart(byte[] body, Map<String, String> headers) throws IOException {
        byte[] packet = null;
        if (body.length >= 8) {
            int authLength = (body[4] & 255) << 24 | (body[5] & 255) << 16 | (body[6] & 255) << 8 | body[7] & 255;
            if (authLength >= 0 && 8 + authLength < body.length) {
                packet = new byte[body.length - 8 - authLength];
                System.arraycopy(body, 8 + authLength, packet, 0, packet.length);
            }
        }
        boolean paid = paid();
        byte[] reply = paid && packet != null ? messaging.startSession(packet) : null;
        if (reply == null) {
            reply = new byte[0];
        }
        // the X- headers carry the timeout log and the usage statistics of earlier sessions
        StringBuilder line = new StringBuilder("session start: " + (paid ? "paid" : "unpaid"));
        for (String name : new TreeMap<String, String>(headers).keySet()) {
            if (name.startsWith("x-")) {
                line.append(' ').append(name).append('=').append(headers.get(name));
            }
        }
        log(line.toString());
        String buyPage = "127.0.0.1:" + httpPort() + "/buy";
        StringBuilder tags = new StringBuilder();
        synchronized (this) {
            tags.append("<Txid>").append(++txid).append("</Txid>");
        }
        tags.append("<Status>").append(paid ? 0 : 2).append("</Status>");
        tags.append("<Proxy>127.0.0.1:").append(socketPort()).append("</Proxy>");
        if (paid) {
            long month = 30L * 24 * 60 * 60 * 1000;
            tags.append("<DueDate>").append(new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + month)))
                    .append("</DueDate>");
        } else {
            tags.append("<Msg>").append("1".equals(headers.get("x-language"))
                    ? "\u60a8\u5c1a\u672a\u8a02\u95b1\u6b64\u670d\u52d9\u3002\u8acb\u81f3\u8cfc\u8cb7\u9801\u9762\u8a02\u95b1\u3002"
                    : "You have no subscription to this service. Subscribe on the buy page.").append("</Msg>");
        }
        tags.append("<BuyPage>").append(buyPage).append("</BuyPage>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            out.write('0' + (reply.length >> 12 - 4 * i & 15));
        }
        out.write(reply);
        out.write(Packet.utf8(tags.toString()));
        return out.toByteArray();
    }

    private static String page(String path) {
        String text = path.equals("/buy")
                ? "Subscriptions are sold by the carrier. This stand-in gateway sells none."
                : "Help for the messaging MIDlet: sign in with any address; the stand-in server keeps everything in memory.";
        return "<html><body><p>" + text + "</p></body></html>\n";
    }
}
