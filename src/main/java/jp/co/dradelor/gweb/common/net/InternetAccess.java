/*
 * Handles the HTTP traffic between the app and one server. A DataSystem supplies that server's
 * base URL, the phone number, version and model, and optional basic credentials. The constructor
 * fixes a common query string, and setParameters builds a second, per-call query part. Every
 * parameterless upload, download and order method appends that part, so it stays on the instance
 * from one call to the next, and each parameterized overload just sets it first. Results come back
 * as strings whose meaning differs by method, and the download-style methods also leave a numeric
 * code readable through getDownResultCode. sendBackupData works on its own: it posts a file to one
 * URL and then JSON to another using HttpURLConnection.
 */
package jp.co.dradelor.gweb.common.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.dradelor.gweb.common.util.FileAccess;
import jp.co.dradelor.gweb.data.common.DataSystem;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Each request method reads mUrlAppendPart and several write mDownResultCode, so calls that
 * overlap on one instance see each other's state.
 */
public class InternetAccess{
	
	/** 接続タイムアウト(ミリ秒) */
	private static final int CONNECT_TIMEOUT_MILISECONDS = 10000;
	/** ソケットタイムアウト(ミリ秒) */
	private static final int SOCKET_TIMEOUT_MILISECONDS = 60000;

	/**
	 * Name of the subfolder the two-argument constructor creates next to the send work path; the
	 * download methods save files into it.
	 */
	public static final String INTERNET_WORK_FOLDER = "Internet";
	
	/**
	 * These public key and value strings are for callers; the class itself appends only the tno,
	 * ver and model keys, in the constructor, and copies whatever keys setParameters is given.
	 */
	public static final String ACCESS_MODE_DOWN_LICENCE = "dlicence";
	public static final String ACCESS_MODE_DOWN_PROGRAM = "dprogram";
	public static final String ACCESS_MODE_DOWN_SETTING = "dsettings";
	public static final String ACCESS_MODE_DOWN_PGVERCHECK = "dpgvercheck";
	
	public static final String ACCESS_MODE_UP_SKFILE = "usdata";
	public static final String ACCESS_MODE_UP_CRASH = "ucrashdata";
	public static final String ACCESS_MODE_UP_ERROR_RESTORE = "urestoredata";
	public static final String ACCESS_MODE_UP_ERROR_EXCEPTION = "uerrorexception";
	
	public static final String QUERY_STRING_MODE = "mode";
	public static final String QUERY_STRING_VERSION = "ver";
	public static final String QUERY_STRING_TEL_NO = "tno";
	public static final String QUERY_STRING_MODEL = "model";
	public static final String QUERY_STRING_DATE_VALUE = "date";
	
	public static final String QUERY_STRING_DOWNLOAD_CLIENT_NO = "cno";
	public static final String QUERY_STRING_DOWNLOAD_FILENAME = "dfile";
	public static final String QUERY_STRING_DOWNLOAD_SEQNO = "seq";
	public static final String QUERY_STRING_DOWNLOAD_MAKE_KBN = "mkbn";
	
	public static final String QUERY_STRING_PACKAGE_NAME = "pkg";
	public static final String QUERY_STRING_PACKAGE_VERSION = "pver";
	public static final String QUERY_STRING_PACKAGE_FILEHASH = "phash";
	
	public static final String QUERY_STRING_SETTINGS_FLG1 = "flg1";
	public static final String QUERY_STRING_SETTINGS_FLG2 = "flg2";
	public static final String QUERY_STRING_SETTINGS_FLG3 = "flg3";
	public static final String QUERY_STRING_SETTINGS_FLG4 = "flg4";
	public static final String QUERY_STRING_SETTINGS_FLG5 = "flg5";
	public static final String QUERY_STRING_SETTINGS_FLG6 = "flg6";
	
	public static final String QUERY_STRING_HASH = "hash";
	public static final String QUERY_STRING_DECRYPTIOIN_KEY = "dkey";
	
	public static final String QUERY_UPLOAD_PROJECTNO = "upprojectno";
	public static final String QUERY_UPLOAD_PROJECTNM = "upprojectnm";
	public static final String QUERY_UPLOAD_PROJECTADDRESS = "upprojectaddress";
	public static final String QUERY_UPLOAD_FILE = "upfilenm";
	
	/**
	 * Read in the constructor for URL, device details and work path, and again on every HttpClient
	 * request for the user and password.
	 */
	private DataSystem mDataSystem;
	/**
	 * Server URL followed by "?tno=..&ver=..&model=..", built once; because the "?" is already
	 * here, every appended parameter starts with "&".
	 */
	private StringBuilder mUrlCommonPart;
	/**
	 * Per-call query part from setParameters; it is null until that method has run, so the
	 * parameterless request methods need it set first.
	 */
	private StringBuilder mUrlAppendPart;
	/**
	 * Log tag used by the finally blocks of downloadData and downloadData2.
	 */
	private final String CLASS_TAG = "InternetAccess";
	/**
	 * Multipart part name under which both upload methods attach the file.
	 */
	private final String ENTRY_PART_NAME_ZIPFILE = "zfile";
	
	/**
	 * Outcome of the last uploadDownloadFile, downloadData or downloadData2 call; starts at 0 and
	 * is not touched by uploadFile, orderServer or sendBackupData.
	 */
	private int mDownResultCode;
	
	/**
	 * Folder path ending in a separator, set only when the constructor is asked to make it;
	 * downloaded file paths are built by plain concatenation onto it.
	 */
	private String mWorkFolder;
	
	public InternetAccess(DataSystem pDataSystem){
		// Delegates without creating a work folder, so mWorkFolder stays null for instances built
		// this way.
		this(pDataSystem,false);
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param pDataSystem
	 * @param pMakeWorkFolder ワークフォルダ生成の有無
	 */
	public InternetAccess(DataSystem pDataSystem,boolean pMakeWorkFolder){
		
		mDataSystem = pDataSystem;
		
		//共通パラメータ領域の作成
		mUrlCommonPart = new StringBuilder(mDataSystem.getServerURL());
		// Each value is passed through the one-argument URLEncoder.encode, which uses the platform
		// default charset and turns spaces into "+"; for example a phone number "090 1234" becomes
		// tno=090+1234.
		mUrlCommonPart.append("?").append(QUERY_STRING_TEL_NO).append("=");
		mUrlCommonPart.append(URLEncoder.encode(mDataSystem.getPhoneNumber()));
		mUrlCommonPart.append("&").append(QUERY_STRING_VERSION).append("=");
		mUrlCommonPart.append(URLEncoder.encode(mDataSystem.getAssemblyVersion()));
		mUrlCommonPart.append("&").append(QUERY_STRING_MODEL).append("=");
		mUrlCommonPart.append(URLEncoder.encode(mDataSystem.getModel()));
		
		// The folder is the parent of the send work path plus "Internet" and a trailing separator;
		// mkdir creates only that last level, so the parent must already exist, and its result is
		// ignored.
		if(pMakeWorkFolder){
			//ワークフォルダの生成
			mWorkFolder = new File(mDataSystem.getSendWorkPath()).getParent() + File.separator + INTERNET_WORK_FOLDER + File.separator;
			File tmpFile = new File(mWorkFolder);
			if(!tmpFile.exists()){
				tmpFile.mkdir();
			}
		}
	}
	
	
	/**
	 * パラメータ領域の生成
	 * 
	 * @param pParaHashMap
	 */
	public void setParameters(HashMap<String,String> pParaHashMap){
		
		// A new builder replaces the old one, so each call discards the parameters of the previous
		// call.
		mUrlAppendPart = new StringBuilder();
		
		for(Map.Entry<String, String> entry : pParaHashMap.entrySet()){
			// Keys go in unencoded while values are URL-encoded; HashMap order is unspecified, so
			// parameter order in the URL can vary. Example: {mode=dsettings} adds
			// "&mode=dsettings".
			mUrlAppendPart.append("&").append(entry.getKey()).append("=");
			mUrlAppendPart.append(URLEncoder.encode(entry.getValue()));
		}
	}
	
	/**
	 * HTTP-POST通信(ファイル付き・パラメータ付き)
	 * 
	 * @param pUploadFileName
	 * @param pParaHashMap
	 * @param pDelUploaFile
	 * @return Result　正常→0　異常→入力されたエラー文字列。
	 * @throws Exception
	 */
	public String uploadFile(String pUploadFileName,HashMap<String,String> pParaHashMap,boolean pDelUploaFile) throws Exception{
		
		// The parameterless overload depends on this being set first; the new part also stays on
		// the instance for later calls.
		this.setParameters(pParaHashMap);		
		
		return this.uploadFile(pUploadFileName, pDelUploaFile);
		
	}
	
	/**
	 * HTTP-POST通信(パラメータなし)
	 * 
	 * @param pUploadFileName アップロードするファイルのパス
	 * @param pDelUploaFile 送信ファイルを削除する（True)か、しない（False）か
	 * @return Result　正常→0　異常→入力されたエラー文字列。
	 * @throws Exception
	 */
	public String uploadFile(String pUploadFileName,boolean pDelUploaFile) throws Exception{
		
		HttpParams timeoutPara = null;
        DefaultHttpClient clientUpload = null;
        HttpPost postUpload = null;
        HttpResponse response = null;
		String result = "";
		try {
			
			//HTTPクラライアントの作成
			timeoutPara = new BasicHttpParams();
			// Each call builds a fresh DefaultHttpClient with the 10-second connect and 60-second
			// socket timeouts.
			HttpConnectionParams.setConnectionTimeout(timeoutPara, CONNECT_TIMEOUT_MILISECONDS);
			HttpConnectionParams.setSoTimeout(timeoutPara, SOCKET_TIMEOUT_MILISECONDS);
			clientUpload = new DefaultHttpClient(timeoutPara);

            // Credentials are attached only when both user and password are non-empty;
            // AuthScope(null, -1) matches any host and any port.
            if(mDataSystem.getServerUser().length() > 0 && mDataSystem.getServerPassword().length() > 0){
            	Credentials credentials = new UsernamePasswordCredentials(mDataSystem.getServerUser(),mDataSystem.getServerPassword());
            	AuthScope authscope = new AuthScope(null,-1);
            	clientUpload.getCredentialsProvider().setCredentials(authscope,credentials);
            }
            
            //POST-DATAの作成
            postUpload = new HttpPost(mUrlCommonPart.toString() + mUrlAppendPart.toString());
            // All parameters travel in the URL query; the POST body carries only the file.
            File ulfile = new File(pUploadFileName);
            FileBody filebody = new FileBody(ulfile, "application/octet-stream");
			MultipartEntity mpEntity = new MultipartEntity();
			// The file is sent as the single part "zfile" with type application/octet-stream.
			mpEntity.addPart(ENTRY_PART_NAME_ZIPFILE, filebody);
			postUpload.setEntity(mpEntity);
			
			//POST実行
			response = clientUpload.execute(postUpload);
			
			// Only status 200 reads the body, which is buffered whole and turned into text with
			// the platform default charset.
			if(response.getStatusLine().getStatusCode() == 200){
				
				// 成功時0、失敗(サーバー側)時、エラーコードの数値のみ受信？
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				response.getEntity().writeTo(bos);
				String  responsMessage = bos.toString();
				
				// A body of exactly "0" means success; any other body, including an empty one or
				// "0" followed by a newline, is returned as the error text.
				if(!responsMessage.equals("0")){
					//サーバーからのエラー受信
					result = responsMessage;
				}else{
					result = "0";
				}
			}else{
				// A non-200 status gives a string such as "ERROR:HttpStatus:404" instead of
				// throwing; transport failures still propagate as exceptions.
				result = "ERROR:HttpStatus:" + response.getStatusLine().getStatusCode();
			}

		} finally {
			if(postUpload != null){
				// abort releases the connection whether the request succeeded, got an error status
				// or threw.
				postUpload.abort();
			}
			//送信ファイルの削除
			if(pDelUploaFile == true){
				// With the delete flag set, the file is removed even when the upload failed or
				// threw, so a retry needs a new copy.
				FileAccess.deleteFile(new File(pUploadFileName));
			}
		}
		
		return result;
		
	}
	
	/**
	 * HTTP-POST通信(ファイルDOWNLOAD付き・パラメータあり)
	 * 
	 * @param pUploadFileName
	 * @param pDownloadFileName
	 * @param pDelUploaFile
	 * @return 　「1」の場合は「1」、「9」の場合はダウンロードしたファイルのフルパス。ヘッダーなし・HTTPエラーの場合は「NULL」
	 * @throws Exception
	 */
	public String uploadDownloadFile(String pUploadFileName,String pDownloadFileName,HashMap<String,String> pParaHashMap,boolean pDelUploaFile) throws Exception{
		
		this.setParameters(pParaHashMap);		
		
		return this.uploadDownloadFile(pUploadFileName, pDownloadFileName, pDelUploaFile);
		
	}
	
	/**
	 * HTTP-POST通信(ファイルDOWNLOAD付き・パラメータなし)
	 * 
	 * @param pUploadFileName
	 * @param pDownloadFileName
	 * @param pDelUploaFile
	 * @return 　「1」の場合は「1」、「9」の場合はダウンロードしたファイルのフルパス。ヘッダーなし・HTTPエラーの場合は「NULL」
	 * @throws Exception
	 */
	public String uploadDownloadFile(String pUploadFileName,String pDownloadFileName,boolean pDelUploaFile) throws Exception{
		
        HttpParams timeoutPara = null;
        DefaultHttpClient clientUpload = null;
        HttpPost postUpload = null;
        HttpResponse response = null;
        
        try{
			//HTTPクラライアントの作成
			timeoutPara = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(timeoutPara, CONNECT_TIMEOUT_MILISECONDS);
			HttpConnectionParams.setSoTimeout(timeoutPara, SOCKET_TIMEOUT_MILISECONDS);
			clientUpload = new DefaultHttpClient(timeoutPara);
			
            if(mDataSystem.getServerUser().length() > 0 && mDataSystem.getServerPassword().length() > 0){
            	Credentials credentials = new UsernamePasswordCredentials(mDataSystem.getServerUser(),mDataSystem.getServerPassword());
            	AuthScope authscope = new AuthScope(null,-1);
            	clientUpload.getCredentialsProvider().setCredentials(authscope,credentials);
            }
            
            //POST-DATAの作成
            postUpload = new HttpPost(mUrlCommonPart.toString() + mUrlAppendPart.toString());
            File ulfile = new File(pUploadFileName);
            FileBody filebody = new FileBody(ulfile, "application/octet-stream");
			MultipartEntity mpEntity = new MultipartEntity();
			mpEntity.addPart(ENTRY_PART_NAME_ZIPFILE, filebody);
			postUpload.setEntity(mpEntity);

			//POST実行
			response = clientUpload.execute(postUpload);
			
			
			// Status 200 alone is not success here; the custom gweb-datacnt header decides the
			// outcome.
			if(response.getStatusLine().getStatusCode() == 200){
				Header[] headerCheck = response.getHeaders("gweb-datacnt");

				// Only the first gweb-datacnt header is read. "1" returns "1" with code 1, "9"
				// saves the body and returns the file path with code 9, and any other value is
				// returned as is with code -1.
				if(headerCheck.length > 0){
					String resultFlg = headerCheck[0].getValue();
					if(resultFlg != null && resultFlg.equals("1")){
						//アップロード成功
						mDownResultCode = 1;
						return resultFlg;
					}else if(resultFlg != null && resultFlg.equals("9")){
						//サーバー無停止異常
						mDownResultCode = 9;
						// A null download name stops after setting code 9 and returns "9" without
						// reading the body.
						if (pDownloadFileName == null){
							return resultFlg;
						}
    					
    					String tmpFileName = pDownloadFileName;
    					
    					// An empty name means the name comes from Content-Disposition. Example:
    					// for attachment; filename="dir/a.zip" the cut runs from after the first
    					// quote to before the last character, giving dir/a.zip, and getName leaves
    					// a.zip, which keeps the file inside the work folder. Without a quote,
    					// indexOf gives -1, so the cut starts at 0 and drops only the last
    					// character.
    					if(tmpFileName.length() == 0){
    						Header[] headerFile = response.getHeaders("content-disposition");
    						if(headerFile.length > 0){
    							tmpFileName = headerFile[0].getValue();
    							tmpFileName = tmpFileName.substring(tmpFileName.indexOf("\"") +1, tmpFileName.length() - 1);
    							tmpFileName = new File(tmpFileName).getName();
    						}else{
    							// With no such header the name stays empty, and the target path is
    							// the work folder path itself.
    							tmpFileName = "";
    						}
    					}
    					
    					// The target is mWorkFolder concatenated with the name, so this relies on
    					// the constructor having created the work folder.
    					File downloadedFile = new File(mWorkFolder + tmpFileName);
    					InputStream instream = response.getEntity().getContent();
    					BufferedInputStream bufis = new BufferedInputStream(instream,10240);
    					BufferedOutputStream bufos;
    					int record = 0;

						// Opening with append=false overwrites any existing file of the same name.
						bufos = new BufferedOutputStream(new FileOutputStream(downloadedFile,false),10240);
        				try{
        				byte[] tenKBuff = new byte[10240];

        				// Copies 10240 bytes at a time until read returns -1; the surrounding
        				// finally closes both streams even if a read or write throws.
        				while(true){
	        				record = bufis.read(tenKBuff);
	        				if (-1 == record) {
	        					bufos.flush();
	        					break;
	        				}else{
	        					bufos.write(tenKBuff,0,record);
	        				}
        				}
        				
        				}finally{
        				bufos.close();
        				bufis.close();
        				}
    					return downloadedFile.getAbsolutePath();
					}else{
						//サーバー無停止異常以外の異常
						mDownResultCode = -1;
						return resultFlg;
					}
				}else{
					//DataCntのHeaderが存在しない
					mDownResultCode = -2;
					// A missing header returns null with code -2; a non-200 status below also
					// returns null but leaves mDownResultCode unchanged.
					return null;
				}
			}else{
				
				//HTTP通信失敗（404/403ERROR等)
				return null;
			}

		}catch (Exception e){
			// The exception goes to the caller unchanged; the finally block still deletes the file
			// and aborts the request.
			throw e;
			
		}finally{
			
			//送信ファイルの削除
			if(pDelUploaFile == true){
				// As in uploadFile, the upload file is removed even when the request failed.
				FileAccess.deleteFile(new File(pUploadFileName));
			}
			
			if(postUpload != null){
				postUpload.abort();
			}
			
		}

	}
	
	/**
	 * Sets the per-call parameters, then delegates; they stay on the instance afterwards.
	 */
	public String downloadData(String pDownloadFileName,HashMap<String,String> pParaHashMap) throws Exception{
		
		this.setParameters(pParaHashMap);		
		
		return this.downloadData(pDownloadFileName);
		
	}
	
	/**
	 * HTTP-POST通信(ファイルDOWNLOAD)
	 * 
	 * @param pDownloadFileName
	 * @return 　ダウンロードした場合はファイルのフルパス。データなしの場合は「gweb-datacnt」の値。異常の場合は「NULL」
	 * @throws Exception
	 */
	public String downloadData(String pDownloadFileName) throws Exception{
		
        HttpParams timeoutPara = null;
        DefaultHttpClient clientDownload = null;
        HttpPost postDownload = null;
        HttpResponse response = null;
        
        // -3 is only a starting value; every branch below, including the catch, overwrites it
        // before the finally block logs by code.
        mDownResultCode = -3;
        
        try{
            //HTTPクラライアントの作成
            timeoutPara = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(timeoutPara, CONNECT_TIMEOUT_MILISECONDS);
            HttpConnectionParams.setSoTimeout(timeoutPara, SOCKET_TIMEOUT_MILISECONDS);
            clientDownload = new DefaultHttpClient(timeoutPara);


            if(mDataSystem.getServerUser().length() > 0 && mDataSystem.getServerPassword().length() > 0){
            	Credentials credentials = new UsernamePasswordCredentials(mDataSystem.getServerUser(),mDataSystem.getServerPassword());
            	AuthScope authscope = new AuthScope(null,-1);
            	clientDownload.getCredentialsProvider().setCredentials(authscope,credentials);
            }
            
            //POST-DATAの作成
            postDownload = new HttpPost(mUrlCommonPart.toString() + mUrlAppendPart.toString());

            //POST実行
            response = clientDownload.execute(postDownload);

            // The POST carries no body, only the two query parts; on status 200 the gweb-datacnt
            // header decides what happens.
            if(response.getStatusLine().getStatusCode() == 200){
                Header[] headerCheck = response.getHeaders("gweb-datacnt");

                if(headerCheck.length > 0){
                        String resultFlg = headerCheck[0].getValue();
                        
                        // A missing value or "0" means no data: code 0, and the header value is
                        // returned. That value is null when the header has none, the same string
                        // the error branches return, so only getDownResultCode tells them apart.
                        if(resultFlg == null || resultFlg.equals("0")){
        					//ダウンロードデータなし
        					mDownResultCode = 0;
        					return resultFlg;
                        }else{
                        	//ダウンロードデータあり
                        	mDownResultCode = 0;
                        	
        					// Any other value means data is present; with a null name the value
        					// itself is returned without reading the body, still with code 0.
        					if (pDownloadFileName == null){
        						return resultFlg;
        					}
        					
        					String tmpFileName = pDownloadFileName;
        					
        					if(tmpFileName.length() == 0){
        						Header[] headerFile = response.getHeaders("content-disposition");
        						if(headerFile.length > 0){
        							tmpFileName = headerFile[0].getValue();
        							tmpFileName = tmpFileName.substring(tmpFileName.indexOf("\"") +1, tmpFileName.length() - 1);
        							tmpFileName = new File(tmpFileName).getName();
        						}else{
        							tmpFileName = "";
        						}
        					}
        					
        					// Uses the same Content-Disposition naming and 10 KB copy as
        					// uploadDownloadFile; on success the absolute path of the saved file
        					// is returned.
        					File downloadedFile = new File(mWorkFolder + tmpFileName);
        					InputStream instream = response.getEntity().getContent();
        					BufferedInputStream bufis = new BufferedInputStream(instream,10240);
        					BufferedOutputStream bufos;
        					int record = 0;

    						bufos = new BufferedOutputStream(new FileOutputStream(downloadedFile,false),10240);
            				try{
            				byte[] tenKBuff = new byte[10240];

            				while(true){
    	        				record = bufis.read(tenKBuff);
    	        				if (-1 == record) {
    	        					bufos.flush();
    	        					break;
    	        				}else{
    	        					bufos.write(tenKBuff,0,record);
    	        				}
            				}
            				
            				}finally{
            				bufos.close();
            				bufis.close();
            				}
        					return downloadedFile.getAbsolutePath();
                        }
                }else{
        			//DataCntのHeaderが存在しない
        			mDownResultCode = -2;
        			return null;
                }
            }else{
                    //HTTP通信失敗（404/403ERROR等)
                    mDownResultCode = -1;
                    return null;
            }
		}catch (Exception e){
			// Any exception from the request or the file copy sets -1, so the finally block logs
			// it before the exception propagates.
			mDownResultCode = -1;
			throw e;
		}finally{

			// Logging sits in finally so it covers normal returns and thrown exceptions alike;
			// code 0 logs nothing.
			switch(mDownResultCode){
			case -3:
				Log.e(CLASS_TAG,"ダウンロード時にHTTPエラーが発生しました。");
				break;
			case -2:
				Log.e(CLASS_TAG,"ダウンロードするデータが存在しません。");
				break;
			case -1:
				Log.e(CLASS_TAG,"ダウンロードエラーが発生しました。");
				break;
			default:
				break;
			}
			
			if(postDownload != null){
				// abort releases the connection after the body has been read or skipped.
				postDownload.abort();
			}
		}

	}
	/**
	 * HTTP-POST通信(ファイルDOWNLOAD・戻り値の形式のみ変更)
	 * 
	 * @param pDownloadFileName
	 * @param pParaHashMap
	 * @return 　ダウンロードした場合は「1:ファイルパス」。ヘッダーなしの場合は「7」、HTTPエラーの場合は「8」。それ以外は「gweb-datacnt」の値。
	 * @throws Exception
	 */
	public String downloadData2(String pDownloadFileName,HashMap<String,String> pParaHashMap) throws Exception{
		
		this.setParameters(pParaHashMap);		
		
		return this.downloadData2(pDownloadFileName);
		
	}
	
	
	/**
	 * HTTP-POST通信(ファイルDOWNLOAD・戻り値の形式のみ変更)
	 * 
	 * @param pDownloadFileName
	 * @return 　ダウンロードした場合は「1:ファイルパス」。ヘッダーなしの場合は「7」、HTTPエラーの場合は「8」。それ以外は「gweb-datacnt」の値。
	 * @throws Exception
	 */
		public String downloadData2(String pDownloadFileName) throws Exception{
			
	        HttpParams timeoutPara = null;
	        DefaultHttpClient clientDownload = null;
	        HttpPost postDownload = null;
	        HttpResponse response = null;

	        // Uses the same -3 starting value and the same logging by code as downloadData.
	        mDownResultCode = -3;
	        
	        try{
	            //HTTPクラライアントの作成
	            timeoutPara = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(timeoutPara, CONNECT_TIMEOUT_MILISECONDS);
	            HttpConnectionParams.setSoTimeout(timeoutPara, SOCKET_TIMEOUT_MILISECONDS);
	            clientDownload = new DefaultHttpClient(timeoutPara);


	            if(mDataSystem.getServerUser().length() > 0 && mDataSystem.getServerPassword().length() > 0){
	            	Credentials credentials = new UsernamePasswordCredentials(mDataSystem.getServerUser(),mDataSystem.getServerPassword());
	            	AuthScope authscope = new AuthScope(null,-1);
	            	clientDownload.getCredentialsProvider().setCredentials(authscope,credentials);
	            }
	            
	            //POST-DATAの作成
	            postDownload = new HttpPost(mUrlCommonPart.toString() + mUrlAppendPart.toString());

	            //POST実行
	            response = clientDownload.execute(postDownload);

	            if(response.getStatusLine().getStatusCode() == 200){
	                Header[] headerCheck = response.getHeaders("gweb-datacnt");

	                if(headerCheck.length > 0){
	                        String resultFlg = headerCheck[0].getValue();
	                        
	                        // Only the exact value "1" triggers a download; "0", "9" or any other
	                        // value is returned untouched with code 0.
	                        if (resultFlg != null && resultFlg.equals("1"))
	                        {	//ダウンロードデータあり
	                        	mDownResultCode = 0;
	                        	
	        					// With a null name the bare "1" comes back, without the "1:"
	        					// prefix that the saved-file result carries.
	        					if (pDownloadFileName == null){
	        						return resultFlg;
	        					}
	        					
	        					String tmpFileName = pDownloadFileName;
	        					
	        					if(tmpFileName.length() == 0){
	        						Header[] headerFile = response.getHeaders("content-disposition");
	        						if(headerFile.length > 0){
	        							tmpFileName = headerFile[0].getValue();
	        							tmpFileName = tmpFileName.substring(tmpFileName.indexOf("\"") +1, tmpFileName.length() - 1);
	        							tmpFileName = new File(tmpFileName).getName();
	        						}else{
	        							tmpFileName = "";
	        						}
	        					}
	        					
	        					File downloadedFile = new File(mWorkFolder + tmpFileName);
	        					InputStream instream = response.getEntity().getContent();
	        					BufferedInputStream bufis = new BufferedInputStream(instream,10240);
	        					BufferedOutputStream bufos;
	        					int record = 0;

	    						bufos = new BufferedOutputStream(new FileOutputStream(downloadedFile,false),10240);
	            				byte[] tenKBuff = new byte[10240];

	            				while(true){
	    	        				record = bufis.read(tenKBuff);
	    	        				if (-1 == record) {
	    	        					bufos.flush();
	    	        					break;
	    	        				}else{
	    	        					bufos.write(tenKBuff,0,record);
	    	        				}
	            				}
	            				
	            				bufos.close();
	            				bufis.close();
	            				// Example: a file saved as a.zip in work folder W returns "1:"
	            				// followed by the absolute path of W/a.zip.
	            				String returnStr = "1:" + downloadedFile.getAbsolutePath();
	        					return returnStr;
	                        }
	                        else
	                        {
	                        	//「1」以外はヘッダーの値をそのまま返す
	                        	mDownResultCode = 0;
	        					return resultFlg;
	                        }
	                }else{
	        			//DataCntのHeaderが存在しない
	        			mDownResultCode = -2;
	        			// Fixed strings replace null here: "7" for a missing header with code -2,
	        			// and "8" below for a non-200 status with code -1.
	        			return "7";
	                }
	            }else{
	                    //HTTP通信失敗（404/403ERROR等)
	                    mDownResultCode = -1;
	                    return "8";
	            }
			}catch (Exception e){
				mDownResultCode = -1;
				throw e;
			}finally{

				switch(mDownResultCode){
				case -3:
					Log.e(CLASS_TAG,"ダウンロード時にHTTPエラーが発生しました。");
					break;
				case -2:
					Log.e(CLASS_TAG,"ダウンロードするデータが存在しません。");
					break;
				case -1:
					Log.e(CLASS_TAG,"ダウンロードエラーが発生しました。");
					break;
				default:
					break;
				}
				
				if(postDownload != null){
					postDownload.abort();
				}
			}

		}
	
	/**
	 * HTTP-POST通信(サーバーへ命令)
	 * 
	 * @return 　正常の場合、「0」。
	 * @throws Exception
	 */
	public String orderServer(HashMap<String,String> pParaHashMap) throws Exception{
		
		this.setParameters(pParaHashMap);		
		
		return this.orderServer();
		
	}
	
	/**
	 * HTTP-POST通信(サーバーへ命令)
	 * 
	 * @return 　正常の場合、「0」。
	 * @throws Exception
	 */
	public String orderServer() throws Exception{
		
		HttpParams timeoutPara = null;
        DefaultHttpClient clientUpload = null;
        HttpPost postUpload = null;
        HttpResponse response = null;
		String result = "";
		try {
			
			//HTTPクラライアントの作成
			timeoutPara = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(timeoutPara, CONNECT_TIMEOUT_MILISECONDS);
			HttpConnectionParams.setSoTimeout(timeoutPara, SOCKET_TIMEOUT_MILISECONDS);
			clientUpload = new DefaultHttpClient(timeoutPara);

            if(mDataSystem.getServerUser().length() > 0 && mDataSystem.getServerPassword().length() > 0){
            	Credentials credentials = new UsernamePasswordCredentials(mDataSystem.getServerUser(),mDataSystem.getServerPassword());
            	AuthScope authscope = new AuthScope(null,-1);
            	clientUpload.getCredentialsProvider().setCredentials(authscope,credentials);
            }
            
            //POST-DATAの作成
            postUpload = new HttpPost(mUrlCommonPart.toString() + mUrlAppendPart.toString());
			
			//POST実行
			response = clientUpload.execute(postUpload);
			
			// The POST has no body; as in uploadFile, a reply body of exactly "0" means success
			// and any other body is returned as the error.
			if(response.getStatusLine().getStatusCode() == 200){
				
				// 成功時0、失敗(サーバー側)時、エラーコードの数値のみ受信？
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				response.getEntity().writeTo(bos);
				String  responsMessage = bos.toString();
				
				if(!responsMessage.equals("0")){
					//サーバーからのエラー受信
					result = responsMessage;
				}else{
					result = "0";
				}
			}else{
				// A non-200 status returns a user-facing Japanese message that asks the user to
				// check signal conditions and includes the status code, rather than the
				// "ERROR:HttpStatus:" form that uploadFile returns.
				result = "通信にてエラーが発生しました。電波状態等を確認して下さい。(HttpStatus:" + response.getStatusLine().getStatusCode() + ")";
			}

		} finally {
			if(postUpload != null){
				postUpload.abort();
			}
		}
		
		return result;
		
	}
	
	/**
	 * バックアップ送信(S3へファイル送信後、エンドポイントへJSON送信)
	 * @param endPoint バックアップ送信先URL
	 * @param jsonMap JSONとして送信するデータ
	 * @param headers バックアップ送信時のヘッダー
	 * @param s3Url S3送信先URL
	 * @param s3Headers S3送信時のヘッダー
	 * @param sendFile 送信ファイル
	 * @return バックアップ送信のレスポンス本文
	 */
	public String sendBackupData(String endPoint,Map<String,String> jsonMap,Map<String,String> headers,String s3Url,Map<String,String> s3Headers,File sendFile){

		// Holds the endpoint's reply body; it stays empty on every failure path, and that empty
		// string is how the method reports failure.
		StringBuffer jsonStr = new StringBuffer("");
		HttpURLConnection httpcon = null;
		BufferedReader reader = null;
		InputStream is = null;
		InputStreamReader isReader = null;
		try {
			int responseCode = 0;
			String responseMsg = "";
			
			/////////////////////////////////////////////////////////////////////////
			//S3に送信
			/////////////////////////////////////////////////////////////////////////
			httpcon = (HttpURLConnection) (new URL(s3Url)).openConnection();
			// Both connections use 10-second read and connect timeouts, separate from the class
			// constants.
			httpcon.setReadTimeout(10000);
			httpcon.setConnectTimeout(10000);
			httpcon.setRequestMethod(HttpPost.METHOD_NAME);
			httpcon.setUseCaches(false);
			httpcon.setDoOutput(true);
			httpcon.setDoInput(true);
			
			// Headers are optional; a null map sends none.
			if(s3Headers != null){
				for(String k:s3Headers.keySet()){
					httpcon.setRequestProperty(k, s3Headers.get(k));
				}
			}
			
	        httpcon.connect();
	        byte[] sendData = null;
	        
	        try{
	        	/////////////////////////////////////////////////////////////////////////
	        	//ファイルを読み込みバイトデータ化
	        	/////////////////////////////////////////////////////////////////////////
	        	FileInputStream fileInputStream = new FileInputStream(sendFile);
	        	try{
	        	BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
	        	ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
	        	byte[] buf = new byte[1024];
	        	int size = bufferedInputStream.read(buf);
	        	while(size != -1){
	        		byteArrayStream.write(buf, 0, size);
	        		size = bufferedInputStream.read(buf);
	        	}
	        	sendData = byteArrayStream.toByteArray();
	        	}finally{
	        		// Closing the file stream also closes the source of the buffered wrapper; the
	        		// byte array stream holds no system resource.
	        		fileInputStream.close();
	        	}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        
	        // The raw file bytes form the whole request body, with no multipart framing, so any
	        // content type has to come from s3Headers.
	        OutputStream outstream = new BufferedOutputStream(httpcon.getOutputStream());
	        outstream.write(sendData);
	        outstream.flush();
	        outstream.close();
			
	        // getResponseCode waits for the first reply; a non-200 status ends the method with an
	        // empty string, and the endpoint is never called.
	        responseCode = httpcon.getResponseCode();
	        responseMsg = httpcon.getResponseMessage();
	        
	        // レスポンスコードが200かどうかでエラーを判断する
	        if (responseCode != 200) {
	        	Log.i("S3送信", "失敗 = " + responseMsg);
	        	return jsonStr.toString();
	        }else{
	        	Log.i("S3送信", "成功 = " + responseMsg);
	        	
				/////////////////////////////////////////////////////////////////////////
				//バックアップ送信
				/////////////////////////////////////////////////////////////////////////
				if(httpcon != null){
					// The first connection is closed before the variable is reused, so the finally
					// block only has to disconnect the second one.
					httpcon.disconnect();
				}
				httpcon = (HttpURLConnection) (new URL(endPoint)).openConnection();
				httpcon.setReadTimeout(10000);
				httpcon.setConnectTimeout(10000);
				httpcon.setRequestMethod(HttpPost.METHOD_NAME);
				httpcon.setUseCaches(false);
				httpcon.setDoOutput(true);
				httpcon.setDoInput(true);
				
				if(headers != null){
					for(String k:headers.keySet()){
						httpcon.setRequestProperty(k, headers.get(k));
					}
				}
				
		        httpcon.connect();
		        
				OutputStream out = httpcon.getOutputStream();
		        // JSON is written only when jsonMap has entries; for example {id=5} is sent as
		        // {"id":"5"}. An empty map sends an empty POST body.
		        if(jsonMap.size() > 0){
			        String jStr = new JSONObject(jsonMap).toString();
			        // The PrintStream wraps the same connection output stream, and closing it also
			        // closes that stream before out.close() runs.
			        PrintStream ps = new PrintStream(httpcon.getOutputStream());
			        ps.print(jStr);
			        ps.close();
			        out.close();
		        }
		        // For statuses of 400 and above, HttpURLConnection.getInputStream throws, so such
		        // replies reach the catch and the method returns the still-empty jsonStr.
		        responseCode = httpcon.getResponseCode();
		        responseMsg = httpcon.getResponseMessage();
		        
		        is = httpcon.getInputStream();
		        // With no Content-Encoding header the body is decoded as UTF-8.
		        String strEncoding = httpcon.getContentEncoding();
				if (strEncoding == null) {
					strEncoding = "UTF-8";
				}
				
				isReader = new InputStreamReader(is, strEncoding);
				reader = new BufferedReader(isReader);
				// Lines are joined without separators, so a multi-line reply comes back as one
				// line.
				while (true) {
					String str = reader.readLine();
					if (str == null) {
						break;
					}
					jsonStr.append(str);
				}
		        
		        // レスポンスコードが200かどうかでエラーを判断する
		        if (responseCode == 200) {
		        	Log.i("バックアップ送信", "成功 = " + responseMsg);
		        }else{
		        	Log.i("バックアップ送信", "失敗 = " + responseMsg);
		        	return jsonStr.toString();
		        }		        
	        }
		
			
		} catch (Exception e) {
			// Any exception from either request is logged with its stack, and the method falls
			// through to return jsonStr, which may hold part of a reply.
			Log.i("S3送信", "エラー = " + e.getMessage(), e);
		} finally {
			
			// Each close is tried on its own, with failures ignored, so the later closes and the
			// disconnect still run.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
			if (isReader != null) {
				try {
					isReader.close();
				} catch (Exception e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			
			if(httpcon != null){
				httpcon.disconnect();
			}
		}
		
		return jsonStr.toString();
	}
	
	/**
	 * ダウンロード結果コード取得
	 * @return
	 */
	public int getDownResultCode(){
		// Values this can hold: 1, 9, -1 or -2 from uploadDownloadFile, and 0, -1 or -2 from
		// downloadData and downloadData2.
		return mDownResultCode;
	}
	
	/**
	 * ダウンロードユーティリティ用ワークフォルダ取得
	 * @return
	 */
	public String getWorkFolder(){
		// Null unless the constructor was asked to create the folder; otherwise it ends with a
		// separator so a file name can be appended directly.
		return mWorkFolder;
	}

}
