// Stand-in for the PC on the local network that the app talks to (not part of the app):
// - the PC companion software's HTTP service on port 5000: GET /scan answers a JSON array of
//   {"ip", "mac", "hostname"} read from this machine's neighbour table (/proc/net/arp) and its own
//   interfaces; /veille, /sonnerie, /lock, /offmonitor and /onmonitor are logged and answered 200;
// - a Wake-on-LAN listener on UDP port 9 that logs the MAC of each valid magic packet;
// - an SSDP responder on 239.255.255.250:1900 that answers each M-SEARCH.
// Run it with `java stubs/LanHost.java [http port]`; the app's tests start it in-process.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LanHost {
    private static final List<String> COMMANDS = List.of("/veille", "/sonnerie", "/lock", "/offmonitor", "/onmonitor");

    /** What the host received, one line an event. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private DatagramSocket wakeOnLan;
    private MulticastSocket ssdp;

    public static void main(String[] args) throws IOException {
        LanHost host = new LanHost() {
            @Override
            void record(String line) {
                super.record(line);
                System.out.println(line);
            }
        };
        host.start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("LanHost: HTTP, Wake-on-LAN (UDP 9) and SSDP (239.255.255.250:1900) started");
    }

    void record(String line) {
        log.add(line);
    }

    public void start(int httpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", this::handle);
        http.start();

        wakeOnLan = new DatagramSocket(9);
        daemon(this::receiveWakeOnLan);

        InetAddress group = InetAddress.getByName("239.255.255.250");
        // Bound to the group address, so unicast replies to port 1900 reach the app's socket alone.
        ssdp = new MulticastSocket(new InetSocketAddress(group, 1900));
        ssdp.joinGroup(group);
        daemon(() -> answerSsdp(httpPort));
    }

    public void stop() {
        http.stop(0);
        wakeOnLan.close();
        ssdp.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/scan")) {
            body = scan().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (COMMANDS.contains(path)) {
            record("command " + path.substring(1));
            body = "OK".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The hosts this machine knows: its neighbours, then its own IPv4 addresses. */
    private String scan() throws IOException {
        List<String> entries = new ArrayList<>();
        List<String> arp = Files.readAllLines(Path.of("/proc/net/arp"));
        for (String line : arp.subList(Math.min(1, arp.size()), arp.size())) {
            // IP address, HW type, Flags, HW address, Mask, Device; flags 0x0 is an unresolved entry.
            String[] f = line.trim().split("\\s+");
            if (f.length >= 4 && !f[2].equals("0x0")) entries.add(entry(f[0], f[3]));
        }
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] hw = nic.getHardwareAddress();
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                mac.append(i > 0 ? ":" : "").append(String.format("%02X", hw != null && i < hw.length ? hw[i] : 0));
            }
            for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                if (address.getAddress().getAddress().length == 4) {
                    entries.add(entry(address.getAddress().getHostAddress(), mac.toString()));
                }
            }
        }
        return "[" + String.join(",", entries) + "]";
    }

    private static String entry(String ip, String mac) throws IOException {
        String hostname = InetAddress.getByName(ip).getCanonicalHostName();
        return String.format("{\"ip\":\"%s\",\"mac\":\"%s\",\"hostname\":\"%s\"}", ip, mac, hostname.replace("\"", ""));
    }

    private void receiveWakeOnLan() {
        byte[] buffer = new byte[1024];
        while (!wakeOnLan.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                wakeOnLan.receive(packet);
            } catch (IOException e) {
                return;
            }
            String mac = magicPacketMac(packet.getData(), packet.getLength());
            record(mac != null ? "Wake-on-LAN " + mac : "not a magic packet (" + packet.getLength() + " bytes)");
        }
    }

    /** The MAC of a magic packet: 6 bytes 0xFF, then 16 copies of one MAC; null for anything else. */
    private static String magicPacketMac(byte[] data, int length) {
        // A datagram counts only if it is exactly 102 bytes long. A network card with Wake-on-LAN
        // finds the six 0xFF bytes and sixteen MAC copies anywhere in a frame's payload. So a
        // padded packet, or one carrying a SecureOn password, is logged here as not a magic packet
        // even though a real card would wake on it.
        if (length != 102) return null;
        for (int i = 0; i < 6; i++) if (data[i] != (byte) 0xFF) return null;
        for (int i = 12; i < 102; i++) if (data[i] != data[6 + i % 6]) return null;
        StringBuilder mac = new StringBuilder();
        for (int i = 6; i < 12; i++) mac.append(i > 6 ? ":" : "").append(String.format("%02X", data[i]));
        return mac.toString();
    }

    private void answerSsdp(int httpPort) {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // Every M-SEARCH gets one immediate reply with ST upnp:rootdevice, whatever search
                // target and MX value it names. A responder that follows UPnP answers only a
                // matching search target, echoes that target in ST, waits a random delay of up to
                // MX seconds and adds an EXT header.
                if (!request.startsWith("M-SEARCH")) continue;
                record("M-SEARCH from " + packet.getAddress().getHostAddress());
                // Answered by unicast from a socket of its own, from the address that the sender reaches.
                try (DatagramSocket reply = new DatagramSocket()) {
                    reply.connect(packet.getSocketAddress());
                    String own = reply.getLocalAddress().getHostAddress();
                    byte[] data = ("HTTP/1.1 200 OK\r\n"
                            + "CACHE-CONTROL: max-age=1800\r\n"
                            + "ST: upnp:rootdevice\r\n"
                            + "USN: uuid:lanhost::upnp:rootdevice\r\n"
                            + "LOCATION: http://" + own + ":" + httpPort + "/\r\n"
                            + "SERVER: " + System.getProperty("os.name") + "/" + System.getProperty("os.version")
                            + " UPnP/1.1 LanHost/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    reply.send(new DatagramPacket(data, data.length));
                }
            } catch (IOException e) {
                if (ssdp.isClosed()) return;
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
