/*
 * Stand-in for the backup service that DataBackupSend reaches through InternetAccess.sendBackupData
 * (not part of the app). It listens on 127.0.0.1 and plays both of its parts:
 *   POST /storage/<file key>  the file itself, stored under the storage folder (HTTP 200)
 *   POST /backup              the JSON notice {fileKey, hash, userId, ...}, answered with
 *                             {"resultCd": ..., "message": ...}:
 *                             "00" the stored file is there and its MD5 equals hash,
 *                             "10" no file was stored under fileKey, "11" the MD5 differs,
 *                             "20" userId is not one of the registered users
 * backupSetting() is the app's backup settings file (DataSystem.BACKUP_FILENAME) pointing at it.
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
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class BackupServerStub implements AutoCloseable
{
	private final HttpServer server;
	private final File storage;
	private final Set<String> users;

	public BackupServerStub(File storage, String... registeredUsers) throws IOException
	{
		this.storage = storage;
		this.users = new HashSet<>(Arrays.asList(registeredUsers));
		storage.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/storage/", this::store);
		server.createContext("/backup", this::notice);
		server.start();
	}

	private String base()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** the lines of the app's backup settings file */
	public String backupSetting()
	{
		return "endpoint," + base() + "/backup\r\n"
				+ "storage," + base() + "/storage/\r\n"
				+ "header,Content-Type,application/json\r\n"
				+ "storageheader,Content-Type,application/zip\r\n";
	}

	/** a file stored under its key, or null */
	public File stored(String fileKey)
	{
		File file = new File(storage, fileKey);
		return file.isFile() ? file : null;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}

	private void store(HttpExchange exchange) throws IOException
	{
		String key = exchange.getRequestURI().getPath().substring("/storage/".length());
		File file = new File(storage, key);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
		answer(exchange, "");
	}

	private void notice(HttpExchange exchange) throws IOException
	{
		String resultCd;
		String message;
		try
		{
			JSONObject json = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			File file = stored(json.getString("fileKey"));
			if (!users.contains(json.optString("userId")))
			{
				resultCd = "20";
				message = "登録されていない利用者です（" + json.optString("userId") + "）";
			}
			else if (file == null)
			{
				resultCd = "10";
				message = "送信ファイルが届いていません";
			}
			else if (!CompanyServerStub.md5(Files.readAllBytes(file.toPath())).equals(json.getString("hash")))
			{
				resultCd = "11";
				message = "送信ファイルが壊れています";
			}
			else
			{
				resultCd = "00";
				message = "バックアップしました";
			}
		}
		catch (Exception ex)
		{
			resultCd = "90";
			message = "要求を読めません";
		}
		JSONObject answer = new JSONObject();
		try
		{
			answer.put("resultCd", resultCd);
			answer.put("message", message);
		}
		catch (Exception ex)
		{
			throw new IOException(ex);
		}
		answer(exchange, answer.toString());
	}

	private static void answer(HttpExchange exchange, String body) throws IOException
	{
		CompanyServerStub.send(exchange, 200, null, body.getBytes(StandardCharsets.UTF_8));
	}
}
