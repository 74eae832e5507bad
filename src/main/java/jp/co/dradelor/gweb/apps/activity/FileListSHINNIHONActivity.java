/*
 * Lets the user pick records from a USB folder or, over Wi-Fi, from a card reached through
 * FlashAirUtils, check rows in a list, and send the checked records as a zip upload; it can also
 * delete records at their source. A record is keyed by a file number: an INDEX.dat line gives the
 * row, and SDATA/<no>.csv and EDATA/E<no>.dat hold the data. initialize_begin must run before
 * initialize_end, since it sets mConnectKbn and every path that the folder, list, download and
 * delete steps build on. Long steps run on worker threads that share the m-prefixed fields
 * (mDispFileList, mStrMsg, mUploadStatus and others). They report back only by posting codes to
 * mSuperProgressbarHandler, which updates the dialog, buttons and list on the UI thread.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.dradelor.gweb.apps.base.GWebBaseActivity;
import jp.co.dradelor.gweb.common.crypt.ComputeHash;
import jp.co.dradelor.gweb.common.flashair.FlashAirFileInfo;
import jp.co.dradelor.gweb.common.flashair.FlashAirUtils;
import jp.co.dradelor.gweb.common.flashair.PileData;
import jp.co.dradelor.gweb.common.net.InternetAccess;
import jp.co.dradelor.gweb.common.util.FileAccess;
import jp.co.dradelor.gweb.common.util.MessageDialog;
import jp.co.dradelor.gweb.common.zip.ZipUtil;
import jp.co.dradelor.gweb.crossc.R;
import jp.co.dradelor.gweb.data.access.DataBackupSend;
import jp.co.dradelor.gweb.data.common.DataSystem;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class FileListSHINNIHONActivity extends GWebBaseActivity implements FolderSelectDialog.OnFolderSelectDialogListener {

    /**
     * Name and key of the preferences entry that checkSetting counts down to decide when to show
     * the Wi-Fi sleep settings dialog.
     */
    private static final String PREFERENCES_KEY = "startCount";
    private static final String PREFERENCES_NAME = "showDialog";
    /**
     * Value the count is reset to from that dialog. checkSetting lowers a non-zero count by one
     * per call without showing anything, so after a reset to 10 the next ten calls pass quietly
     * and the eleventh shows the dialog again.
     */
    public static final int START_COUNT = 10;
	/**
	 * Message codes posted by worker threads and dispatched in mSuperProgressbarHandler; a code
	 * with no case there falls to default and does nothing.
	 */
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH   = 0;

    /** リスト取得が完了した */
    protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH   = 1;

    /** ダウンロードが完了した */
    protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH   = 2;

    /** ダウンロードでエラーが発生した */
    protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR   = 3;

    /** WiFi接続画面に遷移する */
    protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI   = 6;

    /** 詳細読み込みが完了した */
    protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH   = 7;

    /** メッセージを表示させる */
    protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE   = 8;

    /** 読み込みが完了した */
    protected final int HANDLER_MESSAGE_TYPE_READ_FINISH   = 9;

    /** ファイルなし */
    protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND   = 10;

    /** ファイルの削除が完了した */
    protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH   = 11;

    /** ファイルの削除に失敗した */
    protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR   = 12;

    /**
     * Worker that scans the chosen USB folder or document tree and then calls getUsbIndex.
     */
    private Thread mReadThread;
	/**
	 * Request code for WifiSelectActivity; onActivityResult uses it to tell that result apart from
	 * the folder picker's.
	 */
	private static final int REQUEST_ID_WIFICONNECT = 20;

	/**
	 * Subfolder names are appended straight onto mPHOTOPLUS_WORK_PATH, so the work path passed in
	 * the intent must end with a separator: a work path of "/w/" gives "/w/DOWNLOAD/" and
	 * "/w/file/".
	 */
	private static final String PHOTOPLUS_DOWNLOAD     = "DOWNLOAD/";
    private static final String PHOTOPLUS_WORK_FILE = "file/";
    /**
     * Root of all temporary files for this screen, taken from the "work_path" extra; onCreate and
     * onDestroy delete it whole if it exists.
     */
    private String              mPHOTOPLUS_WORK_PATH = "";
    /**
     * Folder from the "data_path" extra where each sent batch is kept under a subfolder named by
     * its timestamp.
     */
    private String              mPHOTOPLUS_DATA_PATH = "";
    /**
     * Folder whose contents become the inner zip: SDATA, EDATA and a copy of INDEX.dat.
     */
    private String              mPHOTOPLUS_WORK_FILE_PATH = "";

    /**
     * Holds the copied INDEX.dat and, after a detail read, the per-row .csv copies that a later
     * card download can reuse.
     */
    private String              mPHOTOPLUS_DOWNLOAD_PATH = "";

    /**
     * Rows shown by ListViewAdapter. On the USB document path, download, delete and detail read
     * find a row's entry in mDocumentList by its file number.
     */
    private List<ListDetailItem>  mDispFileList;
    /**
     * One PileData per checked row, in list order, rebuilt by each download run; savePileListXML
     * and saveResDataXML read it afterwards.
     */
    private List<PileData>        mPileDataList;

    /**
     * The one progress dialog all operations share; each operation assigns a new one, and the
     * handler cases act only while it is showing.
     */
    private ProgressDialog      mProgressDlg;
    /**
     * Holds the thread of either the list fetch or the download, whichever started last.
     */
    private Thread              mListGetThread;
    /**
     * Shared by both detail reads and the delete-all menu action.
     */
    private Thread              mReadDetailThread;

    /**
     * Worker of deleteFileThread.
     */
    private Thread              mDeleteThread;

    /**
     * Worker that switches Wi-Fi on before Wi-Fi selection opens.
     */
    private Thread              mwifiConnectThread;

    /**
     * 1 for USB and 2 for the Wi-Fi card, from the "ConnectKbn" extra; any other value leaves 0,
     * which no branch of connect, detail load, download or delete acts on.
     */
    private int					mConnectKbn;

	/**
	 * Tree Uri returned by the system folder picker on API 21 and up.
	 */
	private Uri mTreeUri;

	/**
	 * Every entry parsed from INDEX.dat; dispFileList turns it into rows, skipping entries without
	 * a pile number.
	 */
	private List<FlashAirFileInfo> mFlashAirFileList;

    /**
     * Set by dispFileList; until then the select buttons' handlers throw on the null view and
     * their catch blocks swallow it.
     */
    private ListView   mListView;

    /**
     * Menu item ids. onPrepareOptionsMenu enables items by their position in the menu, not by id,
     * so the order items are added in onCreateOptionsMenu has to match its switch.
     */
    private final int MENU_BACK        = Menu.FIRST + 1;
    private final int MENU_DOWNLOAD    = Menu.FIRST + 2;
    private final int MENU_READDETAIL  = Menu.FIRST + 3;
    private final int MENU_SELECTALL   = Menu.FIRST + 4;
    private final int MENU_AllRELEASEALL   = Menu.FIRST + 5;
    private final int MENU_DATESELECT     = Menu.FIRST + 6;
    private final int MENU_CONNECT     = Menu.FIRST + 7;
    private final int MENU_DELETE      = Menu.FIRST + 8;

    /**
     * Set when a Wi-Fi network callback is registered and cleared by MyCallback.onAvailable once
     * the process is bound to that network; getFileList spins on it for up to 10 seconds before
     * fetching.
     */
    private boolean             mFlag = false;

    /**
     * initialize_begin spins until onResume clears this or 3 seconds pass.
     */
    private boolean             mInitFlag = true;

	/**
	 * Intent values written into resdata.xml; the unique id and user id are also passed to the
	 * backup send.
	 */
	private String				mPhoto_unique_id;
	private String				mPhoto_userid;

	/**
	 * Also written as Kouban; when empty the zip timestamp is used as Kouban instead.
	 */
	private String				mPHOTO_PROJECTNO = "";

	/**
	 * Written into resdata.xml as PhotoProjectNm.
	 */
	private String				mPHOTO_PROJECTNM = "";

	/**
	 * Written into resdata.xml as PhotoProjectAddress.
	 */
	private String				mPHOTO_PROJECTADDRESS = "";

    /**
     * Last step the download thread reached; showErrorDialog picks its text from it, and the
     * finish case checks it for UPLOAD_OK or BACKUP_UPLOAD_OK.
     */
    private FlashAirUtils.UploadStatus        mUploadStatus;

    /**
     * Start time of a download run, used as the lookup time for every GPS query in that run, so
     * all records and resdata.xml share one position.
     */
    private long				mSekoDateTime;

    /**
     * Number of checked rows when download was confirmed; the progress text shows it as the total.
     */
    private int					mSelectCnt;

    /**
     * Set by the Cancel button of a detail-read dialog; the read loop checks it once per row, so
     * the row in progress finishes first.
     */
    private boolean				mCancelFlg = false;

    /**
     * Text the CHANGE_MESSAGE case puts into the dialog; after a failed backup send it holds the
     * server's message, which showErrorDialog shows.
     */
    private String				mStrMsg = "";

	/**
	 * Set to "<picked folder>/Genba" after a successful pre-API-21 pick; an empty value means
	 * there is no file-path source.
	 */
	private String              mDirPath = "";


	/**
	 * Index file name, looked for inside the picked folder and copied into the download and work
	 * file folders.
	 */
	private static final String INDEX_FILE = "INDEX.dat";
    /**
     * Non-null only after a document tree with INDEX.dat, SDATA and EDATA was found; download,
     * delete and detail read take the DocumentFile branch when it is set.
     */
    private DocumentFile[]      mPickedDir;
    /**
     * SDATA file names with ".csv" removed, e.g. "0012.csv" gives "0012"; getUsbIndex keeps only
     * index lines whose file number is in it.
     */
    private List<String>        mSDATANameList;
    /**
     * One entry per SDATA document paired with its EDATA document, built only on the document-tree
     * path.
     */
    private List<DocumentList>  mDocumentList;
    /**
     * Created on first use and kept, so resetDefaultNetwork can unregister it and later code can
     * register it again.
     */
    private MyCallback          mCallback;
    /**
     * Set by setMobileNetwork; MyCallback then finishes the activity on its next available or lost
     * event.
     */
    private boolean 			mFinishFlg = false;
    /**
     * Folder names under the card's or USB folder's Genba root; the local work folder uses the
     * same names.
     */
    private static final String EDATA_PATH = "/EDATA";
    public static final String SDATA_PATH = "/SDATA";
    /**
     * Root folder name on the card and inside a picked USB folder.
     */
    private static final String Genba_FILE = "Genba";
    /**
     * Opened by the footer logo.
     */
    private static final String DRADELOR_HOMEPAGE = "http://www.vendor.example/";
    /**
     * Distinct dates offered by the date selection dialog, rebuilt each time it opens.
     */
    private List<DialogListDetailItem> mDialogList;
    /**
     * Created by the normal upload; onDestroy deletes its work folder and drops it.
     */
    private InternetAccess mInternetAccess = null;
    /**
     * Supplies the backup send flag and the send work path used by the download.
     */
    private DataSystem          mDataSystem = null;
    /**
     * Chooses delete over download when the download button is pressed, and picks the delete texts
     * in showErrorDialog.
     */
    private boolean mDeleteMode = false;

	/**
	 * Request code for the system document tree picker, handled in onActivityResult.
	 */
	public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setContentView must come before anything calls findViewById on this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_list_nissya);

        //スリープ無効
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ワークフォルダがあれば消す
        File filepath = new File(mPHOTOPLUS_WORK_PATH);
        // Deletes the work folder and everything in it if it exists, so files from an earlier
        // session cannot end up in a new zip.
        if(filepath.exists()){
        	FileAccess.deleteFile(filepath);
        }
        // Stays up until a connection path dismisses it: the folder picker, a Wi-Fi result, or the
        // list fetch.
        mProgressDlg = ProgressDialog.show( this, "", getText( R.string.message_reading ), true, false );
        mProgressDlg.setCancelable(false);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Releases the wait loop in initialize_begin.
		mInitFlag = false;
   }

	/**
	 * Only Back is consumed: it closes the dialog, turns Wi-Fi off and ends the screen, on API 21
	 * and up through setMobileNetwork; every other key returns false without calling the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean result = false;

		// 本来の処理を行わせる
		if (keyCode == KeyEvent.KEYCODE_BACK) {


			if(mProgressDlg != null && mProgressDlg.isShowing() == true){
	            mProgressDlg.dismiss();
	        }

        	WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
        	wifi.setWifiEnabled(false);

        	// APIレベルが「21」以上の場合　設定状態を元に戻す
        	if(Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT){
        		// デフォルトのネットワークに戻す
        		setMobileNetwork();
        	}
        	// APIレベルが「20」以下の場合　アプリ終了
        	else{
        		finish();
        	}

            result = true;
		}

		return result;
	}

    /**
     * Unbinds the process from the Wi-Fi network and unregisters the callback before the screen
     * goes, then removes both work folders.
     */
    @Override
	protected void onDestroy(){
    	// デフォルトのネットワークに戻す
    	resetDefaultNetwork();
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	// ワークフォルダがあれば消す
        File filepath = new File(mPHOTOPLUS_WORK_PATH);
        if(filepath.exists()){
        	FileAccess.deleteFile(filepath);
        }
        // InternetAccess keeps its own work folder, deleted here only when its path is non-null
        // and non-empty.
        if(mInternetAccess != null &&
        		mInternetAccess.getWorkFolder() != null && mInternetAccess.getWorkFolder().equals("") == false){
        	FileAccess.deleteFile(new File(mInternetAccess.getWorkFolder()));
        	mInternetAccess = null;
        }
    	super.onDestroy();
	}

	/**
	 * Handles two results: Wi-Fi selection (REQUEST_ID_WIFICONNECT) and the document tree picker
	 * (OPEN_DOCUMENT_TREE_REQUEST).
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	    super.onActivityResult(requestCode, resultCode, resultData);
        // Whatever dialog was up before the other activity opened is closed first.
        if(mProgressDlg != null && mProgressDlg.isShowing() == true){
            mProgressDlg.dismiss();
        }
		// Wifi接続画面
		if(requestCode == REQUEST_ID_WIFICONNECT){
			// The Wi-Fi NetworkInfo is consulted only on the branch for API below 21.
			ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// APIレベルが「21」以上の場合・・・Wi-Fiのネットが途切れないようにする処理を追加
				if(Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT){
					// Arms the wait in getFileList, which lasts until MyCallback binds the process
					// to Wi-Fi.
					mFlag = true;
					if(mCallback == null){
						// ネットワーク状態コールバック
						mCallback = new MyCallback();
					}
					// デフォルトのネットワークに戻す
					resetDefaultNetwork();
	                // The resetDefaultNetwork call just before has unregistered the callback, so
	                // the same object can be registered again here without being registered twice.
	                NetworkRequest.Builder builder = new NetworkRequest.Builder();
					builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
					NetworkRequest networkRequest = builder.build();
					connManager.registerNetworkCallback(networkRequest,mCallback);

					// wifi接続時
					if(mCallback != null){
						// Re-enables the list buttons and fetches with kbn 1, so a failed fetch
						// now shows an empty list instead of opening Wi-Fi selection again.
						findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(true);
						findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(true);
						findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(true);
						findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(true);
						findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(true);

						getFileList(1);
					}else{
						mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
						mDispFileList = new ArrayList<ListDetailItem>();

			            MessageDialog.showAlertDialog(this,
			    				getText(R.string.common_alert_title_error),
			    				getText(R.string.common_message_wifi_connect_error),
			    	            new DialogInterface.OnClickListener() {
			    	                @Override
			    					public void onClick(DialogInterface dialog, int which) {

									setResult( RESULT_CANCELED );
			    	            	dialog.dismiss();
			    	            }
			    			});

						findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(false);
						findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(false);
						findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(false);
						findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(false);
						findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(false);

						dispFileList();
					}
				}
				// APIレベルが「21」未満の場合
				else{
					// wifi接続時
					if(mWifi.isConnected() == true){

						// Below API 21 the current Wi-Fi NetworkInfo decides between fetching and
						// showing the connection error.
						findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(true);
						findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(true);
						findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(true);
						findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(true);
						findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(true);

						getFileList(1);
					}else{
						mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
						// Empty lists make dispFileList show no rows, and the buttons are disabled
						// so nothing acts on a stale list.
						mDispFileList = new ArrayList<ListDetailItem>();

			            MessageDialog.showAlertDialog(this,
			    				getText(R.string.common_alert_title_error),
			    				getText(R.string.common_message_wifi_connect_error),
			    	            new DialogInterface.OnClickListener() {
			    	                @Override
			    					public void onClick(DialogInterface dialog, int which) {

									setResult( RESULT_CANCELED );
			    	            	dialog.dismiss();
			    	            }
			    			});

						findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(false);
						findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(false);
						findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(false);
						findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(false);
						findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(false);

						dispFileList();
					}
				}
		}else if(requestCode == OPEN_DOCUMENT_TREE_REQUEST){
			// Lists are cleared before either outcome, so a cancelled pick shows an empty list.
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
			mDispFileList = new ArrayList<ListDetailItem>();
			// CANCEL
			if(resultCode != RESULT_OK){
				findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(false);
				findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(false);
				findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(false);
				Toast.makeText(this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
				dispFileList();
			}else{
				// Dialog for the scan; READ_FINISH or READ_FILE_NOTFOUND dismisses it.
				mProgressDlg = ProgressDialog.show( this, "", getText( R.string.message_reading ), true, false );
		        mProgressDlg.setCancelable(false);
		        // USB情報を読み込む
				mTreeUri = resultData.getData();
				mReadThread = new Thread( new Runnable(){
		            public void run() {
		            	// Cleared first so a failed scan does not leave an older tree in charge of
		            	// download, delete and detail read.
		            	mPickedDir = null;
		            	boolean indexFlg = false;
		            	boolean sdataFlg = false;
		            	boolean edataFlg = false;
		            	DocumentFile edataDir = null;
		            	DocumentFile sdataDir = null;
		            	Uri indexUri = null;
		            	// Looks one level into each child of the picked tree for INDEX.dat and the
		            	// SDATA and EDATA folders. The flags are not reset per child, so the three
		            	// may come from different children; the inner break only ends the current
		            	// child's scan, so a later child with the same names replaces the Uri or
		            	// folder found earlier.
		            	DocumentFile[] GenbaDir = DocumentFile.fromTreeUri(FileListSHINNIHONActivity.this, mTreeUri).listFiles();
		            	for (DocumentFile file : GenbaDir) {
		            		DocumentFile[] files = file.listFiles();
		            		for (DocumentFile documentFile : files) {
		            			if(documentFile.getName().equals(INDEX_FILE)){
		            				indexUri = documentFile.getUri();
		            				indexFlg = true;
		            			}else if(documentFile.getName().equals("SDATA")){
		            				sdataFlg = true;
		            				sdataDir = documentFile;
		            			}else if(documentFile.getName().equals("EDATA")){
		            				edataFlg = true;
		            				edataDir = documentFile;
		            			}
		            			if(indexFlg && sdataFlg && edataFlg) break;
		            		}
		            	}

		            	if(indexFlg && sdataFlg && edataFlg){
		            		// All children are kept; later steps test only whether mPickedDir is
		            		// non-null.
		            		mPickedDir = GenbaDir;
		            		// SDATA・EDATAの一覧を作成
		            		mSDATANameList = new ArrayList<String>();
		            		mDocumentList = new ArrayList<DocumentList>();
		            		// Builds the name list and the DocumentList list in the same order, so
		            		// an index into one is an index into the other.
		            		for (DocumentFile file : sdataDir.listFiles()) {
		            			mSDATANameList.add(file.getName().replace(".csv", ""));
		            			DocumentList dList = new DocumentList(file);
		            			mDocumentList.add(dList);
							}
		            		for (DocumentFile file : edataDir.listFiles()){
		            			// Pairs EDATA files with SDATA entries by name: "E0012.dat" drops
		            			// ".dat" and every "E" to give "0012", matching "0012.csv". An
		            			// EDATA file with no SDATA partner gets index -1 and is skipped;
		            			// an SDATA entry with no EDATA keeps null. The sort below must
		            			// stay after this loop, since the match relies on both lists still
		            			// sharing indices.
		            			int i = mSDATANameList.indexOf(file.getName().replace(".dat", "").replace("E", ""));
		            			if(i != -1){
		            				mDocumentList.get(i).setEDATA(file);
		            			}
		            		}
		            		// Descending by name, the same order NameComparator gives
		            		// mDispFileList.
		            		Collections.sort(mDocumentList,new DocumentListComparator());

		            		// INDEXファイルをコピー
		            		File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH+INDEX_FILE);
		                    // INDEX.dat goes into the download folder; copyFile only logs
		                    // failures, so getUsbIndex may then read an absent or partial file.
		                    copyFile(indexUri,destFile);

		                    // Parses the copied index into mFlashAirFileList and posts
		                    // READ_FINISH.
		                    getUsbIndex(destFile);

		            	}else{
		                    // 不正フォルダを返す　もしくは　通信不良時の処理
		                    mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND );
		            	}
		            }
		        } );
				mReadThread.start();
			}
		}
	}

    @Override
    protected void initialize_begin()
    {
		// Fetched here so the download thread can read the backup flag and send path later.
		mDataSystem = getDataSystem();

        // A missing "ConnectKbn" extra makes the equals call below throw NullPointerException.
        String strConKbn = getIntent().getStringExtra( "ConnectKbn" );

        // 1:USB 2:FlashAir
        if(strConKbn.equals("USB")){
        	mConnectKbn = 1;
        }else  	if(strConKbn.equals("FlashAir")){
        	mConnectKbn = 2;
        }

   		// Both paths are used as prefixes with names appended directly, so they need a trailing
   		// separator.
   		mPHOTOPLUS_WORK_PATH =  getIntent().getStringExtra( "work_path" );
   		mPHOTOPLUS_DATA_PATH =  getIntent().getStringExtra( "data_path" );

   		mPhoto_unique_id = getIntent().getStringExtra( "unique_id" );

   		mPhoto_userid = getIntent().getStringExtra( "userid" );

		mPHOTO_PROJECTNO = getIntent().getStringExtra( "projectno" );

		mPHOTO_PROJECTNM = getIntent().getStringExtra( "projectnm" );

		mPHOTO_PROJECTADDRESS = getIntent().getStringExtra( "projectaddress" );

		// Derived paths are fixed here, right after the work path is read, so every later step
		// uses the same folders.
		mPHOTOPLUS_DOWNLOAD_PATH = mPHOTOPLUS_WORK_PATH + PHOTOPLUS_DOWNLOAD;
		mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + PHOTOPLUS_WORK_FILE;
		mFinishFlg = false;
		// GPS取得開始フラグを立てる
		mBeginLocating = true;
		// mGpsLocations comes from the base class and is later asked for the position at
		// mSekoDateTime for each record and for resdata.xml.
		mGpsLocations = new GpsLocations();
		mToUseGpsLocating = true;

		// Spins without sleeping until onResume clears mInitFlag or more than 3000 ms have passed;
		// if onResume has not arrived, the loop ends once 3001 ms have elapsed.
		long start = System.currentTimeMillis();
		while(mInitFlag){
			long end = System.currentTimeMillis();
			if( end-start > 3000 ){
				mInitFlag = false;
			}
		}
	}

    @SuppressLint("NewApi")
    @Override
    protected void initialize_end() {

    	// The title becomes the app name followed by "[Ver." and the installed versionName; a
    	// lookup failure keeps the default title.
    	String packegeName = this.getPackageName();
    	try {
    	  PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
    	  setTitle(getString(R.string.app_name) + "[Ver." + packageInfo.versionName + "]");
    	} catch (PackageManager.NameNotFoundException e) {
    	  e.printStackTrace();
    	}

        // onOptionsItemSelected clicks these same buttons, so each listener serves both the button
        // and its menu item.
        Button btnBack = (Button) findViewById(R.id.FileListNISSYABtnBack);
        btnBack.setOnClickListener(OnBtnBackClick);

        Button btnDownLoad = (Button) findViewById(R.id.FileListNISSYABtnDownLoad);
        btnDownLoad.setOnClickListener(OnBtnDownLoadClick);

        Button btnDetailLoad = (Button) findViewById(R.id.FileListNISSYABtnDetailLoad);
        btnDetailLoad.setOnClickListener(OnBtnDetailLoadClick);

        Button btnConnect = (Button) findViewById(R.id.FileListNISSYABtnConnect);
        btnConnect.setOnClickListener(OnBtnConnectClick);

        Button btnSelectAll = (Button) findViewById(R.id.FileListNISSYABtnSelectAll);
        btnSelectAll.setOnClickListener(OnBtnSelectAllClick);

        Button btnSelectDate = (Button) findViewById(R.id.FileListNISSYABtnSelectDate);
        btnSelectDate.setOnClickListener(OnBtnSelectDateClick);

        Button btnReleaseAll = (Button) findViewById(R.id.FileListNISSYABtnReleaseAll);
        btnReleaseAll.setOnClickListener(OnBtnReleaseAllClick);

        // ロゴ
        ImageView logo = (ImageView) findViewById(R.id.FileListNISSYAImageFooterLogo);
        logo.setOnClickListener(OnImgFooterLogoClick);

		// GPSインジゲータの取得
		mGpsIndicator = (TextView) findViewById(R.id.PictureTextViewGpsIndicator);

        // 設定をチェックするよ
        checkSetting();

		// ボタン名称設定
		if(mConnectKbn == 1){
			// USB: mkdir makes one level, so the work folder is made before the download folder
			// inside it, then the folder picker opens and its answer arrives in
			// onClickFolderSelect or onActivityResult.
			btnConnect.setText(R.string.filelist_btn_usb);
			// ワークフォルダがなければ作る
			File filepath = new File(mPHOTOPLUS_WORK_PATH);
			if(!filepath.exists()){
				filepath.mkdir();
			}
			// ダウンロードフォルダがなければ作る
			File filepath2 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
			if(!filepath2.exists()){
				filepath2.mkdir();
			}

			// フォルダ選択呼び出し
			FolderDlgDisp();

		// FlashAir接続
		}else{

			//wifi接続状態のチェック
	        ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


	        // APILevelが「21」以上の場合実行
	        if(Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT){
	        	// On API 21 and up the process is bound to Wi-Fi through MyCallback before any
	        	// card request, and getFileList waits on mFlag for that.
	        	mFlag = true;
	            if(mCallback == null){
	            	// ネットワーク状態コールバック
					mCallback = new MyCallback();
	            }
				// デフォルトネットワークを戻す
				resetDefaultNetwork();
	            NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest,mCallback);
	        }


            /* WiFiが接続されているか判定 */
            WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);

            /* WIFIが有効か確認 */
            if(wifi.isWifiEnabled() &&  (mWifi.isConnected() || mCallback != null)){
                // Reached when Wi-Fi is enabled and either Wi-Fi reports connected or, on API 21
                // and up, the callback was just created; fetching with kbn 0 makes a failed fetch
                // open Wi-Fi selection.
                if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                    mProgressDlg.dismiss();
                }
            	getFileList(0);
            }else{

                // Otherwise Wi-Fi is switched on if needed and given 3 seconds; CONNECT_WIFI is
                // posted from finally so Wi-Fi selection opens even if enabling throws.
                mwifiConnectThread = new Thread( new Runnable(){
                    public void run() {
                        try
                        {
                            WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
                            // 端末のWifiが無効の場合
                            if(wifi.isWifiEnabled() == false){
                                wifi.setWifiEnabled(true);
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        finally {
                            mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_CONNECT_WIFI );
                        }
                    }
                } );
                mwifiConnectThread.start();
            }

		}
    }
    /**
     * WIFI接続処理
     *
     */
    private void wifiConnectDisp(int pKbn) {
		// pKbn goes to WifiSelectActivity as KIDO_KBN: 0 from the connect button, 1 from automatic
		// paths. The result comes back through REQUEST_ID_WIFICONNECT in onActivityResult.
		Intent wifintent = new Intent(this, WifiSelectActivity.class);
		wifintent.putExtra("KIDO_KBN", pKbn);
		startActivityForResult(wifintent, REQUEST_ID_WIFICONNECT);
    }

    /**
     * ファイルをダウンロードする
     */
    private void downLoadFile() {

    	boolean bCheck = false;

        // Counts checked rows into mSelectCnt, e.g. 3 of 8 rows checked gives a progress total of
        // 3.
        mSelectCnt = 0;
		for (int i = 0; i < mDispFileList.size(); i++){
			ListDetailItem ldi = mDispFileList.get(i);
			if(ldi.isChecked()){
				bCheck = true;
				mSelectCnt++;
			}
		}
		// With nothing checked only a warning appears and nothing is downloaded.
		if(!bCheck){
            MessageDialog.showAlertDialog(this,
    				getText(R.string.common_alert_title_warning),
    				getText(R.string.filelist_message_file_notselect),
    	            new DialogInterface.OnClickListener() {
    	                @Override
    					public void onClick(DialogInterface dialog, int which) {

    	            	}

    			});
		}else{
			// バックアップ強制送信時は追加メッセージ
			String sendMsg = "";
			// With the backup send flag set, the confirm text differs and the thread later sends
			// through DataBackupSend instead of InternetAccess.
			if(mDataSystem.getBackupSendFllg()){
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_backup_download);
			}else{
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
			}
	        MessageDialog.showConfirmYesDialog(this,
					getText(R.string.common_alert_title_question),
	    			sendMsg,
		            new DialogInterface.OnClickListener() {
		                @Override
						public void onClick(DialogInterface dialog, int which) {
				        	// ワークフォルダ・ダウンロードフォルダがなければ作成
				        	File filepath1 = new File(mPHOTOPLUS_WORK_FILE_PATH);
				        	// Folders are made parent first, since mkdir creates one level: the
				        	// work file folder, then its EDATA and SDATA, then the data folder.
				        	if(!filepath1.exists()){
				        		filepath1.mkdir();
				        	}
				        	File filepath11 = new File(mPHOTOPLUS_WORK_FILE_PATH + EDATA_PATH + "/");
				        	if(!filepath11.exists()){
				        		filepath11.mkdir();
				        	}
				        	File filepath12 = new File(mPHOTOPLUS_WORK_FILE_PATH + SDATA_PATH + "/");
				        	if(!filepath12.exists()){
				        		filepath12.mkdir();
				        	}
				        	File filepath13 = new File(mPHOTOPLUS_DATA_PATH);
				        	if(!filepath13.exists()){
				        		filepath13.mkdir();
				        	}

		                	// Runs only on the positive answer of the confirm dialog.
		                	downLoadFileListThread();
		            }
				});
		}
	}

    /**
     * ファイルを削除する
     */
    private void deleteFile(){

    	boolean bCheck = false;

		// Same check as downLoadFile without a count; the delete thread itself skips unchecked
		// rows.
		for (int i = 0; i < mDispFileList.size(); i++){
			ListDetailItem ldi = mDispFileList.get(i);
			if(ldi.isChecked()){
				bCheck = true;
			}

		}

		if(!bCheck){
            MessageDialog.showAlertDialog(this,
    				getText(R.string.common_alert_title_warning),
    				getText(R.string.filelist_message_file_notselect_delete),
    	            new DialogInterface.OnClickListener() {
    	                @Override
    					public void onClick(DialogInterface dialog, int which) {

    	            	}

    			});
		}else{
	        MessageDialog.showConfirmYesDialog(this,
					getText(R.string.common_alert_title_question),
	    			getText(R.string.filelist_message_send_confirm_file_delete),
		            new DialogInterface.OnClickListener() {
		                @Override
						public void onClick(DialogInterface dialog, int which) {
		                	deleteFileThread();
		                }
			});
		}
	}

	/**
     * メニューを作成する
     */
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );

        // Positions 0 to 5 are the same for both connection kinds; position 6 is connect, and the
        // delete item at position 7 is added only for the Wi-Fi card.
        menu.add( 0, MENU_BACK, 0,  getString( R.string.common_btn_exit ) )
        	.setIcon( android.R.drawable.ic_menu_close_clear_cancel );

        menu.add( 1, MENU_DOWNLOAD, 1, getString( R.string.filelist_btn_download ) )
        	.setIcon( android.R.drawable.ic_menu_set_as );

        menu.add( 2, MENU_READDETAIL, 2, getString( R.string.filelist_btn_load ) )
        	.setIcon( android.R.drawable.ic_menu_agenda );

        menu.add( 3, MENU_SELECTALL, 3, getString( R.string.filelist_btn_select_all ) )
        	.setIcon( android.R.drawable.ic_menu_agenda );

        menu.add( 4, MENU_AllRELEASEALL, 4, getString( R.string.filelist_btn_release_all ) )
        	.setIcon( android.R.drawable.ic_menu_agenda );

        menu.add( 5, MENU_DATESELECT, 5, getString( R.string.filelist_btn_select_date ) )
        	.setIcon( android.R.drawable.ic_menu_agenda );

        if(mConnectKbn == 1){
            menu.add( 6, MENU_CONNECT, 6, getString( R.string.filelist_btn_usb ) )
            .setIcon( android.R.drawable.ic_menu_add );
		}else if(mConnectKbn == 2){
            menu.add( 6, MENU_CONNECT, 6, getString( R.string.filelist_btn_wifi ) )
            .setIcon( android.R.drawable.ic_menu_add );

            menu.add( 7, MENU_DELETE, 7, getString( R.string.filelist_btn_file_delete ) )
        	.setIcon( android.R.drawable.ic_menu_agenda );
		}

        return true;
    }

    /**
     * メニューの表示制御を行う
     */
    public boolean onPrepareOptionsMenu( Menu pMenu )
    {
        super.onPrepareOptionsMenu( pMenu );

        // Copies each button's enabled state to the item at the same position; the delete item at
        // position 7 hits default and keeps its enabled state.
        for ( int i = 0; i < pMenu.size(); i++ ) {
            switch ( i )
            {
                case 0:
                    pMenu.getItem( i ).setEnabled( findViewById( R.id.FileListNISSYABtnBack ).isEnabled() );
                    break;
                case 1:
                    pMenu.getItem( i ).setEnabled( findViewById( R.id.FileListNISSYABtnDownLoad ).isEnabled() );
                    break;
                case 2:
                    pMenu.getItem( i ).setEnabled( findViewById( R.id.FileListNISSYABtnDetailLoad ).isEnabled() );
                    break;

                case 3:
                    pMenu.getItem( i ).setEnabled( findViewById( R.id.FileListNISSYABtnSelectAll ).isEnabled() );
                    break;

               case 4:
                    pMenu.getItem( i ).setEnabled( findViewById( R.id.FileListNISSYABtnReleaseAll ).isEnabled() );
                    break;

               case 5:
                    pMenu.getItem( i ).setEnabled( findViewById( R.id.FileListNISSYABtnSelectDate ).isEnabled() );
                    break;
               case 6:
                   pMenu.getItem( i ).setEnabled( findViewById( R.id.FileListNISSYABtnConnect ).isEnabled() );
                   break;
               default:
                   break;
            }

        }

        return true;
    }

    /**
     * メニューが選択されたときの処理を行う
     */
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean result = true;

        switch ( item.getItemId() )
        {
            // Most items just click the matching button, so buttons and menu share one code path
            // and one enabled state.
            case MENU_BACK :
                findViewById( R.id.FileListNISSYABtnBack ).performClick();
                break;
            case MENU_DOWNLOAD :
            	findViewById( R.id.FileListNISSYABtnDownLoad ).performClick();
                break;
            case MENU_READDETAIL :
            	findViewById( R.id.FileListNISSYABtnDetailLoad ).performClick();
                break;
            case MENU_SELECTALL :
            	findViewById( R.id.FileListNISSYABtnSelectAll ).performClick();
            	break;
            case MENU_DATESELECT :
            	findViewById( R.id.FileListNISSYABtnSelectDate ).performClick();
            	break;
            case MENU_AllRELEASEALL :
            	findViewById( R.id.FileListNISSYABtnReleaseAll ).performClick();
            	break;
            case MENU_CONNECT :
            	findViewById( R.id.FileListNISSYABtnConnect ).performClick();
            	break;
            // Delete-all asks first, then removes everything from the card root through
            // FlashAirUtils.deleteAllFiles on a worker, reporting DELETE_FINISH or DELETE_ERROR;
            // the item exists only for the Wi-Fi card, so no connection check is made here.
            case MENU_DELETE :
            	// AlertDialogのBuilderクラスを使ってAlertDialogの部品をつくる
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // AlertDialog.BuilderクラスにAlertDialogで使う部品をセットしていく
                builder.setMessage(R.string.filelist_message_confirm_delete_flashair)
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
        				Toast toast = Toast.makeText( FileListSHINNIHONActivity.this , R.string.filelist_message_cancel, Toast.LENGTH_SHORT );
        				toast.show();
                    }
                })
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                	@Override
					public void onClick(DialogInterface dialog, int which) {
                        mProgressDlg = ProgressDialog.show( FileListSHINNIHONActivity.this, "", getText( R.string.message_deleting ), true, false );
                        mProgressDlg.setCancelable(false);
                        // Reuses the mReadDetailThread field for the delete-all worker.
                        mReadDetailThread = new Thread( new Runnable(){
                            public void run() {
                    			Boolean result = FlashAirUtils.deleteAllFiles( "/" );
		    					if(result){
		                            mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_DELETE_FINISH );
		    					}else{
		                            mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_DELETE_ERROR );
		    					}
                            }
                        } );
                        mReadDetailThread.start();
                    }
                });
                // AlertDialogを作成して表示
                builder.show();
                break;
            default :
                result = super.onOptionsItemSelected( item );
                break;
        }

        return result;
    }

    /**
     * エラーダイアログを表示する
     */
    private void showErrorDialog()
    {
    	String errMsg = "";

    	// In delete mode the text depends only on the connection kind.
    	if(mDeleteMode){
    		if(mConnectKbn == 1){
    			errMsg = getText( R.string.message_usb_delete_error ).toString();
    		}else if(mConnectKbn == 2){
    			errMsg = getText( R.string.message_flashair_delete_error ).toString();
    		}
    	}else{
    		// 処理段階に応じたメッセージ
    		switch(mUploadStatus){
    		// Otherwise the text names the step mUploadStatus had reached when the thread failed,
    		// e.g. an exception while zipping leaves UPLOAD_PREP and shows the upload-preparation
    		// error.
    		case DOWNLOADING:
    			errMsg = getText( R.string.message_downloading_error ).toString();
    			break;
    		case ANALYSIS:
    			errMsg = getText( R.string.message_analysis_error ).toString();
    			break;
    		case UPLOAD_PREP:
    			errMsg = getText( R.string.message_upload_prep_error ).toString();
    			break;
    		case UPLOADING:
    			errMsg = getText( R.string.message_uploading_error ).toString();
    			break;
    		case UPLOAD_NG:
    			errMsg = getText( R.string.message_upload_ng_error ).toString();
    			break;
    		case UPLOAD_OK:
    			errMsg = getText( R.string.message_upload_ok_error ).toString();
    			break;
    		case BACKUP_UPLOAD_NG:
    			// A failed backup send shows the server's message saved in mStrMsg.
    			errMsg = mStrMsg;
    			break;
    		default:
    			break;
    		}
    	}

		MessageDialog.showAlertDialog(this,
				getText(R.string.common_alert_title_error),
				errMsg,
	            new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int which) {
	                	// Closing the error dialog ends the screen.
	                	finish();
	            }
			});
    }

    /**
     * FlashAirからファイル一覧を取得する
     * @param kbn 取得失敗時の処理区分
     */
    private void getFileList(final int kbn)
    {
        // kbn decides what happens when the index cannot be read: 0 switches Wi-Fi on if needed
        // and opens Wi-Fi selection, 1 shows an empty list, 2 only closes the dialog.
        mProgressDlg = ProgressDialog.show( this, "", getText( R.string.message_reading ), true, false );
        mProgressDlg.setCancelable(false);

        mListGetThread = new Thread( new Runnable(){
            public void run() {
                try
                {
                	// ネットワーク切替を待つ（最大10秒）
                	long start = System.currentTimeMillis();
                	// Spins until MyCallback.onAvailable clears mFlag or more than 10 seconds
                	// pass, in which case the loop clears it itself; with no callback armed mFlag
                	// is false and the loop ends at once.
                	while(mFlag){
                		long end = System.currentTimeMillis();
                		if( end-start > 10000 ){
                			mFlag = false;
                		}
                	}

                	// Folders made parent first, as in initialize_end, so the index copy has
                	// somewhere to go.
                	File filepath = new File(mPHOTOPLUS_WORK_PATH);
                	if(!filepath.exists()){
                		filepath.mkdir();
                	}
                	File filepath1 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
                	if(!filepath1.exists()){
                		filepath1.mkdir();
                	}

                	// Fetches the card's Genba index into the download folder and parses it; a
                	// null result marks failure and drives the branches in finally.
                	mFlashAirFileList = FlashAirUtils.getIndexFile(Genba_FILE, mPHOTOPLUS_DOWNLOAD_PATH + INDEX_FILE);
                }
                finally {
                	// The finally block runs the kbn handling even when getIndexFile throws;
                	// mFlashAirFileList then keeps whatever value it had before this call.
                	if(mFlashAirFileList != null){
                		runOnUiThread(new Runnable(){
                			public void run() {
                				// LISTGET_FINISH dismisses the dialog and rebuilds the list from
                				// mFlashAirFileList.
                				mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_LISTGET_FINISH );
                			}
                		});
                	}else if(kbn == 0){
                		WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
                		// 端末のWifiが無効の場合
                		if(wifi.isWifiEnabled() == false){
                			wifi.setWifiEnabled(true);
                			try {
                				Thread.sleep(3000);
                			} catch (InterruptedException e) {
                			}
                		}
                		mProgressDlg.dismiss();
                		wifiConnectDisp(1);
                	}else if(kbn == 1){
                		// kbn 1: empty lists make the refreshed view show no rows.
                		mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
                		mDispFileList = new ArrayList<ListDetailItem>();
                		runOnUiThread(new Runnable(){
                			public void run() {
                				mProgressDlg.dismiss();
                				dispFileList();
                			}
                		});
                	}else if(kbn == 2){
                		mProgressDlg.dismiss();
                	}
                }
            }
        } );
        mListGetThread.start();
    }

    /**
     * 「戻る」ボタンを押下した時の処理
     */
    private View.OnClickListener OnBtnBackClick = new View.OnClickListener()
    {
        public void onClick(View v) {
        	// Same steps as Back in onKeyDown, apart from closing the progress dialog.
        	WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
        	wifi.setWifiEnabled(false);

        	// APIレベルが「21」以上の場合　設定状態を元に戻す
        	if(Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT){
        		// デフォルトのネットワークに戻す
        		setMobileNetwork();
        	}
        	// APIレベルが「20」以下の場合　アプリ終了
        	else{
        		finish();
        	}
        }
    };
    /**
     * 「ダウンロード」ボタンを押下した時の処理
     */
    private View.OnClickListener OnBtnDownLoadClick = new View.OnClickListener()
    {
        public void onClick(View v) {
            // 実行
        	// 選択データ削除
			if(mDeleteMode){
				// Exceptions from either step are swallowed, so a failure before a dialog appears
				// leaves no message.
				try {
					deleteFile();
				} catch (Exception e) {
				}
			}else{
				try {
					downLoadFile();
				} catch (Exception e) {
				}
			}

        }
    };
    /**
     * 「接続」ボタンを押下した時の処理
     */
    private View.OnClickListener OnBtnConnectClick = new View.OnClickListener()
    {
        public void onClick(View v) {
            // 実行
        	try {
        		// USB reopens the folder picker; the Wi-Fi card opens Wi-Fi selection with
        		// KIDO_KBN 0.
        		if(mConnectKbn == 1){
        			FolderDlgDisp();
        		}else if(mConnectKbn == 2){
        			wifiConnectDisp(0);
        		}

			} catch (Exception e) {
			}
        }
    };
    /**
     * 「詳細読み込み」ボタンを押下した時の処理
     */
    private View.OnClickListener OnBtnDetailLoadClick = new View.OnClickListener()
    {
        public void onClick(View v) {
            // 実行
        	// 全データ取得
			try {
				// USB rows are read from local .csv copies through readFile; card rows go through
				// FlashAirUtils.getDetailFileSHINNIHON.
				if(mConnectKbn == 1){
					readDetailFileUsb();
				}else if(mConnectKbn == 2){
					readDetailFile();
				}
			} catch (Exception e) {
			}
        }
    };
    /**
     * 「全て選択」ボタンを押下した時の処理
     */
    private View.OnClickListener OnBtnSelectAllClick = new View.OnClickListener()
    {
        public void onClick(View v) {
			try{
				// Checks every row and redraws; before the list exists the adapter cast throws and
				// is swallowed.
				for (int i = 0; i < mDispFileList.size(); i++){
					mDispFileList.get(i).setChecked(true);
				}
				((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
			}catch(Exception e){
			}
        }
    };
    /**
     * 「選択」ボタンを押下した時の処理
     */
    private View.OnClickListener OnBtnSelectDateClick = new View.OnClickListener()
    {
        public void onClick(View v) {
			try{

    		    // The dialog layout is inflated fresh each time, with its own list and buttons.
    		    LayoutInflater inflater = getLayoutInflater();
    		    //ViewGroup の layout を inflate する
    		    final View dialogLayout = inflater.inflate(R.layout.dialog_list_dialog,
    		                                   (ViewGroup) findViewById(R.id.dialog_layout));
    			// ダイアログ作成開始
    			final AlertDialog.Builder builder = new AlertDialog.Builder( FileListSHINNIHONActivity.this );
	    		// Not cancelable, so only its own Select and Cancel buttons close it.
	    		builder.setCancelable(false).setTitle(R.string.dialog_title).setView(dialogLayout);
	    		final AlertDialog dialog = builder.show();
	            mDialogList = new ArrayList<DialogListDetailItem>();


			    //日付リストの作成
			    for (ListDetailItem item : mDispFileList) {

			    	// Builds one entry per distinct date, in the order rows first show it. A row
			    	// read in detail holds date and time joined by a space (see readFile), so only
			    	// the text before the first space is used, e.g. "A B" gives "A"; unread rows
			    	// use their date as it is.
			    	String itemDate = "";
			    	if(item.getReadKbn()){
				    	int index = item.DATE().indexOf(" ");
				    	itemDate = item.DATE().substring(0, index);
			    	}else{
			    		itemDate = item.DATE();
			    	}
			    	boolean addFlg = true;
			    	// Linear search; any match clears addFlg, and continue just moves on to the
			    	// next entry.
			    	for (DialogListDetailItem dialogitem : mDialogList) {
				    	if(itemDate.equals(dialogitem.DATE())){
				    		addFlg = false;
				    		continue;
				    	}
					}
			    	if(addFlg){
				    	DialogListDetailItem dataDetailItem = new DialogListDetailItem(itemDate);
				    	dataDetailItem.setChecked(false);
				    	mDialogList.add(dataDetailItem);
			    	}
				}

    	        ListView listView = (ListView)dialogLayout.findViewById(R.id.DialogListViewMain);
    	        // The new adapter reads mDialogList, which is complete by this point.
    	        listView.setAdapter(new DialogListViewAdapter(FileListSHINNIHONActivity.this));
    			((DialogListViewAdapter)listView.getAdapter()).notifyDataSetInvalidated();

		        //選択ボタンをクリック
		        Button selectBtn = (Button)dialogLayout.findViewById(R.id.dialog_btn_select);
		        // Applies checked dates in list order: each pass checks rows with that date and
		        // unchecks rows of other dates not handled by an earlier pass. E.g. dates A and B
		        // both checked: pass A checks A rows and unchecks B rows, pass B checks B rows and
		        // leaves A rows alone because A is in chkDateList. With no date checked the rows
		        // keep their state.
		        selectBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 選択されている日付のデータにチェックを付ける。
						List<String> chkDateList = new ArrayList<String>();
				    	for (DialogListDetailItem dialogItem : mDialogList) {
							if(dialogItem.isChecked()){
								for (ListDetailItem item : mDispFileList) {
							    	String itemDate = "";
							    	if(item.getReadKbn()){
								    	int index = item.DATE().indexOf(" ");
								    	itemDate = item.DATE().substring(0, index);
							    	}else{
							    		itemDate = item.DATE();
							    	}
							    	if(dialogItem.DATE().equals(itemDate)){
							    		item.setChecked(true);
							    	}else{
								    	if(chkDateList.contains(itemDate) == false){
								    		// 選択された日付以外はチェックOFF
								    		item.setChecked(false);
								    	}
							    	}
								}
								chkDateList.add(dialogItem.DATE());
							}
						}
						((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
				        dialog.dismiss();
					}
				});


				// キャンセルボタン
		        Button cancelBtn = (Button)dialogLayout.findViewById(R.id.dialog_btn_cancel);
		        cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        // Cancel leaves every row as it was.
				        dialog.dismiss();
					}
				});
			} catch(Exception e){
			}
        }
    };
    /**
     * 「全て選択解除」ボタンを押下した時の処理
     */
    private View.OnClickListener OnBtnReleaseAllClick = new View.OnClickListener(){
        public void onClick(View v) {
			try{
				// Unchecks every row and redraws; before the list exists the failure is swallowed.
				for (int i = 0; i < mDispFileList.size(); i++){
					mDispFileList.get(i).setChecked(false);
				}
				((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
			} catch (Exception e){
			}
        }
    };
    /**
     * ロゴを押下した時の処理
     */
    private View.OnClickListener OnImgFooterLogoClick = new View.OnClickListener()
    {
        public void onClick(View v) {
			//HOMEページに移動
			try{
				// Opens the fixed homepage address in a viewer; failures such as having no app to
				// handle it are swallowed.
				Uri uri = Uri.parse(DRADELOR_HOMEPAGE);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity( i );

			} catch( Exception e )
			{
			}
        }
    };

    /**
     * ダウンロードスレッドを実行する
     */
    private void downLoadFileListThread()
    {
        // Runs the whole batch on one worker: fetch each checked record, write the XML files, zip,
        // place copies in the data and send folders, then upload. The outcome reaches the UI as
        // DOWNLOAD_FINISH or DOWNLOAD_ERROR; any exception sends the latter, with mUploadStatus
        // naming the step.
        mProgressDlg = ProgressDialog.show( this, "", getText( R.string.message_downloading ), true, false );
        mProgressDlg.setCancelable(false);
        mSekoDateTime = System.currentTimeMillis();
        // Fresh list per run, so a retried batch does not carry records from an earlier run.
        mPileDataList = new ArrayList<PileData>();

        mListGetThread = new Thread( new Runnable(){
            public void run() {

            	boolean bResult = true;
            	ListDetailItem ldi;
            	// Set before the first file so any failure in the loop is reported as a download
            	// error.
            	mUploadStatus = FlashAirUtils.UploadStatus.DOWNLOADING;

                int cnt = 0;
                try
                {
        			// On the USB document path the row's file number picks its entry in
        			// mDocumentList.
        			for (int i = 0; i < mDispFileList.size(); i++){

        				ldi = mDispFileList.get(i);

        				PileData data = null;

        				if(ldi.isChecked()){
        					cnt++;
        					// ＜メッセージ変更＞
        					mStrMsg = MessageFormat.format( getString( R.string.message_downloading_cnt ), cnt, mSelectCnt);
            			    // The message carries the running count and mSelectCnt, e.g. the
            			    // second checked row of five fills in 2 and 5.
            			    mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE );

        					// USB: the document tree wins when set; otherwise the file path is
        					// used if one was picked, and with neither, data stays null.
        					if(mConnectKbn == 1){
        						if(mPickedDir != null){
                					// usb経由のファイルダウンロード
        							data = downLoadFileUsbDocument(ldi.getFlashAirFileInfo(),findDocumentList(ldi.getFlashAirFileInfo().mFileNo),mPHOTOPLUS_WORK_FILE_PATH);
        						}else{
        							if(!mDirPath.equals("")){
			                			// usb経由のファイルダウンロード
	        							data = downLoadFileUsb(ldi.getFlashAirFileInfo(),mPHOTOPLUS_WORK_FILE_PATH);
        							}
        						}
        					}else if(mConnectKbn == 2){
            					// The row's read flag tells the card routine whether its .csv
            					// already sits in the download folder from a detail read.
            					data = downLoadFileFlashAir(ldi.getFlashAirFileInfo(),mPHOTOPLUS_WORK_FILE_PATH,ldi.getReadKbn(),mPHOTOPLUS_DOWNLOAD_PATH);
        					}

        					mPileDataList.add(data);
            			}
        			}

                    // 解析ファイルをZIP圧縮する（ファイル名は送信時刻+.zip）
					// インデックスファイルをワークフォルダにコピー
					FileAccess.copyFile(mPHOTOPLUS_DOWNLOAD_PATH + INDEX_FILE, mPHOTOPLUS_WORK_FILE_PATH + INDEX_FILE);

					// INDEX.dat was just copied into the folder that becomes the inner zip; from
					// here failures are reported as analysis errors.
					mUploadStatus = FlashAirUtils.UploadStatus.ANALYSIS;

					mStrMsg = getText( R.string.message_analysis ).toString();
					mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE );

					Date date = new Date();
					// A 17-digit timestamp to the millisecond names the zip, the data subfolder
					// and the sent file, so two runs in the same second still get different names.
					SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					String fileNm = f.format(date);
					String kouban;
					// Kouban falls back to that timestamp when no project number was passed.
					if(mPHOTO_PROJECTNO.equals("")){
						kouban = fileNm;
					}else{
						kouban = mPHOTO_PROJECTNO;
					}

					// pilelist.xml を作成
					savePileListXML();

					// 統合xmlリソースファイルを作成(送信前)
					saveResDataXML(kouban,fileNm+".zip",false);

					// resdata.xml was written just above with SendStatus 0; it is rewritten only
					// after a successful normal upload.
					mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_PREP;

					mStrMsg = getText( R.string.message_upload_prep ).toString();
					mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE );

					// wifi切断
					resetDefaultNetwork();
			    	// The process was unbound from Wi-Fi just above and Wi-Fi is now turned off,
			    	// so the upload can use mobile data. The loop then waits until mobile reports
			    	// connected, at most about 10 seconds; a device with no mobile NetworkInfo
			    	// skips the wait.
			    	WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
			    	wifi.setWifiEnabled(false);

	                // モバイルネットが接続されているかどうかを判定する
	                ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	                long start = System.currentTimeMillis();
	                // wifi切断が終わるのを待つ
	                while (mobile != null && !mobile.isConnected()) {
	                    mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	                    long end = System.currentTimeMillis();
	                    if( end-start > 10000 ){
	                    	break;
	                    }
					}

	                // The inner zip holds the work file folder (SDATA, EDATA, INDEX.dat); the two
	                // XML files live one level up in the work path and are not inside it.
	                ZipUtil.ZipFolder2(mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_WORK_PATH+fileNm+".zip");

		    		// 送信用フォルダ作成
		    		File file = new File( mDataSystem.getSendWorkPath() );

		    		if(!file.exists()){
		    			file.mkdir();
		    		}
		    		// 送信用ZIPファイル
		    		String strSendFile = mDataSystem.getSendWorkPath() + fileNm+".zip";

		    		// A random UUID names a fresh folder under the send path, so each send
		    		// assembles its files in its own folder.
		    		UUID uniqueid=UUID.randomUUID();
		    		// zipファイル等保存用フォルダ
		    		String strWorkPath = mDataSystem.getSendWorkPath() + uniqueid.toString();

		    		File file1 = new File( strWorkPath);
		    		if(!file1.exists()){
		    			file1.mkdir();
		    		}

		    		// フォルダ内に解析ファイルをコピー
		    		FileAccess.copyFile(mPHOTOPLUS_WORK_PATH+fileNm+".zip", strWorkPath+"/"+fileNm+".zip");
		    		// That folder gets the inner zip plus both XML files and is zipped again below
		    		// into the file that is sent; the data folder keeps its own copies under the
		    		// timestamp subfolder.
		    		FileAccess.copyFile(mPHOTOPLUS_WORK_PATH+"pilelist.xml", strWorkPath+"/"+"pilelist.xml");
		    		FileAccess.copyFile(mPHOTOPLUS_WORK_PATH+"resdata.xml", strWorkPath+"/"+"resdata.xml");

		    		// データフォルダにZIPコピー
		    		FileAccess.copyFile(mPHOTOPLUS_WORK_PATH+fileNm+".zip", mPHOTOPLUS_DATA_PATH+fileNm+"/"+fileNm+".zip");
		    		// データフォルダにコピー
		    		FileAccess.copyFile(mPHOTOPLUS_WORK_PATH+"pilelist.xml", mPHOTOPLUS_DATA_PATH+fileNm+"/"+"pilelist.xml");
		    		FileAccess.copyFile(mPHOTOPLUS_WORK_PATH+"resdata.xml", mPHOTOPLUS_DATA_PATH+fileNm+"/"+"resdata.xml");

		    		// zipファイル圧縮
		    		ZipUtil.ZipFolder2(strWorkPath, strSendFile);


    				mStrMsg = getText( R.string.message_uploading ).toString();
    				mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE );

                    mUploadStatus = FlashAirUtils.UploadStatus.UPLOADING;
    				// バックアップ強制送信する場合
    				if(mDataSystem.getBackupSendFllg()){

    	            	// Backup send: success only when the response JSON's resultCd is "00";
    	            	// otherwise the run fails and the server message is kept for the error
    	            	// dialog. A response that is not valid JSON throws and also lands in the
    	            	// catch.
    	            	DataBackupSend dataBackupSend = new DataBackupSend();

    	            	JSONObject json = new JSONObject(dataBackupSend.sendBackupSetting(uniqueid,strSendFile,mDataSystem,mPhoto_unique_id,mPhoto_userid,mPHOTO_PROJECTNO));

    	            	if(json.getString("resultCd").equals("00")){
    	                	bResult = true;
                            mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK;
    	            	}
    	            	else{
    	            		bResult = false;
                            mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_NG;
    	            		mStrMsg = json.getString("message");
    	            	}
    				}else{

	                	// ファイルのHash値を取得
	    	            String hashValue = ComputeHash.ComputeFileHashMD5( strSendFile );

	    	    		// Normal send: posts the outer zip with its MD5 hash and these fixed
	    	    		// parameters; uploadFile returning "0" counts as success.
	    	    		HashMap<String,String> paraMapFile = new HashMap<String,String>();
	    	    		paraMapFile.put("mode", "usdata");
	    	    		paraMapFile.put("hash", hashValue);
	    	    		paraMapFile.put("dkey", "0");
	    	    		paraMapFile.put("upfilenm", fileNm+".zip");

	    	    		mInternetAccess = new InternetAccess(mDataSystem,true);

	    	    		// ZIP送信
	    	    		if(!"0".equals(mInternetAccess.uploadFile(strSendFile, paraMapFile, true))){
	                        // A result other than "0" only sets UPLOAD_NG; bResult stays true, so
	                        // the handler shows the finish dialog with the failure text instead of
	                        // showErrorDialog.
	                        mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_NG;
	    	    	    }else{
	                        mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_OK;
	    	    		}
	                    // アップロードに成功した場合のみリソースファイルを送信済で更新する。
	                    if(mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK){
	                    	// 統合xmlリソースファイルを作成
	                    	saveResDataXML(kouban,fileNm+".zip",true);
		                    // On success resdata.xml has been rewritten with SendStatus 1 and now
		                    // replaces the data folder's copy; the copy inside the sent zip keeps
		                    // 0.
		                    FileAccess.copyFile(mPHOTOPLUS_WORK_PATH+"resdata.xml", mPHOTOPLUS_DATA_PATH+fileNm+"/"+"resdata.xml");
	                    }
	                }
                } catch (Exception e) {
                	e.printStackTrace();
					bResult = false;
                }finally{
					// 送信処理に成功(transfer完了)
					if(bResult){
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH);
					}
					// 送信失敗
					else{
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR);
					}
                }
            }
        } );
        mListGetThread.start();
    }

	/**
	 * FlashAirからファイルダウンロード
	 * @throws IOException
	 */
	private PileData downLoadFileFlashAir(FlashAirFileInfo fileInfo, String workPath,boolean readKbn,String srcPath) throws IOException {

		// 読み取り済の場合
		if(readKbn){
			// For file number "0012" this reads "0012.csv" from /Genba/SDATA and "E0012.dat" from
			// /Genba/EDATA into the SDATA and EDATA subfolders of workPath; a .csv already copied
			// by a detail read is taken from srcPath instead of the card. Any failed copy throws
			// IOException, which aborts the whole batch.
			try {
				FileAccess.copyFile(srcPath + fileInfo.mFileNo + ".csv", workPath + "SDATA/" + fileInfo.mFileNo + ".csv");
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		}else{
			if(!FlashAirUtils.downLoadFile("/" + Genba_FILE + SDATA_PATH, fileInfo.mFileNo + ".csv", workPath + "SDATA/" + fileInfo.mFileNo + ".csv")){
				throw new IOException();
			}
		}
		// EDATA is fetched from the card in both cases.
		if(!FlashAirUtils.downLoadFile("/" + Genba_FILE + EDATA_PATH, "E" + fileInfo.mFileNo + ".dat", workPath + "EDATA/" + "E" + fileInfo.mFileNo + ".dat")){
			throw new IOException();
		}

		// The record is parsed from the local .csv copy; setmKouhou gets the index entry's
		// mKouhouDisp.
		PileData data = FlashAirUtils.getPileDataSHINNIHON(workPath + "SDATA/" + fileInfo.mFileNo + ".csv");
		data.setmKouhou(fileInfo.mKouhouDisp);

		// 位置情報取得
		if(!mGpsLocations.getLocationInfo(mSekoDateTime)){
			// ブランクセット
			data.setGPS_LATITUDE("");
			data.setGPS_LONGITUDE("");
			data.setGPS_SATELLITECNT(0);
			data.setGPS_DATE("");
		}else{
			// A position found for mSekoDateTime is copied in; without one the fields are blanked
			// and the satellite count set to 0.
			data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
			data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
			data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
			data.setGPS_DATE(mGpsLocations.getLOADDATE());
		}

		return data;
    }


	/**
	 * USB(DocumentFile)からファイルダウンロード
	 * @throws IOException
	 */
	private PileData downLoadFileUsbDocument(FlashAirFileInfo fileInfo,DocumentList dList,String workPath)
			throws IOException {

		try {
			// Copies the SDATA and EDATA documents under their own names; for a paired entry the
			// SDATA name is "<no>.csv", the file parsed below.
			File destFile = new File(workPath + "SDATA/" + dList.getSDATA().getName());
	        copyFile(dList.getSDATA().getUri(),destFile);

			File destFile1 = new File(workPath + "EDATA/" + dList.getEDATA().getName());
	         copyFile(dList.getEDATA().getUri(),destFile1);
	         // copyFile logs and hides its errors, so the EDATA copy is checked by size here: a
	         // length differing from the source document becomes IOException.
	         if(destFile1.length() != dList.getEDATA().length()){
	        	 throw new IOException();
	         }

			PileData data = FlashAirUtils.getPileDataSHINNIHON(workPath + "SDATA/" + fileInfo.mFileNo + ".csv");
			data.setmKouhou(fileInfo.mKouhouDisp);

			// 位置情報取得
			if(!mGpsLocations.getLocationInfo(mSekoDateTime)){
				data.setGPS_LATITUDE("");
				data.setGPS_LONGITUDE("");
				data.setGPS_SATELLITECNT(0);
				data.setGPS_DATE("");
			}else{
				data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
				data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
				data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
				data.setGPS_DATE(mGpsLocations.getLOADDATE());
			}

			return data;

		} catch (Exception e) {
			// Every failure, including a null dList or an entry without EDATA, leaves as a plain
			// IOException.
			throw new IOException();
		}
	}
	/**
	 * USBからファイルダウンロード
	 * @throws IOException
	 */
	private PileData downLoadFileUsb(FlashAirFileInfo fileInfo,String workPath)
			throws IOException {
		// e.g. mDirPath "/x/Genba" and file number "0012" read "/x/Genba/SDATA/0012.csv" and
		// "/x/Genba/EDATA/E0012.dat".
		try {

			// .csv
            FileAccess.copyFile(mDirPath + SDATA_PATH+"/" + fileInfo.mFileNo + ".csv",
					workPath+"SDATA/"+fileInfo.mFileNo+".csv");
			FileAccess.copyFile(mDirPath + EDATA_PATH+"/" + "E"+fileInfo.mFileNo + ".dat",
					workPath+"EDATA/"+"E"+fileInfo.mFileNo+".dat");

			PileData data = FlashAirUtils.getPileDataSHINNIHON(workPath+"SDATA/"+fileInfo.mFileNo+".csv");
			data.setmKouhou(fileInfo.mKouhouDisp);

			// 位置情報取得
			if(!mGpsLocations.getLocationInfo(mSekoDateTime)){
				data.setGPS_LATITUDE("");
				data.setGPS_LONGITUDE("");
				data.setGPS_SATELLITECNT(0);
				data.setGPS_DATE("");
			}else{
				data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
				data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
				data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
				data.setGPS_DATE(mGpsLocations.getLOADDATE());
			}

			return data;

		} catch (Exception e) {
			// Any failure, from copy, parse or GPS, leaves as a plain IOException that ends the
			// batch.
			throw new IOException();
		}
	}

    /**
     * Orders rows by file number as text, descending: "0010" comes before "0009", but unpadded
     * numbers compare by character, so "9" comes before "10".
     */
    class NameComparator implements Comparator<ListDetailItem> {
        public int compare( ListDetailItem o1, ListDetailItem o2 ) {
        	String str1 = o1.FILE_NO();
        	String str2 = o2.FILE_NO();

        	//文字列の降順に並び替える
            return str2.compareTo(str1);
        }
    }
    /**
     * 表示を行う
     */
    private void dispFileList()
    {
    	// Rebuilds rows from mFlashAirFileList with every row unchecked and unread, so earlier
    	// selections and detail reads are dropped; entries with a null pile number are left out,
    	// and a null mFlashAirFileList gives an empty list.
    	mDispFileList = new ArrayList<ListDetailItem>();

    	if (mFlashAirFileList != null) {
			for ( int i=0; i<mFlashAirFileList.size(); i++ ){
				ListDetailItem dataDetailItem = new ListDetailItem(mFlashAirFileList.get(i));

				if((dataDetailItem.PILE_NO()) != null){
					dataDetailItem.setChecked(false);
					dataDetailItem.setReadKbn(false);
					mDispFileList.add( dataDetailItem );
				}
			}
			Collections.sort(mDispFileList,new NameComparator());
    	}

    	mListView = (ListView)findViewById(R.id.FileListNISSYAViewMain);
        // A new adapter is needed because an ArrayAdapter keeps the list object it was built with;
        // since mDispFileList was replaced above, an old adapter would keep counting the old list.
        mListView.setAdapter(new ListViewAdapter(this));
		((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();

    }
    /**
     * 未読込のファイルの全情報を取得する。
     *
     */
    private void readDetailFile() {
        // Built by hand rather than with ProgressDialog.show so it can carry a Cancel button that
        // stops the read between rows.
        mProgressDlg = new ProgressDialog( this );
        mProgressDlg.setMessage(getText( R.string.message_downloading ));
        mProgressDlg.setCancelable(false);
        mProgressDlg.setIndeterminate(true);
        mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getText( R.string.dialog_btn_cancel ),
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface arg0, int arg1 )
                    {
                        mCancelFlg = true;
                    }
                } );

        mProgressDlg.show();
        // Cleared after show so a Cancel from an earlier read does not stop this one.
        mCancelFlg = false;
        mReadDetailThread = new Thread( new Runnable(){
            public void run() {
				// Rows already read are skipped; each unread row is replaced by a new item from
				// the card's detail, marked read. The new item starts unchecked, so rows read here
				// lose their check mark.
				for (int i = 0; i < mDispFileList.size(); i++){
					mStrMsg = getString( R.string.message_downloading );

					mStrMsg = mStrMsg + String.valueOf(i+1) + "/" + mDispFileList.size();
            	    mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE );

					Boolean blnCancel = mCancelFlg;

					if(blnCancel){
						break; // for文を抜ける
					}

			        if(!mDispFileList.get(i).getReadKbn()){
			        	ListDetailItem dataDetailItem = new ListDetailItem(FlashAirUtils.getDetailFileSHINNIHON(mDispFileList.get(i).getFlashAirFileInfo(),
			        			mPHOTOPLUS_DOWNLOAD_PATH));
			        	dataDetailItem.setReadKbn(true);
						mDispFileList.set( i, dataDetailItem);

			        }

				}
                // Posted after a cancel too, so the list redraws with whatever rows were read.
                mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_READDETAIL_FINISH );
            }
        } );
        mReadDetailThread.start();
    }
    /**
     * 未読込のファイルの全情報を取得する。
     *
     */
    private void readDetailFileUsb() {

        // Closes any dialog still up, such as one left by the folder scan.
        if(mProgressDlg != null && mProgressDlg.isShowing() == true){
            mProgressDlg.dismiss();
        }

        mProgressDlg = new ProgressDialog( this );
        mProgressDlg.setMessage(getText( R.string.message_downloading ));
        mProgressDlg.setCancelable(false);
        mProgressDlg.setIndeterminate(true);
        mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getText( R.string.dialog_btn_cancel ),
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface arg0, int arg1 )
                    {
                        mCancelFlg = true;
                    }
                } );

        mProgressDlg.show();
        mCancelFlg = false;
        mReadDetailThread = new Thread( new Runnable(){
            public void run() {
				for (int i = 0; i < mDispFileList.size(); i++){
					mStrMsg = getString( R.string.message_downloading );

					mStrMsg = mStrMsg + String.valueOf(i+1) + "/" + mDispFileList.size();
            	    mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE );

            	    FlashAirFileInfo info = mDispFileList.get(i).getFlashAirFileInfo();

					Boolean blnCancel = mCancelFlg;

					if(blnCancel){
						break; // for文を抜ける
					}

			        if(!mDispFileList.get(i).getReadKbn()){
			            // Copies the row's .csv into the download folder, then readFile fills date
			            // and depth into the same FlashAirFileInfo object; the row item is
			            // replaced and starts unchecked, as in readDetailFile.
			            File destFile=new File( mPHOTOPLUS_DOWNLOAD_PATH+info.mFileNo+".csv" );

			            try {
				        	// A copy that throws leaves the row unread.
				        	if(mPickedDir != null){
				        		// A file number with no DocumentList throws NullPointerException
				        		// here, which the catch turns into a skipped row.
				        		copyFile(findDocumentList(info.mFileNo).getSDATA().getUri(),destFile);
				        	}else{
				        		if(!mDirPath.equals("")){
									File srcFile = new File( mDirPath + SDATA_PATH +"/" + info.mFileNo + ".csv");
									FileAccess.copyFile(srcFile, destFile);
				        		}
				        	}
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
			            ListDetailItem dataDetailItem = new ListDetailItem(readFile(info,destFile));
			        	dataDetailItem.setReadKbn(true);
						mDispFileList.set( i, dataDetailItem);

			        }

				}
                mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_READDETAIL_FINISH );
            }
        } );
        mReadDetailThread.start();
    }


	/**
     * ファイルを読み込む。
     * @param info ファイル情報
     * @param file ファイル
     * @return FlashAirFileInfo ヘッダー情報
     */
    private FlashAirFileInfo readFile( FlashAirFileInfo info,File file ) {

        // Parses one SDATA .csv into info and returns the same object. Each line first loses two
        // comma-separated leading fields, e.g. "a, b,REST" becomes "REST"; a line without a comma
        // is kept whole.
        BufferedReader brReader = null;
        int lineCnt = 0;
        String strDate = "";
        // Starts at "00000", so a file with no depth lines stores "0".
        String strDepth = "00000";
        try {
            brReader = new BufferedReader( new FileReader( file ) );
            String line;
            int idx;
            while( (line = brReader.readLine()) != null) {
                idx = line.indexOf(",")+1;
                line = line.substring(idx).trim();
                idx = line.indexOf(",")+1;
                line = line.substring(idx);

            	// The first line gives the date: its first 14 characters with commas turned into
            	// spaces, e.g. "12345678,12345" becomes "12345678 12345". A shorter line throws
            	// and the read ends with no date set.
            	if(lineCnt == 0){
                	strDate = line.substring(0, 14);
                	strDate = strDate.replace(",", " ");
                	info.setDate(strDate);
            	}else{
                	// Each other line starts with a 5-digit depth, and the largest one is kept. A
                	// non-numeric field throws NumberFormatException, which ends the read.
                	if(Integer.parseInt(strDepth) < Integer.parseInt(line.substring(0, 5))){
                    	strDepth = line.substring(0, 5);
                	}
            	}
        	lineCnt++;
            }
            // Parsing drops leading zeros, e.g. "00350" is stored as "350"; an exception before
            // this point leaves the depth unset while a date already set stays.
            info.setDepth(String.valueOf(Integer.parseInt(strDepth)));
            brReader.close();

        } catch( FileNotFoundException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        } catch( RuntimeException e ) {
            e.printStackTrace();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return info;
    }

    /**
     * pilelist.xml を作成する
     * @throws Exception
     */
    private void savePileListXML() throws Exception {

        // Writes mPileDataList as PileDataList with one PileData element per record, children in a
        // fixed order, to pilelist.xml in the work path; any failure becomes a plain Exception
        // that stops the download thread.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            Document document = builder.newDocument();

            Element root = document.createElement("PileDataList");

            for (PileData data : mPileDataList) {
                Element dataPile = document.createElement("PileData");

                Element pileNo = document.createElement("PileNo");
                Text txtPileNo = document.createTextNode(data.getmPileNo());
                pileNo.appendChild(txtPileNo);

                Element depth = document.createElement("Depth");
                Text txtDepth = document.createTextNode(data.getmDepth());
                depth.appendChild(txtDepth);

                Element pressure = document.createElement("Pressure");
                Text txtPressure = document.createTextNode(data.getmPressure());
                pressure.appendChild(txtPressure);

                Element rotationCount = document.createElement("RotationCount");
                Text txtRotationCnt = document.createTextNode(data.getmRotationCount());
                rotationCount.appendChild(txtRotationCnt);

                Element totalFlow = document.createElement("TotalFlow");
                Text txtTotalFlow = document.createTextNode(data.getmTotalFlow());
                totalFlow.appendChild(txtTotalFlow);

                Element torque = document.createElement("Torque");
                Text txtTorque = document.createTextNode(data.getmTorque());
                torque.appendChild(txtTorque);

                Element sekoDate = document.createElement("SekoDate");
                Text txtSekoDate = document.createTextNode(data.getmSekoDate());
                sekoDate.appendChild(txtSekoDate);

                Element latitude = document.createElement("Latitude");
                Text txtLatitude = document.createTextNode(data.getGPS_LATITUDE());
                latitude.appendChild(txtLatitude);

                Element longitude = document.createElement("Longitude");
                Text txtLongitude = document.createTextNode(data.getGPS_LONGITUDE());
                longitude.appendChild(txtLongitude);

                Element datetime = document.createElement("Datetime");
                Text txtDatetime = document.createTextNode(data.getGPS_DATE());
                datetime.appendChild(txtDatetime);

                dataPile.appendChild(pileNo);
                dataPile.appendChild(depth);
                dataPile.appendChild(pressure);
                dataPile.appendChild(rotationCount);
                dataPile.appendChild(totalFlow);
                dataPile.appendChild(torque);
                dataPile.appendChild(sekoDate);
                dataPile.appendChild(latitude);
                dataPile.appendChild(longitude);
                dataPile.appendChild(datetime);

                root.appendChild(dataPile);
            }
            document.appendChild(root);

            // ファイルに出力
            TransformerFactory tfFactory = TransformerFactory.newInstance();
            Transformer transformer = tfFactory.newTransformer();
            transformer.setOutputProperty("indent", "yes");
            transformer.setOutputProperty("method", "xml");
            // The indent amount goes through a Xalan output property name; a transformer that
            // ignores it only changes the whitespace.
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "pilelist.xml")));
        } catch (Exception e) {
            throw new Exception();
        }
    }

    /**
     * 統合xmlリソースファイル(resdata.xml)を作成する
     * @param pKouban 工番
     * @param pFileNm 送信ファイル名
     * @param pResult 送信済の場合true
     * @throws Exception
     */
    private void saveResDataXML(String pKouban, String pFileNm, boolean pResult) throws Exception {

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            // Seed for the earliest-date search below; any record dated before it replaces it, and
            // it can only survive with an empty list.
            String date = "2999/01/01 00:00";
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            Document document = builder.newDocument();

            Element root = document.createElement("ResData");

            Element machineType = document.createElement("MachineType");
            // Fixed values, written as they are.
            Text txtMachineType = document.createTextNode("02");
            machineType.appendChild(txtMachineType);

            Element makerId = document.createElement("MakerId");
            Text txtMakerId = document.createTextNode("NS");
            makerId.appendChild(txtMakerId);

            // 最も古い施工日時を取得
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            // The loop keeps the earliest SekoDate among the records: with records dated d2 and
            // d1, where d1 is earlier, d1 is written. A date not in "yyyy/MM/dd HH:mm" form throws
            // and fails the whole write.
            Element sekoDate = document.createElement("SekoDate");
            for (PileData pileDate : mPileDataList) {
                if (format.parse(date).after(format.parse(pileDate.getmSekoDate()))) {
                    date = pileDate.getmSekoDate();
                }
            }
            Text txtSekoDate = document.createTextNode(date);
            sekoDate.appendChild(txtSekoDate);

            // Take date is the current time to the second.
            Date now = new Date();
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Element takeDate = document.createElement("TakeDate");
            Text txtTakeDate = document.createTextNode(format2.format(now));
            takeDate.appendChild(txtTakeDate);

            Element pileCount = document.createElement("PileCount");
            Text txtPileCount = document.createTextNode(String.valueOf(mPileDataList.size()));
            pileCount.appendChild(txtPileCount);

            Element kouban = document.createElement("Kouban");
            Text txtKouban = document.createTextNode(pKouban);
            kouban.appendChild(txtKouban);

            Element dataFile = document.createElement("DataFile");
            Text txtDataFile = document.createTextNode(pFileNm);
            dataFile.appendChild(txtDataFile);

            String result;
            if (pResult) {
                result = "1";
            } else {
                result = "0";
            }
            Element sendStatus = document.createElement("SendStatus");
            Text txtSendStatus = document.createTextNode(result);
            sendStatus.appendChild(txtSendStatus);

            Element kouhou = document.createElement("Kouhou");
            // Kouhou comes from the first record only, so mPileDataList must not be empty; the
            // download reaches here only with at least one checked row.
            Text txtKouhou = document.createTextNode(mPileDataList.get(0).getmKouhou());
            kouhou.appendChild(txtKouhou);

            Element unique_id = document.createElement("PhotoUniqueID");
            Text txtUnique_id = document.createTextNode(mPhoto_unique_id);
            unique_id.appendChild(txtUnique_id);

            Element userid = document.createElement("PhotoUserID");
            Text txtUserid = document.createTextNode(mPhoto_userid);
            userid.appendChild(txtUserid);

            Element projectnm = document.createElement("PhotoProjectNm");
            Text txtPhotoProjectNm = document.createTextNode(mPHOTO_PROJECTNM);
            projectnm.appendChild(txtPhotoProjectNm);

            Element projectaddress = document.createElement("PhotoProjectAddress");
            Text txtProjectAddress = document.createTextNode(mPHOTO_PROJECTADDRESS);
            projectaddress.appendChild(txtProjectAddress);

            Element projectno = document.createElement("PhotoProjectNo");
            Text txtPhotoProjectNo = document.createTextNode(mPHOTO_PROJECTNO);
            projectno.appendChild(txtPhotoProjectNo);

            // 位置情報
            Element latitude = document.createElement("Latitude");
            Element longitude = document.createElement("Longitude");
            Element satellitecnt = document.createElement("Satellitecnt");
            Element datetime = document.createElement("Datetime");
            // Same lookup time as each record, so the file and the records agree on position.
            if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
                // One empty Text node is appended to three elements; each appendChild moves it, so
                // it ends under Datetime, while Latitude and Longitude serialise as empty
                // elements, the same output as separate empty nodes.
                Text kara = document.createTextNode("");
                Text zero = document.createTextNode("0");
                latitude.appendChild(kara);
                longitude.appendChild(kara);
                satellitecnt.appendChild(zero);
                datetime.appendChild(kara);
            } else {
                Text txtLatitude = document.createTextNode(mGpsLocations.getGPS_LATITUDE());
                Text txtLongitude = document.createTextNode(mGpsLocations.getGPS_LONGITUDE());
                Text txtSatellitecnt = document.createTextNode(String.valueOf(mGpsLocations.getGPS_SATELLITECNT()));
                Text txtDatetime = document.createTextNode(mGpsLocations.getLOADDATE());
                latitude.appendChild(txtLatitude);
                longitude.appendChild(txtLongitude);
                satellitecnt.appendChild(txtSatellitecnt);
                datetime.appendChild(txtDatetime);
            }

            // The append order fixes the element order in the file, which differs from the
            // creation order above: Kouhou comes before Kouban.
            root.appendChild(machineType);
            root.appendChild(makerId);
            root.appendChild(sekoDate);
            root.appendChild(takeDate);
            root.appendChild(pileCount);
            root.appendChild(kouhou);
            root.appendChild(kouban);
            root.appendChild(dataFile);
            root.appendChild(sendStatus);
            root.appendChild(unique_id);
            root.appendChild(userid);
            root.appendChild(projectnm);
            root.appendChild(projectaddress);
            root.appendChild(projectno);
            root.appendChild(latitude);
            root.appendChild(longitude);
            root.appendChild(satellitecnt);
            root.appendChild(datetime);
            document.appendChild(root);

            // ファイルに出力
            TransformerFactory tfFactory = TransformerFactory.newInstance();
            Transformer transformer = tfFactory.newTransformer();
            transformer.setOutputProperty("indent", "yes");
            transformer.setOutputProperty("method", "xml");
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "resdata.xml")));
        } catch (Exception e) {
            throw new Exception();
        }
    }

    private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {
    	public ListViewAdapter(Context pContext) {
            // Built on the list object mDispFileList holds at construction, which sets the row
            // count; getView reads the field, so the two must be the same list, as dispFileList
            // ensures by building a new adapter each time.
            super(pContext, R.layout.file_list_nissya_dtl, R.id.FileListNISSYADtlFileNo, mDispFileList );
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if(convertView == null){
                // A new row is inflated only when none is recycled; every field is set below, so a
                // recycled row shows the current item.
                convertView = super.getView(position, convertView, parent);
            }

            ListDetailItem dataFlashAir = mDispFileList.get(position);

            //それぞれのViewで必要な値を設定しtagにしまっておく
            String strTagSting = dataFlashAir.TAGSTRING();
            convertView.setTag( strTagSting );

            CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.FileListNISSYADtlCheck);


            TextView tvFileNo = (TextView)convertView.findViewById(R.id.FileListNISSYADtlFileNo);

            TextView tvPointNo = (TextView)convertView.findViewById(R.id.FileListNISSYADtlPointNo);

            TextView tvKouhou = (TextView)convertView.findViewById(R.id.FileListNISSYADtlKouhou);

            TextView tvDate = (TextView)convertView.findViewById(R.id.FileListNISSYADtlUpdateDate);

            TextView tvDepth = (TextView)convertView.findViewById(R.id.FileListNISSYADtlDepth);

            ckOutput.setVisibility(CheckedTextView.VISIBLE);
            ckOutput.setEnabled(true);
            ckOutput.setChecked(dataFlashAir.isChecked());
            // The position is kept in the tag so the click handler finds its row after the view is
            // reused.
            ckOutput.setTag(position);
            ckOutput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	int position = Integer.parseInt(v.getTag().toString());
                	CheckedTextView chk = (CheckedTextView)v;
                	ListDetailItem ldi = mDispFileList.get(position);
                	// Toggles the item first, then mirrors it on the view, so the item stays the
                	// source of truth for downloads and deletes.
                	ldi.setChecked(!ldi.isChecked());
                	chk.setChecked(ldi.isChecked());
                }
            });

            tvFileNo.setText(dataFlashAir.FILE_NO());

            tvPointNo.setText(dataFlashAir.PILE_NO());

            tvKouhou.setText(dataFlashAir.KOUHOU());

            tvDate.setText(dataFlashAir.DATE());

            tvDepth.setText(dataFlashAir.DEPTH());

            return convertView;
        }
    }

	/**
	 * One list row: a FlashAirFileInfo plus the check mark and whether a detail read has filled
	 * it. Getters read the info object live, so readFile's changes to that object show up.
	 */
	class ListDetailItem
	{
		public ListDetailItem(FlashAirFileInfo pData)
		{
			mDataFlashAirFileInfo = pData;
		}
		//選択項目を取得・設定処理（ここのプロパティでチェックボックス状態を保持させる）
		protected boolean isChecked()
		{
			return _isChecked;
		}
		//選択項目を取得・設定処理（ここのプロパティでチェックボックス状態を保持させる）
		protected void  setChecked(boolean pIsChecked)
		{
			_isChecked = pIsChecked;
		}
		protected FlashAirFileInfo getFlashAirFileInfo()
		{
			return mDataFlashAirFileInfo;
		}
		//フィールドを取得・設定処理（自分で作成）
		public String FILE_NO()
		{
			return mDataFlashAirFileInfo.mFileNo;
		}
		public String PILE_NO()
		{
			return mDataFlashAirFileInfo.mPileNo;
		}
		public String DATE()
		{
			return mDataFlashAirFileInfo.mDate;
		}
		public String KOUHOU()
		{
			return mDataFlashAirFileInfo.mKouhouDisp;
		}
		public String DEPTH()
		{
			return mDataFlashAirFileInfo.mDepth;
		}

		public boolean getReadKbn()
		{
			return mReadKbn;
		}
		public void setReadKbn(boolean pReadKbn)
		{
			mReadKbn = pReadKbn;
		}

		public boolean ISDIRECTORY()
		{
			return mDataFlashAirFileInfo.isDirectory();
		}
		//フィールドを取得・設定処理（自分で作成）
		public String TAGSTRING()
		{
			// Joins pile number, file number, depth and date with no separator; used only as the
			// row view's tag.
			return mDataFlashAirFileInfo.mPileNo + mDataFlashAirFileInfo.mFileNo + mDataFlashAirFileInfo.mDepth+ mDataFlashAirFileInfo.mDate;
		}
		//フィールド変数（自分で作成）
		private FlashAirFileInfo mDataFlashAirFileInfo;
		private boolean _isChecked = false;
		private boolean mReadKbn = false;
	}

	/**
	 * One date in the selection dialog with its check mark.
	 */
	class DialogListDetailItem
	{
		public DialogListDetailItem(String pStrDate)
		{
			date = pStrDate;
		}
		//選択項目を取得・設定処理（ここのプロパティでチェックボックス状態を保持させる）
		protected boolean isChecked()
		{
			return _isChecked;
		}
		//選択項目を取得・設定処理（ここのプロパティでチェックボックス状態を保持させる）
		protected void  setChecked(boolean pIsChecked)
		{
			_isChecked = pIsChecked;
		}

		//フィールドを取得・設定処理（自分で作成）
		public String DATE()
		{
			return date;
		}

		//フィールドを取得・設定処理（自分で作成）
		public String TAGSTRING()
		{
			return "" + date;
		}
		private boolean _isChecked = false;
		//フィールド変数（自分で作成）
		private String date;
	}

    /**
     * 進捗情報を扱うHandler
     */
    protected Handler mSuperProgressbarHandler = new Handler()
    {
        // Created with the default constructor while the activity is built, so it runs on that
        // thread's looper, and worker threads use it to move every UI change onto the UI thread.
        public void handleMessage( Message msg )
        {
            switch ( msg.what )
            {

                // リストデータ取得完了
                case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
                    // The list is rebuilt only when the dialog was still up.
                    if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                        mProgressDlg.dismiss();
            			// 表示更新
        				dispFileList();
                    }
                    break;

                // ダウンロード・送信完了
                case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
                    if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                        mProgressDlg.dismiss();
    					String dialogMsg;
            			// 送信処理に成功(transfer完了)
            			if(mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK || mUploadStatus == FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK){
                			dialogMsg = getText(R.string.message_upload_finish).toString();
                			Intent intent = new Intent();
                			intent.putExtra("DELETE_MODE",false);
                			setResult( RESULT_OK, intent );
                		}else{
                			dialogMsg = getText(R.string.message_upload_finish_error).toString();
                		}
    					// アップロード完了ダイアログ
    					MessageDialog.showInformationDialog(FileListSHINNIHONActivity.this,
    							getText(R.string.common_alert_title_information),
    		    				dialogMsg,
    		    	            new DialogInterface.OnClickListener() {
    		    	                @Override
    		    					public void onClick(DialogInterface dialog, int which) {
    		    	                	finish();
    		    	            }
    						});
                    }
                    break;

                // ダウンロード・送信エラー
                case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:
                    if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                       mProgressDlg.dismiss();

                       // エラーダイアログ
       					showErrorDialog();
                   }
                    break;

                // WIFI接続
                case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
                    if(mProgressDlg != null){
                        mProgressDlg.isShowing();
                    }
					// Opens Wi-Fi selection with KIDO_KBN 1; the isShowing call above leaves the
					// dialog up, and onActivityResult dismisses it on return.
					wifiConnectDisp(1);
                    break;

                // 詳細データ読込終了
                case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
                    // Only redraws after closing the dialog; the read replaced rows in place in
                    // mDispFileList.
                    if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                    	mProgressDlg.dismiss();
                    }
                    ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
                    break;

                // メッセージを表示させる（処理中）
                case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
                    if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                        mProgressDlg.setMessage(mStrMsg);
                    }
                    break;

                // データ読み取り完了
                case HANDLER_MESSAGE_TYPE_READ_FINISH:
                    if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                        mProgressDlg.dismiss();
                    }
    	    		// After a successful USB scan the buttons are enabled and the list rebuilt
    	    		// from mFlashAirFileList.
    	    		findViewById( R.id.FileListNISSYABtnDownLoad ).setEnabled( true );
            		findViewById( R.id.FileListNISSYABtnDetailLoad ).setEnabled( true );
            		findViewById( R.id.FileListNISSYABtnSelectAll ).setEnabled( true );
            		findViewById( R.id.FileListNISSYABtnReleaseAll ).setEnabled( true );
            		findViewById( R.id.FileListNISSYABtnSelectDate ).setEnabled( true );

					// 表示更新
					dispFileList();
                    break;

                // USBデータ読み取りエラー
                case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND:
                    if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                        mProgressDlg.dismiss();
                    }
    	    		findViewById( R.id.FileListNISSYABtnDownLoad ).setEnabled( false );
            		findViewById( R.id.FileListNISSYABtnDetailLoad ).setEnabled( false );
            		findViewById( R.id.FileListNISSYABtnSelectAll ).setEnabled( false );
            		findViewById( R.id.FileListNISSYABtnReleaseAll ).setEnabled( false );
            		findViewById( R.id.FileListNISSYABtnSelectDate ).setEnabled( false );
					Toast.makeText( FileListSHINNIHONActivity.this , getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT ).show();
					// 表示更新
					dispFileList();
                    break;
                // ファイル削除完了
                case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
                    if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                        mProgressDlg.dismiss();

                        String errMsg  = "";

    					// The text depends on the connection kind; closing the dialog returns
    					// RESULT_OK with DELETE_MODE true.
    					if(mConnectKbn == 1){
    						errMsg = getText( R.string.message_delete_finish_usb ).toString();
    					}else if(mConnectKbn == 2){
    						errMsg = getText( R.string.message_delete_finish_flashair ).toString();
    					}

    					// 削除完了ダイアログ
    					MessageDialog.showInformationDialog(FileListSHINNIHONActivity.this,
    							getText(R.string.common_alert_title_information),
    		    				errMsg,
    		    	            new DialogInterface.OnClickListener() {
    		    	                @Override
    		    					public void onClick(DialogInterface dialog, int which) {
			    	                	Intent intent = new Intent();
			    	                	intent.putExtra("DELETE_MODE",true);
			    	                	setResult( RESULT_OK, intent );
    		    	                	finish();
    		    	            }
    						});
                    }
                    break;

                case HANDLER_MESSAGE_TYPE_DELETE_ERROR:
                    if(mProgressDlg != null && mProgressDlg.isShowing() == true){
                    	mProgressDlg.dismiss();
                        // Uses the card delete error text for every connection kind, and closing
                        // it also returns RESULT_OK with DELETE_MODE true.
                        String errMsg = getText( R.string.message_flashair_delete_error ).toString();
    					// エラーメッセージ
    					MessageDialog.showInformationDialog(FileListSHINNIHONActivity.this,
    							getText(R.string.common_alert_title_information),
    		    				errMsg,
    		    	            new DialogInterface.OnClickListener() {
    		    	                @Override
    		    					public void onClick(DialogInterface dialog, int which) {
			    	                	Intent intent = new Intent();
			    	                	intent.putExtra("DELETE_MODE",true);
			    	                	setResult( RESULT_OK, intent );
    		    	                	finish();
    		    	            }
    						});
                    }
                    break;

                default:
                    break;
            }
        }
    };


	private class DialogListViewAdapter extends ArrayAdapter<DialogListDetailItem> {
    	public DialogListViewAdapter(Context pContext) {
            // Same pattern as ListViewAdapter, over mDialogList.
            super(pContext, R.layout.dialog_list_dtl, R.id.DialogListDtlDateTime, mDialogList );
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if(convertView == null){
                convertView = super.getView(position, convertView, parent);
            }

            DialogListDetailItem dataFlashAir = mDialogList.get(position);

            //それぞれのViewで必要な値を設定しtagにしまっておく
            String strTagSting = dataFlashAir.TAGSTRING();
            convertView.setTag( strTagSting );

            CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.DialogListDtlCheck);

            TextView tvDate = (TextView)convertView.findViewById(R.id.DialogListDtlDateTime);

            ckOutput.setVisibility(CheckedTextView.VISIBLE);
            ckOutput.setEnabled(true);
            ckOutput.setChecked(dataFlashAir.isChecked());
            ckOutput.setTag(position);
            ckOutput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	int position = Integer.parseInt(v.getTag().toString());
                	CheckedTextView chk = (CheckedTextView)v;
                	DialogListDetailItem ldi = mDialogList.get(position);
                	ldi.setChecked(!ldi.isChecked());
                	chk.setChecked(ldi.isChecked());
                }
            });

            tvDate.setText(dataFlashAir.DATE());

            return convertView;
        }
    }

    /**
     * Required by the base class; nothing is refreshed here.
     */
    @Override
    protected void dispDataRefresh() {

    }

    public void FolderDlgDisp(){
    	// フォルダ選択・・・FD
		if(Build.VERSION_CODES.LOLLIPOP > android.os.Build.VERSION.SDK_INT){

	        // Below API 21 an in-app folder dialog starts at the external storage root and answers
	        // through onClickFolderSelect.
	        if(mProgressDlg != null && mProgressDlg.isShowing() == true){
	            mProgressDlg.dismiss();
	        }

			FolderSelectDialog dialog = new FolderSelectDialog(this);
			dialog.setOnFolderSelectDialogListener(this);
	        String strPath = Environment.getExternalStorageDirectory().getPath();
			dialog.show(strPath);
		}
		// フォルダ選択・・・API21以降
		else if(Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT){
			// From API 21 the system tree picker is used and its Uri arrives in onActivityResult
			// under OPEN_DOCUMENT_TREE_REQUEST.
			Intent intentUsb = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intentUsb, OPEN_DOCUMENT_TREE_REQUEST);
		}
    }

	@Override
	public void onClickFolderSelect(final File file) {
		// Lists are cleared first; a null file means the dialog was cancelled.
		mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		mDispFileList = new ArrayList<ListDetailItem>();
		if(file != null){

			// true　OK
			mDirPath = "";

			// Dialog for the scan; READ_FINISH or READ_FILE_NOTFOUND dismisses it.
			mProgressDlg = ProgressDialog.show( this, "", getText( R.string.message_reading ), true, false );
	        mProgressDlg.setCancelable(false);
	        // USB情報を読み込む
			mReadThread = new Thread( new Runnable(){
	            public void run() {
	            	// e.g. a picked "/x" needs "/x/Genba/INDEX.dat" and the folders
	            	// "/x/Genba/SDATA" and "/x/Genba/EDATA"; if any is missing, READ_FILE_NOTFOUND
	            	// is posted and mDirPath stays empty.
	            	File index = new File(file.getAbsolutePath() + "/" + Genba_FILE + "/" + INDEX_FILE);
	            	File sdata = new File(file.getAbsolutePath() + "/" + Genba_FILE + SDATA_PATH);
	            	File edata = new File(file.getAbsolutePath() + "/" + Genba_FILE + EDATA_PATH);
	            	if(index.exists() && sdata.exists() && edata.exists()){
	            		// INDEXファイルをコピー
	            		File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH+INDEX_FILE);
	                    // A failed copy is only logged and the scan goes on with whatever is at
	                    // destFile.
	                    try {
							FileAccess.copyFile(index, destFile);
						} catch (Exception e) {
							e.printStackTrace();
						}
	                	// 操作ファイル パス保存
	                    mDirPath = file.getAbsolutePath() + "/" + Genba_FILE;
	                    // sdataを読み込む
	                    mSDATANameList = new ArrayList<String>();
	                    // Only the names are kept; the file-path branches build full paths from
	                    // mDirPath and the file number.
	                    for (File item : sdata.listFiles()) {
	                    	mSDATANameList.add(item.getName().replace(".csv", ""));
						}
	                    // INDEX取得
	                    getUsbIndex(destFile);
	            	}else{
	                    // 不正フォルダを返す　もしくは　通信不良時の処理
	                    mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND );
	            	}
	            }
	        } );
			mReadThread.start();
		}else{
			findViewById( R.id.FileListNISSYABtnDownLoad ).setEnabled( false );
    		findViewById( R.id.FileListNISSYABtnDetailLoad ).setEnabled( false );
    		findViewById( R.id.FileListNISSYABtnSelectAll ).setEnabled( false );
    		findViewById( R.id.FileListNISSYABtnReleaseAll ).setEnabled( false );
    		findViewById( R.id.FileListNISSYABtnSelectDate ).setEnabled( false );
			Toast.makeText( this , getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT ).show();
			dispFileList();
		}

	}
	/**
	 * Reads the copied index line by line into FlashAirFileInfo entries and appends those whose
	 * file number has an SDATA .csv; callers empty mFlashAirFileList first. READ_FINISH is posted
	 * even after an error, so the list shows the lines read before it.
	 */
	private void getUsbIndex(File pIndexFile) {

		BufferedReader brReader = null;
    	try {
    		String line;
    		brReader = new BufferedReader( new FileReader( pIndexFile ) );
			while( (line = brReader.readLine()) != null) {
				FlashAirFileInfo info = new FlashAirFileInfo(line,"5");
				if(mSDATANameList.contains(info.mFileNo)){
					mFlashAirFileList.add(info);
				}
			}
			brReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileAccess.closeQuietly(brReader);
		}
        // 成功
		mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_READ_FINISH );
	}

    /**
     * ファイルコピー
     * @param sourceUri コピー元ファイル
     * @param pDestFile コピー先ファイル
     */
    private void copyFile(Uri sourceUri,File pDestFile){

		InputStream is = null;
		OutputStream os = null;
        try {
            is = getContentResolver().openInputStream(sourceUri);
            os = new FileOutputStream(pDestFile);
            byte[] buffer = new byte[1024];
            int length = is.read(buffer);
            while (length > 0) {
                os.write(buffer, 0, length);
                length = is.read(buffer);
            }
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Exceptionのスタックトレースを出力
                    e.printStackTrace();
                }
            }
            // Closes the output stream again on every path, including when the copy failed midway.
            FileAccess.closeQuietly(os);
        }
    }

	/**
	 * Returns the mDocumentList entry whose SDATA file is "<no>.csv", or null if there is none.
	 */
	private DocumentList findDocumentList(String pFileNo){
		// Linear search; the first entry whose SDATA name is "<no>.csv" wins.
		for (DocumentList dList : mDocumentList) {
			if(dList.getSDATA().getName().equals(pFileNo + ".csv")){
				return dList;
			}
		}
		return null;
	}

	/**
	 * Pairs an SDATA document with its EDATA document, which stays null until the EDATA scan finds
	 * a match.
	 */
	class DocumentList {
		public DocumentList(DocumentFile pDocumentFile)
		{
			mSDATAFile = pDocumentFile;
			mEDATAFile = null;
			mReadKbn = false;
		}
		public void setSDATA(DocumentFile pSDATA){
			mSDATAFile = pSDATA;
		}
		public DocumentFile getSDATA(){
			return mSDATAFile;
		}
		public void setEDATA(DocumentFile pEDATA){
			mEDATAFile = pEDATA;
		}
		public DocumentFile getEDATA(){
			return mEDATAFile;
		}
		public void setReadKbn(boolean pReadKbn){
			mReadKbn = pReadKbn;
		}
		public boolean getReadKbn(){
			return mReadKbn;
		}

		private DocumentFile mSDATAFile;
		private DocumentFile mEDATAFile;
		private boolean mReadKbn;
	}

	private void checkSetting(){

		// -1 stands for a missing setting and matches neither dialog case.
		int wifiSleep = -1;

		try {
			// 設定値取得
			wifiSleep = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// 設定ファイル取得
		SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		// カウントを取得
		int stCount = vPreferences.getInt(PREFERENCES_KEY, 0);
		// 判定
		if(stCount != 0) {
			// 0以外→一桁減らして保存
			SharedPreferences.Editor editor = vPreferences.edit();
			// A non-zero count is lowered by one and nothing is shown.
			stCount = stCount -1;
			editor.putInt(PREFERENCES_KEY, stCount);
			editor.commit();
		} else {
        		// At zero the dialog appears only for the default and never-while-plugged sleep
        		// policies. Its first listener opens Wi-Fi IP settings and its second does
        		// nothing, both leaving the count at 0 so the dialog returns on the next call; the
        		// third resets the count to START_COUNT.
        		switch(wifiSleep){
        		// スリープ：デフォルト
        		case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
    				MessageDialog.showConfirmAfterDialog(this,
    		    			getString(R.string.message_setting_title),
    		    			getString(R.string.message_setting), new DialogInterface.OnClickListener() {

    		    				@Override
    		    				public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
    		    				}
    		    		}, new DialogInterface.OnClickListener() {

    		    			@Override
    		    			public void onClick(DialogInterface dialog, int which) {
    		    			}
    		    	}, new DialogInterface.OnClickListener() {

    		    			// 表示カウントを再設定
    		    			@Override
    		    			public void onClick(DialogInterface dialog, int which) {
			    				SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
			    				SharedPreferences.Editor editor = vPreferences.edit();
			    				editor.putInt(PREFERENCES_KEY, START_COUNT);
			    				editor.commit();
    		    			}
    		    	});
        			break;
        			// スリープ：電源接続中はしない
        		case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
    				MessageDialog.showConfirmAfterDialog(this,
							getString(R.string.message_setting_title),
    		    			getString(R.string.message_setting), new DialogInterface.OnClickListener() {

    		    				@Override
    		    				public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
    		    				}
    		    		}, new DialogInterface.OnClickListener() {

    		    			@Override
    		    			public void onClick(DialogInterface dialog, int which) {
    		    			}
    		    	}, new DialogInterface.OnClickListener() {

    		    			// 表示カウントを再設定
    		    			@Override
    		    			public void onClick(DialogInterface dialog, int which) {
			    				SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
			    				SharedPreferences.Editor editor = vPreferences.edit();
			    				editor.putInt(PREFERENCES_KEY, START_COUNT);
			    				editor.commit();
    		    			}
    		    	});
        			break;
        			default:
        				break;
        	}
		}
	}

	/**
	 * Descending by SDATA name; lookups go through findDocumentList by name, so this order affects
	 * only iteration, not pairing.
	 */
	class DocumentListComparator implements Comparator<DocumentList>{

	    // ソートを行うメソッド
	    public int compare(DocumentList o1, DocumentList o2)
	    {
	    	String str1 = o1.getSDATA().getName();
	    	String str2 = o2.getSDATA().getName();

	    	//文字列の降順に並び替える
	        return str2.compareTo(str1);
	    }
	}

    // APIレベルが「21」以上の場合・・・Wi-Fiのネットが途切れないようにする処理
    @SuppressLint("NewApi")
    class MyCallback extends ConnectivityManager.NetworkCallback {

        /**
         * Binds the whole process to the Wi-Fi network as it becomes available; a successful bind
         * clears mFlag, which releases the wait in getFileList.
         */
        @SuppressLint("NewApi")
		@Override
        public void onAvailable(Network network) {

            super.onAvailable(network);

            boolean setNetwork = ConnectivityManager.setProcessDefaultNetwork(network);

            if (setNetwork) {
                mFlag = false;
            }
            // After setMobileNetwork, any later network event finishes the screen.
            if(mFinishFlg){
            	finish();
            }
        }
        @SuppressLint("NewApi")
		@Override
        public void onLost(Network network) {

            super.onLost(network);

            // wi-fi接続切断時の処理
            if(mFinishFlg){
            	finish();
            }
        }
    }

    // 画面を閉じて終了状態を保持する
    @SuppressLint("NewApi")
	public void setMobileNetwork(){

    	// Changes no network setting: it finishes the screen and sets mFinishFlg so MyCallback
    	// finishes again on its next event.
    	finish();
    	// 状態を保持
    	mFinishFlg = true;
    }

	// APIレベルが「21」以上の場合・・・Wi-Fiのネットが途切れないようにする処理
    @SuppressLint("NewApi")
	public void resetDefaultNetwork(){

    	// On API 21 and up, unbinds the process from any network and unregisters mCallback;
    	// unregistering a callback that is not registered throws IllegalArgumentException, which
    	// is logged. mCallback itself is kept for the next registration.
    	if(Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT){
	        if(ConnectivityManager.getProcessDefaultNetwork() != null){
	        	ConnectivityManager.setProcessDefaultNetwork(null);
	        }
	    	if(mCallback != null){
	    		// まず、コールバックを解除
				try {
			    	ConnectivityManager connectManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			    	connectManager.unregisterNetworkCallback(mCallback);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
	    	}
    	}
    }

    /**
     * ファイルを削除するスレッドを実行する
     */
	private void deleteFileThread()
	{
        // Deletes the files of checked rows on a worker. The first failure ends the loop and
        // reports DELETE_ERROR; files deleted before it stay deleted.
        mProgressDlg = ProgressDialog.show( this, "", getText( R.string.message_deleting ), true, false );
        mProgressDlg.setCancelable(false);

        mDeleteThread = new Thread( new Runnable(){
            public void run() {

            	boolean bResult = false;

            	try
                {
        			for (int i = 0; i < mDispFileList.size(); i++){

        				ListDetailItem ldi = mDispFileList.get(i);

        				if(ldi.isChecked()){
        					if(mConnectKbn == 1){
        						// USB picks the DocumentFile or file-path branch by mPickedDir, as
        						// the download does.
        						if(mPickedDir != null){
        							deleteFileUsbDocument(findDocumentList(ldi.getFlashAirFileInfo().mFileNo));
        						}else{
        							deleteFileUsb(ldi.getFlashAirFileInfo());
        						}

        					}else if(mConnectKbn == 2){
        						deleteFileFlashAir(ldi.getFlashAirFileInfo());
        					}
        				}
        			}

            		// After the loop Wi-Fi is switched off and mobile data awaited for up to about
            		// 10 seconds, as before an upload; this runs for USB deletes too.
            		resetDefaultNetwork();
                	((WifiManager)getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
    		        // モバイルネットが接続されているかどうかを判定する
    		        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    		        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

    		        long start = System.currentTimeMillis();
    		        // wifi切断が終わるのを待つ
    		        while (mobile != null && !mobile.isConnected()) {
    		            mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		            long end = System.currentTimeMillis();
    		            if( end-start > 10000 ){
    		            	break;
    		            }
    				}
        			bResult = true;
                }catch( Exception e ) {
                	e.printStackTrace();
                	bResult = false;
                }finally{
            		if(bResult){
            			mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_DELETE_FINISH );
            		}else{
            			mSuperProgressbarHandler.sendEmptyMessage( HANDLER_MESSAGE_TYPE_DELETE_ERROR );
            		}
            	}
            }
        } );
        mDeleteThread.start();
    }
	/**
	 * FlashAirからファイル削除
	 * @throws IOException
	 */
    private void deleteFileFlashAir(FlashAirFileInfo pfileInfo) throws IOException {

		// e.g. file number "0012" deletes "0012.csv" from /Genba/SDATA and then "E0012.dat" from
		// /Genba/EDATA; if the first fails the second is not tried.
		if(!FlashAirUtils.deleteFile("/" + Genba_FILE + SDATA_PATH, pfileInfo.mFileNo + ".csv" )){
			throw new IOException();
		}
		if(!FlashAirUtils.deleteFile("/" + Genba_FILE + EDATA_PATH, "E" + pfileInfo.mFileNo + ".dat" )){
			throw new IOException();
		}
    }
	/**
	 * USB(DocumentFile)からファイル削除
	 * @throws IOException
	 */
    private void deleteFileUsbDocument(DocumentList dList) throws IOException {
		// Only an exception, such as from a null entry or a missing EDATA document, is turned into
		// IOException.
		try{
            dList.getSDATA().delete();
            dList.getEDATA().delete();
		}catch (Exception e) {
			throw new IOException();
		}
	}
	/**
	 * USBからファイル削除
	 * @throws IOException
	 */
    private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException {

        try
        {
            // .csvの削除
            File delFile = new File( mDirPath + SDATA_PATH +"/" + pfileInfo.mFileNo + ".csv" );
            // Files that do not exist are skipped, so a pair already half deleted can be deleted
            // again without error.
            if ( delFile.exists() == true )
            {
            	FileAccess.deleteFile( delFile );
            }

            // .datの削除
            File delFile2 = new File( mDirPath + EDATA_PATH +"/" + "E"+pfileInfo.mFileNo + ".dat" );
            if ( delFile2.exists() == true )
            {
            	FileAccess.deleteFile( delFile2 );
            }

        } catch ( Exception e ) {
			throw new IOException();
        }
    }
}
