/*
 * Lists measurement records from a USB folder or, in Wi-Fi mode, through FlashAirUtils, and lets
 * the user tick rows. For the ticked rows it then either downloads each SDATA csv and EDATA dat
 * pair into a work folder, writes pilelist.xml and resdata.xml, zips and uploads them, or deletes
 * the pairs from the source. Background threads do the I/O and report by message code to
 * mSuperProgressbarHandler, which runs on the UI thread, dismisses mProgressDlg and redraws the
 * list. The threads and the UI share mFlashAirFileList (entries parsed from INDEX.dat),
 * mDispFileList (rows with their tick and read flags) and, for a picked document tree,
 * mDocumentList. The connect mode and every folder path come from intent extras read in
 * initialize_begin, so they must be set before any list, download or delete thread starts.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.View.OnClickListener;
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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.dradelor.gweb.apps.base.GWebBaseActivity;
import jp.co.dradelor.gweb.common.crypt.ComputeHash;
import jp.co.dradelor.gweb.common.flashair.FlashAirFileInfo;
import jp.co.dradelor.gweb.common.flashair.FlashAirUtils;
import jp.co.dradelor.gweb.common.flashair.FlashAirUtils.UploadStatus;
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

/**
 * ファイル一覧画面<br>
 */
public class FileListNISSYAActivity extends GWebBaseActivity implements FolderSelectDialog.OnFolderSelectDialogListener{

	/**
	 * Index file name, looked up in the source root and copied into the DOWNLOAD folder and later
	 * into the zipped file folder. Each of its lines becomes one FlashAirFileInfo.
	 */
	private static final String INDEX_FILE = "INDEX.dat";
	/**
	 * Folder of "<fileNo>.csv" files; its EDATA partner holds "E<fileNo>.dat". Both are used as
	 * the remote directory for FlashAirUtils and appended to mDirPath for a plain USB folder, e.g.
	 * file number "0012" maps to SDATA/0012.csv and EDATA/E0012.dat.
	 */
	public static final String SDATA_PATH = "/SDATA";
	private static final String EDATA_PATH = "/EDATA";
	
	/**
	 * Request code for the ACTION_OPEN_DOCUMENT_TREE picker started by FolderDlgDisp on API 21+,
	 * matched in onActivityResult.
	 */
	public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;
	
	//Preference定義
    private static final String PREFERENCES_NAME = "showDialog";
    /**
     * checkSetting stores this count when the user picks the dialog's third button, and each later
     * start decrements it until 0. Storing 10 therefore skips the Wi-Fi sleep prompt on the next
     * 10 starts (10 down to 1) and allows it again once 0 is read.
     */
    public static final int START_COUNT = 10;
    private static final String PREFERENCES_KEY = "startCount";
	
	
	 // ホームページのアドレス
	private static final String DRADELOR_HOMEPAGE = "http://www.company.example/";
    
	/**
	 * スレッド制御定義
	 */
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH                  = 0;
	/**
	 * Message codes that worker threads send to mSuperProgressbarHandler; its switch matches on
	 * them, so each value must stay distinct.
	 */
	protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH               = 1;
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH              = 2;
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR               = 3;
	protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI                 = 6;
	protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH            = 7;
	protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE               = 8;
	protected final int HANDLER_MESSAGE_TYPE_READ_FINISH                  = 9;
	protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND           = 10;
	protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH               = 11;
	protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR                = 12;
	/**
	 * Request code for WifiSelectActivity; onActivityResult reads the result and rechecks Wi-Fi
	 * before listing.
	 */
	private static final int REQUEST_ID_WIFICONNECT = 20;

	
	/**
	 * Entries parsed from INDEX.dat. A null result from FlashAirUtils.getIndexFile is how
	 * getFileList detects a failed listing.
	 */
	private List<FlashAirFileInfo> mFlashAirFileList;
	/**
	 * Rows shown in the list, rebuilt by dispFileList and sorted by file number. The tick flag on
	 * each row decides what download and delete process, and the read flag marks rows whose detail
	 * has already been loaded.
	 */
	private List<ListDetailItem> mDispFileList;
	private List<DialogListDetailItem> mDialogList;
	/**
	 * One PileData per downloaded row, in row order. It is the input to both savePileListXML and
	 * saveResDataXML.
	 */
	private List<PileData> mPileDataList;
	private ProgressDialog mProgressDlg;
	/**
	 * Time in milliseconds taken when a download starts. Every row and resdata.xml ask
	 * mGpsLocations for a fix at this same instant.
	 */
	private long mSekoDateTime;
	private Thread mListGetThread;
	private Thread mReadDetailThread;
	private Thread mwifiConnectThread;
	private Thread mReadThread;
	private Thread mDeleteThread;
	private ListView mListView;
	private MyCallback mCallback;
	/**
	 * Root of the folder chosen in FolderSelectDialog; an empty string means no such folder, and
	 * the USB download and detail paths then skip the file-based copy.
	 */
	private String mDirPath = "";
	/**
	 * 1 for the "USB" extra, 2 for "FlashAir"; any other value leaves it 0, and initialize_end
	 * then takes the Wi-Fi branch because it only tests for 1.
	 */
	private int mConnectKbn;
	/**
	 * Tree URI returned by the document picker; the read thread lists its children.
	 */
	private Uri mTreeUri;

	
	/**
	 * Work folder from the "work_path" extra. Derived paths append "DOWNLOAD/", "file/" and zip
	 * names straight onto it, so the extra must end with a separator.
	 */
	private String mPHOTOPLUS_WORK_PATH = "";
	/**
	 * Destination root for kept copies; each download adds a subfolder named by its timestamp file
	 * name.
	 */
	private String mPHOTOPLUS_DATA_PATH = "";
	private String mPHOTOPLUS_WORK_FILE_PATH = "";
	private String mPHOTOPLUS_DOWNLOAD_PATH = "";
	
	
	/**
	 * Stage reached by the download thread, set in the order DOWNLOADING, ANALYSIS, UPLOAD_PREP,
	 * UPLOADING and then a result. On failure, showErrorDialog chooses its text from the stage
	 * that was current.
	 */
	private FlashAirUtils.UploadStatus mUploadStatus;

	//メニュー
	private final int MENU_BACK = Menu.FIRST + 1;
	/**
	 * Menu item ids. Each item except MENU_DELETE performs the matching button's click, so menu
	 * and buttons share one code path.
	 */
	private final int MENU_DOWNLOAD = Menu.FIRST + 2;
	private final int MENU_READDETAIL = Menu.FIRST + 3;
	private final int MENU_SELECTALL = Menu.FIRST + 4;
	private final int MENU_AllRELEASEALL = Menu.FIRST + 5;
	private final int MENU_DATESELECT = Menu.FIRST + 6;
	private final int MENU_CONNECT = Menu.FIRST + 7;
	private final int MENU_DELETE = Menu.FIRST + 8;


	/**
	 * Raised before a Wi-Fi network callback is registered. The getFileList thread spins while it
	 * is true, until MyCallback.onAvailable binds the network and clears it or 10 seconds pass.
	 */
	private boolean mFlag = false;
	/**
	 * initialize_begin spins while this is true, for at most 3 seconds; onResume clears it and
	 * ends the wait early.
	 */
	private boolean mInitFlag = true;
	/**
	 * Set by the cancel button of the detail-read progress dialog. The read loops test it once per
	 * row, so the current row still finishes.
	 */
	private boolean mCancelFlg = false;
	/**
	 * Text shown by the CHANGE_MESSAGE handler. For BACKUP_UPLOAD_NG it also carries the server
	 * message that showErrorDialog displays.
	 */
	private String mStrMsg = "";
	
	private String mPhoto_unique_id;
	private String mPhoto_userid;
	

	/**
	 * Children of the picked tree root. It is non-null only when INDEX.dat, SDATA and EDATA were
	 * all found, and then it selects the DocumentFile-based copy, read and delete paths over
	 * mDirPath.
	 */
	private DocumentFile[] mPickedDir = null;
	/**
	 * SDATA file names without ".csv". getUsbIndex keeps only index entries whose file number
	 * appears here, and in the tree flow its positions also locate the EDATA partner.
	 */
	private List<String> mSDATANameList = null;
	/**
	 * One entry per SDATA document with its paired EDATA document, sorted by name descending after
	 * pairing.
	 */
	private List<DocumentList> mDocumentList = null;
	/**
	 * Set by setMobileNetwork after finish(), so later MyCallback events finish the activity as
	 * well.
	 */
	private boolean mFinishFlg = false;
	
	
	private String mPHOTO_PROJECTNO = "";
	private String mPHOTO_PROJECTNM = "";
	private String mPHOTO_PROJECTADDRESS = "";
	
	private InternetAccess mInternetAccess = null;
	private DataSystem mDataSystem = null;

	
	/**
	 * When true, the download button deletes instead, and showErrorDialog picks delete error text.
	 */
	private boolean mDeleteMode;				//削除モード用
	
	/**
	 * Number of ticked rows, counted by downLoadFile and used as the total in the "cnt of total"
	 * progress text.
	 */
	private int mSelectCnt;
	
    /**
     * Activityが初めて作成されたときに呼ばれる。<br>
     * @param savedInstanceState : savedInstanceState
     * @see android.app.Activity#onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_list_nissya);
        
        //スクリーンを点灯したままにする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		//ワークフォルダ内削除実行
		File file = new File(mPHOTOPLUS_WORK_PATH);
		// Removes the work folder tree if present, so files from an earlier run are not zipped
		// with new ones.
		if(file.exists()){
			FileAccess.deleteFile(file);
		}

		// Non-cancelable reading dialog. It is dismissed by initialize_end, FolderDlgDisp,
		// onActivityResult or a handler message, depending on which path runs.
		mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true ,false);
		mProgressDlg.setCancelable(false);
    }

	/**
	 * 内部関数<br>
	 * 画面の再表示時に呼ばれる。<br>
	 */
	@Override
	protected void onResume(){
		super.onResume();
		// Clearing this ends the busy wait in initialize_begin before its 3 second limit.
		mInitFlag = false;
	}
	
	/**
	 * イベント処理<br>
	 * 終了時に呼ばれる。<br>
	 */
	@Override
	protected void onDestroy(){
    	// Unbinds the process from the Wi-Fi network and unregisters the callback first, so
    	// nothing is left routed through or listening on that network after the activity is gone.
    	resetDefaultNetwork();
		//スクリーン点灯維持を解除
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		//ワークフォルダ内削除実行
		File file = new File(mPHOTOPLUS_WORK_PATH);
		// Deleting the work folder removes its zip and XML files; the copies under the data path
		// and the send work path are not touched here.
		if(file.exists()){
			FileAccess.deleteFile(file);
		}
		
		if(mInternetAccess != null){
			// The InternetAccess work folder is deleted, and the reference cleared, only when a
			// non-empty path is reported.
			if(mInternetAccess.getWorkFolder() != null && !mInternetAccess.getWorkFolder().equals("")){
				FileAccess.deleteFile(new File(mInternetAccess.getWorkFolder()));
				mInternetAccess = null;
			}
		}
		
		super.onDestroy();
	}

	/**
	 * イベント処理<br>
	 * サブ画面からのコールバック<br>
	 * ※onActivityResultはresumeより先に呼ばれる
	 */
	@SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData){
		// The result is delivered before onResume, so initialize_begin may still be spinning on
		// mInitFlag at this point.
		super.onActivityResult(requestCode, resultCode, resultData);
		
		// Any reading dialog is dismissed first, because each branch below either shows its own
		// dialog or shows the result directly.
		if(mProgressDlg != null && mProgressDlg.isShowing()){
			mProgressDlg.dismiss();
		}
		
		// Return from WifiSelectActivity. On API 21+ MyCallback is registered again and mFlag
		// raised, so getFileList waits for onAvailable; below 21 the TYPE_WIFI NetworkInfo
		// decides. Kind 1 is passed so that a failed listing shows an empty list instead of
		// reopening the picker.
		if(requestCode == REQUEST_ID_WIFICONNECT){
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if(21 <= Build.VERSION.SDK_INT){
	        	this.mFlag = true;
	    		if(mCallback == null){
	    			mCallback = new MyCallback();
	    		}
	    		//リクエストにWifi NetworkのCallbackを追加
	    		resetDefaultNetwork();
	    		NetworkRequest.Builder builder = new NetworkRequest.Builder();
	    		builder.addTransportType(ConnectivityManager.TYPE_WIFI);
	    		NetworkRequest networkRequest = builder.build();
	    		connManager.registerNetworkCallback(networkRequest, mCallback);
	    		
	    		if(mCallback != null){
    				this.findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(true);
    				this.findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(true);
    				this.findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(true);
    				this.findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(true);
    				this.findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(true);
    				getFileList(1);
    			} else {
    				//WIFIに接続されていないときはエラーメッセージ表示
    				mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
    				mDispFileList = new ArrayList<ListDetailItem>();
					MessageDialog.showAlertDialog(this, getText(R.string.common_alert_title_error) 
							, getText(R.string.common_message_wifi_connect_error)
							, new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FileListNISSYAActivity.this.setResult(Activity.RESULT_CANCELED);
							dialog.dismiss();
						}
					});
					this.findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(false);
					this.findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(false);
					this.findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(false);
					this.findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(false);
					this.findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(false);
					dispFileList();
	    		}
	        } else {
	        	// Below API 21 there is no callback, so the connected state of the Wi-Fi
	        	// NetworkInfo decides between listing and the error dialog.
	        	if (mWifi.isConnected()) { 
	        		this.findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(true);
					this.findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(true);
					this.findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(true);
					this.findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(true);
					this.findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(true);
					getFileList(1);
				} else {
					//WIFIに接続されていないときはエラーメッセージ表示
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					mDispFileList = new ArrayList<ListDetailItem>();
					MessageDialog.showAlertDialog(this, getText(R.string.common_alert_title_error) 
							, getText(R.string.common_message_wifi_connect_error)
							, new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FileListNISSYAActivity.this.setResult(Activity.RESULT_CANCELED);
							dialog.dismiss();
						}
					});
					this.findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(false);
					this.findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(false);
					this.findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(false);
					this.findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(false);
					this.findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(false);
					
					dispFileList();
				}
	        }
		} else if(requestCode == OPEN_DOCUMENT_TREE_REQUEST){
			// Both lists are reset before branching, so a cancelled pick redraws an empty list and
			// a successful one fills fresh lists.
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
			mDispFileList = new ArrayList<ListDetailItem>();
			// A cancelled or empty pick disables every action except Back and Connect.
			if (resultCode != Activity.RESULT_OK) {
				this.findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(false);
        		this.findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(false);
        		this.findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(false);
        		this.findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(false);
        		this.findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(false);
        		Toast.makeText(this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
				dispFileList();
			} else {
				mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true ,false);
				mProgressDlg.setCancelable(false);
				
				mTreeUri = resultData.getData();
				// The thread scans the root children for INDEX.dat, SDATA and EDATA, matching
				// exact case-sensitive names and stopping once all three are seen.
				mReadThread = new Thread(new Runnable() {
					public void run() {
						mPickedDir = null;
						boolean indexFlg = false;
						boolean sdataFlg = false;
						boolean edataFlg = false;
						
						DocumentFile sdataDir = null;
						DocumentFile edataDir = null;
						Uri indexUri = null;
						
						DocumentFile[] dir = DocumentFile.fromTreeUri(FileListNISSYAActivity.this, mTreeUri).listFiles();
						for (DocumentFile documentFile : dir) {
							if (documentFile.getName().equals(INDEX_FILE)) {
								indexUri = documentFile.getUri();
								indexFlg = true;
							} else if (documentFile.getName().equals("SDATA")) {
								sdataDir = documentFile;
								sdataFlg = true;
							} else if (documentFile.getName().equals("EDATA")) {
								edataDir = documentFile;
								edataFlg = true;
							}
							
							if (indexFlg && sdataFlg && edataFlg) {
								break;
							}
						}
						// Only when all three exist is mPickedDir set and an SDATA-to-EDATA
						// pairing built; otherwise READ_FILE_NOTFOUND disables the actions.
						if (indexFlg && sdataFlg && edataFlg) {
							mPickedDir = dir;

							mSDATANameList = new ArrayList<String>();
							mDocumentList = new ArrayList<DocumentList>();
							for (DocumentFile file : sdataDir.listFiles()) {
								mSDATANameList.add(file.getName().replace(".csv", ""));
								
								DocumentList dList = new DocumentList(file);
								mDocumentList.add(dList);
							}
							
							for (DocumentFile file : edataDir.listFiles()) {
								// EDATA names are turned into file numbers by removing ".dat" and
								// every "E", e.g. "E0012.dat" gives "0012", which matches SDATA
								// "0012.csv". The index into mSDATANameList is valid in
								// mDocumentList only because both lists were filled in the same
								// order and the sort below runs afterwards. An unmatched EDATA
								// file is ignored, and an SDATA without a partner keeps a null
								// EDATA.
								int i = mSDATANameList.indexOf(file.getName().replace(".dat", "").replace("E", ""));
								if (i != -1) {
									mDocumentList.get(i).setEDATA(file);
								}
							}
							
							// Sort descending by SDATA file name, the same order NameComparator
							// gives mDispFileList.
							Collections.sort(mDocumentList, new DocumentListComparator());

							// INDEX.dat is copied into the DOWNLOAD folder before parsing;
							// getUsbIndex then fills mFlashAirFileList and posts READ_FINISH.
							File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + INDEX_FILE);
							copyFile(indexUri, destFile);
							getUsbIndex(destFile);

						} else {
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						}
							
						
					}
				});
				mReadThread.start();
				
			}
		}
	}

	
	/**
	 * イニシャライズビギン処理<br>
	 * @see jp.co.dradelor.gweb.apps.base.GWebBaseActivity#initialize_begin()
	 */
	@Override
	protected void initialize_begin(){
		// Reads the connect mode, paths, user and project values from the intent extras.
		mDataSystem = getDataSystem();
		String strConKbn = getIntent().getStringExtra("ConnectKbn");
		if(strConKbn.equals("USB")){
			mConnectKbn = 1;
		} else if(strConKbn.equals("FlashAir")){
			mConnectKbn = 2;
		}
		
		mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
		mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");
		mPhoto_unique_id = getIntent().getStringExtra("unique_id");
		mPhoto_userid = getIntent().getStringExtra("userid");
		
		mPHOTO_PROJECTNO = getIntent().getStringExtra("projectno");
		mPHOTO_PROJECTNM = getIntent().getStringExtra("projectnm");
		mPHOTO_PROJECTADDRESS = getIntent().getStringExtra("projectaddress");
		
		// Example: a work path of "/w/" gives "/w/DOWNLOAD/" for index and csv copies, and
		// "/w/file/" for the folder that is zipped.
		mPHOTOPLUS_DOWNLOAD_PATH = mPHOTOPLUS_WORK_PATH + "DOWNLOAD/";
		mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + "file/";
		mFinishFlg = false;
		
		// Sets base-class location fields; mGpsLocations is the object later asked for a fix at
		// mSekoDateTime.
		mBeginLocating = true;
		mGpsLocations = new GpsLocations();
		mToUseGpsLocating = true;
	
		//処理が解除されるまで待ち
		long start = System.currentTimeMillis();
		// Busy wait that ends when onResume clears mInitFlag or, if that never happens, once just
		// over 3000 ms have passed.
		while(mInitFlag){
			long end = System.currentTimeMillis();
			if(end - start > 3000){
				mInitFlag = false;
			}
		}
	}
	
	/**
	 * イニシャライズエンド処理<br>
	 * @see jp.co.dradelor.gweb.apps.base.GWebBaseActivity#initialize_end()
	 */
	@SuppressLint("NewApi")
	@Override
	protected void initialize_end(){
		// タイトルのバージョンを取得
		String packegeName = this.getPackageName();
		// The title shows the app name and version; if the package lookup fails, the error is only
		// logged and the title is left unchanged.
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packegeName, PackageManager.GET_META_DATA);
			this.setTitle(getString(R.string.app_name) + "[Ver." + packageInfo.versionName + "]");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
    	((Button)findViewById(R.id.FileListNISSYABtnBack)).setOnClickListener(this.OnBtnBackClick);
    	((Button)findViewById(R.id.FileListNISSYABtnDownLoad)).setOnClickListener(this.OnBtnDownLoadClick);
    	((Button)findViewById(R.id.FileListNISSYABtnDetailLoad)).setOnClickListener(this.OnBtnDetailLoadClick);
    	((Button)findViewById(R.id.FileListNISSYABtnConnect)).setOnClickListener(this.OnBtnConnectClick);
    	((Button)findViewById(R.id.FileListNISSYABtnSelectAll)).setOnClickListener(this.OnBtnSelectAllClick);
    	((Button)findViewById(R.id.FileListNISSYABtnSelectDate)).setOnClickListener(this.OnBtnSelectDateClick);
    	((Button)findViewById(R.id.FileListNISSYABtnReleaseAll)).setOnClickListener(this.OnBtnReleaseAllClick);
    	((ImageView)findViewById(R.id.FileListNISSYAImageFooterLogo)).setOnClickListener(this.OnImgFooterLogoClick);
		
		//測位中の表示
    	mGpsIndicator=(TextView) findViewById(R.id.PictureTextViewGpsIndicator);
		
		// May show the Wi-Fi sleep policy prompt before the source is opened.
		this.checkSetting();
		// USB mode renames the connect button, creates the work and DOWNLOAD folders, and opens
		// the folder picker. File.mkdir creates one level only, so the work folder's parent must
		// already exist.
		if(mConnectKbn == 1){
			// USBボタンテキスト変更
			((Button)findViewById(R.id.FileListNISSYABtnConnect)).setText(R.string.filelist_btn_usb);
        	//ワークフォルダがなければ作成
    		File filepath = new File(mPHOTOPLUS_WORK_PATH);
    		if(!filepath.exists()){
    			filepath.mkdir();
    		}
    		//ダウンロードフォルダがなければ作成
    		File filepath2 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
    		if(!filepath2.exists()){
    			filepath2.mkdir();
    		}
			FolderDlgDisp();
		} else {
			//WIFI接続確認
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        
	        // Android5.0以上はNetworkのCallbackもリクエストに追加
	        if(21 <= Build.VERSION.SDK_INT){
	        	// On API 21+ MyCallback is registered for Wi-Fi transport; onAvailable binds the
	        	// process to that network and clears mFlag for getFileList.
	        	this.mFlag = true;
	    		if(mCallback == null){
	    			mCallback = new MyCallback();
	    		}
	    		//リクエストにWifi NetworkのCallbackを追加
	    		resetDefaultNetwork();
	    		NetworkRequest.Builder builder = new NetworkRequest.Builder();
	    		builder.addTransportType(ConnectivityManager.TYPE_WIFI);
	    		NetworkRequest networkRequest = builder.build();
	    		connManager.registerNetworkCallback(networkRequest, mCallback);
	    	}
			
			WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			// On API 21+ mCallback is non-null at this point, so there only isWifiEnabled decides;
			// below 21 the Wi-Fi NetworkInfo must also be connected.
			if(wifi.isWifiEnabled() && (mWifi.isConnected() || mCallback != null)) {
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
				}
				// Kind 0: if the listing fails, getFileList enables Wi-Fi and opens the Wi-Fi
				// picker.
				getFileList(0);
			} else {
				// Turns Wi-Fi on if it is off and waits 3 seconds. CONNECT_WIFI is posted from
				// finally, so the picker opens even if enabling throws.
				mwifiConnectThread = new Thread(new Runnable() {
		    		public void run() {
		    			try{
		    				WifiManager wifi = (WifiManager) FileListNISSYAActivity.this.getSystemService(Context.WIFI_SERVICE);
		    				if(wifi.isWifiEnabled() == false) {
		    					wifi.setWifiEnabled(true);
		    					try {
		  		        		   Thread.sleep(3000);
		  		        		} catch (InterruptedException e){
		  		        		}
		    				}
						} finally {
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CONNECT_WIFI);
						}	
	    			}
	        	});
	        	mwifiConnectThread.start();
			}
		}
	}
	

    /**
     * Opens WifiSelectActivity with pKbn as "KIDO_KBN"; the result arrives in onActivityResult
     * under REQUEST_ID_WIFICONNECT. The connect button passes 0 and the automatic paths pass 1.
     */
    private void wifiConnectDisp(int pKbn){
    	Intent wifintent = new Intent(FileListNISSYAActivity.this, WifiSelectActivity.class);
    	wifintent.putExtra("KIDO_KBN",pKbn);
		startActivityForResult(wifintent,REQUEST_ID_WIFICONNECT);
    }
	
    /**
     * Counts ticked rows into mSelectCnt and warns if there are none. Otherwise it asks for
     * confirmation, worded by the backup-send setting, and on Yes creates the file, EDATA, SDATA
     * and data folders before starting the download thread.
     */
    private void downLoadFile(){
		boolean bCheck = false;
		mSelectCnt = 0;
		for(int i = 0; i < mDispFileList.size(); i++){
			ListDetailItem ldi = mDispFileList.get(i);
			if(ldi.isChecked()){
				bCheck = true;
				mSelectCnt++;
			}
		}
		if(bCheck == false){
			MessageDialog.showAlertDialog(this,getText(R.string.common_alert_title_warning)
					,getText(R.string.filelist_message_file_notselect)
					,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			String sendMsg;
			if(mDataSystem.getBackupSendFllg()){
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_backup_download);
			} else {
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
			}
			MessageDialog.showConfirmYesDialog(FileListNISSYAActivity.this,getText(R.string.common_alert_title_question)
				,sendMsg
				,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//ファイルフォルダがなければ作成
						File filepath1 = new File(mPHOTOPLUS_WORK_FILE_PATH);
			    		// Parent first, then children: mkdir makes one level, so "file/" must
			    		// exist before "file/EDATA/" and "file/SDATA/".
			    		if(!filepath1.exists()){
			    			filepath1.mkdir();
			    		}
			    		//EDATAフォルダがなければ作成
			    		File filepath11 = new File(mPHOTOPLUS_WORK_FILE_PATH + "EDATA/");
			    		if(!filepath11.exists()){
			    			filepath11.mkdir();
			    		}
			    		//SDATAフォルダがなければ作成
			    		File filepath12 = new File(mPHOTOPLUS_WORK_FILE_PATH + "SDATA/");
			    		if(!filepath12.exists()){
			    			filepath12.mkdir();
			    		}
			    		//DATAフォルダがなければ作成
			    		File filepath13 = new File(mPHOTOPLUS_DATA_PATH);
			    		if(!filepath13.exists()){
			    			filepath13.mkdir();
			    		}
						downLoadFileListThread();
		    		}
		    	}
			);
	    }
	}
	
	/**
	 * Same tick check as downLoadFile without counting; on Yes, deleteFileThread removes the
	 * ticked pairs.
	 */
	private void deleteFile(){
		boolean bCheck = false;
		for(int i = 0; i < mDispFileList.size(); i++){
			ListDetailItem ldi = mDispFileList.get(i);
			if(ldi.isChecked()){
				bCheck = true;
			}
		}
		if(bCheck == false){
			MessageDialog.showAlertDialog(this,getText(R.string.common_alert_title_warning)
					,getText(R.string.filelist_message_file_notselect_delete)
					,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			MessageDialog.showConfirmYesDialog(FileListNISSYAActivity.this,getText(R.string.common_alert_title_question)
					,getText(R.string.filelist_message_send_confirm_file_delete)
					,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//ファイル削除実行
							deleteFileThread();
				    	}
				    }
			);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses any progress dialog, turns Wi-Fi off and finishes, through
		// setMobileNetwork on API 21+. Other keys return false without calling the superclass.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mProgressDlg != null && mProgressDlg.isShowing()){
				mProgressDlg.dismiss();
			}
			WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			if(21 <= Build.VERSION.SDK_INT){
				this.setMobileNetwork();
			} else {
				finish();
			}
			handled = true;
		}
		
		return handled;
	}
	
	/*
	 * メニュー入力イベント<br>
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items 0 to 6 mirror the buttons in a fixed order that onPrepareOptionsMenu relies on;
		// the delete-all item is added only in Wi-Fi mode.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_BACK, 0, getString(R.string.common_btn_exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(1, MENU_DOWNLOAD, 1, getString(R.string.filelist_btn_download)).setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(2, MENU_READDETAIL, 2, getString(R.string.filelist_btn_load)).setIcon(android.R.drawable.ic_menu_agenda);
    	menu.add(3, MENU_SELECTALL, 3, getString(R.string.filelist_btn_select_all)).setIcon(android.R.drawable.ic_menu_agenda);
    	menu.add(4, MENU_AllRELEASEALL, 4, getString(R.string.filelist_btn_release_all)).setIcon(android.R.drawable.ic_menu_agenda);
    	menu.add(5, MENU_DATESELECT, 5, getString(R.string.filelist_btn_select_date)).setIcon(android.R.drawable.ic_menu_agenda);
    	if(mConnectKbn == 1){
    		menu.add(6, MENU_CONNECT, 6, getString(R.string.filelist_btn_usb)).setIcon(android.R.drawable.ic_menu_add);
    	} else if(mConnectKbn == 2){
    		menu.add(6, MENU_CONNECT, 6, getString(R.string.filelist_btn_wifi)).setIcon(android.R.drawable.ic_menu_add);
        	menu.add(7, MENU_DELETE, 7, getString(R.string.filelist_btn_file_delete)).setIcon(android.R.drawable.ic_menu_agenda);
    	}
    	
		return true;
	}
	
	/*
	 * メニュー入力イベント<br>
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu){
		super.onPrepareOptionsMenu(pMenu);

		// Menu items are matched to buttons by position, so the add order in onCreateOptionsMenu
		// must not change. Position 7 (delete all) has no case and keeps its current enabled
		// state.
		for(int i = 0; i < pMenu.size(); i++){
			switch(i){
			case 0:
				pMenu.getItem(i).setEnabled(this.findViewById(R.id.FileListNISSYABtnBack).isEnabled());
				break;
			case 1:
				pMenu.getItem(i).setEnabled(this.findViewById(R.id.FileListNISSYABtnDownLoad).isEnabled());
				break;
			case 2:
				pMenu.getItem(i).setEnabled(this.findViewById(R.id.FileListNISSYABtnDetailLoad).isEnabled());
				break;
			case 3:
				pMenu.getItem(i).setEnabled(this.findViewById(R.id.FileListNISSYABtnSelectAll).isEnabled());
				break;
			case 4:
				pMenu.getItem(i).setEnabled(this.findViewById(R.id.FileListNISSYABtnReleaseAll).isEnabled());
				break;
			case 5:
				pMenu.getItem(i).setEnabled(this.findViewById(R.id.FileListNISSYABtnSelectDate).isEnabled());
				break;
			case 6:
				pMenu.getItem(i).setEnabled(this.findViewById(R.id.FileListNISSYABtnConnect).isEnabled());
				break;
			}
		}
		return true;
	 }

	/*
	 * メニュー入力イベント<br>
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Each item performs the matching button's click, except delete all, which has its own
		// confirm dialog.
		switch(item.getItemId()){
		case MENU_BACK:
			((Button)findViewById(R.id.FileListNISSYABtnBack)).performClick();
			handled = true;
			break;
		case MENU_DOWNLOAD:
			((Button)findViewById(R.id.FileListNISSYABtnDownLoad)).performClick();
			handled = true;
			break;
		case MENU_READDETAIL:
			((Button)findViewById(R.id.FileListNISSYABtnDetailLoad)).performClick();
			handled = true;
			break;
		case MENU_SELECTALL:
			((Button)findViewById(R.id.FileListNISSYABtnSelectAll)).performClick();
			handled = true;
			break;
		case MENU_AllRELEASEALL:
			((Button)findViewById(R.id.FileListNISSYABtnReleaseAll)).performClick();
			handled = true;
			break;
		case MENU_DATESELECT:
			((Button)findViewById(R.id.FileListNISSYABtnSelectDate)).performClick();
			handled = true;
			break;
		case MENU_CONNECT:
			((Button)findViewById(R.id.FileListNISSYABtnConnect)).performClick();
			handled = true;
			break;
		// On Yes, FlashAirUtils.deleteAllFiles("/") runs on a thread held in mReadDetailThread,
		// and its boolean result is posted as DELETE_FINISH or DELETE_ERROR.
		case MENU_DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.filelist_message_confirm_delete_flashair)
				.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	Toast toast = Toast.makeText(FileListNISSYAActivity.this, R.string.filelist_message_cancel, Toast.LENGTH_SHORT);
	                	toast.show();
	                }
	            })
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	mProgressDlg = ProgressDialog.show(FileListNISSYAActivity.this, "", getText(R.string.message_deleting), true ,false);
		            	mProgressDlg.setCancelable(false);
		            	mReadDetailThread = new Thread(new Runnable() {
		            		public void run() {
		            			Boolean result = FlashAirUtils.deleteAllFiles("/");
		            			if(result){
			            			mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
		            			} else {
			            			mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
		            			}
		            		}
		            	});
		            	mReadDetailThread.start();
		            }
		        });
			builder.show();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
	        break;
		}
		return handled;
	}

	/**
     * イベント処理<br>
     * ファイルダウンロードエラー表示
     */
    private void showErrorDialog(){
    	// The text is chosen by connect mode in delete mode, otherwise by the stage in
    	// mUploadStatus; statuses without a case leave it empty. OK finishes the activity.
    	String errMsg = "";
    	if(mDeleteMode){
			if(mConnectKbn == 1){
				errMsg = getText(R.string.message_usb_delete_error).toString();
			} else if(mConnectKbn == 2){
				errMsg = getText(R.string.message_flashair_delete_error).toString();
			}
		} else {
	    	switch (mUploadStatus){
			case DOWNLOADING:		//ダウンロード中にエラー発生
				errMsg = getText(R.string.message_downloading_error).toString();
				break;
			case ANALYSIS:		//解析中にエラー発生
				errMsg = getText(R.string.message_analysis_error).toString();
				break;
			case UPLOAD_PREP:		//アップロード準備中にエラー発生
				errMsg = getText(R.string.message_upload_prep_error).toString();
				break;
			case UPLOADING:		//アップロード中にエラー発生
				errMsg = getText(R.string.message_uploading_error).toString();
				break;
			case UPLOAD_NG:			//アップロードNG
				errMsg = getText(R.string.message_upload_ng_error).toString();
				break;
			case UPLOAD_OK:			//アップロードOK
				errMsg = getText(R.string.message_upload_ok_error).toString();
				break;
			case BACKUP_UPLOAD_NG:			//バックアップアップロードNG
				// For a failed backup send, mStrMsg holds the "message" field of the server's JSON
				// reply.
				errMsg = mStrMsg;
				break;
			default:
				break;
			}
		}
    	MessageDialog.showAlertDialog(FileListNISSYAActivity.this,getText(R.string.common_alert_title_error)
			,errMsg
			,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FileListNISSYAActivity.this.finish();
				}
		});

	}

	/**
	 * Fetches INDEX.dat through FlashAirUtils on a thread. kbn sets the failure handling: 0
	 * enables Wi-Fi and opens the Wi-Fi picker, 1 shows an empty list, 2 only dismisses the
	 * dialog.
	 */
	private void getFileList(final int kbn){
		mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true ,false);
		mProgressDlg.setCancelable(false);
		mListGetThread = new Thread(new Runnable() {
			public void run() {
				try{
					//処理が解除されるまで待ち
					long start = System.currentTimeMillis();
					// Waits for MyCallback to clear mFlag, e.g. if onAvailable fires after 2 s the
					// loop ends then, otherwise it ends after 10 s. When mFlag is already false it
					// does not wait.
					while(mFlag){
						long end = System.currentTimeMillis();
						if(end - start > 10000){
							mFlag = false;
						}
					}
					
					//ワークフォルダがなければ作成
					File filepath = new File(mPHOTOPLUS_WORK_PATH);
					if(!filepath.exists()){
						filepath.mkdir();
					}
					//ダウンロードフォルダがなければ作成
					File filepath1 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
					if(!filepath1.exists()){
						filepath1.mkdir();
					}
					
					mFlashAirFileList = FlashAirUtils.getIndexFile(INDEX_FILE, mPHOTOPLUS_DOWNLOAD_PATH + INDEX_FILE);
				} finally {
					// Success is posted as LISTGET_FINISH, and the handler builds the rows only if
					// the reading dialog is still showing.
					if(mFlashAirFileList != null){
						FileListNISSYAActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
							}
						});
					} else {
						// The failure branches run on this worker thread itself, not through the
						// handler.
						if(kbn == 0){
							//WIFI接続ダイアログ表示
							WifiManager wifi = (WifiManager) FileListNISSYAActivity.this.getSystemService(Context.WIFI_SERVICE);
		    				if(wifi.isWifiEnabled() == false) {
		    					wifi.setWifiEnabled(true);
		    					try {
		  		        		   Thread.sleep(3000);
		  		        		} catch (InterruptedException e){
		  		        		}
		    				}
		    				mProgressDlg.dismiss();
		    				wifiConnectDisp(1);
						} else if(kbn == 1) {
							mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
							mDispFileList = new ArrayList<ListDetailItem>();
							FileListNISSYAActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									mProgressDlg.dismiss();
									dispFileList();
								}
							});
						} else if(kbn == 2) {
							mProgressDlg.dismiss();
						}
					}
				}
			}
		});
		mListGetThread.start();
	
	}

    @SuppressLint("NewApi")
	private void downLoadFileListThread() {
    	// Downloads every ticked row, writes the two XML files, builds the zips and copies, and
    	// uploads, posting progress text as it goes. The start time stored in mSekoDateTime is the
    	// GPS query time for all rows.
    	mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_downloading), true ,false);
    	mProgressDlg.setCancelable(false);
    	//ダウンロード開始時点の時刻を控える。
    	mSekoDateTime = System.currentTimeMillis();
    	// Filled by this run only; both XML writers read it after the loop.
    	mPileDataList = new ArrayList<PileData>();

		mListGetThread = new Thread(new Runnable() {
			public void run() {
				// cnt numbers ticked rows only, so the progress reads e.g. "3 of 5" on the third
				// ticked row when mSelectCnt is 5.
				int cnt = 0;
				boolean bResult = true;
				mUploadStatus = UploadStatus.DOWNLOADING;
				try{
					for(int i = 0; i < mDispFileList.size(); i++){
						ListDetailItem ldi = mDispFileList.get(i);
						if(ldi.isChecked()){
							PileData data = null;
							cnt++;
							mStrMsg = MessageFormat.format(getString(R.string.message_downloading_cnt), cnt,mSelectCnt);
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							
							// Source per mode: tree documents when a tree was picked, plain files
							// when mDirPath is set, FlashAirUtils in Wi-Fi mode. A USB row with
							// neither set adds null.
							if(mConnectKbn == 1){
								if (mPickedDir != null) {
									data = downLoadFileUsbDocument(ldi.getFlashAirFileInfo(), findDocument(ldi.getFlashAirFileInfo().mFileNo), mPHOTOPLUS_WORK_FILE_PATH);
								} else if (!mDirPath.equals("")) {
									data = downLoadFileUsb(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
								}
							} else if (mConnectKbn == 2){
								data = downLoadFileFlashAir(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH, ldi.getReadKbn(), mPHOTOPLUS_DOWNLOAD_PATH);
							}
							// Entries follow mDispFileList order, which is descending by file
							// number.
							mPileDataList.add(data);
						}
					}

					// The index goes into the file folder so the zip carries it next to SDATA and
					// EDATA.
					FileAccess.copyFile(mPHOTOPLUS_DOWNLOAD_PATH + INDEX_FILE, mPHOTOPLUS_WORK_FILE_PATH + INDEX_FILE);

					mUploadStatus = UploadStatus.ANALYSIS;
					mStrMsg = getText(R.string.message_analysis).toString();
					mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
					
					// fileNm is a 17-digit timestamp down to milliseconds; it names the zip and
					// the data subfolder.
					Date date = new Date();
		        	SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		        	String fileNm = f.format(date);
					String kouban;
		        	// kouban is the project number, or fileNm when no project number was passed.
		        	if(mPHOTO_PROJECTNO.equals("")){
		        		kouban = fileNm;
					} else {
						kouban = mPHOTO_PROJECTNO;
					}
					savePileListXML();
					// resdata.xml is first written with SendStatus 0; only a successful normal
					// upload rewrites it with 1.
					saveResDataXML(kouban,fileNm + ".zip",false);
					
					mUploadStatus = UploadStatus.UPLOAD_PREP;
					mStrMsg = getText(R.string.message_upload_prep).toString();
					mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					// Drops the Wi-Fi binding and turns Wi-Fi off so the upload goes out over the
					// mobile network. It then polls up to 10 s for mobile to connect; with no
					// mobile NetworkInfo there is no wait.
					resetDefaultNetwork();
					WifiManager wifi = (WifiManager) FileListNISSYAActivity.this.getSystemService(Context.WIFI_SERVICE);
					wifi.setWifiEnabled(false);
					
					ConnectivityManager connManager = (ConnectivityManager) FileListNISSYAActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					long start = System.currentTimeMillis();
					while(mobile != null && !mobile.isConnected()){
						mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						long end = System.currentTimeMillis();
						if(end - start > 10000){
							break;
						}
					}
					
					// zip圧縮
					ZipUtil.ZipFolder2(mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_WORK_PATH + fileNm + ".zip");

					//送信ワークコピー
					File file = new File(mDataSystem.getSendWorkPath());
					if(file.exists() == false){
						file.mkdir();
					}
					String strSendFile = mDataSystem.getSendWorkPath() + fileNm + ".zip";
					UUID uniqueid = UUID.randomUUID();
					String strWorkPath = mDataSystem.getSendWorkPath() +  uniqueid.toString();
					File file1 = new File(strWorkPath);
					if(file1.exists() == false){
						file1.mkdir();
					}

					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip",strWorkPath + "/" + fileNm + ".zip");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml",strWorkPath + "/pilelist.xml");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml",strWorkPath + "/resdata.xml");

					//ダウンロードデータフォルダにコピー
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip",mPHOTOPLUS_DATA_PATH + fileNm + "/" + fileNm + ".zip");
					// Keeps the zip and XML files under the data path in a subfolder named fileNm.
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml",mPHOTOPLUS_DATA_PATH + fileNm + "/pilelist.xml");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml",mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");

					ZipUtil.ZipFolder2(strWorkPath, strSendFile);
					// アップロード
					mStrMsg = getText(R.string.message_uploading).toString();
					mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
					mUploadStatus = UploadStatus.UPLOADING;
					
					// Backup send: success needs "resultCd" "00" in the JSON reply; otherwise
					// bResult is false and the reply's message is kept for showErrorDialog.
					if(mDataSystem.getBackupSendFllg()){
						DataBackupSend dataBackupSend = new DataBackupSend();
						JSONObject json = new JSONObject(dataBackupSend.sendBackupSetting(uniqueid, strSendFile, mDataSystem, mPhoto_unique_id,mPhoto_userid, mPHOTO_PROJECTNO));
						if(json.getString("resultCd").equals("00")){
							//成功
							bResult = true;
							mUploadStatus = UploadStatus.BACKUP_UPLOAD_OK;
						} else {
							//失敗
							bResult = false;
							mUploadStatus = UploadStatus.BACKUP_UPLOAD_NG;
							mStrMsg = json.getString("message");
						}
					} else {
						// ハッシュ値取得
						String hashValue = ComputeHash.ComputeFileHashMD5(strSendFile);
						HashMap<String, String> paraMapFile = new HashMap<String, String>();
						paraMapFile.put("mode", "usdata");
						paraMapFile.put("hash", hashValue);
						paraMapFile.put("dkey", "0");
						paraMapFile.put("upfilenm", fileNm + ".zip");
						mInternetAccess = new InternetAccess(mDataSystem, true);
						if("0".equals(mInternetAccess.uploadFile(strSendFile, paraMapFile, true))){
							mUploadStatus = UploadStatus.UPLOAD_OK;
						} else {
							mUploadStatus = UploadStatus.UPLOAD_NG;
						}
						// Only after a successful upload is resdata.xml rewritten with SendStatus
						// 1 and copied over the kept version.
						if(mUploadStatus == UploadStatus.UPLOAD_OK){
							saveResDataXML(kouban,fileNm + ".zip",true);
							FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml",mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");
						}
					}
				} catch (Exception e) {
					// Any exception, including the bare ones rethrown by the XML writers, ends in
					// DOWNLOAD_ERROR with mUploadStatus still at the failed stage.
					e.printStackTrace();
					bResult = false;
				} finally{
					if(bResult){
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH);
					} else {
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR);
					}
				}
			}
		});
		mListGetThread.start();
	}

	/**
	 * Wi-Fi mode copy of one pair into workPath SDATA and EDATA, followed by parsing the csv into
	 * a PileData. Any failed copy or download throws IOException, which aborts the whole download
	 * thread.
	 */
	private PileData downLoadFileFlashAir(FlashAirFileInfo fileInfo,String workPath,boolean readKbn,String srcPath) throws IOException{
		PileData data = null;
		// readKbn true means the detail read already left "<fileNo>.csv" in srcPath (the DOWNLOAD
		// folder), so the csv is copied locally instead of downloaded again; the EDATA file is
		// downloaded in both cases.
		if(readKbn){
			try {
				FileAccess.copyFile(srcPath + fileInfo.mFileNo + ".csv", workPath + "SDATA/" + fileInfo.mFileNo + ".csv");
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		} else {
			if(!FlashAirUtils.downLoadFile(SDATA_PATH, fileInfo.mFileNo + ".csv", workPath + "SDATA/" + fileInfo.mFileNo + ".csv")) {
				throw new IOException();
			}
		}
		if(!FlashAirUtils.downLoadFile(EDATA_PATH, "E" + fileInfo.mFileNo + ".dat", workPath + "EDATA/" + "E" + fileInfo.mFileNo + ".dat")) {
			throw new IOException();
		}
		
		// Parsed from the local csv copy. Kouhou comes from the index entry; without a GPS fix at
		// mSekoDateTime, the text fields are blank and the satellite count is 0.
		data = FlashAirUtils.getPileDataNISSYA(workPath + "SDATA/" + fileInfo.mFileNo + ".csv");
		data.setmKouhou(fileInfo.mKouhouDisp);
		
		if(!mGpsLocations.getLocationInfo(mSekoDateTime)){
			data.setGPS_LATITUDE("");
			data.setGPS_LONGITUDE("");
			data.setGPS_SATELLITECNT(0);
			data.setGPS_DATE("");
		} else {
			data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
			data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
			data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
			data.setGPS_DATE(mGpsLocations.getLOADDATE());
		}
		return data;
	}
	
	/**
	 * Tree-mode copy using the paired DocumentFiles. A null dList or null EDATA throws inside the
	 * try and is rethrown as IOException, while copy errors inside copyFile are only logged.
	 */
	private PileData downLoadFileUsbDocument(FlashAirFileInfo fileInfo, DocumentList dList, String workPath) throws IOException{
		PileData data = null;
		try {
			File destFile = new File(workPath + "SDATA/" + dList.getSDATA().getName());
			copyFile(dList.getSDATA().getUri(), destFile);
			
			destFile = new File(workPath + "EDATA/" + dList.getEDATA().getName());
			copyFile(dList.getEDATA().getUri(), destFile);
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		// The csv name matches mFileNo because findDocument matched the SDATA name minus ".csv"
		// against it.
		data = FlashAirUtils.getPileDataNISSYA(workPath + "SDATA/" + fileInfo.mFileNo + ".csv");
		data.setmKouhou(fileInfo.mKouhouDisp);
		
		if(!mGpsLocations.getLocationInfo(mSekoDateTime)){
			data.setGPS_LATITUDE("");
			data.setGPS_LONGITUDE("");
			data.setGPS_SATELLITECNT(0);
			data.setGPS_DATE("");
		} else {
			data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
			data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
			data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
			data.setGPS_DATE(mGpsLocations.getLOADDATE());
		}
		return data;
	}
	
	/**
	 * Plain-folder copy from mDirPath/SDATA and mDirPath/EDATA; any copy error becomes
	 * IOException.
	 */
	private PileData downLoadFileUsb(FlashAirFileInfo fileInfo,String workPath) throws IOException{
		PileData data = null;
		
		try {
			FileAccess.copyFile(mDirPath + SDATA_PATH + "/" + fileInfo.mFileNo + ".csv", workPath + "SDATA/" + fileInfo.mFileNo + ".csv");
			FileAccess.copyFile(mDirPath + EDATA_PATH + "/" + "E" + fileInfo.mFileNo + ".dat", workPath + "EDATA/" + "E" + fileInfo.mFileNo + ".dat");
		} catch (Exception e) {
			throw new IOException();
		}

		data = FlashAirUtils.getPileDataNISSYA(workPath + "SDATA/" + fileInfo.mFileNo + ".csv");
		data.setmKouhou(fileInfo.mKouhouDisp);
		
		if(!mGpsLocations.getLocationInfo(mSekoDateTime)){
			data.setGPS_LATITUDE("");
			data.setGPS_LONGITUDE("");
			data.setGPS_SATELLITECNT(0);
			data.setGPS_DATE("");
		} else {
			data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
			data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
			data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
			data.setGPS_DATE(mGpsLocations.getLOADDATE());
		}
		
		return data;
	}
	
	/**
	 * Rebuilds rows from mFlashAirFileList, skipping entries without a pile number, with every row
	 * unticked and unread. An empty or null source gives an empty list.
	 */
	private void dispFileList() {
		mDispFileList = new ArrayList<ListDetailItem>();
		if(mFlashAirFileList != null){
			for (int i = 0; i < mFlashAirFileList.size(); i++) {
				ListDetailItem dataDetailItem = new ListDetailItem(mFlashAirFileList.get(i));
				if(dataDetailItem.PILE_NO() != null){
					dataDetailItem.setChecked(false);
					dataDetailItem.setReadKbn(false);
					mDispFileList.add(dataDetailItem);
				}
	
			}
			// Descending string order by file number, so "0012" comes before "0009", but "9" would
			// come before "10".
			Collections.sort(mDispFileList, new NameComparator());
		}
		// A new adapter is set each time because ArrayAdapter keeps the list object it was given,
		// and mDispFileList has just been replaced.
		mListView =(ListView)findViewById(R.id.FileListNISSYAViewMain);
		mListView.setAdapter(new ListViewAdapter(FileListNISSYAActivity.this));
		((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
	}
	
	/**
	 * Wi-Fi detail read: each unread row is replaced by a row built from
	 * FlashAirUtils.getDetailFileNISSYA with the DOWNLOAD folder. The dialog's cancel button stops
	 * the loop at the next row.
	 */
	private void readDetailFile() {

		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE
				, getText(R.string.dialog_btn_cancel)
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});
		mProgressDlg.show();
		
		// Reset before the thread starts, so a cancel left over from an earlier run does not stop
		// this one.
		mCancelFlg = false;
		mReadDetailThread = new Thread(new Runnable() {
			public void run() {
				for(int i = 0; i < mDispFileList.size(); i++) {
					mStrMsg = getString(R.string.message_downloading);
					// Progress text is the downloading text followed by e.g. "3/20" for the third
					// of 20 rows.
					mStrMsg = mStrMsg + String.valueOf(i+1) +  "/" + String.valueOf(mDispFileList.size());
					mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
					//キャンセルチェック
					if(mCancelFlg){
						break;
					}
					
					//詳細読込済みの場合は通信処理は行わない
					if(!mDispFileList.get(i).getReadKbn()){
						// The replacement row is marked read but starts unticked, so ticks on
						// newly read rows are cleared.
						ListDetailItem dataDetailItem = new ListDetailItem(FlashAirUtils.getDetailFileNISSYA(mDispFileList.get(i).getFlashAirFileInfo(), mPHOTOPLUS_DOWNLOAD_PATH));
						dataDetailItem.setReadKbn(true);
						mDispFileList.set(i, dataDetailItem);
					}
				}
				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);
			}
		});
		mReadDetailThread.start();
	}
	
	/**
	 * USB detail read: copies each unread row's csv into the DOWNLOAD folder and fills date and
	 * depth with readFile.
	 */
	private void readDetailFileUsb() {

		if(mProgressDlg != null && mProgressDlg.isShowing()){
			mProgressDlg.dismiss();
		}
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE
				, getText(R.string.dialog_btn_cancel)
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});
		mProgressDlg.show();
		
		mCancelFlg = false;
		mReadDetailThread = new Thread(new Runnable() {
			FlashAirFileInfo info;

			public void run() {
				for(int i = 0; i < mDispFileList.size(); i++) {
					mStrMsg = getString(R.string.message_downloading);
					mStrMsg = mStrMsg + String.valueOf(i+1) +  "/" + String.valueOf(mDispFileList.size());
					mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
					info = mDispFileList.get(i).getFlashAirFileInfo();
					//キャンセルチェック
					if(mCancelFlg){
						break;
					}
					
					// Rows already read are skipped, so running the detail read again only
					// processes the rest.
					if(!mDispFileList.get(i).getReadKbn()){
						File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + info.mFileNo + ".csv");
						try {
							// A tree pick copies the paired SDATA document; otherwise the plain
							// folder copy runs when mDirPath is set.
							if (mPickedDir != null) {
								copyFile(findDocument(info.mFileNo).getSDATA().getUri(), destFile);
								
							} else if (!mDirPath.equals("")) {
								File srcFile = new File(mDirPath + SDATA_PATH + "/" + info.mFileNo + ".csv");
								FileAccess.copyFile(srcFile, destFile);
							}
							
						} catch (Exception e) {
							// A failed copy (including findDocument returning null) skips the row,
							// leaving it unread for a later attempt.
							e.printStackTrace();
							continue;
						}
						
						// readFile fills info in place. A copy that throws above leaves the row
						// unread.
						ListDetailItem dataDetailItem = new ListDetailItem(readFile(info, destFile));
						dataDetailItem.setReadKbn(true);
						mDispFileList.set(i, dataDetailItem);
						
					}
				}
				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);
			}
		});
		mReadDetailThread.start();
	}
	
	/**
	 * Fills info from a csv in place. Each line loses its first two comma fields; the first line
	 * then gives the date, and later lines give depths, of which the largest is kept.
	 */
	private FlashAirFileInfo readFile(FlashAirFileInfo info, File file) {
        BufferedReader brReader = null;
        int lineCnt = 0;
        int idx;
        String line;
        
        // Start value for the maximum; a file with only its first line ends with depth "0".
        String strDepth = "00000";
        
		try {
			brReader = new BufferedReader(new FileReader(file));

			// １行ずつ読み込んで区切り文字（カンマ）で分割
			while ((line = brReader.readLine()) != null) {
				//深度部分のみを取得。
				idx = line.indexOf(",") + 1;
				// Only the part after the first field is trimmed; the remainder after the second
				// cut is used as is.
				line = line.substring(idx).trim();
				idx = line.indexOf(",") + 1;
				line = line.substring(idx);
				
				// First line: its first 14 characters become the date, with commas turned into
				// spaces.
				if(lineCnt == 0){
					info.setDate(line.substring(0,14).replace(",", " "));
				} else {
					//最大の深度を保持
					if(Integer.parseInt(strDepth) < Integer.parseInt(line.substring(0,5))){
						// The first 5 characters are compared as integers, e.g. "00150" then
						// "00320" keeps "00320", which is stored as "320".
						strDepth = line.substring(0,5);
					}
				}
			lineCnt++;
			}
			info.setDepth(String.valueOf(Integer.parseInt(strDepth)));
			brReader.close();	
		} catch (FileNotFoundException e) {
			// Read errors are logged and info keeps whatever was set; parse and substring errors
			// are not caught here and reach the caller.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileAccess.closeQuietly(brReader);
		}

		return info;
	}

	/**
	 * Writes work/pilelist.xml with one PileData element per entry of mPileDataList, whose
	 * children appear in a fixed order. Any failure is replaced by a bare Exception, which drops
	 * the cause.
	 */
	private void savePileListXML() throws Exception {
    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    	DocumentBuilder builder = null;
		try {
			builder = dbFactory.newDocumentBuilder();
			Document document = builder.newDocument();
	    	Element Root = document.createElement("PileDataList");
	    	
	    	Element DataFile;
	    	Element PileNo;
	    	Text txtPileNo;
	    	Element Depth;
	    	Text txtDepth;
	    	Element Pressure;
	    	Text txtPressure;
	    	Element RotationCount;
			Text txtRotationCnt;
			Element TotalFlow;
			Text txtTotalFlow;
			Element Torque;
			Text txtTorque;
			Element SekoDate;
			Text txtSekoDate;
	    	Element Latitude;
			Text txtLatitude;
			Element Longitude;
			Text txtLongitude;
			Element Datetime;
			Text txtDatetime;
			PileData data;
	    	// The XML entries follow mPileDataList order, one per downloaded row.
	    	for (Iterator<PileData> it = mPileDataList.iterator(); it.hasNext();) {
	    		data = it.next();
	    		DataFile = document.createElement("PileData");

	    		PileNo = document.createElement("PileNo");
				txtPileNo = document.createTextNode(data.getmPileNo());
				PileNo.appendChild(txtPileNo);
				Depth = document.createElement("Depth");
				txtDepth = document.createTextNode(data.getmDepth());
				Depth.appendChild(txtDepth);
				Pressure = document.createElement("Pressure");
				txtPressure = document.createTextNode(data.getmPressure());
				Pressure.appendChild(txtPressure);
				RotationCount = document.createElement("RotationCount");
				txtRotationCnt = document.createTextNode(data.getmRotationCount());
				RotationCount.appendChild(txtRotationCnt);
				TotalFlow = document.createElement("TotalFlow");
				txtTotalFlow = document.createTextNode(data.getmTotalFlow());
				TotalFlow.appendChild(txtTotalFlow);
				Torque = document.createElement("Torque");
				txtTorque = document.createTextNode(data.getmTorque());
				Torque.appendChild(txtTorque);
				SekoDate = document.createElement("SekoDate");
				txtSekoDate = document.createTextNode(data.getmSekoDate());
				SekoDate.appendChild(txtSekoDate);
				
				Latitude = document.createElement("Latitude");
				txtLatitude = document.createTextNode(data.getGPS_LATITUDE());
				Latitude.appendChild(txtLatitude);
				Longitude = document.createElement("Longitude");
				txtLongitude = document.createTextNode(data.getGPS_LONGITUDE());
				Longitude.appendChild(txtLongitude);
				Datetime = document.createElement("Datetime");
				txtDatetime = document.createTextNode(data.getGPS_DATE());
				Datetime.appendChild(txtDatetime);

	    		DataFile.appendChild(PileNo);
	    		DataFile.appendChild(Depth);
	    		DataFile.appendChild(Pressure);
	    		DataFile.appendChild(RotationCount);
	    		DataFile.appendChild(TotalFlow);
	    		DataFile.appendChild(Torque);
	    		DataFile.appendChild(SekoDate);
	    		
	    		DataFile.appendChild(Latitude);
	    		DataFile.appendChild(Longitude);
	    		DataFile.appendChild(Datetime);
	    		
	    		Root.appendChild(DataFile);
	    	}
			document.appendChild(Root);
			//ファイル書き込み
	    	TransformerFactory tfFactory = TransformerFactory.newInstance();
	    	// Output is indented; the namespaced key below sets the indent to 2 spaces.
	    	Transformer transformer = tfFactory.newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    	transformer.setOutputProperty("method","xml");
	    	transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
	    	transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "pilelist.xml")));

		} catch (Exception e) {
			throw new Exception();
		}
	}
	
	/**
	 * Writes work/resdata.xml with fixed machine and maker codes, the earliest SekoDate among the
	 * piles, the current time, the pile count, kouban, the zip name, the send status, the first
	 * pile's Kouhou, the user and project values and the GPS fix.
	 */
	private void saveResDataXML(String pKouban,String pFileNm,boolean pResult) throws Exception{
    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    	DocumentBuilder builder = null;
		try {
			// A far-future start value, so any real SekoDate parsed below replaces it in the
			// minimum search.
			String date = "2999/01/01 00:00";
	    	builder = dbFactory.newDocumentBuilder();
			Document document = builder.newDocument();
			Element Root = document.createElement("ResData");

			Element KishuCD = document.createElement("MachineType");
			Text txtKishuCD = document.createTextNode("01");
			KishuCD.appendChild(txtKishuCD);
			Element MakerCD = document.createElement("MakerId");
			Text txtMakerCD = document.createTextNode("NS");
			MakerCD.appendChild(txtMakerCD);
			
			// SekoDate text must match "yyyy/MM/dd HH:mm"; a value that does not parse throws and
			// is rethrown as a bare Exception.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Element Seko_Date = document.createElement("SekoDate");
			for (Iterator<PileData> it = mPileDataList.iterator(); it.hasNext();) {
				PileData pileDate = it.next();

				// Strictly earlier dates replace the current one, so on a tie the first pile's
				// text is kept; the stored text is the pile's own string.
				if(format.parse(date).after(format.parse(pileDate.getmSekoDate()))){//早い方
					date = pileDate.getmSekoDate();
				}
			}
			Text txtSekoDate = document.createTextNode(date);
			Seko_Date.appendChild(txtSekoDate);

			
			// TakeDate is the write time to the second, so the rewrite after a good upload carries
			// a later time.
			Date now = new Date();
			SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			
			Element Mese_Date = document.createElement("TakeDate");
			Text txtMeseDate = document.createTextNode(format2.format(now));
			Mese_Date.appendChild(txtMeseDate);
			
			Element Pile_Count = document.createElement("PileCount");
			Text txtPileCnt = document.createTextNode(String.valueOf(mPileDataList.size()));
			Pile_Count.appendChild(txtPileCnt);

			Element Result_Code = document.createElement("Kouban");
			Text txtKouban = document.createTextNode(pKouban);
			Result_Code.appendChild(txtKouban);
			
			Element Data_Cnt = document.createElement("DataFile");
			Text txtFileCode = document.createTextNode(pFileNm);
			Data_Cnt.appendChild(txtFileCode);
			
			// "1" only when called after a successful upload, otherwise "0".
			String result = "0";
			if(pResult){
				result = "1";
			} else {
				result = "0";
			}
			Element Kosu = document.createElement("SendStatus");
			Text txtResultCode = document.createTextNode(result);
			Kosu.appendChild(txtResultCode);

			Element system_Code = document.createElement("Kouhou");
			// Kouhou comes from the first pile only; an empty list throws here, which is rethrown
			// as a bare Exception.
			Text txtSystemCode = document.createTextNode(mPileDataList.get(0).getmKouhou());
			system_Code.appendChild(txtSystemCode);
			
			Element Unique_id = document.createElement("PhotoUniqueID");
			Text txtUnique_id = document.createTextNode(mPhoto_unique_id);
			Unique_id.appendChild(txtUnique_id);
			Element Userid = document.createElement("PhotoUserID");
			Text txtUserid = document.createTextNode(mPhoto_userid);
			Userid.appendChild(txtUserid);
			Element Projectnm = document.createElement("PhotoProjectNm");
			Text txtProjectnm = document.createTextNode(mPHOTO_PROJECTNM);
			Projectnm.appendChild(txtProjectnm);
			Element Projectaddress = document.createElement("PhotoProjectAddress");
			Text txtProjectAddress = document.createTextNode(mPHOTO_PROJECTADDRESS);
			Projectaddress.appendChild(txtProjectAddress);
			Element Projectno = document.createElement("PhotoProjectNo");
			Text txtProjectno = document.createTextNode(mPHOTO_PROJECTNO);
			Projectno.appendChild(txtProjectno);
			Element Latitude = document.createElement("Latitude");
			Element Longitude = document.createElement("Longitude");
			Element Satellitecnt = document.createElement("Satellitecnt");
			Element Datetime = document.createElement("Datetime");

			// The same fix query as in the per-row copy; without a fix, empty text and a satellite
			// count of "0" are used.
			if(!mGpsLocations.getLocationInfo(mSekoDateTime)){
				Text kara = document.createTextNode("");
				Text zero = document.createTextNode("0");

				Latitude.appendChild(kara);
				Longitude.appendChild(kara);
				Satellitecnt.appendChild(zero);
				Datetime.appendChild(kara);
			} else {
				Text txtLatitude = document.createTextNode(mGpsLocations.getGPS_LATITUDE());
				Text txtLongitude = document.createTextNode(mGpsLocations.getGPS_LONGITUDE());
				Text txtSatellitecnt = document.createTextNode(String.valueOf(mGpsLocations.getGPS_SATELLITECNT()));
				Text txtDatetime = document.createTextNode(mGpsLocations.getLOADDATE());

				Latitude.appendChild(txtLatitude);
				Longitude.appendChild(txtLongitude);
				Satellitecnt.appendChild(txtSatellitecnt);
				Datetime.appendChild(txtDatetime);
			}

			// The child order here, with Kouhou before Kouban, is the order written to the file,
			// not the order of creation above.
			Root.appendChild(KishuCD);
			Root.appendChild(MakerCD);
			Root.appendChild(Seko_Date);
			Root.appendChild(Mese_Date);
			Root.appendChild(Pile_Count);
			Root.appendChild(system_Code);
			Root.appendChild(Result_Code);
			Root.appendChild(Data_Cnt);
			Root.appendChild(Kosu);
			
			Root.appendChild(Unique_id);
			Root.appendChild(Userid);
			Root.appendChild(Projectnm);
			Root.appendChild(Projectaddress);
			Root.appendChild(Projectno);

			Root.appendChild(Latitude);
			Root.appendChild(Longitude);
			Root.appendChild(Satellitecnt);
			Root.appendChild(Datetime);

			document.appendChild(Root);
			//ファイル書き込み
	    	TransformerFactory tfFactory;
	    	
	    	tfFactory = TransformerFactory.newInstance();
	    	
	    	Transformer transformer = tfFactory.newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    	transformer.setOutputProperty("method","xml");
	    	transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
	    	transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "resdata.xml")));

		} catch (Exception e) {
			throw new Exception();
		}
	}

	/**
	 * Deletes each ticked row's pair by connect mode, then drops Wi-Fi and waits for mobile as the
	 * download does. The first failure skips the remaining rows and posts DELETE_ERROR.
	 */
	private void deleteFileThread() {
    	mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_deleting), true ,false);
    	mProgressDlg.setCancelable(false);

		mDeleteThread = new Thread(new Runnable() {
			public void run() {
				boolean bResult = false;
				try{
					ListDetailItem ldi;
					for(int i = 0; i < mDispFileList.size(); i++){
						ldi = mDispFileList.get(i);
						if(ldi.isChecked()){
							// USB mode uses the tree documents when a tree was picked, otherwise
							// the plain files under mDirPath.
							if(mConnectKbn == 1){
								if (mPickedDir != null) {
									deleteFileUsbDocument(findDocument(ldi.getFlashAirFileInfo().mFileNo));
								} else {
									deleteFileUsb(ldi.getFlashAirFileInfo());
								}
							} else if (mConnectKbn == 2){
								deleteFileFlashAir(ldi.getFlashAirFileInfo());
							}
						}
					}
					
					// Same switch to mobile as after a download, including the poll of up to 10 s.
					resetDefaultNetwork();
					WifiManager wifi = (WifiManager) FileListNISSYAActivity.this.getSystemService(Context.WIFI_SERVICE);
					wifi.setWifiEnabled(false);
					
					ConnectivityManager connManager = (ConnectivityManager) FileListNISSYAActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					long start = System.currentTimeMillis();
					while(mobile != null && !mobile.isConnected()){
						mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						long end = System.currentTimeMillis();
						if(end - start > 10000){
							break;
						}
					}
					bResult = true;
				} catch (Exception e) {
					e.printStackTrace();
					bResult = false;
				} finally{
					if(bResult){
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
					} else {
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
					}
				}
			}
		});
		mDeleteThread.start();
	}

	/**
	 * Deletes the SDATA csv and then the EDATA dat on the Wi-Fi source; if the SDATA delete fails,
	 * the EDATA delete is not tried.
	 */
	private void deleteFileFlashAir(FlashAirFileInfo pfileInfo) throws IOException{
		if(!FlashAirUtils.deleteFile(SDATA_PATH, pfileInfo.mFileNo + ".csv")) {
			throw new IOException();
		}
		if(!FlashAirUtils.deleteFile(EDATA_PATH, "E" + pfileInfo.mFileNo + ".dat")) {
			throw new IOException();
		}
	}
	
	// mDocumentList may hold SDATA files that INDEX.dat does not list, so a row finds its
	// document by file number, not by its display position.
	private DocumentList findDocument(String pFileNo) {
		// The SDATA name minus ".csv" must equal pFileNo exactly; with no match it returns null,
		// and callers then throw on use.
		for (DocumentList dList : mDocumentList) {
			if (dList.getSDATA().getName().replace(".csv", "").equals(pFileNo)) {
				return dList;
			}
		}
		return null;
	}
	
	/**
	 * The boolean results of DocumentFile.delete are not checked; only exceptions, such as a null
	 * EDATA, become IOException.
	 */
	private void deleteFileUsbDocument(DocumentList dList) throws IOException {
		try {
			dList.getSDATA().delete();
			dList.getEDATA().delete();
			
		} catch (Exception e) {
			throw new IOException();
		}
	}
	
	/**
	 * Missing files are skipped silently, so a pair already gone counts as deleted.
	 */
	private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException{
		try {
			File delFile = new File(mDirPath + SDATA_PATH + "/" + pfileInfo.mFileNo + ".csv");
			if(delFile.exists()){
				FileAccess.deleteFile(delFile);
			}
			delFile = new File(mDirPath + EDATA_PATH + "/" + "E" + pfileInfo.mFileNo + ".dat");
			if(delFile.exists()){
				FileAccess.deleteFile(delFile);
			}
		} catch (Exception e) {
			throw new IOException();
		}
	}
	
	/**
	 * Created while the activity is constructed, so it is bound to the UI thread's Looper, and
	 * worker threads use it to touch views and dialogs.
	 */
	protected Handler mSuperProgressbarHandler =  new Handler() {
		/**
		 * プログレスバー制御のハンドラ操作<br>
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {

			// ファイル取得終了
			case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
				// The list is drawn only if the reading dialog is still showing; if Back dismissed
				// it, the result is dropped.
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
					dispFileList();
				}
				break;
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
					String dialogMsg;
					// Only UPLOAD_OK or BACKUP_UPLOAD_OK returns RESULT_OK with DELETE_MODE false;
					// UPLOAD_NG shows the error text and sets no result. Closing the dialog
					// finishes the activity.
					if(mUploadStatus == UploadStatus.UPLOAD_OK || mUploadStatus == UploadStatus.BACKUP_UPLOAD_OK){
						dialogMsg = getText(R.string.message_upload_finish).toString();
						Intent intent = new Intent();
						intent.putExtra("DELETE_MODE", false);
						FileListNISSYAActivity.this.setResult(RESULT_OK, intent);
					} else {
						dialogMsg = getText(R.string.message_upload_finish_error).toString();
					}
					MessageDialog.showInformationDialog(FileListNISSYAActivity.this,getText(R.string.common_alert_title_information)
						,dialogMsg
						,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								FileListNISSYAActivity.this.finish();
							}
					});
				}
				break;
			// The error dialog is shown only if the progress dialog was still up.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:		//ダウンロード中にエラー発生
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
					showErrorDialog();
				}
				break;
			// Posted by the Wi-Fi enabling thread in initialize_end.
			case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
				//WIFI接続ダイアログ表示
				wifiConnectDisp(1);
				break;
			// Rows were replaced in place with set, so the adapter's list is the same object and
			// only needs a redraw.
			case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
				}
				((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
				break;
			case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.setMessage(mStrMsg);
				}
				break;
			// Posted by getUsbIndex after either pick flow; enables the actions and builds rows
			// from the filled mFlashAirFileList.
			case HANDLER_MESSAGE_TYPE_READ_FINISH:
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
				}
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(true);
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(true);
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(true);
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(true);
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(true);
				dispFileList();
				break;
			// The picked location lacked INDEX.dat, SDATA or EDATA.
			case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND:
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
				}
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(false);
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(false);
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(false);
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(false);
				FileListNISSYAActivity.this.findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(false);
				Toast.makeText(FileListNISSYAActivity.this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
				dispFileList();
				break;
			// The message depends on connect mode. Closing the dialog returns RESULT_OK with
			// DELETE_MODE true and finishes.
			case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
					String errMsg = "";
					if(mConnectKbn == 1){
						errMsg = getText(R.string.message_delete_finish_usb).toString();
					} else if(mConnectKbn == 2){
						errMsg = getText(R.string.message_delete_finish_flashair).toString();
					}
					MessageDialog.showInformationDialog(FileListNISSYAActivity.this,getText(R.string.common_alert_title_information)
							,errMsg
							,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.putExtra("DELETE_MODE", true);
									FileListNISSYAActivity.this.setResult(RESULT_OK, intent);
									FileListNISSYAActivity.this.finish();
								}
						});
				}
				break;
			// Uses the Wi-Fi delete error text in both modes and returns the same RESULT_OK with
			// DELETE_MODE true as success does.
			case HANDLER_MESSAGE_TYPE_DELETE_ERROR:
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
					String errMsg = getText(R.string.message_flashair_delete_error).toString();
					MessageDialog.showInformationDialog(FileListNISSYAActivity.this,getText(R.string.common_alert_title_information)
							,errMsg
							,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.putExtra("DELETE_MODE", true);
									FileListNISSYAActivity.this.setResult(RESULT_OK, intent);
									FileListNISSYAActivity.this.finish();
								}
						});
				}
				break;
			
			}
		}
	};

	
    /**
     * イベント処理<br>
     * 戻るボタン用のイベント処理
     */
    private OnClickListener OnBtnBackClick = new OnClickListener(){
    	@Override
    	public void onClick(View v){
    		// Same as the Back key except that no progress dialog is dismissed.
    		WifiManager wifi = (WifiManager) FileListNISSYAActivity.this.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
    		if(21 <= Build.VERSION.SDK_INT){
    			FileListNISSYAActivity.this.setMobileNetwork();
    		} else {
    			finish();
    		}
    	}
    };


    
    /**
     * イベント処理<br>
     * ダウンロードボタン用のイベント処理
     */
    private OnClickListener OnBtnDownLoadClick = new OnClickListener(){
    	@Override
    	public void onClick(View v){
    		// mDeleteMode turns this button into delete; exceptions are swallowed.
    		if(mDeleteMode){
    			try{
    				deleteFile();
    			} catch (Exception e) {
    			}
    		} else {
    			try{
    				downLoadFile();
    			} catch (Exception e) {
    			}
    		}
    	}
    };

    /**
     * イベント処理<br>
     * 接続ボタン用のイベント処理
     */
    private OnClickListener OnBtnConnectClick = new OnClickListener(){
    	@Override
    	public void onClick(View v){
    		try{
    			// Reopens the source picker for the current mode: the folder or tree picker for
    			// USB, WifiSelectActivity with kind 0 for Wi-Fi.
    			if(mConnectKbn == 1){
    				FolderDlgDisp();
    			} else if (mConnectKbn == 2){
    				wifiConnectDisp(0);
    			}
    		} catch (Exception e) {
    		}
    	}
    };
    
    /**
     * イベント処理<br>
     * 詳細ボタン用のイベント処理
     */
    private OnClickListener OnBtnDetailLoadClick = new OnClickListener(){
    	@Override
    	public void onClick(View v){
    		try{
    			// USB reads detail from copied csv files; Wi-Fi reads it through FlashAirUtils.
    			if(mConnectKbn == 1){
    				readDetailFileUsb();
    			} else if (mConnectKbn == 2){
    				readDetailFile();
    			}
    		} catch (Exception e) {
    		}
    	}
    };
    
    /**
     * イベント処理<br>
     * 全選択用のイベント処理
     */
    private OnClickListener OnBtnSelectAllClick = new OnClickListener(){
    	@Override
    	public void onClick(View v){
    		try{
    			// Ticks every row in the model and redraws; the list is not rebuilt.
    			for(int i = 0; i < mDispFileList.size(); i++){
    				mDispFileList.get(i).setChecked(true);
    			}
    			((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
    		} catch (Exception e) {
    		}
    	}
    };
    
    /**
     * イベント処理<br>
     * 日付選択用のイベント処理
     */
    private OnClickListener OnBtnSelectDateClick = new OnClickListener(){
    	@Override
    	public void onClick(View v){
    		// Shows a dialog listing each distinct row date with a tick box; Select then ticks the
    		// rows whose dates were chosen.
    		try{
    			// レイアウトInflater取得
    			LayoutInflater inflater = getLayoutInflater();

    			View dialogLayout = inflater.inflate(R.layout.dialog_list_dialog, (ViewGroup) findViewById(R.id.dialog_layout)); 
    			
        		AlertDialog.Builder builder = new AlertDialog.Builder(FileListNISSYAActivity.this);
        		builder.setCancelable(false)
        				.setTitle(R.string.dialog_title)
        				.setView(dialogLayout);
        		final AlertDialog dialog = builder.show();

        		mDialogList = new ArrayList<DialogListDetailItem>();
        		String itemDate;
            	boolean addFlg;
    			for(ListDetailItem item: mDispFileList) {
    				itemDate = "";
    				// Read rows carry a date with a time after a space, so only the part before
    				// the first space is used; unread rows use DATE as it stands.
    				if (item.getReadKbn()) {
    					int index = item.DATE().indexOf(" ");
    					itemDate = item.DATE().substring(0, index);
    				} else {
    					itemDate = item.DATE();
    				}
    				
    				//カレンダー選択用リストに一覧を追加。重複は追加しない。
    				
					addFlg = true;
					// Linear duplicate check, so each date appears once, in first-seen row order.
					for(DialogListDetailItem dialogItem: mDialogList) {
						if (itemDate.equals(dialogItem.DATE())) {
							addFlg = false;
						}
					}
					if (addFlg) {
						DialogListDetailItem dataDetailItem = new DialogListDetailItem(itemDate);
						dataDetailItem.setChecked(false);
						mDialogList.add(dataDetailItem);
					}
    			}
 
    			// ListViewの設定
    			ListView dateListView = (ListView) dialogLayout.findViewById(R.id.DialogListViewMain); 
    			dateListView.setAdapter(new DialogListViewAdapter(FileListNISSYAActivity.this));
    			((DialogListViewAdapter) dateListView.getAdapter()).notifyDataSetInvalidated();
 
    			// 選択ボタン
    			Button selectBtn = (Button) dialogLayout.findViewById(R.id.dialog_btn_select);
    			selectBtn.setOnClickListener(new OnClickListener() {
    			  @Override
    			  public void onClick(View v) {
    				  // For each ticked date, matching rows are ticked and other rows are unticked
    				  // unless their date was handled earlier. Example: with dates D1 and D2
    				  // ticked, the D1 pass ticks D1 rows and unticks the rest, and the D2 pass
    				  // ticks D2 rows while keeping D1 rows because D1 is in chkDateList. With no
    				  // date ticked, nothing changes.
    				  List<String> chkDateList = new ArrayList<String>();
      				for(DialogListDetailItem dialogItem: mDialogList) {
      					if (dialogItem.isChecked()) {
              				for(ListDetailItem item: mDispFileList) {
              					String itemDate = "";
              					if (item.getReadKbn()) {
              						int index = item.DATE().indexOf(" ");
              						itemDate = item.DATE().substring(0, index);
              					} else {
              						itemDate = item.DATE();
              					}
              					
              					if (dialogItem.DATE().equals(itemDate)) {
              						item.setChecked(true);
              					} else {
              						if (!chkDateList.contains(itemDate)) {
              							item.setChecked(false);
              						}
              					}
                			}
      						chkDateList.add(dialogItem.DATE());
      					}
      				}
      				
      			((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
    				  dialog.dismiss(); 
    			  }
    			});
 
    			// キャンセルボタン
    			Button cancelBtn = (Button) dialogLayout.findViewById(R.id.dialog_btn_cancel);
    			cancelBtn.setOnClickListener(new OnClickListener() {
    			  @Override
    			  public void onClick(View v) {
    				  dialog.dismiss(); 
    			  }
    			});
    			
    		} catch (Exception e){
    		}
    	}
    };

    
    /**
     * イベント処理<br>
     * 選択解除用のイベント処理
     */
    private OnClickListener OnBtnReleaseAllClick = new OnClickListener(){
    	@Override
    	public void onClick(View v){
    		try{
    			for(int i = 0; i < mDispFileList.size(); i++){
    				mDispFileList.get(i).setChecked(false);
    			}
    			((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
    		} catch (Exception e) {
    		}
    	}
    };
    
    /**
     * イベント処理<br>
     * ホームページ用のイベント処理
     */
    private OnClickListener OnImgFooterLogoClick = new OnClickListener(){
    	@Override
    	public void onClick(View v){
    		try{
    			// Opens the footer link in a viewer activity; failures are swallowed.
    			Uri uri = Uri.parse(DRADELOR_HOMEPAGE);  
    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
    			startActivity(intent);
    		} catch (Exception e) {
    		}
    	}
    };

	
    /**
     * Row model wrapping one FlashAirFileInfo with a tick flag and a flag for whether its detail
     * has been read; the getters read the wrapped entry's fields directly.
     */
    class ListDetailItem {
        private FlashAirFileInfo mDataFlashAirFileInfo;
        private boolean _isChecked = false;
        private boolean mReadKbn = false;
        
        public ListDetailItem(FlashAirFileInfo pData) {
        	this.mDataFlashAirFileInfo = pData;
        }

        protected boolean isChecked() {return this._isChecked;} 
        protected void setChecked(boolean pIsChecked) { this._isChecked = pIsChecked;} 
        protected FlashAirFileInfo getFlashAirFileInfo() { return this.mDataFlashAirFileInfo;} 
        
        public String FILE_NO(){
        	return this.mDataFlashAirFileInfo.mFileNo;
        }
        public String PILE_NO(){
        	return this.mDataFlashAirFileInfo.mPileNo;
        }
        public String DATE(){
        	return this.mDataFlashAirFileInfo.mDate;
        }
        public String KOUHOU(){
        	return this.mDataFlashAirFileInfo.mKouhouDisp;
        }
        public String DEPTH(){
        	return this.mDataFlashAirFileInfo.mDepth;
        }
        public boolean getReadKbn(){
        	return this.mReadKbn;
        }
        public void setReadKbn(boolean pReadKbn){
        	this.mReadKbn = pReadKbn;
        }
        public boolean ISDIRECTORY(){
        	return this.mDataFlashAirFileInfo.isDirectory();
        }
		/**
		 * Concatenation of pile number, file number, depth and date, used as the row view's tag.
		 */
		public String TAGSTRING(){
			return this.mDataFlashAirFileInfo.mPileNo + this.mDataFlashAirFileInfo.mFileNo + this.mDataFlashAirFileInfo.mDepth + this.mDataFlashAirFileInfo.mDate;
		}
    }
    
    /**
     * ListDetailItem 比較クラス(ファイル番号用)<br>
     */
    class NameComparator implements Comparator<ListDetailItem> {
        /**
         * Plain string comparison with the arguments swapped, which gives descending order.
         */
        public int compare(ListDetailItem o1, ListDetailItem o2) {
            String str1 = o1.FILE_NO();
            String str2 = o2.FILE_NO();

            //逆順でソート
			return str2.compareTo(str1);
        }
    }
	
	
    /**
     * リストビューアダプター定義（地点選択）<br>
     */
    private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {
        /**
         * Backs the list with mDispFileList and uses the file number view as the ArrayAdapter text
         * view.
         */
        public ListViewAdapter(Context pContext) {
            super(pContext,R.layout.file_list_nissya_dtl ,R.id.FileListNISSYADtlFileNo,mDispFileList);
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused; otherwise ArrayAdapter inflates the row layout.
            if (convertView == null) {
            	convertView = super.getView(position, convertView, parent);
            }
            
            // Every field is set on each bind, so a recycled view shows the current row only.
            final ListDetailItem dataFlashAir = mDispFileList.get(position);
            String tag = dataFlashAir.TAGSTRING();
            convertView.setTag(tag);
            final CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.FileListNISSYADtlCheck);
			TextView tvFileNo = (TextView)convertView.findViewById(R.id.FileListNISSYADtlFileNo);
			TextView tvPointNo = (TextView)convertView.findViewById(R.id.FileListNISSYADtlPointNo);
			TextView tvKouhou =(TextView)convertView.findViewById(R.id.FileListNISSYADtlKouhou);
			TextView tvDate =(TextView)convertView.findViewById(R.id.FileListNISSYADtlUpdateDate);
			TextView tvDepth =(TextView)convertView.findViewById(R.id.FileListNISSYADtlDepth);

			
			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
            
			// The tick box carries its row position, reset on each bind, so clicks on recycled
			// views toggle the right row in the model.
			ckOutput.setTag(Integer.valueOf(position));
			ckOutput.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView)v;
					ListDetailItem ldi = mDispFileList.get(position);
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
     * Date entry in the date-select dialog with its own tick flag.
     */
    class DialogListDetailItem {
        private String date;
        private boolean _isChecked = false;
        
        public DialogListDetailItem(String pStrDate) {
        	date = pStrDate;
        }

        protected boolean isChecked() {return this._isChecked;} 
        protected void setChecked(boolean pIsChecked) { this._isChecked = pIsChecked;} 
        
        public String DATE(){
        	return this.date;
        }
		public String TAGSTRING(){
			return "" + this.date;
		}
    }
    
    
    /**
     * Same binding scheme as ListViewAdapter, over mDialogList.
     */
    private class DialogListViewAdapter extends ArrayAdapter<DialogListDetailItem> {
    	
        public DialogListViewAdapter(Context pContext) {
            super(pContext,R.layout.dialog_list_dtl ,R.id.DialogListDtlDateTime,mDialogList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
            	convertView = super.getView(position, convertView, parent);
            }
            
            final DialogListDetailItem dataFlashAir = mDialogList.get(position);
            String tag = dataFlashAir.TAGSTRING();
            convertView.setTag(tag);
            final CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.DialogListDtlCheck);
			TextView tvDate =(TextView)convertView.findViewById(R.id.DialogListDtlDateTime);

			
			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
            
			ckOutput.setTag(Integer.valueOf(position));
			ckOutput.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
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
     * Network callback for Wi-Fi transport. On a new network it binds the whole process to it, and
     * after setMobileNetwork it finishes the activity on any event.
     */
    @SuppressLint("NewApi")
	class MyCallback extends ConnectivityManager.NetworkCallback {
    	@Override
    	public void onAvailable(Network network) {
    		super.onAvailable(network);
    		// Binding makes later sockets of this process use the Wi-Fi network; clearing mFlag on
    		// success releases the wait in getFileList.
    		boolean setNetwork = ConnectivityManager.setProcessDefaultNetwork(network);
    		if(setNetwork){
    			mFlag = false;
    		}
    		if(mFinishFlg){
    			FileListNISSYAActivity.this.finish();
    		}
    	}
    	/**
    	 * Loss of the network has no effect unless setMobileNetwork has already run.
    	 */
    	@Override
    	public void onLost(Network network){
    		super.onLost(network);
    		if(mFinishFlg){
    			FileListNISSYAActivity.this.finish();
    		}
    	}

    }

	/**
	 * 内部関数<br>
	 */
	@Override
	protected void dispDataRefresh(){
	}

	@Override
	public void onClickFolderSelect(final File file) {
    	// Lists are reset first, so a cancelled pick shows an empty list.
    	mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
    	mDispFileList = new ArrayList<ListDetailItem>();
    	// A null file means the folder dialog was cancelled.
    	if(file != null){
    		// Cleared before checking, so a folder without the needed files leaves no old folder
    		// selected.
    		mDirPath = "";
        	mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true ,false);
        	mProgressDlg.setCancelable(false);
        	mReadThread = new Thread(new Runnable() {
        		public void run() {
        			File index = new File(file.getAbsolutePath() + "/" + INDEX_FILE);
        			File sdata = new File(file.getAbsolutePath() + SDATA_PATH);
        			File edata = new File(file.getAbsolutePath() + EDATA_PATH);
        			
        			// INDEX.dat, SDATA and EDATA must all exist under the chosen folder.
        			if(index.exists() && sdata.exists() && edata.exists()){
        				File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + INDEX_FILE);
        				// A failed index copy is only logged; parsing then reads whatever file is
        				// in the DOWNLOAD folder.
        				try {
        					FileAccess.copyFile(index, destFile);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				
        				mDirPath = file.getAbsolutePath();

        				mSDATANameList = new ArrayList<String>();
        				for(File item: sdata.listFiles()) {
        					mSDATANameList.add(item.getName().replace(".csv", ""));
        				}

        				// Fills mFlashAirFileList and posts READ_FINISH.
        				getUsbIndex(destFile);
	        		} else {
	    				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
	        		}
        		}
        	});
        	mReadThread.start();
    	} else {
    		// Cancel path: the actions are disabled until a folder is picked.
    		this.findViewById(R.id.FileListNISSYABtnDownLoad).setEnabled(false);
    		this.findViewById(R.id.FileListNISSYABtnDetailLoad).setEnabled(false);
    		this.findViewById(R.id.FileListNISSYABtnSelectAll).setEnabled(false);
    		this.findViewById(R.id.FileListNISSYABtnReleaseAll).setEnabled(false);
    		this.findViewById(R.id.FileListNISSYABtnSelectDate).setEnabled(false);
    		Toast.makeText(FileListNISSYAActivity.this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
			dispFileList();
    	}
	}

	
	/**
	 * USB用フォルダ選択ダイアログ表示<br>
	 */
	public void FolderDlgDisp(){
    	// Android4.4.x以下
    	if(Build.VERSION.SDK_INT <= 20) {
    		//プログレスバー表示中のときは消す
			if(mProgressDlg != null && mProgressDlg.isShowing()){
				// The reading dialog from onCreate would cover the picker, so it is dismissed
				// first.
				mProgressDlg.dismiss();
			}
    		// Below API 21 a file-based folder dialog rooted at external storage returns through
    		// onClickFolderSelect.
    		FolderSelectDialog dialog = new FolderSelectDialog(this);
			dialog.setOnFolderSelectDialogListener(this);
		

    		//パスは外部ストレージのパスを設定
			String strPath = Environment.getExternalStorageDirectory().getPath();
			dialog.show(strPath);
    	} else if (Build.VERSION.SDK_INT >= 21) {
    	// Android5.0以上
    		Intent intentUsb;
    		// On API 21+ the document tree picker returns through onActivityResult with
    		// OPEN_DOCUMENT_TREE_REQUEST.
    		intentUsb = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    		startActivityForResult(intentUsb, OPEN_DOCUMENT_TREE_REQUEST);
    	}

	}
	
	
	/**
	 * Orders by full SDATA name, ".csv" included, with the arguments swapped for descending order.
	 */
	class DocumentListComparator implements Comparator<DocumentList> {
		public int compare(DocumentList o1, DocumentList o2) {
			String str1 = o1.getSDATA().getName();
			String str2 = o2.getSDATA().getName();
			
			//逆順でソート
			return str2.compareTo(str1);
		}
		
	}
	

	
	/**
	 * Parses each index line into a FlashAirFileInfo with "0" as the second argument and keeps
	 * only entries whose file number has an SDATA csv. mFlashAirFileList must already be a list,
	 * as both pick flows ensure.
	 */
	private void getUsbIndex(File pIndexFile) {
        BufferedReader brReader = null;

        try {
        	String line;
			brReader = new BufferedReader(new FileReader(pIndexFile));

			// １行ずつ読み込んで区切り文字（カンマ）で分割
			while ((line = brReader.readLine()) != null) {

				FlashAirFileInfo info = new FlashAirFileInfo(line, "0");
				// Index entries without a matching SDATA file are dropped, so no row can point at
				// a missing csv.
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
        
        // Posted even after a read error, so the list shows whatever entries were parsed before
        // the failure.
        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);
    }
	
	/**
	 * Copies a content URI into a local file with a 1 KB buffer. Errors are only logged and may
	 * leave a partial file; both streams are closed in finally.
	 */
	private void copyFile(Uri pUri, File pFile) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getContentResolver().openInputStream(pUri);
			os = new FileOutputStream(pFile);
			
			byte[] buffer = new byte[1024];
	        int length = is.read(buffer);
	        // The loop stops when read returns -1 at end of stream.
	        while (length > 0) {
	            os.write(buffer, 0, length);
	            length = is.read(buffer);
	        }
	        os.flush();
	        os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileAccess.closeQuietly(os);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Pairs an SDATA document with its EDATA document; EDATA stays null until a matching name is
	 * found.
	 */
	class DocumentList {
		private DocumentFile mSDATAFile;
		private DocumentFile mEDATAFile;
		private boolean mReadKbn;

		public DocumentList(DocumentFile pDocumentFile) {
			mSDATAFile = pDocumentFile;
			mEDATAFile = null;
			mReadKbn = false;
		}
		
		public void setSDATA(DocumentFile pSDATA) {
			mSDATAFile = pSDATA;
		}
		
		public DocumentFile getSDATA() {
			return mSDATAFile;
		}
		
		public void setEDATA(DocumentFile pEDATA) {
			mEDATAFile = pEDATA;
		}
		
		public DocumentFile getEDATA() {
			return mEDATAFile;
		}
		
        public void setReadKbn(boolean pReadKbn){
        	mReadKbn = pReadKbn;
        }
		
        public boolean getReadKbn(){
        	return mReadKbn;
        }
	}

	//Wi-Fiスリープ設定の確認
	private void checkSetting(){
		// Reads the Wi-Fi sleep policy; if the setting is missing, the value stays -1 and no case
		// in the switch below matches it.
		int wifiSleep = -1;
		try {
			wifiSleep = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		int stCount = vPreferences.getInt(PREFERENCES_KEY, 0);
		// The prompt is considered only when the stored count is 0; otherwise the count is
		// decremented and saved.
		if(stCount == 0){
			// For the default policy and the "never while plugged" policy, a three-button dialog
			// is shown: the first button opens Wi-Fi IP settings, the second does nothing, and the
			// third stores START_COUNT to skip the prompt on later starts.
			switch(wifiSleep){
			case Settings. System.WIFI_SLEEP_POLICY_DEFAULT:	
			{
				// wifi_sleep_policyがデフォルトの場合。
				MessageDialog.showConfirmAfterDialog(this
						,this.getString(R.string.message_setting_title)
						,this.getString(R.string.message_setting)
						,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FileListNISSYAActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
					}
				}
				,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//何もしない
					}
				}
				,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = vPreferences.edit();
						editor.putInt(PREFERENCES_KEY, START_COUNT);
						editor.commit();
					}
				});
			break;
			}
			case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
			{
				//充電中のときだけスリープなし。
				MessageDialog.showConfirmAfterDialog(this
						, this.getString(R.string.message_setting_title)
						, this.getString(R.string.message_setting)
						, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,  int which) {
								FileListNISSYAActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
							}
						}
						, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,  int which) {
									//何もしない
								}
						}
						, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dailog,  int witch) {
								SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
								SharedPreferences.Editor editor = vPreferences.edit();
								editor.putInt(PREFERENCES_KEY, START_COUNT);
								editor.commit();
							}
						}
				);
				break;
			}
			default:
				break;
			}
		}else{
			// Counts down the starts left before the prompt may appear again.
			SharedPreferences.Editor editor = vPreferences.edit();
			stCount--;
			editor.putInt(PREFERENCES_KEY, stCount);
			editor.commit();
		}
	}
	@SuppressLint("NewApi")
	public void setMobileNetwork(){
		// Finishes, then sets mFinishFlg so MyCallback also finishes on any later network event;
		// callers turn Wi-Fi off before calling it.
		this.finish();
		mFinishFlg = true;
	}
	
	@SuppressLint("NewApi")
	public void resetDefaultNetwork(){
		// Only on API 21+: unbinds the process from any network so traffic follows the system
		// default, and unregisters MyCallback.
		if(21 <= Build.VERSION.SDK_INT){
			//デフォルトのネットワークをNULLにセット。Wifi→モバイル網へ変更 
			if(ConnectivityManager.getProcessDefaultNetwork() != null){
				ConnectivityManager.setProcessDefaultNetwork(null);			
			}
			// 通信終了したときに登録解除
			if(mCallback != null){
				// Unregistering a callback that is not registered throws IllegalArgumentException,
				// which is logged and ignored, so this method may run more than once.
				try{
					ConnectivityManager connManager = (ConnectivityManager) FileListNISSYAActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					connManager.unregisterNetworkCallback(mCallback);
				} catch (IllegalArgumentException e){
					e.printStackTrace();
				}
			}
		}
	}
	
}
