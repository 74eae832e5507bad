/*
 * Stand-in for a FlashAir card (a device; not part of the app). It serves a local folder as the
 * card's contents to the app's requests for http://flashair/, answering as FlashAirUtils reads it:
 *   command.cgi?op=100&DIR=/d   "WLANSD_FILELIST" then one line per entry:
 *                               dir,name,size,attribute(16 folder / 32 file),FAT date,FAT time
 *   command.cgi?op=101&DIR=/d   the number of entries
 *   command.cgi?op=102          "1" when the card changed since the last op=102, else "0"
 *   /d/name                     the file itself
 *   upload.cgi?DEL=/d/name      deletes it: "SUCCESS" or "ERROR"
 *   upload.cgi?UPDIR=/d         the folder for the next upload: "SUCCESS"
 *   POST upload.cgi (multipart) stores each file part in that folder: "SUCCESS"
 * The app's URLs are not changed: useAsProxy() points the JVM's http.proxyHost/http.proxyPort at
 * this card, so http://flashair/ reaches it while loopback addresses (the server stand-ins) bypass it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public class FlashAirCardStub implements AutoCloseable
{
	private final HttpServer server;
	private final File root;
	private volatile File uploadDir;
	private volatile boolean changed = true;

	public FlashAirCardStub(File root) throws IOException
	{
		this.root = root;
		this.uploadDir = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** sends the JVM's plain-HTTP requests for other hosts (http://flashair/) to this card */
	public FlashAirCardStub useAsProxy()
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	/** the folder served as the card's contents */
	public File root()
	{
		return root;
	}

	@Override
	public void close()
	{
		if (String.valueOf(server.getAddress().getPort()).equals(System.getProperty("http.proxyPort")))
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = CompanyServerStub.query(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (path.equals("/command.cgi"))
		{
			command(exchange, query);
		}
		else if (path.equals("/upload.cgi"))
		{
			upload(exchange, query, body);
		}
		else
		{
			File file = file(path);
			if (file.isFile())
			{
				CompanyServerStub.send(exchange, 200, null, Files.readAllBytes(file.toPath()));
			}
			else
			{
				CompanyServerStub.send(exchange, 404, null, new byte[0]);
			}
		}
	}

	private void command(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String op = query.getOrDefault("op", "");
		String dir = query.getOrDefault("DIR", "/");
		File folder = file(dir);
		File[] entries = folder.listFiles();
		if (op.equals("100") || op.equals("101"))
		{
			if (entries == null)
			{
				CompanyServerStub.send(exchange, 404, null, new byte[0]);
				return;
			}
			Arrays.sort(entries);
			if (op.equals("101"))
			{
				CompanyServerStub.send(exchange, 200, null, text(String.valueOf(entries.length)));
				return;
			}
			String dirColumn = dir.equals("/") ? "" : (dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir);
			StringBuilder list = new StringBuilder("WLANSD_FILELIST\r\n");
			for (File entry : entries)
			{
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis(entry.lastModified());
				int fatDate = ((time.get(Calendar.YEAR) - 1980) << 9) | ((time.get(Calendar.MONTH) + 1) << 5) | time.get(Calendar.DAY_OF_MONTH);
				int fatTime = (time.get(Calendar.HOUR_OF_DAY) << 11) | (time.get(Calendar.MINUTE) << 5) | (time.get(Calendar.SECOND) / 2);
				list.append(dirColumn).append(',').append(entry.getName()).append(',')
						.append(entry.isDirectory() ? 0 : entry.length()).append(',')
						.append(entry.isDirectory() ? 16 : 32).append(',')
						.append(fatDate).append(',').append(fatTime).append("\r\n");
			}
			CompanyServerStub.send(exchange, 200, null, text(list.toString()));
		}
		else if (op.equals("102"))
		{
			CompanyServerStub.send(exchange, 200, null, text(changed ? "1" : "0"));
			changed = false;
		}
		else
		{
			CompanyServerStub.send(exchange, 404, null, new byte[0]);
		}
	}

	private void upload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException
	{
		if (query.containsKey("DEL"))
		{
			File file = file(query.get("DEL"));
			boolean deleted = !file.equals(root) && file.delete();
			changed |= deleted;
			CompanyServerStub.send(exchange, 200, null, text(deleted ? "SUCCESS" : "ERROR"));
		}
		else if (query.containsKey("UPDIR"))
		{
			uploadDir = file(query.get("UPDIR"));
			CompanyServerStub.send(exchange, 200, null, text("SUCCESS"));
		}
		else
		{
			for (Multipart.Part part : Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body).values())
			{
				if (part.filename != null)
				{
					Files.write(new File(uploadDir, new File(part.filename).getName()).toPath(), part.data);
					changed = true;
				}
			}
			CompanyServerStub.send(exchange, 200, null, text("SUCCESS"));
		}
	}

	/** a card path inside the served folder */
	private File file(String cardPath)
	{
		return new File(root, cardPath);
	}

	private static byte[] text(String value)
	{
		return value.getBytes(StandardCharsets.UTF_8);
	}
}
