/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which ships with Bonjour itself.
 */
package com.apple.dnssd;

/**
 * An operation in progress, such as a registration.
 */
public interface DNSSDService {
	/**
	 * Ends the operation.
	 */
	void stop();
}
