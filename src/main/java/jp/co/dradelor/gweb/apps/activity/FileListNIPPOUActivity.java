/*
 * Lists the log folders on a USB storage location or on a Wi-Fi card, and lets the user download,
 * convert and upload one folder or delete folders. The connect type comes from the launching
 * intent. initialize_end then fills mFlashAirFileList, either through a folder picker and
 * readDetailFileUsb or through FlashAirUtils.getDirList. dispFileList turns that list into the
 * checkable rows in mDispFileList. Background threads do all slow work and report back only by
 * posting codes to mSuperProgressbarHandler, which dismisses the shared mProgressDlg and drives
 * the dialogs and finish(). The fields mStrMsg, mUploadStatus, mNoDataFlg and mFlag are written on
 * those threads and read on the UI thread.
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
 * Implements the folder-select listener so that onClickFolderSelect receives the folder chosen in
 * the FolderSelectDialog, which is used below API 21.
 */
public class FileListNIPPOUActivity extends GWebBaseActivity implements FolderSelectDialog.OnFolderSelectDialogListener
{
	// 接続区分 1:USB 2:FlashAir
	private int                                     mConnectKbn;
	/**
	 * Root work folder taken from the "work_path" extra. Paths are built by plain concatenation,
	 * so it needs a trailing separator. For example "/w/" gives "/w/DOWNLOAD/", "/w/file/",
	 * "/w/pilelist.xml" and "/w/<stamp>.zip".
	 */
	private String                                  mPHOTOPLUS_WORK_PATH = "";
	/**
	 * Archive root taken from the "data_path" extra. Each successful conversion copies its zip and
	 * two XML files into a "<stamp>/" subfolder here.
	 */
	private String													    mPHOTOPLUS_DATA_PATH = "";
	/**
	 * The two photo identifiers are written into resdata.xml and passed to the backup sender.
	 */
	private String                                  mPhoto_unique_id;
	private String                                  mPhoto_userid;
	/**
	 * Project number. When it is empty, the timestamp file name is used as the Kouban value in
	 * resdata.xml.
	 */
	private String                                  mPHOTO_PROJECTNO = "";
	private String                                  mPHOTO_PROJECTNM = "";
	private String                                  mPHOTO_PROJECTADDRESS = "";
	/**
	 * Raw folder entries: either the list returned by getDirList, or the entries built by
	 * readDetailFileUsb. A failed getDirList leaves it null, which dispFileList shows as an empty
	 * list.
	 */
	private List<FlashAirFileInfo>                  mFlashAirFileList;                                 //getDirList用
	/**
	 * One dialog field shared by every operation and replaced each time. Handler cases test
	 * isShowing before they act, so a message that arrives after the dialog is gone is mostly
	 * ignored.
	 */
	private ProgressDialog mProgressDlg;
	private Thread mListGetThread;
	private Thread mReadDetailThread;
	private Thread mDeleteThread;
	private Uri mTreeUri;
	private Thread mReadThread;
	private Thread mwifiConnectThread;
	/**
	 * Start time of a download run. It is passed to getLocationInfo so that each pile record and
	 * resdata.xml get the GPS fix that matches this moment.
	 */
	private long                         mSekoDateTime;
	/**
	 * One PileData for each .dat file in the downloaded folder. It feeds both XML writers.
	 */
	private List<PileData>               mPileDataList;
	private ListView                     mListView;

  private MyCallback 					         mCallback;

	/**
	 * Stage reached by the download thread. The handler reads it for the final message, and
	 * showErrorDialog maps each stage to its own error text.
	 */
	private UploadStatus mUploadStatus;
	
	// メッセージ
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;
	/**
	 * Codes that the worker threads post to mSuperProgressbarHandler. Each one selects a case
	 * there.
	 */
	protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH = 2;
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR = 3;
	protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI = 6;
	protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH = 7;
	protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE = 8;
	protected final int HANDLER_MESSAGE_TYPE_READ_FINISH = 9;
	protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND = 10;
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND = 11;
	protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH = 12;
	protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR = 13;
  /**
   * Request code for WifiSelectActivity. The result is handled in onActivityResult.
   */
  private static final int REQUEST_ID_WIFICONNECT = 20;
	/**
	 * Folder that receives downloaded log folders. ZipUtil zips this whole folder into the upload
	 * archive.
	 */
	private String                                  mPHOTOPLUS_WORK_FILE_PATH = "";
	private String                                  mPHOTOPLUS_DOWNLOAD_PATH = "";
	
  private static final String DRADELOR_HOMEPAGE =  "http://www.maker.example/";
  /**
   * Set true just before the Wi-Fi network callback is registered on API 21 and above.
   * MyCallback.onAvailable clears it once the process is bound to Wi-Fi, and getFileList spins on
   * it for at most 10000 ms.
   */
  private boolean mFlag;
  /**
   * Cleared by onResume. initialize_begin spins on it for at most 3000 ms.
   */
  private boolean                                 mInitFlag = true;
  /**
   * Set by the Cancel button of a progress dialog. Only readDetailFileUsb checks it, once per
   * folder.
   */
  private boolean                                 mCancelFlg = false;
  /**
   * Progress text shown by the CHANGE_MESSAGE case. It also carries the server's message after a
   * failed backup send, which showErrorDialog displays.
   */
  private String 																	mStrMsg = "";
  /**
   * Absolute path of the folder picked below API 21. An empty value means no usable folder, and
   * the download and delete paths then skip the legacy File branch.
   */
  private String                                  mDirPath = "";
  /**
   * Non-null only when the picked document tree held at least one subfolder. A non-null value is
   * what routes download and delete to the DocumentFile branch instead of mDirPath.
   */
  private DocumentFile[] 													mPickedDir = null;
  /**
   * Subfolders of the picked document tree and of the legacy folder, each wrapped with a read
   * flag. Both lists are sorted by name in descending order.
   */
  private List<DocumentList> 											mDocumentList = null;
  private List<DocumentList> 											mDirFileList = null;
  /**
   * Rows shown in the list, each with its own check state. Download, delete and the date dialog
   * all work by scanning this list for checked rows.
   */
  private List<ListDetailItem> mDispFileList;
  /**
   * Set by setMobileNetwork. MyCallback then calls finish on the next network change.
   */
  private boolean                                 mFinishFlg = false;
  /**
   * Kept so that onDestroy can delete the work folder it reports.
   */
  private InternetAccess mInternetAccess      = null;
  private DataSystem                        mDataSystem = null;
  /**
   * Preference file and key that hold a countdown of launches. checkSetting uses it to decide when
   * the Wi-Fi sleep-policy dialog appears again.
   */
  private static final String PREFERENCES_NAME = "showDialog";
  private static final String PREFERENCES_KEY  = "startCount";
  public static final int       START_COUNT                  = 10;
	/**
	 * Option-menu item ids. onOptionsItemSelected maps each one to the matching button.
	 */
	private final int                               MENU_BACK = Menu.FIRST + 1;
	private final int                               MENU_DOWNLOAD = Menu.FIRST + 2;
	private final int                               MENU_DATESELECT = Menu.FIRST + 3;
	private final int                               MENU_CONNECT = Menu.FIRST + 4;
	private final int												MENU_DELETE = Menu.FIRST + 5;
  public static final int                         OPEN_DOCUMENT_TREE_REQUEST = 22;
  /**
   * When true, the download button runs deleteFile instead, and showErrorDialog chooses delete
   * messages.
   */
  private boolean                               mDeleteMode = false;
  /**
   * Unique days taken from mDispFileList for the date-selection dialog.
   */
  private List<DialogListDetailItem> mDialogList;
  /**
   * Set by a download or delete helper when the chosen folder has no .dat file. The worker's
   * finally block checks it before the success flag.
   */
  boolean mNoDataFlg = false;
	
	/**
	 * Back button: turns Wi-Fi off and closes the screen. On API 21 and above it closes through
	 * setMobileNetwork, which also sets mFinishFlg so that later network callbacks call finish
	 * again.
	 */
	private View.OnClickListener                    OnBtnBackClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			
			WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			
			if (21 <= android.os.Build.VERSION.SDK_INT) {
				
				setMobileNetwork();
				
			} else {
			
		      finish();

		   }
			
		}
	};
	
	/**
	 * Runs either the delete or the download flow, depending on mDeleteMode. Any exception from
	 * either flow is swallowed.
	 */
	private View.OnClickListener                    OnBtnDownLoadClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			
			if (mDeleteMode) {
			   try
			   {
			      deleteFile();

			   }
			   catch(Exception e)
			   {

			   }
			} else {
				   try
				   {
				      downLoadFile();

				   }
				   catch(Exception e)
				   {

				   }
			}
			
		}
	};
	
	/**
	 * Lets the user choose again: the folder picker for USB (1) or WifiSelectActivity with
	 * KIDO_KBN 0 for Wi-Fi (2). Other connect values do nothing.
	 */
	private View.OnClickListener                    OnBtnConnectClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			try
			{

				if (mConnectKbn == 1) {
					
					FolderDlgDisp();


				
				} else if (mConnectKbn == 2) {

					wifiConnectDisp(0);

				}

			}
			catch(Exception e)
			{

			}

		}
	};
	
	/**
	 * Builds and shows a dialog with one checkable entry per distinct day found in the list.
	 * Confirming checks every row whose day was ticked.
	 */
	private View.OnClickListener                    OnBtnSelectDateClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			
			try
			{

			    LayoutInflater inflater = getLayoutInflater();
			    
			    final View dialogLayout = inflater.inflate(R.layout.dialog_list_dialog,
			                                                         (ViewGroup) findViewById(R.id.dialog_layout));

			    AlertDialog.Builder builder;
			    builder = new AlertDialog.Builder(FileListNIPPOUActivity.this);

			    builder.setCancelable(false)
			           .setTitle(R.string.dialog_title)
			           .setView(dialogLayout);

			    final AlertDialog dialog = builder.show();
			    
				// Rebuilt on each opening, so every day starts unticked.
				mDialogList = new ArrayList<DialogListDetailItem>();
				
			    for (ListDetailItem item : mDispFileList)
			    {
			    	
			    	boolean addFlg = true;
			    	
			    	// The day is the DATE text up to its first space. For example "24/05/01 10:30"
			    	// gives "24/05/01". A DATE with no space makes substring throw, and the outer
			    	// catch then ends the setup silently.
			    	int index = item.DATE().indexOf(" ");
					String itemDate = item.DATE().substring(0, index);

					for (DialogListDetailItem dialogItem : mDialogList) {
				    	if (itemDate.equals(dialogItem.DATE())) {
				    		// Any earlier entry with the same day forces addFlg to false, so each
				    		// day appears only once.
				    		addFlg = addFlg && false;
				    	}
				     }
					 
				    if (addFlg) {
				    	
				    	DialogListDetailItem dialogListDetailItem = new DialogListDetailItem(itemDate);
				    	dialogListDetailItem.setChecked(false);
				    	
				      mDialogList.add(dialogListDetailItem);
				    }
			    }
			    
			    ListView dialogListView = (ListView) dialogLayout.findViewById(R.id.DialogListViewMain);
			    // The adapter reads mDialogList directly, so ticks made in the dialog change those
			    // same items.
			    dialogListView.setAdapter(new DialogListViewAdapter(FileListNIPPOUActivity.this));
			    ((DialogListViewAdapter)dialogListView.getAdapter()).notifyDataSetInvalidated();
			    
			    final Button selectBtn = (Button) dialogLayout.findViewById(R.id.dialog_btn_select);
			    selectBtn.setOnClickListener(
			      new View.OnClickListener()
				    {
			        public void onClick(View v)
				      {

				    	    // Handles each ticked day in turn. Rows of that day are checked. Rows
				    	    // of other days are cleared unless their day was already handled,
				    	    // which is what chkDateList records. For example, with days A and B
				    	    // ticked, A's pass checks A and clears B, then B's pass checks B and
				    	    // keeps A, giving the union. With no day ticked the rows stay
				    	    // unchanged.
				    	    List<String> chkDateList = new ArrayList<String>();
				    	    for (DialogListDetailItem dialogItem : mDialogList)
						    {
				    	    	if (dialogItem.isChecked()) {
						      		
						      		for (ListDetailItem item : mDispFileList)
								    {
								    	int index = item.DATE().indexOf(" ");
										String itemDate = item.DATE().substring(0, index);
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
				    	    
				    	    ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
				    	    
				      dialog.dismiss();
				    }
				  }
			    );
			    
			    Button cancelBtn = (Button) dialogLayout.findViewById(R.id.dialog_btn_cancel);
			    cancelBtn.setOnClickListener(
			      new View.OnClickListener()
				    {
				      public void onClick(View v)
				      {
				      dialog.dismiss();
				    }
				  }
			    );
			    
			}
			catch(Exception e)
			{

			}

		}
	};
	
	private View.OnClickListener										OnImgFooterLogoClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			try
			{
				
				// The footer logo opens the fixed homepage address in whatever app handles
				// ACTION_VIEW.
				Uri uri = Uri.parse(DRADELOR_HOMEPAGE);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
			}
			catch(Exception e)
			{

			}

		}
	};
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds the activity. Every UI change that worker threads ask for passes through here.
	 */
	protected Handler                    mSuperProgressbarHandler = new Handler ()
	{

		@Override
		public void handleMessage (Message msg)
		{

			switch (msg.what)
			{

			case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
				 
				 // Updates only a dialog that is still showing. Text posted after a dismissal is
				 // dropped.
				 if (mProgressDlg != null && mProgressDlg.isShowing()) {
					 mProgressDlg.setMessage(mStrMsg);
		  		  }
				
				
				break;
				
			// The list is redrawn only if the progress dialog is still up when the fetch ends.
			case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {

					mProgressDlg.dismiss();

				    // データ一覧の格納
					dispFileList();

		        }
				break;
				
	    // A successful upload or backup send returns RESULT_OK with DELETE_MODE false. Any other
	    // status, such as UPLOAD_NG with the thread still reporting success, shows the error text
	    // instead. In both cases the screen finishes when the dialog is closed.
	    case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
	    	
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				 
				mProgressDlg.dismiss();
				
				// 処理結果確認
				String dialogMsg;
				if (mUploadStatus == UploadStatus.UPLOAD_OK || mUploadStatus == UploadStatus.BACKUP_UPLOAD_OK) {
					dialogMsg = getText(R.string.message_upload_finish).toString();
			        Intent intent = new Intent();
			    	intent.putExtra("DELETE_MODE",false);
			        setResult(Activity.RESULT_OK, intent);
				} else {
					dialogMsg = getText(R.string.message_upload_finish_error).toString();	
				}
				
			     MessageDialog.showInformationDialog(FileListNIPPOUActivity.this,
			   		  getText(R.string.common_alert_title_information),
			   		  dialogMsg,
			   		  new DialogInterface.OnClickListener()
			            {
			          	@Override
			          	public void onClick(DialogInterface dialog, int which)
			              {
			          		  
			          	  finish();
			          	  
			          	  
			          	  }  		  
					}
			     );
			}


	    	
	        
	    	break;
	    	
	    case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:

			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				 
				mProgressDlg.dismiss();

				// The text comes from mDeleteMode and mUploadStatus in showErrorDialog. Closing
				// that dialog finishes the activity.
				showErrorDialog();
				
			}
	    
	    	break;
	    	
			// Posted after the background thread has tried to enable Wi-Fi. It opens
			// WifiSelectActivity in mode 1 only if the onCreate progress dialog is still showing.
			case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
		  		  if (mProgressDlg != null && mProgressDlg.isShowing()) {
		  			  
		  			wifiConnectDisp(1);
		  		  }
			      break;
			      
			      
	    // Unlike the LISTGET case, the list is redrawn even if the dialog was already gone.
	    case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				 
				mProgressDlg.dismiss();
	        }
			
			dispFileList();
	    
	    	break;
	    // The document tree had subfolders, so the buttons are enabled and their dates are read
	    // into mFlashAirFileList.
	    case HANDLER_MESSAGE_TYPE_READ_FINISH:
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				 
				mProgressDlg.dismiss();
	        }
			
            findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(true);
            findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(true);

            readDetailFileUsb();
	    
	    	break;
	    
	   // No subfolder was found under the picked tree. The buttons are disabled and an empty list
	   // is shown once the alert is closed.
	   case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND:
		    if (mProgressDlg != null && mProgressDlg.isShowing()) {
					 
					mProgressDlg.dismiss();
		    }
			
            findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(false);
            findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(false);
            
            MessageDialog.showAlertDialog(FileListNIPPOUActivity.this,
            		   						    getText(R.string.common_alert_title_error),
            		   						    (String)getString(R.string.filelist_message_data_notfound),
            			           new DialogInterface.OnClickListener()
            			           {
            						  @Override
            						  public void onClick(DialogInterface dialog, int which)
            						  {
            							  dispFileList();
            						  }
            		             }
            		    );
	    	break;
	    	
	    // Shared by download and delete when the chosen folder has no .dat file. It is shown only
	    // while a progress dialog is up.
	    case HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND:
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				 
				mProgressDlg.dismiss();
	        

            MessageDialog.showAlertDialog(FileListNIPPOUActivity.this,
            		   						    getText(R.string.common_alert_title_error),
            		   						    (String)getString(R.string.filelist_message_data_notfound),
            			           new DialogInterface.OnClickListener()
            			           {
            						  @Override
            						  public void onClick(DialogInterface dialog, int which)
            						  {
            							  dispFileList();
            						  }
            		             }
            		    );
	      }
	    break;
	    	
	    // The message depends on the connect type. On closing, RESULT_OK with DELETE_MODE true
	    // tells the caller that data was removed.
	    case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
	    	
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				 
				mProgressDlg.dismiss();

				String errMsg = "";
				if (mConnectKbn == 1) {
					errMsg = getText(R.string.message_delete_finish_usb).toString();
				} else if (mConnectKbn == 2) {
					errMsg = getText(R.string.message_delete_finish_flashair).toString();
				}
					
				MessageDialog.showInformationDialog(FileListNIPPOUActivity.this,
			   		  getText(R.string.common_alert_title_information),
			   		  errMsg,
			   		  new DialogInterface.OnClickListener()
			   		  {
			   			  @Override
			         	  public void onClick(DialogInterface dialog, int which)
			                  {
				   			  
			         	  Intent intent = new Intent();
				     	  intent.putExtra("DELETE_MODE",true);
						  setResult(Activity.RESULT_OK, intent);
			         		  
			              finish();
						  
			         	  }
			   		  }
			      );
			}


	    	
	        
	    	break;
	    	
	    // Returns the same RESULT_OK and DELETE_MODE true as a successful delete, so the caller
	    // refreshes in both cases.
	    case HANDLER_MESSAGE_TYPE_DELETE_ERROR:

			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				 
				mProgressDlg.dismiss();

				String errMsg = getText(R.string.message_flashair_delete_error).toString();
					
				MessageDialog.showInformationDialog(FileListNIPPOUActivity.this,
			   		  getText(R.string.common_alert_title_information),
			   		  errMsg,
			   		  new DialogInterface.OnClickListener()
			   		  {
			   			  @Override
			         	  public void onClick(DialogInterface dialog, int which)
			                  {
				   			  
			         	  Intent intent = new Intent();
				     	  intent.putExtra("DELETE_MODE",true);
						  setResult(Activity.RESULT_OK, intent);
			         		  
			              finish();
						  
			         	  }
			   		  }
			      );
			}
	    
	    	break;

				default:

					break;

			}

		}

	};
	
	/****************************************
	 *{@inheritDoc}
	 ****************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		// Keeps the screen on while transfers run, deletes any old work folder, and shows a
		// non-cancellable "reading" dialog. Later stages dismiss that dialog.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_list_nippou);
		
		// 画面を常にオンとする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
	        FileAccess.deleteFile(file);
			
		}
		
		mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
		mProgressDlg.setCancelable(false);
			

		
	}
	
	/****************************************
	 *{@inheritDoc}
	 ****************************************/
	@Override
	protected void onResume()
	{

		super.onResume();

		// Releases the wait loop in initialize_begin.
		mInitFlag = false;
		
	}

	/******************************************************************************************
	 *{@inheritDoc}
	 ******************************************************************************************/
	@Override
	protected void onDestroy()
	{

		// ネットワーク設定を戻す
		resetDefaultNetwork();

		// 画面を常にオンを消す
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Removes the work folder together with the extracted logs, zips and XML files, so nothing
		// stays behind between runs.
		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
				
		   FileAccess.deleteFile(file);
		   
		   
		}
		
		// Deletes the upload helper's work folder only when it reports a non-empty path.
		if (mInternetAccess != null && mInternetAccess.getWorkFolder() != null && !mInternetAccess.getWorkFolder().equals("")){
			FileAccess.deleteFile(new File(mInternetAccess.getWorkFolder()));
			mInternetAccess = null;
		}


		super.onDestroy();

	}
	
	/**
	 * Handles the returns from WifiSelectActivity and from the document-tree picker. Both first
	 * dismiss whatever progress dialog is up.
	 */
	@Override
	@SuppressLint("NewApi")
	 protected void onActivityResult(int requestCode, int resultCode, Intent resultData) 
	 {

		    super.onActivityResult(requestCode, resultCode, resultData);
		    
		    
		    if (mProgressDlg != null && mProgressDlg.isShowing())
			 {
		    	

		    	mProgressDlg.dismiss();

		    }

		    
		    
		    // Back from Wi-Fi selection. On API 21 and above the Wi-Fi callback is registered
		    // again and the list is fetched with kbn 1, so a failed read ends in an empty list
		    // rather than another Wi-Fi screen.
		    if(requestCode == REQUEST_ID_WIFICONNECT){
		    	
		    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    	
		    	  if (21 <= android.os.Build.VERSION.SDK_INT) {
		    		  
		    		  mFlag = true;
		    	
		    	      if (mCallback == null) {
		    		      mCallback = new MyCallback();
		    	      }
		    	
		    	      // Unregisters any earlier callback and clears the process network before the
		    	      // same callback object is registered again.
		    	      resetDefaultNetwork();
		    	      
				      NetworkRequest.Builder builder = new NetworkRequest.Builder();
				      builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				      NetworkRequest networkRequest = builder.build();
				      connManager.registerNetworkCallback(networkRequest, mCallback);
		    	
		    	      if (mCallback != null) {
		    	      
					
					      findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(true);
					      findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(true);
					      
		                  getFileList(1);
					
		    	      } else {

		    	          mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		    	          mDispFileList = new ArrayList<ListDetailItem>();
					
					      //通信エラー
						  MessageDialog.showAlertDialog(this, getText(R.string.common_alert_title_error), 
						  		                  getText(R.string.common_message_wifi_connect_error),
								          new DialogInterface.OnClickListener()
								          {
											  @Override
											  public void onClick(DialogInterface dialog, int which)
											  {
												  setResult(Activity.RESULT_CANCELED);
												  dialog.dismiss();
												  
											  }
								          });
					
		    	          findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(false);
		    	          findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(false);

		    	          dispFileList();
		    	      }
		    		
		    		
		    	  } else {
		    	
		             // Below API 21 no callback exists, so the list is fetched only if the system
		             // reports Wi-Fi as connected.
		             if (mWifi.isConnected()) {
		            	 
			              findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(true);
			              findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(true);

		            	 
		    	          getFileList(1);
		             } else {
		            	 
		            	 mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		            	 mDispFileList = new ArrayList<ListDetailItem>();
		            	
		            	 //通信エラー
						 MessageDialog.showAlertDialog(this, getText(R.string.common_alert_title_error), 
		  		                                       getText(R.string.common_message_wifi_connect_error),
		  		                                       new DialogInterface.OnClickListener()
		  		                                       {
		  				                                   @Override
		  				                                   public void onClick(DialogInterface dialog, int which)
		  				                                   {
		  				                                	   setResult(Activity.RESULT_CANCELED);
		  				                                	   dialog.dismiss();
		  					  
		  				                                   }
		  		                                       });
			              
			              findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(false);
		                  findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(false);
		                   dispFileList();
		             }
		    	 }
		    	
		    	
		    } else if (requestCode == OPEN_DOCUMENT_TREE_REQUEST) {
		    	
		    	 // Both lists are cleared before the picker result is read, so a cancel shows an
		    	 // empty list.
		    	 mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		    	 mDispFileList = new ArrayList<ListDetailItem>();
		    	
		    	 if (resultCode != Activity.RESULT_OK){
		    		 findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(false);
		             findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(false);
		    		 
		    		 Toast.makeText(this, (String)getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
		    	   	 dispFileList();
		    	 } else {
		    		   mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
			           mProgressDlg.setCancelable(false);
			      
		    		   // The picked tree is scanned off the UI thread. Only its top-level
		    		   // directories become entries.
		    		   mTreeUri = resultData.getData();
		    		   mReadThread = new Thread(new Runnable() {
		   				@Override
		   				public void run() {

		   				    mPickedDir = null;
		   				    DocumentFile[] dir = DocumentFile.fromTreeUri(FileListNIPPOUActivity.this, mTreeUri).listFiles();
		   				    mDocumentList = new ArrayList<DocumentList>();
		   				    for (DocumentFile folder : dir) {
		   				        if (folder.isDirectory()) {
		   				        	DocumentList dList = new DocumentList(folder);
		   					        mDocumentList.add(dList);
		   				        }
		   				    }
		   				    
		   					// mPickedDir stays null unless at least one subfolder exists, and
		   					// later steps use that to choose the document branch.
		   					if (mDocumentList.size() > 0) {

		   						mPickedDir = dir;
		   						Collections.sort(mDocumentList, new DocumentListComparator());

		   						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);
		   					} else {
		   						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
		   					}
		   										        
		   				}
		   				
		   			  });
		   			  mReadThread.start();
		    	 }

		    }


	}

	//ソート処理（DocumentList型）
	class DocumentListComparator implements Comparator<DocumentList> {
		
		  /**
		   * Sorts by folder name in descending order, for example "B02" before "B01".
		   */
		  public int compare(DocumentList o1, DocumentList o2) {

		    String str1 = o1.getDIRFile().getName();
		    String str2 = o2.getDIRFile().getName();

		    return str2.compareTo(str1);
		  }

		}
	

	// 初期化処理
	@Override
	protected void initialize_begin() {

		// Reads the launch extras. "USB" sets connect type 1 and "FlashAir" sets 2; any other
		// value leaves 0, which neither source branch handles.
		mDataSystem = getDataSystem();
		
		String strConKbn = getIntent().getStringExtra("ConnectKbn");
		if (strConKbn.equals("USB")) {
			mConnectKbn = 1;
		} else if (strConKbn.equals("FlashAir")) {
			mConnectKbn = 2;
		}
		mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
		mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");
		mPhoto_unique_id = getIntent().getStringExtra("unique_id");
		mPhoto_userid = getIntent().getStringExtra("userid");
		mPHOTO_PROJECTNO = getIntent().getStringExtra("projectno");
		mPHOTO_PROJECTNM = getIntent().getStringExtra("projectnm");
		mPHOTO_PROJECTADDRESS = getIntent().getStringExtra("projectaddress");
		
		// Derived subfolders of the work root. They need its trailing separator.
		mPHOTOPLUS_DOWNLOAD_PATH = mPHOTOPLUS_WORK_PATH + "DOWNLOAD/";
		mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + "file/";
		mFinishFlg = false;
		
        // Inherited fields that start location tracking. Its fixes are later read through
        // mGpsLocations when records are stamped.
        mBeginLocating = true;
        mGpsLocations = new GpsLocations();
        mToUseGpsLocating = true;


		// Spins until onResume clears mInitFlag or until more than 3000 ms have passed.
		long start = System.currentTimeMillis();
		while (mInitFlag) {
			long end = System.currentTimeMillis();
			if (end - start > 3000) {
				mInitFlag = false;
			}
		}
		
		
        

	}

	// 初期化処理
	@SuppressLint("NewApi")
	@Override
	protected void initialize_end() {
		
		// Adds the installed version name to the title. A missing package only prints a stack
		// trace.
		String packegeName = getPackageName();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
		    setTitle(getString(R.string.app_name) + "[Ver." + packageInfo.versionName + "]");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		((Button) findViewById(R.id.FileListNIPPOUBtnBack)).setOnClickListener(OnBtnBackClick);
		
		((Button) findViewById(R.id.FileListNIPPOUBtnDownLoad)).setOnClickListener(OnBtnDownLoadClick);
		
		((Button) findViewById(R.id.FileListNIPPOUBtnConnect)).setOnClickListener(OnBtnConnectClick);

		((Button) findViewById(R.id.FileListNIPPOUBtnSelectDate)).setOnClickListener(OnBtnSelectDateClick);
		
		((ImageView) findViewById(R.id.FileListNIPPOUImageFooterLogo)).setOnClickListener(OnImgFooterLogoClick);
		
		mGpsIndicator = (TextView) findViewById(R.id.PictureTextViewGpsIndicator);

		mListView = (ListView) findViewById(R.id.FileListNIPPOUViewMain);
		// Single selection. Tapping an unchecked row clears every row and then checks that one,
		// while tapping a checked row just unchecks it. For example, rows 0 and 2 are checked by
		// the date dialog; tapping row 1 leaves only row 1 checked.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ListDetailItem ldi = (ListDetailItem) mDispFileList.get(position);

				if (!ldi.isChecked()) {
					for (int i = 0; i < mDispFileList.size(); i++) {
						ListDetailItem all = (ListDetailItem) mDispFileList.get(i);
						all.setChecked(false);
					}
				}
				ldi.setChecked(!ldi.isChecked());

				((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();

			}
		});
		
		// May show the Wi-Fi sleep-policy prompt, depending on the launch countdown.
		checkSetting();

		// USB source: the work and download folders are created one level deep with mkdir, then
		// the picker opens.
		if (mConnectKbn == 1) {
			
			((Button) findViewById(R.id.FileListNIPPOUBtnConnect)).setText(R.string.filelist_btn_usb);
			
			File workDir = new File(mPHOTOPLUS_WORK_PATH);
			if (!workDir.exists()) {
				workDir.mkdir();
			}

			File downloadDir = new File(mPHOTOPLUS_DOWNLOAD_PATH);
			if (!downloadDir.exists()) {
				downloadDir.mkdir();
			}
			
			FolderDlgDisp();


		
		} else {

    	   // Wi-Fi source: on API 21 and above a callback is registered that binds the process to
    	   // the first Wi-Fi network that becomes available.
    	   ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	       NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						
    	   if (21 <= android.os.Build.VERSION.SDK_INT) {
    		
    		   mFlag = true;
    	
    	       if (mCallback == null) {
    		      mCallback = new MyCallback();
    	       }
    	
    	       resetDefaultNetwork();
    	       
			   NetworkRequest.Builder builder = new NetworkRequest.Builder();
			   builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			   NetworkRequest networkRequest = builder.build();
			   connManager.registerNetworkCallback(networkRequest, mCallback);
    	
    	   }

           WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
	
	       // On API 21 and above mCallback was just set, so only "Wi-Fi enabled" matters. Below
	       // API 21 the Wi-Fi network must also be connected.
	       if (wifi.isWifiEnabled() && (mWifi.isConnected() || mCallback != null)) {
	       
		  
		      if (mProgressDlg != null && mProgressDlg.isShowing()) {
		
				  mProgressDlg.dismiss();

		      }
		
		       getFileList(0);
	       
	       } else {

	           // Wi-Fi is not usable yet. It is enabled if it is off, the thread waits 3000 ms,
	           // and in all cases CONNECT_WIFI is posted so that the user can pick a network.
	           mwifiConnectThread = new Thread(new Runnable()
	            {

		            @Override
		            public void run()
		            {
		
			            try
			            {
				
			                WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
			
				            if (!wifi.isWifiEnabled()) {
					               wifi.setWifiEnabled(true);
					
					               try {
							          Thread.sleep(3000);
					        
					               } catch (InterruptedException e) {
					
					
					               }
					
				               }
			
			
		                }
			            finally
			            {
			
				             mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CONNECT_WIFI);
			
				
			            }
		
		            }
	        });
	
	         mwifiConnectThread.start();	
           }
		}
	}

	/**
	 * Opens the Wi-Fi selection screen. KIDO_KBN is 0 when the user pressed the button and 1 when
	 * it opens automatically.
	 */
	private void  wifiConnectDisp(int pKbn) {
		
	       //WiFi接続指示
           Intent wifintent = new Intent(this, WifiSelectActivity.class);
           wifintent.putExtra("KIDO_KBN", pKbn);
	       startActivityForResult(wifintent, REQUEST_ID_WIFICONNECT);
		
	}

	/**
	 * Checks that exactly one row is checked. If so, it asks for confirmation and then starts the
	 * download thread. For example, 0 checked shows "not selected" and 2 checked shows "select
	 * one".
	 */
	private void  downLoadFile(){

		boolean                 bCheck  = false;
		int cnt = 0;

		
		for (int i = 0; i < mDispFileList.size(); i++) {
			ListDetailItem ldi = (ListDetailItem)mDispFileList.get(i);
			
			if (ldi.isChecked()) {
				
				bCheck = true;
				cnt++;
			}

		}
		
		if (bCheck == false) {

			MessageDialog.showAlertDialog(
                this,
                getText(R.string.common_alert_title_warning),
                getText(R.string.filelist_message_folder_notselect),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {


                    }
                }
            );
			

		} else if (cnt != 1) {
			
			MessageDialog.showAlertDialog(
	                this,
	                getText(R.string.common_alert_title_warning),
	                getText(R.string.filelist_message_folder_select_one),
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(
	                            DialogInterface dialog,
	                            int which) {


	                    }
	                }
	            );
		} else {

	   		String sendMsg;
	   		// The confirmation text changes when backup sending is on, because the thread then
	   		// sends a backup instead of the normal upload.
	   		if (mDataSystem.getBackupSendFllg()) {
	   			sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_backup_download);
	   		} else {
	   			sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
	   		}
	   		

			MessageDialog.showConfirmYesDialog(
	                this,
	                getText(R.string.common_alert_title_question),
	                sendMsg,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(
	                            DialogInterface dialog,
	                            int which) {
	                    	
	                        // Creates the extraction folder and the archive root, one level each,
	                        // before the thread writes into them.
	                        File workFileDir = new File(mPHOTOPLUS_WORK_FILE_PATH);
	                        if (!workFileDir.exists()) {
	                        	workFileDir.mkdir();
	                        }
		                                        	
	                        File dataDir = new File(mPHOTOPLUS_DATA_PATH);
	                        if (!dataDir.exists()) {
	                        	dataDir.mkdir();
	                        }
	                   	
	                        downLoadFileListThread();

	                    }
	                }
	            );
			
		}

		

		
		
	}
	
	/**
	 * Unlike download, delete accepts any number of checked rows, and each one is removed by the
	 * thread.
	 */
	private void deleteFile(){
		
		boolean                 bCheck  = false;

		
		for (int i = 0; i < mDispFileList.size(); i++) {
			ListDetailItem ldi = (ListDetailItem)mDispFileList.get(i);
			
			if (ldi.isChecked()) {
				
				bCheck = true;
			}

		}
		
		if (bCheck == false) {

			MessageDialog.showAlertDialog(
                this,
                getText(R.string.common_alert_title_warning),
                getText(R.string.filelist_message_file_notselect_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {

                    }
                }
            );
			

		} else {
			
			MessageDialog.showConfirmYesDialog(
					this,
					getText(R.string.common_alert_title_question),
					getText(R.string.filelist_message_send_confirm_file_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							
							deleteFileThread();
							
						}
					}
					);
			
		}
		
	}

	/**
	 * The hardware Back key does the same as the Back button and also dismisses the progress
	 * dialog. Other keys return false without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

       	   if (mProgressDlg != null && mProgressDlg.isShowing()) {

		   	  mProgressDlg.dismiss();

           }

			WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			
			if (21 <= android.os.Build.VERSION.SDK_INT) {
				
				setMobileNetwork();
				
				
			} else {
			
			   finish();
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * Mirrors the buttons as menu items. Delete-all is added only for the Wi-Fi source.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_BACK, Menu.NONE, getString(R.string.common_btn_exit))
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(Menu.FIRST, MENU_DOWNLOAD, Menu.FIRST, getString(R.string.filelist_btn_download))
				.setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(Menu.FIRST + 1, MENU_DATESELECT, Menu.FIRST + 1, getString(R.string.filelist_btn_select_date))
				.setIcon(android.R.drawable.ic_menu_agenda);
		
		if (mConnectKbn == 1) {
			menu.add(Menu.FIRST + 2, MENU_CONNECT, Menu.FIRST + 2, getString(R.string.filelist_btn_usb))
				.setIcon(android.R.drawable.ic_menu_add);
		} else if (mConnectKbn == 2) {
			menu.add(Menu.FIRST + 2, MENU_CONNECT, Menu.FIRST + 2, getString(R.string.filelist_btn_wifi))
				.setIcon(android.R.drawable.ic_menu_add);	
			menu.add(Menu.FIRST + 3, MENU_DELETE, Menu.FIRST + 3, getString(R.string.filelist_btn_file_delete))
			.setIcon(android.R.drawable.ic_menu_agenda);
		}

		return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {

		super.onPrepareOptionsMenu(pMenu);


		// Enables items by their position rather than their id: 0 Back, 1 Download, 2 Date, 3
		// Connect. Position 4, delete-all, is left enabled.
		for (int i = 0; i < pMenu.size(); i++) {

			switch (i) {
				case 0:
					pMenu.getItem(i).setEnabled(findViewById(R.id.FileListNIPPOUBtnBack).isEnabled());
					break;
				case 1:
					pMenu.getItem(i).setEnabled(findViewById(R.id.FileListNIPPOUBtnDownLoad).isEnabled());
					break;
				case 2:
					pMenu.getItem(i).setEnabled(findViewById(R.id.FileListNIPPOUBtnSelectDate).isEnabled());
					break;
				case 3:
					pMenu.getItem(i).setEnabled(findViewById(R.id.FileListNIPPOUBtnConnect).isEnabled());
					break;

				default:

					break;
			}
		}

		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;

		switch (item.getItemId()) {
		case MENU_BACK:
			((Button) findViewById(R.id.FileListNIPPOUBtnBack)).performClick();
			ret = true;
			break;
		case MENU_DOWNLOAD:

			((Button) findViewById(R.id.FileListNIPPOUBtnDownLoad)).performClick();
			ret = true;
			break;
		case MENU_DATESELECT:
			
			((Button) findViewById(R.id.FileListNIPPOUBtnSelectDate)).performClick();
			ret = true;
			break;
		case MENU_CONNECT:
			
			((Button) findViewById(R.id.FileListNIPPOUBtnConnect)).performClick();
			ret = true;
			break;
		// Deletes everything under "/" on the card after a Yes/No confirmation. The result is
		// reported through the same delete codes, and the thread handle reuses mReadDetailThread.
		case MENU_DELETE:
			
			//確認ダイアログ
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // ダイアログの設定
		    builder.setMessage(R.string.filelist_message_confirm_delete_flashair)
		        // Noボタンの設定
		        .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                Toast toast = Toast.makeText(FileListNIPPOUActivity.this, R.string.filelist_message_cancel, Toast.LENGTH_SHORT);
		                toast.show();
		            }
		        })
		        // Yesボタンの設定
		        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                // ファイル一括削除処理
		            	mProgressDlg = ProgressDialog.show(FileListNIPPOUActivity.this, "", getText(R.string.message_deleting), true, false);
	                    mProgressDlg.setCancelable(false);
	                    mReadDetailThread = new Thread(new Runnable() {
	                        @Override
	                        public void run() {
	                            Boolean result = FlashAirUtils.deleteAllFiles("/");
	                            if (result) {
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

            ret = true;
            break;
            
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;

    }
  		

	//アラートダイアログを表示
	private void showErrorDialog() {

		String errMsg = "";

		if (mDeleteMode) {
			if (mConnectKbn == 1) {
				errMsg = getText(R.string.message_usb_delete_error).toString();
			} else if (mConnectKbn == 2) {
				errMsg = getText(R.string.message_flashair_delete_error).toString();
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
			case BACKUP_UPLOAD_NG:
				errMsg = mStrMsg;
				break;
			default:
				break;
			}
		}

		MessageDialog.showAlertDialog(
				this,
				getText(R.string.common_alert_title_error),
				errMsg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {

						finish();
					}
				}
		);

	}

	/**
	 * Dialog rows, backed directly by mDialogList. Ticking a row's checkbox flips that item; the
	 * row position is carried in the view tag.
	 */
	private class DialogListViewAdapter extends ArrayAdapter<DialogListDetailItem>
    {
        public DialogListViewAdapter(Context pContext)
        {
            super(pContext, R.layout.dialog_list_dtl, R.id.DialogListDtlDateTime, mDialogList);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is kept as it is, and every field is set again below, so no state
            // carries over from a previous row.
            if (convertView == null)
            {
                convertView = super.getView(position, convertView, parent);
            }

            DialogListDetailItem dataFlashAir = (DialogListDetailItem) mDialogList.get(position);

            String tag = dataFlashAir.TAGSTRING();
            convertView.setTag(tag);

            CheckedTextView ckOutput = (CheckedTextView) convertView.findViewById(R.id.DialogListDtlCheck);
            TextView tvDate = (TextView) convertView.findViewById(R.id.DialogListDtlDateTime);

            ckOutput.setVisibility(View.VISIBLE);
            ckOutput.setEnabled(true);
            ckOutput.setChecked(dataFlashAir.isChecked());
            
            ckOutput.setTag(position);
            ckOutput.setOnClickListener(new View.OnClickListener()
            {
	            @Override
	            public void onClick(View v)
	            {

                    // The position comes from the tag set in getView, not from the listener's
                    // creation, so it stays correct after the view is recycled.
                    int position = Integer.parseInt(v.getTag().toString());

	            	DialogListDetailItem ldi = null;
	                CheckedTextView chk = (CheckedTextView) v;

	            	ldi = (DialogListDetailItem) mDialogList.get(position);

	                ldi.setChecked(!ldi.isChecked());
	                chk.setChecked(ldi.isChecked());


	            }
            });
            
            tvDate.setText(dataFlashAir.DATE());
           
            return convertView;
        }


    }
	
	
	/**
	 * Main list rows. The checkbox only shows the state; the list's item-click listener is what
	 * changes it.
	 */
	private class ListViewAdapter extends ArrayAdapter<ListDetailItem>
    {
        public ListViewAdapter(Context pContext)
        {
            super(pContext, R.layout.file_list_nippou_dtl, R.id.FileListNIPPOUDtlFileNo, mDispFileList);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = super.getView(position, convertView, parent);
            }

            ListDetailItem dataFlashAir = (ListDetailItem) mDispFileList.get(position);

            String tag = dataFlashAir.TAGSTRING();
            convertView.setTag(tag);

            CheckedTextView ckOutput = (CheckedTextView) convertView.findViewById(R.id.FileListNIPPOUDtlCheck);
            TextView tvFileNo = (TextView) convertView.findViewById(R.id.FileListNIPPOUDtlFileNo);
            TextView tvDate = (TextView) convertView.findViewById(R.id.FileListNIPPOUDtlUpdateDate);

            ckOutput.setVisibility(View.VISIBLE);
            ckOutput.setEnabled(true);
            ckOutput.setChecked(dataFlashAir.isChecked());
            
            ckOutput.setTag(position);
            
            tvFileNo.setText(dataFlashAir.FILE_NO());
            tvDate.setText(dataFlashAir.DATE());
           
            return convertView;
        }


    }

	/**
	 * Fetches the card's root listing on a thread behind a progress dialog. kbn chooses what
	 * happens if the fetch returns null: 0 enables Wi-Fi and opens Wi-Fi selection, 1 shows an
	 * empty list, and 2 only dismisses.
	 */
	private void getFileList(final int kbn) {

		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));

		// キャンセル不可とする
		mProgressDlg.setCancelable(false);

		// プログレスダイアログの表示指定
		mProgressDlg.setIndeterminate(true);

		// プログレスダイアログのボタンを追加
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.dialog_btn_cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{

								mCancelFlg = true;

							}
						});

		// プログレスダイアログの表示
		mProgressDlg.show();

		mCancelFlg = false;

		// キャンセルボタン
		Button dlgBtn;
		// The listener is set on the button after show() because the dialog creates its button
		// only when it is shown.
		dlgBtn = mProgressDlg.getButton(ProgressDialog.BUTTON_NEGATIVE);
		dlgBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{

				mCancelFlg = true;

			}
		});

		// ファイル一覧取得用スレッド
		mListGetThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{

				try
				{
					
					long start = System.currentTimeMillis();
					// Waits at most 10000 ms for MyCallback to bind the process to Wi-Fi. Below
					// API 21 mFlag is never set, so there is no wait.
					while (mFlag) {
						long end = System.currentTimeMillis();
						if (end - start > 10000) {
							mFlag = false;
						}
					}
					

			        File workDir = new File(mPHOTOPLUS_WORK_PATH);
			        if (!workDir.exists()) {
			        	workDir.mkdir();
			        }

					File downloadDir = new File(mPHOTOPLUS_DOWNLOAD_PATH);
					if (!downloadDir.exists()) {
						downloadDir.mkdir();
					}
					
					//データ一覧取得
					mFlashAirFileList = FlashAirUtils.getDirList("/");




				}
				finally
				{
					// A non-null listing is sorted newest-first by date and then shown.
					if (mFlashAirFileList != null){
					    Collections.sort(mFlashAirFileList, new NameComparatorInfo());
					    mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
					} else {
						if (kbn == 0) {
							
	    		  		    WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
	    		  		    if (!wifi.isWifiEnabled()) {
    		  		    	wifi.setWifiEnabled(true);

    		  		    	try {
										Thread.sleep(3000);
   	  		    	    } catch (InterruptedException e) {


   	  		    	     }
						    }
	    		  	     
	    		  	       mProgressDlg.dismiss();
	    		  		   wifiConnectDisp(1);
						  
						} else if (kbn == 1){
							
							mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					    	mDispFileList = new ArrayList<ListDetailItem>();

							runOnUiThread(new Runnable()
					        {
								@Override
								public void run()
								{
                                    mProgressDlg.dismiss();
                                    dispFileList();
								}
							});
							
							
							
						} else if (kbn == 2){

	    		  	        mProgressDlg.dismiss();
						}
					}
					
				}
			}
		});

		mListGetThread.start();

	}
	
	/**
	 * Rebuilds the rows from mFlashAirFileList. Entries with a null FILE_NO are dropped, every row
	 * starts unchecked, and rows are sorted by DATE in descending order. A null list gives an
	 * empty view. A new adapter is set each time, so the view reads the new list.
	 */
	private void dispFileList(){

		mDispFileList = new ArrayList<ListDetailItem>();
		
		if (mFlashAirFileList != null){

			//ファイル一覧を保持
			for (int i = 0; i < mFlashAirFileList.size(); i++)
			{
				
				ListDetailItem dataDetailItem = new  ListDetailItem(mFlashAirFileList.get(i));
				
				if (dataDetailItem.FILE_NO() != null) {
					dataDetailItem.setChecked(false);
					mDispFileList.add(dataDetailItem);
				}

			}

			Collections.sort(mDispFileList, new NameComparatorDisp());
		    
		}

		mListView.setAdapter(new ListViewAdapter(this));
		((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
		
		
	}
	
	/**
	 * Download, convert and upload worker. It extracts the checked folder into file/ and parses
	 * its .dat files into pile records with GPS data. It then writes the two XML files, switches
	 * to mobile data, zips and copies the results, and sends either a backup or an upload. The
	 * outcome is posted as DOWNLOAD_FINISH, DOWNLOAD_ERROR or DOWNLOAD_FILE_NOTFOUND.
	 */
	@SuppressLint("NewApi")
	private void downLoadFileListThread() {

		mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_downloading), true, false);
		mProgressDlg.setCancelable(false);
		mSekoDateTime = System.currentTimeMillis();

		// ファイルダウンロード処理までを行うスレッド
		mListGetThread = new Thread(new Runnable()
		{

			boolean bResult;

			@Override
			public void run()
			{

				mNoDataFlg = false;
				bResult = true;
				String dir = "";

				mUploadStatus = UploadStatus.DOWNLOADING;

				try
				{


					//ファイルをダウンロードし、ワークフォルダに保持
					for (int i = 0; i < mDispFileList.size(); i++)
					{

						ListDetailItem  ldi = (ListDetailItem) mDispFileList.get(i);
						if (ldi.isChecked()) {

							// For USB, the document-tree branch is used when mPickedDir is set;
							// otherwise the legacy path is used if one was picked. If neither is
							// set, nothing is copied.
							if (mConnectKbn == 1){
								if (mPickedDir != null) {
									downLoadFileUsbDocument(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
								} else {
									if (!mDirPath.equals("")) {
								    	    downLoadFileUsb(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
									}
								}
								
								
							} else if (mConnectKbn == 2) {
								
								downLoadFileFlashAir(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
								
								
							}

							// downLoadFile allowed exactly one checked row, so dir names that
							// single folder inside file/.
							dir = ldi.FILE_NO();

					    }

					}
					
					File log = new File(mPHOTOPLUS_WORK_FILE_PATH + dir);
					// An empty folder skips all conversion and sets mNoDataFlg, which the finally
					// block reports as "not found".
					if (log.listFiles().length > 0) {
						
						mUploadStatus = UploadStatus.ANALYSIS;
						mStrMsg = getText(R.string.message_analysis).toString();
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
						mPileDataList = new ArrayList<PileData>();

						File[] files = log.listFiles();
						for (File src : files){

							// Only names ending in .dat, in any letter case, are parsed. Each
							// record gets the GPS fix for mSekoDateTime, or empty strings and 0
							// satellites when no fix is available.
							if (src.getName().toLowerCase(Locale.JAPANESE).endsWith(".dat")){

                                PileData data = FlashAirUtils.getPileDataNIPPOU(mPHOTOPLUS_WORK_FILE_PATH + dir + "/" + src.getName());
                                if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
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
								
								mPileDataList.add(data);

							}
						}

                        // A 17-digit timestamp, yyyyMMddHHmmssSSS, names the zip, the archive
                        // subfolder and the uploaded file.
                        Date date = new Date();
                        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

                        String fileNm = dataFormat.format(date);

                        String kouban;
                        if (mPHOTO_PROJECTNO.equals("")) {
                        	kouban = fileNm;
                        } else {
                        	kouban = mPHOTO_PROJECTNO;
                        }

						//杭データXML作成
		       		    savePileListXML();
		        		//結果データXML作成
		       		    saveResDataXML(kouban, fileNm + ".zip", false);
		       		    
		       		    mUploadStatus = UploadStatus.UPLOAD_PREP;
		       		    
						mStrMsg = getText(R.string.message_upload_prep).toString();
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

						// Leaves the card's network: the process binding is dropped and Wi-Fi is
						// turned off. The loop then waits at most 10000 ms for mobile data to
						// connect, or stops at once if the device has no mobile network.
						resetDefaultNetwork();
						
						WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
						wifi.setWifiEnabled(false);

						ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

						long start = System.currentTimeMillis();
						while(true) {
							mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
							if (mobile == null || mobile.isConnected()) {
								break;

							} else {

								long end = System.currentTimeMillis();
								if (end - start > 10000) {
									break;
								}
							}
						}

						    // Zips the extraction folder into "<work root><stamp>.zip".
						    ZipUtil.ZipFolder2(mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_WORK_PATH + fileNm + ".zip");

						File file = new File(mDataSystem.getSendWorkPath());
		                if (!file.exists()) {
		                    file.mkdir();
		                }
		                
		                String strSendFile = mDataSystem.getSendWorkPath() + fileNm + ".zip";
		                
		           	    // A random folder under the send work path collects the zip and both XML
		           	    // files. It is then zipped again into strSendFile, which is the file that
		           	    // gets sent.
		           	    UUID uniqueid = UUID.randomUUID();
		           	    String strWorkPath = mDataSystem.getSendWorkPath() + uniqueid.toString();
		                File workDir = new File(strWorkPath);
		                if (!workDir.exists()) {
		                    workDir.mkdir();
		                }

		                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip", strWorkPath + "/" + fileNm + ".zip");
		                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml", strWorkPath + "/pilelist.xml");
		                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", strWorkPath + "/resdata.xml");

						
		                // Archive copies go to "<data path><stamp>/".
		                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip", mPHOTOPLUS_DATA_PATH + fileNm+ "/" + fileNm + ".zip");
		                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/pilelist.xml");
		                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");

						    ZipUtil.ZipFolder2(strWorkPath, strSendFile);
						
						
						
						//ログ集計バックアップ送信
                        if(mDataSystem.getBackupSendFllg()) {

                                // Backup mode. The reply is parsed as JSON, and only resultCd "00"
                                // counts as success. Any other code stores the server message in
                                // mStrMsg and marks the run as failed.
                                DataBackupSend dataBackupSend = new DataBackupSend();

                                JSONObject json = new JSONObject(
                                        dataBackupSend.sendBackupSetting(uniqueid,
                                        		strSendFile,
                                        		mDataSystem,
                                        		mPhoto_unique_id,
                                        		mPhoto_userid,
                                        		mPHOTO_PROJECTNO));

                                if (json.getString("resultCd").equals("00")) {

                                	
                                	bResult = true;
                                	mUploadStatus = UploadStatus.BACKUP_UPLOAD_OK;

                                    } else {

                                    	bResult = false;
                                    	mUploadStatus = UploadStatus.BACKUP_UPLOAD_NG;
                                    	mStrMsg = json.getString("message");
                                    	
                                }
                        
                        } else {

                            mStrMsg = getText(R.string.message_uploading).toString();
                            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
                            mUploadStatus = UploadStatus.UPLOADING;

                            // The MD5 of the send archive goes with the upload as the "hash"
                            // parameter.
                            String hashValue = ComputeHash.ComputeFileHashMD5(strSendFile);

                        	//アップロード
                            HashMap<String, String> paraMapFile = new HashMap<String, String>();
                            paraMapFile.put("mode",        "usdata");
                            paraMapFile.put("hash",        hashValue);
                            paraMapFile.put("dkey",        "0");
                            paraMapFile.put("upfilenm",    fileNm + ".zip");

                            mInternetAccess = new InternetAccess(mDataSystem, true);
                            // The upload counts as accepted only when uploadFile returns "0". A
                            // rejection changes mUploadStatus but leaves bResult true, so the
                            // handler shows the error text through DOWNLOAD_FINISH.
                            if (!"0".equals(mInternetAccess.uploadFile(strSendFile, paraMapFile, true))) {

                            	mUploadStatus = UploadStatus.UPLOAD_NG;
                            } else {
                            	mUploadStatus = UploadStatus.UPLOAD_OK;
                            }

                            //Result保存
                            if (mUploadStatus == UploadStatus.UPLOAD_OK) {
            		       		    // The archived resdata.xml is rewritten with SendStatus 1. The
            		       		    // copy inside the already-sent zip still holds 0.
            		       		    saveResDataXML(kouban, fileNm + ".zip", true);

            		                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");

                            }

                            
                        }

						
					} else {
						
						mNoDataFlg = true;
						
					}
						

				}
				catch(final Exception e)
				{

					// Any failure, including an IOException thrown after setting mNoDataFlg, lands
					// here. bResult is cleared, but the no-data flag still takes priority in the
					// finally block.
					e.printStackTrace();
					bResult = false;

				}
				finally
				{

		  		  // Exactly one outcome code is posted, in this priority order: no data, then
		  		  // success, then error.
		  		  if (mNoDataFlg) {
			          mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND);

			      } else if (bResult) {
				  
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
	 * Creates "<workPath><FileNo>" and lists the card folder "/<FileNo>". If no entry ends in
	 * .dat, it sets mNoDataFlg and throws. Otherwise it downloads every listed entry, not only
	 * .dat files, and throws if any local file is missing afterwards.
	 */
	private void downLoadFileFlashAir(FlashAirFileInfo fileInfo, String workPath) throws IOException{

		boolean bFoundFlg = false;

		List<String> fileList =  new ArrayList<String>();

		File filepath = new File(workPath + fileInfo.mFileNo);
		if (!filepath.exists()) {
			filepath.mkdir();
		}

        fileList = FlashAirUtils.getNIPPOUFileList("/" + fileInfo.mFileNo);

        
        for (String str : fileList){
        	if (str.toLowerCase(Locale.JAPANESE).endsWith(".dat")){
        		bFoundFlg = true;
        	}
        }
        
        if (!bFoundFlg) {

        	mNoDataFlg = true;
	        throw new IOException();

        }
        
        for (String str : fileList){

        	FlashAirUtils.downLoadFile("/" + fileInfo.mFileNo, str, workPath + fileInfo.mFileNo + "/" + str);

        	File downloadedFile = new File(workPath + fileInfo.mFileNo + "/" + str);
            if (!downloadedFile.exists()) {
            	throw new IOException();
            }
        }

	}
	
	/**
	 * Copies the .dat files of a document-tree folder into a local folder with the same name. Any
	 * failure becomes a bare IOException, and mNoDataFlg is not set.
	 */
	private void downLoadFileUsbDocument(FlashAirFileInfo fileInfo, String workPath) throws IOException {
		
		try
		{

			File filepath = new File(workPath + fileInfo.mLogFile.getName());
			if (!filepath.exists()) {
				filepath.mkdir();
			}

            File destFile = new File(workPath + fileInfo.mLogFile.getName());
			copyDirectory(fileInfo.mLogFile, destFile);


		}
		catch(Exception e)
		{

			throw new IOException();

		}
		
	}
	
	/**
	 * Copies the .dat files of "<mDirPath>/<FileNo>" into "<workPath><FileNo>". copyDirectory for
	 * File sources prints its own errors and does not rethrow them, so a missing source leaves an
	 * empty folder, which the caller reports as no data.
	 */
	private void downLoadFileUsb(FlashAirFileInfo fileInfo, String workPath) throws IOException {
		
		File filepath;

		try
		{

			filepath = new File(workPath + fileInfo.mFileNo);
			if (!filepath.exists()) {
				filepath.mkdir();
			}
			
            File sfile = new File(mDirPath + "/" + fileInfo.mFileNo);
            File destfile = new File(workPath + fileInfo.mFileNo);
			copyDirectory(sfile, destfile);



		}
		catch(Exception e)
		{

			throw new IOException();

		}
		
		
	}
	
	/**
	 * Writes pilelist.xml to the work root. It holds one PileData element per parsed record, with
	 * ten children in a fixed order. Any failure is rethrown as a bare Exception without its
	 * cause.
	 */
	private void savePileListXML() throws Exception {

		//XML作成
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

	    try {
	        DocumentBuilder builder = dbFactory.newDocumentBuilder();
	        Document document = builder.newDocument();

	        Element root = document.createElement("PileDataList");

	        for (PileData data : mPileDataList)
	        {

	            Element pileDate = document.createElement("PileData");
	            	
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

	            pileDate.appendChild(pileNo);
	            pileDate.appendChild(depth);
	            pileDate.appendChild(pressure);
	            pileDate.appendChild(rotationCount);
	            pileDate.appendChild(totalFlow);
	            pileDate.appendChild(torque);
	            pileDate.appendChild(sekoDate);
	            pileDate.appendChild(latitude);
	            pileDate.appendChild(longitude);
	            pileDate.appendChild(datetime);
	            root.appendChild(pileDate);
	            
	        }


	        document.appendChild(root);

	        //XMLファイル書き込み
	        TransformerFactory tfFactory = TransformerFactory.newInstance();
	        Transformer transformer = tfFactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT,"yes");
	        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	        // Indent width property understood by Xalan-style transformers. It sets a 2-space
	        // indent when INDENT is on.
	        transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount","2");
	        transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "pilelist.xml")));

	    }
	    catch(Exception e)
	    {
			throw new Exception();
	    }

	}
	
	/**
	 * Writes resdata.xml to the work root. It holds the earliest pile date, the write time, the
	 * record count, the identifiers passed in, the project fields and the current GPS fix.
	 * mPileDataList must hold at least one record, because get(0) supplies Kouhou, and every
	 * SekoDate must match "yyyy/MM/dd HH:mm" or parsing throws.
	 */
	private void saveResDataXML(String pKouban, String pFileNm, boolean pResult) throws Exception {

		//XML作成
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

	    try {

	    	// Far-future seed for the minimum search, so that the first real pile date always
	    	// replaces it.
	    	String date = "2999/01/01 00:00";

	        DocumentBuilder builder = dbFactory.newDocumentBuilder();
	        Document document = builder.newDocument();

	        Element root = document.createElement("ResData");
	    	
	        Element machineType = document.createElement("MachineType");
	        Text txtMachineType = document.createTextNode("01");
	        machineType.appendChild(txtMachineType);

	        Element makerId = document.createElement("MakerId");
	        Text txtMakerId = document.createTextNode("NP");
	        makerId.appendChild(txtMakerId);

    		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	        Element sekoDate = document.createElement("SekoDate");
	        
	        for (PileData pileDate : mPileDataList) {

	        	// Keeps the earliest date. For example, piles at 10:00 and 09:30 on the same day
	        	// leave "09:30".
	        	if (format.parse(date).after(format.parse(pileDate.getmSekoDate()))) {

	        		date = pileDate.getmSekoDate();

	        	}
	        }
	    	
	        Text txtSekoDate = document.createTextNode(date);
	        sekoDate.appendChild(txtSekoDate);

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
	        
	        // SendStatus is "1" only for the rewrite made after an accepted upload.
	        if (pResult) {
	        	result = "1";
	        } else {
	        	result = "0";
	        }
	        
	        Element sendStatus = document.createElement("SendStatus");
	        Text txtSendStatus= document.createTextNode(result);
	        sendStatus.appendChild(txtSendStatus);

	        Element kouhou = document.createElement("Kouhou");
	        Text txtKouhou= document.createTextNode(mPileDataList.get(0).getmKouhou());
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
	        
	        Element latitude = document.createElement("Latitude");
	        Element longitude = document.createElement("Longitude");
            Element satellitecnt = document.createElement("Satellitecnt");
            Element datetime = document.createElement("Datetime");
            
            if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {

            	// Appending the same Text node again moves it in the DOM. Only Datetime ends up
            	// holding it, while Latitude and Longitude serialize as empty elements, which
            	// gives the same output as an empty text.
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

	        //XMLファイル書き込み
	        TransformerFactory tfFactory = TransformerFactory.newInstance();
	        Transformer transformer = tfFactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT,"yes");
	        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	        transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount","2");
	        transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "resdata.xml")));

	    }
	    catch(Exception e)
	    {
			throw new Exception();
	    }

	}
	
	/**
	 * Delete worker. It removes each checked folder from its source and then switches back to
	 * mobile data exactly as the download does. It succeeds only if every removal succeeds; any
	 * throw skips the remaining rows.
	 */
	private void deleteFileThread() {

		mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_deleting), true, false);
		mProgressDlg.setCancelable(false);


		// ファイル削除を行うスレッド
		mDeleteThread = new Thread(new Runnable()
		{

			boolean bResult;

			@Override
			public void run()
			{
				
				mNoDataFlg = false;
				bResult = false;
				
				try
				{
					
				        
		           	//ログ削除
				    for (int i = 0; i < mDispFileList.size(); i++)
				    {
						
						ListDetailItem ldi = (ListDetailItem) mDispFileList.get(i);
						if (ldi.isChecked()) {

							if (mConnectKbn == 1){
								if (mPickedDir != null) {
								    deleteFileUsbDocument(ldi.getFlashAirFileInfo());
								} else {
								        deleteFileUsb(ldi.getFlashAirFileInfo());
							    }
								
								
							} else if (mConnectKbn == 2) {
								
								deleteFileFlashAir(ldi.getFlashAirFileInfo());
								
								
							}

					    }
							
					}
				        
		         		
		     		resetDefaultNetwork();
		    			
	    		    WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
	    		    wifi.setWifiEnabled(false);
	
		    		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		    		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
					long start = System.currentTimeMillis();
					while(true) {
						mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if (mobile == null || mobile.isConnected()) {
							break;
		   			
						} else {
			   	  	    
							long end = System.currentTimeMillis();
							if (end - start > 10000) {
								break;
							}
						}
					}
		           	
				    // Reached only if no helper threw. Without it the finally block posts
				    // DELETE_ERROR.
				    bResult = true;
		           
				}
				catch(final Exception e)
				{

					e.printStackTrace();

				}
				finally
				{

				  if (mNoDataFlg) {
					  // Reuses the download "not found" code, because no delete-specific code
					  // exists in the handler.
					  mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND);

				  } else if (bResult){
				  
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
	 * Deletes every file of the card folder, then the folder entry under the root. A folder
	 * without a .dat entry sets mNoDataFlg and nothing is removed. Any refused deletion throws,
	 * which leaves the folder partly emptied.
	 */
	private void deleteFileFlashAir(FlashAirFileInfo pfileInfo) throws IOException{
		
		boolean bFoundFlg = false;

		List<String> fileList =  new ArrayList<String>();

        fileList = FlashAirUtils.getNIPPOUFileList(pfileInfo.mFileNo);

        
        for (String str : fileList){
        	if (str.toLowerCase(Locale.JAPANESE).endsWith(".dat")){
        		bFoundFlg = true;
        	}
        }
        
        if (!bFoundFlg) {

        	mNoDataFlg = true;
	        throw new IOException();

         }
        
        for (String str : fileList){
        	
        	if (!FlashAirUtils.deleteFile(pfileInfo.mFileNo, str)) {
        		throw new IOException();
        	}
        }
        
        
        if (!FlashAirUtils.deleteFile("", pfileInfo.mFileNo)) {
      		throw new IOException();
      	}

		
		
	}
	
	/**
	 * Removes a whole document-tree folder, but only if it holds at least one .dat file. The
	 * no-data IOException is rethrown as a new IOException, and mNoDataFlg stays set.
	 */
	private void deleteFileUsbDocument(FlashAirFileInfo pfileInfo) throws IOException {
		
		boolean bFoundFlg = false;
		
		try
		{
			
	        DocumentFile[] file = pfileInfo.mLogFile.listFiles();
	        for(DocumentFile child : file) {
                  if (child.isFile() && child.getName().toLowerCase(Locale.JAPANESE).endsWith(".dat")){
        		      bFoundFlg = true;
        	      }
	        }
	        
	        if (!bFoundFlg) {

	        	mNoDataFlg = true;
		        throw new IOException();

	        }
	        
			pfileInfo.mLogFile.delete();

		}
		catch(Exception e)
		{

			throw new IOException();

		}
		
	}
	
	/**
	 * Same check for the legacy path: "<mDirPath>/<FileNo>" must hold a .dat file before
	 * FileAccess deletes it.
	 */
	private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException {
		
		boolean bFoundFlg = false;
		
		try
		{

	        File[] file = new File(mDirPath + "/" + pfileInfo.mFileNo).listFiles();
	        for(java.io.File child : file) {
                  if (child.isFile() && child.getName().toLowerCase(Locale.JAPANESE).endsWith(".dat")){
        		      bFoundFlg = true;
        	      }
	        }
	        
	        if (!bFoundFlg) {

	        	mNoDataFlg = true;
		        throw new IOException();

	        }
			
	        File filepath = new File(mDirPath + "/" + pfileInfo.mFileNo);
			if (filepath.exists()) {
				FileAccess.deleteFile(filepath);
			}

		}
		catch(Exception e)
		{

			throw new IOException();

		}
		
	}
	
	/**フォルダ選択ダイアログを表示
	 * 
	 */
	public void FolderDlgDisp(){

        // Up to API 20 a file-based dialog opens at the external storage root and reports to
        // onClickFolderSelect. From API 21 the system document-tree picker is used and its result
        // goes to onActivityResult.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {

		    if (mProgressDlg != null && mProgressDlg.isShowing()) {

	            mProgressDlg.dismiss();
            }

		    FolderSelectDialog dialog = new FolderSelectDialog(this);
		    dialog.setOnFolderSelectDialogListener(this);

		    String strPath = Environment.getExternalStorageDirectory().getPath();

		    dialog.show(strPath);

	    } else if (Build.VERSION.SDK_INT >= 21) {
	
	        final Intent intentUsb = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		    startActivityForResult(intentUsb, OPEN_DOCUMENT_TREE_REQUEST);
	    }
		
		
	}
		/**フォルダ選択ダイアログからの戻り
	 * @param file 選択されたフォルダ（キャンセル時はnull）
	 */
	@Override
	public void onClickFolderSelect(File file){
		
        // Both lists are cleared first, so a cancel or an empty folder shows an empty list.
        mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
    	mDispFileList = new ArrayList<ListDetailItem>();
    	
    	if (file != null){

    		// mDirPath is set only when the chosen folder has subfolders, so the legacy download
    		// and delete branches stay off otherwise.
    		mDirPath = "";

    	    File selectDir = new File(file.getAbsolutePath());
    	    if (selectDir.exists()) {
    	    	
    	    	mDirFileList = new ArrayList<DocumentList>();
    	    	for (File dir : selectDir.listFiles()) {
   				    if (dir.isDirectory()) {
   				        DocumentList dList = new DocumentList(dir);
   				        mDirFileList.add(dList);
   				    }
   				}
    	    	
    	    	if (mDirFileList.size() > 0 ) {
    	    		
    	    		findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(true);
                    findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(true);
                    
                    mDirPath = file.getAbsolutePath();
                    // Sorted by folder name in descending order before the dates are read.
                    Collections.sort(mDirFileList, new FileComparator());
                    
    	    		readDetailFileUsb();
    	    	} else {
    	    		findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(false);
                    findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(false);
                    
                    Toast.makeText(this, (String)getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
			   	    dispFileList();
    	    	}
    	    	
    	    } else {

                findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(false);
                findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(false);

                Toast.makeText(this, (String)getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
			   	dispFileList();
    		}

		    
		    
	    } else {
	    	
	    	findViewById(R.id.FileListNIPPOUBtnDownLoad).setEnabled(false);
	        findViewById(R.id.FileListNIPPOUBtnSelectDate).setEnabled(false);
		    
		    Toast.makeText(this, (String)getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
		   	dispFileList();
	    	
	    }


		
	}
	
	/**
	 * Turns each unread subfolder of the current source into a FlashAirFileInfo carrying its name
	 * and last-modified time. It shows "n/total" progress and stops early on Cancel. The list is
	 * then sorted by date, and READDETAIL_FINISH is posted even after an exception.
	 */
	private void readDetailFileUsb() {

		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));

		// キャンセル不可とする
		mProgressDlg.setCancelable(false);

		// プログレスダイアログの表示指定
		mProgressDlg.setIndeterminate(true);

		// プログレスダイアログのボタンを追加
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.dialog_btn_cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{

								mCancelFlg = true;

							}
						});

		// プログレスダイアログの表示
		mProgressDlg.show();

		mCancelFlg = false;

		if (mFlashAirFileList == null) {
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		}

		//データ取得
		mReadDetailThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

				int i = 0;
				try
				{

		            if (mPickedDir != null) {

				       for (DocumentList item : mDocumentList) {
								
						  mStrMsg = getString(R.string.message_downloading);
						  // The counter is shown before it is incremented, so three folders show
						  // 1/3, 2/3 and 3/3.
						  mStrMsg = mStrMsg + String.valueOf(i + 1) + "/" + String.valueOf(mDocumentList.size());
					      mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					      if (!mCancelFlg) {

								i++;

								// The read flag stops a wrapper from being added twice if the same
								// list is read again.
								if (!item.getReadKbn()) {

									FlashAirFileInfo info = new FlashAirFileInfo();
									info.setFileNo(item.getDIRFile().getName());
									
									Date date = new Date(item.getDIRFile().lastModified());
									// substring(2) drops the century, so "yyyy/MM/dd HH:mm"
									// becomes "yy/MM/dd HH:mm". The date dialog splits that value
									// at the space, and the comparators sort it as plain text.
									info.setDate(format.format(date).substring(2));
									// Only the document branch keeps the DocumentFile, which
									// download and delete need. The legacy branch rebuilds paths
									// from mDirPath instead.
									info.setLogFile(item.getDIRFile());

									item.setReadKbn(true);
									mFlashAirFileList.add(info);

								}
						      } else {
							     break;
						      }
					   }
		            } else {
		            	
		            	if (!mDirPath.equals("")) {
		                    for (DocumentList item : mDirFileList) {
							
		                        mStrMsg = getString(R.string.message_downloading);
		                     	mStrMsg = mStrMsg + String.valueOf(i + 1) + "/" + String.valueOf(mDirFileList.size());
							    mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							    if (!mCancelFlg) {

								    i++;

								    if (!item.getReadKbn()) {

									    FlashAirFileInfo info = new FlashAirFileInfo();
									    info.setFileNo(item.getFile().getName());
									
									    Date date = new Date(item.getFile().lastModified());
									    info.setDate(format.format(date).substring(2));

									    item.setReadKbn(true);
									    mFlashAirFileList.add(info);

								    }
						        } else {
							       break;
						        }
					        }
		            	}
		            }
		            

				    Collections.sort(mFlashAirFileList, new NameComparatorInfo());
				}
				catch(Exception e)
				{
					e.printStackTrace();

				}
				finally
				{

		          mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);

				}


			}
		});

		mReadDetailThread.start();
		
		
	}
	
	/**
	 * Streams a content URI into a local file through a 1024-byte buffer until read returns -1.
	 * Any failure is printed and rethrown as a RuntimeException, and both streams are closed in
	 * finally.
	 */
	private void copyFile(Uri pUri, File pFile){
		
		InputStream is = null;
		OutputStream os = null;

		try {

			is = this.getContentResolver().openInputStream(pUri);
	
	    	os = new FileOutputStream(pFile);
	    	
	        byte[] buffer = new byte[1024];
	        int length;
	
	        length = is.read(buffer);
	        while (length > 0) {
	        	os.write(buffer, 0, length);
	        	length = is.read(buffer);
	        }
	
	        os.flush();
	        os.close();
			
		} catch (Exception e) {
	        e.printStackTrace();
			throw new RuntimeException(e);
			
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
	 * The target folder must already exist, because only files are created inside it.
	 */
	private void copyDirectory(DocumentFile pSource, File pTargete) {
		
		try{
			
		    DocumentFile[] file = pSource.listFiles();

			for(int i=0;i<file.length;i++){
                
				// Only plain files ending in .dat, in any letter case, are copied. Subfolders and
				// other files are skipped. Exceptions are printed and thrown on to the caller.
				if (file[i].isFile() && file[i].getName().toLowerCase(Locale.JAPANESE).endsWith(".dat")){
				    
					File destFile = new File(pTargete.getAbsolutePath() + File.separator + file[i].getName());
				    
					copyFile(file[i].getUri(), destFile);
						
				}			

            }

		   
		}
		catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}


	}
	
	/**
	 * Copies the .dat files with FileAccess. Errors, including a null listing from a missing
	 * source, are printed and not rethrown, so the caller sees success with whatever was copied.
	 */
	private void copyDirectory(File pSource, File pTargete) {
		
		try{
			
		    File[] file = pSource.listFiles();

			for(int i=0;i<file.length;i++){
                
				if (file[i].isFile() && file[i].getName().toLowerCase(Locale.JAPANESE).endsWith(".dat")){
				    
				        
					FileAccess.copyFile(pSource.getAbsolutePath() + File.separator + file[i].getName(), pTargete.getAbsolutePath() + File.separator + file[i].getName());
						
				}			

            }

		   
		}
		catch(Exception e){
			e.printStackTrace();
		}


	}
	
	//ソート処理（FlashAirFileInfo型）
	class NameComparatorInfo implements Comparator<FlashAirFileInfo> {
		
		  /**
		   * Newest first by mDate. Because dates are "yy/MM/dd HH:mm" text, string order matches
		   * time order within one century.
		   */
		  public int compare(FlashAirFileInfo o1, FlashAirFileInfo o2) {

		    String str1 = o1.mDate;
		    String str2 = o2.mDate;

		    return str2.compareTo(str1);
		  }

		}
	
	/**
	 * Wraps a subfolder either as a DocumentFile for the tree picker or as a File for the legacy
	 * picker; the other field is null. The read flag marks entries already turned into list data.
	 */
	class DocumentList {
	  	  	  
		private DocumentFile mDIRFile;
		private File mFile;
	  	  
  	    private boolean mReadKbn;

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
  	    	
  	    	mDIRFile = pDocumentFile;
  	    }
  	    
  	    public DocumentFile getDIRFile() {

  	    	return mDIRFile;
  	    }

  	    
  	    public void setFile(File pFile) {
  	    	  
  	    	mFile = pFile;
  	    }
  	    
  	    public File getFile() {

  	    	return mFile;
  	    }

  	    public void setReadKbn(boolean pReadKbn) {

  	    	mReadKbn = pReadKbn;
  	    }

  	    public boolean getReadKbn() {

  	    	return mReadKbn;
  	    }
  }
	
	/**
	 * One list row: a FlashAirFileInfo plus its check state. The accessors read that info's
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

  	  public boolean ISDIRECTORY() {

  		  return mDataFlashAirFileInfo.isDirectory();

  	  }
  	  
  	public String TAGSTRING() {

   	  	 String tagStr;

 		  // Joins four fields without separators, and null fields appear as "null". It is used
 		  // only as the row view's tag.
 		  tagStr = mDataFlashAirFileInfo.mPileNo + mDataFlashAirFileInfo.mFileNo + mDataFlashAirFileInfo.mDepth + mDataFlashAirFileInfo.mDate;

 		  return tagStr;

 	  }
  }
	
	//ソート処理（ListDetailItem型）
	class NameComparatorDisp implements Comparator<ListDetailItem> {
		
		  /**
		   * Rows sorted by DATE in descending order, newest first for two-digit-year text.
		   */
		  public int compare(ListDetailItem o1, ListDetailItem o2) {

		    String str1 = o1.DATE();
		    String str2 = o2.DATE();

		    return str2.compareTo(str1);
		  }

		}
	
	/**
	 * One dialog row: a day string and whether it is ticked.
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
  	  

  	  public String DATE()
	  {
		  return date;
	  }

  	  
  	public String TAGSTRING() {

   	  	 String tagStr;

 		  tagStr = "" + date;

 		  return tagStr;

 	  }
  }
	
	/**
	 * Prompts about the Wi-Fi sleep policy when the launch countdown is 0 and the policy is
	 * DEFAULT or NEVER_WHILE_PLUGGED. A missing setting (-1) and the NEVER policy show nothing.
	 * When the count is not 0, it is decreased by 1 on each launch.
	 */
	private void checkSetting() {
        
		int wifiSleep = -1;
        
        try {
            
        	wifiSleep = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
        
        } catch (Settings.SettingNotFoundException e) {

            e.printStackTrace();
        }
        
        SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
        int stCount = vPreferences.getInt(PREFERENCES_KEY,0);
        
        if (stCount == 0) {
        	
        	switch (wifiSleep) {
                case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
                    MessageDialog.showConfirmAfterDialog(
                            FileListNIPPOUActivity.this,
                            (String) getString(R.string.message_setting_title),
                            (String) getString(R.string.message_setting),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                    	            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));

                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                    	
                                    SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
                    
                                    SharedPreferences.Editor vState = vPreferences.edit();
                                    // The third choice restarts the countdown at 10. Launches then
                                    // decrease it from 10 to 0, and the prompt returns on the 11th
                                    // launch.
                                    vState.putInt(PREFERENCES_KEY, START_COUNT);
                                    vState.commit();
                    
                                }
                            }
                    	
                    );
                    break;
                case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
                	MessageDialog.showConfirmAfterDialog(
                            FileListNIPPOUActivity.this,
                            (String) getString(R.string.message_setting_title),
                            (String) getString(R.string.message_setting),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                    		
                    	            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
                                    
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                    	
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                    	
                                    SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
                    
                                    SharedPreferences.Editor vState = vPreferences.edit();
                                    vState.putInt(PREFERENCES_KEY, START_COUNT);
                                    vState.commit();
                    
                                }
                            }
                    	
                    );
                    break;
                default:
                	break;
        	}
        } else {
    		
  		  SharedPreferences.Editor vState = vPreferences.edit();
  		  vState.putInt(PREFERENCES_KEY, stCount - 1);
  		  vState.commit();
      	
        }
        
        

	
  }
	
	/**
	 * Closes the screen and sets mFinishFlg so that MyCallback also finishes on its next network
	 * event.
	 */
	@SuppressLint("NewApi")
	public void setMobileNetwork() {


		finish();
		mFinishFlg = true;
	}
	
	/**
	 * On API 21 and above, clears any process-wide network binding and unregisters mCallback. If
	 * the callback was never registered, IllegalArgumentException is thrown and only printed.
	 * mCallback itself is kept for later reuse.
	 */
	@SuppressLint("NewApi")
	public void resetDefaultNetwork(){
		if (21 <= android.os.Build.VERSION.SDK_INT) {

	       if (ConnectivityManager.getProcessDefaultNetwork() != null) {
		       ConnectivityManager.setProcessDefaultNetwork(null);
	       }
		   
		   if (mCallback != null) {

			try {
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					connManager.unregisterNetworkCallback(mCallback);


			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			}
		   }
		}

	}
	
	/**
	 * Wi-Fi network callback. When a network becomes available, it binds the whole process to it
	 * so that card traffic goes over Wi-Fi, and clears mFlag to end the wait in getFileList.
	 */
	@SuppressLint("NewApi")
	class MyCallback extends ConnectivityManager.NetworkCallback
	{
	  @Override
	  public void onAvailable(Network network)
	   {
		  
	      super.onAvailable(network);
	      
	      boolean setNetwork = ConnectivityManager.setProcessDefaultNetwork(network);
	      if (setNetwork == true) {
	    	  
	          mFlag = false;
	    	  
	      }
	      
	      if (mFinishFlg) {
				finish();
	      }
	     

	   }
	  
	  @Override
	  public void onLost(Network network)
	   {
		  
		  super.onLost(network);
		  
		  if (mFinishFlg) {
				finish();
	      }

	   }
	}
	
	/**
	 * Left empty. This screen redraws only through dispFileList.
	 */
	@Override
	protected void dispDataRefresh() {
	}

	/**
	 * Descending name order for File-backed entries. It applies only to mDirFileList, because
	 * getFile is null for DocumentFile wrappers.
	 */
	class FileComparator implements Comparator<DocumentList> {
		
		public int compare(DocumentList o1, DocumentList o2) {
			
			String str1 = o1.getFile().getName();
			String str2 = o2.getFile().getName();
			
			return str2.compareTo(str1);
		}
		
	}
}
