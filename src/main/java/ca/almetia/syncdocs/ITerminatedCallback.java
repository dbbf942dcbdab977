package ca.almetia.syncdocs;

import java.net.InetAddress;
import java.util.List;

/**
 * Told when a zero-conf thread has ended, unbound or failed.
 */
public interface ITerminatedCallback {
	/**
	 * @param	zeroConfThreads	list the thread was started in
	 * @param	address	address the thread was bound to, or null
	 */
	void terminated(List zeroConfThreads, InetAddress address);
}
