/*
 * Holds one set of setup values. Every field but the port is final and fixed at construction, and
 * setPort() is the only way to change one, so a new port can be stored without building a new
 * object. The getters hand back the values as given, with no range or consistency checks, so
 * keeping the port valid or relating bindAll to bindAddress is left to the code that fills it.
 */
package ca.almetia.syncdocs;

import java.net.InetAddress;

/**
 * The settings that the setup dialog shows and changes.
 */
public class Preferences {
	/**
	 * Not final, unlike the rest, so that setPort() can replace it.
	 */
	private int port;
	private final String bonjourName;
	private final InetAddress bindAddress;
	private final int checkVersionFreqInDays;
	private final boolean bindAll;
	private final boolean useUserDirForDownloads;
	private final String zeroConfImplementation;

	public Preferences(int port, String bonjourName, InetAddress bindAddress, int checkVersionFreqInDays,
			boolean bindAll, boolean useUserDirForDownloads, String zeroConfImplementation) {
		this.port = port;
		this.bonjourName = bonjourName;
		this.bindAddress = bindAddress;
		this.checkVersionFreqInDays = checkVersionFreqInDays;
		this.bindAll = bindAll;
		this.useUserDirForDownloads = useUserDirForDownloads;
		this.zeroConfImplementation = zeroConfImplementation;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getBonjourName() {
		return bonjourName;
	}

	public InetAddress getBindAddress() {
		return bindAddress;
	}

	public int getCheckVersionFreqInDays() {
		return checkVersionFreqInDays;
	}

	public boolean isBindAll() {
		return bindAll;
	}

	public boolean isUseUserDirForDownloads() {
		return useUserDirForDownloads;
	}

	public String getZeroConfImplementation() {
		return zeroConfImplementation;
	}
}
