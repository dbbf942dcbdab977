/*
 * Unit tests for two rules that need neither the window nor the network: Version comparison and
 * the dotted IPv4 conversions in NetworkInterfaceDialog.
 */
package ca.almetia.syncdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.UnknownHostException;

import org.junit.Test;

public class RulesTest {
	@Test
	public void versionsCompareByNumberPartByPart() {
		Version version = new Version("0.6.7");
		assertTrue(version.isVersionAtLeast("0.6.7"));
		assertTrue(version.isVersionAtLeast("0.6"));
		assertTrue(version.isVersionAtLeast("0.6.7.0"));
		// Parts compare as numbers, so 10 beats 7 even though "10" sorts before "7" as text.
		assertFalse(version.isVersionAtLeast("0.6.10"));
		assertFalse(version.isVersionAtLeast("0.7"));
		// The fourth part, 1, is compared with a missing part counted as 0, which makes the other
		// version later.
		assertFalse(version.isVersionAtLeast("0.6.7.1"));
	}

	@Test
	public void onlyDottedQuadsConvertToAddresses() throws Exception {
		StringBuffer sb = new StringBuffer();
		// Round trip from text to bytes and back; 255 checks the & 0xff that keeps the byte from
		// printing as -1.
		NetworkInterfaceDialog.convertToDotted(sb, NetworkInterfaceDialog.convertToInetAddress("192.168.1.255").getAddress());
		assertEquals("192.168.1.255", sb.toString());
		// Each input fails one check: three or five parts, a part above 255, non-digit parts, an
		// empty part, or a name.
		for (String bad : new String[] { "1.2.3", "1.2.3.4.5", "256.1.1.1", "a.b.c.d", "1..2.3", "localhost" }) {
			try {
				NetworkInterfaceDialog.convertToInetAddress(bad);
				fail(bad);
			} catch (UnknownHostException expected) {
			}
		}
	}
}
