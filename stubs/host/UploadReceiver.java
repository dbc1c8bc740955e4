/*
 * Stand-in for the tax office's upload address: an HTTP server on 127.0.0.1 that saves each POST body
 * into a folder under the file name of its Content-Disposition header.
 * Usage: UploadReceiver PORT FOLDER
 */
package host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class UploadReceiver {
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	public static HttpServer start(int port, Path folder) throws IOException {
		Files.createDirectories(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String disposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
			Matcher matcher = FILE_NAME.matcher(disposition == null ? "" : disposition);
			byte[] body = exchange.getRequestBody().readAllBytes();
			int status = 400;
			if ("POST".equals(exchange.getRequestMethod()) && matcher.find()) {
				String name = new File(matcher.group(1)).getName();
				Files.write(folder.resolve(name), body);
				System.out.println("saved " + name + " (" + body.length + " bytes)");
				status = 200;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Path.of(args[1]));
	}
}
