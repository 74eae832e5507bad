/*
 * Encrypts files and decrypts files or Base64 strings with AES in CBC mode. Each call derives a
 * 128-bit key from the constructor key followed by the share key, so setShareKey must be called
 * before any operation that needs it. Encrypted output is a random 16-byte IV followed by the
 * ciphertext, and decrypt splits the data the same way.
 */
package jp.co.dradelor.gweb.common.crypt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//**********************************************************************************
//処理全体説明
//	ファイル・文字列の暗号化／復号（AES/CBC/PKCS5Padding）
//	鍵は コンストラクタのキー＋共有キー のSHA-256の先頭16バイト
//	暗号データは 先頭16バイトのIV＋暗号文（文字列はそれをBase64にしたもの）
//
//**********************************************************************************
public class ComCrypt
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final String mKey;
	private String mShareKey = "";

	public ComCrypt(String pKey)
	{
		mKey = pKey;
	}

	public void setShareKey(String pShareKey)
	{
		mShareKey = pShareKey;
	}

	/*
	 * ファイルの暗号化
	 */
	public void EncryptFile(String pInFile, String pOutFile) throws Exception
	{
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV for each file, written in front of the ciphertext so DecryptFile can
		// recover it.
		new SecureRandom().nextBytes(iv);
		// The whole input file is read into memory before it is encrypted.
		byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(readAll(pInFile));
		OutputStream os = new FileOutputStream(pOutFile);
		try
		{
			os.write(iv);
			os.write(data);
		}
		finally
		{
			os.close();
		}
	}

	/*
	 * ファイルの復号
	 */
	public void DecryptFile(String pInFile, String pOutFile) throws Exception
	{
		byte[] plain = decrypt(readAll(pInFile));
		OutputStream os = new FileOutputStream(pOutFile);
		try
		{
			os.write(plain);
		}
		finally
		{
			os.close();
		}
	}

	/*
	 * 文字列（Base64）の復号
	 */
	public String DecryptString(String pData) throws Exception
	{
		// Surrounding whitespace is trimmed before Base64 decoding, and the plaintext is read as
		// UTF-8.
		return new String(decrypt(Base64.decode(pData.trim(), Base64.DEFAULT)), "UTF-8");
	}

	private byte[] decrypt(byte[] pData) throws Exception
	{
		// Data shorter than one IV cannot hold the header, so it is rejected before slicing.
		if (pData.length < IV_LENGTH)
		{
			throw new IOException("encrypted data too short");
		}
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(pData, 0, iv, 0, IV_LENGTH);
		// Decrypts only the bytes after the IV: for example, 48 bytes of input give 32 bytes of
		// ciphertext.
		return cipher(Cipher.DECRYPT_MODE, iv).doFinal(pData, IV_LENGTH, pData.length - IV_LENGTH);
	}

	private Cipher cipher(int pMode, byte[] pIv) throws Exception
	{
		// The two keys are joined as text and hashed as UTF-8. The first 16 of the 32 SHA-256
		// bytes become the AES key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((mKey + mShareKey).getBytes("UTF-8"));
		byte[] key = new byte[16];
		System.arraycopy(digest, 0, key, 0, key.length);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(pMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(pIv));
		return cipher;
	}

	/**
	 * Reads in 4 KB chunks until end of stream and returns the full contents.
	 */
	private static byte[] readAll(String pFile) throws IOException
	{
		InputStream is = new FileInputStream(pFile);
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1)
			{
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		}
		finally
		{
			is.close();
		}
	}
}
