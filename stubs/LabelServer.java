/*
 * Stand-in for the label server, which cannot be had here. Run from the project's root:
 *   java stubs/LabelServer.java PORT API_KEY
 * It serves, on localhost:PORT,
 *   GET  /sse/consignments/subcribe/new  the push stream (server-sent events) to clients sending
 *                                        "Authorization: ApiKey API_KEY"
 *   POST /push                           the request body is pushed to every subscribed client:
 *                                        a consignment number, or a command: a backslash
 *                                        followed by c{json}, u or l
 *   GET  /labels/connote/NUMBER          a one-page connote label PDF that shows NUMBER
 *   GET  /labels/serial/NUMBER           a one-page serial label PDF that shows NUMBER
 *                                        (NUMBER is letters and digits; anything else is 404)
 *   POST /logger                         prints each log event it is sent
 *   POST /notification/support/file      saves the base64 file it is sent under ./uploads/
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LabelServer {

	private static final List<BlockingQueue<String>> subscribers = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String authorization = "ApiKey " + args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());

		server.createContext("/sse/consignments/subcribe/new", exchange -> {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer(exchange, 401, "text/plain", "wrong api key".getBytes());
				return;
			}
			BlockingQueue<String> events = new LinkedBlockingQueue<>();
			subscribers.add(events);
			System.out.println("client " + exchange.getRequestHeaders().getFirst("clientId") + " subscribed");
			exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				while (true) {
					out.write(("data: " + events.take() + "\n\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (IOException | InterruptedException ex) {
				System.out.println("client left");
			} finally {
				subscribers.remove(events);
			}
		});

		server.createContext("/push", exchange -> {
			String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			subscribers.forEach(events -> events.add(event));
			answer(exchange, 200, "text/plain", ("pushed to " + subscribers.size() + " clients\n").getBytes());
		});

		server.createContext("/labels/", exchange -> {
			Matcher label = Pattern.compile("/labels/(connote|serial)/([A-Za-z0-9]+)").matcher(exchange.getRequestURI().getPath());
			if (!label.matches()) {
				answer(exchange, 404, "text/plain", "no such label".getBytes());
				return;
			}
			answer(exchange, 200, "application/pdf", pdf(label.group(1).toUpperCase() + " LABEL", label.group(2)));
		});

		server.createContext("/logger", exchange -> {
			System.out.println("log " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer(exchange, 200, "text/plain", new byte[0]);
		});

		server.createContext("/notification/support/file", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Path file = Path.of("uploads", Path.of(field(body, "file")).getFileName().toString());
			Files.createDirectories(file.getParent());
			Files.write(file, Base64.getDecoder().decode(field(body, "content")));
			System.out.println("received " + field(body, "subject") + ", saved as " + file);
			answer(exchange, 200, "text/plain", new byte[0]);
		});

		server.start();
		System.out.println("label server stand-in on http://localhost:" + port);
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** a string field of a flat JSON object */
	private static String field(String json, String name) {
		Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return value.find() ? value.group(1) : "";
	}

	/** a one-page A6 PDF with two lines of text */
	private static byte[] pdf(String title, String number) {
		String text = "BT /F1 24 Tf 30 330 Td (" + title + ") Tj 0 -50 Td (" + number + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 298 420] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
