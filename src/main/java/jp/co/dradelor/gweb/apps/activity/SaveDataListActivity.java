/*
 * Lists saved result sets found as subfolders of the data path passed in the launching intent,
 * reading each subfolder's resdata.xml into DataListItem rows that are sorted by take date and
 * shown in a single-choice ListView. initialize_begin stores the intent extras, and initialize_end
 * wires the buttons and calls readSaveData, which needs the data path already stored. readSaveData
 * posts to mSuperProgressbarHandler, which shows the list or toasts and closes when there is no
 * data. Sending a row runs upLoadThread, a background thread that copies the row's files into a
 * fresh work folder, zips them and sends them either as a backup through DataBackupSend or as an
 * upload through InternetAccess. It records its stage in mUploadStatus and reports back through
 * the same handler, which shows the result and reloads the list after a finished send.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
import jp.co.dradelor.gweb.common.flashair.FlashAirUtils;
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
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SaveDataListActivity extends GWebBaseActivity {

	/**
	 * Message.what codes posted to mSuperProgressbarHandler as empty messages; the handler's
	 * switch picks the action from them.
	 */
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;

	protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;

	protected final int HANDLER_MESSAGE_TYPE_NOTHING_SAVEDATA = 2;


	/**
	 * Upload outcome codes: the upload thread's finally block posts FINISH when bResult is still
	 * true and ERROR otherwise, including after a caught exception.
	 */
	protected final int HANDLER_MESSAGE_TYPE_UPLOAD_FINISH = 3;

	protected final int HANDLER_MESSAGE_TYPE_UPLOAD_ERROR = 4;

	/**
	 * Posted by the upload thread so the progress dialog text is replaced with mStrMsg on the main
	 * thread rather than the worker thread.
	 */
	protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE = 5;


	/**
	 * Work and data folder paths from the intent; readSaveData appends subfolder names straight
	 * onto the data path, so it is expected to end with a separator.
	 */
	private String mPHOTOPLUS_WORK_PATH = "";

	private String mPHOTOPLUS_DATA_PATH;
	
	/**
	 * unique_id and userid extras; both are forwarded to the backup send together with the project
	 * number.
	 */
	private String mPhoto_unique_id;


	private String mPHOTO_PROJECTNO = "";
	private String mPHOTO_PROJECTNM= "";
	private String mPHOTO_PROJECTADDRESS= "";

	private String mPhoto_userid;
	
	/**
	 * Rows parsed from the resdata.xml files; replaced by each readSaveData call and read by
	 * ListViewAdapter, so sorting it also sets the display order.
	 */
	private List<DataListItem> mDispFileList;
	
	private ListView mListView = null;
	
	/**
	 * Text passed from the upload thread to the handler: the progress text while uploading, and
	 * the server's message after a failed backup send.
	 */
	private String mStrMsg = "";

	/**
	 * Index of the chosen row; it starts at 0, so the first row counts as chosen before any tap,
	 * and both the send and pile-data buttons read it.
	 */
	private int mSelectedIdx;

	/**
	 * Options menu ids; onOptionsItemSelected turns each into a click on the matching button.
	 */
	private final int MENU_BACK = Menu.FIRST + 1;
	private final int MENU_PILEDATA = Menu.FIRST + 2;
	private final int MENU_SENDDATA = Menu.FIRST + 3;

    private InternetAccess mInternetAccess = null;
	
	private DataSystem mDataSystem = null;

	/**
	 * Progress dialog opened by upLoadThread; the upload result cases in the handler act only
	 * while it is still showing, so if Back has dismissed it, a late result posts no dialog.
	 */
	private ProgressDialog mProgressDlg;

	/**
	 * Stage reached by the upload thread; written on the worker thread and read on the main thread
	 * to choose the result or error text.
	 */
	private FlashAirUtils.UploadStatus mUploadStatus;

	
	
	/**
	 * Maker codes and machine type codes compared with the MakerId and MachineType values from
	 * resdata.xml to choose the display labels in ListViewAdapter.getView.
	 */
	public static final String C_MACHINETYPE_CAPITAL_MAKER = "CP";
	public static final String C_MACHINETYPE_CAPITAL_TYPE01 = "01";

	public static final String C_MACHINETYPE_NIPPOU_MAKER = "NP";
	public static final String C_MACHINETYPE_NIPPOU_TYPE01 = "01";
	public static final String C_MACHINETYPE_NIPPOU_TYPE02 = "02";
	public static final String C_MACHINETYPE_NIPPOU_TYPE04= "04";
	
	public static final String C_MACHINETYPE_NI_MAKER = "NS";
	public static final String C_MACHINETYPE_NI_TYPE01 = "01";
	public static final String C_MACHINETYPE_NI_TYPE02 = "02";

	public static final String C_MACHINETYPE_PADDLER_MAKER = "PD";
	public static final String C_MACHINETYPE_PADDLER_TYPE01 = "01";

	public static final String C_MACHINETYPE_TOUTO_MAKER = "TT";
	public static final String C_MACHINETYPE_TOUTO_TYPE01 = "01";

	public static final String C_MACHINETYPE_YBM_MAKER = "YB";
	public static final String C_MACHINETYPE_YBM_TYPE01 = "01";
	public static final String C_MACHINETYPE_YBM_TYPE02 = "02";
		

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.savedatalist);

		// Keeps the display on while this window is up; onDestroy clears the same flag before the
		// superclass teardown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	protected void onDestroy() {

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onDestroy();
	}

	
	@Override
	protected void initialize_begin() {
		
		mDataSystem = getDataSystem();

		// getStringExtra returns null for an extra the caller did not supply, so these fields then
		// hold null rather than their empty defaults.
		mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
		mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");
		mPhoto_unique_id = getIntent().getStringExtra("unique_id");
		mPhoto_userid = getIntent().getStringExtra("userid");
		
		mPHOTO_PROJECTNO = getIntent().getStringExtra("projectno");
		mPHOTO_PROJECTNM = getIntent().getStringExtra("projectnm");
		mPHOTO_PROJECTADDRESS = getIntent().getStringExtra("projectaddress");
	}

	@Override
	protected void initialize_end() {
		String packegeName = getPackageName();
		try{
			// The title becomes the app name followed by "[Ver.<versionName>]"; if the lookup
			// fails the stack trace is printed and the title is left as it was.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
			setTitle(getString(R.string.app_name) + "[Ver." + packageInfo.versionName + "]");
		}catch (PackageManager.NameNotFoundException e1){
			e1.printStackTrace();
		} 		

		((Button)findViewById(R.id.DataListBtnBack)).setOnClickListener(OnBtnBackClick);
		((Button)findViewById(R.id.DataListBtnPileData)).setOnClickListener(OnBtnPileListClick);	
		((Button)findViewById(R.id.DataListBtnSend)).setOnClickListener(OnBtnSendClick);
		
		// readSaveData runs on the main thread here, and the list appears only when the handler
		// processes the message it posts.
		readSaveData();

	}

	
	/**
	 * Opens a non-cancelable progress dialog, then starts a worker thread that packs the selected
	 * row's files and sends them; the thread reports back only through handler messages.
	 */
	private void upLoadThread(final DataListItem selectedItem){

		mProgressDlg = ProgressDialog.show(SaveDataListActivity.this, "", getText(R.string.message_upload_prep) , true, false );
		mProgressDlg.setCancelable(false);

		// Copies the selected data into a work folder, zips it and uploads it
		mUpLoadThread = new Thread( new Runnable()
		{
			
			public void run()
			{
                boolean bResult = true;

                // The stage moves from UPLOAD_PREP to UPLOADING and then to an OK or NG value;
                // after an exception it keeps the last stage reached, which showUpLoadError uses
                // to choose the error text.
                mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_PREP;

                try
                {

                    // mkdir creates only the last folder level, so the parent of the send work
                    // path must already exist.
                    final File newDir = new File(mDataSystem.getSendWorkPath());
                    if (!newDir.exists())
                    {
                        newDir.mkdir();
                    }

                    // The zip is written under the send work path with the data file's own name;
                    // for a data file "data01.csv" the zip is "<sendWorkPath>data01.csv".
                    final String strSendFile = mDataSystem.getSendWorkPath()
                                               + selectedItem.getDataFile();

                    // A random UUID names a fresh work folder for this send and is also passed to
                    // the backup send as an identifier.
                    final UUID uniqueid = UUID.randomUUID();
                    final String strWorkPath = mDataSystem.getSendWorkPath()
                                               + uniqueid.toString();

                    final File workFile = new File(strWorkPath);
                    if (!workFile.exists())
                    {
                        workFile.mkdir();
                    }

                    // The row's file path ends with a separator because readResData built it by
                    // stripping "resdata.xml", so plain concatenation gives the file paths.
                    FileAccess.copyFile(selectedItem.getFilePath()
                                        + selectedItem.getDataFile(),
                                        strWorkPath + "/" + selectedItem.getDataFile());

                    FileAccess.copyFile(selectedItem.getFilePath()
                                        + "pilelist.xml",
                                        strWorkPath + "/pilelist.xml");

                    FileAccess.copyFile(selectedItem.getFilePath()
                                        + "resdata.xml",
                                        strWorkPath + "/resdata.xml");

                    // Packs the work folder with the data file, pilelist.xml and resdata.xml into
                    // strSendFile.
                    ZipUtil.ZipFolder2(strWorkPath, strSendFile);

                    mUploadStatus = FlashAirUtils.UploadStatus.UPLOADING;

                    // The new text goes through the handler because the dialog must be updated on
                    // the main thread.
                    mStrMsg = getText(R.string.message_uploading).toString();
                    mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
                    // Backup mode: the reply is parsed as JSON, and resultCd "00" counts as
                    // success. Any other code clears bResult and keeps the server message in
                    // mStrMsg, which showUpLoadError then displays. A successful backup does not
                    // change resdata.xml.
                    if(mDataSystem.getBackupSendFllg()){

                        DataBackupSend dataBackupSend = new DataBackupSend();
                        JSONObject json =
                                new JSONObject(dataBackupSend.sendBackupSetting(uniqueid, strSendFile, mDataSystem, mPhoto_unique_id, mPhoto_userid, mPHOTO_PROJECTNO));

                        if (!json.getString("resultCd").equals("00")) {
                            bResult = false;

                            mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_NG;

                            mStrMsg = json.getString("message");
                        }else{
                            bResult = true;

                            mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK;
                        }

                    }else{
                        // Plain upload: the zip's MD5, mode "usdata", dkey "0" and the file name
                        // go with the file. A reply of "0" counts as success.
                        String hashValue = ComputeHash.ComputeFileHashMD5(strSendFile);

                        HashMap<String, String> paraMapFile = new HashMap<String, String>();
                        paraMapFile.put( "mode", "usdata" );
                        paraMapFile.put( "hash", hashValue) ;
                        paraMapFile.put( "dkey", "0");
                        paraMapFile.put( "upfilenm", selectedItem.getDataFile());

                        mInternetAccess = new InternetAccess(mDataSystem,true);

                        if(!"0".equals(mInternetAccess.uploadFile(strSendFile, paraMapFile, true))){
                            mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_NG;
                        }else{
                            mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_OK;
                        }

                        // Only a successful plain upload rewrites resdata.xml with SendStatus "1".
                        // UPLOAD_NG leaves bResult true, so the FINISH case shows the finish-error
                        // text. If the rewrite throws, the catch routes to ERROR with the stage
                        // UPLOAD_OK.
                        if(mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK){
                            saveResDataXML(selectedItem, true);
                        }
                    }

                }catch(Exception e){
                    // Any failure in copying, zipping, JSON parsing, hashing or sending lands here
                    // and is reported as UPLOAD_ERROR.
                    e.printStackTrace();
                    bResult = false;

                }finally{
                    // Posting from finally makes sure one result message follows every run, so the
                    // progress dialog is always dismissed if it is still showing.
                    if(bResult){
                        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_UPLOAD_FINISH);
                    }else{
                        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_UPLOAD_ERROR);                      
                    }
                }
            }
		});
		mUpLoadThread.start();


	}




	/**
	 * The latest upload thread; each send starts a new thread and overwrites this reference.
	 */
	private Thread mUpLoadThread;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back dismisses any progress dialog and closes the activity even during an upload; the
		// worker keeps running, and its later messages find no dialog showing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {



			if (mProgressDlg != null) {
				if(mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
				}
			}

			finish();
		}
		// Returns false for every key, including Back after finish has been called.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu iMenu)
	{
		super.onCreateOptionsMenu(iMenu);
		
		// Each item sits in its own group with orders 0 to 2, so they appear as back, pile data,
		// send.
		iMenu.add(0, MENU_BACK, 0, getString(R.string.savedatalist_btn_back))
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		iMenu.add(1, MENU_PILEDATA, 1, getString(R.string.savedatalist_btn_piledata))
			.setIcon(android.R.drawable.ic_menu_set_as);

		iMenu.add(2, MENU_SENDDATA, 2, getString(R.string.savedatalist_btn_send))
			.setIcon(android.R.drawable.ic_menu_set_as);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean blnReturn = true;

		// Menu choices call performClick on the buttons, so the menu and the buttons share one
		// code path and one bounds check.
		switch (item.getItemId()){


		case MENU_BACK:
			((Button) findViewById(R.id.DataListBtnBack)).performClick();
			break;

		case MENU_PILEDATA:
			((Button) findViewById(R.id.DataListBtnPileData)).performClick();
			break;

		case MENU_SENDDATA:
			((Button) findViewById(R.id.DataListBtnSend)).performClick();
			break;

		default:
			blnReturn = super.onOptionsItemSelected(item);
			break;
		}

		return blnReturn;
	}


	@Override
	protected void dispDataRefresh () {
	}






	/**
	 * Rebuilds mDispFileList from every subfolder's resdata.xml and posts LISTGET_FINISH, or posts
	 * NOTHING_SAVEDATA when the data folder does not exist.
	 */
	private void readSaveData(){

		File saveData = new File(mPHOTOPLUS_DATA_PATH);
		// A new list replaces the old one; dispFileList builds a new adapter around it when
		// LISTGET_FINISH is handled.
		mDispFileList = new ArrayList<DataListItem>(); 
		// A missing folder toasts and closes the activity, while an existing folder with no
		// readable subfolders still shows an empty list.
		if(saveData.exists()){
			File []files2 = saveData.listFiles();
			for (File file_s2 : files2) {
				// Only subdirectories are read, and each is expected to hold resdata.xml; plain
				// files in the data folder are ignored.
				if(file_s2.isDirectory()){
					String sPath = mPHOTOPLUS_DATA_PATH + file_s2.getName() + "/" + "resdata.xml";
					readResData(sPath);
				}
			}
			mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
		}else{
			mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_NOTHING_SAVEDATA);
		}


	}

	/**
	 * Parses one resdata.xml and adds one row per ResData element. Kouhou, MakerId, MachineType,
	 * SekoDate, TakeDate, PileCount, Kouban, DataFile, PhotoUniqueID and PhotoUserID are required.
	 * A missing tag or empty text throws to the outer catch, which drops that row and the rest of
	 * the file but keeps the rows already added.
	 */
	private void readResData(String path){
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		File file = new File(path);
		if(file.exists()){
			try{
				DocumentBuilder builder;
				builder = dbFactory.newDocumentBuilder();
				Document document = builder.parse(file);
				NodeList rootList = document.getElementsByTagName("ResData");
				for (int i = 0; i < rootList.getLength(); i++) {
					DataListItem listItem = new DataListItem();
					Element resData = (Element)rootList.item(i);

					NodeList list = resData.getElementsByTagName("Kouhou");
					Element kouhouElem = (Element) list.item(0);
					String sKouhou = kouhouElem.getFirstChild().getNodeValue();
					listItem.setKouhou(sKouhou);
					list = resData.getElementsByTagName("MakerId");
					Element makerIdElem = (Element) list.item(0);
					String sMakerId = makerIdElem.getFirstChild().getNodeValue();
					listItem.setMakerId(sMakerId);
					list = resData.getElementsByTagName("MachineType");
					Element machineTypeElem = (Element) list.item(0);
					String sMachineType =  machineTypeElem.getFirstChild().getNodeValue();
					listItem.setMachineType(sMachineType);
					list = resData.getElementsByTagName("SekoDate");
					Element sekoDateElem = (Element) list.item(0);
					String sSekoDate = sekoDateElem.getFirstChild().getNodeValue();
					listItem.setSekoDate(sSekoDate);
					list = resData.getElementsByTagName("TakeDate");
					Element takeDateElem = (Element) list.item(0);
					String sTakeDate = takeDateElem.getFirstChild().getNodeValue();
					listItem.setTakeDate(sTakeDate);
					list =resData.getElementsByTagName("PileCount");
					Element pileCountElem = (Element) list.item(0);
					String sPileCount = pileCountElem.getFirstChild().getNodeValue();
					listItem.setPileCount(sPileCount);
					// Removing "resdata.xml" leaves the folder with its trailing slash, for
					// example "<data>/A01/resdata.xml" becomes "<data>/A01/".
					listItem.setFilePath(path.replace("resdata.xml", ""));

					// SendStatus is optional: when it is missing the row keeps "", which getView
					// shows as not sent.
					try{
						list = resData.getElementsByTagName("SendStatus");
						Element sendStatusElem = (Element) list.item(0);
						String sSendStatus = sendStatusElem.getFirstChild().getNodeValue();
						listItem.setSendStatus(sSendStatus);
					}catch(Exception ex){
					}

					list = resData.getElementsByTagName("Kouban");
					Element kouban = (Element) list.item(0);
					String sKouban = kouban.getFirstChild().getNodeValue();
					listItem.setKouban(sKouban);

					list = resData.getElementsByTagName("DataFile");
					Element dataFileElem = (Element) list.item(0);
					String sDataFile = dataFileElem.getFirstChild().getNodeValue();
					listItem.setDataFile(sDataFile);

					list = resData.getElementsByTagName("PhotoUniqueID");
					Element photoUniqueIdElem = (Element) list.item(0);
					String sPhotoUniqueID = photoUniqueIdElem.getFirstChild().getNodeValue();
					listItem.setPhotoUniqueID(sPhotoUniqueID);

					list = resData.getElementsByTagName("PhotoUserID");
					Element photoUserIdElem = (Element) list.item(0);
					String sPhotoUserID = photoUserIdElem.getFirstChild().getNodeValue();
					listItem.setPhotoUserID(sPhotoUserID);
					
					
					
					// The three project tags count as one group: if any of them is missing, all
					// three are reset to "", even ones already read.
					try{

						list = resData.getElementsByTagName("PhotoProjectNm");
						Element PhotoProjectNm = (Element) list.item(0);
						String sPhotoProjectNm = PhotoProjectNm.getFirstChild().getNodeValue();
						listItem.setPhotoProjectNm(sPhotoProjectNm);

						list = resData.getElementsByTagName("PhotoProjectAddress");
						Element PhotoProjectAddress = (Element) list.item(0);
						String sPhotoProjectAddress = PhotoProjectAddress.getFirstChild().getNodeValue();
						listItem.setPhotoProjectAddress(sPhotoProjectAddress);

						list = resData.getElementsByTagName("PhotoProjectNo");
						Element PhotoProjectNo = (Element) list.item(0);
						String sPhotoProjectNo = PhotoProjectNo.getFirstChild().getNodeValue();
						listItem.setPhotoProjectNo(sPhotoProjectNo);
						
					}catch(Exception ex){
						
						listItem.setPhotoProjectNm("");
						listItem.setPhotoProjectAddress("");
						listItem.setPhotoProjectNo("");
						
					}
					

					// A row is added only after all its required tags have parsed.
					mDispFileList.add(listItem);


				}
			} catch (Exception e) {
				// Parser and missing-tag errors are only printed; a file that does not exist is
				// skipped without an error.
				e.printStackTrace();
			} 

		}


	}




	/**
	 * Writes a whole new resdata.xml from the row's fields instead of editing the parsed file, so
	 * tags the row does not hold are dropped. SendStatus becomes "1" when pResult is true and "0"
	 * otherwise.
	 */
	private void saveResDataXML(DataListItem listItem,boolean pResult) throws Exception
	{



		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try{
			DocumentBuilder builder;
			builder = dbFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element root = document.createElement("ResData");
			Element MachineType = document.createElement("MachineType");
			Text txtMachineType = document.createTextNode(listItem.getMachineType());
			MachineType.appendChild(txtMachineType);

			Element MakerId = document.createElement("MakerId");
			Text txtMakerId = document.createTextNode(listItem.getMakerId());
			MakerId.appendChild(txtMakerId);

			Element SekoDate = document.createElement("SekoDate");
			Text txtSekoDate = document.createTextNode(listItem.getSekoDate());
			SekoDate.appendChild(txtSekoDate);

			Element TakeDate = document.createElement("TakeDate");
			Text txtTakeDate = document.createTextNode(listItem.getTakeDate());
			TakeDate.appendChild(txtTakeDate);

			Element PileCount = document.createElement("PileCount");
			Text txtPileCount = document.createTextNode(listItem.getPileCount());
			PileCount.appendChild(txtPileCount);

			Element Kouban = document.createElement("Kouban");
			Text txtKouban = document.createTextNode(listItem.getKouban());
			Kouban.appendChild(txtKouban);

			Element DataFile = document.createElement("DataFile");
			Text txtDataFile = document.createTextNode(listItem.getDataFile());
			DataFile.appendChild(txtDataFile);

			String result = "0";
			if(pResult){
				result = "1";
			}

			Element SendStatus = document.createElement("SendStatus");
			Text txtSendStatus = document.createTextNode(result);
			SendStatus.appendChild(txtSendStatus);

			Element Kouhou = document.createElement("Kouhou");
			Text txtKouhou = document.createTextNode(listItem.getKouhou());
			Kouhou.appendChild(txtKouhou);
			
			Element unique_id = document.createElement("PhotoUniqueID");
			Text txtUnique_id = document.createTextNode(listItem.getPhotoUniqueID());
			unique_id.appendChild(txtUnique_id);

			Element userid = document.createElement("PhotoUserID");
			Text txtUserid = document.createTextNode(listItem.getPhotoUserID());
			userid.appendChild(txtUserid);
			

			Element projectnm = document.createElement("PhotoProjectNm");
			Text txtPhotoProjectNm = document.createTextNode(listItem.getPhotoProjectNm());
			projectnm.appendChild(txtPhotoProjectNm);

			Element projectaddress = document.createElement("PhotoProjectAddress");
			Text txtProjectAddress = document.createTextNode(listItem.getPhotoProjectAddress());
			projectaddress.appendChild(txtProjectAddress);

			Element projectno = document.createElement("PhotoProjectNo");
			Text txtPhotoProjectNo = document.createTextNode(listItem.getPhotoProjectNo());
			projectno.appendChild(txtPhotoProjectNo);


			// readResData finds tags by name, so this child order does not matter when the file is
			// read back.
			root.appendChild(MachineType);
			root.appendChild(MakerId);
			root.appendChild(SekoDate);
			root.appendChild(TakeDate);
			root.appendChild(PileCount);
			root.appendChild(Kouhou);
			root.appendChild(Kouban);
			root.appendChild(DataFile);
			root.appendChild(SendStatus);
			root.appendChild(unique_id);
			root.appendChild(userid);
			
			root.appendChild(projectnm);
			root.appendChild(projectaddress);
			root.appendChild(projectno);


			document.appendChild(root);

			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// The namespaced key asks for a two-space indent where the transformer supports it.
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			// Overwrites the same resdata.xml that readResData parsed for this row.
			transformer.transform(new DOMSource(document), new StreamResult(new File(listItem.getFilePath() + "resdata.xml")));

		} catch (Exception e) {
			// Any failure is rethrown as a plain Exception without its cause; the upload thread's
			// catch turns that into an error result.
			throw new Exception();

		} 

	}


	private void dispFileList(){

		// Sorting comes before the adapter is built, so list positions and mSelectedIdx refer to
		// the sorted order.
		Collections.sort(mDispFileList,new NameComparator());

		mListView = (ListView)findViewById(R.id.DataListViewMain);
		mListView.setAdapter(new ListViewAdapter(SaveDataListActivity.this));
		mListView.setItemsCanFocus(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mListView.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Tapping a different row stores its index and redraws the list; tapping the
				// chosen row again does nothing. The index is not reset when the list is reloaded.
				if (mSelectedIdx != position) {

					mSelectedIdx = position;

					((ListViewAdapter)mListView.getAdapter()).notifyDataSetChanged();
				}
			}
		});

		((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();

	}





	/**
	 * Shows mDispFileList rows; every getView call fills the row layout's text views from the row
	 * data.
	 */
	private class ListViewAdapter extends ArrayAdapter<DataListItem>{
		public ListViewAdapter(Context pContext){
			super(pContext, R.layout.savedatalist_dtl, R.id.DataList_dtl_SekoDate, mDispFileList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// Only a new view is inflated by ArrayAdapter; a recycled view is reused, and
				// every field below is set again in both cases.
				convertView = super.getView(position, convertView, parent);
			}

			DataListItem data = mDispFileList.get(position);

			// The concatenated field string is stored as the row view's tag.
			String tag = data.TAGSTRING();
			convertView.setTag(tag);


			TextView tvMakerId = (TextView)convertView.findViewById(R.id.DataList_dtl_MakerId);
			TextView tvMachineType = (TextView)convertView.findViewById(R.id.DataList_dtl_MachineType);
			TextView tvKouHou = (TextView)convertView.findViewById(R.id.DataList_dtl_Kouhou);
			TextView tvSekoDate = (TextView)convertView.findViewById(R.id.DataList_dtl_SekoDate);
			TextView tvTakeDate = (TextView)convertView.findViewById(R.id.DataList_dtl_TakeDate);
			TextView tvPileCount = (TextView)convertView.findViewById(R.id.DataList_dtl_PileCnt);
			TextView tvsendStatus = (TextView)convertView.findViewById(R.id.DataList_dtl_SendStatus);



			String sMachineType = data.getMachineType();
			String sMakerId = data.getMakerId();
			String sDispName1 = "";
			String sDispName2 = "";



			// Labels come from the maker code, then the machine type within that maker. For
			// example, "NS" with "02" shows the ni label and ni02 label. An unknown maker leaves
			// both labels empty, a known maker with an unmatched type leaves the type empty, and
			// "PD" gets no type label.
			if(sMakerId.equals(C_MACHINETYPE_NI_MAKER)){
				sDispName1 = getString(R.string.savedatalist_item_maker_ni);
				if(sMachineType.equals(C_MACHINETYPE_NI_TYPE01)){
					sDispName2 = getString(R.string.savedatalist_item_machine_type_ni01);
				}else if(sMachineType.equals(C_MACHINETYPE_NI_TYPE02)){
					sDispName2 = getString(R.string.savedatalist_item_machine_type_ni02);

				}
			}else if(sMakerId.equals(C_MACHINETYPE_YBM_MAKER)){
				sDispName1 = getString(R.string.savedatalist_item_maker_yb);
				if(sMachineType.equals(C_MACHINETYPE_YBM_TYPE01)){
					sDispName2 = getString(R.string.savedatalist_item_machine_type_yb01);
				}else if(sMachineType.equals(C_MACHINETYPE_YBM_TYPE02)){
					sDispName2 = getString(R.string.savedatalist_item_machine_type_yb02);
				}
			}else if(sMakerId.equals(C_MACHINETYPE_TOUTO_MAKER)){
				sDispName1 = getString(R.string.savedatalist_item_maker_tt);
				if(sMachineType.equals(C_MACHINETYPE_TOUTO_TYPE01)){
					sDispName2 = getString(R.string.savedatalist_item_machine_type_tt01);
				}
			}else if(sMakerId.equals(C_MACHINETYPE_NIPPOU_MAKER)){
				sDispName1 = getString(R.string.savedatalist_item_maker_nippou);
				if(sMachineType.equals(C_MACHINETYPE_NIPPOU_TYPE01)){
					sDispName2 = getString(R.string.savedatalist_item_machine_type_nippou01);
				}else if(sMachineType.equals(C_MACHINETYPE_NIPPOU_TYPE02)){
					sDispName2 = getString(R.string.savedatalist_item_machine_type_nippou02);
				}
			}else if(sMakerId.equals(C_MACHINETYPE_CAPITAL_MAKER)){
				sDispName1 = getString(R.string.savedatalist_item_maker_cp);
				if(sMachineType.equals(C_MACHINETYPE_CAPITAL_TYPE01)){
					sDispName2 = getString(R.string.savedatalist_item_machine_type_cp01);
				}
			}else if(sMakerId.equals(C_MACHINETYPE_PADDLER_MAKER)){
				sDispName1 = getString(R.string.savedatalist_item_maker_pd);
			}
			tvMakerId.setText(sDispName1);
			tvMachineType.setText(sDispName2);
			tvKouHou.setText(data.getKouhou());
			tvSekoDate.setText(data.getSekoDate());
			// Only the first 16 characters of the take date are shown, so a 19-character value
			// loses its last 3.
			tvTakeDate.setText(data.getTakeDate().substring(0, 16));
			tvPileCount.setText(data.getPileCount());
			tvPileCount.setText(data.getPileCount());
			
			String sSendStatus;
			// Only "1" counts as sent; "0", "" or any other value shows status_00.
			if(data.getSendStatus().equals("1")){
				sSendStatus = getString(R.string.savedatalist_item_status_01);
			}else{
				sSendStatus = getString(R.string.savedatalist_item_status_00);
			}
			tvsendStatus.setText(sSendStatus);
		
			return convertView;
		}		
	}

	/**
	 * One saved result set, filled by readResData and written back by saveResDataXML; every field
	 * starts as "", so a tag that is never set reads as an empty string.
	 */
	class DataListItem {
		private String mKouhou ="";
		private String mMakerId ="";
		private String mMachineType ="";
		private String mSekoDate ="";
		private String mTakeDate ="";
		private String mPileCnt ="";
		private String mSendStatus ="";
		private String mKouban ="";
		private String mDataFile ="";
		private String mPhotoUniqueID ="";
		private String mPhotoUserID ="";
		private String mFilePath ="";
		
		private String mPhotoProjectNo = "";
		private String mPhotoProjectNm = "";
		private String mPhotoProjectAddress = "";

		
		public DataListItem(){

		}

		
		protected void setKouhou(String pkouhou){
			mKouhou = pkouhou;
		}
		public String getKouhou(){
			return mKouhou;
		}
		
		protected void setMakerId(String pMakerId){
			mMakerId = pMakerId;
		}
		public String getMakerId(){
			return mMakerId;
		}
		
		protected void setMachineType(String pmachineType){
			mMachineType = pmachineType;
		}
		public String getMachineType(){
			return mMachineType;
		}
		protected void setSekoDate(String psekoDate){
			mSekoDate = psekoDate;
		}
		public String getSekoDate(){
			return mSekoDate;
		}
		
		protected void setTakeDate(String ptakeDate){
			mTakeDate = ptakeDate;
		}
		public String getTakeDate(){
			return mTakeDate;
		}
		protected void setPileCount(String ppileCnt){
			mPileCnt = ppileCnt;
		}
		public String getPileCount(){
			return mPileCnt;
		}
		protected void setSendStatus(String pSendStatus){
			mSendStatus = pSendStatus;
		}
		public String getSendStatus(){
			return mSendStatus;
		}
		protected void setKouban(String pKouban){
			mKouban = pKouban;
		}
		public String getKouban(){
			return mKouban;
		}
		protected void setDataFile(String pDataFile){
			mDataFile = pDataFile;
		}
		protected void setPhotoProjectNo(String pPhotoProjectNo){
			mPhotoProjectNo = pPhotoProjectNo;
		}
		protected void setPhotoProjectNm(String pPhotoProjectNm){
			mPhotoProjectNm = pPhotoProjectNm;
		}
		
		protected void setPhotoProjectAddress(String pPhotoProjectAddress){
			mPhotoProjectAddress = pPhotoProjectAddress;
		}
		
		public String getDataFile(){
			return mDataFile;
		}
		protected void setPhotoUniqueID(String pPhotoUniqueID){
			mPhotoUniqueID = pPhotoUniqueID;
		}
		public String getPhotoUniqueID(){
			return mPhotoUniqueID;
		}
		protected void setPhotoUserID(String pPhotoUserID){
			mPhotoUserID = pPhotoUserID;
		}
		public String getPhotoUserID(){
			return mPhotoUserID;
		}
		protected void setFilePath(String pfilePath){
			mFilePath = pfilePath;
			}
		public String getFilePath(){
			return mFilePath;
		}
		
		
		public String getPhotoProjectNo(){
			return mPhotoProjectNo;
		}	
		public String getPhotoProjectNm(){
			return mPhotoProjectNm;
		}
		
		public String getPhotoProjectAddress(){
			return mPhotoProjectAddress;
		}
		
		/**
		 * Concatenates the fields with no separators; the project fields are not included.
		 */
		public String TAGSTRING(){
			return mKouhou + mMakerId + mMachineType + mSekoDate + mTakeDate + mPileCnt + mFilePath + mSendStatus + mKouban  + mDataFile + mPhotoUniqueID + mPhotoUserID;
		}
	
	}
	
	// Sorts by take date, newest first
	class NameComparator implements Comparator<DataListItem>{
		
		/**
		 * Plain String comparison, so the order is chronological only when every take date has the
		 * same fixed-width format; equal dates return 0, and Collections.sort, being stable, keeps
		 * their order.
		 */
		public int compare(DataListItem o1,DataListItem o2){		
			int nResult = 0;
			String str1 = o1.getTakeDate();
			String str2 = o2.getTakeDate();
			nResult = str2.compareTo(str1);
			

			return nResult;
		} 	
	}

	



	/**
	 * Created without a Looper argument while the activity is being constructed, so it runs on the
	 * main thread, and messages from the upload thread are handled there.
	 */
	protected Handler mSuperProgressbarHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Dismisses any progress dialog still showing, then rebuilds the list view; this also
			// runs after a reload started from the upload result dialog.
			case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
				if(mProgressDlg != null){
					if(mProgressDlg.isShowing()){
						mProgressDlg.dismiss();
					}
				}

				dispFileList();

				break;

			// No data folder: tells the user and closes the activity.
			case HANDLER_MESSAGE_TYPE_NOTHING_SAVEDATA:
				if(mProgressDlg != null){
					if(mProgressDlg.isShowing()){
						mProgressDlg.dismiss();
					}
				}
				Toast.makeText(SaveDataListActivity.this, getString(R.string.savedatalist_message_not_find_data),
						Toast.LENGTH_SHORT).show();

				finish();


				break;

			// Shows the finish text for UPLOAD_OK or BACKUP_UPLOAD_OK and the finish-error text
			// otherwise, for example after UPLOAD_NG. Confirming reloads the list so the new
			// SendStatus appears.
			case HANDLER_MESSAGE_TYPE_UPLOAD_FINISH:
				if(mProgressDlg != null){
					if(mProgressDlg.isShowing()){
						mProgressDlg.dismiss();

						String dialogMsg = "";
						if (mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK ||
								mUploadStatus == FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK ) {
							dialogMsg = getText(R.string.message_upload_finish).toString();
						} else {
							dialogMsg = getText(R.string.message_upload_finish_error).toString();
						}

						MessageDialog.showInformationDialog(SaveDataListActivity.this,
								getText(R.string.common_alert_title_information),
								dialogMsg,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										readSaveData();

									}
								});
					}
				}
				break;

			// Shows an error dialog chosen by the last stage, but only if the progress dialog is
			// still showing.
			case HANDLER_MESSAGE_TYPE_UPLOAD_ERROR:
				if(mProgressDlg != null){
					if(mProgressDlg.isShowing()){
						mProgressDlg.dismiss();
						showUpLoadError();
					}
				}
				break;


			case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
				if(mProgressDlg != null){
					if(mProgressDlg.isShowing()){
						mProgressDlg.setMessage(mStrMsg);
					}
				}
				break;
			}
		}
	};


	/**
	 * Maps the stage reached to an error text. DOWNLOADING and ANALYSIS leave it empty. UPLOAD_OK
	 * here means the send succeeded but a later step, such as rewriting resdata.xml, failed.
	 * BACKUP_UPLOAD_NG shows the server's message from mStrMsg.
	 */
	private void showUpLoadError() {

		String errMsg = "";
		switch (mUploadStatus) {
		case DOWNLOADING:
			break;
		case ANALYSIS:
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
		case BACKUP_UPLOAD_OK:
			errMsg = getText(R.string.message_upload_ng_error).toString();
			break;
		case BACKUP_UPLOAD_NG:
			errMsg = mStrMsg ;
			break;
		}


		// The click listener does nothing, so no reload follows an error.
		MessageDialog.showAlertDialog(SaveDataListActivity.this,
				getText(R.string.common_alert_title_error),
				errMsg,
				
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}
				);

	}

	/**
	 * Sends the chosen row after the count and index check. In backup mode it always asks for
	 * confirmation and sends, even for rows already sent. Otherwise a row with SendStatus "1" only
	 * gets a toast, and any other row asks for confirmation first.
	 */
	private Button.OnClickListener OnBtnSendClick = new Button.OnClickListener(){

		@Override
		public void onClick(View v) {
			ListView lsv = (ListView)findViewById(R.id.DataListViewMain);
			if (lsv.getCount() > 0 && mSelectedIdx < lsv.getCount()) {
			
				// The list item at the stored index is the mDispFileList entry at that sorted
				// position.
				final DataListItem selectedItem = (DataListItem)lsv.getItemAtPosition(mSelectedIdx);
				
				if(mDataSystem.getBackupSendFllg()){
					MessageDialog.showConfirmYesDialog(SaveDataListActivity.this,
							getText(R.string.common_alert_title_question),
							getText(R.string.filelist_message_send_confirm_file_backup_download),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									upLoadThread(selectedItem);
								}
							});

					
				}else{
				
					if(selectedItem.getSendStatus().equals("1")){
						
						
						
						Toast.makeText(SaveDataListActivity.this, getString(R.string.savedatalist_message_Sended),
								Toast.LENGTH_SHORT).show();
						
					}else{	
						MessageDialog.showConfirmYesDialog(SaveDataListActivity.this,
								getText(R.string.common_alert_title_question),
								getText(R.string.filelist_message_send_confirm_file_download),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										upLoadThread(selectedItem);
									}
								});

					}
				}
			} 
		}
	};

	private Button.OnClickListener OnBtnBackClick = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();		
		}
	};

	/**
	 * Opens PileDataListActivity for the chosen row, passing its folder path, maker code and
	 * machine type as extras; nothing happens when the list is empty or the index is out of range.
	 */
	private Button.OnClickListener OnBtnPileListClick = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {

			ListView lsv = (ListView)findViewById(R.id.DataListViewMain);
			if (lsv.getCount() > 0 && mSelectedIdx < lsv.getCount()) {

				DataListItem selectedItem = (DataListItem)lsv.getItemAtPosition(mSelectedIdx);

				Intent intent = new Intent(SaveDataListActivity.this, PileDataListActivity.class);
				intent.putExtra("FilePath", selectedItem.getFilePath());
				intent.putExtra("MakerId", selectedItem.getMakerId());
				intent.putExtra("MachineType", selectedItem.getMachineType());

				startActivity(intent);
			}

		}
	};





	
	
	
	
}
