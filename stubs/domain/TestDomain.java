// Stand-in for an Active Directory domain controller, which this machine lacks: the UnboundID SDK's in-memory
// directory server holds the domain of the LDIF file (default: stubs/domain/dis.test.ldif: two users, two
// computers) and listens on port 389 of the address that the domain name resolves to (/etc/hosts). Like AD, it
// takes the bind names user@domain, DOMAIN\name and a plain name besides DNs. It also answers, as the domain's DNS
// server on port 53 of the same address, the SRV look-up _ldap._tcp.dc._msdcs.<domain> that names the
// controller (NetworkInfo.getLdapServerForDomain; the server is pointed at it by -Djava.naming.provider.url).
// Start: java -cp target/lib/unboundid-ldapsdk-6.0.11.jar stubs/domain/TestDomain.java [file.ldif]
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TestDomain {
    private static final int TYPE_A = 1;
    private static final int TYPE_SRV = 33;

    public static void main(String[] args) throws Exception {
        Path ldif = Path.of(args.length > 0 ? args[0] : "stubs/domain/dis.test.ldif");
        DN base = new LDIFReader(ldif.toFile()).readEntry().getParsedDN();
        String domain = java.util.Arrays.stream(base.getRDNs()).map(RDN::getAttributeValues).map(v -> v[0])
                .collect(Collectors.joining("."));
        InetAddress address = InetAddress.getByName(domain);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", address, 389, null));
        InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                String name = request.getRequest().getBindDN();
                if (name.isEmpty() || DN.isValidDN(name) && name.contains("=")) {
                    return;
                }
                Filter filter = name.contains("@") ? Filter.createEqualityFilter("userPrincipalName", name)
                        : Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1));
                List<SearchResultEntry> found = server[0].search(base.toString(), SearchScope.SUB, filter).getSearchEntries();
                if (found.size() != 1) {
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "no such user: " + name);
                }
                request.setRequest(new SimpleBindRequest(found.get(0).getDN(), request.getRequest().getPassword().getValue()));
            }
        });
        server[0] = new InMemoryDirectoryServer(config);
        server[0].importFromLDIF(true, ldif.toFile());
        server[0].startListening();
        DatagramSocket dns = new DatagramSocket(new InetSocketAddress(address, 53));
        System.out.println("TestDomain: domain " + domain + " (" + base + ") on ldap://" + address.getHostAddress() + ":389 and dns "
                + address.getHostAddress() + ":53, ready");
        byte[] in = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(in, in.length);
            dns.receive(packet);
            try {
                byte[] reply = answer(ByteBuffer.wrap(in, 0, packet.getLength()), domain, address);
                dns.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (RuntimeException e) {
                System.out.println("TestDomain: bad DNS query: " + e);
            }
        }
    }

    /** The reply to one DNS query: the SRV record of the controller, the domain's address, else "no such name". */
    private static byte[] answer(ByteBuffer query, String domain, InetAddress address) {
        int id = query.getShort() & 0xffff;
        int flags = query.getShort() & 0xffff;
        query.position(12);
        List<String> labels = new ArrayList<>();
        for (int len = query.get(); len > 0; len = query.get()) {
            byte[] label = new byte[len];
            query.get(label);
            labels.add(new String(label, StandardCharsets.US_ASCII));
        }
        int type = query.getShort() & 0xffff;
        int questionEnd = query.position() + 2;
        String name = String.join(".", labels).toLowerCase();
        ByteArrayOutputStream rdata = new ByteArrayOutputStream();
        if (type == TYPE_SRV && name.equals("_ldap._tcp.dc._msdcs." + domain)) {
            rdata.writeBytes(new byte[]{0, 0, 0, 100, 389 >> 8, (byte) (389 & 0xff)}); // priority 0, weight 100, port 389
            rdata.writeBytes(encodeName(domain));
        } else if (type == TYPE_A && name.equals(domain)) {
            rdata.writeBytes(address.getAddress());
        }
        boolean known = name.equals(domain) || name.endsWith("." + domain);
        ByteBuffer reply = ByteBuffer.allocate(questionEnd + 16 + rdata.size());
        reply.putShort((short) id).putShort((short) (0x8400 | (flags & 0x0100) | (known ? 0 : 3)));
        reply.putShort((short) 1).putShort((short) (rdata.size() > 0 ? 1 : 0)).putShort((short) 0).putShort((short) 0);
        reply.put(query.array(), 12, questionEnd - 12);
        if (rdata.size() > 0) {
            reply.putShort((short) 0xc00c).putShort((short) type).putShort((short) 1).putInt(60).putShort((short) rdata.size());
            reply.put(rdata.toByteArray());
        }
        byte[] bytes = new byte[reply.position()];
        reply.flip().get(bytes);
        return bytes;
    }

    private static byte[] encodeName(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        out.write(0);
        return out.toByteArray();
    }
}
