package org.fentaro.client.platform;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.fentaro.client.platform.bar.model.CategoryProfitSchema;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBConnecter;
import org.hsqldb.server.Server;

/**
 * One HSQLDB server for the whole test run, started in-process on a free port, with the data
 * directory in a temporary folder, and the schema made the way the program's start makes it.
 */
public final class TestDb {
	public static Path dataDir;
	private static Server server;

	private TestDb() {}

	public static synchronized void start() throws Exception {
		if (server != null) return;
		dataDir = Files.createTempDirectory("pim");
		System.setProperty("pim.dir", dataDir.toString());
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		server = new Server();
		server.setSilent(true);
		server.setLogWriter(null);
		server.setDatabaseName(0, "pim");
		server.setDatabasePath(0, "file:" + dataDir.resolve("pim"));
		server.setPort(port);
		server.start();
		CustOpts.custOps.setKeyAndValue("dbport", String.valueOf(port));
		// No test reaches an outside server: the sync, image and weather bases start at a closed local
		// port (a test that needs one starts its stand-in and sets the key), and the phone inventory
		// server, should the start-up timer fire, takes a free port.
		for (String key : new String[] { "serverHost", "imageHost", "weatherHost" })
			CustOpts.custOps.setKeyAndValue(key, "http://127.0.0.1:9/");
		try (ServerSocket s = new ServerSocket(0)) { System.setProperty("aikapos.inventory.port", String.valueOf(s.getLocalPort())); }
		PIMDBConnecter.instance.checkDatabase();
		CategoryProfitSchema.ensureLocal();
	}
}
