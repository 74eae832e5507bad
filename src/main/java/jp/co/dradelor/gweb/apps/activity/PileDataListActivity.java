/*
 * Shows a list of imported pile records read from a pilelist.xml file inside a folder whose path
 * arrives in the starting intent, with column unit labels chosen by maker ID and machine type.
 * Initialization reads the intent extras, then sets the title, unit labels and button listeners
 * and parses the XML into mDispFileList. The result is posted to a handler, which either closes
 * the screen with a toast when nothing was loaded, or loads saved column visibility, sorts the
 * rows newest first and binds them to the list view. Five visibility flags are shared by the
 * column headers, the row adapter, the column selection dialog and a SharedPreferences file. The
 * TT maker always has its rotation count and total flow columns hidden.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.dradelor.gweb.apps.base.GWebBaseActivity;
import jp.co.dradelor.gweb.common.flashair.PileData;
import jp.co.dradelor.gweb.crossc.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * PileDataListActivity
 * 一覧画面クラス<br>
 * 取り込んだデータ一覧を表示
 */
public class PileDataListActivity extends GWebBaseActivity {

	// メンバ変数定義
	/** ListView */
	private ListView mListView;
	/** 表示対象ファイルリスト */
	private List<ListDetailItem> mDispFileList;
	/** 項目リスト */
	private List<DialogItemDispListDetailItem> mItemDispList;
	/** 初期化済みフラグ */
	private boolean mInitSuccess = false;
	/** プログレスバー */
	private ProgressDialog mProgressDlg;
	/** ファイルパス */
	private String mFilePath = "";
	/** メーカID*/
	private String mMakerId = "";
	/** 機種*/
	private String mMachineType = "";

	/** ハンドラ種別 初期化完了 */
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;
	/** ハンドラ種別 ファイル一覧取得完了 */
	protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;
	/** ハンドラ種別 ファイル無し */
	protected final int HANDLER_MESSAGE_TYPE_NOTHING_SAVEDATA = 2;

	// 定数
	/** 表示項目用SharedPreferencesファイル */
	protected final String PREFERENCES_NAME = "visibleSetting";
	/** 表示項目用キー */
	protected final String PREFERENCES_KEY_Depth = "vDepth";
	/** 表示項目用キー */
	protected final String PREFERENCES_KEY_Pressure = "vPressure";
	/** 表示項目用キー */
	protected final String PREFERENCES_KEY_RotationCount = "vRotationCount";
	/** 表示項目用キー */
	protected final String PREFERENCES_KEY_TotalFlow = "vTotalFlow";
	/** 表示項目用キー */
	protected final String PREFERENCES_KEY_Torque = "vTorque";

	/**
	 * Menu.FIRST is 1, so these IDs are 2 and 3; onOptionsItemSelected matches on them and
	 * forwards each one to the on-screen button with the same role.
	 */
	private final int MENU_BACK = Menu.FIRST + 1;
	private final int MENU_ITEMDISP = Menu.FIRST + 2;

	/** 表示切替項目Depth */
	private boolean mVisibleDepth = true;
	/** 表示切替項目Pressure */
	private boolean mVisiblePressure = true;
	/** 表示切替項目Rotation */
	private boolean mVisibleRotationCount = true;
	/** 表示切替項目TotalFlow */
	private boolean mVisibleTotalFlow = true;
	/** 表示切替項目Torque */
	private boolean mVisibleTorque = true;

	/** 進捗ハンドラ */
	protected Handler mSuperProgressbarHandler;

	/**
	 * コンストラクタ
	 */
	public PileDataListActivity(){
		// The handler is created in the constructor, so it is bound to the looper of the thread
		// that constructs the activity. readPileDataList posts to it, so the list update runs on a
		// later pass of that loop, after the initialization step that posted the message has
		// returned.
		super();

		// ハンドラ定義
		mSuperProgressbarHandler = new Handler()
		{
			// Each message type is one outcome of loading. INIT_FINISH runs initialize_end only
			// while the progress dialog is showing and mInitSuccess is set, and it leaves the
			// dialog open; the other two cases dismiss the dialog first.
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case HANDLER_MESSAGE_TYPE_INIT_FINISH:
						// 初期化が完了
						if (mProgressDlg != null && mProgressDlg.isShowing()) {
							if (mInitSuccess) {
								initialize_end();
							}
						}
						break;
					// The visibility flags must be loaded from preferences before dispFileList
					// binds the adapter, because getView reads those flags for every row it draws.
					case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
						if (mProgressDlg != null && mProgressDlg.isShowing()) {
							mProgressDlg.dismiss();
						}
						// 表示項目設定取得
						visibleSetting();
						// 画面を再描画
						dispFileList();
						break;
					case HANDLER_MESSAGE_TYPE_NOTHING_SAVEDATA:
						// 取込済みデータがない場合
						if (mProgressDlg != null && mProgressDlg.isShowing()) {
							mProgressDlg.dismiss();
						}
						// Finishing here means the screen is never left open with an empty list.
						// This covers both a missing folder and an XML file that yielded no rows.
						Toast.makeText(PileDataListActivity.this, "取込済みデータがありません。", Toast.LENGTH_SHORT).show();
						PileDataListActivity.this.finish();
						break;
					default:
						break;
				}

			};
		};
	}

	/**
	 * メイン表示時処理
	 * 画面を描画或いは再描画<br>
	 *
	 * @param savedInstanceState　画面遷移時のデータ
	 * @see jp.co.dradelor.gweb.apps.base.GWebBaseActivity#onCreate( android.os.Bundle )
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// メイン画面レイアウト読込
		setContentView(R.layout.piledatalist);
		// Keeps the display awake while this screen is open; onDestroy clears the same flag before
		// the base teardown runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 終了時処理
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * 初期化処理 開始
	 * Intentからファイルパスを取得
	 *
	 * @see jp.co.dradelor.gweb.apps.base.GWebBaseActivity#initialize_begin()
	 */
	@Override
	protected void initialize_begin() {

		// インテントから情報を取得
		mFilePath = getIntent().getStringExtra("FilePath");
		// mMakerId and mMachineType later select the unit labels in initialize_end and the TT
		// column rules in the dialog, visibleSetting and the row adapter. They are compared with
		// equals, so both extras must be present and non-null.
		mMakerId = getIntent().getStringExtra("MakerId");
		mMachineType = getIntent().getStringExtra("MachineType");

		// 表示リスト生成
	 	mDispFileList = new ArrayList<ListDetailItem>();
	}

	/**
	 * 初期化処理 終了
	 *
	 * @see jp.co.dradelor.gweb.apps.base.GWebBaseActivity#initialize_end()
	 */
	@Override
	protected void initialize_end() {

		// バージョン情報読み込み
		PackageManager packageManager;
		PackageInfo packageInfo;
		// The version name from the package info is appended to the app name in the title. If the
		// package lookup fails, the trace is printed and the title is left unchanged.
		String packegeName =  getPackageName();
		try {
			packageManager = getPackageManager();
			packageInfo = packageManager.getPackageInfo(packegeName,PackageManager.GET_META_DATA);
			setTitle(getString(R.string.app_name) + "[Ver."+packageInfo.versionName+"]");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Unit labels are chosen from string resources by maker ID and then by machine type; for
		// example, maker NS with type 02 takes the ni02 set. A maker or type not listed below
		// leaves the labels as the layout defines them.
		TextView PileDataListTextDepthUnit = (TextView)findViewById(R.id.PileDataListTextDepthUnit);
		TextView PileDataListTextPressureUnit = (TextView)findViewById(R.id.PileDataListTextPressureUnit);
		TextView PileDataListTextTotalFlowUnit = (TextView)findViewById(R.id.PileDataListTextTotalFlowUnit);
		TextView PileDataListTextRotationCntUnit = (TextView)findViewById(R.id.PileDataListTextRotationCntUnit);
		TextView PileDataListTextTorqueUnit = (TextView)findViewById(R.id.PileDataListTextTorqueUnit);

		// 機種ごとに単位を設定
		if( mMakerId.equals("NS") ){
			// NS機種01
			if( mMachineType.equals("01") ){
				PileDataListTextDepthUnit.setText(getString(R.string.piledatalist_item_ni01_DepthUnit));
				PileDataListTextPressureUnit.setText(getString(R.string.piledatalist_item_ni01_PressureUnit));
				PileDataListTextTotalFlowUnit.setText(getString(R.string.piledatalist_item_ni01_TotalFlowUnit));
				PileDataListTextRotationCntUnit.setText(getString(R.string.piledatalist_item_ni01_RotationCntUnit));
				PileDataListTextTorqueUnit.setText(getString(R.string.piledatalist_item_ni01_TorqueUnit));
			// NS機種02
			}else if( mMachineType.equals("02") ){
					PileDataListTextDepthUnit.setText(getString(R.string.piledatalist_item_ni02_DepthUnit));
					PileDataListTextPressureUnit.setText(getString(R.string.piledatalist_item_ni02_PressureUnit));
					PileDataListTextTotalFlowUnit.setText(getString(R.string.piledatalist_item_ni02_TotalFlowUnit));
					PileDataListTextRotationCntUnit.setText(getString(R.string.piledatalist_item_ni02_RotationCntUnit));
					PileDataListTextTorqueUnit.setText(getString(R.string.piledatalist_item_ni02_TorqueUnit));
			}
		}else if( mMakerId.equals("YB") ){
			// YB機種01
			if( mMachineType.equals("01") ){
				PileDataListTextDepthUnit.setText(getString(R.string.piledatalist_item_yb01_DepthUnit));
				PileDataListTextPressureUnit.setText(getString(R.string.piledatalist_item_yb01_PressureUnit));
				PileDataListTextTotalFlowUnit.setText(getString(R.string.piledatalist_item_yb01_TotalFlowUnit));
				PileDataListTextRotationCntUnit.setText(getString(R.string.piledatalist_item_yb01_RotationCntUnit));
				PileDataListTextTorqueUnit.setText(getString(R.string.piledatalist_item_yb01_TorqueUnit));
			// YB機種02
			}else if( mMachineType.equals("02")){
				PileDataListTextDepthUnit.setText(getString(R.string.piledatalist_item_yb02_DepthUnit));
				PileDataListTextPressureUnit.setText(getString(R.string.piledatalist_item_yb02_PressureUnit));
				PileDataListTextTotalFlowUnit.setText(getString(R.string.piledatalist_item_yb02_TotalFlowUnit));
				PileDataListTextRotationCntUnit.setText(getString(R.string.piledatalist_item_yb02_RotationCntUnit));
				PileDataListTextTorqueUnit.setText(getString(R.string.piledatalist_item_yb02_TorqueUnit));
			}
		}else if( mMakerId.equals("TT") ){
			// TT機種01
			if( mMachineType.equals("01") ){
				PileDataListTextDepthUnit.setText(getString(R.string.piledatalist_item_tt01_DepthUnit));
				PileDataListTextPressureUnit.setText(getString(R.string.piledatalist_item_tt01_PressureUnit));
				PileDataListTextTotalFlowUnit.setText(getString(R.string.piledatalist_item_tt01_TotalFlowUnit));
				PileDataListTextRotationCntUnit.setText(getString(R.string.piledatalist_item_tt01_RotationCntUnit));
				PileDataListTextTorqueUnit.setText(getString(R.string.piledatalist_item_tt01_TorqueUnit));
			}
		}else if( mMakerId.equals("NP") ){
			// NP機種01
			if( mMachineType.equals("01") ){
				PileDataListTextDepthUnit.setText(getString(R.string.piledatalist_item_nippou01_DepthUnit));
				PileDataListTextPressureUnit.setText(getString(R.string.piledatalist_item_nippou01_PressureUnit));
				PileDataListTextTotalFlowUnit.setText(getString(R.string.piledatalist_item_nippou01_TotalFlowUnit));
				PileDataListTextRotationCntUnit.setText(getString(R.string.piledatalist_item_nippou01_RotationCntUnit));
				PileDataListTextTorqueUnit.setText(getString(R.string.piledatalist_item_nippou01_TorqueUnit));
			// NP機種02
			}else if( mMachineType.equals("02") ){
				PileDataListTextDepthUnit.setText(getString(R.string.piledatalist_item_nippou02_DepthUnit));
				PileDataListTextPressureUnit.setText(getString(R.string.piledatalist_item_nippou02_PressureUnit));
				PileDataListTextTotalFlowUnit.setText(getString(R.string.piledatalist_item_nippou02_TotalFlowUnit));
				PileDataListTextRotationCntUnit.setText(getString(R.string.piledatalist_item_nippou02_RotationCntUnit));
				PileDataListTextTorqueUnit.setText(getString(R.string.piledatalist_item_nippou02_TorqueUnit));
			}
		}else if( mMakerId.equals("CP") ){
			// CP機種01
			if( mMachineType.equals("01") ){
				PileDataListTextDepthUnit.setText(getString(R.string.piledatalist_item_cp01_DepthUnit));
				PileDataListTextPressureUnit.setText(getString(R.string.piledatalist_item_cp01_PressureUnit));
				PileDataListTextTotalFlowUnit.setText(getString(R.string.piledatalist_item_cp01_TotalFlowUnit));
				PileDataListTextRotationCntUnit.setText(getString(R.string.piledatalist_item_cp01_RotationCntUnit));
				PileDataListTextTorqueUnit.setText(getString(R.string.piledatalist_item_cp01_TorqueUnit));
			}
		}
		// PD機種
		else if( mMakerId.equals("PD") ){
			// PD sets only the torque unit, whatever the machine type. It also replaces the
			// pressure column title with a different resource string.
			PileDataListTextTorqueUnit.setText(getString(R.string.piledatalist_item_pd01_TorqueUnit));

			TextView PileDataListTextPressure = (TextView)findViewById(R.id.PileDataListTextPressure);
			PileDataListTextPressure.setText(getString(R.string.piledatalist_dtl_title_item_02_02));
		}

		// ボタンリスナー設定
		((Button)findViewById(R.id.PileDataListBtnBack)).setOnClickListener(OnBtnBackClick);
		((Button)findViewById(R.id.PileDataListBtnItemDisp)).setOnClickListener(OnBtnItemDispClick);

		// 取込データ読込
		readPileDataList();
	}

    /**
     * 「戻る」ボタン押下時処理
     */
    private View.OnClickListener OnBtnBackClick = new View.OnClickListener() {

        // The options menu's back entry reaches this same listener through performClick.
        public void onClick(View v) {

            // 画面を閉じる
        	PileDataListActivity.this.finish();
        }
    };

	/**
	 * 「表示項目選択」ボタン押下時処理
	 */
	private View.OnClickListener OnBtnItemDispClick = new View.OnClickListener() {

		public void onClick(View v) {
				// The flag array is ordered depth, pressure, total flow, rotation count, torque.
				// Each flag is paired by index with an entry of the string array, so both must
				// list the columns in the same order.
				String[] itemNm = getResources().getStringArray(R.array.piledatalist_dtl_title_item_entries);
				boolean[] itemVisibleFlg = {mVisibleDepth, mVisiblePressure, mVisibleTotalFlow, mVisibleRotationCount, mVisibleTorque};

				LayoutInflater dialogInflater = getLayoutInflater();
				View dialogLayout = dialogInflater.inflate(R.layout.dialog_itemdisp_dialog,
					(ViewGroup)findViewById(R.id.dialog_ItemDisp_layout));

				// With cancelable set to false, the back key does not close the dialog, so it ends
				// only through the select or cancel button.
				AlertDialog.Builder builder = new AlertDialog.Builder(PileDataListActivity.this);
				builder.setCancelable(false);
				builder.setTitle(R.string.dialog_itemdisp_title);
				builder.setView(dialogLayout);

				AlertDialog dialog;
				// show() builds and displays the dialog and returns it, so the select and cancel
				// listeners below can dismiss that same instance.
				dialog = builder.show();

				// The item list is built on the first opening of the dialog and again after a
				// cancel. Otherwise later openings reuse the checked states held in these items.
				if( mItemDispList == null ){
					mItemDispList = new ArrayList<DialogItemDispListDetailItem>();
					for( int i = 0; i < itemNm.length; i++ ){
						// TTの場合は累積流量・回転数を除外
						if( mMakerId.equals("TT") && (i == 2 || i == 3) ){
							// Skipping indices 2 and 3 removes total flow and rotation count for
							// TT. The dialog then offers three rows: depth, pressure and torque.
							continue;
						}
						DialogItemDispListDetailItem dialogListDetailItem = new DialogItemDispListDetailItem(itemNm[i], itemVisibleFlg[i]);
						mItemDispList.add(dialogListDetailItem);
					}
				}

				// リストビューにアダプタを設定
				ListView dialogListView = (ListView)dialogLayout.findViewById(R.id.DialogItemDispListViewMain);
				// The adapter is built over mItemDispList itself. Checkmark taps therefore change
				// the same items that the select button later reads.
				dialogListView.setAdapter(new DialogItemDispListViewAdapter(PileDataListActivity.this));
				((DialogItemDispListViewAdapter)dialogListView.getAdapter()).notifyDataSetInvalidated();

				Button selectBtn = (Button)dialogLayout.findViewById(R.id.dialog_ItemDisp_btn_select);
				selectBtn.setOnClickListener(new Button.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Each listed item is matched by its name against the string array to find
						// its header view, unit view and flag. Checked items become VISIBLE and
						// unchecked ones GONE. Items left out for TT are not in the list, so their
						// flags and views are untouched here.
						TextView view = null;
						TextView viewUnit = null;
						for( DialogItemDispListDetailItem dtlItem : mItemDispList ){
							if( dtlItem.isChecked() ){
								if( dtlItem.getItem().equals(itemNm[0]) ){		//深さ
									view = (TextView) findViewById(R.id.PileDataListTextDepth);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextDepthUnit);
									mVisibleDepth = true;
								}else if( dtlItem.getItem().equals(itemNm[1]) ){	//圧力
									view = (TextView) findViewById(R.id.PileDataListTextPressure);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextPressureUnit);
									mVisiblePressure = true;
								}else if( dtlItem.getItem().equals(itemNm[2]) ){	//累積流量
									view = (TextView) findViewById(R.id.PileDataListTextTotalFlow);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextTotalFlowUnit);
									mVisibleTotalFlow = true;
								}else if( dtlItem.getItem().equals(itemNm[3]) ){	//回転数
									view = (TextView) findViewById(R.id.PileDataListTextRotationCnt);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextRotationCntUnit);
									mVisibleRotationCount = true;
								}else if( dtlItem.getItem().equals(itemNm[4]) ){	//トルク
									view = (TextView) findViewById(R.id.PileDataListTextTorque);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextTorqueUnit);
									mVisibleTorque = true;
								}
								view.setVisibility(TextView.VISIBLE);
								viewUnit.setVisibility(TextView.VISIBLE);
							}else{

								if( dtlItem.getItem().equals(itemNm[0]) ){		//深さ
									view = (TextView) findViewById(R.id.PileDataListTextDepth);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextDepthUnit);
									mVisibleDepth = false;
								}else if( dtlItem.getItem().equals(itemNm[1]) ){	//圧力
									view = (TextView) findViewById(R.id.PileDataListTextPressure);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextPressureUnit);
									mVisiblePressure = false;
								}else if( dtlItem.getItem().equals(itemNm[2]) ){	//累積流量
									view = (TextView) findViewById(R.id.PileDataListTextTotalFlow);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextTotalFlowUnit);
									mVisibleTotalFlow = false;
								}else if( dtlItem.getItem().equals(itemNm[3]) ){	//回転数
									view = (TextView) findViewById(R.id.PileDataListTextRotationCnt);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextRotationCntUnit);
									mVisibleRotationCount = false;
								}else if( dtlItem.getItem().equals(itemNm[4]) ){	//トルク
									view = (TextView) findViewById(R.id.PileDataListTextTorque);
									viewUnit = (TextView)findViewById(R.id.PileDataListTextTorqueUnit);
									mVisibleTorque = false;
								}

								view.setVisibility(TextView.GONE);
								viewUnit.setVisibility(TextView.GONE);
							}
						}
						// 表示項目選択値をプリファレンスに保存
						SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
						// The five flags are stored so visibleSetting restores the same columns
						// the next time the screen loads. commit writes synchronously. The row
						// adapter is then invalidated so every row re-runs getView with the new
						// flags before the dialog closes.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(PREFERENCES_KEY_Depth, mVisibleDepth);
						editor.putBoolean(PREFERENCES_KEY_Pressure, mVisiblePressure);
						editor.putBoolean(PREFERENCES_KEY_RotationCount, mVisibleRotationCount);
						editor.putBoolean(PREFERENCES_KEY_TotalFlow, mVisibleTotalFlow);
						editor.putBoolean(PREFERENCES_KEY_Torque, mVisibleTorque);
						editor.commit();

						((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
						// ダイアログを閉じる
						dialog.dismiss();
					}
				});

				// Dropping the list discards checkmark toggles made in this dialog, because those
				// toggles were applied directly to the items. The select path keeps the list, so
				// confirmed states carry over to the next opening.
				Button cancelBtn = (Button)dialogLayout.findViewById(R.id.dialog_ItemDisp_btn_cancel);
				cancelBtn.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 未確定の選択を破棄
						mItemDispList = null;
						// ダイアログを閉じる
						dialog.dismiss();
					}
				});
		}
	};

	/**
	 * キー押下時処理
	 *
	 * @see jp.co.dradelor.gweb.apps.base.GWebBaseActivity#onKeyDown( int, android.view.KeyEvent )
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るキー選択
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For the back key, the progress dialog is dismissed if it is showing before the
			// activity finishes.
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}

			finish();	// 画面を閉じる
		}
		// False is returned for every key, back included, and super.onKeyDown is not called.
		return false;
	}

	/**
	 * オプションメニュー生成
	 *
	 * @param menu　オプションメニュー
	 * @see android.app.Activity#onCreateOptionsMenu(Menu menu)
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Back is added in group 0 with order 0 and column selection in group 1 with order 1, so
        // back is listed first. Returning true lets the menu be shown.
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_BACK, 0, getString(R.string.piledatalist_btn_back)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(1, MENU_ITEMDISP, 1, getString(R.string.piledatalist_btn_item_disp)).setIcon(android.R.drawable.ic_menu_agenda);
        return true;
    }

    /**
     * メニュー選択時処理
     * 選択されたメニューに応じて処理分岐
     *
     * @param item　選択メニュー
     * @see android.app.Activity#onOptionsItemSelected(MenuItem item)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret = false;

        // Both entries delegate to performClick on the matching button, so the menu and the
        // buttons share one code path. Any other ID falls through to the superclass.
        switch(item.getItemId()){

            case MENU_ITEMDISP:
            	((Button)findViewById(R.id.PileDataListBtnItemDisp)).performClick();
                // 本イベントを処理済みとする
                ret = true;
                break;
            case MENU_BACK:
            	((Button)findViewById(R.id.PileDataListBtnBack)).performClick();
                // 本イベントを処理済みとする
                ret = true;
                break;
        }

        return (ret || super.onOptionsItemSelected(item));
    }

	/**
	 * PileData一覧読込
	 * ファイルを読み込んで最初の画面を表示
	 */
	private void readPileDataList(){

		// Runs synchronously on the caller's thread, then reports the outcome through the handler.
		// A folder without pilelist.xml, or a file that fails to parse, leaves mDispFileList
		// empty, so the same no-data message is sent as for a missing folder.
		File pileData = new File(mFilePath);
		// 対象のフォルダが存在するか確認
		if (pileData.exists()) {
			// 取込データ一覧
			readResData(pileData + "/pilelist.xml");
			if (mDispFileList.isEmpty()) {
				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_NOTHING_SAVEDATA);
			} else {
				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
			}
		}else{
			mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_NOTHING_SAVEDATA);
		}
	}

	/**
	 * レスポンスデータ群読み込み
	 *
	 * @param path 読込対象xmlファイルのパス
	 */
	private void readResData(String path) {

		// Each PileData element yields one PileData record. Its seven fields are taken from the
		// first PileNo, Depth, Pressure, RotationCount, TotalFlow, Torque and SekoDate element
		// under it. Rows are appended to mDispFileList in file order and sorted later in
		// dispFileList. A missing file adds nothing and raises no error.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		File file = new File(path);

		// Any missing tag or empty element raises an exception inside this loop. The exception is
		// caught below, which stops reading and clears any rows added before the failure.
		if (file.exists()) {
			try {
				// xmlを読みこみ
				DocumentBuilder builder = dbFactory.newDocumentBuilder();
				Document document = builder.parse(file);
				Element root = document.getDocumentElement();
				// getElementsByTagName searches all descendants of the root, so PileData elements
				// are found at any depth, not only as direct children.
				NodeList rootList = root.getElementsByTagName("PileData");
				// レスポンスデータリスト生成
				for (int i = 0; i < rootList.getLength(); i ++) {
					// レスポンスデータ取得と再構築
					PileData pileData;
					pileData = new PileData();

					Element pileDataStatus = (Element) rootList.item(i);

					NodeList list = pileDataStatus.getElementsByTagName("PileNo");
					Element element = (Element) list.item(0);
					// The value comes from the element's first child node; for <PileNo>12</PileNo>
					// that node is the text 12. Values are kept as strings without conversion.
					String sPileNo = element.getFirstChild().getNodeValue();
					pileData.setmPileNo(sPileNo);

					list = pileDataStatus.getElementsByTagName("Depth");
					element = (Element) list.item(0);
					String sDepth = element.getFirstChild().getNodeValue();
					pileData.setmDepth(sDepth);

					list = pileDataStatus.getElementsByTagName("Pressure");
					element = (Element) list.item(0);
					String sPressure = element.getFirstChild().getNodeValue();
					pileData.setmPressure(sPressure);

					list = pileDataStatus.getElementsByTagName("RotationCount");
					element = (Element) list.item(0);
					String sRotationCount = element.getFirstChild().getNodeValue();
					pileData.setmRotationCount(sRotationCount);

					list = pileDataStatus.getElementsByTagName("TotalFlow");
					element = (Element) list.item(0);
					String sTotalFlow = element.getFirstChild().getNodeValue();
					pileData.setmTotalFlow(sTotalFlow);

					list = pileDataStatus.getElementsByTagName("Torque");
					element = (Element) list.item(0);
					String sTorque = element.getFirstChild().getNodeValue();
					pileData.setmTorque(sTorque);

					list = pileDataStatus.getElementsByTagName("SekoDate");
					element = (Element) list.item(0);
					String sSekoDate = element.getFirstChild().getNodeValue();
					pileData.setmSekoDate(sSekoDate);

					// リスト項目生成
					ListDetailItem detailItem = new ListDetailItem(pileData);
					// リスト項目を追加
					mDispFileList.add(detailItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mDispFileList.clear();
			}
		}
	}

	/**
	 * ファイル一覧取得
	 * ファイルを読み込んで表示
	 */
	private void dispFileList() {

		// Sorting happens each time the list is shown, and NameComparator puts newer construction
		// dates first. The new adapter wraps mDispFileList itself, so the sorted order is the
		// order in which the rows appear.
		Collections.sort(mDispFileList, new NameComparator()); // リストの並べ替え

		// リストビューにアダプタを設定
		mListView = (ListView) findViewById(R.id.PileDataListViewMain);
		mListView.setAdapter(new ListViewAdapter((Context)PileDataListActivity.this));
		((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();

	}

	/**
	 * 一覧画面 表示項目設定処理
	 */
	private void visibleSetting() {
		// 前回選択時のデータをプリファレンスから読み込み
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Missing keys default to true, so on first use every column shows. After that, headers
		// and units follow the stored flags. For TT, rotation count and total flow are hidden
		// whatever is stored, but the flags themselves keep their stored values.
		mVisibleDepth = preferences.getBoolean(PREFERENCES_KEY_Depth, true);
		mVisiblePressure = preferences.getBoolean(PREFERENCES_KEY_Pressure, true);
		mVisibleRotationCount = preferences.getBoolean(PREFERENCES_KEY_RotationCount, true);
		mVisibleTorque = preferences.getBoolean(PREFERENCES_KEY_Torque, true);
		mVisibleTotalFlow = preferences.getBoolean(PREFERENCES_KEY_TotalFlow, true);

		if( mVisibleDepth ){	//深さ
			findViewById(R.id.PileDataListTextDepth).setVisibility(View.VISIBLE);
			findViewById(R.id.PileDataListTextDepthUnit).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.PileDataListTextDepth).setVisibility(View.GONE);
			findViewById(R.id.PileDataListTextDepthUnit).setVisibility(View.GONE);
		}

		if( mVisiblePressure ){	//圧力
			findViewById(R.id.PileDataListTextPressure).setVisibility(View.VISIBLE);
			findViewById(R.id.PileDataListTextPressureUnit).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.PileDataListTextPressure).setVisibility(View.GONE);
			findViewById(R.id.PileDataListTextPressureUnit).setVisibility(View.GONE);
		}

		if( mVisibleRotationCount ){	//回転数
			findViewById(R.id.PileDataListTextRotationCnt).setVisibility(View.VISIBLE);
			findViewById(R.id.PileDataListTextRotationCntUnit).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.PileDataListTextRotationCnt).setVisibility(View.GONE);
			findViewById(R.id.PileDataListTextRotationCntUnit).setVisibility(View.GONE);
		}

		if( mVisibleTorque ){	//トルク
			findViewById(R.id.PileDataListTextTorque).setVisibility(View.VISIBLE);
			findViewById(R.id.PileDataListTextTorqueUnit).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.PileDataListTextTorque).setVisibility(View.GONE);
			findViewById(R.id.PileDataListTextTorqueUnit).setVisibility(View.GONE);
		}

		if( mVisibleTotalFlow ){	//累積流量
			findViewById(R.id.PileDataListTextTotalFlow).setVisibility(View.VISIBLE);
			findViewById(R.id.PileDataListTextTotalFlowUnit).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.PileDataListTextTotalFlow).setVisibility(View.GONE);
			findViewById(R.id.PileDataListTextTotalFlowUnit).setVisibility(View.GONE);
		}

		// TTの場合は回転数・累積流量を強制的に非表示
		if (mMakerId.equals("TT")) {
			findViewById(R.id.PileDataListTextRotationCnt).setVisibility(View.GONE);
			findViewById(R.id.PileDataListTextRotationCntUnit).setVisibility(View.GONE);

			findViewById(R.id.PileDataListTextTotalFlow).setVisibility(View.GONE);
			findViewById(R.id.PileDataListTextTotalFlowUnit).setVisibility(View.GONE);
		}


	}

	/**
	 * Overrides a base-class hook with an empty body. This screen updates only through the handler
	 * and the selection dialog.
	 */
	@Override
	protected void dispDataRefresh() {
	}

// ダイアログリストアイテムクラスの定義
	/** ダイアログリスト項目クラス */
	class DialogItemDispListDetailItem {
		// 選択フラグ
		private boolean _isChecked;
		// 表示項目
		private String item;

		/**
		 * Holds one dialog row: a column name and its checked state. The state is taken from the
		 * visibility flag when the list is built and is toggled in place by the checkmark.
		 */
		public DialogItemDispListDetailItem(String pStrItem, Boolean pVisibleFlg){
			_isChecked = pVisibleFlg;
			item = pStrItem;
		}

		/**
		 * Check状態のチェック
		 * @return
		 */
		protected boolean isChecked(){
			return _isChecked;
		}

		/**
		 * Check状態の設定
		 * @param pIsChecked
		 */
		protected void setChecked(boolean pIsChecked){
			_isChecked = pIsChecked;
		}

		public String getItem(){
			return item;
		}

		/**
		 * タグ用文字列を返す
		 * @return 表示項目名
		 */
		public String TAGSTRING(){
			// Returns the item name, which getView sets as the row view's tag.
			String retStr = "";
			retStr = retStr + item;
			return retStr;
		}
	}

	/** ダイアログリストアイテム用アダプター */
	private class DialogItemDispListViewAdapter extends ArrayAdapter<DialogItemDispListDetailItem> {
		public DialogItemDispListViewAdapter(Context pContext) {
			// mItemDispList is passed as the ArrayAdapter's backing list. super.getView fills the
			// name view with each item's toString, and getView then overwrites that text with the
			// item name.
			super(pContext, R.layout.dialog_itemdisp_dtl, R.id.DialogItemDispListDtlName, mItemDispList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when none is recycled. With a recycled view, the checked
			// state, tags and click listener are all set again below, so nothing from the previous
			// position remains.
			if (convertView == null) {
				// 明細行のレイアウトを設定。
				convertView = super.getView(position, convertView, parent);
			}
			// 明細行表示データの設定
			// データを取出す
			DialogItemDispListDetailItem dialogItem = mItemDispList.get(position);
			// チェック文字列をタグ化
			String tag = dialogItem.TAGSTRING();
			convertView.setTag(tag);

			// UIオブジェクトの取出し
			CheckedTextView ckOutput = (CheckedTextView) convertView.findViewById(R.id.DialogItemDispListDtlCheck);
			TextView tvItem = (TextView) convertView.findViewById(R.id.DialogItemDispListDtlName);

			// データを設定
			// チェックマーク
			ckOutput.setVisibility(View.VISIBLE);	// 明細行で表示
			ckOutput.setEnabled(true);				// チェック：有効
			ckOutput.setChecked(dialogItem.isChecked());
			// tag設定
			ckOutput.setTag(position);
			// チェックマーククリック時の処理を追加
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// コントロールの選択状態を更新
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView) v;
					DialogItemDispListDetailItem ldi = mItemDispList.get(position);
					ldi.setChecked(!ldi.isChecked());
					chk.setChecked(ldi.isChecked());
				}
			});
			// 項目名設定
			tvItem.setText(dialogItem.getItem());
			return convertView;
		}
	}

	// リストアイテムクラスの定義
	/** リスト項目クラス */
	class ListDetailItem {
		private PileData mPileData;

		/**
		 * Wraps one parsed PileData record and exposes its fields as strings for the row adapter,
		 * the comparator and TAGSTRING.
		 */
		public ListDetailItem(PileData pData){
			mPileData = pData;
		}

		protected PileData getPileData(){
			return mPileData;
		}

		public String getmPileNo(){
			return mPileData.getmPileNo();
		}

		public String getmDepth(){
			return mPileData.getmDepth();
		}

		public String getmPressure(){
			return mPileData.getmPressure();
		}

		public String getmRotationCount(){
			return mPileData.getmRotationCount();
		}

		public String getmTotalFlow(){
			return mPileData.getmTotalFlow();
		}

		public String getmTorque(){
			return mPileData.getmTorque();
		}

		public String getmSekoDate(){
			return mPileData.getmSekoDate();
		}

		public String getmKouhou(){
			return mPileData.getmKouhou();
		}

		/**
		 * タグ用文字列を返す
		 * @return 各項目の文字を連結して返す
		 */
		public String TAGSTRING(){
			// Concatenates the fields in order with no separator; for example, pile number 5
			// followed by depth 12.0 starts the tag with 512.0.
			String retStr = "";
			retStr = retStr + getmPileNo()	;
			retStr = retStr + getmDepth();
			retStr = retStr + getmPressure();
			retStr = retStr + getmRotationCount();
			retStr = retStr + getmTotalFlow();
			retStr = retStr + getmTorque();
			retStr = retStr + getmSekoDate();
			retStr = retStr + getmKouhou();
			return retStr;
		}
	}

	/** リストアイテム用アダプター */
	private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {

		public ListViewAdapter(Context pContext) {
			// mDispFileList is the backing list, so the sort done in dispFileList before binding
			// decides the row order.
			super(pContext, R.layout.piledatalist_dtl, R.id.PileDataList_dtl_PileNo, mDispFileList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when none is recycled. Every field's text and visibility is
			// set on each bind, because a recycled row keeps the previous row's state.
			if (convertView == null) {
				// 明細行のレイアウトを設定。
				convertView = super.getView(position, convertView, parent);
			}
			// 明細行表示データの設定
			// データを取出す
			ListDetailItem data = mDispFileList.get(position);
			// チェック文字列をタグ化
			String tag = data.TAGSTRING();
			convertView.setTag(tag);

			// UIオブジェクトの取出し
			TextView tvPileNo = (TextView) convertView.findViewById(R.id.PileDataList_dtl_PileNo);
			TextView tvDepth = (TextView) convertView.findViewById(R.id.PileDataList_dtl_Depth);
			TextView tvPressure = (TextView) convertView.findViewById(R.id.PileDataList_dtl_Pressure);
			TextView tvRotationCount = (TextView) convertView.findViewById(R.id.PileDataList_dtl_RotationCount);
			TextView tvTotalFlow = (TextView) convertView.findViewById(R.id.PileDataList_dtl_TotalFlow);
			TextView tvTorque = (TextView) convertView.findViewById(R.id.PileDataList_dtl_Torque);
			TextView tvSekoDate = (TextView) convertView.findViewById(R.id.PileDataList_dtl_SekoDate);

			// データを設定
			tvPileNo.setText(data.getmPileNo());
			tvDepth.setText(data.getmDepth());
			tvPressure.setText(data.getmPressure());
			tvRotationCount.setText(data.getmRotationCount());
			tvTotalFlow.setText(data.getmTotalFlow());
			tvTorque.setText(data.getmTorque());
			tvSekoDate.setText(data.getmSekoDate());

			// Row cells follow the same flags as the header columns, so hiding a column removes it
			// from the header and from every row together.
			if( mVisibleDepth ){
				tvDepth.setVisibility(View.VISIBLE);
			}else{
				tvDepth.setVisibility(View.GONE);
			}

			if( mVisiblePressure ){
				tvPressure.setVisibility(View.VISIBLE);
			}else{
				tvPressure.setVisibility(View.GONE);
			}

			if( mVisibleRotationCount ){
				tvRotationCount.setVisibility(View.VISIBLE);
			}else{
				tvRotationCount.setVisibility(View.GONE);
			}

			if( mVisibleTotalFlow ){
				tvTotalFlow.setVisibility(View.VISIBLE);
			}else{
				tvTotalFlow.setVisibility(View.GONE);
			}

			if( mVisibleTorque ){
				tvTorque.setVisibility(View.VISIBLE);
			}else{
				tvTorque.setVisibility(View.GONE);
			}

			// TTの場合は回転数・累積流量を強制的に非表示
			if( mMakerId.equals("TT") ){
				// For TT these two cells are hidden after the flags are applied, matching what
				// visibleSetting does for the headers.
				tvRotationCount.setVisibility(View.GONE);
				tvTotalFlow.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 *リストを施工日時の新しい順に並べる
	 */
	class NameComparator implements Comparator<ListDetailItem> {
		/**
		 * Both construction dates are parsed with the pattern yyyy/MM/dd HH:mm and compared in
		 * reverse. If o1 is later than o2, date.compareTo(date1) is negative, so o1 sorts first.
		 * If either string fails to parse, the raw strings are compared in reverse lexical order
		 * instead.
		 */
		public int compare(ListDetailItem o1, ListDetailItem o2) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			String str1 = o1.getmSekoDate();
			String str2 = o2.getmSekoDate();
			Date date1;
			Date date;
			try {
				date1 = f.parse(str1);
				date = f.parse(str2);
			} catch (Exception e) {
				e.printStackTrace();
				return str2.compareTo(str1);
			}
			return  date.compareTo(date1);
		}
	}
}
