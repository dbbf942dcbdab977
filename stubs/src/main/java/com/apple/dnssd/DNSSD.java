/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which ships with Bonjour itself.
 * Registrations are handed to JmDNS.
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Entry point of the zero-conf operations.
 */
public final class DNSSD {
	/**
	 * Error code given to the listener when a registration fails.
	 */
	private static final int UNKNOWN_ERROR = -65537;

	private DNSSD() {
	}

	/**
	 * Registers a service of the given name and type on the interface of that
	 * index, 0 meaning JmDNS's own choice.  The listener is told of the outcome.
	 */
	public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType,
			String domain, String host, int port, TXTRecord txtRecord, RegisterListener listener) {
		JmDNSRegistration registration = new JmDNSRegistration();
		try {
			registration.jmdns = JmDNS.create(ifIndex == 0 ? null : getIPv4Address(ifIndex));
			ServiceInfo serviceInfo = ServiceInfo.create(regType + ".local.", serviceName, port, "");
			registration.jmdns.registerService(serviceInfo);
			listener.serviceRegistered(registration, 0, serviceInfo.getName(), regType, "local.");
		} catch (IOException e) {
			listener.operationFailed(registration, UNKNOWN_ERROR);
		}
		return registration;
	}

	private static InetAddress getIPv4Address(int ifIndex) throws IOException {
		NetworkInterface iface = NetworkInterface.getByIndex(ifIndex);
		if (iface == null) {
			throw new IOException("No network interface has the index " + ifIndex + ".");
		}
		Enumeration addresses = iface.getInetAddresses();
		while (addresses.hasMoreElements()) {
			InetAddress address = (InetAddress) addresses.nextElement();
			if (address instanceof Inet4Address) {
				return address;
			}
		}
		throw new IOException("The network interface " + iface.getName() + " has no IPv4 address.");
	}

	private static final class JmDNSRegistration implements DNSSDRegistration {
		JmDNS jmdns;

		/**
		 * Closing JmDNS unregisters the service too.
		 */
		public void stop() {
			if (jmdns == null) {
				return;
			}
			try {
				jmdns.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
