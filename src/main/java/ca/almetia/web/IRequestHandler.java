package ca.almetia.web;

import java.io.InputStream;

/**
 * Answers the requests that TeenyWeb receives.
 */
public interface IRequestHandler {
	/**
	 * @param	request	parsed request
	 * 
	 * @return	true if the request can be answered, false for a 404
	 */
	boolean canRead(ParsedHTTPRequest request);

	/**
	 * @param	request	parsed request
	 * 
	 * @return	the bytes to send, or null for a 404
	 */
	InputStream getInputStream(ParsedHTTPRequest request);

	/**
	 * @param	request	parsed request
	 * 
	 * @return	the content type to send, or null when unknown
	 */
	String getContentType(ParsedHTTPRequest request);
}
