/*
 * Checks that ParsedHTTPRequest decodes a target's path and query, that its re-encoded form parses
 * back to the same values, and that a copy can drop a parameter without changing the original.
 */
package ca.almetia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ParsedHTTPRequestTest {
	@Test
	public void targetsAreDecodedAndEncodedBackToTheSame() {
		// "%26" must decode to "&" inside a value rather than split parameters, and "+" becomes a
		// space only in the query.
		ParsedHTTPRequest request = ParsedHTTPRequest.parseRequest("/my%20file+1.pdf?filetype=pdf&appId=a%26b+c&dir=&appName=%C3%89t%C3%A9");
		assertEquals("/my file+1.pdf", request.getFilename());
		assertEquals("a&b c", request.getParameter("appId"));
		assertEquals("", request.getParameter("dir"));
		assertEquals("Été", request.getParameter("appName"));
		// An absent parameter gives null, unlike the empty "dir", which gives "".
		assertNull(request.getParameter("file"));

		ParsedHTTPRequest again = ParsedHTTPRequest.parseRequest(request.getCooked());
		assertEquals(request.getFilename(), again.getFilename());
		assertEquals(request.getCookedParams(), again.getCookedParams());
		assertEquals("a&b c", again.getParameter("appId"));

		ParsedHTTPRequest copy = request.copy();
		copy.removeParameter("dir");
		assertFalse(copy.getCooked().contains("dir"));
		assertEquals("", request.getParameter("dir"));
		// A path space must re-encode as "%20", not "+".
		assertEquals("/sub/a%20b.pdf", ParsedHTTPRequest.parseRequest("/sub/a%20b.pdf").getCooked());
	}
}
