package ca.almetia.syncdocs;

import java.net.InetAddress;
import java.util.List;

/**
 * Thread that advertises the web server by zero-conf until unbind() is
 * called.  However it ends, it tells its ITerminatedCallback once.
 */
public abstract class ZeroConfThread extends Thread {
	/**
	 * Address to advertise on, or null for the implementation's own choice.
	 */
	private final InetAddress address;
	
	/**
	 * Name of the service, which also makes this machine reachable
	 * as 'name.local.'
	 */
	final String serviceName;
	
	final int port;
	private final List zeroConfThreads;
	final IExceptionCallback exceptionCallback;
	private final ITerminatedCallback terminatedCallback;
	private boolean unbindRequested = false;

	ZeroConfThread(String implementation, InetAddress address, String serviceName, int port, List zeroConfThreads,
			IExceptionCallback exceptionCallback, ITerminatedCallback terminatedCallback) {
		super(implementation + " thread for " + (address == null ? "the default address" : address.getHostAddress()));
		this.address = address;
		this.serviceName = serviceName;
		this.port = port;
		this.zeroConfThreads = zeroConfThreads;
		this.exceptionCallback = exceptionCallback;
		this.terminatedCallback = terminatedCallback;
	}

	/**
	 * Starts advertising the service.
	 */
	abstract void register() throws Exception;

	/**
	 * Withdraws the service.
	 */
	abstract void withdraw() throws Exception;

	public void run() {
		Exception failure = null;
		try {
			register();
			synchronized (this) {
				while (!unbindRequested) {
					wait();
				}
			}
			withdraw();
		} catch (Exception e) {
			failure = e;
		}

		terminatedCallback.terminated(zeroConfThreads, address);
		if (failure != null) {
			exceptionCallback.handleException(failure);
		}
	}

	/**
	 * Asks the thread to withdraw its service and end.
	 */
	public synchronized void unbind() {
		unbindRequested = true;
		notifyAll();
	}

	public InetAddress getInetAddress() {
		return address;
	}
}
