package org.fentaro.client.platform.bar.net.bean;

/** A printer or drawer of the HARDWARE table; its IP is a host, or "mev" / "serial2" for the special ports. */
public class Hardware {
	private final String name;
	private final String ip;

	public Hardware(String name, String ip) {
		this.name = name;
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}
}
