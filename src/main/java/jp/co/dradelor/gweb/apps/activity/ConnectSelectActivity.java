/*
 * Shows a screen where the user picks a machine type with radio buttons and starts a file-list
 * screen for it over one of two connection buttons (btnUSB or btnFlashAir). initialize_begin reads
 * the launch extras, loads the shared DataSystem settings, clears the work folder, checks for a
 * settings update and stops UpdateAppService on forward navigation. initialize_end then checks for
 * the license file, wires the buttons, rechecks the machine type stored last time, sets the title
 * and restarts the service. Each connection press stores the chosen machine ID in mDataSystem and
 * persists it before launching, so the next start restores the choice. setPreferencesData derives
 * the backup-send flag from preferences and the user ID; each entry point (initialize_end,
 * onResume, onActivityResult) recomputes it before it decides whether txtView２ is shown.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.text.MessageFormat;

import jp.co.dradelor.gweb.apps.base.GWebBaseActivity;
import jp.co.dradelor.gweb.apps.service.UpdateAppService;
import jp.co.dradelor.gweb.common.net.InternetAccess;
import jp.co.dradelor.gweb.common.util.FileAccess;
import jp.co.dradelor.gweb.common.util.MessageDialog;
import jp.co.dradelor.gweb.crossc.R;
import jp.co.dradelor.gweb.data.access.DataSystemAccess;
import jp.co.dradelor.gweb.data.access.DownLoadSettings;
import jp.co.dradelor.gweb.data.common.DataCalledCondition;
import jp.co.dradelor.gweb.data.common.DataSystem;

/**
 * mDataSystem is the state every method shares: it is loaded in initialize_begin, reloaded after a
 * settings update and in onActivityResult, and changed and persisted by the connection handlers.
 * initialize_begin must run before initialize_end, because the launch fields and mSettingFlg it
 * sets are read there.
 */
public class ConnectSelectActivity extends GWebBaseActivity {
	
	/**
	 * Request code used for every file-list launch from both connection buttons; onActivityResult
	 * closes this screen only when a result with this code comes back as RESULT_OK.
	 */
	public static final int REQUEST_ID_SELECTCONNECT        = 40;
	
	public final static String RETURN_DELETE_MODE_KEY       = "DELETE_MODE";
	
	/**
	 * Machine IDs are stored with setFlashAir_Select_Macine when a connection button is pressed,
	 * and compared back in initialize_end to recheck the matching radio button. Each must stay
	 * unique; a stored ID that matches no constant leaves the radio buttons as the layout set
	 * them.
	 */
	private final static String SELECT_MACHINE_ID_NISSYA     = "01";
	private final static String SELECT_MACHINE_ID_YBM        = "02";
	private final static String SELECT_MACHINE_ID_TRA        = "03";
	private final static String SELECT_MACHINE_ID_TOUTO      = "04";
	private final static String SELECT_MACHINE_ID_YBM_EMDAT  = "05";
	private final static String SELECT_MACHINE_ID_NIPPOU     = "06";
	private final static String SELECT_MACHINE_ID_CAPITAL    = "07";
	private final static String SELECT_MACHINE_ID_SHINNIHON  = "08";
	private final static String SELECT_MACHINE_ID_PADDLER    = "12";
	private final static String SELECT_MACHINE_ID_NISSYA_NEW = "13";
	private final static String SELECT_MACHINE_ID_NIPPOU_TKK = "15";
	
	/**
	 * Extra key whose value tells the launched file-list screen which button started it:
	 * CONNECT_KBN_KEY_MODE_USB or CONNECT_KBN_KEY_MODE_FLASHAIR.
	 */
	public static final String CONNECT_KBN_KEY = "ConnectKbn";
	public static final String CONNECT_KBN_KEY_MODE_USB      = "USB";
	public static final String CONNECT_KBN_KEY_MODE_FLASHAIR = "FlashAir";

	/**
	 * Extra key carrying a fixed tag per machine type, such as "Nissya" for the first radio button
	 * or "NIPPOU_TKK" for the last one.
	 */
	public static final String COMP_KBN_KEY = "CompKbn";
	
	/**
	 * Launch parameters copied from the starting intent in initialize_begin and forwarded in every
	 * launch intent. If the WorkPath extra is absent, all seven fields are reset to empty strings.
	 */
	private String mWorkPath;
	private String mDataPath;
	private String mPhoto_unique_id;
	private String mPhoto_userid;
	
	/**
	 * Project fields are each turned from null into "" on their own, so a launch without project
	 * data still forwards empty strings.
	 */
	private String mPhoto_projectNo;
	private String mPhoto_projectNm;
	private String mPhoto_projectAddress;
	
	/**
	 * Looked up in initialize_end. Both click handlers test them in this declaration order and act
	 * on the first checked one only.
	 */
	private RadioButton mNissya;
	private RadioButton mYbm;
	private RadioButton mYbm_emdat;
	private RadioButton mNippou;
	private RadioButton mTra;
	private RadioButton mTouto;
	private RadioButton mCapital;
	private RadioButton mShinNihon;
	private RadioButton mPaddler; 
	private RadioButton mNissya_new;
	private RadioButton mNippou_tkk;
	
	/**
	 * 0 means the settings check found nothing missing; 1 means the license file does not exist.
	 * initialize_begin resets it, and systemSettingsCheck sets it.
	 */
	private int mSettingFlg;
	
	public final static int CONNECT_USB        = 1;
	public final static int CONNECT_FLASHAIR   = 2;
	
	/**
	 * Menu.FIRST is 1; this ID is given to the added item in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final int MENU_BACKUP          = Menu.FIRST;
	
	
	/**
	 * Replaced whenever the settings are reloaded from DataSystemAccess, so other methods must
	 * read this field and not keep an older reference.
	 */
	private DataSystem mDataSystem = null; //システム情報
	
	// *******************************************************************
	// Function  : onCreate
	// 処理概要   : なし
	// 入力引数   : savedInstanceState
	// 戻り値     : なし
	// *******************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//画面の設定
		setContentView(R.layout.connect_select);
		// The layout is set before super.onCreate, so the views exist by the time the base class's
		// creation logic runs.
		super.onCreate(savedInstanceState);
	}
	
	// *******************************************************************
	// Function  : onActivityResult
	// 処理概要   : カメラ選択画面より戻ってきた場合の判断
	// 入力引数   : requestCode int
	//            : resultCode  int
	//            : Intent      intent
	// 戻り値     : なし
	// *******************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The base class handles the result first; the code below runs for every request and
		// result code.
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful return from a screen started with REQUEST_ID_SELECTCONNECT closes this
		// screen. A cancelled return keeps it open, and because finish() only requests closing,
		// the reload below still runs in both cases.
		if ((resultCode == RESULT_OK) && (requestCode == REQUEST_ID_SELECTCONNECT)) 
		{
            // 接続先画面から正常に戻った場合は終了
        	this.finish();
		}
		
		//システム情報読込
		mDataSystem = DataSystemAccess.loadSystemSettings(this);
		
		// The reload above replaces mDataSystem, so the backup-send flag must be applied again
		// afterwards. It comes from preferences, not from the loaded settings.
		setPreferencesData();

		TextView txtSendBackup = (TextView)findViewById(R.id.txtView２);
		// VISIBLE shows txtView２ and GONE also removes its space from the layout; the flag is true
		// only for the "sampleuser" ID with a stored preference.
		if (mDataSystem.getBackupSendFllg())
		{
			txtSendBackup.setVisibility(View.VISIBLE);
		}
		else
		{
			txtSendBackup.setVisibility(View.GONE);
		}
		
		return;
	}
	
	// *******************************************************************
	// Function  : init
	// 処理概要   : 初期化処理
	// 入力引数   : なし
	// 戻り値     : なし
	// *******************************************************************
	@Override
	protected void initialize_begin() 
	{
		
        //Intentから情報を取得
        Intent intent = getIntent();

        //パラメータ取得
        mWorkPath = intent.getStringExtra("WorkPath");
        // A missing key gives null here; the null checks further down turn the values into empty
        // strings.
        mDataPath = intent.getStringExtra("DataPath");
        mPhoto_unique_id = intent.getStringExtra("UniqueId");
        mPhoto_userid = intent.getStringExtra("UserId");
        
        //パラメータが無ければ空文字に
        try
        {
        	// getStringExtra returns null for a missing key rather than throwing, so the catch
        	// only falls back to "" on an unexpected exception.
        	mPhoto_projectNo = intent.getStringExtra("ProjectNo");
        }catch (Exception e) {
        	
        	mPhoto_projectNo = "";
		}
        
        try
        {
        	mPhoto_projectNm = intent.getStringExtra("ProjectNm");
        }catch (Exception e) {
        	
        	mPhoto_projectNm = "";
		}
        
        try
        {
        	mPhoto_projectAddress = intent.getStringExtra("ProjectAddress");
        }catch (Exception e) {
        	
        	mPhoto_projectAddress = "";
		}
        
        //システム情報読込
		mDataSystem = DataSystemAccess.loadSystemSettings(this);
		// The freshly loaded settings are handed to the base class before the work folder and
		// update checks use them.
		setDataSystem(mDataSystem);

		// *******************************************************************
		// インターネット通信クラスの作成
		// *******************************************************************
		InternetAccess internetAccess = new InternetAccess(mDataSystem, true);
		
		//ワークフォルダの削除
		FileAccess.deleteFile(new File(internetAccess.getWorkFolder()));
		
		//パラメータが取得できなかったら、空文字にする
		if (mWorkPath == null)
		{
			// A missing WorkPath is treated as no launch parameters at all: every forwarded field
			// is emptied, including values that were present. The empty mDataPath later triggers
			// the start-up warning in initialize_end.
			mWorkPath = "";
			mDataPath = "";
			mPhoto_unique_id = "";
			mPhoto_userid = "";
			mPhoto_projectNo = "";
			mPhoto_projectNm = "";
			mPhoto_projectAddress = "";
		}
		
		// Project extras are optional even when WorkPath is present; each null becomes "" here so
		// the later putExtra calls forward an empty string.
		if (mPhoto_projectNo == null)
		{
			mPhoto_projectNo = "";
		}
		
		if (mPhoto_projectNm == null)
		{
			mPhoto_projectNm = "";
		}
		
		if (mPhoto_projectAddress == null)
		{
			mPhoto_projectAddress = "";
		}

		//パスの空チェック(結果は未使用)
		mDataPath.equals("");
		mWorkPath.equals("");
			
		// Cleared before initialize_end calls systemSettingsCheck, so a value from an earlier run
		// cannot raise a warning.
		mSettingFlg = 0;
		
		changeAlertMessage(R.string.connect_setting_update_check_message);
		
		//設定データの更新チェック
        DownLoadSettings downloadSet = new DownLoadSettings();
        int iUpdateChk;
        // UpdateSettings runs against the settings loaded above, and its integer result decides
        // whether they are read again.
        iUpdateChk = downloadSet.UpdateSettings(mDataSystem);
		
		// Only return values 1 and 2 reload the settings from storage; any other value keeps the
		// object loaded above in place.
		if (iUpdateChk == 1 || iUpdateChk == 2)
    	{
			//システム情報読込
    		mDataSystem = DataSystemAccess.loadSystemSettings(this);
    		// The reload replaced the reference, so the new object is handed to the base class
    		// again.
    		setDataSystem(mDataSystem);
    	}
		
		//遷移方向(順方向の場合、BackGroundサービス停止)
        DataCalledCondition cond = getCalledCondition();
        // On forward navigation the update service is stopped here; initialize_end starts it again
        // only on the license-present path, so the service does not run while the screen is being
        // set up.
        if (cond.getDirection() == DataCalledCondition.TransitionDirection.Forward) 
        {
            //ダウンロードサービスの停止
            try{
            	Intent intent_download = new Intent(this, UpdateAppService.class);
            	// Any exception from stopService is swallowed, so a failure here never blocks
            	// initialization.
            	this.stopService(intent_download);
            }catch(Exception e){
            	
            }
        }
	}

	// *******************************************************************
	// Function  : init
	// 処理概要   : 初期化処理（終了）
	// 入力引数   : なし
	// 戻り値     : なし
	// *******************************************************************
	@Override
	protected void initialize_end() 
	{
		//各種設定のチェック
		if (systemSettingsCheck() == false && mSettingFlg != 0)
		{
			// The warning path needs the check to return false and the flag to be nonzero. An
			// exception inside the check returns false with flag 0 and falls through to the normal
			// screen setup.
			String strMsg = "";
			// Flag 1 puts the license file name resource into the connect_setting_message_not
			// template; any other value puts the flag number itself there, for example "2" for
			// flag 2.
			switch(mSettingFlg)
			{
			case 1:
				strMsg = MessageFormat.format(getString(R.string.connect_setting_message_not), getString(R.string.connect_settingfilename_licence));
				break;
			default:
				strMsg = MessageFormat.format(getString(R.string.connect_setting_message_not), String.valueOf(mSettingFlg));
				break;
			}
			
			// On this path no buttons are wired; tapping the dialog runs app_finish, which stops
			// UpdateAppService and closes the screen.
			MessageDialog.showAlertDialog(this, getText(R.string.common_alert_title_warning), 
					  strMsg, 
					  new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                        	  app_finish();
         }});
		}else{

			// The backup-send flag is recomputed before it is read for txtView２'s visibility
			// below.
			setPreferencesData();
			
			// An empty data path, for example after a launch without WorkPath, shows a warning
			// whose button closes the screen. The dialog does not block, so the setup below still
			// runs until the user taps it.
			if (mDataPath.equals(""))
			{
				MessageDialog.showAlertDialog(this, getString(R.string.common_alert_title_warning), getString(R.string.connect_message_kido_error), 
						  new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                        	  finish();
         }});				
				
			}
			
			// All eleven radio buttons are looked up only here, and both click handlers and the
			// restore block below dereference them, so the layout must contain every one of these
			// IDs.
			mNissya = (RadioButton)findViewById(R.id.rdoNISSYA);
			mYbm = (RadioButton)findViewById(R.id.rdoYBM);
			mYbm_emdat = (RadioButton)findViewById(R.id.rdoYBM_emdat);
			mNippou = (RadioButton)findViewById(R.id.rdoNIPPOU);
			mTra = (RadioButton)findViewById(R.id.rdoTRA);
			mTouto = (RadioButton)findViewById(R.id.rdoTOUTO);
			mCapital = (RadioButton)findViewById(R.id.rdoCAPITAL);
			mShinNihon = (RadioButton)findViewById((R.id.rdoSHINNIHON));
			mPaddler = (RadioButton)findViewById((R.id.rdoPADDLER));
			mNissya_new = (RadioButton)findViewById((R.id.rdoNISSYA_new));
			mNippou_tkk = (RadioButton)findViewById((R.id.rdoNIPPOU_TKK));
			
			TextView txtSendBackup = (TextView)findViewById(R.id.txtView２);
			// Same visibility rule as in onActivityResult and onResume, applied once the screen is
			// first built.
			if (mDataSystem.getBackupSendFllg())
			{
				txtSendBackup.setVisibility(View.VISIBLE);
			}
			else
			{
				txtSendBackup.setVisibility(View.GONE);
			}
			
			//終了ボタン押下
			View btn = findViewById(R.id.btnEND);
			// The end button closes with finish() only and leaves UpdateAppService running; the
			// warning path and onPreviosKeyPush go through app_finish, which stops the service as
			// well.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					finish();
				}
			});
			
			//ＵＳＢ接続ボタン押下
			btn = findViewById( R.id.btnUSB);
			// Checks the radio buttons in a fixed order and launches for the first checked one. If
			// none is checked, the press does nothing.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					if (mNissya.isChecked() == true)
					{
						// The ID is stored and persisted before the launch, so the next
						// initialize_end rechecks this button; setDataSystem then hands the
						// updated object to the base class.
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_NISSYA);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						// Each machine type has its own list screen. The forwarded keys use
						// lower-case names ("work_path", "data_path" and so on), unlike the keys
						// this screen reads from its own intent.
						Intent intent = new Intent(ConnectSelectActivity.this,FileListNISSYAActivity.class);
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "Nissya");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						// Launched for a result with REQUEST_ID_SELECTCONNECT, so a RESULT_OK
						// return closes this selection screen as well.
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mYbm.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_YBM);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListYBMActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "YBM");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					}
					else if (mYbm_emdat.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_YBM_EMDAT);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						// YBM_EMDAT has its own target screen and tag, distinct from the YBM
						// branch above, though both go through the same steps.
						Intent intent = new Intent(ConnectSelectActivity.this,FileListYBM_EmdatActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "YBM_EMDAT");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mNippou.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_NIPPOU);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListNIPPOUActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "NIPPOU");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mTra.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_TRA);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListTRAActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "TRA");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mTouto.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_TOUTO);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListTOUTOActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "TOUTO");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mCapital.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_CAPITAL);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListCAPITALActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "CAPITAL");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					}  else if (mShinNihon.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_SHINNIHON);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListSHINNIHONActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "SHINNIHON");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mPaddler.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_PADDLER);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListPADDLERActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "PADDLER");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mNissya_new.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_NISSYA_NEW);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						// This branch passes the upper-case tag "NISSYA_NEW", while the first
						// branch passes mixed-case "Nissya"; each tag string is fixed per branch.
						Intent intent = new Intent(ConnectSelectActivity.this,FileListNISSYA_NEWActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "NISSYA_NEW");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mNippou_tkk.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_NIPPOU_TKK);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListNIPPOU_TKKActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_USB);
						intent.putExtra(COMP_KBN_KEY, "NIPPOU_TKK");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					}
				}
			});
			
			//FlashAir接続ボタン押下
			btn = findViewById( R.id.btnFlashAir);
			// Mirrors the USB handler branch for branch; the only difference is the
			// CONNECT_KBN_KEY value. Adding a machine type needs an ID constant, a radio lookup, a
			// branch in both handlers and a branch in the restore block.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					if (mNissya.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_NISSYA);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListNISSYAActivity.class);
						// The mode value is the only extra that tells the target screen this
						// launch came from btnFlashAir and not btnUSB.
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "Nissya");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mYbm.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_YBM);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListYBMActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "YBM");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					}
					else if (mYbm_emdat.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_YBM_EMDAT);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListYBM_EmdatActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "YBM_EMDAT");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mNippou.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_NIPPOU);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListNIPPOUActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "NIPPOU");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mTra.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_TRA);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListTRAActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "TRA");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mTouto.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_TOUTO);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListTOUTOActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "TOUTO");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mCapital.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_CAPITAL);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListCAPITALActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "CAPITAL");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mShinNihon.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_SHINNIHON);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListSHINNIHONActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "SHINNIHON");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mPaddler.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_PADDLER);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListPADDLERActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "PADDLER");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					}else if (mNissya_new.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_NISSYA_NEW);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListNISSYA_NEWActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "NISSYA_NEW");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					} else if (mNippou_tkk.isChecked() == true)
					{
						mDataSystem.setFlashAir_Select_Macine(SELECT_MACHINE_ID_NIPPOU_TKK);
						DataSystemAccess.UpdateSystemData(mDataSystem);
						setDataSystem(mDataSystem);
						Intent intent = new Intent(ConnectSelectActivity.this,FileListNIPPOU_TKKActivity.class);	
						intent.putExtra(CONNECT_KBN_KEY, CONNECT_KBN_KEY_MODE_FLASHAIR);
						intent.putExtra(COMP_KBN_KEY, "NIPPOU_TKK");
						intent.putExtra("work_path",mWorkPath);
						intent.putExtra("data_path",mDataPath);
						intent.putExtra("unique_id",mPhoto_unique_id);
						intent.putExtra("userid",mPhoto_userid);
						intent.putExtra("projectno",mPhoto_projectNo);
						intent.putExtra("projectnm",mPhoto_projectNm);
						intent.putExtra("projectaddress",mPhoto_projectAddress);
						
						startActivityForResult(intent, REQUEST_ID_SELECTCONNECT);
					}
				}
			});
			
			//データリストボタン押下
			btn = findViewById( R.id.btnDataList);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Opened with plain startActivity, so its return never reaches the
					// REQUEST_ID_SELECTCONNECT check and this screen stays open. Neither work_path
					// nor a connection mode is passed.
					Intent intent = new Intent(ConnectSelectActivity.this, SaveDataListActivity.class);
					intent.putExtra("data_path", mDataPath);
					intent.putExtra("unique_id", mPhoto_unique_id);
					intent.putExtra("userid",mPhoto_userid);
					intent.putExtra("projectno",mPhoto_projectNo);
					intent.putExtra("projectnm",mPhoto_projectNm);
					intent.putExtra("projectaddress",mPhoto_projectAddress);
					startActivity(intent);
				}
			});
			
			//選択カメラ情報を画面に表示する
			setDataSystem(mDataSystem);
			// A null or unknown stored ID checks nothing, leaving the radio buttons in the state
			// the layout gave them. The comparisons use the same constants the handlers store.
			if (mDataSystem.getFlashAir_Select_Macine() != null)
			{
				if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_NISSYA))
				{
					mNissya.setChecked(true);
				} else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_YBM))
				{
					mYbm.setChecked(true);
				} else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_YBM_EMDAT))
				{
					mYbm_emdat.setChecked(true);
				} else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_NIPPOU))
				{
					mNippou.setChecked(true);
				} else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_TRA))
				{
					mTra.setChecked(true);
				} else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_TOUTO))
				{
					mTouto.setChecked(true);
				} else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_CAPITAL))
				{
					mCapital.setChecked(true);
				} else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_SHINNIHON))
				{
					mShinNihon.setChecked(true);
				} else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_PADDLER))
				{
					mPaddler.setChecked(true);
				}else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_NISSYA_NEW))
				{
					mNissya_new.setChecked(true);
				} else if (mDataSystem.getFlashAir_Select_Macine().equals(SELECT_MACHINE_ID_NIPPOU_TKK))
				{
					mNippou_tkk.setChecked(true);
				}
				
			}
			
			// The title becomes the app name followed by "[Ver." + versionName + "]"; a
			// versionName of "2.1" gives the app name plus "[Ver.2.1]".
			String packegeName = this.getPackageName();
			PackageInfo packageInfo;
			try {
				packageInfo = this.getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
				this.setTitle(getString(R.string.app_name) + "[Ver." + packageInfo.versionName + "]");
			} catch (PackageManager.NameNotFoundException e) {

				// If the lookup of this app's own package fails, the trace is printed and the
				// title stays as it was.
				e.printStackTrace();
			}
			
			//遷移方向(順方向の場合、BackGroundサービス始動)
	        DataCalledCondition cond = getCalledCondition();
	        // This start is reached only on the license-present path and only for forward
	        // navigation, pairing with the stop in initialize_begin.
	        if (cond.getDirection() == DataCalledCondition.TransitionDirection.Forward) 
	        {
	            //ダウンロードサービスの起動
            	Intent intent_download = new Intent(this, UpdateAppService.class);
            	this.startService(intent_download);
	        }
		}
	}
	
	/**
	 * Empty override: this screen does nothing when the base class asks for a data refresh.
	 */
	@Override
	protected void dispDataRefresh()
	{
		
	}
	
	protected void onPreviosKeyPush() {
		// The back key takes the same exit as the license warning, stopping UpdateAppService
		// before finishing.
		app_finish();
	}
	// *******************************************************************
	// Function  : settingsCheck
	// 処理概要   : オプション設定されているもののチェック
	// 入力引数   : なし
	// 戻り値     : ライセンスファイルが存在する場合true
	// *******************************************************************
	private boolean systemSettingsCheck()
	{
		// Returns true only when the license file exists. A missing file returns false with
		// mSettingFlg set to 1.
		boolean bResult = false;
		
		try{
				
			mSettingFlg = 0;
			
			// If getLicenseFile returns null, the File constructor throws; the catch below then
			// returns false with mSettingFlg still 0.
			File tFile_psd = new File(mDataSystem.getLicenseFile());
			if (!tFile_psd.exists())
			{  
				mSettingFlg = 1;
			}else{
				bResult = true;
			}
			
		}catch(Exception e){
			
		}

		return bResult;
	}
	
	// *******************************************************************
	// Function  : アプリケーションの終了
	// 処理概要   : 
	// 入力引数   : なし
	// 戻り値     : なし
	// *******************************************************************
	private void app_finish()
	{
		// Stopping the service is attempted first, and finish() runs whether or not that throws.
		try{
        	Intent intent_download = new Intent(this, UpdateAppService.class);
        	this.stopService(intent_download);
        }catch(Exception e){
        	
        }

    	finish();
	}
	
	// *******************************************************************
	// Function  : onCreateOptionsMenu
	// 処理概要   : オブションメニュー作成処理
	// 入力引数   : Menu
	// 戻り値     : 
	// *******************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		//親クラスに処理を依頼
		super.onCreateOptionsMenu(menu);
		
		//メニュー作成
		menu.add(0, MENU_BACKUP         , 0, getString(R.string.menu_backup_mode        )).setIcon(android.R.drawable.ic_menu_info_details);
 
		// Returning true lets the menu be displayed; whether the one item shows is decided each
		// time in onPrepareOptionsMenu.
		return true;
	}
	
	// *******************************************************************
	// Function  : onPrepareOptionsMenu
	// 処理概要   : オブションメニュー表示処理
	// 入力引数   : Menu
	// 戻り値     : true固定
	// *******************************************************************
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//親クラスの処理を実行する(戻り値は気にしない)
		super.onPrepareOptionsMenu(menu);
		
		//======================
		//ログインIDが固定で無効にする
		//======================
		if (!mPhoto_userid.equals("sampleuser"))
		{
			// Hides the item at index 0 for every user ID except "sampleuser". getItem works by
			// position, not by MENU_BACKUP's ID, so the item added in onCreateOptionsMenu must
			// stay first in the menu.
			menu.getItem(0).setVisible(false);//ログインIDが固定で無効にする
		}
		
		return true;//trueを返さないと表示されない
	}
    
	// *******************************************************************
	// Function  : onOptionsItemSelected
	// 処理概要   : オブションメニュー選択時処理
	// 入力引数   : MenuItem
	// 戻り値     : 処理された場合true
	// *******************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bResult = false;//返り値用

		Intent settingIntent;
		
		//選択されたアイテムにより処理を分離する
		switch (item.getItemId()) {
		// Opens SettingActivity with plain startActivity; any preference changed there is read
		// again when onResume calls setPreferencesData.
		case MENU_BACKUP:
			{
				//設定画面に飛ばす
				settingIntent = new Intent(this, SettingActivity.class);
		        startActivity(settingIntent);
		        
		        bResult = true;

			}
			break;
		default:
			//基底クラスの処理を実行する
			bResult = super.onOptionsItemSelected(item);
		break;
		}

		return bResult;
	}
		
	// *******************************************************************
	// Function  : onResume
	// 処理概要   : 再開処理
	// 入力引数   : なし
	// 戻り値     : なし
	// *******************************************************************
	@Override
	protected void onResume() 
	{
		// The base class's resume logic runs before the settings and visibility are refreshed
		// here.
		super.onResume();
		
		// mDataSystem is null until the settings are first loaded, so a resume before that skips
		// the refresh.
		if (mDataSystem != null)
		{
			//環境設定用の値を設定する
			setPreferencesData();
			
			// The flag just set by setPreferencesData is handed to the base class and then decides
			// txtView２'s visibility.
			setDataSystem(mDataSystem);
			TextView txtSendBackup = (TextView)findViewById(R.id.txtView２);
			if (mDataSystem.getBackupSendFllg())
			{
				txtSendBackup.setVisibility(View.VISIBLE);
			}
			else
			{
				txtSendBackup.setVisibility(View.GONE);
			}
		}
	}


	// *******************************************************************
	// Function  : setPreferencesData
	// 処理概要   : 環境設定用の値を設定する
	// 入力引数   : なし
	// 戻り値     : なし
	// *******************************************************************
	private void setPreferencesData()
	{
		//環境設定の値を取得する
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// 送信モードの値を設定する
		boolean bBackupSendFlg;

		//特定のユーザIDで、かつ設定値が保存されている場合
		if (mPhoto_userid.equals("sampleuser")&& sp.contains(getString(R.string.data_send_mode_key)))
		{
			//値を取得する
			bBackupSendFlg =  sp.getBoolean(getString(R.string.data_send_mode_key), true);
		}else{
			//値を設定
			sp.edit().putBoolean(getString(R.string.data_send_mode_key), false).commit();
			// Only "sampleuser" with a stored value keeps that value; because contains() was true,
			// the default true in getBoolean is not used there. Every other case, including
			// "sampleuser" with nothing stored, writes false to the preference and forces the flag
			// off. For example, user "abc" always ends with false and txtView２ hidden.
			// mPhoto_userid must be set before this runs.
			bBackupSendFlg = false;
		}

		// The flag is set only on the in-memory settings; it reaches storage when a connection
		// handler later passes mDataSystem to UpdateSystemData.
		mDataSystem.setBackupSendFlg(bBackupSendFlg);  //バックアップデータ保存
		
	}
}
