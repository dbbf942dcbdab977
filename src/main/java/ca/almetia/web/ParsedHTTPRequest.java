package ca.almetia.web;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request target such as '/my%20file.pdf?filetype=pdf&appId=x', split into
 * its decoded file name and its decoded parameters, kept in their order.
 */
public class ParsedHTTPRequest {
	/**
	 * Decoded path, beginning with '/'.
	 */
	private String filename;

	/**
	 * Decoded parameter values keyed on their decoded names.
	 */
	private LinkedHashMap parameters;

	private ParsedHTTPRequest(String filename, LinkedHashMap parameters) {
		this.filename = filename;
		this.parameters = parameters;
	}

	/**
	 * Parses a request target.  A '+' in the path is a plus sign, and in the
	 * parameters a space.  A parameter without '=' has the value "".
	 * 
	 * @param	target	request target, as in the request line
	 * 
	 * @return	parsed request
	 */
	public static ParsedHTTPRequest parseRequest(String target) {
		String path = target;
		String query = null;
		int queryIndex = target.indexOf('?');
		if (queryIndex > -1) {
			path = target.substring(0, queryIndex);
			query = target.substring(queryIndex + 1);
		}

		LinkedHashMap parameters = new LinkedHashMap();
		if (query != null) {
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++) {
				if (pairs[i].length() == 0) {
					continue;
				}
				int equalsIndex = pairs[i].indexOf('=');
				if (equalsIndex == -1) {
					parameters.put(decode(pairs[i]), "");
				} else {
					parameters.put(decode(pairs[i].substring(0, equalsIndex)), decode(pairs[i].substring(equalsIndex + 1)));
				}
			}
		}

		return new ParsedHTTPRequest(decode(path.replaceAll("\\+", "%2B")), parameters);
	}

	private static String decode(String input) {
		return URLDecoder.decode(input, StandardCharsets.UTF_8);
	}

	/**
	 * URL-encodes the input in UTF-8, a space as '%20' so that the result
	 * reads the same in a path and in a parameter.
	 * 
	 * @param	input	text to encode
	 * 
	 * @return	encoded text
	 */
	public static String encode(String input) {
		return URLEncoder.encode(input, StandardCharsets.UTF_8).replaceAll("\\+", "%20");
	}

	public ParsedHTTPRequest copy() {
		return new ParsedHTTPRequest(filename, new LinkedHashMap(parameters));
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * @param	name	parameter name
	 * 
	 * @return	decoded value, or null when the parameter is absent
	 */
	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public boolean hasParameters() {
		return !parameters.isEmpty();
	}

	public void removeParameter(String name) {
		parameters.remove(name);
	}

	/**
	 * @return	the request target encoded again from the file name and parameters
	 */
	public String getCooked() {
		StringBuffer sb = new StringBuffer(encode(filename).replaceAll("%2F", "/"));
		if (hasParameters()) {
			sb.append("?");
			getCookedParams(sb);
		}

		return sb.toString();
	}

	/**
	 * @return	the encoded parameters as 'a=b&c=d'
	 */
	public String getCookedParams() {
		StringBuffer sb = new StringBuffer();
		getCookedParams(sb);
		return sb.toString();
	}

	/**
	 * Appends the encoded parameters as 'a=b&c=d'.
	 * 
	 * @param	sb	buffer to append to
	 */
	public void getCookedParams(StringBuffer sb) {
		Iterator paramIter = parameters.entrySet().iterator();
		while (paramIter.hasNext()) {
			Map.Entry param = (Map.Entry) paramIter.next();
			sb.append(encode((String) param.getKey()));
			sb.append("=");
			sb.append(encode((String) param.getValue()));
			if (paramIter.hasNext()) {
				sb.append("&");
			}
		}
	}
}
