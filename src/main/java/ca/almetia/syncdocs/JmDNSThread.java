/*
 * Advertises through JmDNS within the ZeroConfThread lifecycle: run() calls register(), which
 * creates a JmDNS instance on the thread's address and registers the service on it, and later
 * withdraw(), which closes that instance.
 */
package ca.almetia.syncdocs;

import java.net.InetAddress;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Advertises the web server as an '_http._tcp' service through JmDNS.
 */
public class JmDNSThread extends ZeroConfThread {
	/**
	 * Set only by register(), so withdraw() relies on register() having succeeded first.
	 */
	private JmDNS jmdns;

	public JmDNSThread(InetAddress address, String serviceName, int port, List zeroConfThreads,
			IExceptionCallback exceptionCallback, ITerminatedCallback terminatedCallback) {
		super(SyncDocs.JM_DNS_IMPLEMENTATION, address, serviceName, port, zeroConfThreads, exceptionCallback, terminatedCallback);
	}

	void register() throws Exception {
		jmdns = JmDNS.create(getInetAddress(), serviceName);
		jmdns.registerService(ServiceInfo.create("_http._tcp.local.", serviceName, port, ""));
	}

	/**
	 * Closing JmDNS unregisters its services too.
	 */
	void withdraw() throws Exception {
		jmdns.close();
	}
}
