package ca.almetia.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * A small web server answering HTTP GET requests, one at a time, on a thread
 * of its own.  What each request gets is decided by an IRequestHandler.
 */
public class TeenyWeb extends Thread {
	private static final int BUFFER_SIZE = 1024 * 4;

	private final ServerSocket serverSocket;
	private final IRequestHandler handler;

	/**
	 * Binds to the port on all addresses and starts answering requests.
	 * 
	 * @param	port	port to listen on
	 * @param	handler	handler deciding the answers
	 * 
	 * @throws	IOException	if the port cannot be bound
	 */
	public TeenyWeb(int port, IRequestHandler handler) throws IOException {
		super("TeenyWeb on port " + port);
		this.serverSocket = new ServerSocket(port);
		this.handler = handler;
		start();
	}

	public void run() {
		while (true) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (SocketException e) {
				//	The server socket was closed by stopServer().
				return;
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}

			try {
				answer(socket);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { socket.close(); } catch (IOException e) {}
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = reader.readLine();
		if (requestLine == null) {
			return;
		}

		//	The headers are read but not needed.
		String header;
		while ((header = reader.readLine()) != null && header.length() > 0) {
		}

		OutputStream os = socket.getOutputStream();
		String[] parts = requestLine.split(" ");
		InputStream is = null;
		ParsedHTTPRequest request = null;
		if (parts.length >= 2 && parts[0].equals("GET")) {
			request = ParsedHTTPRequest.parseRequest(parts[1]);
			if (handler.canRead(request)) {
				is = handler.getInputStream(request);
			}
		}

		if (is == null) {
			os.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n<html><body>404 Not Found</body></html>\r\n"
					.getBytes(StandardCharsets.ISO_8859_1));
			os.flush();
			return;
		}

		try {
			String contentType = handler.getContentType(request);
			if (contentType == null) {
				contentType = "application/octet-stream";
			}
			os.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.flush();
		} finally {
			is.close();
		}
	}

	/**
	 * Closes the server socket, which ends the server's thread and frees the port.
	 * 
	 * @throws	IOException	if the socket cannot be closed
	 */
	public void stopServer() throws IOException {
		serverSocket.close();
	}
}
