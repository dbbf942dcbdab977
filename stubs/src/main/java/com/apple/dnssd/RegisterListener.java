/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which ships with Bonjour itself.
 */
package com.apple.dnssd;

/**
 * Told how a registration ended.
 */
public interface RegisterListener {
	void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);

	void operationFailed(DNSSDService service, int errorCode);
}
