/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which ships with Bonjour itself.
 */
package com.apple.dnssd;

/**
 * The text record of a service.  Only the type is needed here: services are
 * registered without one.
 */
public class TXTRecord {
}
