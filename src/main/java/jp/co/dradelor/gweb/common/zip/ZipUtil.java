/*
 * Compresses folders, files and file lists into ZIP archives and extracts archives, using the Ant
 * zip classes so entry names can be read and written in a chosen character encoding. The ZipFolder
 * and ZipFolder2 entry points store the source folder in the static mBaseFilePath and then recurse
 * through ZipFiles or ZipFiles2, which cut that prefix out of each file's absolute path to form
 * entry names. Those entry points are synchronized on the class, so one run's prefix is not
 * replaced by another's while it recurses. The zip overloads all funnel into zip(File, File[],
 * String), which strips each target's parent path by length. Extraction in UnZipFolder and unzip
 * passes every entry name through resolveEntryFile, which rejects names whose canonical path
 * leaves the output directory.
 */
package jp.co.dradelor.gweb.common.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

import jp.co.dradelor.gweb.common.util.FileAccess;

public class ZipUtil {
	/**
	 * Source folder path of the ZipFolder or ZipFolder2 run in progress; written by those methods
	 * before recursion and read by ZipFiles and ZipFiles2 to cut it out of absolute paths, so it
	 * is only meaningful inside one of those synchronized calls.
	 */
	private static String mBaseFilePath;
	/**
	 * Value InputStream.read returns at end of stream, ending the copy loops.
	 */
	private static final int EOF = -1;
    /**
     * Chunk size in bytes for the fixed-buffer copy loops.
     */
    private static final int ZIP_BUFF_SIZE = 1024;
    /**
     * Entry-name encoding forced by the ZipFolder, ZipFolder2 and ZipArray paths; the zip and
     * unzip methods take their encoding from the caller instead.
     */
    public final static String ZIPDEFAULT_CHARSET = "MS932";

    /**
     * Zipファイルを解凍（特定のファイルのみ）
     *
     * @param aZipFileString
     *            対象Zipファイル
     * @param aUnZipFileString
     *            対象ファイル名
     * @return
     * @throws Exception
     */
	public static InputStream UpZip(String aZipFileString, String aUnZipFileString) throws Exception {
		// The ZipFile stays open while the returned stream reads from it, and closing that
		// stream closes the ZipFile too.
		final ZipFile aZipFile = new ZipFile(aZipFileString);
		ZipEntry aZipEntry = aZipFile.getEntry(aUnZipFileString);
		return new FilterInputStream(aZipFile.getInputStream(aZipEntry)) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					// The finally releases the archive handle even when closing the entry stream
					// throws.
					aZipFile.close();
				}
			}
		};
	}

	/**
	 * ZipFileを解凍し、解凍したオブジェクト情報を取得する。
	 *
	 * <p>ZIPファイルの中に存在するルートのファイル及びフォルダを引数で指定されたフォルダに解凍する。
	 * ZIPファイル内のファイル及びディレクトリの文字列エンコーディング(zipEncoding)が引数の文字コードと異なると正しく解凍できない。
	 * </p>
	 * <p>すでにzipFileに対応する解凍済みのファイル及び{@code outputDir}に対応するフォルダが存在する場合、チェックは行わずに上書きしてしまう。
	 * </p>
	 *
	 * @param zipFile 解凍対象のZipFile
	 * @param outputDir 解凍先ディレクトリ
	 * @param charset ZIPファイルの文字コード
	 *
	 * @return 解凍後のオブジェクト情報を解凍先のルートが格納されたリスト
	 * @throws FileNotFoundException ZIPファイルが見つからない場合{@code outputDir}に書き出し権限がない場合発生する
	 * @throws IOException ZIPファイル解凍に関するエラーが発生した場合
	 * @throws IllegalArgumentException 引数{@code zipFile}または{@code outputDir}または{@code charset}がnullまたは空文字列の場合、
	 * また解凍先が既にフォルダ以外のオブジェクトで存在している場合
	 */
	public static List<File> UnZipFolder(File zipFile, File outputDir, String charset) throws FileNotFoundException, IOException {
		if (zipFile == null) {
			throw new IllegalArgumentException("引数(zipFile)がnullです。");
		} else if (outputDir == null) {
			throw new IllegalArgumentException("引数(outputDir)がnullです。");
		} else if (charset == null || charset.isEmpty()) {
			throw new IllegalArgumentException("引数(charset)がnullまたは空文字です。");
		} else if (outputDir.exists() && !outputDir.isDirectory()) {
			//すでにディレクトリ以外ですでに存在しているオブジェクトがある場合
			throw new IllegalArgumentException("引数(outputDir)はディレクトリではありません。outputDir=" + outputDir);
		}

		//ZIPファイルに含まれるルートのファイル・ディレクトリを格納(ファイルの重複を許さないためSet)
		Set<File> rootSet = new HashSet<>();
		// Parent directories already handled for file entries, so the root lookup and mkdirs run
		// once per distinct parent rather than once per file.
		Set<File> unzipParentDirSet = new HashSet<>();

		ZipFile zip = null;
		try {
			try {
				zip = new ZipFile(zipFile, charset);
			} catch (IOException e) {
				throw e;
			}

			// Entries are handled in the order the archive yields them; a file entry can arrive
			// without or before its directory entry, which is why file entries create their own
			// parent directories below.
			Enumeration<?> zipEntrys = zip.getEntries();

			//ファイルを取り出して解凍
			while (zipEntrys.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) zipEntrys.nextElement();

				File unzipFile = null;
				if (zipEntry.isDirectory()) {
					//ファイルがディレクトリである場合
					File unzipDir = resolveEntryFile(outputDir, zipEntry.getName());
					// new File(outputDir, "a/") drops the trailing slash, so a top-level directory
					// entry "a/" has outputDir as its parent and is recorded as a root.
					if (unzipDir.getParentFile().equals(outputDir)) {
						//解凍したファイルの親ディレクトリ、解凍先が同一であるファイルが解凍元のルートとなる
						rootSet.add(unzipDir);
					}
					if (!unzipDir.exists()) {
						//解凍先にディレクトリが存在しない場合、ディレクトリを作成
						//存在する場合は上書き
						unzipDir.mkdirs();
					}
				} else {
					//ファイルの場合
					unzipFile = resolveEntryFile(outputDir, zipEntry.getName());
					File unzipFileParent = unzipFile.getParentFile();
					assert unzipFileParent != null;

					if (unzipFileParent.equals(outputDir)) {
						//解凍したファイルの親ディレクトリ、解凍先が同一であるファイルが解凍元のルートとなる
						rootSet.add(unzipFile);
					}

					if (!unzipParentDirSet.contains(unzipFileParent)) {
						//まだ処理していない親ディレクトリの場合
						unzipParentDirSet.add(unzipFileParent);

						//解凍先の直下のディレクトリを取得
						File rootDir = getRootDir(outputDir, unzipFile);
						assert rootDir != null;

						//解凍先の直下のディレクトリをルートとして追加
						rootSet.add(rootDir);

						if (!unzipFileParent.exists()) {
							//解凍したファイルの親ディレクトリを作成
							unzipFileParent.mkdirs();
						}
					}

					//ファイルを出力
					FileOutputStream fos = null;
					InputStream is = null;
					try {
						try {
							// FileOutputStream truncates an existing file, which is how earlier
							// extracted files get overwritten.
							fos = new FileOutputStream(unzipFile);
							is = zip.getInputStream(zipEntry);

							byte[] buf = new byte[ZIP_BUFF_SIZE];
							int size = 0;
							while ((size = is.read(buf)) != EOF) {
								fos.write(buf, 0, size);
							}
							fos.flush();
						} catch (FileNotFoundException e) {
							throw e;
						} catch (IOException e1) {
							throw e1;
						}
					} finally {
						if (fos != null) {
							//クローズ時の例外は無視する
							try {
								fos.close();
							} catch (IOException e2) {
								;
							}
						}

						if (is != null) {
							//クローズ時の例外は無視する
							try {
								is.close();
							} catch (IOException e2) {
								;
							}
						}
					}
				}
			}

			// The set is copied and sorted by File's natural ordering, which compares path
			// strings, so callers get an order independent of entry order.
			List<File> retList = new ArrayList<>(rootSet);
			Collections.sort(retList);

			return retList;
		} finally {
			if (zip != null) {
				//クローズ時の例外は無視してZIPファイルを閉じる
				try {
					zip.close();
				} catch (IOException e2) {
					;
				}
			}
		}
	}

	/**
	 * 同一ディレクトリ直下のディレクトリまたはファイルを取得する。
	 *
	 * <p>{@code targetFile}が{@code baseDir}直下もしくは、{@code baseDir}の配下のディレクトリやサブファイルに存在する場合、
	 * {@code targetFile}と同一ディレクトリ直下のディレクトリまたはファイル{@code File}を返す。
	 * </p>
	 * <p>{@code targetFile}が{@code baseDir}の配下に存在しない場合nullを返す。
	 * またディレクトリは{@code baseDir}と同じディレクトリを指定した場合も該当するディレクトリが存在しないためnullを返す。
	 * </p>
	 * <p>ファイル及びディレクトリが存在しなくてもよい。
	 * </p>
	 *
	 * @param baseDir 親ディレクトリ(必須、nullは許可されていません)
	 * @param targetFile 親ディレクトリ配下のディレクトリまたはファイル(必須、nullは許可されていません)
	 *
	 * @return 同一ディレクトリ直下のディレクトリまたはファイルを取得する、該当するディレクトリが存在しない場合はnull
	 */
	private static File getRootDir(File baseDir, File targetFile) {
		assert baseDir != null;
		assert targetFile != null;
		return getRootDirInternal(baseDir, targetFile);
	}

	/**
	 * ZIPエントリ名から展開先ディレクトリ配下のファイルを取得する。
	 *
	 * @param baseDir 展開先ディレクトリ
	 * @param entryName ZIPエントリ名
	 * @return 展開先ディレクトリ配下のファイル
	 * @throws IOException エントリが展開先ディレクトリの外を指している場合
	 */
	private static File resolveEntryFile(File baseDir, String entryName) throws IOException {
		File file = new File(baseDir, entryName);
		String basePath = new File(baseDir, "").getCanonicalPath();
		// Canonical paths resolve "." and ".." segments before the comparison, so the check sees
		// where the entry really lands.
		String filePath = file.getCanonicalPath();
		// Appending a separator keeps a sibling such as /out2/x from passing as inside /out; a
		// root path like "/" already ends with one.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// With baseDir /out, entry "a/b.txt" gives /out/a/b.txt and passes, while "../etc/x"
		// canonicalizes to /etc/x and throws; a name resolving to baseDir itself is accepted.
		if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
			throw new IOException("ZIPエントリが展開先ディレクトリの外を指しています。entry=" + entryName);
		}
		return file;
	}

	private static File getRootDirInternal(File baseDir, File targetFile) {
		assert baseDir != null;
		assert !baseDir.exists() || baseDir.exists() && baseDir.isDirectory();
		assert targetFile != null;

		// getParentFile works on the path string only, so neither file needs to exist.
		File parent = targetFile.getParentFile();
		if (parent == null) {
			//ルート以上の場所にアクセス(存在しないことは前提あり)
			return null;
		}

		// File.equals compares path strings, so baseDir must be spelled the same as the prefix of
		// targetFile's path, as it is when targetFile was built from baseDir.
		if (parent.equals(baseDir)) {
			//targetFileがbaseDirの直下に存在するファイル
			return targetFile;
		} else {
			//targetFileがbaseDirの直下ではなく、その配下に存在するファイル
			//parent = targetFile.getParentFile()をtargetFileとして再起実行し
			//parent.getParentFile().equals(baseDir)と同様の処理を繰り返す
			return getRootDirInternal(baseDir, parent);
		}
	}

    /**
     * Zip形式ファイル作成
     *
     * @param aSrcFileString
     *            圧縮対象フォルダ
     * @param aZipFileString
     *            出力するZipファイル
     * @param aIsSubFolderFlag
     *            エントリ名に基本フォルダ名を付けるか
     * @param aFileExtension
     *            除外するパスに含まれる文字列(空文字の場合は除外しない)
     * @throws Exception
     */
	public static synchronized void ZipFolder(String aSrcFileString, String aZipFileString, boolean aIsSubFolderFlag, String aFileExtension) throws Exception {
		// The output file is created or truncated first, and the finally closes it even if
		// recursion throws, leaving a partial archive.
		ZipOutputStream aOutZip = new ZipOutputStream(new FileOutputStream(aZipFileString));
		try {
			aOutZip.setEncoding(ZIPDEFAULT_CHARSET);
			// Must be set before ZipFiles runs, since every entry name is computed from it.
			mBaseFilePath = aSrcFileString;

			File aFile = new File(aSrcFileString);
			ZipFiles(aFile, aOutZip, aIsSubFolderFlag, aFileExtension);
			aOutZip.finish();
		} finally {
			aOutZip.close();
		}

	}

	private static void ZipFiles(File aFile, ZipOutputStream aOutZip, boolean aIsSubFolderFlag, String aFileExtension) {
		aOutZip.setEncoding(ZIPDEFAULT_CHARSET);
		// Directories add no entry of their own, only their files do, so empty folders are not
		// stored.
		if (aFile.isDirectory()) {
			File[] aFiles = aFile.listFiles();
			for (File aInFile : aFiles) {
				ZipFiles(aInFile, aOutZip, aIsSubFolderFlag, aFileExtension);
			}
		} else {
			BufferedInputStream aBufInputStrean = null;
			try {
				boolean aIns = true;
				// An empty aFileExtension disables filtering; otherwise the path relative to the
				// source folder is lowercased and searched. For base C:\src, file
				// C:\src\logs\a.log gives \logs\a.log, where ".log" is found at index 7 and the
				// file is skipped. A match at index 0 does not exclude, and a value containing
				// upper-case letters never matches.
				if (!aFileExtension.equals("")) {
					String aExtension = aFile.getAbsolutePath().replace(mBaseFilePath, "");
					if (aExtension.toLowerCase().lastIndexOf(aFileExtension) > 0) {
						aIns = false;
					}
				}
				if (aIns) {
					aBufInputStrean = new BufferedInputStream(new FileInputStream(aFile));
					// replace removes every occurrence of the base path, so C:\src\a\b.txt becomes
					// \a\b.txt with the platform separator kept.
					String aEntryName = aFile.getAbsolutePath().replace(mBaseFilePath, "");
					if (aIsSubFolderFlag == false) {
						aOutZip.putNextEntry(new ZipEntry(aEntryName));
					} else {
						File aBaseFile = new File(mBaseFilePath);
						// With the flag set, the source folder's own name is put in front of the
						// entry name.
						aOutZip.putNextEntry(new ZipEntry(aBaseFile.getName() + File.separator + aEntryName));
					}

					while (true) {
						// available() decides both the chunk size and when the entry ends, which
						// is when it reports zero.
						int aAval = aBufInputStrean.available();
						if (aAval <= 0) {
							break;
						} else {
							byte[] aByte = new byte[aAval];
							aBufInputStrean.read(aByte);
							aOutZip.write(aByte);
						}

					}

					aOutZip.closeEntry();
					aBufInputStrean.close();
				}
			} catch (Exception e) {
				// Any failure is wrapped in RuntimeException, which ZipFolder lets propagate after
				// closing the archive.
				throw new RuntimeException(e);
			} finally {
				FileAccess.closeQuietly(aBufInputStrean);
			}

			return;
		}

	}

    /**
     * Zip形式ファイル作成
     *
     * @param aSrcFileString
     *            圧縮対象フォルダ
     * @param aZipFileString
     *            出力するZipファイル
     * @param aIsSubFolderFlag
     *            エントリ名に基本フォルダ名を付けるか
     * @throws Exception
     */
	public static synchronized void ZipFolder(String aSrcFileString, String aZipFileString, boolean aIsSubFolderFlag) throws Exception {
		// Same flow as the four-argument overload, without extension filtering.
		ZipOutputStream aOutZip = new ZipOutputStream(new FileOutputStream(aZipFileString));
		try {
			aOutZip.setEncoding(ZIPDEFAULT_CHARSET);
			mBaseFilePath = aSrcFileString;

			File aFile = new File(aSrcFileString);
			ZipFiles(aFile, aOutZip, aIsSubFolderFlag);
			aOutZip.finish();
		} finally {
			aOutZip.close();
		}

	}

    /**
     * Zipファイル作成
     *
     * @param aFile
     *            圧縮対象ファイル
     * @param aOutZip
     *            圧縮よ出力先ストリーム
     * @param aIsSubFolderFlag
     *            エントリ名に基本フォルダ名を付けるか
     */
	@SuppressWarnings("unused")
	private static void ZipFiles(File aFile, ZipOutputStream aOutZip, boolean aIsSubFolderFlag) {
		if (aFile.isDirectory()) {
			File[] aFiles = aFile.listFiles();
			for (File aInFile : aFiles) {
				ZipFiles(aInFile, aOutZip, aIsSubFolderFlag);
			}
		} else {
			BufferedInputStream aBufInputStrean = null;
			try {
				aBufInputStrean = new BufferedInputStream(new FileInputStream(aFile));
				// Entry name is formed as in the filtering overload: base path removed, platform
				// separators kept.
				String aEntryName = aFile.getAbsolutePath().replace(mBaseFilePath, "");
				if (aIsSubFolderFlag == false) {
					aOutZip.putNextEntry(new ZipEntry(aEntryName));
				} else {
					File aBaseFile = new File(mBaseFilePath);
					aOutZip.putNextEntry(new ZipEntry(aBaseFile.getName() + File.separator + aEntryName));
				}

				while (true) {
					int aAval = aBufInputStrean.available();
					if (aAval <= 0) {
						break;
					} else {
						byte[] aByte = new byte[aAval];
						aBufInputStrean.read(aByte);
						aOutZip.write(aByte);
					}
				}

				aOutZip.closeEntry();
				aBufInputStrean.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				FileAccess.closeQuietly(aBufInputStrean);
			}

			return;
		}

	}

    /**
     * Zip形式ファイル作成
     *
     * @param aSrcFileString
     *            圧縮対象フォルダ
     * @param aZipFileString
     *            出力するZipファイル
     * @throws Exception
     */
	public static synchronized void ZipFolder2(String aSrcFileString, String aZipFileString) throws Exception {
		// Output is buffered, and entries are named relative to the source folder with '/'
		// separators, no folder prefix and no filtering.
		ZipOutputStream aOutZip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(aZipFileString)));
		try {
			aOutZip.setEncoding(ZIPDEFAULT_CHARSET);
			mBaseFilePath = aSrcFileString;

			File aFile = new File(aSrcFileString);
			ZipFiles2(aFile, aOutZip);
			aOutZip.finish();
		} finally {
			aOutZip.close();
		}

	}

	private static void ZipFiles2(File aFile, ZipOutputStream aOutZip) {
		int aByteCount = 0;

		if (aFile.isDirectory()) {
			File[] aFiles = aFile.listFiles();
			for (File aInFile : aFiles) {
				ZipFiles2(aInFile, aOutZip);
			}
		} else {
			BufferedInputStream aBufInputStrean = null;
			try {
				aBufInputStrean = new BufferedInputStream(new FileInputStream(aFile));
				String aBaseFilePath;
				// Appending a separator makes the stripped name carry no leading separator: base
				// C:\src and file C:\src\a\b.txt give a\b.txt, then a/b.txt after the separator
				// swap.
				if (mBaseFilePath.endsWith(File.separator) == false) {
					aBaseFilePath = mBaseFilePath + File.separator;
				} else {
					aBaseFilePath = mBaseFilePath;
				}
				String aEntryName = aFile.getAbsolutePath().replace(aBaseFilePath, "").replace(File.separatorChar, '/');
				ZipEntry aZipEntry = new ZipEntry(aEntryName);

				aOutZip.putNextEntry(aZipEntry);

				while (true) {
					int aAval = aBufInputStrean.available();
					if (aAval <= 0) {
						break;
					} else {
						aByteCount += aAval;
						byte[] aByte = new byte[aAval];
						aBufInputStrean.read(aByte);
						aOutZip.write(aByte);
					}
				}

				aOutZip.closeEntry();
				aBufInputStrean.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				FileAccess.closeQuietly(aBufInputStrean);
			}

			return;
		}

	}

    /**
     * Zipファイル作成
     *
     * @param aZipFileString
     *            出力するZipファイル
     * @param aSrcFileObject
     *            圧縮対象オブジェト
     * @throws Exception
     */
    public static void ZipArray(String aZipFileString, Object[] aSrcFileObject) throws Exception {
		// Each element must be a File or the cast throws ClassCastException; each is passed on as
		// its parent path plus separator and its name.
		ZipOutputStream aOutZip = new ZipOutputStream(new FileOutputStream(aZipFileString));
        try {
            aOutZip.setEncoding(ZIPDEFAULT_CHARSET);

            for (int j = 0; j < aSrcFileObject.length; j++) {
                File aFile = (File) aSrcFileObject[j];
				ZipFiles(aFile.getParent() + File.separator, aFile.getName(), aOutZip);

            }

            aOutZip.finish();
        } finally {
            aOutZip.close();
        }
    }

    /**
     * Zipファイル作成
     *
     * @param aZipFileString
     *            出力するZipファイル
     * @param aSrcFileObject
     *            圧縮対象オブジェト
     * @throws Exception
     */
	public static void ZipArray(String aZipFileString, ArrayList aSrcFileObject) throws Exception {
		// Same as the array overload, reading elements from a raw ArrayList.
		ZipOutputStream aOutZip = new ZipOutputStream(new FileOutputStream(aZipFileString));
		try {
			aOutZip.setEncoding(ZIPDEFAULT_CHARSET);

			for (int j = 0; j < aSrcFileObject.size(); j++) {
				File aFile = (File) aSrcFileObject.get(j);
				ZipFiles(aFile.getParent() + File.separator, aFile.getName(), aOutZip);
			}
			aOutZip.finish();
		} finally {
			aOutZip.close();
		}
	}

    /**
     * Zipファイル作成
     *
     * @param aFolderString
     *            基本フォルダ
     * @param aFileSting
     *            対象ファイル
     * @param aOutZip
     *            Zip出力先
     * @throws Exception
     */
	private static void ZipFiles(String aFolderString, String aFileSting, ZipOutputStream aOutZip) throws Exception {
		if (aOutZip != null) {
			// Entry names start with the name of the folder holding the file: /data/in/a.txt gives
			// folder string /data/in/ and entry in/a.txt with the platform separator.
			File aFile = new File(aFolderString + aFileSting);
			aOutZip.setEncoding(ZIPDEFAULT_CHARSET);
			if (aFile.isDirectory()) {
				File[] aFiles = aFile.listFiles();
				for (File aInFile : aFiles) {
					// Each child recurses with its own parent, so /data/in/sub/b.txt is named
					// sub/b.txt, not in/sub/b.txt.
					ZipFiles(aInFile.getParent() + File.separator, aInFile.getName(), aOutZip);
				}
			} else {
				BufferedInputStream aBufInputStrean = null;
				try {
					// There is no catch here, so any IOException reaches ZipArray unwrapped after
					// the stream is closed.
					aBufInputStrean = new BufferedInputStream(new FileInputStream(aFile));
					String aEntryName = aFile.getAbsolutePath().replace(aFolderString, "");

					File aBaseFile = new File(aFolderString);
					aOutZip.putNextEntry(new ZipEntry(aBaseFile.getName() + File.separator + aEntryName));

					while (true) {
						int aAval = aBufInputStrean.available();
						if (aAval <= 0) {
							break;
						} else {
							byte[] aByte = new byte[aAval];
							aBufInputStrean.read(aByte);
							aOutZip.write(aByte);
						}
					}

					aOutZip.closeEntry();
					aBufInputStrean.close();
				} finally {
					FileAccess.closeQuietly(aBufInputStrean);
				}

			}
		}
    }

	/**
	 * Filesの内容を、ZIP形式に圧縮します。
	 *
	 * @param zipFilename ZIP形式圧縮ファイル名
	 * @param targetFiles 圧縮対象のファイル/フォルダ
	 * @return ZIPファイル
	 *
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File zip(String zipFilename, String... targetFiles) throws FileNotFoundException, IOException {
		// A null encoding is passed on to setEncoding unchanged.
		return zip(zipFilename, targetFiles, null);
	}

	/**
	 * Filesの内容を、ZIP形式に圧縮します。
	 *
	 * @param zipFilename ZIP形式圧縮ファイル名
	 * @param targetFiles 圧縮対象のファイル/フォルダ
	 * @param encoding 文字コード
	 * @return ZIPファイル
	 *
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File zip(String zipFilename, String[] targetFiles, String encoding) throws FileNotFoundException, IOException {
		// Each path string becomes a File without any existence check.
		File[] files = new File[targetFiles.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(targetFiles[i]);
		}
		return zip(new File(zipFilename), files, encoding);
	}

	/**
	 * Filesの内容を、ZIP形式に圧縮します。
	 *
	 * @param zipFilename ZIP形式圧縮ファイル名
	 * @param targetFiles 圧縮対象のファイル/フォルダ
	 * @param encoding 文字コード
	 * @return ZIPファイル
	 *
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File zip(String zipFilename, ArrayList<File> targetFiles, String encoding) throws FileNotFoundException, IOException {
		File[] files = new File[targetFiles.size()];
		for (int i = 0; i < files.length; i++) {
			files[i] = (File) targetFiles.get(i);
		}
		return zip(new File(zipFilename), files, encoding);
	}

	/**
	 * Filesの内容を、ZIP形式に圧縮します。
	 *
	 * @param zipFile ZIP形式圧縮ファイル
	 * @param targetFiles 圧縮対象のファイル/フォルダ
	 * @param encoding 文字コード
	 * @return ZIPファイル
	 *
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File zip(File zipFile, File[] targetFiles, String encoding) throws FileNotFoundException, IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			out.setEncoding(encoding);		

			for (int i = 0; i < targetFiles.length; i++) {
				// Keeps the target's own name at the start of entry names: /data/in has length 8
				// and name in length 2, so deleteLength is 6 and /data/in/a.txt becomes in/a.txt.
				int deleteLength = targetFiles[i].getPath().length() - targetFiles[i].getName().length();
				zip(out, targetFiles[i], deleteLength);
			}
		} finally {
			out.close();
		}
		return zipFile;
	}

	/**
	 * Fileの内容を、ZipOutputStreamオブジェクトに指定したディレクトリパスからの相対的なパスで追加します。
	 *
	 * @param out ZIP形式出力ストリーム
	 * @param targetFile 圧縮対象のファイル/フォルダ
	 * @param deleteLength 出力時に削除するパスの長さ
	 *
	 * @throws IOException
	 */
	public static void zip(ZipOutputStream out, File targetFile, int deleteLength) throws IOException {
		// Directories recurse with the same deleteLength, so nested names keep the path below the
		// cut prefix: /data/in/sub/b.txt gives in/sub/b.txt; empty directories add no entry.
		if (targetFile.isDirectory()) {
			File[] files = targetFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				zip(out, files[i], deleteLength);
			}
			return;
		}

		// The entry name is the path with its first deleteLength characters removed; separators
		// stay as the platform writes them.
		ZipEntry target = new ZipEntry(targetFile.getPath().substring(deleteLength));
		out.putNextEntry(target);
		byte[] buf = new byte[ZIP_BUFF_SIZE];
		// The entry is opened before the file is read, so a failure here leaves an unclosed entry
		// in the stream and propagates.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(targetFile));
		try {
			int count;
			while ((count = in.read(buf, 0, ZIP_BUFF_SIZE)) != EOF) {
				out.write(buf, 0, count);
			}
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	/**
	 * ZIPファイルを解凍します。
	 *
	 * @param filename ZIP解凍対象ファイル
	 * @param outDir 展開先ディレクトリ
	 *
	 * @return 解凍後の展開先ディレクトリ
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File unzip(String filename, String outDir) throws FileNotFoundException, IOException {
		// A null encoding is passed on to the ZipFile constructor.
		return unzip(filename, outDir, null);
	}


	/**
	 * ZIPファイルを解凍します。
	 *
	 * @param filename ZIP解凍対象ファイル
	 * @param outDir 展開先ディレクトリ
	 * @param encoding 文字コード
	 *
	 * @return 解凍後の展開先ディレクトリ
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File unzip(String filename, String outDir, String encoding) throws FileNotFoundException, IOException {
		return unzip(new File(filename), new File(outDir), encoding);
	}

	/**
	 * ZIPファイルを解凍します。
	 *
	 * @param filename ZIP解凍対象ファイル
	 * @param outDir 展開先ディレクトリ
	 * @param encoding 文字コード
	 *
	 * @return 解凍後の展開先ディレクトリ
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File unzip(File filename, File outDir, String encoding) throws FileNotFoundException, IOException {
		// Unlike UnZipFolder, no argument checks are made and no roots are collected; the caller
		// just gets outDir back.
		ZipFile zipFile = new ZipFile(filename, encoding);
		try {
			Enumeration<ZipEntry> enumeration = zipFile.getEntries();
			while (enumeration.hasMoreElements()) {
				ZipEntry entry = enumeration.nextElement();
				if (entry.isDirectory()) {
					// Directory entries only create folders; mkdirs also builds any missing
					// parents.
					resolveEntryFile(outDir, entry.getName()).mkdirs();
					continue;
				}
				File file = resolveEntryFile(outDir, entry.getName());
				// Parents are created per file because a file entry can arrive without a preceding
				// directory entry.
				file.getParentFile().mkdirs();
				// An existing file at this path is truncated and overwritten.
				FileOutputStream out = new FileOutputStream(file);
				try {
					InputStream in = zipFile.getInputStream(entry);
					try {
						byte[] buf = new byte[1024];
						for (int size; (size = in.read(buf)) != -1; out.write(buf, 0, size));
					} finally {
						in.close();
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zipFile.close();
		}
		return outDir;
	}
}
