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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
 * データダウンロード画面
 */
public class FileListTRAActivity extends GWebBaseActivity implements FolderSelectDialog.OnFolderSelectDialogListener {
	/**** 定数・変数 ****/
	public static final int START_COUNT = 10;											// スタートカウント
	/**
	 * Folder name searched on both sources; the SAF scan in onActivityResult compares against the
	 * same name without the leading slash, so the two spellings must be changed together.
	 */
	public static final String TRA_LOG_DIR = "/SECORECO";								// TRAログファイル出力先ディレクトリ
	/**
	 * Request code for the SAF folder picker started by FolderDlgDisp on API 21 and later;
	 * onActivityResult uses it to tell that result apart from the Wi-Fi selection screen's.
	 */
	public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;							// 外部ストレージアクセス許可
	private static final String DRADELOR_HOMEPAGE = "http://www.maker.example/";			// フッターロゴ遷移先
	/**
	 * SharedPreferences file and key holding a countdown for checkSetting: a stored 0 lets the
	 * Wi-Fi sleep advice dialog appear, any other value is decremented by one per check and the
	 * dialog is skipped.
	 */
	private static final String PREFERENCES_NAME = "showDialog";						// 設定:ファイル名
	private static final String PREFERENCES_KEY = "startCount";							// 設定:キー
	/**
	 * Request code for WifiSelectActivity, started by wifiConnectDisp; its result is handled by
	 * the first branch of onActivityResult.
	 */
	private static final int REQUEST_ID_WIFICONNECT = 20;								// 呼び出し先アクティビティID(wifi接続用)

	/**
	 * 1 for storage mode and 2 for Wi-Fi mode, set from the ConnectKbn extra in initialize_begin;
	 * any other extra leaves it 0, and then the connect button, the menus and the per-source
	 * download and delete branches do nothing.
	 */
	private int mConnectKbn;															// 接続識別
	private ListView mListView;															// ListView
	/**
	 * Shared by every long operation and replaced by each new one; most handler cases act only
	 * while it is showing, so a dialog already dismissed elsewhere turns the matching completion
	 * message into a no-op.
	 */
	private ProgressDialog mProgressDlg = null;											// プログレスダイアログ
	/**
	 * Holds the worker of getFileList and also the download worker of downLoadFileListThread; the
	 * reference is only stored, never joined.
	 */
	private Thread mListGetThread;														// 一覧取得スレッド
	
	/**
	 * Unique dates shown in the date-selection dialog, rebuilt from mDispFileList each time that
	 * dialog opens.
	 */
	private List<DialogListDetailItem> mDialogList;										// 日付一覧情報
	/**
	 * Raw folder entries from either source; getFileList fills it from FlashAirUtils.getDirList,
	 * readDetailFileUsb from the picked folder, and dispFileList turns it into mDispFileList.
	 */
	private List<FlashAirFileInfo> mFlashAirFileList;									// 一覧情報記憶リスト(FLASHAIR)
	/**
	 * Backing list of ListViewAdapter. ArrayAdapter keeps the list object it was built with, so
	 * whenever this field is reassigned dispFileList must run to create a new adapter, otherwise
	 * the row count and getView read different lists.
	 */
	private List<ListDetailItem> mDispFileList;											// 一覧情報記憶リスト
	/**
	 * Stage reached by the download worker; showErrorDialog picks its text from it, and the
	 * DOWNLOAD_FINISH case treats UPLOAD_OK and BACKUP_UPLOAD_OK as success.
	 */
	private FlashAirUtils.UploadStatus mUploadStatus;									// ダウンロードステータス
	/**
	 * One PileData per .tra file of the downloaded folder; both XML writers read it, and
	 * saveResDataXML takes the Kouhou value from its first element, so it must not be empty when
	 * that runs.
	 */
	private List<PileData> mPileDataList;												// 杭データリスト
	private Thread mReadThread;															// フォルダ読込スレッド
	/**
	 * Start time of the download, passed to mGpsLocations.getLocationInfo for every pile and again
	 * for resdata.xml, so all of them get the same GPS fix.
	 */
	private long mSekoDateTime;															// 施工日時
	/**
	 * Holds the worker of readDetailFileUsb and also the delete-all worker started from the
	 * options menu.
	 */
	private Thread mReadDetailThread;													// 一覧読込スレッド
	private Thread mwifiConnectThread;													// wifi接続スレッド
	/**
	 * Wi-Fi network callback, created once on API 21 and later, registered in initialize_end or
	 * onActivityResult and unregistered by resetDefaultNetwork before each new registration.
	 */
	private MyCallback mCallback;														// ネットワークコールバック

	/**
	 * Worker started by deleteFileThread for deleting the checked folders.
	 */
	private Thread mDeleteThread;														// 削除スレッド
	/**
	 * Message codes posted by worker threads to mSuperProgressbarHandler; the handler switches on
	 * these values, so each must stay distinct.
	 */
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;							// Handlerメッセージ識別(初期化完了)
	protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;						// Handlerメッセージ識別(一覧取得完了)
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH = 2;						// Handlerメッセージ識別(データ取込完了)
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR = 3;						// Handlerメッセージ識別(データ取込エラー)
	protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI = 6;							// Handlerメッセージ識別(wifi接続)
	protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH = 7;					// Handlerメッセージ識別(USB一覧取得完了)
	protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE = 8;						// Handlerメッセージ識別(プログレス変更)
	protected final int HANDLER_MESSAGE_TYPE_READ_FINISH = 9;							// Handlerメッセージ識別(外部ファイル一覧読み込み完了)
	protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND = 10;					// Handlerメッセージ識別(外部ファイル一覧データなし)
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND = 11;				// Handlerメッセージ識別(ダウンロードデータなし)
	protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH = 12;						// Handlerメッセージ識別(ファイル削除完了)
	protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR = 13;						// Handlerメッセージ識別(ファイル削除エラー)

	/**
	 * Work and data paths come from intent extras and have names appended directly, e.g. a work
	 * path ending in a separator gives WORK/DOWNLOAD/ and WORK/file/, so both extras must end with
	 * a path separator.
	 */
	private String mPHOTOPLUS_WORK_PATH = "";											// ワークディレクトリ
	private String mPHOTOPLUS_DATA_PATH = "";											// データディレクトリ
	private String mPHOTOPLUS_WORK_FILE_PATH = "";										// ワークファイルパス
	private String mPHOTOPLUS_DOWNLOAD_PATH = "";										// ダウンロードパス
	/**
	 * Values from the intent that are written into resdata.xml; the unique id, user id and project
	 * number are also passed to DataBackupSend.
	 */
	private String mPhoto_unique_id;													// PHOTOPLUS側ユーザID
	private String mPhoto_userid;														// PHOTOPLUS側ライセンスコード
	/**
	 * An empty project number makes the download use the timestamp file name as the Kouban value
	 * instead.
	 */
	private String mPHOTO_PROJECTNO = "";												// 工事番号
	private String mPHOTO_PROJECTNM = "";												// 工事名称
	private String mPHOTO_PROJECTADDRESS = "";											// 工事場所

	/**** メニュー ****/
	private final int MENU_BACK = Menu.FIRST + 1;										// メニュー識別：終了
	private final int MENU_DOWNLOAD = Menu.FIRST + 2;									// メニュー識別：ダウンロード
	private final int MENU_DATESELECT = Menu.FIRST + 3;									// メニュー識別：日付選択
	private final int MENU_CONNECT = Menu.FIRST + 4;									// メニュー識別：USB or WIFI
	/**
	 * The delete item is added to the options menu only in Wi-Fi mode and wipes the whole device
	 * root through FlashAirUtils.deleteAllFiles.
	 */
	private final int MENU_DELETE = Menu.FIRST + 5;										// メニュー識別：FLASHAIR内データ削除

	/**
	 * Network wait flag: set true before the Wi-Fi callback is registered and cleared by
	 * MyCallback.onAvailable once the process is bound to that network; the getFileList worker
	 * waits on it for at most 10 s and then clears it itself.
	 */
	private boolean mFlag = false;														// フラグ
	/**
	 * Cleared in onResume; initialize_begin spins on it for at most 3 s.
	 */
	private boolean mInitFlag = true;													// フラグ(初期化完了)

	/**
	 * Set by the cancel button of the list progress dialogs; only the loops in readDetailFileUsb
	 * read it, stopping after the current folder.
	 */
	private boolean mCancelFlg = false;													// キャンセルフラグ
	/**
	 * Progress text written by workers just before they post CHANGE_MESSAGE; it also holds the
	 * server message for BACKUP_UPLOAD_NG, which showErrorDialog displays.
	 */
	private String mStrMsg = "";														// 汎用文字列(プログレスで使用)
	/**
	 * Root picked in FolderSelectDialog; it is set only when that root holds at least one SECORECO
	 * subfolder, and the read, download and delete code test it for empty to choose the legacy
	 * branch.
	 */
	private String mDirPath = "";														// レガシーモード選択フォルダ

	/**
	 * Tree URI returned by the SAF picker; read by the folder scan thread in onActivityResult.
	 */
	private Uri mTreeUri;																// SAF選択フォルダ
	/**
	 * Top-level entries of the picked tree, kept only when a SECORECO subfolder was found; a
	 * non-null value selects the SAF branches for reading, downloading and deleting.
	 */
	private DocumentFile[] mPickedDir = null;											// SAF選択フォルダ
	/**
	 * Subfolders of SECORECO found through SAF, sorted by name descending.
	 */
	private List<DocumentList> mDocumentList = null;									// SAF選択フォルダ内サブフォルダリスト
	/**
	 * Subfolders of SECORECO found through the legacy folder dialog, sorted by name descending.
	 */
	private List<DocumentList> mDirFileList = null;										// 選択フォルダ内サブフォルダリスト

	/**
	 * Set by setMobileNetwork after finish(); MyCallback calls finish() again when it fires with
	 * this set.
	 */
	private boolean mFinishFlg = false;													// 最終フラグ
	private InternetAccess mInternetAccess = null;										// インターネットアクセス
	private DataSystem mDataSystem = null;												// システムデータ
	/**
	 * Chooses what the download button does (delete when true) and which error text
	 * showErrorDialog uses.
	 */
	private boolean mDeleteMode = false;												// 処理識別(true:削除、false:ダウンロード)

	/***************************************************
	 * 内部クラス：ListViewアダプタ
	 ***************************************************/
	private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {
		/**
		 * Passes mDispFileList by reference, so the adapter's row count follows that exact list
		 * object.
		 */
		public ListViewAdapter(Context pContext) {
			super(pContext, R.layout.file_list_tra_dtl, R.id.FileListTRADtlFileNo,
					FileListTRAActivity.this.mDispFileList);
		}

		/**
		 * Rows are built by super.getView only when no recycled view exists, which also fills the
		 * file number view; every field and the check mark are then set from the item so a
		 * recycled row never keeps an old state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}

			// Reads the field directly, so it relies on the field and the adapter still pointing
			// at the same list.
			ListDetailItem dataFlashAir = FileListTRAActivity.this.mDispFileList.get(position);
			String tag = dataFlashAir.TAGSTRING();

			convertView.setTag(tag);

			// 各要素設定
			CheckedTextView ckOutput = (CheckedTextView) convertView.findViewById(R.id.FileListTRADtlCheck);
			TextView tvFileNo = (TextView) convertView.findViewById(R.id.FileListTRADtlFileNo);
			TextView tvDate = (TextView) convertView.findViewById(R.id.FileListTRADtlUpdateDate);

			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			// The check view's tag holds the row position; the row click listener in
			// initialize_end handles toggling for this list.
			ckOutput.setTag(position);

			tvFileNo.setText(dataFlashAir.FILE_NO());
			tvDate.setText(dataFlashAir.DATE());

			return (convertView);
		}
	}

	/***************************************************
	 * 内部クラス：ListView明細項目
	 ***************************************************/
	class ListDetailItem {
		/**
		 * Wraps one FlashAirFileInfo with a check flag; only dispFileList creates these and it
		 * starts them unchecked.
		 */
		private FlashAirFileInfo mDataFlashAirFileInfo;
		private boolean _isChecked = false;

		public ListDetailItem(FlashAirFileInfo pData) {
			this.mDataFlashAirFileInfo = pData;
		}
		protected boolean isChecked() { return _isChecked; }
		protected void setChecked(boolean pIsChecked) { this._isChecked = pIsChecked; }
		protected FlashAirFileInfo getFlashAirFileInfo() { return this.mDataFlashAirFileInfo; }

		public String FILE_NO() { return this.mDataFlashAirFileInfo .mFileNo ; }
		public String PILE_NO() { return this.mDataFlashAirFileInfo .mPileNo ; }
		public String DATE() { return this.mDataFlashAirFileInfo .mDate ; }
		public String KOUHOU() { return this.mDataFlashAirFileInfo .mKouhouDisp ; }
		public String DEPTH() { return this.mDataFlashAirFileInfo .mDepth ; }
		public boolean ISDIRECTORY() { return this.mDataFlashAirFileInfo .isDirectory() ; }

		/**
		 * Row tag built from pile number, file number, depth and date joined with no separator;
		 * null fields appear as the text null.
		 */
		public String TAGSTRING() {
			return ("" + this.mDataFlashAirFileInfo .mPileNo +
				this.mDataFlashAirFileInfo .mFileNo
				+ this.mDataFlashAirFileInfo .mDepth
				+ this.mDataFlashAirFileInfo .mDate);
		}
	}

	/***************************************************
	 * 内部クラス：日付ListViewアダプタ
	 ***************************************************/
	private class DialogListViewAdapter extends ArrayAdapter<DialogListDetailItem> {
		public DialogListViewAdapter(Context pContext) {
			super(pContext, R.layout.dialog_list_dtl, R.id.DialogListDtlDateTime,
					FileListTRAActivity.this.mDialogList);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}

			DialogListDetailItem dataFlashAir = FileListTRAActivity.this.mDialogList.get(position);
			String tag = dataFlashAir.TAGSTRING();

			convertView.setTag(tag);

			// 各要素設定
			CheckedTextView ckOutput = (CheckedTextView) convertView.findViewById(R.id.DialogListDtlCheck);
			TextView tvDate = (TextView) convertView.findViewById(R.id.DialogListDtlDateTime);

			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			ckOutput.setTag(position);
			// In the date dialog each check toggles on its own, so several dates can be checked at
			// once; the position comes back from the view's tag.
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView) v;
					DialogListDetailItem ldi = FileListTRAActivity.this.mDialogList.get(position);
					ldi.setChecked(!ldi.isChecked());
					chk.setChecked(ldi.isChecked());
				}
			});

			tvDate.setText(dataFlashAir.DATE());

			return (convertView);
		}
	}

	/***************************************************
	 * 内部クラス：日付ListView明細項目
	 ***************************************************/
	class DialogListDetailItem {
		/**
		 * Check state of one date in the date-selection dialog; always starts false.
		 */
		private boolean _isChecked = false;
		private String date;

		public DialogListDetailItem(String pStrDate) {
			this.date = pStrDate;
		}
		protected boolean isChecked() { return _isChecked; }
		protected void setChecked(boolean pIsChecked) { this._isChecked = pIsChecked; }

		public String DATE() { return this.date ; }

		public String TAGSTRING() {
			return ("" + this.date);
		}
	}

	/***************************************************
	 * ホームボタンクリック
	 ***************************************************/
	private OnClickListener OnBtnBackClick = new OnClickListener() {
		// Turns Wi-Fi off and leaves the screen; on API 21 and later setMobileNetwork also sets
		// mFinishFlg so a late network callback calls finish again.
		public void onClick(View view) {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			if(21 <= android.os.Build.VERSION.SDK_INT) {
				// モバイルネットワーク設定
				setMobileNetwork();
			}else {
				finish();
			}
		}
	};

	/***************************************************
	 * データダウンロードボタンクリック
	 ***************************************************/
	private OnClickListener OnBtnDownLoadClick = new OnClickListener() {
		public void onClick(View view) {
			// Routes to deletion or download by mDeleteMode; any exception from either path is
			// swallowed, so a failure before a worker starts shows nothing.
			if(FileListTRAActivity.this.mDeleteMode) {
				try {
					deleteFile();
				} catch (Exception e) { }
			}else {
				try {
					downLoadFile();
				} catch (Exception e) { }
			}
		}
	};

	/***************************************************
	 * データ接続ボタンクリック
	 ***************************************************/
	private OnClickListener OnBtnConnectClick = new OnClickListener() {
		public void onClick(View view) {
			try {
				// Storage mode reopens the folder picker; Wi-Fi mode opens WifiSelectActivity with
				// KIDO_KBN 0, whose result returns to onActivityResult.
				if(mConnectKbn == 1) {								// usbモード
					FolderDlgDisp();
				}else if(mConnectKbn == 2) {						// wifiモード
					wifiConnectDisp(0);
				}
			} catch (Exception e) { }
		}
	};

	/***************************************************
	 * 日付選択ボタンクリック
	 ***************************************************/
	private OnClickListener OnBtnSelectDateClick = new OnClickListener() {
		public void onClick(View view) {
			try {
				// 選択ダイアログ
				LayoutInflater inflater = getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.dialog_list_dialog,
						(ViewGroup) findViewById(R.id.dialog_layout));

				AlertDialog.Builder builder = new AlertDialog.Builder(FileListTRAActivity.this);
				builder.setCancelable(false)
				       .setTitle(R.string.dialog_title)
				       .setView(dialogLayout);

				// The dialog is shown before its list is filled; the adapter set below redraws it
				// once the dates are known.
				final AlertDialog dialog = builder.show();

				// 一覧情報設定
				FileListTRAActivity.this.mDialogList = new ArrayList<FileListTRAActivity.DialogListDetailItem>();

				// 初期
				for(ListDetailItem item : FileListTRAActivity.this.mDispFileList) {
					// Builds the unique date list in first-seen order; since mDispFileList is
					// sorted newest first, the dates come out newest first too.
					boolean addFlg = true;
					// The date part is the text before the first space, e.g. for the yy/MM/dd
					// HH:mm text made in readDetailFileUsb it is yy/MM/dd; a date with no space
					// makes substring throw, which the outer catch swallows and the dialog stays
					// empty.
					int index = item.DATE().indexOf(" ");
					String itemDate = item.DATE().substring(0, index);
					// Linear duplicate check over the dates collected so far.
					for(DialogListDetailItem dialogItem : FileListTRAActivity.this.mDialogList) {
						if(itemDate.equals(dialogItem.DATE())) {
							addFlg = false;
						}
					}
					if(addFlg) {
						DialogListDetailItem dialogListDetailItem = new DialogListDetailItem(itemDate);
						dialogListDetailItem.setChecked(false);
						FileListTRAActivity.this.mDialogList.add(dialogListDetailItem);
					}
				}

				// 一覧設定
				ListView dialogListView = (ListView) dialogLayout.findViewById(R.id.DialogListViewMain);
				dialogListView.setAdapter(new FileListTRAActivity.DialogListViewAdapter(
						FileListTRAActivity.this));
				((FileListTRAActivity.DialogListViewAdapter) dialogListView.getAdapter())
						.notifyDataSetInvalidated();

				Button selectBtn = (Button) dialogLayout.findViewById(R.id.dialog_btn_select);
				selectBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// リスト変更
						List<String> chkDateList = new ArrayList<String>();
						// For each checked date in turn, rows of that date are checked and other
						// rows are unchecked unless their date was handled earlier, so checking
						// dates A and B leaves exactly the rows of A and B checked; with no date
						// checked the list is left as it was.
						for(DialogListDetailItem dialogItem : FileListTRAActivity.this.mDialogList) {
							if(dialogItem.isChecked()) {
								for(ListDetailItem item : FileListTRAActivity.this.mDispFileList) {
									int index = item.DATE().indexOf(" ");
									String itemDate = item.DATE().substring(0, index);
									if(dialogItem.DATE().equals(itemDate)) {
										item.setChecked(true);
									}else {
										if(!chkDateList.contains(itemDate)) {
											item.setChecked(false);
										}
									}
								}
								// Recorded after the inner loop so the next checked date does not
								// clear rows of this one.
								chkDateList.add(dialogItem.DATE());
							}
						}
						// 一覧表示変更
						((ListViewAdapter) FileListTRAActivity.this.mListView.getAdapter())
								.notifyDataSetInvalidated();
						// deleteFile accepts any number of checked rows, while downLoadFile
						// accepts exactly one, so a date with several folders is usable only for
						// deletion.
						dialog.dismiss();
					}
				});
				Button cancelBtn = (Button) dialogLayout.findViewById(R.id.dialog_btn_cancel);
				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss(); // ダイアログを除去
					}
				});
			} catch (Exception e) { }
		}
	};

	/***************************************************
	 * フッターロゴクリック
	 ***************************************************/
	private OnClickListener OnImgFooterLogoClick = new OnClickListener() {
		public void onClick(View view) {
			try {
				// Opens the footer link with ACTION_VIEW; if no activity can handle it the
				// exception is swallowed.
				Uri uri = Uri.parse(FileListTRAActivity.DRADELOR_HOMEPAGE);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) { }
		}
	};

	/***************************************************
	 * ライフサイクル(生成)
	 ***************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen stays on while this activity is alive; onDestroy clears the flag.
		setContentView(R.layout.file_list_tra);

		// スリープ無効
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  

		// 初期化
		// ワークフォルダ削除
		File file = new File(this.mPHOTOPLUS_WORK_PATH);
		// Removes leftover files from an earlier run of the work folder before anything is listed.
		if (file.exists()){
			FileAccess.deleteFile(file);
		}

		// 取込中
		this.mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
		// Non-cancelable reading dialog; later steps such as getFileList, FolderDlgDisp,
		// onActivityResult and the CONNECT_WIFI case check or dismiss it.
		this.mProgressDlg.setCancelable(false);
	}

	/***************************************************
	 * ライフサイクル(再開)
	 ***************************************************/
	@Override
	protected void onResume() {
		// Releases the wait loop in initialize_begin.
		super.onResume();

		// 初期化完了
		this.mInitFlag = false;

	}

	/***************************************************
	 * ライフサイクル(破棄)
	 ***************************************************/
	@Override
	protected void onDestroy() {
		// ネットワーク接続解除
		resetDefaultNetwork();

		// スリープ解除
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ワークフォルダ削除
		File file = new File(this.mPHOTOPLUS_WORK_PATH);
		// Deletes the work folder and the InternetAccess work folder so temporary zips and XML do
		// not stay on the device.
		if (file.exists()){
			FileAccess.deleteFile(file);
		}
		// アップロードデータ削除
		if(this.mInternetAccess != null) {
			// Only a non-empty work folder path is deleted; mInternetAccess is set only by the
			// non-backup upload path.
			if(this.mInternetAccess.getWorkFolder() != null && !this.mInternetAccess.getWorkFolder().equals("")) {
				FileAccess.deleteFile(new File(this.mInternetAccess.getWorkFolder()));
				this.mInternetAccess = null;
			}
		}

		super.onDestroy();
	}

	/***************************************************
	 * アクティビティ戻り処理
	 ***************************************************/
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Both requests are started while a progress dialog may be showing, so it is dismissed
		// before the result is handled.
		super.onActivityResult(requestCode, resultCode, resultData);

		if (this.mProgressDlg != null && this.mProgressDlg.isShowing()) {
			this.mProgressDlg.dismiss();
		}

		// wifi接続
		if(requestCode == FileListTRAActivity.REQUEST_ID_WIFICONNECT){
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if(21 <= android.os.Build.VERSION.SDK_INT) {
				// Makes the getFileList worker wait up to 10 s for MyCallback.onAvailable to bind
				// the process to Wi-Fi.
				this.mFlag = true;// ぐるぐる回しとく
				// コールバック初期化
				if (FileListTRAActivity.this.mCallback == null) {
					// The same callback object is reused; resetDefaultNetwork unregisters it first
					// so only one registration exists.
					FileListTRAActivity.this.mCallback = new MyCallback();
				}
				// ネットワーク接続解除
				resetDefaultNetwork();

				// wifiに接続(同期的)
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();

				// Registers for any Wi-Fi transport; onAvailable then binds the whole process to
				// that network.
				connManager.registerNetworkCallback(networkRequest, FileListTRAActivity.this.mCallback);

				if(FileListTRAActivity.this.mCallback != null) {
					// ボタンを活性化
					findViewById(R.id.FileListTRABtnDownLoad).setEnabled(true);
					// Fetch with kbn 1, so a failed fetch clears the list instead of reopening the
					// Wi-Fi screen.
					findViewById(R.id.FileListTRABtnSelectDate).setEnabled(true);
					getFileList(1);
				}else {
					// 相対でリストを初期化
					FileListTRAActivity.this.mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					FileListTRAActivity.this.mDispFileList = new ArrayList<FileListTRAActivity.ListDetailItem>();

					//wifi接続失敗メッセージ
					MessageDialog.showAlertDialog(FileListTRAActivity.this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
							dialog.dismiss();
						}
					});
					// ボタンを非活性化
					findViewById(R.id.FileListTRABtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListTRABtnSelectDate).setEnabled(false);
					//一覧表示
					dispFileList();
				}
			}else {
				// Below API 21 success is judged only by the Wi-Fi NetworkInfo being connected
				// when the selection screen returns.
				if ( mWifi.isConnected() ) {
					// ボタンを活性化
					findViewById(R.id.FileListTRABtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListTRABtnSelectDate).setEnabled(true);
					getFileList(1);
				}else {
					// 相対でリストを初期化
					FileListTRAActivity.this.mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					FileListTRAActivity.this.mDispFileList = new ArrayList<FileListTRAActivity.ListDetailItem>();

					//wifi接続失敗メッセージ
					MessageDialog.showAlertDialog(FileListTRAActivity.this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
							dialog.dismiss();
						}
					});
					// ボタンを非活性化
					findViewById(R.id.FileListTRABtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListTRABtnSelectDate).setEnabled(false);
					//一覧表示
					dispFileList();
				}
			}
		}else if(requestCode == FileListTRAActivity.OPEN_DOCUMENT_TREE_REQUEST) {
			// 相対でリストを初期化
			this.mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
			this.mDispFileList = new ArrayList<FileListTRAActivity.ListDetailItem>();

			// A canceled picker disables download and date selection and shows the empty list.
			if(resultCode != RESULT_OK) {
				// ボタンを非活性化
				findViewById(R.id.FileListTRABtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListTRABtnSelectDate).setEnabled(false);

				Toast.makeText(this, getString(R.string.filelist_message_cancel),
						Toast.LENGTH_SHORT).show();

				//一覧表示
				dispFileList();
			}else {
				// ファイル選択
				this.mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
				this.mProgressDlg.setCancelable(false);

				// Only reached with RESULT_OK, where the picker supplies the tree URI in the
				// result data.
				this.mTreeUri = resultData.getData();
				// Looks one level deep for a directory named SECORECO in the picked tree and
				// collects its direct subdirectories; mPickedDir is kept only when at least one is
				// found, which switches read, download and delete to the SAF branches.
				this.mReadThread = new Thread(new Runnable() {
					public void run() {
						FileListTRAActivity.this.mPickedDir = null;

						// Lists the picked tree's top level; SECORECO must sit directly in the
						// chosen folder.
						DocumentFile[] dir = DocumentFile.fromTreeUri(FileListTRAActivity.this, FileListTRAActivity.this.mTreeUri).listFiles();
						FileListTRAActivity.this.mDocumentList = new ArrayList<FileListTRAActivity.DocumentList>();
						DocumentList dList;

						for(DocumentFile dFile1 : dir) {
							if(dFile1.isDirectory()) {
								// TRAフォルダ
								if(dFile1.getName().equals("SECORECO")) {
									for(DocumentFile dFile2 : dFile1.listFiles()) {
										if(dFile2.isDirectory()) {
											dList = new DocumentList(dFile2);
											FileListTRAActivity.this.mDocumentList.add(dList);
										}
									}
								}
							}
						}
						// Found folders are sorted by name descending and read by
						// readDetailFileUsb via READ_FINISH; none found posts READ_FILE_NOTFOUND.
						if(FileListTRAActivity.this.mDocumentList.size() > 0) {
							FileListTRAActivity.this.mPickedDir = dir;

							Collections.sort(FileListTRAActivity.this.mDocumentList, new DocumentListComparator());
							mSuperProgressbarHandler.sendEmptyMessage(
									FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_READ_FINISH);
						}else {
							mSuperProgressbarHandler.sendEmptyMessage(
									FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						}
					}
				});
				this.mReadThread.start();
			}
		}
	}

	/***************************************************
	 * データ更新処理(テーブル等に設定しているデータを直接更新する場合に使用)
	 ***************************************************/
	@Override
	protected void dispDataRefresh() {

	}

	/***************************************************
	 * 前処理
	 ***************************************************/
	@Override
	protected void initialize_begin() {
		// データ管理クラス取得
		this.mDataSystem = this.getDataSystem();

		// 呼び出し先アクティビティより接続identとワークパスを取得
		String strConKbn = this.getIntent().getStringExtra("ConnectKbn");
		// USB maps to 1 and FlashAir to 2; a missing extra makes equals throw here.
		if(strConKbn.equals("USB")) {
			mConnectKbn = 1;
		}else if(strConKbn.equals("FlashAir")) {
			mConnectKbn = 2;
		}
		// All paths and project values come from the calling activity; missing extras leave these
		// fields null.
		this.mPHOTOPLUS_WORK_PATH = this.getIntent().getStringExtra("work_path");
		this.mPHOTOPLUS_DATA_PATH = this.getIntent().getStringExtra("data_path");
		this.mPhoto_unique_id = this.getIntent().getStringExtra("unique_id");
		this.mPhoto_userid    = this.getIntent().getStringExtra("userid");
		this.mPHOTO_PROJECTNO = this.getIntent().getStringExtra("projectno");
		this.mPHOTO_PROJECTNM = this.getIntent().getStringExtra("projectnm");
		this.mPHOTO_PROJECTADDRESS = this.getIntent().getStringExtra("projectaddress");

		// Download and work-file folders are built by appending to the work path, e.g.
		// WORK/DOWNLOAD/ and WORK/file/.
		this.mPHOTOPLUS_DOWNLOAD_PATH = this.mPHOTOPLUS_WORK_PATH + "DOWNLOAD" + "/";
		this.mPHOTOPLUS_WORK_FILE_PATH = this.mPHOTOPLUS_WORK_PATH + "file" + "/";

		// Cleared on every initialization so callbacks do not finish a new session.
		this.mFinishFlg = false;

		// GPS測位開始
		this.mBeginLocating = true;
		// Turns on GPS collection in the base class; mGpsLocations is later asked for a fix at
		// mSekoDateTime.
		this.mGpsLocations = new GpsLocations();
		this.mToUseGpsLocating = true;

		// 設定情報確認
		long start = System.currentTimeMillis();
		// Spins without sleeping until onResume clears mInitFlag, or clears it itself once more
		// than 3000 ms have passed.
		while(true) {
			if(this.mInitFlag == true) {
				long end = System.currentTimeMillis();
				if(end - start > 3000) {
					this.mInitFlag = false;
				}
			}else {
				break;
			}
		}
	}

	/***************************************************
	 * 後処理
	 ***************************************************/
	@SuppressLint("NewApi")
	@Override
	protected void initialize_end() {
		// バージョン取得
		String packegeName = getPackageName();
		PackageInfo packageInfo;

		try {
			// Shows the app name with the installed versionName in the title; a missing package
			// only prints a stack trace.
			packageInfo = getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
			setTitle(getString(R.string.app_name) + "[Ver." + packageInfo.versionName + "]");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Buttonコントローラ(共通部分)
		((Button) findViewById(R.id.FileListTRABtnBack)).setOnClickListener(this.OnBtnBackClick);
		((Button) findViewById(R.id.FileListTRABtnDownLoad)).setOnClickListener(this.OnBtnDownLoadClick);
		((Button) findViewById(R.id.FileListTRABtnConnect)).setOnClickListener(this.OnBtnConnectClick);
		((Button) findViewById(R.id.FileListTRABtnSelectDate)).setOnClickListener(this.OnBtnSelectDateClick);

		// ImageViewコントローラ(共通部分)
		((ImageView) findViewById(R.id.FileListTRAImageFooterLogo)).setOnClickListener(this.OnImgFooterLogoClick);

		// GPS
		this.mGpsIndicator =  (TextView) findViewById(R.id.PictureTextViewGpsIndicator);

		// ListViewコントローラ(共通部分)
		this.mListView = (ListView) findViewById(R.id.FileListTRAViewMain);
		// Single selection: tapping an unchecked row clears every row and checks that one, tapping
		// a checked row only unchecks it, so at most one row is checked after a tap.
		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListDetailItem ldi = FileListTRAActivity.this.mDispFileList.get(position);

				if(!ldi.isChecked()) {
					for(int i = 0; i < FileListTRAActivity.this.mDispFileList.size(); i++) {
						FileListTRAActivity.this.mDispFileList.get(i).setChecked(false);
					}
				}

				// The adapter is invalidated so all rows, not just the tapped one, redraw their
				// check state.
				ldi.setChecked(!ldi.isChecked());
				((FileListTRAActivity.ListViewAdapter) FileListTRAActivity.this.mListView.getAdapter())
					.notifyDataSetInvalidated();

			}
		});

		// 設定確認
		this.checkSetting();

		//接続識別
		if(mConnectKbn == 1) {
			//usbボタンに変更
			((Button) findViewById(R.id.FileListTRABtnConnect)).setText(R.string.filelist_btn_usb);
			
			//ワークフォルダ
			File filepath = new File(this.mPHOTOPLUS_WORK_PATH);
			// mkdir creates only the last segment, so the parent of the work path must already
			// exist; the return value is not checked.
			if(!filepath.exists()){
				filepath.mkdir();
			}
			//ダウンロードフォルダ
			File filepath2 = new File(this.mPHOTOPLUS_DOWNLOAD_PATH);
			// Download folder made here for storage mode; getFileList makes it for Wi-Fi mode.
			if(!filepath2.exists()){
				filepath2.mkdir();
			}

			//USBモード
			FolderDlgDisp();
		}else {
			// コールバック初期化
			if(android.os.Build.VERSION.SDK_INT >= 21) {
				// mFlag is set before any registration so getFileList waits for the callback
				// instead of fetching at once.
				this.mFlag = true;
				if (this.mCallback == null) {
					this.mCallback = new MyCallback();
				}
			}

			// The Wi-Fi NetworkInfo is read before registering; it decides the connected check
			// below on older versions.
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if(android.os.Build.VERSION.SDK_INT >= 21) {
				this.mFlag = true;// ぐるぐる回しとく
				// ネットワーク接続解除
				resetDefaultNetwork();

				// wifiに接続(同期的)
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();

				// Registration happens before the connected check, so onAvailable may clear mFlag
				// while getFileList is already waiting.
				connManager.registerNetworkCallback(networkRequest, this.mCallback);
			}

			WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);

			// On API 21 and later mCallback was created above, so with Wi-Fi enabled the fetch
			// starts at once and its worker waits on mFlag; on older versions NetworkInfo must
			// also report connected.
			if(wifi.isWifiEnabled() && (mWifi.isConnected() || this.mCallback != null)){//wifi接続済み
				if ( this.mProgressDlg != null && this.mProgressDlg.isShowing()) {
					this.mProgressDlg.dismiss();
				}
				//ファイルリスト取得
				getFileList(0);
			}else {
				// Turns Wi-Fi on if needed, waits 3 s, then posts CONNECT_WIFI; the handler opens
				// WifiSelectActivity with KIDO_KBN 1 only if the reading dialog from onCreate is
				// still showing.
				this.mwifiConnectThread = new Thread(new Runnable() {
					public void run() {
						try{
							WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
							if(!wifi.isWifiEnabled()){
								wifi.setWifiEnabled(true);
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {}
							}
						}finally{
							// Posted from finally so the selection screen opens even if the Wi-Fi
							// calls throw.
							mSuperProgressbarHandler.sendEmptyMessage(FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_CONNECT_WIFI);
						}
					}
				});
				this.mwifiConnectThread.start();
			}
		}
	}

	/***************************************************
	 * wifi接続選択画面表示
	 ***************************************************/
	private void wifiConnectDisp(int pKbn){
		// WIFI接続確認ダイアログ
		Intent wifintent = new Intent(this, WifiSelectActivity.class);
		// KIDO_KBN is 0 from the connect button and 1 from the automatic paths.
		wifintent.putExtra("KIDO_KBN", pKbn);
		startActivityForResult(wifintent, FileListTRAActivity.REQUEST_ID_WIFICONNECT);
	}

	/***************************************************
	 * ダウンロードボタンクリック
	 ***************************************************/
	private void downLoadFile() {
		//チェックされているかの判定
		int cnt = 0;
		// Counts checked rows: none shows a not-selected warning, more than one a select-one
		// warning, and exactly one asks for confirmation.
		boolean bCheck = false;
		for(int i = 0; i < this.mDispFileList.size(); i++) {
			ListDetailItem ldi = this.mDispFileList.get(i);
			if(ldi.isChecked()) {
				bCheck = true;
				cnt++;
			}
		}
		if(!bCheck) {
			// フォルダ未選択の場合
			MessageDialog.showAlertDialog(
					this,
					getText(R.string.common_alert_title_warning),
					getText(R.string.filelist_message_folder_notselect),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}});

		}else if(cnt != 1) {
			// フォルダ２つ以上の場合
			MessageDialog.showAlertDialog(
					this,
					getText(R.string.common_alert_title_warning),
					getText(R.string.filelist_message_folder_select_one),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}});
		}else {
			// ファイル読込の確認
			String sendMsg;
			// The backup-send flag changes only the confirmation text here; downLoadFileListThread
			// reads it again to choose DataBackupSend over InternetAccess.
			if(this.mDataSystem.getBackupSendFllg()){
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_backup_download);
			}else{
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
			}

			MessageDialog.showConfirmYesDialog(
					this,
					getText(R.string.common_alert_title_question),
					sendMsg,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//ワークファイルフォルダ
							File filepath1 = new File(mPHOTOPLUS_WORK_FILE_PATH);
							if(!filepath1.exists()){
								filepath1.mkdir();
							}
							//データフォルダ
							File filepath11 = new File(mPHOTOPLUS_DATA_PATH);
							if(!filepath11.exists()){
								filepath11.mkdir();
							}

							// Starts the download worker on the main thread from the dialog
							// callback.
							downLoadFileListThread();
						}});
		}
	}

	/***************************************************
	 * 削除ボタンクリック
	 ***************************************************/
	private void deleteFile() {
		//チェックされているかの判定
		boolean bCheck = false;
		// Any number of checked rows may be deleted; the confirmation dialog starts
		// deleteFileThread.
		for(int i = 0; i < this.mDispFileList.size(); i++) {
			ListDetailItem ldi = this.mDispFileList.get(i);
			if(ldi.isChecked()) {
				bCheck = true;
			}
		}
		if(!bCheck) {
			// ファイル未選択
			MessageDialog.showAlertDialog(
					this,
					getText(R.string.common_alert_title_warning),
					getText(R.string.filelist_message_file_notselect_delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}});

		}else {
			MessageDialog.showConfirmYesDialog(
					this,
					getText(R.string.common_alert_title_question),
					getText(R.string.filelist_message_send_confirm_file_delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 削除処理
							deleteFileThread();
						}});
		}
	}

	/***************************************************
	 * キーダウン処理
	 ***************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;

		// Back behaves like the back button, dismissing any progress dialog first so the screen
		// can close.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(this.mProgressDlg != null && this.mProgressDlg.isShowing()) {
				this.mProgressDlg.dismiss();
			}
			// Intent パラメータ設定と親画面への戻り
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			if(21 <= android.os.Build.VERSION.SDK_INT) {
				// モバイルネットワーク設定
				setMobileNetwork();
			}else {
				finish();
			}
			// Only the back key is consumed; other keys return false without calling the
			// superclass.
			bResult = true;
		}
		return bResult;
	}

	/***************************************************
	 * メニュー作成
	 ***************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// メニュー項目の追加
		menu.add(0, this.MENU_BACK, 0, getString(R.string.common_btn_exit)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(1, this.MENU_DOWNLOAD, 1, getString(R.string.filelist_btn_download)).setIcon(
				android.R.drawable.ic_menu_set_as);
		menu.add(2, this.MENU_DATESELECT, 2, getString(R.string.filelist_btn_select_date)).setIcon(
				android.R.drawable.ic_menu_agenda);

		// The connect item label depends on the mode, and only Wi-Fi mode gets the device-wide
		// delete item.
		if(this.mConnectKbn == 1) {
			menu.add(3, this.MENU_CONNECT, 3, getString(R.string.filelist_btn_usb)).setIcon(
					android.R.drawable.ic_menu_add);
		}else if(this.mConnectKbn == 2){
			menu.add(3, this.MENU_CONNECT, 3, getString(R.string.filelist_btn_wifi)).setIcon(
					android.R.drawable.ic_menu_add);
			menu.add(4, this.MENU_DELETE, 4, getString(R.string.filelist_btn_file_delete)).setIcon(
					android.R.drawable.ic_menu_agenda);
		}

		return true;
	}

	/***************************************************
	 * メニュー表示準備
	 ***************************************************/
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);

		// Matches items by position, relying on onCreateOptionsMenu adding back, download, date
		// select and connect first; each mirrors its button's enabled state, and the delete item
		// at position 4 is left enabled.
		for(int i = 0; i < pMenu.size(); i++) {
			switch(i) {
			case 0:
				// 戻る
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListTRABtnBack).isEnabled());
				break;
			case 1:
				// データダウンロード
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListTRABtnDownLoad).isEnabled());
				break;
			case 2:
				// 日付選択
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListTRABtnSelectDate).isEnabled());
				break;
			case 3:
				// データ接続
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListTRABtnConnect).isEnabled());
				break;
			}
		}

		return true;
	}

	/***************************************************
	 * メニュー選択
	 ***************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = false;

		// The first four items just click the matching button so menu and button paths run the
		// same code.
		switch(item.getItemId()) {
		case MENU_BACK:
			// 戻る
			((Button) findViewById(R.id.FileListTRABtnBack)).performClick();
			bResult = true;
			break;
		case MENU_DOWNLOAD:
			// データダウンロード
			((Button) findViewById(R.id.FileListTRABtnDownLoad)).performClick();
			bResult = true;
			break;
		case MENU_DATESELECT:
			// 日付選択
			((Button) findViewById(R.id.FileListTRABtnSelectDate)).performClick();
			bResult = true;
			break;
		case MENU_CONNECT:
			// データ接続
			((Button) findViewById(R.id.FileListTRABtnConnect)).performClick();
			bResult = true;
			break;
		case MENU_DELETE:
			//メニュー項目(クリア)が選択された場合の処理
			AlertDialog.Builder builder = new AlertDialog.Builder(FileListTRAActivity.this);
			// Yes shows a deleting dialog and runs deleteAllFiles on the device root in a worker;
			// No only shows a cancel toast.
			builder.setMessage(R.string.filelist_message_confirm_delete_flashair)
				// 「いいえ」ボタン処理
				.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Toast toast=Toast.makeText(FileListTRAActivity.this,
								R.string.filelist_message_cancel, Toast.LENGTH_SHORT);
						toast.show();
					}
				})
				// 「はい」ボタン処理 
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						FileListTRAActivity.this.mProgressDlg = ProgressDialog.show(
								FileListTRAActivity.this,
								"",
								getText(R.string.message_deleting), true, false);
						FileListTRAActivity.this.mProgressDlg.setCancelable(false);

						FileListTRAActivity.this.mReadDetailThread = new Thread(new Runnable() {
							public void run() {
								// Both outcomes end the screen with RESULT_OK and DELETE_MODE
								// true, through DELETE_FINISH or DELETE_ERROR.
								Boolean result = FlashAirUtils.deleteAllFiles("/");
								if(result){
									mSuperProgressbarHandler.sendEmptyMessage(
										FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_DELETE_FINISH);
								}else{
									mSuperProgressbarHandler.sendEmptyMessage(
											FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_DELETE_ERROR);
								}
							}
						});
						FileListTRAActivity.this.mReadDetailThread.start();
					}
				});
			builder.show();
			bResult = true;
			break;
		default:
			bResult = super.onOptionsItemSelected(item);
			break;
		}
		return bResult;
	}

	/***************************************************
	 * Handlerオブジェクト(プログレスバー制御)
	 ***************************************************/
	protected Handler mSuperProgressbarHandler = new Handler() {
		// Runs each worker result on the thread that created the activity; each case checks
		// mProgressDlg because workers may report after it was dismissed.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLER_MESSAGE_TYPE_INIT_FINISH:
				break;
			// The list is redrawn only while the fetch dialog is still showing.
			case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
				// ファイルリスト取得
				if(FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.dismiss();
					dispFileList();
				}
				break;
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
				// ダウンロード完了
				if ( FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.dismiss();
					String dialogMsg;
					// Success sets RESULT_OK with DELETE_MODE false for the caller; an UPLOAD_NG
					// outcome still arrives here and shows the finish-error text without setting a
					// result, and either way OK closes the screen.
					if(FileListTRAActivity.this.mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK
							|| FileListTRAActivity.this.mUploadStatus == FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK ){
						dialogMsg = getText(R.string.message_upload_finish).toString();
						// 設定情報をActivityへ戻す
						Intent intent = new Intent();
						intent.putExtra("DELETE_MODE", false);
						setResult(RESULT_OK, intent);
					}else{
						dialogMsg = getText(R.string.message_upload_finish_error).toString();
					}
					MessageDialog.showInformationDialog(
							FileListTRAActivity.this,
							getText(R.string.common_alert_title_information),
							dialogMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Intent パラメータ設定と親画面への戻り
									finish();
								}
							});
				}
				break;
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:
				// ダウンロードエラー
				if ( FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.dismiss();
					// エラーダイアログ
					showErrorDialog();
				}
				break;
			// Opens the Wi-Fi selection screen only while a progress dialog still shows.
			case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
				// wifi接続
				if ( FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					wifiConnectDisp(1);
				}
				break;
			// Redraws even when the dialog is gone, so the list read from storage always appears.
			case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
				// ダウンロードファイルリスト読込完了
				if ( FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.dismiss();
				}
				dispFileList();
				break;
			// Shows the mStrMsg text the worker set just before posting.
			case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
				// プログレスダイアログ変更
				if ( FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.setMessage(FileListTRAActivity.this.mStrMsg);
				}
				break;
			// A successful SAF scan enables download and date selection, then reads folder details
			// with readDetailFileUsb.
			case HANDLER_MESSAGE_TYPE_READ_FINISH:
				// 外部ファイル読込完了
				if(FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.dismiss();
				}
				// ボタンを活性化
				findViewById(R.id.FileListTRABtnDownLoad).setEnabled(true);
				findViewById(R.id.FileListTRABtnSelectDate).setEnabled(true);

				readDetailFileUsb();
				break;
			// No SECORECO subfolders found through SAF: buttons are disabled and the empty list is
			// shown after the alert.
			case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND:
				// 外部ファイル読込データ無し
				if(FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.dismiss();
				}
				// ボタンを非活性化
				findViewById(R.id.FileListTRABtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListTRABtnSelectDate).setEnabled(false);

				MessageDialog.showAlertDialog(FileListTRAActivity.this,
						getText(R.string.common_alert_title_error),
						getString(R.string.filelist_message_data_notfound),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dispFileList();
					}
				});
				break;
			// Posted when the downloaded folder held no files; the list is redrawn after the alert
			// instead of closing.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND:
				// ダウンロードファイル読込データ無し
				if(FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.dismiss();

					MessageDialog.showAlertDialog(FileListTRAActivity.this,
							getText(R.string.common_alert_title_error),
							getString(R.string.filelist_message_data_notfound),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dispFileList();
						}
					});
				}
				break;
			// The message depends on the mode, and OK returns RESULT_OK with DELETE_MODE true.
			case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
				// ファイル削除完了
				if ( FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.dismiss();
					String errMsg = "";
					if(FileListTRAActivity.this.mConnectKbn == 1) {
						errMsg = getText(R.string.message_delete_finish_usb).toString();
					}else if(FileListTRAActivity.this.mConnectKbn == 2) {
						errMsg = getText(R.string.message_delete_finish_flashair).toString();
					}

					MessageDialog.showInformationDialog(
							FileListTRAActivity.this,
							getText(R.string.common_alert_title_information),
							errMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Intent パラメータ設定と親画面への戻り
									Intent intent = new Intent();
									intent.putExtra("DELETE_MODE", true);
									setResult(RESULT_OK, intent);
									finish();
								}
							});
				}
				break;
			// A failed delete also returns RESULT_OK with DELETE_MODE true, so the caller reacts
			// the same way to both outcomes.
			case HANDLER_MESSAGE_TYPE_DELETE_ERROR:
				// ファイル削除エラー
				if ( FileListTRAActivity.this.mProgressDlg != null && FileListTRAActivity.this.mProgressDlg.isShowing()) {
					FileListTRAActivity.this.mProgressDlg.dismiss();
					String errMsg = getText(R.string.message_flashair_delete_error).toString();

					MessageDialog.showInformationDialog(
							FileListTRAActivity.this,
							getText(R.string.common_alert_title_information),
							errMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Intent パラメータ設定と親画面への戻り
									Intent intent = new Intent();
									intent.putExtra("DELETE_MODE", true);
									setResult(RESULT_OK, intent);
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

	/***************************************************
	 * エラーメッセージダイアログ表示
	 ***************************************************/
	private void showErrorDialog() {
		String errMsg = "";

		// Delete errors are chosen by mode; download errors by the last status the worker reached.
		if(this.mDeleteMode) {
			// 削除エラー
			if(this.mConnectKbn == 1) {				// USB接続
				errMsg = getText(R.string.message_usb_delete_error).toString();

			}else if(this.mConnectKbn == 2) {		// wifi接続
				errMsg = getText(R.string.message_flashair_delete_error).toString();
			}
		}else {
			// ダウンロードエラー
			switch (this.mUploadStatus){
			// Each stage maps to its own message; UPLOAD_OK can arrive here when a step after the
			// upload, such as the final resdata.xml write, throws.
			case DOWNLOADING:
				errMsg = getText(R.string.message_downloading_error).toString();
				break;
			case ANALYSIS:
				errMsg = getText(R.string.message_analysis_error).toString();
				break;
			case UPLOAD_PREP:
				errMsg = getText(R.string.message_upload_prep_error).toString();
				break;
			case UPLOADING:
				errMsg = getText(R.string.message_uploading_error).toString();
				break;
			case UPLOAD_NG:
				errMsg = getText(R.string.message_upload_ng_error).toString();
				break;
			case UPLOAD_OK:
				errMsg = getText(R.string.message_upload_ok_error).toString();
				break;
			// Shows the message returned by the backup server; statuses not listed, such as
			// BACKUP_UPLOAD_OK, leave the text empty.
			case BACKUP_UPLOAD_NG:
				errMsg = this.mStrMsg;
				break;
			default:
				break;
			}
		}

		// Closing the alert always ends the screen.
		MessageDialog.showAlertDialog(this,
				getText(R.string.common_alert_title_error),
				errMsg,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				return;
			}
		});
	}

	/***************************************************
	 * ファイル一覧リスト取得
	 ***************************************************/
	private void getFileList(final int kbn){
		// Fetches the device's SECORECO listing in a worker; kbn decides what happens when no
		// listing comes back: 0 turns Wi-Fi on and reopens the selection screen, 1 clears the
		// list, 2 only dismisses the dialog.
		this.mProgressDlg = new ProgressDialog(this);
		this.mProgressDlg.setMessage(getText(R.string.message_downloading));
		this.mProgressDlg.setCancelable(false);
		this.mProgressDlg.setIndeterminate(true);
		this.mProgressDlg.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FileListTRAActivity.this.mCancelFlg = true;
					}
				});
		// The dialog must be shown before getButton returns its button.
		this.mProgressDlg.show();
		this.mCancelFlg = false;
		// Replacing the button's listener keeps the dialog open on tap, so cancel only sets
		// mCancelFlg.
		Button dlgBtn = this.mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		dlgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileListTRAActivity.this.mCancelFlg = true;
			}
		});
		this.mListGetThread = new Thread(new Runnable() {
			public void run() {
				try {
					// ネットワーク接続待ち
					long start = System.currentTimeMillis();
					// Waits until MyCallback clears mFlag or 10000 ms pass, so list requests go
					// over the bound Wi-Fi network when it appears in time.
					while(true) {
						if(FileListTRAActivity.this.mFlag == true) {
							long end = System.currentTimeMillis();
							if(end - start > 10000) {
								FileListTRAActivity.this.mFlag = false;
							}
						}else {
							break;
						}
					}
					// ワークフォルダ
					File filepath = new File(FileListTRAActivity.this.mPHOTOPLUS_WORK_PATH);
					// Work and download folders are created before the listing; each mkdir makes
					// only the last segment.
					if(!filepath.exists()){
						filepath.mkdir();
					}
					// ダウンロードフォルダ
					File filepath1 = new File(FileListTRAActivity.this.mPHOTOPLUS_DOWNLOAD_PATH);
					if(!filepath1.exists()){
						filepath1.mkdir();
					}

					// ファイル一覧取得
					FileListTRAActivity.this.mFlashAirFileList = FlashAirUtils.getDirList(FileListTRAActivity.TRA_LOG_DIR);
				}finally {
					// ファイル一覧データあり
					if(FileListTRAActivity.this.mFlashAirFileList!=null) {
						// Runs in finally, so an exception from getDirList still ends here; a
						// non-null list is sorted newest first by its date text before
						// LISTGET_FINISH.
						Collections.sort(FileListTRAActivity.this.mFlashAirFileList, new NameComparatorInfo());
						mSuperProgressbarHandler.sendEmptyMessage(
								FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
					}else if( kbn == 0) {	// データなし(wifi未接続の場合)
						// No listing with kbn 0 turns Wi-Fi on and waits 3 s before asking the
						// user to pick a network.
						WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
						if(!wifi.isWifiEnabled()){
							// wifiオンにする
							wifi.setWifiEnabled(true);
							try {
								Thread.sleep(3000);	// スリープ制御
							} catch (InterruptedException e) {}
						}
						// ダイアログを閉じる
						FileListTRAActivity.this.mProgressDlg.dismiss();
						// wifi接続要求
						wifiConnectDisp(1);
					}else if(kbn == 1) { 	// wifi接続後の失敗
						// 相対でファイルリスト初期化
						FileListTRAActivity.this.mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
						// After an explicit Wi-Fi selection an empty list is shown instead of
						// asking again, avoiding a loop between this screen and the selection
						// screen.
						FileListTRAActivity.this.mDispFileList = new ArrayList<ListDetailItem>();
						
						// UIスレッド動作箇所
						FileListTRAActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// プログレスダイアログを閉じる
								FileListTRAActivity.this.mProgressDlg.dismiss();

								// 一覧表示
								dispFileList();
							}
						});
					}else if(kbn == 2) {
						// kbn 2 only closes the dialog and leaves the current list as it is.
						FileListTRAActivity.this.mProgressDlg.dismiss();
					}
				}
			}
		});
		this.mListGetThread.start();
	}

	/***************************************************
	 * ファイルダウンロード処理
	 ***************************************************/
	@SuppressLint("NewApi")
	private void downLoadFileListThread() {
		// The download dialog is not cancelable; mSekoDateTime is captured now so every GPS lookup
		// in this run uses the same time.
		this.mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_downloading), true, false);
		this.mProgressDlg.setCancelable(false);
		// 施工日時
		this.mSekoDateTime = System.currentTimeMillis();
		// Runs the whole pipeline: copy the checked folder, parse, write XML, switch to mobile
		// data, zip, copy, upload, then post one result message from finally.
		this.mListGetThread = new Thread(new Runnable() {
			public void run() {
				boolean bResult = true;
				boolean noDataFlg = false;
				String dir = "";

				// Status advances DOWNLOADING, ANALYSIS, UPLOAD_PREP, UPLOADING and ends at an
				// upload result, so showErrorDialog can name the failing stage.
				FileListTRAActivity.this.mUploadStatus = UploadStatus.DOWNLOADING;

				try {
					// Only checked rows are copied into the work-file path; downLoadFile lets
					// exactly one through, so dir ends as that row's FILE_NO.
					for(int i = 0; i < FileListTRAActivity.this.mDispFileList.size(); i++) {
						ListDetailItem ldi = FileListTRAActivity.this.mDispFileList.get(i);
						if(ldi.isChecked()) {
							// 選択日付一致ダウンロード
							if(FileListTRAActivity.this.mConnectKbn==1) {		// USB接続
								// Storage mode copies through SAF when mPickedDir is set,
								// otherwise from mDirPath; with neither set nothing is copied and
								// the missing folder surfaces below.
								if(FileListTRAActivity.this.mPickedDir != null) {
									downLoadFileUsbDocument(ldi.getFlashAirFileInfo(), FileListTRAActivity.this.mPHOTOPLUS_WORK_FILE_PATH);
								}else if( ! FileListTRAActivity.this.mDirPath.equals("") ) {
									downLoadFileUsb(ldi.getFlashAirFileInfo(), FileListTRAActivity.this.mPHOTOPLUS_WORK_FILE_PATH);
								}
							}else if(FileListTRAActivity.this.mConnectKbn==2) {	// wifi接続
								downLoadFileFlashAir(ldi.getFlashAirFileInfo(), FileListTRAActivity.this.mPHOTOPLUS_WORK_FILE_PATH);
							}
							// The SAF copy writes into a folder named after the DocumentFile,
							// which matches FILE_NO because readDetailFileUsb set the file number
							// from that same name.
							dir = ldi.FILE_NO();
						}
					}

					// The destination folder of the copy; if it does not exist listFiles returns
					// null and the resulting exception is reported as a download error.
					File log = new File(FileListTRAActivity.this.mPHOTOPLUS_WORK_FILE_PATH + dir);
					// An existing but empty folder sets noDataFlg, which reports
					// DOWNLOAD_FILE_NOTFOUND instead of an error.
					if(log.listFiles().length > 0){
						//圧縮・転送メッセージ
						FileListTRAActivity.this.mUploadStatus = UploadStatus.ANALYSIS;
						FileListTRAActivity.this.mStrMsg = getText(R.string.message_analysis).toString();
						FileListTRAActivity.this.mSuperProgressbarHandler.sendEmptyMessage(
								FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

						// 一覧情報リスト作成
						FileListTRAActivity.this.mPileDataList = new ArrayList<PileData>();
						// Only names ending in .tra, in any letter case, are parsed; other files
						// are still zipped with the folder.
						File[] files = log.listFiles();
						for (File src:files) {
							if(src.getName().toLowerCase(Locale.JAPANESE).endsWith(".tra") == true) {
								PileData data = FlashAirUtils.getPileDataTRA(FileListTRAActivity.this.mPHOTOPLUS_WORK_FILE_PATH + dir + "/" + src.getName());
								// The same GPS lookup runs for every pile; without a fix the GPS
								// fields are blank and the satellite count is 0.
								if(!FileListTRAActivity.mGpsLocations.getLocationInfo(FileListTRAActivity.this.mSekoDateTime)) {
									// GPS情報なし
									data.setGPS_LATITUDE("");
									data.setGPS_LONGITUDE("");
									data.setGPS_SATELLITECNT(0);
									data.setGPS_DATE("");
								}else {
									// GPS情報設定
									data.setGPS_LATITUDE(FileListTRAActivity.mGpsLocations.getGPS_LATITUDE());
									data.setGPS_LONGITUDE(FileListTRAActivity.mGpsLocations.getGPS_LONGITUDE());
									data.setGPS_SATELLITECNT(FileListTRAActivity.mGpsLocations.getGPS_SATELLITECNT());
									data.setGPS_DATE(FileListTRAActivity.mGpsLocations.getLOADDATE());
								}
								FileListTRAActivity.this.mPileDataList.add(data);
							}
						}

						// 日時設定(ファイル名用)
						Date date = new Date();
						// A 17-digit timestamp down to milliseconds names the zip, the data
						// subfolder and, with no project number, the Kouban.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						String fileNm = format.format(date);
						String kouban;
						// An empty project number uses the timestamp as the Kouban written into
						// resdata.xml.
						if(FileListTRAActivity.this.mPHOTO_PROJECTNO.equals("")){
							kouban = fileNm;
						}else {
							kouban = FileListTRAActivity.this.mPHOTO_PROJECTNO;
						}

						// 1.「pilelist.xml」を生成
						savePileListXML();

						// 2.「resdata.xml」を生成(送信状態0でPHOTOPLUS側に送る)
						saveResDataXML(kouban,fileNm+".zip",false);

						//圧縮・転送メッセージ
						FileListTRAActivity.this.mUploadStatus = UploadStatus.UPLOAD_PREP;
						// resdata.xml is first written with SendStatus 0 and rewritten with 1 only
						// after a plain UPLOAD_OK.
						FileListTRAActivity.this.mStrMsg = getText(R.string.message_upload_prep).toString();
						FileListTRAActivity.this.mSuperProgressbarHandler.sendEmptyMessage(
								FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

						//ネットワーク接続解除
						resetDefaultNetwork();
						//wifi OFF
						WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						// Unbinds from the device network and turns Wi-Fi off so the upload can go
						// over mobile data.
						wifi.setWifiEnabled(false);
						//モバイルネットワーク接続確認
						ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						// Polls without sleeping until mobile reports connected or 10000 ms pass;
						// a device with no mobile NetworkInfo skips the wait.
						NetworkInfo mMobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						
						// タイムアウト 10秒
						long start = System.currentTimeMillis();
						while (mMobile != null && !mMobile.isConnected()) {
							mMobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
							long end = System.currentTimeMillis();
							if (end - start > 10000) {
								break;
							}
						}

						//サブディレクトリを圧縮する
						ZipUtil.ZipFolder2(FileListTRAActivity.this.mPHOTOPLUS_WORK_FILE_PATH,
								FileListTRAActivity.this.mPHOTOPLUS_WORK_PATH + fileNm + ".zip");

						//作業ディレクトリが未作成の場合
						File file = new File(FileListTRAActivity.this.mDataSystem.getSendWorkPath());

						// The send work folder is created if absent; the zip of the work-file path
						// was written into the work path just before.
						if(!file.exists()){
							file.mkdir();
						}
						//送信用圧縮ファイル名を生成
						String strSendFile = mDataSystem.getSendWorkPath()+fileNm + ".zip";
						// A fresh UUID folder holds the zip plus both XML files and is zipped
						// again into strSendFile; DataBackupSend also receives this UUID.
						UUID uniqueid = UUID.randomUUID();
						String strWorkPath = mDataSystem.getSendWorkPath()+uniqueid.toString();

						File file1 = new File(strWorkPath);
						if(!file1.exists()){
							file1.mkdir();
						}
						// The same three files are copied into the send folder and into a data
						// subfolder named by the timestamp.
						FileAccess.copyFile(FileListTRAActivity.this.mPHOTOPLUS_WORK_PATH + fileNm + ".zip", strWorkPath + "/" + fileNm + ".zip");
						FileAccess.copyFile(FileListTRAActivity.this.mPHOTOPLUS_WORK_PATH + "pilelist.xml", strWorkPath + "/" + "pilelist.xml");
						FileAccess.copyFile(FileListTRAActivity.this.mPHOTOPLUS_WORK_PATH + "resdata.xml", strWorkPath + "/" + "resdata.xml");

						// Androidデータフォルダに送信データをコピー
						FileAccess.copyFile(FileListTRAActivity.this.mPHOTOPLUS_WORK_PATH + fileNm + ".zip",FileListTRAActivity.this.mPHOTOPLUS_DATA_PATH + fileNm + "/" + fileNm +".zip");
						FileAccess.copyFile(FileListTRAActivity.this.mPHOTOPLUS_WORK_PATH + "pilelist.xml",FileListTRAActivity.this.mPHOTOPLUS_DATA_PATH + fileNm + "/" +"pilelist.xml");
						FileAccess.copyFile(FileListTRAActivity.this.mPHOTOPLUS_WORK_PATH + "resdata.xml",FileListTRAActivity.this.mPHOTOPLUS_DATA_PATH + fileNm + "/" +"resdata.xml");

						// 送信用に圧縮する
						ZipUtil.ZipFolder2(strWorkPath, strSendFile);

						//圧縮・転送メッセージ
						FileListTRAActivity.this.mStrMsg = getText(R.string.message_uploading).toString();
						// The message changes before the status; both are only read by the main
						// thread later.
						FileListTRAActivity.this.mSuperProgressbarHandler.sendEmptyMessage(
								FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
						FileListTRAActivity.this.mUploadStatus = UploadStatus.UPLOADING;

						// バックアップ送信準備
						if(mDataSystem.getBackupSendFllg()){
							// バックアップ送信
							DataBackupSend dataBackupSend = new DataBackupSend();
							// Backup mode sends through DataBackupSend and parses its JSON reply;
							// a resultCd of 00 counts as success, anything else keeps the server's
							// message text for showErrorDialog.
							JSONObject json = new JSONObject(dataBackupSend.sendBackupSetting( uniqueid, strSendFile, mDataSystem, mPhoto_unique_id, mPhoto_userid, mPHOTO_PROJECTNO) );

							// 送信結果を判定
							if(json.getString("resultCd").equals("00")){
								// In backup mode bResult follows the server result, so a failure
								// posts DOWNLOAD_ERROR.
								bResult = true;
								FileListTRAActivity.this.mUploadStatus = UploadStatus.BACKUP_UPLOAD_OK;
							}else{
								bResult = false;
								FileListTRAActivity.this.mUploadStatus = UploadStatus.BACKUP_UPLOAD_NG;
								FileListTRAActivity.this.mStrMsg = json.getString("message");
							}
						}else{
							// 圧縮ファイルのハッシュ値取得
							String hashValue = ComputeHash.ComputeFileHashMD5(strSendFile);

							// 共通のパラメータ
							HashMap<String, String> paraMapFile = new HashMap<String, String>();
							// Normal mode uploads with an MD5 hash of the send zip and fixed
							// parameters; an upload status of 0 means UPLOAD_OK.
							paraMapFile.put("mode",		"usdata");
							paraMapFile.put("hash",		hashValue);
							paraMapFile.put("dkey",		"0");
							paraMapFile.put("upfilenm",	fileNm+".zip");
							// 送信クラスで圧縮ファイル送信
							FileListTRAActivity.this.mInternetAccess = new InternetAccess(FileListTRAActivity.this.mDataSystem, true);
							String status = FileListTRAActivity.this.mInternetAccess.uploadFile(strSendFile, paraMapFile, true);
							// A failed normal upload leaves bResult true, so it posts
							// DOWNLOAD_FINISH and the handler shows the finish-error message
							// instead of the error dialog.
							if(!"0".equals(status))
							{
								FileListTRAActivity.this.mUploadStatus = UploadStatus.UPLOAD_NG;
							}else
							{
								FileListTRAActivity.this.mUploadStatus = UploadStatus.UPLOAD_OK;
							}
						}

						// Only a plain UPLOAD_OK rewrites resdata.xml with SendStatus 1 and copies
						// it over the data folder copy; a backup success keeps the earlier copy.
						if(FileListTRAActivity.this.mUploadStatus == UploadStatus.UPLOAD_OK) {
							// 3.「resdata.xml」を生成(送信状態1：送信完了でPHOTOPLUS側に送る) 送信OKの場合のみ本物
							saveResDataXML(kouban,fileNm+".zip",true);

							// xmlデータコピー
							FileAccess.copyFile(FileListTRAActivity.this.mPHOTOPLUS_WORK_PATH + "resdata.xml",FileListTRAActivity.this.mPHOTOPLUS_DATA_PATH + fileNm +"/"+ "resdata.xml");
						}
					}else{
						// No files in the downloaded folder; nothing is uploaded.
						noDataFlg = true;
					}
				}catch (Exception e) {
					// Any exception in the pipeline, including XML, zip and JSON errors, ends as
					// DOWNLOAD_ERROR with the status reached so far.
					e.printStackTrace();
					bResult = false;
				}finally {
					// noDataFlg is checked first, so an empty folder reports not found rather than
					// success or error.
					if(noDataFlg) {
						mSuperProgressbarHandler.sendEmptyMessage(
								FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND);
					}else if(bResult) {
						mSuperProgressbarHandler.sendEmptyMessage(
								FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH);
					}else {
						mSuperProgressbarHandler.sendEmptyMessage(
								FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR);
					}
				}
			}
		});
		this.mListGetThread.start();
	}

	/***************************************************
	 * ファイルダウンロード処理(FlashAir)
	 ***************************************************/
	private void downLoadFileFlashAir(FlashAirFileInfo fileInfo, String workPath)
			throws IOException {
		// Creates a local folder named by the file number, downloads each name returned by
		// getTRAFileList into it, and checks that each file exists.
		List<String> downLoadFileList = new ArrayList<String>();

		File filepath = new File(workPath + fileInfo.mFileNo);
		if(!filepath.exists()){
			filepath.mkdir();
		}
		// サブのダウンロード
		downLoadFileList = FlashAirUtils.getTRAFileList(TRA_LOG_DIR + "/" + fileInfo.mFileNo);
		// Each file is fetched from TRA_LOG_DIR plus the folder name on the device.
		for(String str : downLoadFileList) {
			FlashAirUtils.downLoadFile(TRA_LOG_DIR + "/" + fileInfo.mFileNo,
					str, workPath + fileInfo.mFileNo + "/" + str);
			// ダウンロードできたか検査
			File log = new File(workPath + fileInfo.mFileNo + "/" + str);
			// A missing local file throws and stops the download; files already fetched stay in
			// the work folder.
			if(!log.exists()) {
				throw new IOException();
			}
		}
	}

	/***************************************************
	 * ファイルダウンロード処理(USB)
	 ***************************************************/
	private void downLoadFileUsbDocument(FlashAirFileInfo fileInfo, String workPath)
			throws IOException {
		try
		{
			// The destination folder is named after the DocumentFile, e.g. a SECORECO subfolder A
			// is copied into workPath followed by A.
			File filepath = new File(workPath + fileInfo.mLogFile.getName());
			if(!filepath.exists()){
				filepath.mkdir();
			}

			// 選択日付一致
			File destFile = new File(workPath + fileInfo.mLogFile.getName());
			// Copies only the folder's top-level .tra files; any failure becomes a bare
			// IOException for the download worker.
			copyDirectory(fileInfo.mLogFile, destFile);

		}catch (Exception e) {
			throw new IOException();
		}
	}

	/***************************************************
	 * ファイルダウンロード処理(usb)
	 ***************************************************/
	private void downLoadFileUsb(FlashAirFileInfo fileInfo, String workPath)
			throws IOException {
		try
		{
			// Legacy copy from mDirPath plus SECORECO plus the file number into a work folder of
			// the same name.
			File filepath = new File(workPath + fileInfo.mFileNo);
			if(!filepath.exists()){
				filepath.mkdir();
			}
			// 選択日付一致
			File sfile = new File(this.mDirPath + FileListTRAActivity.TRA_LOG_DIR + "/" + fileInfo.mFileNo);
			// This copy prints and swallows its own exceptions, so failures show up later as
			// missing files rather than here.
			File destfile = new File(workPath + fileInfo.mFileNo);
			copyDirectory(sfile, destfile);

		}catch (Exception e) {
			throw new IOException();
		}
	}

	/***************************************************
	 * 一覧表示設定
	 ***************************************************/
	private void dispFileList() {
		// 一覧表示処理
		this.mDispFileList = new ArrayList<FileListTRAActivity.ListDetailItem>();
		// A null list yields an empty display list; entries without a file number are skipped and
		// all rows start unchecked.
		if(this.mFlashAirFileList != null) {
			for(int i = 0; i < this.mFlashAirFileList.size(); i++) {
				ListDetailItem dataDetailItem = new ListDetailItem(this.mFlashAirFileList.get(i));
				if(dataDetailItem.FILE_NO() != null) {
					dataDetailItem.setChecked(false);
					this.mDispFileList.add(dataDetailItem);
				}
			}
			// Sorted descending by the date text; the yy/MM/dd HH:mm form compares like time order
			// within one century.
			Collections.sort(this.mDispFileList, new NameComparatorDisp());
		}

		// A new adapter is set every time because the display list object was just replaced.
		this.mListView.setAdapter(new ListViewAdapter(this));
		((ListViewAdapter) this.mListView.getAdapter()).notifyDataSetInvalidated();
	}

	/***************************************************
	 * 一覧情報作成(pilelist.xml)
	 ***************************************************/
	private void savePileListXML() throws Exception {
		// Writes pilelist.xml into the work path: one PileData element per entry in mPileDataList,
		// each holding ten child elements in a fixed order.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder         builder = null;
		Document              document  = null;
		Element                element  = null;
		Element                dataPile = null;
		Element                pileNo = null;
		Text                   txtPileNo  = null;
		Element                depth = null;
		Text                   txtDepth  = null;
		Element                pressure = null;
		Text                   txtPressure  = null;
		Element                rotationCount = null;
		Text                   txtRotationCnt  = null;
		Element                totalFlow = null;
		Text                   txtTotalFlow  = null;
		Element                torque = null;
		Text                   txtTorque  = null;
		Element                sekoDate = null;
		Text                   txtSekoDate = null;
		Element                latitude = null;
		Text                   txtLatitude  = null;
		Element                longitude = null;
		Text                   txtLongitude  = null;
		Element                datetime = null;
		Text                   txtDatetime = null;

		try {
			builder = dbFactory.newDocumentBuilder();
			document = builder.newDocument();

			element = document.createElement("PileDataList");

			// With an empty mPileDataList the root element is written with no children.
			for(PileData data:this.mPileDataList) {
				// 一覧情報データ作成
				dataPile = document.createElement("PileData");
				pileNo = document.createElement("PileNo");
				txtPileNo = document.createTextNode(data.getmPileNo());
				pileNo.appendChild(txtPileNo);
				depth = document.createElement("Depth");
				txtDepth = document.createTextNode(data.getmDepth());
				depth.appendChild(txtDepth);
				pressure = document.createElement("Pressure");
				txtPressure = document.createTextNode(data.getmPressure());
				pressure.appendChild(txtPressure);
				rotationCount = document.createElement("RotationCount");
				txtRotationCnt = document.createTextNode(data.getmRotationCount());
				rotationCount.appendChild(txtRotationCnt);
				totalFlow = document.createElement("TotalFlow");
				txtTotalFlow = document.createTextNode(data.getmTotalFlow());
				totalFlow.appendChild(txtTotalFlow);
				torque = document.createElement("Torque");
				txtTorque = document.createTextNode(data.getmTorque());
				torque.appendChild(txtTorque);
				sekoDate = document.createElement("SekoDate");
				txtSekoDate = document.createTextNode(data.getmSekoDate());
				sekoDate.appendChild(txtSekoDate);
				latitude = document.createElement("Latitude");
				txtLatitude = document.createTextNode(data.getGPS_LATITUDE());
				latitude.appendChild(txtLatitude);
				longitude = document.createElement("Longitude");
				txtLongitude = document.createTextNode(data.getGPS_LONGITUDE());
				longitude.appendChild(txtLongitude);
				datetime = document.createElement("Datetime");
				txtDatetime = document.createTextNode(data.getGPS_DATE());
				datetime.appendChild(txtDatetime);

				// Child order here is the order written to the file.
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

				element.appendChild(dataPile);

			}

			document.appendChild(element);
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// Indent width as a Xalan output property; a transformer that does not know it ignores
			// or rejects it.
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

			// Overwrites any earlier pilelist.xml in the work path.
			transformer.transform(new DOMSource(document),
					new StreamResult(new File(this.mPHOTOPLUS_WORK_PATH + "pilelist.xml")));

		}catch(Exception e) {
			// Any failure is rethrown as a bare Exception without the original cause; the download
			// worker then reports DOWNLOAD_ERROR.
			throw new Exception();
		}
	}

	/***************************************************
	 * 一覧情報作成(resdata.xml)
	 ***************************************************/
	private void saveResDataXML(String pKouban, String pFileNm, boolean pResult) throws Exception {
		// Writes resdata.xml into the work path with summary values: earliest pile date, time
		// taken, pile count, Kouhou from the first pile, file name, send status, the caller's ids
		// and the GPS fix at mSekoDateTime.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder         builder = null;
		Document              document  = null;
		Element                element  = null;
		Element                machineType = null;
		Text                   txtMachineType  = null;
		Element                makerId = null;
		Text                   txtMakerId  = null;
		Element                sekoDate = null;
		Text                   txtSekoDate  = null;
		Element                takeDate = null;
		Text                   txtTakeDate  = null;
		Element                pileCount = null;
		Text                   txtPileCount  = null;
		Element                kouhou = null;
		Text                   txtKouhou  = null;
		Element                kouban = null;
		Text                   txtKouban  = null;
		Element                dataFile = null;
		Text                   txtDataFile  = null;
		Element                sendStatus = null;
		Text                   txtSendStatus  = null;
		Element                unique_id = null;
		Text                   txtUnique_id  = null;
		Element                userid = null;
		Text                   txtUserid  = null;
		Element                projectnm = null;
		Text                   txtPhotoProjectNm = null;
		Element                projectaddress = null;
		Text                   txtProjectAddress = null;
		Element                projectno = null;
		Text                   txtPhotoProjectNo  = null;
		Element                latitude = null;
		Element                longitude = null;
		Element                satellitecnt = null;
		Text                   txtSatellitecnt  = null;
		Element                datetime = null;

		try {
			// Starts from a far-future sentinel so the loop keeps the earliest pile date; every
			// pile date must parse as yyyy/MM/dd HH:mm or the method fails.
			String date = "2999/01/01 00:00";
			builder = dbFactory.newDocumentBuilder();
			document = builder.newDocument();

			element = document.createElement("ResData");

			machineType = document.createElement("MachineType");
			txtMachineType = document.createTextNode("02");
			machineType.appendChild(txtMachineType);
			makerId = document.createElement("MakerId");
			txtMakerId = document.createTextNode("NP");
			makerId.appendChild(txtMakerId);
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			sekoDate = document.createElement("SekoDate");
			for(PileData pileDate: this.mPileDataList) {
				// Replaced only when strictly earlier, so among equal dates the first one seen is
				// kept as it was written.
				if(format.parse(date).after(format.parse(pileDate.getmSekoDate()))) {
					date = pileDate.getmSekoDate();
				}
			}
			txtSekoDate = document.createTextNode(date);
			sekoDate.appendChild(txtSekoDate);
			Date now = new Date();
			// TakeDate uses seconds and the current time, so the first and the rewritten
			// resdata.xml differ in it.
			format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			takeDate = document.createElement("TakeDate");
			txtTakeDate = document.createTextNode(format.format(now));
			takeDate.appendChild(txtTakeDate);

			pileCount = document.createElement("PileCount");
			// PileCount equals the number of .tra files parsed.
			txtPileCount = document.createTextNode(String.valueOf(this.mPileDataList.size()));
			pileCount.appendChild(txtPileCount);
			kouban = document.createElement("Kouban");
			txtKouban = document.createTextNode(pKouban);
			kouban.appendChild(txtKouban);
			dataFile = document.createElement("DataFile");
			txtDataFile = document.createTextNode(pFileNm);
			dataFile.appendChild(txtDataFile);

			// 送信OKの場合のみ本物
			String result;
			// 1 marks the upload as done and 0 as not yet sent; the worker calls this with false
			// before uploading and with true only after UPLOAD_OK.
			if(pResult) {
				result = "1";	// 送信済み
			}else {
				result = "0";	// 未送信
			}
			sendStatus = document.createElement("SendStatus");
			txtSendStatus = document.createTextNode(result) ;
			sendStatus.appendChild(txtSendStatus);

			kouhou = document.createElement("Kouhou");
			// Taken from the first pile only; an empty list throws here.
			txtKouhou = document.createTextNode(this.mPileDataList.get(0).getmKouhou());
			kouhou.appendChild(txtKouhou);
			unique_id = document.createElement("PhotoUniqueID");
			txtUnique_id = document.createTextNode(this.mPhoto_unique_id);
			unique_id.appendChild(txtUnique_id);
			userid = document.createElement("PhotoUserID");
			txtUserid = document.createTextNode(this.mPhoto_userid);
			userid.appendChild(txtUserid);
			projectnm = document.createElement("PhotoProjectNm");
			txtPhotoProjectNm = document.createTextNode(this.mPHOTO_PROJECTNM);
			projectnm.appendChild(txtPhotoProjectNm);
			projectaddress = document.createElement("PhotoProjectAddress");
			txtProjectAddress = document.createTextNode(this.mPHOTO_PROJECTADDRESS);
			projectaddress.appendChild(txtProjectAddress);

			projectno = document.createElement("PhotoProjectNo");
			txtPhotoProjectNo = document.createTextNode(this.mPHOTO_PROJECTNO);
			projectno.appendChild(txtPhotoProjectNo);
			latitude = document.createElement("Latitude");
			longitude = document.createElement("Longitude");
			satellitecnt = document.createElement("Satellitecnt");
			datetime = document.createElement("Datetime");

			// Without a fix the position and time are empty and the satellite count is 0;
			// appendChild moves a node, so the single empty text node ends under Datetime while
			// Latitude and Longitude stay empty elements, which serialises the same way.
			if(!FileListTRAActivity.mGpsLocations.getLocationInfo(this.mSekoDateTime)) {
				// GPS情報なし
				Text kara = document.createTextNode("");
				Text zero = document.createTextNode("0");
				latitude.appendChild(kara);
				longitude.appendChild(kara);
				satellitecnt.appendChild(zero);
				datetime.appendChild(kara);
			}else {
				// GPSあり
				Text txtLatitude = document.createTextNode(FileListTRAActivity.mGpsLocations.getGPS_LATITUDE());
				Text txtLongitude = document.createTextNode(FileListTRAActivity.mGpsLocations.getGPS_LONGITUDE());
				txtSatellitecnt = document.createTextNode(String.valueOf(FileListTRAActivity.mGpsLocations.getGPS_SATELLITECNT()));
				Text txtDatetime = document.createTextNode(FileListTRAActivity.mGpsLocations.getLOADDATE());
				latitude.appendChild(txtLatitude);
				longitude.appendChild(txtLongitude);
				satellitecnt.appendChild(txtSatellitecnt);
				datetime.appendChild(txtDatetime);
			}
			// Child order here is the order written to the file.
			element.appendChild(machineType);
			element.appendChild(makerId);
			element.appendChild(sekoDate);
			element.appendChild(takeDate);
			element.appendChild(pileCount);
			element.appendChild(kouhou);
			element.appendChild(kouban);
			element.appendChild(dataFile);
			element.appendChild(sendStatus);
			element.appendChild(unique_id);
			element.appendChild(userid);
			element.appendChild(projectnm);
			element.appendChild(projectaddress);
			element.appendChild(projectno);
			element.appendChild(latitude);
			element.appendChild(longitude);
			element.appendChild(satellitecnt);
			element.appendChild(datetime);

			document.appendChild(element);
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

			transformer.transform(new DOMSource(document),
					new StreamResult(new File(this.mPHOTOPLUS_WORK_PATH + "resdata.xml")));

		}catch(Exception e) {
			// Any failure is rethrown as a bare Exception without the original cause.
			throw new Exception();
		}
	}

    /***************************************************
     * インナークラス：一覧表示取得情報ソート比較
     ***************************************************/
    class NameComparatorInfo implements Comparator<FlashAirFileInfo> {
    	@Override
    	public int compare(FlashAirFileInfo o1, FlashAirFileInfo o2) {
    		// Newest first by plain string comparison of the date text, descending; a null date
    		// throws.
    		String str1 = o1.mDate;
    		String str2 = o2.mDate;
    		return str2.compareTo(str1);

        }
    }

    /***************************************************
     * インナークラス：一覧表示用データソート比較
     ***************************************************/
    class NameComparatorDisp implements Comparator<ListDetailItem> {
    	@Override
    	public int compare(ListDetailItem o1, ListDetailItem o2) {
    		// Same descending date-text order as NameComparatorInfo, applied to display items.
    		String str1 = o1.DATE();
    		String str2 = o2.DATE();
    		return str2.compareTo(str1);

        }
    }

	/***************************************************
	 * 削除処理
	 ***************************************************/
	private void deleteFileThread() {
		// Deletes every checked folder in a worker, then switches back to mobile data; both
		// outcomes close the screen with DELETE_MODE true.
		this.mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_deleting), true, false);
		this.mProgressDlg.setCancelable(false);
		this.mDeleteThread = new Thread(new Runnable() {
			public void run() {
				boolean bResult = false;
				try {
					for(int i = 0; i < FileListTRAActivity.this.mDispFileList.size(); i++) {
						ListDetailItem ldi = FileListTRAActivity.this.mDispFileList.get(i);
						// The first failing folder throws and stops the loop, so later checked
						// folders are kept and Wi-Fi stays on.
						if(ldi.isChecked()) {
							if(FileListTRAActivity.this.mConnectKbn == 1) {		//USB接続
								if(FileListTRAActivity.this.mPickedDir != null) {
									deleteFileUsbDocument(ldi.getFlashAirFileInfo());
								}else {
									deleteFileUsb(ldi.getFlashAirFileInfo());
								}

							}else if(FileListTRAActivity.this.mConnectKbn == 2) {	//wifi接続
								deleteFileFlashAir(ldi.getFlashAirFileInfo());
							}
						}
					}

					//ネットワーク接続解除
					resetDefaultNetwork();

					//wifi OFF
					WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					// Reached only when every delete succeeded; unbinds the network and turns
					// Wi-Fi off.
					wifi.setWifiEnabled(false);

					//モバイルネットワーク接続確認
					ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mMobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					// タイムアウト 10秒
					long start = System.currentTimeMillis();
					// Polls without sleeping until mobile reports connected or 10000 ms pass.
					while (mMobile != null && !mMobile.isConnected()) {
						mMobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						long end = System.currentTimeMillis();
						if (end - start > 10000) {
							break;
						}
					}

					// ここへ来れば正常に削除は終わっている
					bResult = true;

				}catch (Exception e) {
					e.printStackTrace();
				}finally {
					// bResult is set only after the network switch, so any exception before it
					// reports DELETE_ERROR.
					if(bResult) {
						mSuperProgressbarHandler.sendEmptyMessage(
								FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_DELETE_FINISH);
					}else {
						mSuperProgressbarHandler.sendEmptyMessage(
								FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_DELETE_ERROR);
					}
				}
			}
		});
		this.mDeleteThread.start();
	}

	/***************************************************
	 * ファイル削除処理(FlashAir)
	 ***************************************************/
	private void deleteFileFlashAir(FlashAirFileInfo pfileInfo) throws IOException {
		// Deletes each file named by getTRAFileList inside the folder, then the folder itself; any
		// false result throws and stops.
		List<String> deleteFileList = new ArrayList<String>();
		// サブのファイル一覧取得
		deleteFileList = FlashAirUtils.getTRAFileList(FileListTRAActivity.TRA_LOG_DIR + "/" + pfileInfo.mFileNo);

		for(String str : deleteFileList) {
			// 各ファイル単位で削除
			if(!FlashAirUtils.deleteFile(FileListTRAActivity.TRA_LOG_DIR + "/" + pfileInfo.mFileNo, str)){
				throw new IOException();
			}
		}
		// フォルダを削除
		if(!FlashAirUtils.deleteFile(FileListTRAActivity.TRA_LOG_DIR, pfileInfo.mFileNo)){
			// The folder is deleted from TRA_LOG_DIR only after all its listed files are gone.
			throw new IOException();
		}
	}

	/***************************************************
	 * SAF削除処理
	 ***************************************************/
	private void deleteFileUsbDocument(FlashAirFileInfo pfileInfo) throws IOException {
		// Deletes the folder's DocumentFile; a false result or any exception becomes an
		// IOException.
		try {
			// 選択日付一致フォルダ削除
			if(!pfileInfo.mLogFile.delete()) {
				throw new IOException();
			}
		}catch(Exception e) {
			throw new IOException();
		}
	}

	/***************************************************
	 * レガシーモード削除処理
	 ***************************************************/
	private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException {
		try {
			// A folder that no longer exists counts as deleted and does not throw.
			File filepath = new File(this.mDirPath + FileListTRAActivity.TRA_LOG_DIR + "/" + pfileInfo.mFileNo);
			if(filepath.exists()) {
				FileAccess.deleteFile(filepath);
			}
		} catch(Exception e) {
			throw new IOException();
		}
	}

	/***************************************************
	 * フォルダ選択ダイアログ表示
	 ***************************************************/
	public void FolderDlgDisp() {
		// API 20 and lower use the in-app folder dialog starting at external storage; API 21 and
		// later use the SAF picker, whose result arrives in onActivityResult.
		if( android.os.Build.VERSION.SDK_INT <= 20 ){		// 21未満はレガシーモード
			if ( this.mProgressDlg != null && this.mProgressDlg.isShowing()) {
				this.mProgressDlg.dismiss();
			}
			FolderSelectDialog dialog = new FolderSelectDialog(this);
			dialog.setOnFolderSelectDialogListener(this);

			// The dialog's result arrives in onClickFolderSelect.
			String strPath = Environment.getExternalStorageDirectory().getPath();
			dialog.show(strPath);
		}else if(android.os.Build.VERSION.SDK_INT >= 21) {	// 21以上はSAFの設定
			Intent intentUsb = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intentUsb, OPEN_DOCUMENT_TREE_REQUEST);
		}
	}

	/***************************************************
	 * フォルダ選択時
	 ***************************************************/
	@Override
	public void onClickFolderSelect(File file) {
		// 相対でリストを初期化
		this.mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		// Lists are cleared first so every outcome below shows a fresh list.
		this.mDispFileList = new ArrayList<FileListTRAActivity.ListDetailItem>();

		// A null file means the dialog was canceled.
		if(file!=null) {
			this.mDirPath = "";
			// SECORECO must sit directly in the chosen folder; each direct subdirectory becomes
			// one entry.
			File selectDir = new File(file.getAbsolutePath() + FileListTRAActivity.TRA_LOG_DIR);
			if(selectDir.exists()) {
				this.mDirFileList = new ArrayList<FileListTRAActivity.DocumentList>();
				DocumentList dList;

				for(File dir : selectDir.listFiles()) {
					if(dir.isDirectory()) {
						dList = new DocumentList(dir);
						this.mDirFileList.add(dList);
					}
				}
				// mDirPath is set only when at least one subfolder exists, which enables the
				// legacy download and delete branches.
				if(this.mDirFileList.size() > 0) {
					// ボタンを活性化
					findViewById(R.id.FileListTRABtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListTRABtnSelectDate).setEnabled(true);
					this.mDirPath = file.getAbsolutePath();

					// Sorted by name descending before readDetailFileUsb reads them.
					Collections.sort(this.mDirFileList, new FileComparator());
					readDetailFileUsb();
				}else
				{
					// ボタンを非活性化
					findViewById(R.id.FileListTRABtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListTRABtnSelectDate).setEnabled(false);

					Toast.makeText(this, getString(R.string.filelist_message_data_notfound),
							Toast.LENGTH_SHORT).show();
					//一覧表示
					dispFileList();
				}
			}else{
				// ボタンを非活性化
				findViewById(R.id.FileListTRABtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListTRABtnSelectDate).setEnabled(false);

				Toast.makeText(this, getString(R.string.filelist_message_data_notfound),
						Toast.LENGTH_SHORT).show();
				//一覧表示
				dispFileList();
			}
		}else{
			// ボタンを非活性化
			findViewById(R.id.FileListTRABtnDownLoad).setEnabled(false);
			findViewById(R.id.FileListTRABtnSelectDate).setEnabled(false);

			Toast.makeText(this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
			//一覧表示
			dispFileList();
		}
	}

	/***************************************************
	 * ファイル一覧リスト読込
	 ***************************************************/
	private void readDetailFileUsb() {
		// Turns the collected folders of the active mode into FlashAirFileInfo entries in a
		// worker, with a cancelable progress count, and posts READDETAIL_FINISH when done.
		this.mProgressDlg = new ProgressDialog(this);
		this.mProgressDlg.setMessage(getText(R.string.message_downloading));
		this.mProgressDlg.setCancelable(false);
		this.mProgressDlg.setIndeterminate(true);
		this.mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FileListTRAActivity.this.mCancelFlg = true;
			}
		});
		this.mProgressDlg.show();
		this.mCancelFlg = false;
		// Entries are appended, so a list left from earlier keeps its items.
		if(this.mFlashAirFileList == null) {
			this.mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		}
		// スレッド
		this.mReadDetailThread = new Thread(new Runnable() {
			// The SAF list is used when mPickedDir is set, else the legacy list when mDirPath is
			// set, else nothing is read.
			public void run() {
				FlashAirFileInfo info;
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				int i = 0;
				try{
					if(FileListTRAActivity.this.mPickedDir != null) {
						for(DocumentList item : FileListTRAActivity.this.mDocumentList) {
							FileListTRAActivity.this.mStrMsg = getString(R.string.message_downloading);
							FileListTRAActivity.this.mStrMsg = FileListTRAActivity.this.mStrMsg +
									String.valueOf(i+1) + "/" + String.valueOf(FileListTRAActivity.this.mDocumentList.size());
							FileListTRAActivity.this.mSuperProgressbarHandler.sendEmptyMessage(
									FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							// Cancel stops before the next folder; the progress text shows
							// position i+1 of the total, e.g. 3/10.
							if(!FileListTRAActivity.this.mCancelFlg) {
								i++;
								// 未読み込みフォルダのみ読み込み
								if(!item.getReadKbn()) {
									// A folder is read once: ReadKbn is set after reading so a
									// later call adds no duplicate entry.
									info = new FlashAirFileInfo();
									// フォルダのみ
									info.setFileNo(item.getDIRFile().getName());
									// 更新日
									Date date = new Date(item.getDIRFile().lastModified());
									// The file number is the folder name and the date is its
									// last-modified time; substring(2) drops the century, so
									// yyyy/MM/dd HH:mm becomes yy/MM/dd HH:mm.
									info.setDate(format.format(date).substring(2));

									// Only SAF entries keep the DocumentFile, which
									// downLoadFileUsbDocument and deleteFileUsbDocument use.
									info.setLogFile(item.getDIRFile());
									item.setReadKbn(true);
									FileListTRAActivity.this.mFlashAirFileList.add(info);
								}
							}else {
								break;
							}
						}
					}else if(!FileListTRAActivity.this.mDirPath.equals("")) {
						for(DocumentList item : FileListTRAActivity.this.mDirFileList) {
							FileListTRAActivity.this.mStrMsg = getString(R.string.message_downloading);
							FileListTRAActivity.this.mStrMsg = FileListTRAActivity.this.mStrMsg +
									String.valueOf(i+1) + "/" + String.valueOf(FileListTRAActivity.this.mDirFileList.size());
							FileListTRAActivity.this.mSuperProgressbarHandler.sendEmptyMessage(
									FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							if(!FileListTRAActivity.this.mCancelFlg) {
								i++;
								// 未読み込みフォルダのみ読み込み
								if(!item.getReadKbn()) {
									info = new FlashAirFileInfo();
									// フォルダのみ
									info.setFileNo(item.getFile().getName());
									// 更新日
									Date date = new Date(item.getFile().lastModified());
									// Legacy entries get no log file; the legacy download and
									// delete rebuild the path from mDirPath and the file number.
									info.setDate(format.format(date).substring(2));

									item.setReadKbn(true);
									FileListTRAActivity.this.mFlashAirFileList.add(info);
								}
							}else {
								break;
							}
						}
					}
					// Sorted newest first by date text; errors are printed and READDETAIL_FINISH
					// is still posted so the dialog closes.
					Collections.sort(FileListTRAActivity.this.mFlashAirFileList, new NameComparatorInfo());
				}catch (Exception e) {
					e.printStackTrace();
				}
				mSuperProgressbarHandler.sendEmptyMessage(
						FileListTRAActivity.this.HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);
			}
		});
		this.mReadDetailThread.start();
	}

	/***************************************************
	 * ファイルコピー
	 ***************************************************/
	private void copyFile(Uri pUri, File pFile) {
		// Streams the content at the URI into a local file through a 1024-byte buffer until read
		// returns a non-positive count.
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getContentResolver().openInputStream(pUri);
			os = new FileOutputStream(pFile);
			byte[] buffer = new byte[1024];
			int length = is.read(buffer);
			while (length > 0) {
				os.write(buffer, 0, length);
				length = is.read(buffer);
			}
			os.flush();
			os.close();
		} catch (Exception e){
			e.printStackTrace();
			// Failures are rethrown unchecked, which downLoadFileUsbDocument turns into an
			// IOException.
			throw new RuntimeException(e);
		} finally {
			// Streams are closed in finally even after the explicit close, so a failure mid-copy
			// does not leave them open.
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

	/***************************************************
	 * ディレクトリコピー(SAF)
	 ***************************************************/
	private void copyDirectory(DocumentFile pSource, File pTargete) {
		try {
			// Copies only the top-level .tra files of the DocumentFile folder, in any letter case;
			// subfolders are not descended into.
			DocumentFile[] file = pSource.listFiles();
			for(int i = 0; i < file.length; i++) {
				// ファイル単位でコピー
				if(file[i].isFile()) {
					if(file[i].getName().toLowerCase(Locale.JAPANESE).endsWith(".tra") == true) {
						File destFile = new File(pTargete.getAbsolutePath() + File.separator + file[i].getName());
						copyFile(file[i].getUri(), destFile);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/***************************************************
	 * ディレクトリコピー(レガシーモード)
	 ***************************************************/
	private void copyDirectory(File pSource, File pTargete) {
		try {
			// Copies only the top-level .tra files of the source folder by name into the target.
			File[] file = pSource.listFiles();
			for(int i = 0; i < file.length; i++) {
				// ファイル単位でコピー
				if(file[i].isFile()) {
					if(file[i].getName().toLowerCase(Locale.JAPANESE).endsWith(".tra") == true) {
						FileAccess.copyFile(pSource.getAbsolutePath() + File.separator + file[i].getName(),
								pTargete.getAbsolutePath() + File.separator + file[i].getName());
					}
				}
			}
		}catch (Exception e){
			// Exceptions are printed and not rethrown, so a failed copy surfaces only as missing
			// files later.
			e.printStackTrace();
		}
	}

	/***************************************************
	 * 設定情報表示
	 ***************************************************/
	private void checkSetting() {
		// A missing setting leaves -1, which matches no case and shows nothing.
		int wifiSleep = -1;
		try {
			wifiSleep = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		}catch(Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		//設定情報取得
		SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		// With a stored 0 the advice dialog appears for the default or never-while-plugged Wi-Fi
		// sleep policy; its third button stores START_COUNT, so the next ten checks count 10 down
		// to 0 and the eleventh shows the dialog again.
		int stCount = vPreferences.getInt(PREFERENCES_KEY, 0);
		if(stCount == 0) {
			switch (wifiSleep) {
			case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
				MessageDialog.showConfirmAfterDialog(FileListTRAActivity.this,
						getString(R.string.message_setting_title),
						getString(R.string.message_setting),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Opens the system Wi-Fi settings so the user can change the sleep policy.
						startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
					}},
						new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						return;
					}},
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// SharedPreferences インスタンス生成
						SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
						// SharedPreferences.Editor インスタンス生成
						SharedPreferences.Editor editor = vPreferences.edit();
						// キーを指定して保存する値をセット
						editor.putInt(PREFERENCES_KEY, FileListTRAActivity.START_COUNT);
						// 保存
						editor.commit();
						return;
					}});
				break;
			case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
				MessageDialog.showConfirmAfterDialog(FileListTRAActivity.this,
						getString(R.string.message_setting_title),
						getString(R.string.message_setting),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
					}},
						new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						return;
					}},
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// SharedPreferences インスタンス生成
						SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
						// SharedPreferences.Editor インスタンス生成
						SharedPreferences.Editor editor = vPreferences.edit();
						// キーを指定して保存する値をセット
						editor.putInt(PREFERENCES_KEY, FileListTRAActivity.START_COUNT);
						// 保存
						editor.commit();
						return;
					}});
				break;
			}
		}else {
			// Counts down once per call until 0 lets the dialog appear again.
			SharedPreferences.Editor editor = vPreferences.edit();
			stCount--;
			// キーを指定して保存する値をセット
			editor.putInt(PREFERENCES_KEY, stCount);
			// 保存
			editor.commit();
		}
	}

	/***************************************************
	 * モバイルネットワーク設定
	 ***************************************************/
	@SuppressLint("NewApi")
	public void setMobileNetwork() {
		// Finishes first and then sets mFinishFlg, so a network callback arriving later calls
		// finish again.
		finish();
		this.mFinishFlg = true;
	}

	/***************************************************
	 * ネットワークを初期状態に戻す
	 ***************************************************/
	@SuppressLint("NewApi")
	public void resetDefaultNetwork() {
		// On API 21 and later clears the process binding to the Wi-Fi network and unregisters
		// mCallback.
		if(21 <= android.os.Build.VERSION.SDK_INT) {
			if (ConnectivityManager.getProcessDefaultNetwork() != null) {
				ConnectivityManager.setProcessDefaultNetwork(null);
			}

			// Unregistering a callback that is not registered throws IllegalArgumentException,
			// which is caught, so this may be called any number of times.
			if (this.mCallback != null) {
				try {
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					connManager.unregisterNetworkCallback(FileListTRAActivity.this.mCallback);

				}catch(IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/***************************************************
	 * コールバッククラス
	 ***************************************************/
	@SuppressLint("NewApi")
	class MyCallback extends ConnectivityManager.NetworkCallback {

		@Override
		public void onAvailable(Network network) {
			super.onAvailable(network);

			// Binding the whole process sends its later connections, including FlashAirUtils
			// requests, over this network; only a successful bind releases the getFileList wait.
			boolean setNetwork = ConnectivityManager.setProcessDefaultNetwork(network);
			if(setNetwork) {
				FileListTRAActivity.this.mFlag = false;
			}

			// After setMobileNetwork has run, a network change still finishes the screen.
			if(FileListTRAActivity.this.mFinishFlg) {
				finish();
			}
		}

		@Override
		public void onLost(Network network) {
			super.onLost(network);

			if(FileListTRAActivity.this.mFinishFlg) {
				finish();
			}
		}
	}

	/***************************************************
	 * インナークラス：リストディレクトリソート比較
	 ***************************************************/
	class FileComparator implements Comparator<DocumentList> {
		/**
		 * Orders legacy folders by name descending; only valid for entries built with a File.
		 */
		@Override
		public int compare(DocumentList o1, DocumentList o2) {
			String str1 = o1.getFile().getName();
			String str2 = o2.getFile().getName();
			return str2.compareTo(str1);
		}
	}

	/***************************************************
	 * インナークラス：リストディレクトリソート比較(SAF)
	 ***************************************************/
	class DocumentListComparator implements Comparator<DocumentList> {
		/**
		 * Orders SAF folders by name descending; only valid for entries built with a DocumentFile.
		 */
		@Override
		public int compare(DocumentList o1, DocumentList o2) {
			String str1 = o1.getDIRFile().getName();
			String str2 = o2.getDIRFile().getName();
			return str2.compareTo(str1);
		}
	}

	/***************************************************
	 * インナークラス：リスト情報格納用クラス(SAF)
	 ***************************************************/
	class DocumentList {
		/**
		 * Holds either a DocumentFile (SAF) or a File (legacy), the other field being null, plus a
		 * read flag.
		 */
		private DocumentFile mDIRFile;
		private File mFile;
		/**
		 * Set once readDetailFileUsb has turned this folder into a list entry.
		 */
		private boolean mReadKbn;
		public DocumentList(
				DocumentFile pDirFile)
		{
			this.mDIRFile = pDirFile;
			this.mFile = null;
			this.mReadKbn = false;
		}
		public DocumentList(
				File pDirFile)
		{
			this.mDIRFile = null;
			this.mFile = pDirFile;
			this.mReadKbn = false;
		}
		public void setDIRFile(DocumentFile pDocumentFile) { this.mDIRFile = pDocumentFile; }
		public DocumentFile getDIRFile() {return this.mDIRFile; }
		public void setFile(File pFile) { this.mFile = pFile; }
		public File getFile() {return this.mFile; }
		public void setReadKbn(boolean pReadKbn) { this.mReadKbn = pReadKbn; }
		public boolean getReadKbn() {return this.mReadKbn; }
	}
}
