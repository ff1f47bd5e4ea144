package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Master;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * A stand-in for a DNS server, for runs and tests: answers UDP queries on 127.0.0.1 from the
 * records of a zone file (stubs/server/zone.db), dnsjava reading the file and the messages. A name
 * the file lacks gets NXDOMAIN; a name with a CNAME answers it for any type. The app's resolver
 * asks port 53, which needs root (or CAP_NET_BIND_SERVICE) to bind.
 */
public final class DnsServer {
    private final DatagramSocket socket;
    private final List<Record> records = new ArrayList<>();

    private DnsServer(int port, Path zone) throws IOException {
        Master master = new Master(zone.toString());
        for (Record r; (r = master.nextRecord()) != null; ) records.add(r);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        new Thread(this::serve, "dns stand-in").start();
    }

    public static DnsServer start(int port, Path zone) {
        try { return new DnsServer(port, zone); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void stop() { socket.close(); }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                byte[] out = answer(new Message(Arrays.copyOf(in.getData(), in.getLength()))).toWire();
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a datagram that is no DNS query
            }
        }
    }

    private Message answer(Message query) {
        Record q = query.getQuestion();
        Message a = new Message(query.getHeader().getID());
        a.getHeader().setFlag(Flags.QR);
        a.getHeader().setFlag(Flags.AA);
        if (query.getHeader().getFlag(Flags.RD)) a.getHeader().setFlag(Flags.RD);
        a.addRecord(q, Section.QUESTION);
        boolean known = false;
        for (Record r : records) {
            if (!r.getName().equals(q.getName())) continue;
            known = true;
            if (r.getType() == q.getType() || r.getType() == Type.CNAME) a.addRecord(r, Section.ANSWER);
        }
        if (!known) a.getHeader().setRcode(Rcode.NXDOMAIN);
        return a;
    }

    /** Arguments: the zone file and the port (default 53). */
    public static void main(String[] args) {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 53, Path.of(args[0]));
        System.out.println("DNS stand-in at 127.0.0.1");
    }
}
