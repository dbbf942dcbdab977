package ca.almetia.syncdocs;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

/**
 * Advertises the web server as an '_http._tcp' service through Apple's Bonjour.
 */
public class BonjourThread extends ZeroConfThread {
	private DNSSDRegistration registration;

	public BonjourThread(InetAddress address, String serviceName, int port, List zeroConfThreads,
			IExceptionCallback exceptionCallback, ITerminatedCallback terminatedCallback) {
		super(SyncDocs.BONJOUR_IMPLEMENTATION, address, serviceName, port, zeroConfThreads, exceptionCallback, terminatedCallback);
	}

	/**
	 * Initialising DNSSD loads the Bonjour classes and links their native
	 * library.  Either failing throws an Error, which the caller catches.
	 * 
	 * @return	true if Bonjour can be used
	 */
	static boolean isAvailable() {
		try {
			Class.forName(DNSSD.class.getName());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	void register() throws Exception {
		//	Interface index 0 means all interfaces.
		int ifIndex = 0;
		if (getInetAddress() != null) {
			ifIndex = NetworkInterface.getByInetAddress(getInetAddress()).getIndex();
		}

		registration = DNSSD.register(0, ifIndex, serviceName, "_http._tcp", null, null, port, null, new RegisterListener() {
			public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
				System.out.println("Bonjour registered '" + serviceName + "' as " + regType + " in " + domain);
			}

			public void operationFailed(DNSSDService service, int errorCode) {
				exceptionCallback.handleException(new Exception("Bonjour registration failed with error code " + errorCode + "."));
			}
		});
	}

	void withdraw() {
		registration.stop();
	}
}
