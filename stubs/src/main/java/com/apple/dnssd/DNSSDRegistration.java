/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which ships with Bonjour itself.
 */
package com.apple.dnssd;

/**
 * A registered service; stop() withdraws it.
 */
public interface DNSSDRegistration extends DNSSDService {
}
