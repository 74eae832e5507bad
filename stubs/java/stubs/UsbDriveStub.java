/*
 * Stand-in for a USB drive (a device; not part of the app): a content provider that serves a
 * local folder as a Storage Access Framework document tree, answering the document URIs that
 * DocumentFile and ContentResolver use: children, names, MIME types (folders as
 * Document.MIME_TYPE_DIR, in name order), last-modified and sizes, open for read, and delete
 * (DocumentsContract.deleteDocument). It is a plain ContentProvider speaking the documents contract
 * because Robolectric's ContentResolver calls the five-argument query, which DocumentsProvider
 * closes off. install() registers it in Robolectric; pickerAnswer() is what the system folder
 * picker hands back for ACTION_OPEN_DOCUMENT_TREE: the tree Uri of the drive's top folder.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public class UsbDriveStub extends ContentProvider
{
	public static final String AUTHORITY = "stubs.usbdrive";
	private static final String ROOT_ID = "usb";
	private static final String METHOD_DELETE_DOCUMENT = "android:deleteDocument";
	private static final String EXTRA_URI = "uri";
	private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
		Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

	private File folder;

	/** registers a drive whose contents are the given folder */
	public static UsbDriveStub install(File folder)
	{
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		UsbDriveStub drive = Robolectric.buildContentProvider(UsbDriveStub.class).create(info).get();
		drive.folder = folder;
		return drive;
	}

	/** what the folder picker returns when the user picks the drive's top folder */
	public static Intent pickerAnswer()
	{
		return new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
		List<String> segments = uri.getPathSegments();
		String documentId = DocumentsContract.getDocumentId(uri);
		try
		{
			if (segments.get(segments.size() - 1).equals("children"))
			{
				File[] children = file(documentId).listFiles();
				if (children != null)
				{
					Arrays.sort(children);
					for (File child : children)
					{
						addRow(cursor, documentId + "/" + child.getName());
					}
				}
			}
			else
			{
				addRow(cursor, documentId);
			}
		}
		catch (FileNotFoundException ex)
		{
			// a missing document gives no rows
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		if (METHOD_DELETE_DOCUMENT.equals(method))
		{
			Uri uri = extras.getParcelable(EXTRA_URI);
			try
			{
				if (!delete(file(DocumentsContract.getDocumentId(uri))))
				{
					throw new IllegalStateException("cannot delete " + uri);
				}
			}
			catch (FileNotFoundException ex)
			{
				throw new IllegalArgumentException(ex);
			}
			return new Bundle();
		}
		return super.call(method, arg, extras);
	}

	@Override
	public String getType(Uri uri)
	{
		try
		{
			return mimeType(file(DocumentsContract.getDocumentId(uri)));
		}
		catch (FileNotFoundException ex)
		{
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	private static boolean delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		return file.delete();
	}

	private static String mimeType(File file)
	{
		return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
	}

	private File file(String documentId) throws FileNotFoundException
	{
		File file = new File(folder, documentId.substring(ROOT_ID.length()));
		if (!file.exists())
		{
			throw new FileNotFoundException(documentId);
		}
		return file;
	}

	private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException
	{
		File file = file(documentId);
		cursor.newRow()
				.add(Document.COLUMN_DOCUMENT_ID, documentId)
				.add(Document.COLUMN_DISPLAY_NAME, documentId.equals(ROOT_ID) ? "USB" : file.getName())
				.add(Document.COLUMN_MIME_TYPE, mimeType(file))
				.add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
				.add(Document.COLUMN_SIZE, file.length())
				.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
	}
}
