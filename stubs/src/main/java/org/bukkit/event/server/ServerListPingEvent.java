// Stand-in for the Bukkit server API: a server-list ping; version and protocol stay null unless a
// handler sets them.
package org.bukkit.event.server;

public class ServerListPingEvent {
	private String motd;
	private String version;
	private Integer protocolVersion;

	public ServerListPingEvent(String motd) {
		this.motd = motd;
	}

	public String getMotd() {
		return motd;
	}

	public void setMotd(String motd) {
		this.motd = motd;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
}
