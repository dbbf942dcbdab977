package ca.almetia.syncdocs;

import java.net.InetAddress;

/**
 * One network interface's name and one of its IPv4 addresses.
 */
public class NetworkDetails {
	private final String name;
	private final InetAddress inetAddress;

	public NetworkDetails(String name, InetAddress inetAddress) {
		this.name = name;
		this.inetAddress = inetAddress;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	/**
	 * @return	the address in dotted form, such as '192.168.1.5'
	 */
	public String getInetAddressForDisplay() {
		StringBuffer sb = new StringBuffer();
		NetworkInterfaceDialog.convertToDotted(sb, inetAddress.getAddress());
		return sb.toString();
	}

	/**
	 * The text shown in the interface chooser.
	 */
	public String toString() {
		return name + " (" + getInetAddressForDisplay() + ")";
	}
}
