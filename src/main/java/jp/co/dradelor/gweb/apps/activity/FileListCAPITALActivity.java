/*
 * Lists pile-log CSV files from one of two sources, lets the user tick rows, and then either
 * uploads or deletes the ticked files. The source is set by mConnectKbn: 1 is a folder the user
 * picks, and 2 is a directory reached over Wi-Fi through FlashAirUtils. For an upload, the ticked
 * CSVs are staged and parsed into PileData, written out as pilelist.xml and resdata.xml, zipped,
 * and sent either by DataBackupSend or by InternetAccess. Worker threads do the file and network
 * work and report back through mSuperProgressbarHandler, whose HANDLER_MESSAGE_TYPE_* cases
 * dismiss or retitle the shared mProgressDlg and rebuild the list. The data moves from
 * mFlashAirFileList (raw entries) through dispFileList into mDispFileList, which holds the
 * displayed rows with their check state and is read by the adapters and the workers. On API 21 and
 * later, MyCallback binds the process to the Wi-Fi network, and resetDefaultNetwork releases that
 * binding.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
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
 * Implements the folder dialog listener so that, on API 20 and below, FolderDlgDisp's legacy
 * picker reports the chosen folder back through onClickFolderSelect.
 */
public class FileListCAPITALActivity extends GWebBaseActivity implements
		FolderSelectDialog.OnFolderSelectDialogListener {

	/**
	 * Handler message codes. Worker threads post them with sendEmptyMessage, and handleMessage
	 * switches on them on the thread that created the handler.
	 */
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;

	protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;

	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH = 2;

	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR = 3;

	protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI = 6;

	protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH = 7;

	protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE = 8;

	/**
	 * Posted when the tree-picker scan has found CSVs; the handler reacts by starting
	 * readDetailFileUsb.
	 */
	protected final int HANDLER_MESSAGE_TYPE_READ_FINISH = 9;

	protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND = 10;

	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND = 11;

	protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH = 12;

	protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR = 13;

	/**
	 * Root work folder taken from the "work_path" extra. Every other path here is built by
	 * appending to it, as in work + "DOWNLOAD/", so the extra has to end with a separator. It is
	 * deleted in onCreate and again in onDestroy.
	 */
	private String mPHOTOPLUS_WORK_PATH = "";

	private String mPHOTOPLUS_DATA_PATH = "";

	/**
	 * Staging folder (work + "file/") that receives SAMP01/<fileNo>.csv copies of the ticked
	 * files. The whole folder is zipped during the upload.
	 */
	private String mPHOTOPLUS_WORK_FILE_PATH = "";

	/**
	 * Folder (work + "DOWNLOAD/") that holds local copies of the source CSVs read while building
	 * the list. downLoadFileFlashAir copies from here, so a file must have been fetched before it
	 * can be uploaded.
	 */
	private String mPHOTOPLUS_DOWNLOAD_PATH = "";

	/**
	 * Project number from the "projectno" extra. It is used as the Kouban value in resdata.xml
	 * unless it is empty, in which case the timestamp file name is used instead.
	 */
	private String mPHOTO_PROJECTNO = "";

	private String mPHOTO_PROJECTNM = "";

	private String mPHOTO_PROJECTADDRESS = "";

	/**
	 * Option-menu IDs offset from Menu.FIRST. Each one is mapped in onOptionsItemSelected to
	 * performClick on the matching button.
	 */
	private final int MENU_BACK = Menu.FIRST + 1;

	private final int MENU_DOWNLOAD = Menu.FIRST + 2;

	private final int MENU_RELOAD = Menu.FIRST + 3;

	private final int MENU_SELECTALL = Menu.FIRST + 4;

	private final int MENU_AllRELEASEALL = Menu.FIRST + 5;

	private final int MENU_DATESELECT = Menu.FIRST + 6;

	private final int MENU_CONNECT = Menu.FIRST + 7;

	private final int MENU_DELETE = Menu.FIRST + 8;

	/**
	 * Set true just before MyCallback is registered and cleared in onAvailable once the process
	 * default network is set. The getFileList worker spins while it is true, for at most 10
	 * seconds.
	 */
	private boolean mFlag = false;

	private MyCallback mCallback;

	/**
	 * The displayed rows, each wrapping an entry of mFlashAirFileList together with its check
	 * state. dispFileList replaces this list, so every rebuild clears the user's selection.
	 */
	private List<ListDetailItem> mDispFileList;

	/**
	 * Distinct date parts of the row dates, built each time the date-select dialog opens, with
	 * their own check flags.
	 */
	private List<DialogListDetailItem> mDialogList;

	private ListView mListView;

	private ProgressDialog mProgressDlg;

	/**
	 * Raw file entries. In mode 2 they come from FlashAirUtils.getCAPITALFileList; in mode 1
	 * readDetailFileUsb appends one entry per CSV it reads.
	 */
	private List<FlashAirFileInfo> mFlashAirFileList;

	/**
	 * Cleared by onResume. initialize_begin busy-waits on this flag for up to 3 seconds.
	 */
	private boolean mInitFlag = true;

	/**
	 * Set by the progress dialog's cancel button. Worker loops check it before each file and break
	 * out, leaving the remaining files unread.
	 */
	private boolean mCancelFlg = false;

	/**
	 * Text for HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE, written by a worker just before it posts that
	 * message. After a BACKUP_UPLOAD_NG result it also carries the server's message, which
	 * showErrorDialog displays.
	 */
	private String mStrMsg = "";

	/**
	 * Folder chosen in the legacy picker, or "" when none has been chosen. Source paths are built
	 * as mDirPath + "/SAMP01/" + fileNo + ".csv".
	 */
	private String mDirPath = "";

	/**
	 * Non-null only after a tree pick found a samp01 subfolder. When it is set, the download and
	 * delete paths take the DocumentFile branch instead of the mDirPath branch.
	 */
	private DocumentFile[] mPickedDir = null;

	private Thread mwifiConnectThread;

	/**
	 * 1 when the "ConnectKbn" extra is "USB", 2 when it is "FlashAir". Any other value leaves it
	 * at 0, and then none of the mode branches run.
	 */
	private int mConnectKbn;

	private Uri mTreeUri;

	/**
	 * CSV DocumentFiles found under samp01 by the tree picker, sorted in descending name order.
	 */
	private List<DocumentList> mDocumentList = null;

	/**
	 * CSV Files found under SAMP01 by the legacy picker, sorted in descending name order.
	 */
	private List<DocumentList> mDirFileList = null;

	/**
	 * One PileData per ticked row, in the order the rows are listed. Both XML writers read from
	 * it.
	 */
	private List<PileData> mPileDataList;

	/**
	 * Set by setMobileNetwork. After that, MyCallback's next onAvailable or onLost finishes the
	 * activity again.
	 */
	private boolean mFinishFlg = false;

	private Thread mReadDetailThread;

	private Thread mReadThread;

	private Thread mDeleteThread;

	/**
	 * The last stage the upload worker reached. On failure, showErrorDialog picks its message from
	 * this value.
	 */
	private FlashAirUtils.UploadStatus mUploadStatus;

	/**
	 * Kept after an upload so that onDestroy can delete the InternetAccess work folder.
	 */
	private InternetAccess mInternetAccess = null;

	private String mPhoto_unique_id;

	private String mPhoto_userid;

	private DataSystem mDataSystem = null;

	private boolean mDeleteMode = false;

	private Thread mListGetThread;

	/**
	 * Number of ticked rows, counted in downLoadFile. It is the "of N" total in the upload
	 * progress text.
	 */
	private int mSelectCnt = 0;

	/**
	 * Time at which the upload began. Every getLocationInfo call during that upload receives it,
	 * so all piles and resdata.xml look up GPS data for the same moment.
	 */
	private long mSekoDateTime;

	public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;

	/**
	 * Name of the subfolder that holds the CSVs on both sources.
	 */
	public static final String CP_SAMP01_DIR = "/SAMP01";

	private static final int REQUEST_ID_WIFICONNECT = Menu.FIRST + 19;

	/**
	 * How many later calls to checkSetting skip the Wi-Fi sleep prompt once the user has chosen
	 * the dialog's third button.
	 */
	public static final int START_COUNT = 10;

	/**
	 * Preference file and key for that skip countdown.
	 */
	private static final String PREFERENCES_NAME = "showDialog"; // 保存する

	private static final String PREFERENCES_KEY = "startCount"; // キーの定義

	private static final String DRADELOR_HOMEPAGE = "http://www.vendor.example/";

	/**
	 * Turns Wi-Fi off and closes the screen. On API 21 and later it goes through setMobileNetwork,
	 * which also sets mFinishFlg so that later callback events call finish as well.
	 */
	private View.OnClickListener OnBtnBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// ネットワークをWiFi以外に変更
			final WifiManager wifimgr = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
			wifimgr.setWifiEnabled(false);
			if (21 <= Build.VERSION.SDK_INT) {
				setMobileNetwork();
			} else {
				finish();
			}
		}
	};

	/**
	 * The same button either deletes or uploads, depending on mDeleteMode. Exceptions from either
	 * path are swallowed.
	 */
	private View.OnClickListener OnBtnDownLoadClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (mDeleteMode) {
				try {
					deleteFile();
				} catch (Exception ex) {

				}
			} else {
				try {
					downLoadFile();
				} catch (Exception ex) {

				}
			}
		}
	};

	/**
	 * In mode 1 this reopens the folder picker. In mode 2 it opens WifiSelectActivity with
	 * KIDO_KBN 0, and the result returns as REQUEST_ID_WIFICONNECT.
	 */
	private View.OnClickListener OnBtnConnectClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				if (mConnectKbn == 1) {
					FolderDlgDisp();
				} else if (mConnectKbn == 2) {
					wifiConnectDisp(0);
				}
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Reload: mode 1 reads only the CSVs not read yet, and mode 2 fetches details for entries that
	 * still lack a pile number.
	 */
	private View.OnClickListener OnBtnDetailLoadClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				if (mConnectKbn == 1) {
					readDetailFileUsb();
				} else if (mConnectKbn == 2) {
					readDetailFile();
				}
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Ticks every row; notifyDataSetInvalidated then redraws the checkboxes from the model.
	 */
	private View.OnClickListener OnBtnSelectAllClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				for (int i = 0; i < mDispFileList.size(); i++) {
					ListDetailItem dataDetail = mDispFileList.get(i);
					dataDetail.setChecked(true);
				}
				((ListViewAdapter) mListView.getAdapter())
						.notifyDataSetInvalidated();
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Builds a dialog that offers each distinct date part of the rows, and applies the dates the
	 * user ticks to the main list.
	 */
	private View.OnClickListener OnBtnSelectDateClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				LayoutInflater inflater = getLayoutInflater();
				final View dialog_layout = inflater.inflate(
						R.layout.dialog_list_dialog,
						(ViewGroup) findViewById(R.id.dialog_layout));

				AlertDialog.Builder builder = new AlertDialog.Builder(
						FileListCAPITALActivity.this);
				builder.setCancelable(false) // 返答必須指定
						.setTitle(R.string.dialog_title) // ダイアログのタイトル指定
						.setView(dialog_layout); // ダイアログにlayoutを設定

				// The dialog is shown before its list is filled, so an exception below leaves it
				// open with no rows.
				final AlertDialog dialog = builder.show(); // ダイアログの作成

				mDialogList = new ArrayList<DialogListDetailItem>();
				for (ListDetailItem dataFlashAir : mDispFileList) {
					boolean addFlg = true;
					// The date part is the text before the first space, so "d1 t1" gives "d1". A
					// DATE with no space makes substring(0, -1) throw, and the outer catch
					// swallows it.
					int index = dataFlashAir.DATE().indexOf(" ");
					String itemDate = dataFlashAir.DATE().substring(0, index);
					// Linear scan that keeps each date part only once.
					for (DialogListDetailItem dlDetItem : mDialogList) {
						if (itemDate.equals(dlDetItem.DATE())) {
							addFlg = false;
						}
					}
					if (addFlg) {
						DialogListDetailItem dataDetail = new DialogListDetailItem(
								itemDate);
						dataDetail.setChecked(false);
						mDialogList.add(dataDetail);
					}
				}

				ListView listview = (ListView) dialog_layout
						.findViewById(R.id.DialogListViewMain);
				listview.setAdapter(new DialogListViewAdapter(
						FileListCAPITALActivity.this));
				((DialogListViewAdapter) listview.getAdapter())
						.notifyDataSetInvalidated();

				Button selectbtn = (Button) dialog_layout
						.findViewById(R.id.dialog_btn_select);
				selectbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// chkDateList records the dates already applied. For each ticked date,
						// matching rows are ticked, and other rows are unticked unless an earlier
						// ticked date covered them. Example: with dates A and B ticked, pass A
						// ticks the A rows and unticks the B rows; pass B ticks the B rows and
						// leaves the A rows ticked because A is in chkDateList. If no date is
						// ticked, the rows are left unchanged.
						List<String> chkDateList = new ArrayList<String>();
						for (DialogListDetailItem dlDetItem : mDialogList) {
							if (dlDetItem.isChecked()) {
								for (ListDetailItem dataFlashAir : mDispFileList) {
									int index = dataFlashAir.DATE().indexOf(
											" ");
									String itemDate = dataFlashAir.DATE()
											.substring(0, index);
									if (dlDetItem.DATE().equals(itemDate)) {
										dataFlashAir.setChecked(true);
									} else {
										if (!chkDateList.contains(itemDate)) {
											dataFlashAir.setChecked(false);
										}
									}
								}
								chkDateList.add(dlDetItem.DATE());
							}
						}
						((ListViewAdapter) mListView.getAdapter())
								.notifyDataSetInvalidated();
						dialog.dismiss();
					}
				});

				Button cancelbtn = (Button) dialog_layout
						.findViewById(R.id.dialog_btn_cancel);
				cancelbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Clears every row's tick and redraws the list.
	 */
	private View.OnClickListener OnBtnReleaseAllClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				for (int i = 0; i < mDispFileList.size(); i++) {
					ListDetailItem dataDetail = mDispFileList.get(i);
					dataDetail.setChecked(false);
				}
				((ListViewAdapter) mListView.getAdapter())
						.notifyDataSetInvalidated();
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Opens the fixed home-page address with an ACTION_VIEW intent.
	 */
	private View.OnClickListener OnImgFooterLogoClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				Uri uri = Uri.parse(DRADELOR_HOMEPAGE);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception ex) {
			}
		}
	};
	/**
	 * コンストラクタ
	 */
	public FileListCAPITALActivity() {
	}

	// Handler
	protected Handler mSuperProgressbarHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that constructs the activity,
		// so these cases run there and may touch views. Several cases act only while mProgressDlg
		// is still showing.
		@Override
		public void handleMessage(Message msg) {
			// 渡されたメッセージにより処理を変更する
			switch (msg.what) {
			// The tree pick found no CSVs: the buttons are disabled and the list is rebuilt, which
			// shows it empty because onActivityResult had reset it.
			case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND: // ファイルなし
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					// ダイアログを閉じる
					mProgressDlg.dismiss();
				}
				btnEnable(false);
				// メッセージを表示
				Toast.makeText(FileListCAPITALActivity.this,
						getString(R.string.filelist_message_data_notfound),
						Toast.LENGTH_SHORT).show();
				// 一覧表示
				dispFileList();
				break;
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND: // ファイルなし
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					// ダイアログを閉じる
					mProgressDlg.dismiss();
				}
				// メッセージを表示
				Toast.makeText(FileListCAPITALActivity.this,
						getString(R.string.filelist_message_data_notfound),
						Toast.LENGTH_SHORT).show();
				// 一覧表示
				dispFileList();
				break;

			// The list read is done. The rows are rebuilt only if the dialog is still up.
			case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:

				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();

					// 一覧表示
					dispFileList();
				}

				break;

			// The upload worker finished without an exception. Only UPLOAD_OK and BACKUP_UPLOAD_OK
			// set RESULT_OK with DELETE_MODE false; UPLOAD_NG also arrives here and shows the
			// error text. Either way, the OK button finishes the activity.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
				// ダイアログを閉じる

				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();

					String dialogMsg = "";
					if ((mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK)
							|| (mUploadStatus == FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK)) {
						dialogMsg = getText(R.string.message_upload_finish)
								.toString();

						// 戻り値を設定
						Intent intent = new Intent();
						{
							intent.putExtra("DELETE_MODE", false);
						}
						// 戻り値を保存
						setResult(RESULT_OK, intent);

					} else {
						dialogMsg = getText(R.string.message_upload_finish_error)
								.toString();
					}

					MessageDialog.showInformationDialog(
							FileListCAPITALActivity.this,
							getText(R.string.common_alert_title_information),
							dialogMsg, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									finish();
								}
							});
				}

				break;

			// The upload worker threw or got a backup NG result; showErrorDialog chooses the text
			// from mUploadStatus.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:
				// ダイアログを閉じる

				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();

					showErrorDialog();
				}

				break;

			case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
				}

				// 一覧表示
				dispFileList();
				break;

			// Updates the progress text from mStrMsg, for example "3 of 12" style counts.
			case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.setMessage(mStrMsg);
				}
				break;

			// Scanning the picked tree succeeded: the buttons are enabled and the CSVs are copied
			// and parsed by readDetailFileUsb.
			case HANDLER_MESSAGE_TYPE_READ_FINISH:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
				}
				btnEnable(true);

				readDetailFileUsb();
				break;

			// Posted after the Wi-Fi enable attempt. It opens the network chooser with KIDO_KBN 1,
			// but only while the initial progress dialog still shows.
			case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					wifiConnectDisp(1);
				}
				break;

			// Deletion succeeded. The text depends on the mode, and OK returns RESULT_OK with
			// DELETE_MODE true before finishing.
			case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					// ダイアログを閉じる
					mProgressDlg.dismiss();

					String errMsg = "";

					if (mConnectKbn == 1) {
						errMsg = getText(R.string.message_delete_finish_usb)
								.toString();
					} else if (mConnectKbn == 2) {
						errMsg = getText(R.string.message_delete_finish_flashair)
								.toString();
					}

					MessageDialog.showInformationDialog(
							FileListCAPITALActivity.this,
							getText(R.string.common_alert_title_information),
							errMsg, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// 戻り値を設定
									Intent intent = new Intent();
									{
										intent.putExtra("DELETE_MODE", true);
									}
									// 戻り値を保存
									setResult(RESULT_OK, intent);
									finish();
								}
							});
				}
				break;
			// Deletion failed. The result is still RESULT_OK with DELETE_MODE true, so the caller
			// refreshes in both cases.
			case HANDLER_MESSAGE_TYPE_DELETE_ERROR:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					// ダイアログを閉じる
					mProgressDlg.dismiss();

					String errMsg = "";

					errMsg = getText(R.string.message_flashair_delete_error)
							.toString();

					MessageDialog.showInformationDialog(
							FileListCAPITALActivity.this,
							getText(R.string.common_alert_title_information),
							errMsg, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// 戻り値を設定
									Intent intent = new Intent();
									{
										intent.putExtra("DELETE_MODE", true);
									}
									// 戻り値を保存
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

	/**
	 * 作成処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on for the whole session, clears any leftover work folder, and shows a
		// non-cancelable "reading" dialog that later steps dismiss.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_list_capital);

		// 画面遷移でスリープする状態にしない
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 作業ディレクトリを削除
		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
			FileAccess.deleteFile(file);
		}

		// プログレスダイアログを表示
		mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
		mProgressDlg.setCancelable(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Releases the wait loop in initialize_begin.
		mInitFlag = false;

	}

	/**
	 * 終了処理
	 */
	@Override
	protected void onDestroy() {

		// Drops the process network binding and the callback before teardown, so Wi-Fi stops being
		// the default network once this screen is gone.
		resetDefaultNetwork();

		// 画面遷移でスリープする状態にする
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 作業ディレクトリを削除
		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
			FileAccess.deleteFile(file);
		}

		// アップロード用の作業フォルダを削除
		if (mInternetAccess != null) {
			// The upload work folder exists only if an upload ran, and it is deleted only when its
			// path is non-empty.
			if ((mInternetAccess.getWorkFolder() != null)
					&& (!mInternetAccess.getWorkFolder().equals(""))) {
				FileAccess.deleteFile(new File(mInternetAccess
						.getWorkFolder()));
				mInternetAccess = null;
			}
		}

		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		// Any progress dialog is dismissed first, because both results below either show a new one
		// or show the list.
		super.onActivityResult(requestCode, resultCode, resultData);

		if ((mProgressDlg != null) && (mProgressDlg.isShowing())) {
			mProgressDlg.dismiss();
		}

		if (requestCode == REQUEST_ID_WIFICONNECT) {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// On API 21 and later, the Wi-Fi callback is re-registered and getFileList(1) is
			// called. getFileList waits on mFlag until onAvailable binds the process or 10 seconds
			// pass. mCallback has just been assigned here, so the non-null branch is the one
			// taken.
			if (21 <= Build.VERSION.SDK_INT) {
				mFlag = true;
				if (mCallback == null) {
					mCallback = new MyCallback();
				}
				
				// 登録済みのNetworkCallbackを解除
				resetDefaultNetwork();
				
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest, mCallback);
				if (mCallback != null) {
					btnEnable(true);
					getFileList(1);
				} else {
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					// 一覧表示
					mDispFileList = new ArrayList<ListDetailItem>();
					// エラーメッセージを表示
					MessageDialog.showAlertDialog(this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_CANCELED);
									dialog.dismiss();
								}
							});

					// 一覧表示
					btnEnable(false);
					dispFileList();
				}
			} else {
				// Before API 21 the connection is checked once through NetworkInfo. Without Wi-Fi,
				// the list is emptied and an error alert returns RESULT_CANCELED.
				if (mWifi.isConnected()) {
					btnEnable(true);
					getFileList(1);
				} else {
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					// 一覧表示
					mDispFileList = new ArrayList<ListDetailItem>();
					// エラーメッセージを表示
					MessageDialog.showAlertDialog(this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_CANCELED);
									dialog.dismiss();
								}
							});

					// 一覧表示
					btnEnable(false);
					dispFileList();
				}
			}
		} else if (requestCode == OPEN_DOCUMENT_TREE_REQUEST) {
			// Result of the document-tree picker. The lists are reset before any scan, so an
			// earlier folder's rows do not mix in.
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
			// 一覧表示
			mDispFileList = new ArrayList<ListDetailItem>();
			if (resultCode == RESULT_OK) {
				// プログレスダイアログを表示
				mProgressDlg = ProgressDialog.show(this, "", getText(
						R.string.message_reading).toString(), true, false);
				mProgressDlg.setCancelable(false);

				mTreeUri = resultData.getData();
				mReadThread = new Thread(new Runnable() {
					@SuppressLint("DefaultLocale")
					@Override
					public void run() {
						// 選択されたフォルダを取得
						mPickedDir = null;
						boolean samp01Flg = false;
						DocumentFile samp01Dir = null;
						mDocumentList = new ArrayList<DocumentList>();
						// Scans only the picked folder's direct children for a directory named
						// samp01, in any case, and stops at the first match.
						DocumentFile[] dir = DocumentFile.fromTreeUri(
								FileListCAPITALActivity.this, mTreeUri)
								.listFiles();
						for (DocumentFile node : dir) {
							if (node.isDirectory()) {
								if (node.getName().toLowerCase(Locale.JAPANESE)
										.equals("samp01")) {
									samp01Flg = true;
									samp01Dir = node;
								}
							}
							if (samp01Flg) {
								break;
							}
						}

						if (samp01Flg) {
							mPickedDir = dir;
							DocumentFile[] files = samp01Dir.listFiles();
							for (DocumentFile file2 : files) {
								// contains(".csv") is a case-insensitive substring test, so a name
								// such as "x.csv.bak" also counts.
								if (file2.getName()
										.toLowerCase(Locale.JAPANESE)
										.contains(".csv")) {
									DocumentList dList = new DocumentList(file2);
									mDocumentList.add(dList);
								}
							}
						}

						// The list is sorted in descending name order before READ_FINISH is
						// posted; an empty result posts READ_FILE_NOTFOUND instead.
						if (mDocumentList.size() > 0) {
							Collections.sort(mDocumentList,
									new DocumentListComparator());
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);
						} else {
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						}
					}
				});
				mReadThread.start();
			} else {
				// The picker was cancelled: the buttons are disabled and an empty list is shown.
				btnEnable(false);
				Toast.makeText(FileListCAPITALActivity.this,
						getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT)
						.show();
				// 一覧表示
				dispFileList();
				
			}
		}
	}

	@Override
	protected void dispDataRefresh() {
		// ここでは未使用
	}

	/**
	 * 初期化
	 */
	@Override
	protected void initialize_begin() {
		// Reads the caller's extras. A missing "ConnectKbn" extra makes equals throw a
		// NullPointerException.
		mDataSystem = getDataSystem();

		// 呼び元アクティビティよりConnectKbnを取得

		String strConKbn = getIntent().getStringExtra("ConnectKbn");
		if (strConKbn.equals("USB")) {
			mConnectKbn = 1;
		} else if (strConKbn.equals("FlashAir")) {
			mConnectKbn = 2;
		}

		// 呼び元アクティビティよりパラメータを取得
		mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
		mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");
		mPhoto_unique_id = getIntent().getStringExtra("unique_id");
		mPhoto_userid = getIntent().getStringExtra("userid");
		mPHOTO_PROJECTNO = getIntent().getStringExtra("projectno");
		mPHOTO_PROJECTNM = getIntent().getStringExtra("projectnm");
		mPHOTO_PROJECTADDRESS = getIntent().getStringExtra("projectaddress");

		// Both derived paths depend on work_path ending with a separator. For "/w/" they become
		// "/w/DOWNLOAD/" and "/w/file/".
		mPHOTOPLUS_DOWNLOAD_PATH = mPHOTOPLUS_WORK_PATH + "DOWNLOAD/";
		mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + "file/";

		mFinishFlg = false;
		// Base-class GPS fields: locating is turned on here so that getLocationInfo has data when
		// the upload runs.
		mBeginLocating = true;

		mGpsLocations = new GpsLocations();
		// GPS測位を使用する
		mToUseGpsLocating = true;

		long start = System.currentTimeMillis();

		// Busy-waits until onResume clears mInitFlag or 3000 ms have passed.
		while (mInitFlag) {
			// onResumeまたは3秒経過までループ
			long end = System.currentTimeMillis();
			if (end - start > 3000) {
				mInitFlag = false;
			}
		}
	}

	/**
	 * 画面構成が終わった後の初期化処理
	 */
	@SuppressLint("NewApi")
	@Override
	protected void initialize_end() {
		// Puts the app name and versionName in the title; a lookup failure only prints the stack
		// trace.
		String packegeName = getPackageName();
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(packegeName,
					PackageManager.GET_META_DATA);
			this.setTitle(getString(R.string.app_name) + "[Ver."
					+ packageInfo.versionName + "]");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		((Button) findViewById(R.id.FileListCAPITALBtnBack))
				.setOnClickListener(OnBtnBackClick);

		((Button) findViewById(R.id.FileListCAPITALBtnDownLoad))
				.setOnClickListener(OnBtnDownLoadClick);

		((Button) findViewById(R.id.FileListCAPITALBtnReLoad))
				.setOnClickListener(OnBtnDetailLoadClick);

		((Button) findViewById(R.id.FileListCAPITALBtnConnect))
				.setOnClickListener(OnBtnConnectClick);

		((Button) findViewById(R.id.FileListCAPITALBtnSelectAll))
				.setOnClickListener(OnBtnSelectAllClick);

		((Button) findViewById(R.id.FileListCAPITALBtnSelectDate))
				.setOnClickListener(OnBtnSelectDateClick);

		((Button) findViewById(R.id.FileListCAPITALBtnReleaseAll))
				.setOnClickListener(OnBtnReleaseAllClick);

		((ImageView) findViewById(R.id.FileListCAPITALImageFooterLogo))
				.setOnClickListener(OnImgFooterLogoClick);

		// gps sign
		mGpsIndicator = ((TextView) findViewById(R.id.PictureTextViewGpsIndicator));
		// May show the Wi-Fi sleep-policy prompt before the source is opened.
		checkSetting();

		// Mode 1 creates the work and DOWNLOAD folders with mkdir, which does not create missing
		// parents, and then opens the folder picker.
		if (mConnectKbn == 1) {
			// USB接続：フォルダ選択の表示
			((Button) findViewById(R.id.FileListCAPITALBtnConnect))
					.setText(R.string.filelist_btn_usb);

			// 作業ディレクトリを作成
			File filepath = new File(mPHOTOPLUS_WORK_PATH);
			if (!filepath.exists()) {
				filepath.mkdir();
			}
			// ダウンロードディレクトリを作成
			File filepath2 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
			if (!filepath2.exists()) {
				filepath2.mkdir();
			}

			FolderDlgDisp();

		} else {
			// wifiの状態チェック
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(
					CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// On API 21 and later, registers MyCallback for Wi-Fi transports so that onAvailable
			// can bind the process to the Wi-Fi network.
			if (21 <= Build.VERSION.SDK_INT) {
				mFlag = true;
				if (mCallback == null) {
					mCallback = new MyCallback();
				}
				
				// 登録済みのNetworkCallbackを解除
				resetDefaultNetwork();
				
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest, mCallback);
			}

			final WifiManager wifimgr = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
			// On API 21 and later mCallback is non-null here, so the check reduces to whether
			// Wi-Fi is enabled; before that it also needs an active Wi-Fi connection.
			if (wifimgr.isWifiEnabled()
					&& (mWifi.isConnected() || mCallback != null)) {
				if ((mProgressDlg != null) && (mProgressDlg.isShowing())) {
					mProgressDlg.dismiss();
				}
				getFileList(0);
			} else {
				// Otherwise, a worker enables Wi-Fi if it is off and waits 3 seconds. Posting
				// CONNECT_WIFI in finally means the chooser opens even if enabling throws.
				mwifiConnectThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final WifiManager wifimgr = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
							if (wifimgr.isWifiEnabled() == false) {

								// Wifiの起動（有効化）
								wifimgr.setWifiEnabled(true);

								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
								}
							}

						} finally {
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CONNECT_WIFI);
						}
					}
				});
				mwifiConnectThread.start();
			}
		}
	}

	/**
	 * KIDO_KBN tells WifiSelectActivity how it was started (0 from the button, 1 automatically).
	 * onActivityResult handles the result under REQUEST_ID_WIFICONNECT.
	 */
	private void wifiConnectDisp(int pKbn) {
		Intent wifintent = new Intent(FileListCAPITALActivity.this,
				WifiSelectActivity.class);
		wifintent.putExtra("KIDO_KBN", pKbn);
		startActivityForResult(wifintent, REQUEST_ID_WIFICONNECT);
	}

	/**
	 * Counts the ticked rows into mSelectCnt for the progress total. With none ticked it only
	 * warns; otherwise the confirm text depends on the backup-send setting, and a yes creates the
	 * staging and data folders and starts the upload worker.
	 */
	private void downLoadFile() {
		boolean bCheck = false;
		mSelectCnt = 0;

		for (int i = 0; i < mDispFileList.size(); i++) {
			ListDetailItem ldi = mDispFileList.get(i);
			if (ldi.isChecked()) {
				bCheck = true;
				mSelectCnt++;
			}
		}

		if (!bCheck) {

			MessageDialog.showAlertDialog(this,
					getText(R.string.common_alert_title_warning),
					getText(R.string.filelist_message_file_notselect),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
		} else {
			// ファイルの一括送信確認
			String sendMsg;
			if (mDataSystem.getBackupSendFllg()) {
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_backup_download);
			} else {
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
			}
			MessageDialog.showConfirmYesDialog(this,
					getText(R.string.common_alert_title_question), sendMsg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// 作業ディレクトリを作成
							File filepath1 = new File(
									mPHOTOPLUS_WORK_FILE_PATH);
							if (!filepath1.exists()) {
								filepath1.mkdir();
							}
							// データディレクトリを作成
							File filepath11 = new File(mPHOTOPLUS_DATA_PATH);
							if (!filepath11.exists()) {
								filepath11.mkdir();
							}
							downLoadFileListThread();
						}
					});
		}
	}

	/**
	 * Warns if nothing is ticked. Otherwise it asks for confirmation and starts deleteFileThread.
	 */
	private void deleteFile() {
		boolean bCheck = false;

		for (int i = 0; i < mDispFileList.size(); i++) {
			ListDetailItem ldi = mDispFileList.get(i);
			if (ldi.isChecked()) {
				bCheck = true;
			}
		}

		if (!bCheck) {

			MessageDialog.showAlertDialog(this,
					getText(R.string.common_alert_title_warning),
					getText(R.string.filelist_message_file_notselect_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});

		} else {
			// ファイルの一括削除確認
			MessageDialog.showConfirmYesDialog(this,
					getText(R.string.common_alert_title_question),
					getText(R.string.filelist_message_send_confirm_file_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							deleteFileThread();
						}
					});
		}

	}

	/**
	 * Back behaves like the Back button: Wi-Fi goes off and the screen closes. Other keys return
	 * false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if ((mProgressDlg != null) && (mProgressDlg.isShowing())) {
				// ダイアログを閉じる
				mProgressDlg.dismiss();
			}
			// ネットワークをWiFi以外に変更
			final WifiManager wifimgr = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
			wifimgr.setWifiEnabled(false);
			if (21 <= Build.VERSION.SDK_INT) {
				setMobileNetwork();
			} else {
				finish();
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * Group and order numbers match the item positions that onPrepareOptionsMenu switches on. The
	 * delete-all item is added only in mode 2.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_BACK, Menu.NONE,
				getString(R.string.common_btn_exit)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(1, MENU_DOWNLOAD, 1,
				getString(R.string.filelist_btn_download)).setIcon(
				android.R.drawable.ic_menu_set_as);
		menu.add(2, MENU_RELOAD, 2,
				getString(R.string.filelist_btn_reload)).setIcon(
				android.R.drawable.ic_menu_upload);
		menu.add(3, MENU_SELECTALL, 3,
				getString(R.string.filelist_btn_select_all)).setIcon(
				android.R.drawable.ic_menu_agenda);
		menu.add(4, MENU_AllRELEASEALL, 4,
				getString(R.string.filelist_btn_release_all)).setIcon(
				android.R.drawable.ic_menu_agenda);
		menu.add(5, MENU_DATESELECT, 5,
				getString(R.string.filelist_btn_select_date)).setIcon(
				android.R.drawable.ic_menu_agenda);
		
		if (mConnectKbn == 1) {
			menu.add(6, MENU_CONNECT, 6,
					getString(R.string.filelist_btn_usb)).setIcon(
					android.R.drawable.ic_menu_add);
		} else if (mConnectKbn == 2) {
			menu.add(6, MENU_CONNECT, 6,
					getString(R.string.filelist_btn_wifi)).setIcon(
					android.R.drawable.ic_menu_add);
			menu.add(7, MENU_DELETE, 7,
					getString(R.string.filelist_btn_file_delete)).setIcon(
					android.R.drawable.ic_menu_agenda);
		}
		return true;
	}

	/**
	 * オプションメニュー初期化
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);

		for (int i = 0; i < pMenu.size(); i++) {
			MenuItem vItem = pMenu.getItem(i);
			switch (i) {
			case 0: // 閉じる
				vItem.setEnabled(findViewById(R.id.FileListCAPITALBtnBack)
						.isEnabled());
				break;
			case 1: // ダウンロード
				vItem.setEnabled(findViewById(R.id.FileListCAPITALBtnDownLoad)
						.isEnabled());
				break;
			case 2: // 更新
				vItem.setEnabled(findViewById(R.id.FileListCAPITALBtnReLoad)
						.isEnabled());
				break;
			case 3: // 全選択
				vItem.setEnabled(findViewById(R.id.FileListCAPITALBtnSelectAll)
						.isEnabled());
				break;
			case 4: // 全解除
				vItem.setEnabled(findViewById(R.id.FileListCAPITALBtnReleaseAll)
						.isEnabled());
				break;
			case 5: // 日付選択
				vItem.setEnabled(findViewById(R.id.FileListCAPITALBtnSelectDate)
						.isEnabled());
				break;
			case 6: // 接続先
				vItem.setEnabled(findViewById(R.id.FileListCAPITALBtnConnect)
						.isEnabled());
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * オプションメニュー選択
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		// メニュー項目のIDで分岐
		switch (item.getItemId()) {
		case MENU_BACK:
			((Button) findViewById(R.id.FileListCAPITALBtnBack)).performClick();
			ret = true;
			break;

		case MENU_DOWNLOAD:
			((Button) findViewById(R.id.FileListCAPITALBtnDownLoad))
					.performClick();
			ret = true;
			break;
		case MENU_RELOAD:
			((Button) findViewById(R.id.FileListCAPITALBtnReLoad))
					.performClick();
			ret = true;
			break;

		case MENU_SELECTALL:
			((Button) findViewById(R.id.FileListCAPITALBtnSelectAll))
					.performClick();
			ret = true;
			break;

		case MENU_AllRELEASEALL:
			((Button) findViewById(R.id.FileListCAPITALBtnReleaseAll))
					.performClick();
			ret = true;
			break;

		case MENU_DATESELECT:
			((Button) findViewById(R.id.FileListCAPITALBtnSelectDate))
					.performClick();
			ret = true;
			break;

		case MENU_CONNECT:
			((Button) findViewById(R.id.FileListCAPITALBtnConnect))
					.performClick();
			ret = true;
			break;
		// Asks for confirmation, then runs FlashAirUtils.deleteAllFiles on "/" in a worker and
		// reports the result through the same DELETE_FINISH and DELETE_ERROR cases as a per-file
		// delete.
		case MENU_DELETE:
			Context context = getApplicationContext();
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

			alertDlg.setMessage(R.string.filelist_message_confirm_delete_flashair);

			alertDlg.setNegativeButton("いいえ",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							Toast toast = Toast.makeText(FileListCAPITALActivity.this,
									R.string.filelist_message_cancel,
									Toast.LENGTH_SHORT);
							toast.show();
						}
					});
			alertDlg.setPositiveButton("はい",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// プログレスダイアログを表示
							mProgressDlg = ProgressDialog.show(
									FileListCAPITALActivity.this,
									"",
									getText(
											R.string.message_deleting).toString(),
									true, false);
							mProgressDlg.setCancelable(false);

							// スレッドを開始する
							mReadDetailThread = new Thread(new Runnable() {

								@Override
								public void run() {

									Boolean result;

									result = FlashAirUtils.deleteAllFiles("/");

									if (result) {
										// 処理の完了・終了メッセージをハンドラに通知
										mSuperProgressbarHandler
												.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
									} else {
										mSuperProgressbarHandler
												.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
									}
								}
							});
							mReadDetailThread.start(); // 削除スレッド起動
						}

					});
			alertDlg.show();

			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * In upload mode, the error text is chosen by the stage reached in mUploadStatus. For
	 * BACKUP_UPLOAD_NG it is the server message stored in mStrMsg. Closing the alert finishes the
	 * activity.
	 */
	private void showErrorDialog() {
		String errMsg = "";
		if (mDeleteMode) {
			if (mConnectKbn == 1) {
				errMsg = getText(R.string.message_usb_delete_error).toString();
			} else if (mConnectKbn == 2) {
				errMsg = getText(R.string.message_flashair_delete_error)
						.toString();
			}
		} else {
			switch (mUploadStatus) {
			case DOWNLOADING:
				errMsg = getText(R.string.message_downloading_error).toString();
				break;
			case ANALYSIS:
				errMsg = getText(R.string.message_analysis_error).toString();
				break;
			case UPLOAD_PREP:
				errMsg = getText(R.string.message_upload_prep_error)
						.toString();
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
			case BACKUP_UPLOAD_NG:
				errMsg = mStrMsg;
				break;
			default:
				break;
			}
		}

		MessageDialog.showAlertDialog(FileListCAPITALActivity.this,
				getText(R.string.common_alert_title_error), errMsg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
	}

	/**
	 * kbn records the caller: 0 from initialize_end, 1 from the Wi-Fi chooser result, and 2 closes
	 * the dialog quietly. It matters only when the list read returns null.
	 */
	private void getFileList(final int kbn) {
		// プログレスダイアログ表示
		mProgressDlg = new ProgressDialog(FileListCAPITALActivity.this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);

		mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});

		mProgressDlg.show();
		mCancelFlg = false;

		// Replacing the button's View listener after show() means a tap sets mCancelFlg without
		// dismissing the dialog, so the worker's last message can still close it.
		Button dlgBtn = mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		dlgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCancelFlg = true;
			}
		});

		// スレッドを開始する
		mListGetThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					long start = System.currentTimeMillis();
					// Waits up to 10000 ms for MyCallback to bind the network. Before API 21,
					// mFlag is never set, so this loop is skipped.
					while (mFlag) {
						// ネットワーク切替またはタイムアウトまでループ
						long end = System.currentTimeMillis();
						if (end - start > 10000) {
							mFlag = false;
						}
					}
					File file;
					// 作業ディレクトリを作成
					file = new File(mPHOTOPLUS_WORK_PATH);
					if (!file.exists()) {
						file.mkdir();
					}
					// ダウンロードディレクトリを作成
					file = new File(mPHOTOPLUS_DOWNLOAD_PATH);
					if (!file.exists()) {
						file.mkdir();
					}
					mFlashAirFileList = FlashAirUtils
							.getCAPITALFileList(CP_SAMP01_DIR);
				} finally {
					// Runs in finally, so it also runs if creating the folders or the list read
					// throws. A non-null list is sorted in descending mFileNo order, and each
					// entry's details are fetched into DOWNLOAD/<fileNo>.csv until cancel is
					// pressed. LISTGET_FINISH is posted either way.
					if (mFlashAirFileList != null) {
						// ファイル名の降順のリストを取得する
						Collections.sort(mFlashAirFileList,
								new NameComparatorInfo());

						int i = 0;
						for (FlashAirFileInfo dataFlashAir : mFlashAirFileList) {

							mStrMsg = MessageFormat.format(
									getString(R.string.message_downloading_cnt),
									i + 1, mFlashAirFileList.size());
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							// キャンセル
							if (mCancelFlg) {
								break;
							} else {
								FlashAirUtils.getDetailFileCAPITAL(
										dataFlashAir,
										new File(mPHOTOPLUS_DOWNLOAD_PATH
												+ dataFlashAir.mFileNo + ".csv"),
										mConnectKbn);
								i++;
							}
						}
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
					} else {
						// A null list means the source was not reachable. kbn 0 enables Wi-Fi and
						// opens the chooser; kbn 1 shows an empty list on the UI thread.
						if (kbn == 0) {
							final WifiManager wifimgr = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
							if (wifimgr.isWifiEnabled() == false) {

								// Wifiの起動（有効化）
								wifimgr.setWifiEnabled(true);

								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
								}
							}

							mProgressDlg.dismiss();
							wifiConnectDisp(1);
						} else if (kbn == 1) {
							mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
							// 一覧表示
							mDispFileList = new ArrayList<ListDetailItem>();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressDlg.dismiss();
									dispFileList();
								}
							});
						} else if (kbn == 2) {
							// プログレスバーの表示を終了
							mProgressDlg.dismiss();
						}
					}
				}
			}
		});
		mListGetThread.start();
	}

	// FlashAir情報のダウンロード
	@SuppressLint("NewApi")
	private void downLoadFileListThread() {
		// ダイアログ表示
		mProgressDlg = ProgressDialog.show(FileListCAPITALActivity.this, "",
				getString(R.string.message_downloading, true, false));
		mProgressDlg.setCancelable(false);

		// One timestamp per upload, so every pile gets the same GPS lookup time.
		mSekoDateTime = System.currentTimeMillis();

		mPileDataList = new ArrayList<PileData>();

		// スレッドを開始する
		mListGetThread = new Thread(new Runnable() {

			@Override
			@SuppressLint("DefaultLocale")
			@SuppressWarnings("deprecation")
			public void run() {
				boolean bResult = false;
				int cnt = 0;

				mUploadStatus = FlashAirUtils.UploadStatus.DOWNLOADING;

				// 一覧を順番に取得
				try {
					for (int i = 0; i < mDispFileList.size(); i++) {
						ListDetailItem ldi = mDispFileList.get(i);
						PileData vPileData = null;
						if (ldi.isChecked()) {
							cnt++;

							mStrMsg = MessageFormat.format(
									getString(R.string.message_downloading_cnt),
									cnt, mSelectCnt);
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							// The source copy follows the mode: picked-tree DocumentFiles, then
							// the legacy folder path, then the DOWNLOAD copies in mode 2.
							if (mConnectKbn == 1) {
								if (mPickedDir != null) {
									vPileData = downLoadFileUsbDocument(
											ldi.getFlashAirFileInfo(),
											mPHOTOPLUS_WORK_FILE_PATH);
								} else if (!mDirPath.equals("")) {
									vPileData = downLoadFileUsb(
											ldi.getFlashAirFileInfo(),
											mPHOTOPLUS_WORK_FILE_PATH);
								}
							} else if (mConnectKbn == 2) {
								vPileData = downLoadFileFlashAir(
										ldi.getFlashAirFileInfo(),
										mPHOTOPLUS_WORK_FILE_PATH,
										mPHOTOPLUS_DOWNLOAD_PATH);
							}
							mPileDataList.add(vPileData);
						}
					}
					bResult = true;
					mUploadStatus = FlashAirUtils.UploadStatus.ANALYSIS;

					mStrMsg = getText(R.string.message_analysis).toString();
					mSuperProgressbarHandler
							.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					String fileNm;
					Date date = new Date();
					// The 17-digit millisecond stamp names the archive and the data subfolder, for
					// example <stamp>.zip and data_path/<stamp>/.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyyMMddHHmmssSSS");
					fileNm = dateFormat.format(date);

					String kouban;

					if (mPHOTO_PROJECTNO.equals("")) {
						kouban = fileNm;
					} else {
						kouban = mPHOTO_PROJECTNO;
					}

					// リスト結果をファイルに出力
					savePileListXML();

					// 結果データXMLを出力（未送信）
					saveResDataXML(kouban, fileNm + ".zip", false);

					mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_PREP;
					mStrMsg = getText(R.string.message_upload_prep).toString();
					mSuperProgressbarHandler
							.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					// WIFIを止めてモバイル通信に変更

					resetDefaultNetwork();

					final WifiManager wifimgr = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
					wifimgr.setWifiEnabled(false);

					ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					long start = System.currentTimeMillis();
					do {
						mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if (mobile == null || mobile.isConnected()) {
							break;
						}

						long end = System.currentTimeMillis();
						if (end - start > 1000 * 10) {
							break;
						}
					} while (true);

					// 作成した解析をZIPに圧縮
					ZipUtil.ZipFolder2(mPHOTOPLUS_WORK_FILE_PATH,
							mPHOTOPLUS_WORK_PATH + fileNm + ".zip");

					// 送信ワークディレクトリを作成
					File file = new File(mDataSystem.getSendWorkPath());
					if (!file.exists()) {
						file.mkdir();
					}
					// 送信ZIPファイル
					String strSendFile = mDataSystem.getSendWorkPath() + fileNm
							+ ".zip";

					// 送信ワーク
					UUID uniqueid = UUID.randomUUID();
					String strWorkPath = mDataSystem.getSendWorkPath()
							+ uniqueid.toString();

					// 送信用の作業フォルダを作成
					File file2 = new File(strWorkPath);
					if (!file2.exists()) {
						file2.mkdir();
					}
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip",
							strWorkPath + "/" + fileNm + ".zip");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml",
							strWorkPath + "/pilelist.xml");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml",
							strWorkPath + "/resdata.xml");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip",
							mPHOTOPLUS_DATA_PATH + fileNm + "/" + fileNm
									+ ".zip");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml",
							mPHOTOPLUS_DATA_PATH + fileNm + "/pilelist.xml");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml",
							mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");

					// The UUID folder is zipped again to form the file that is actually sent.
					ZipUtil.ZipFolder2(strWorkPath, strSendFile);

					mStrMsg = getText(R.string.message_uploading).toString();
					mSuperProgressbarHandler
							.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					mUploadStatus = FlashAirUtils.UploadStatus.UPLOADING;

					// The backup route treats resultCd "00" as success. Any other code stores the
					// server message and clears bResult, which leads to the error dialog.
					if (mDataSystem.getBackupSendFllg()) {
						DataBackupSend dataBackupSend = new DataBackupSend();

						JSONObject json = new JSONObject(
								dataBackupSend.sendBackupSetting(uniqueid,
										strSendFile, mDataSystem,
										mPhoto_unique_id, mPhoto_userid, mPHOTO_PROJECTNO));

						if (json.getString("resultCd").equals("00")) {
							mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK;
						} else {
							mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_NG;
							mStrMsg = json.getString("message");
							bResult = false;
						}
					} else {
						// hash値の取得
						String hashValue = ComputeHash
								.ComputeFileHashMD5(strSendFile);
						// Httpパラメータがセットされたマップデータ
						HashMap<String, String> paraMapFile = new HashMap<String, String>();
						paraMapFile.put("mode", "usdata");
						paraMapFile.put("hash", hashValue);
						paraMapFile.put("dkey", "0");
						paraMapFile.put("upfilenm", fileNm + ".zip");

						// アップロードファイル設定
						mInternetAccess = new InternetAccess(mDataSystem, true);

						// ファイルアップロード
						String postResult = mInternetAccess.uploadFile(
								strSendFile, paraMapFile, true);
						if (!"0".equals(postResult)) {
							mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_NG;
						} else {
							mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_OK; // アップロードOK
						}
					}
					// Only UPLOAD_OK rewrites resdata.xml with SendStatus 1 and overwrites the
					// copy in the data folder; a backup success keeps 0.
					if (mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK) {
						// 送信済みとして結果データXMLを再出力
						saveResDataXML(kouban, fileNm + ".zip", true);
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH
								+ "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm
								+ "/resdata.xml");
					}
				} catch (Exception e) {
					e.printStackTrace();
					bResult = false;
				} finally {
					if (bResult) {
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH);
					} else {
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR);
					}
				}
			}
		});
		mListGetThread.start();
	}

	/**
	 * Copies DOWNLOAD/<fileNo>.csv into staging, parses it into PileData, and stamps the method
	 * text and GPS values. A failed copy becomes a bare IOException, which ends the upload loop.
	 */
	private PileData downLoadFileFlashAir(FlashAirFileInfo pfileInfo,
			String pWorkPath, String pSrcPath) throws IOException {
		PileData vPileData = null;
		try {
			// ファイルダウンロード
			FileAccess.copyFile(pSrcPath + pfileInfo.mFileNo + ".csv",
					pWorkPath + "SAMP01/" + pfileInfo.mFileNo + ".csv");
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException();
		}

		vPileData = FlashAirUtils.getPileDataCAPITAL(pWorkPath + "SAMP01/" + pfileInfo.mFileNo + ".csv");
		
		// 工法
		vPileData.setmKouhou(pfileInfo.mKouhouDisp);

		// 最終位置情報を取得し、見つかった位置情報をPileデータに書き込む
		if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
			vPileData.setGPS_LATITUDE("");
			vPileData.setGPS_LONGITUDE("");
			vPileData.setGPS_SATELLITECNT(0);
			vPileData.setGPS_DATE("");
		} else {
			vPileData.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
			vPileData.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
			vPileData.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
			vPileData.setGPS_DATE(mGpsLocations.getLOADDATE());
		}
		return vPileData;
	}

	/**
	 * Copies the DocumentFile by content URI to staging under its display name, but parses the
	 * path built from mFileNo + ".csv". Any failure becomes a bare IOException.
	 */
	private PileData downLoadFileUsbDocument(FlashAirFileInfo pfileInfo,
			String pWorkPath) throws IOException {
		PileData vPileData = null;
		try {
			// ファイルをコピー
			File destFile = new File(pWorkPath + "SAMP01/" + pfileInfo.mLogFile.getName());
			if (!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}
			copyFile(pfileInfo.mLogFile.getUri(), destFile);

			vPileData = FlashAirUtils.getPileDataCAPITAL(pWorkPath + "SAMP01/" + pfileInfo.mFileNo + ".csv");
			
			// 工法
			vPileData.setmKouhou(pfileInfo.mKouhouDisp);
			
			// 最終位置情報を取得し、見つかった位置情報をPileデータに書き込む
			if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
				vPileData.setGPS_LATITUDE("");
				vPileData.setGPS_LONGITUDE("");
				vPileData.setGPS_SATELLITECNT(0);
				vPileData.setGPS_DATE("");
			} else {
				vPileData.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
				vPileData.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
				vPileData.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
				vPileData.setGPS_DATE(mGpsLocations.getLOADDATE());
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		return vPileData;
	}

	/**
	 * Copies mDirPath/SAMP01/<fileNo>.csv into staging, parses it, and adds the method text and
	 * GPS data as in the other two paths.
	 */
	private PileData downLoadFileUsb(FlashAirFileInfo pfileInfo,
			String pWorkPath) throws IOException {
		PileData vPileData = null;
		try {
			// ファイルをコピー
			FileAccess.copyFile(mDirPath + CP_SAMP01_DIR + "/"
					+ pfileInfo.mFileNo + ".csv", pWorkPath + "SAMP01/" + pfileInfo.mFileNo + ".csv");

			vPileData = FlashAirUtils.getPileDataCAPITAL(pWorkPath + "SAMP01/" + pfileInfo.mFileNo + ".csv");
			
			// 工法
			vPileData.setmKouhou(pfileInfo.mKouhouDisp);
		
			// 最終位置情報を取得し、見つかった位置情報をPileデータに書き込む
			if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
				vPileData.setGPS_LATITUDE("");
				vPileData.setGPS_LONGITUDE("");
				vPileData.setGPS_SATELLITECNT(0);
				vPileData.setGPS_DATE("");
			} else {
				vPileData.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
				vPileData.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
				vPileData.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
				vPileData.setGPS_DATE(mGpsLocations.getLOADDATE());
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		return vPileData;
	}

	// NW接続後Flashairファイルリスト表示
	private void dispFileList() {
		// リスト用意
		mDispFileList = new ArrayList<ListDetailItem>();

		// ListにFlashairデータを設定
		if (mFlashAirFileList != null) {
			for (int i = 0; i < mFlashAirFileList.size(); i++) {
				
				ListDetailItem dataDetailItem = new ListDetailItem(
						mFlashAirFileList.get(i));

				// 杭番号、作業日時のいずれかが無い場合は追加しない
				if ((dataDetailItem.PILE_NO() != null)
						&& (dataDetailItem.DATE() != null)) {
					dataDetailItem.setChecked(false);
					mDispFileList.add(dataDetailItem);
				}
			}
			// 日付の降順のリストを取得する
			Collections.sort(mDispFileList, new NameComparatorDisp());
		}
		// リストビューにリストを設定
		mListView = (ListView) findViewById(R.id.FileListCAPITALViewMain);
		mListView.setAdapter(new ListViewAdapter(FileListCAPITALActivity.this));
		((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
	}

	// リスト結果XMLを保存するコード
	private void savePileListXML() throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			// 文章オブジェクトの作成
			Document document = builder.newDocument();
			// ルート要素の作成
			Element root = document.createElement("PileDataList");
			for (PileData vPileData : mPileDataList) {
				// 杭データ要素作成
				Element dataPile = document.createElement("PileData");
				// 杭データ番号要素
				Element pileNo = document.createElement("PileNo");
				// 杭データ深さ要素
				Element depth = document.createElement("Depth");
				// 杭データ圧力要素
				Element pressure = document.createElement("Pressure");
				// 杭データ回転数要素
				Element rotationCount = document.createElement("RotationCount");
				// 杭データ総積算要素
				Element totalFlow = document.createElement("TotalFlow");
				// 杭データ掘削機トルク要素
				Element torque = document.createElement("Torque");
				// 杭日付要素
				Element sekoDate = document.createElement("SekoDate");
				// 杭緯度要素
				Element latitude = document.createElement("Latitude");
				// 杭経度要素
				Element longitude = document.createElement("Longitude");
				// 杭GPS取得時刻要素
				Element datetime = document.createElement("Datetime");

				// 杭データ１番号作成
				Text txtPileNo = document.createTextNode(vPileData
						.getmPileNo());
				pileNo.appendChild(txtPileNo);
				// 杭データ１深さ作成
				Text txtDepth = document.createTextNode(vPileData
						.getmDepth());
				depth.appendChild(txtDepth);
				// 杭データ１圧力作成
				Text txtPressure = document.createTextNode(vPileData
						.getmPressure());
				pressure.appendChild(txtPressure);
				// 杭データ１回転数作成
				Text txtRotationCnt = document.createTextNode(vPileData
						.getmRotationCount());
				rotationCount.appendChild(txtRotationCnt);
				// 杭データ１総積算
				Text txtTotalFlow = document.createTextNode(vPileData
						.getmTotalFlow());
				totalFlow.appendChild(txtTotalFlow);
				// 杭データ掘削機トルク
				Text txtTorque = document.createTextNode(vPileData
						.getmTorque());
				torque.appendChild(txtTorque);
				// 杭の日付
				Text txtSekoDate = document.createTextNode(vPileData
						.getmSekoDate());
				sekoDate.appendChild(txtSekoDate);
				// 緯度
				Text txtLatitude = document
						.createTextNode(vPileData.getGPS_LATITUDE());
				latitude.appendChild(txtLatitude);
				// 経度
				Text txtLongitude = document
						.createTextNode(vPileData.getGPS_LONGITUDE());
				longitude.appendChild(txtLongitude);
				// 杭GPS取得時刻
				Text txtDatetime = document
						.createTextNode(vPileData.getGPS_DATE());
				datetime.appendChild(txtDatetime);

				// 杭データへ杭番号を追加
				dataPile.appendChild(pileNo);
				// 杭データへ深さ
				dataPile.appendChild(depth);
				// 杭データへ圧力
				dataPile.appendChild(pressure);
				// 杭データへ回転数
				dataPile.appendChild(rotationCount);
				// 杭データへ積算
				dataPile.appendChild(totalFlow);
				// 杭データへトルク
				dataPile.appendChild(torque);
				// 杭データへ日付
				dataPile.appendChild(sekoDate);
				// 杭データへ緯度
				dataPile.appendChild(latitude);
				// 杭データへ経度
				dataPile.appendChild(longitude);
				// 杭データへ杭GPS取得時刻
				dataPile.appendChild(datetime);
				// ルート要素へ杭データを追加
				root.appendChild(dataPile);
			}
			// 文章オブジェクトへルート要素を追加
			document.appendChild(root);
			// 変換ファクトリの作成
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			// 変換オブジェクトの作成
			Transformer transformer = tfFactory.newTransformer();
			// 出力フォーマットの設定
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xalan}indent-amount", "2");

			// XMLファイルに保存
			transformer.transform(new DOMSource(document),
					new StreamResult(new File(mPHOTOPLUS_WORK_PATH
							+ "pilelist.xml")));

		} catch (Exception e) {
			throw new Exception();
		}
	}

	// 結果データXMLを保存するコード
	private void saveResDataXML(String pKouban, String pFileNm, boolean pResult)
			throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// 杭の日付の初期値
			String date = "2999/01/01 00:00";
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			// 文章オブジェクトの作成
			Document document = builder.newDocument();
			// ルート要素の作成
			Element root = document.createElement("ResData");

			// 機種コードの追加（01で固定）
			Element machineType = document.createElement("MachineType");
			Text txtMachineType = document
					.createTextNode("01");
			machineType.appendChild(txtMachineType);
			root.appendChild(machineType);

			// MAKERCDの追加
			Element makerId = document.createElement("MakerId");
			Text txtMakerId = document
					.createTextNode("CP");
			makerId.appendChild(txtMakerId);
			root.appendChild(makerId);

			// 杭の日付の書式
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			// 施工日付の一番古い日付を求める
			Element sekoDate = document.createElement("SekoDate");
			// Each pile date is parsed as yyyy/MM/dd HH:mm and replaces date when it is earlier. A
			// date that does not parse throws and aborts the write.
			for (PileData dataPile : mPileDataList) {
				if (format.parse(date).after(
						format.parse(dataPile.getmSekoDate()))) {
					date = dataPile.getmSekoDate();
				}
			}
			Text txtSekoDate = document.createTextNode(date);
			sekoDate.appendChild(txtSekoDate);
			root.appendChild(sekoDate);

			// 取得日時の追加
			Date now = new Date();
			SimpleDateFormat format2 = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			Element takeDate = document.createElement("TakeDate");
			Text txtTakeDate = document.createTextNode(format2.format(now));
			takeDate.appendChild(txtTakeDate);
			root.appendChild(takeDate);

			// 本数の追加
			Element pileCount = document.createElement("PileCount");
			Text txtPileCount = document.createTextNode(String
					.valueOf(mPileDataList.size()));
			pileCount.appendChild(txtPileCount);
			root.appendChild(pileCount);

			// 工法の追加
			Element kouhou = document.createElement("Kouhou");
			// The method element is taken from the first pile only, so an empty mPileDataList
			// throws here.
			Text txtKouhou = document.createTextNode(mPileDataList.get(0)
					.getmKouhou());
			kouhou.appendChild(txtKouhou);
			root.appendChild(kouhou);

			// 工番の追加
			Element kouban = document.createElement("Kouban");
			Text txtKouban = document.createTextNode(pKouban);
			kouban.appendChild(txtKouban);
			root.appendChild(kouban);

			// ファイル名の追加
			Element dataFile = document.createElement("DataFile");
			Text txtDataFile = document.createTextNode(pFileNm);
			dataFile.appendChild(txtDataFile);
			root.appendChild(dataFile);

			String result;
			if (pResult == true) {
				result = "1";
			} else {
				result = "0";
			}

			// ステータスの追加
			Element sendStatus = document.createElement("SendStatus");
			Text txtSendStatus = document.createTextNode(result);
			sendStatus.appendChild(txtSendStatus);
			root.appendChild(sendStatus);

			// 写真ユニークID追加
			Element unique_id = document.createElement("PhotoUniqueID");
			Text txtUnique_id = document.createTextNode(mPhoto_unique_id);
			unique_id.appendChild(txtUnique_id);
			root.appendChild(unique_id);

			// userid追加
			Element userid = document.createElement("PhotoUserID");
			Text txtUserid = document.createTextNode(mPhoto_userid);
			userid.appendChild(txtUserid);
			root.appendChild(userid);
			
			// 現場名追加
			Element projectnm = document.createElement("PhotoProjectNm");
			Text txtPhotoProjectNm = document.createTextNode(mPHOTO_PROJECTNM);
			projectnm.appendChild(txtPhotoProjectNm);
			root.appendChild(projectnm);

			// 所在地追加
			Element projectaddress = document
					.createElement("PhotoProjectAddress");
			Text txtProjectAddress = document
					.createTextNode(mPHOTO_PROJECTADDRESS);
			projectaddress.appendChild(txtProjectAddress);
			root.appendChild(projectaddress);

			// 工番（現場NO）追加
			Element projectno = document.createElement("PhotoProjectNo");
			Text txtPhotoProjectNo = document.createTextNode(mPHOTO_PROJECTNO);
			projectno.appendChild(txtPhotoProjectNo);
			root.appendChild(projectno);

			Element latitude = document.createElement("Latitude");
			Element longitude = document.createElement("Longitude");
			Element satellitecnt = document.createElement("Satellitecnt");
			Element datetime = document.createElement("Datetime");

			// 最終位置情報を取得し、見つかった位置情報を書き込む
			if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
				Text kara = document.createTextNode("");
				Text zero = document.createTextNode("0");
				latitude.appendChild(kara);
				longitude.appendChild(kara);
				satellitecnt.appendChild(zero);
				datetime.appendChild(kara);
			} else {
				// 緯度
				Text txtLatitude = document.createTextNode(mGpsLocations
						.getGPS_LATITUDE());
				// 経度
				Text txtLongitude = document.createTextNode(mGpsLocations
						.getGPS_LONGITUDE());
				// 衛星数
				Text txtSatellitecnt = document.createTextNode(String
						.valueOf(mGpsLocations.getGPS_SATELLITECNT()));
				// 衛星の取得日時を取得
				Text txtDatetime = document.createTextNode(mGpsLocations
						.getLOADDATE());
				latitude.appendChild(txtLatitude);
				longitude.appendChild(txtLongitude);
				satellitecnt.appendChild(txtSatellitecnt);
				datetime.appendChild(txtDatetime);
			}
			root.appendChild(latitude);
			root.appendChild(longitude);
			root.appendChild(satellitecnt);
			root.appendChild(datetime);

			// 文章オブジェクトへルート要素を追加
			document.appendChild(root);
			// 変換ファクトリの作成
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			// 変換オブジェクトの作成
			Transformer transformer = tfFactory.newTransformer();
			// 出力フォーマットの設定
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xalan}indent-amount", "2");

			// XMLファイルに保存
			transformer.transform(new DOMSource(document),
					new StreamResult(new File(mPHOTOPLUS_WORK_PATH
							+ "resdata.xml")));

		} catch (Exception e) {
			throw new Exception();
		}
	}

	/**
	 * Deletes each ticked row's file by mode, then drops the Wi-Fi binding and waits up to 10
	 * seconds for mobile data, as the upload does. The first failure stops the loop; files deleted
	 * before it stay deleted.
	 */
	private void deleteFileThread() {
		// プログレスダイアログを表示
		mProgressDlg = ProgressDialog.show(FileListCAPITALActivity.this, "",
				getText(R.string.message_deleting), true, false);
		mProgressDlg.setCancelable(false);

		// スレッドを開始する
		mDeleteThread = new Thread(new Runnable() {

			@Override
			@SuppressWarnings("deprecation")
			public void run() {
				boolean bResult = false;
				// 一覧を順番に取得
				try {
					for (int i = 0; i < mDispFileList.size(); i++) {
						ListDetailItem ldi = mDispFileList.get(i);
						if (ldi.isChecked()) {

							if (mConnectKbn == 1) {
								if (mPickedDir != null) {
									deleteFileUsbDocument(ldi
											.getFlashAirFileInfo());
								} else {
									deleteFileUsb(ldi.getFlashAirFileInfo());
								}
							} else if (mConnectKbn == 2) {
								deleteFileFlashAir(ldi.getFlashAirFileInfo());
							}
						}
					}

					bResult = true;

					resetDefaultNetwork();

					// WiFiをOFF
					final WifiManager wifimgr = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
					wifimgr.setWifiEnabled(false);

					ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					long start = System.currentTimeMillis();
					do {
						mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if (mobile == null || mobile.isConnected()) {
							break;
						}

						long end = System.currentTimeMillis();
						if (end - start > 1000 * 10) {
							break;
						}
					} while (true);
				} catch (Exception e) {
					e.printStackTrace();
					bResult = false;
				} finally {
					if (bResult) {
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
					} else {
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
					}
				}
			}
		});
		mDeleteThread.start();
	}

	/**
	 * A false result from FlashAirUtils.deleteFile for SAMP01/<fileNo>.csv is turned into an
	 * IOException.
	 */
	private void deleteFileFlashAir(FlashAirFileInfo pfileInfo)
			throws IOException {
		if (!FlashAirUtils.deleteFile(CP_SAMP01_DIR, pfileInfo.mFileNo + ".csv")) {
			throw new IOException();
		}
	}

	/**
	 * Deletes through the DocumentFile kept during the scan; only thrown exceptions are reported.
	 */
	private void deleteFileUsbDocument(FlashAirFileInfo pfileInfo)
			throws IOException {
		try {
			pfileInfo.mLogFile.delete();
		} catch (Exception e) {
			throw new IOException();
		}
	}

	/**
	 * A missing file is skipped without error.
	 */
	private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException {
		try {
			File delFile = new File(mDirPath + CP_SAMP01_DIR + "/"
					+ pfileInfo.mFileNo + ".csv");
			if (delFile.exists()) {
				FileAccess.deleteFile(delFile);
			}
		} catch (Exception e) {
			throw new IOException();
		}
	}

	// フォルダ選択の表示
	public void FolderDlgDisp() {
		if (Build.VERSION.SDK_INT <= 20) {
			if ((mProgressDlg != null) && (mProgressDlg.isShowing())) {
				// ダイアログを閉じる
				mProgressDlg.dismiss();
			}
			FolderSelectDialog dialog = new FolderSelectDialog(
					FileListCAPITALActivity.this);
			dialog.setOnFolderSelectDialogListener(this);
			final String strPath = Environment.getExternalStorageDirectory()
					.getPath();
			dialog.show(strPath);
		} else if (21 <= Build.VERSION.SDK_INT) {
			Intent intentUsb = new Intent(
					Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intentUsb, OPEN_DOCUMENT_TREE_REQUEST);
		}
	}

	@Override
	public void onClickFolderSelect(File file) {
		mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		// 一覧表示
		mDispFileList = new ArrayList<ListDetailItem>();
		if (file != null) {
			mDirPath = "";
			File selectDir = new File(file.getAbsolutePath() + CP_SAMP01_DIR);
			if (selectDir.exists()) {
				btnEnable(true);
				mDirPath = file.getAbsolutePath();
				mDirFileList = new ArrayList<DocumentList>();
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.toLowerCase(Locale.JAPANESE).contains(
								".csv");
					}
				};
				for (File file2 : selectDir.listFiles(filter)) {
					DocumentList dList = new DocumentList(file2);
					mDirFileList.add(dList);
				}

				if (mDirFileList.size() > 0) {
					Collections.sort(mDirFileList, new FileComparator());
				}
				readDetailFileUsb();
			} else {
				btnEnable(false);
				Toast.makeText(FileListCAPITALActivity.this,
						getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
				// 一覧表示
				dispFileList();
			}
		} else {
			btnEnable(false);
			Toast.makeText(FileListCAPITALActivity.this,
					getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
			// 一覧表示
			dispFileList();
		}
	}

	/**
	 * The mode 2 reload fetches details only for entries whose mPileNo is still null, then posts
	 * LISTGET_FINISH, even after a cancel.
	 */
	private void readDetailFile() {
		// プログレスダイアログを表示
		mProgressDlg = new ProgressDialog(FileListCAPITALActivity.this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);

		mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});

		mProgressDlg.show();
		mCancelFlg = false;

		Button dlgBtn = mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		dlgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCancelFlg = true;
			}
		});

		// スレッドを開始する
		mReadDetailThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Detail情報取得
				int i = 0;
				for (FlashAirFileInfo dataFlashAir : mFlashAirFileList) {

					mStrMsg = MessageFormat.format(
							getString(R.string.message_downloading_cnt), i + 1,
							mFlashAirFileList.size());
					mSuperProgressbarHandler
							.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					// キャンセル
					if (mCancelFlg) {
						break;
					} else {
						i++;
						if (dataFlashAir.mPileNo == null) {
							FlashAirUtils.getDetailFileCAPITAL(dataFlashAir,
									new File(mPHOTOPLUS_DOWNLOAD_PATH
											+ dataFlashAir.mFileNo + ".csv"),
									mConnectKbn);
						}
					}
				}
				// 読み込み完了を通知
				mSuperProgressbarHandler
						.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
			}
		});
		mReadDetailThread.start();
	}

	/**
	 * Copies each CSV not read yet into DOWNLOAD and parses it into a new entry. mReadKbn marks
	 * the file, so a reload adds only new files. Errors are printed and READDETAIL_FINISH is
	 * always posted.
	 */
	private void readDetailFileUsb() {
		// プログレスダイアログを表示
		mProgressDlg = new ProgressDialog(FileListCAPITALActivity.this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);

		mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});

		// No View listener is replaced here, so the cancel button also closes the dialog while it
		// sets mCancelFlg.
		mProgressDlg.show();
		mCancelFlg = false;

		if (mFlashAirFileList == null) {
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		}
		// スレッドを開始する
		mReadDetailThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// Detail情報取得
					int i = 0;
					if (mPickedDir != null) {
						for (DocumentList dlItem : mDocumentList) {

							mStrMsg = MessageFormat.format(
									getString(R.string.message_downloading_cnt),
									i + 1, mDocumentList.size());
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							// キャンセル
							if (mCancelFlg) {
								break;
							} else {
								i++;
								if (!dlItem.getReadKbn()) {
									// ファイルをコピー
									File destFile = new File(
											mPHOTOPLUS_DOWNLOAD_PATH
													+ dlItem.getDIRFile().getName());
									copyFile(dlItem.getDIRFile().getUri(), destFile);

									FlashAirFileInfo dataFlashAir = new FlashAirFileInfo();
									// mFileNo is the name in upper case with ".CSV" removed, so
									// "p12.csv" gives "P12".
									String strFileNo = dlItem.getDIRFile()
											.getName()
											.toUpperCase(Locale.JAPANESE)
											.replace(".CSV", "");
									dataFlashAir.setFileNo(strFileNo);
									dataFlashAir.setLogFile(dlItem.getDIRFile());
									dlItem.setReadKbn(true);
									mFlashAirFileList.add(FlashAirUtils
											.getDetailFileCAPITAL(dataFlashAir,
													destFile, mConnectKbn));
								}
							}
						}
					} else if (!mDirPath.equals("")) {
						for (DocumentList dlItem : mDirFileList) {

							mStrMsg = MessageFormat.format(
									getString(R.string.message_downloading_cnt),
									i + 1, mDirFileList.size());
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							// キャンセル
							if (mCancelFlg) {
								break;
							} else {
								i++;
								if (!dlItem.getReadKbn()) {
									// ファイルをコピー
									File destFile = new File(
											mPHOTOPLUS_DOWNLOAD_PATH
													+ dlItem.getFile().getName());
									FileAccess.copyFile(dlItem.getFile(),
											destFile);

									FlashAirFileInfo dataFlashAir = new FlashAirFileInfo();
									String strFileNo = dlItem.getFile()
											.getName()
											.toUpperCase(Locale.JAPANESE)
											.replace(".CSV", "");
									dataFlashAir.setFileNo(strFileNo);
									dlItem.setReadKbn(true);
									mFlashAirFileList.add(FlashAirUtils
											.getDetailFileCAPITAL(dataFlashAir,
													destFile, mConnectKbn));
								}
							}
						}
					}
					// ファイル名の降順のリストを取得する
					Collections.sort(mFlashAirFileList, new NameComparatorInfo());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 読み込み完了を通知
				mSuperProgressbarHandler
						.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);
			}
		});
		mReadDetailThread.start();

	}

	/**
	 * Streams a content URI into a local file in 1 KB chunks. Errors are printed and thrown on to
	 * the caller.
	 */
	private void copyFile(Uri pUri, File pFile) {
		InputStream vInputStream = null;
		OutputStream output = null;
		try {
			vInputStream = getContentResolver().openInputStream(pUri);
			output = new FileOutputStream(pFile);

			byte[] buffer = new byte[1024];

			// read returns -1 at end of stream, and the loop also stops on a 0-byte read.
			int size = vInputStream.read(buffer);
			while (size > 0) {
				output.write(buffer, 0, size);
				size = vInputStream.read(buffer);
			}
			output.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			FileAccess.closeQuietly(output);
			if (vInputStream != null) {
				try {
					vInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A list row that pairs a file entry with a check flag. The getters read the entry's public
	 * fields.
	 */
	class ListDetailItem {
		private boolean _isChecked = false;
		private FlashAirFileInfo mDataFlashAirFileInfo;

		public ListDetailItem(FlashAirFileInfo pData) {
			mDataFlashAirFileInfo = pData;
		}

		protected boolean isChecked() {
			return _isChecked;
		}

		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
		}

		protected FlashAirFileInfo getFlashAirFileInfo() {
			return mDataFlashAirFileInfo;
		}

		public String FILE_NO() {
			return mDataFlashAirFileInfo.mFileNo;
		}

		public String PILE_NO() {
			return mDataFlashAirFileInfo.mPileNo;
		}

		public String DATE() {
			return mDataFlashAirFileInfo.mDate;
		}

		public String KOUHOU() {
			return mDataFlashAirFileInfo.mKouhouDisp;
		}

		public String DEPTH() {
			return mDataFlashAirFileInfo.mDepth;
		}

		public boolean ISDIRECTORY() {
			return mDataFlashAirFileInfo.isDirectory();
		}

		/**
		 * Row tag made by concatenating four fields; a null field appears as "null".
		 */
		public String TAGSTRING() {
			return mDataFlashAirFileInfo.mPileNo + mDataFlashAirFileInfo.mFileNo
					+ mDataFlashAirFileInfo.mDepth + mDataFlashAirFileInfo.mDate;
		}
	}

	// リスト用アダプタークラス
	private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {

		public ListViewAdapter(Context pContext) {
			super(pContext, R.layout.file_list_capital_dtl,
					R.id.FileListCAPITALDtlFileNo, mDispFileList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}

			// 表示対象になるデータを取得
			ListDetailItem dataFlashAir = mDispFileList.get(position);
			String tag = dataFlashAir.TAGSTRING();

			convertView.setTag(tag);
			CheckedTextView ckOutput = (CheckedTextView) convertView
					.findViewById(R.id.FileListCAPITALDtlCheck);
			TextView tvFileNo = (TextView) convertView
					.findViewById(R.id.FileListCAPITALDtlFileNo);
			TextView tvPointNo = (TextView) convertView
					.findViewById(R.id.FileListCAPITALDtlPointNo);
			TextView tvKouhou = (TextView) convertView
					.findViewById(R.id.FileListCAPITALDtlKouhou);
			TextView tvDate = (TextView) convertView
					.findViewById(R.id.FileListCAPITALDtlUpdateDate);
			TextView tvDepth = (TextView) convertView
					.findViewById(R.id.FileListCAPITALDtlDepth);

			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			ckOutput.setTag(position);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView) v;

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
	 * The same pattern for the date dialog, backed by mDialogList.
	 */
	private class DialogListViewAdapter extends
			ArrayAdapter<DialogListDetailItem> {
		public DialogListViewAdapter(Context pContext) {
			super(pContext, R.layout.dialog_list_dtl,
					R.id.DialogListDtlDateTime, mDialogList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}
			// 表示対象になるデータを取得
			DialogListDetailItem dataFlashAir = mDialogList.get(position);
			String tag = dataFlashAir.TAGSTRING();

			convertView.setTag(tag);
			CheckedTextView ckOutput = (CheckedTextView) convertView
					.findViewById(R.id.DialogListDtlCheck);
			TextView tvDate = (TextView) convertView
					.findViewById(R.id.DialogListDtlDateTime);

			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			ckOutput.setTag(position);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView) v;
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
	 * One date part in the date dialog, with its check flag.
	 */
	class DialogListDetailItem {
		private boolean _isChecked = false;
		private String date;

		public DialogListDetailItem(String pStrDate) {
			date = pStrDate;
		}

		protected boolean isChecked() {
			return _isChecked;
		}

		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
		}

		public String DATE() {
			return date;
		}

		public String TAGSTRING() {
			return "" + date;
		}
	}

	/**
	 * 一覧表示の降順コンパレータ
	 */
	class NameComparatorDisp implements Comparator<ListDetailItem> {
		@Override
		public int compare(ListDetailItem app1, ListDetailItem app2) {
			String date1 = app1.DATE();
			String date2 = app2.DATE();
			return date2.compareTo(date1);
		}
	}

	/**
	 * Descending name order for legacy-picker files; it calls getFile, so it suits only File-based
	 * entries.
	 */
	class FileComparator implements Comparator<DocumentList> {
		@Override
		public int compare(DocumentList app1, DocumentList app2) {
			String name1 = app1.getFile().getName();
			String name2 = app2.getFile().getName();
			return name2.compareTo(name1);
		}
	}

	/**
	 * Descending name order for tree-picker entries; it calls getDIRFile, so it suits only
	 * DocumentFile entries.
	 */
	class DocumentListComparator implements Comparator<DocumentList> {
		@Override
		public int compare(DocumentList app1, DocumentList app2) {
			String name1 = app1.getDIRFile().getName();
			String name2 = app2.getDIRFile().getName();
			return name2.compareTo(name1);
		}
	}

	/**
	 * ファイル名の降順コンパレータ
	 */
	class NameComparatorInfo implements Comparator<FlashAirFileInfo> {
		@Override
		public int compare(FlashAirFileInfo app1,
				FlashAirFileInfo app2) {
			String fileNo1 = app1.mFileNo;
			String fileNo2 = app2.mFileNo;
			return fileNo2.compareTo(fileNo1);
		}
	}

	/**
	 * Holds either a DocumentFile or a File, never both. mReadKbn marks that readDetailFileUsb has
	 * already parsed it.
	 */
	class DocumentList {
		private DocumentFile mDIRFile;
		private boolean mReadKbn;
		private File mFile;

		public DocumentList(DocumentFile pDirFile) {
			mDIRFile = pDirFile;
			mFile = null;
			mReadKbn = false;
		}

		public DocumentList(File pDirFile) {
			mDIRFile = null;
			mFile = pDirFile;
			mReadKbn = false;
		}

		public void setDIRFile(DocumentFile pDocumentFile) {
			this.mDIRFile = pDocumentFile;
		}

		public DocumentFile getDIRFile() {
			return mDIRFile;
		}

		public void setFile(File pFile) {
			this.mFile = pFile;
		}

		public File getFile() {
			return mFile;
		}

		public void setReadKbn(boolean pReadKbn) {
			this.mReadKbn = pReadKbn;
		}

		public boolean getReadKbn() {
			return mReadKbn;
		}

	}

	/**
	 * Toggles the five list-action buttons; Back and Connect are left unchanged.
	 */
	private void btnEnable(boolean pBool) {
		findViewById(R.id.FileListCAPITALBtnSelectAll).setEnabled(pBool);
		findViewById(R.id.FileListCAPITALBtnReleaseAll).setEnabled(pBool);
		findViewById(R.id.FileListCAPITALBtnDownLoad).setEnabled(pBool);
		findViewById(R.id.FileListCAPITALBtnReLoad).setEnabled(pBool);
		findViewById(R.id.FileListCAPITALBtnSelectDate).setEnabled(pBool);
	}
	
	/**
	 * Reads the Wi-Fi sleep policy, which is -1 if the setting is missing. When the countdown is 0
	 * and the policy is default or never-while-plugged, it offers the Wi-Fi settings. The third
	 * button stores START_COUNT, so the next 10 calls only decrement (10 down to 0), and the 11th
	 * call can prompt again.
	 */
	private void checkSetting(){
		int wifiSleep = -1;
		try {
			wifiSleep = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		final SharedPreferences vPreferences = getSharedPreferences(FileListCAPITALActivity.PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		int stCount = vPreferences.getInt(FileListCAPITALActivity.PREFERENCES_KEY, 0);
		if (stCount == 0) {
			switch (wifiSleep) {
			case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
			case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
				// WiFiスリープ設定の確認ダイアログを表示
				MessageDialog.showConfirmAfterDialog(
						FileListCAPITALActivity.this,
						getString(R.string.message_setting_title),
						getString(R.string.message_setting),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								startActivity(new Intent(
										android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								SharedPreferences vPreferences = getSharedPreferences(
										FileListCAPITALActivity.PREFERENCES_NAME,
										Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = vPreferences
										.edit();
								editor.putInt(FileListCAPITALActivity.PREFERENCES_KEY,
										START_COUNT);
								editor.commit();
							}
						});
				break;
			default:
				break;
			}
		} else {
			SharedPreferences.Editor editor = vPreferences.edit();
			stCount = stCount - 1;
			editor.putInt(FileListCAPITALActivity.PREFERENCES_KEY, stCount);
			editor.commit();
		}
	}
	
	@SuppressLint("NewApi")
	public void setMobileNetwork() {
		finish();
		mFinishFlg = true;
	}

	// プロセスのデフォルトネットワークと登録済みのNetworkCallbackを解除
	@SuppressLint("NewApi")
	public void resetDefaultNetwork() {
		if (21 <= Build.VERSION.SDK_INT) {
			if (ConnectivityManager.getProcessDefaultNetwork() != null) {
				ConnectivityManager.setProcessDefaultNetwork(null);
			}
			if (mCallback != null) {
				try {
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(
							CONNECTIVITY_SERVICE);
					connManager.unregisterNetworkCallback(mCallback);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * onAvailable binds the whole process to the available Wi-Fi network. A successful bind clears
	 * mFlag, which releases the wait in getFileList.
	 */
	@SuppressLint("NewApi")
	class MyCallback extends ConnectivityManager.NetworkCallback {

		@Override
		public void onAvailable(Network network) {
			super.onAvailable(network);
			boolean setNetwork = ConnectivityManager.setProcessDefaultNetwork(network);
			if (setNetwork) {
				mFlag = false;
			}
			if (mFinishFlg) {
				finish();
			}
		}

		@Override
		public void onLost(Network network) {
			super.onLost(network);
			if (mFinishFlg) {
				finish();
			}
		}
	}
}
