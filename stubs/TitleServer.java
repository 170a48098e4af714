/*
 * Stand-in for the radio's song-title server, which can't be had here.
 * Run: java stubs/TitleServer.java PORT FILE
 * A GET on /song_title, the path of song_title_url, answers FILE's current text, read again on
 * each request, in Windows-1252 with status 200; 404 while FILE is missing.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TitleServer {

	public static void main(String[] args) throws IOException {
		Path file = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/song_title", exchange -> answer(exchange, file));
		server.start();
		System.out.println("Song title server on port " + args[0] + ", serving " + file);
	}

	private static void answer(HttpExchange exchange, Path file) throws IOException {
		byte[] body;
		int status = 200;
		try {
			String title = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			body = title.getBytes(Charset.forName("Windows-1252"));
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=windows-1252");
		} catch (NoSuchFileException e) {
			body = new byte[0];
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
