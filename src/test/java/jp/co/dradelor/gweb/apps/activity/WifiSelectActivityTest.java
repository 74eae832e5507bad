/*
 * Drives WifiSelectActivity through Robolectric's Wi-Fi and connectivity shadows. Two scanned
 * networks are listed with a signal icon. Picking one asks for a password, then adds and enables a
 * network configuration for it. Once the shadows report that network as joined and connected, the
 * screen shows its success dialog, and confirming that dialog finishes the screen with RESULT_OK.
 */
package jp.co.dradelor.gweb.apps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import jp.co.dradelor.gweb.crossc.R;

@RunWith(RobolectricTestRunner.class)
public class WifiSelectActivityTest
{
	@Test
	public void listsTheNetworksAndReturnsConnectedToTheChosenOne()
	{
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on before the screen starts.
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("flashair_card", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2412),
				ShadowScanResult.newInstance("office", "00:11:22:33:44:66", "[WPA2-PSK-CCMP]", -90, 2437)));
		// the shadow radio reports every network at this share of the full signal
		ShadowWifiManager.setSignalLevelInPercent(0.4f);

		Activity activity = Robolectric.buildActivity(WifiSelectActivity.class,
				new Intent().putExtra("KIDO_KBN", 0)).setup().get();
		ListView list = activity.findViewById(R.id.WifiSelectListViewMain);
		// A ListView creates child views only during layout, so getChildAt would return null
		// without measure and layout.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getCount());
		assertEquals("flashair_card", ((TextView) list.getChildAt(0).findViewById(R.id.WifiSelectDtlTxtSSID)).getText().toString());
		assertEquals("office", ((TextView) list.getChildAt(1).findViewById(R.id.WifiSelectDtlTxtSSID)).getText().toString());
		// With every network at 40 percent of full signal, the first row must show the
		// wifi_level_2 drawable.
		assertEquals(R.drawable.wifi_level_2, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.WifiSelectDtlImgLevel)).getDrawable()).getCreatedFromResId());

		// Picking the first network brings up the password dialog, which is the latest
		// AlertDialog.
		shadowOf(list).performItemClick(0);
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) password.findViewById(R.id.edtTextWifiPassword)).setText("12345678");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button before the
		// configuration is read.
		shadowOf(Looper.getMainLooper()).idle();

		WifiConfiguration configured = wifi.getConfiguredNetworks().get(0);
		// The SSID and the pre-shared key are stored wrapped in double quotes, which is the form
		// WifiConfiguration uses for plain-text values.
		assertEquals("\"flashair_card\"", configured.SSID);
		assertEquals("\"12345678\"", configured.preSharedKey);
		// The network that was last enabled must be the one just configured.
		assertEquals(configured.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

		// the radio joins the network
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("flashair_card");
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Advancing the main looper by one second lets work the screen posted with a delay run,
		// after which its success dialog must be showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.wifi_select_message_connect_ok), shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Confirming the success dialog finishes the screen with RESULT_OK for its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
