// A stand-in for the attachments service that the app uploads to (JSONAttachments.svc/UploadAttachment), which can't be had here.
// Start: java stubs/UploadServer.java PORT DIR; it listens on 127.0.0.1 and stores each uploaded file under DIR.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
	static final String UPLOAD_PATH = "/JSONAttachments.svc/UploadAttachment";
	/** A quoted value, which may hold backslash escapes, as a quoted JSON does */
	private static final String QUOTED = "\"((?:[^\"\\\\]|\\\\.)*)\"";
	/** name="value" in the part header */
	private static final Pattern FIELD = Pattern.compile("(\\w+)=" + QUOTED);
	private static final Pattern JSON_FILENAME = Pattern.compile("\"filename\":" + QUOTED);

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]), System.out);
		System.out.println("Attachments service stand-in on http://127.0.0.1:" + args[0]);
	}

	/** Serves uploads on 127.0.0.1:port, storing each file under dir and printing one line an upload to log. */
	public static HttpServer start(int port, Path dir, PrintStream log) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(receive(exchange, body, dir, log), -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Stores the file of one multipart upload and answers its HTTP status. */
	private static int receive(HttpExchange exchange, byte[] body, Path dir, PrintStream log) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod()) || !UPLOAD_PATH.equals(exchange.getRequestURI().getPath()))
			return 404;
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = contentType.indexOf("boundary=");
		if (at < 0)
			return 400;
		String boundary = contentType.substring(at + "boundary=".length());

		// One char a byte, so that places in the text are places in the body
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int headerStart = text.indexOf("--" + boundary + "\r\n");
		int headerEnd = headerStart < 0 ? -1 : text.indexOf("\r\n\r\n", headerStart);
		int fileEnd = text.lastIndexOf("\r\n--" + boundary + "--");
		if (headerEnd < 0 || fileEnd < headerEnd)
			return 400;

		Map<String, String> fields = new LinkedHashMap<>();
		Matcher field = FIELD.matcher(text.substring(headerStart, headerEnd));
		while (field.find())
			fields.put(field.group(1), field.group(2));   // the last of a repeated name counts
		String attachmentInfo = fields.containsKey("attachmentInfo") ? unescape(fields.get("attachmentInfo")) : null;
		if (attachmentInfo != null) {
			Matcher filename = JSON_FILENAME.matcher(attachmentInfo);
			fields.put("filename", filename.find() ? unescape(filename.group(1)) : null);
		}
		String filename = fields.get("filename");
		if (filename == null || filename.isEmpty())
			return 400;
		// The name arrives as its UTF-8 bytes
		filename = new String(filename.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

		byte[] file = Arrays.copyOfRange(body, headerEnd + 4, fileEnd);
		Files.write(dir.resolve(Paths.get(filename).getFileName().toString()), file);
		log.println(filename + " " + file.length + " bytes " + (attachmentInfo != null ? attachmentInfo : fields));
		return 200;
	}

	/** The text of a JSON string literal's body */
	private static String unescape(String s) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				switch (c) {
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'u': c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
					default: break;
				}
			}
			out.append(c);
		}
		return out.toString();
	}
}
