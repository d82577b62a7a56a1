package stubs.ssh;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.ForwardingFilter;
import org.apache.sshd.server.forward.TcpForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stands in for the SSH daemon of the shop's cloud server (settings sshHost/sshPort, default
 * 203.0.113.10:7822) that bar/net/cloudsync tunnels through with JSch to reach the cloud MySQL.
 * Built on Apache MINA SSHD: password login for one user, and only the local port forwarding
 * (direct-tcpip) JSch asks for, to addresses of this machine; no shell, no command, no remote
 * forwarding. Listens on 127.0.0.1.
 *
 * <pre>mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt
 * java -cp "$(cat target/test-cp.txt)" stubs/src/test/java/stubs/ssh/SshStandIn.java PORT USER PASSWORD</pre>
 */
public final class SshStandIn {
	private SshStandIn() {}

	/** Starts the server on 127.0.0.1:port (0 picks a free port; read it with getPort()). */
	public static SshServer start(int port, String user, String password) throws IOException {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		server.setForwardingFilter(ForwardingFilter.asForwardingFilter(null, null, new TcpForwardingFilter() {
			@Override
			public boolean canListen(SshdSocketAddress address, org.apache.sshd.common.session.Session session) {
				return false;
			}

			@Override
			public boolean canConnect(Type type, SshdSocketAddress address, org.apache.sshd.common.session.Session session) {
				try {
					return type == Type.Direct && InetAddress.getByName(address.getHostName()).isLoopbackAddress();
				} catch (IOException unknown) {
					return false;
				}
			}
		}));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7822;
		String user = args.length > 1 ? args[1] : "root";
		String password = args.length > 2 ? args[2] : "pos";
		SshServer server = start(port, user, password);
		System.out.println("SSH stand-in on 127.0.0.1:" + server.getPort() + " (user " + user + "), forwarding to this machine only");
		Thread.currentThread().join();
	}
}
