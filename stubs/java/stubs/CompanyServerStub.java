/*
 * Stand-in for the company server that the app's InternetAccess talks to (not part of the app).
 * It listens on 127.0.0.1 and answers POST <anything>?mode=... as InternetAccess reads it:
 *   dlicence     always refused (HTTP 403), so no licence file is ever written
 *   dpgvercheck  header gweb-datacnt "1" when a program newer than pver is offered, else "0"
 *   dprogram     the offered program file, gweb-datacnt "1" and content-disposition
 *   usdata       multipart part "zfile": stored under the storage folder as upfilenm when its MD5
 *                equals the hash parameter (body "0"), else body "ERROR:hash"; after
 *                refuseUploads() every upload is answered "ERROR:refused" and nothing is stored
 * The app reaches it through its demo-mode file GWebModeP (line 2: this server's URL).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyServerStub implements AutoCloseable
{
	/** one accepted or refused request */
	public static class Request
	{
		public final String mode;
		public final Map<String, String> query;
		public final File storedFile;

		Request(String mode, Map<String, String> query, File storedFile)
		{
			this.mode = mode;
			this.query = query;
			this.storedFile = storedFile;
		}
	}

	private final HttpServer server;
	private final File storage;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	private volatile String programVersion;
	private volatile File programFile;
	private volatile boolean refuseUploads;

	public CompanyServerStub(File storage) throws IOException
	{
		this.storage = storage;
		storage.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** URL for line 2 of GWebModeP */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/android.aspx";
	}

	/** offers a program update: version and file answered to dpgvercheck / dprogram */
	public void offerProgram(String version, File file)
	{
		programVersion = version;
		programFile = file;
	}

	/** from now on every usdata upload is refused */
	public void refuseUploads()
	{
		refuseUploads = true;
	}

	public List<Request> requests()
	{
		synchronized (requests)
		{
			return new ArrayList<>(requests);
		}
	}

	@Override
	public void close()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String mode = query.getOrDefault("mode", "");
		int status = 200;
		String dataCount = null;
		byte[] answer = new byte[0];
		File stored = null;
		switch (mode)
		{
		case "dlicence":
			status = 403;
			break;
		case "dpgvercheck":
			dataCount = programVersion != null && isNewer(programVersion, query.get("pver")) ? "1" : "0";
			break;
		case "dprogram":
			dataCount = programFile == null ? "0" : "1";
			if (programFile != null)
			{
				exchange.getResponseHeaders().add("content-disposition",
						"attachment; filename=\"" + programFile.getName() + "\"");
				answer = Files.readAllBytes(programFile.toPath());
			}
			break;
		case "usdata":
			Multipart.Part part = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body).get("zfile");
			byte[] zip = part == null ? null : part.data;
			if (refuseUploads)
			{
				answer = "ERROR:refused".getBytes(StandardCharsets.UTF_8);
			}
			else if (zip != null && md5(zip).equals(query.get("hash")))
			{
				stored = new File(storage, new File(query.getOrDefault("upfilenm", "upload.zip")).getName());
				Files.write(stored.toPath(), zip);
				answer = "0".getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				answer = "ERROR:hash".getBytes(StandardCharsets.UTF_8);
			}
			break;
		default:
			status = 404;
			break;
		}
		// recorded before the answer goes out, so the app never sees an answer the record lacks
		requests.add(new Request(mode, query, stored));
		send(exchange, status, dataCount, answer);
	}

	/** answers with a status, an optional gweb-datacnt header and a body (empty: none); the stand-ins share it */
	static void send(HttpExchange exchange, int status, String dataCount, byte[] body) throws IOException
	{
		if (dataCount != null)
		{
			exchange.getResponseHeaders().add("gweb-datacnt", dataCount);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	static Map<String, String> query(String raw)
	{
		Map<String, String> map = new HashMap<>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	/** compares dotted versions part by part as numbers: "1.10" is newer than "1.9", "0.9" older than "1.0" */
	static boolean isNewer(String offered, String current)
	{
		String[] a = offered.split("\\.");
		String[] b = current == null ? new String[0] : current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y)
			{
				return x > y;
			}
		}
		return false;
	}

	static String md5(byte[] data)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
