/*
 * Stand-in helper (not part of the app): reads the parts of a multipart/form-data request body,
 * as the server stand-ins receive them from the app's uploads.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart
{
	private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** one part: its data and, for a file part, the file name it was sent under */
	static final class Part
	{
		final String filename;
		final byte[] data;

		Part(String filename, byte[] data)
		{
			this.filename = filename;
			this.data = data;
		}
	}

	private Multipart()
	{
	}

	/** part name to the part */
	static Map<String, Part> parse(String contentType, byte[] body)
	{
		Map<String, Part> parts = new LinkedHashMap<>();
		int b = contentType.indexOf("boundary=");
		if (b < 0)
		{
			return parts;
		}
		byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0)
		{
			int headerStart = pos + delimiter.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			if (headerEnd < 0)
			{
				break;
			}
			int next = indexOf(body, delimiter, headerEnd);
			if (next < 0)
			{
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			Matcher m = NAME.matcher(headers);
			if (m.find())
			{
				byte[] data = new byte[next - 2 - (headerEnd + 4)];
				System.arraycopy(body, headerEnd + 4, data, 0, data.length);
				Matcher file = FILENAME.matcher(headers);
				parts.put(m.group(1), new Part(file.find() ? file.group(1) : null, data));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
			{
				if (data[i + j] != pattern[j])
				{
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
