package jp.co.dradelor.gweb;

import android.net.ConnectivityManager;
import android.net.Network;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The phone's network stack for the deprecated static process binding the screens use
 * (ConnectivityManager.setProcessDefaultNetwork): it binds as bindProcessToNetwork does, which
 * Robolectric already plays, instead of reaching the native call that Robolectric answers false.
 */
@Implements(ConnectivityManager.class)
public class ShadowProcessNetwork extends ShadowConnectivityManager
{
	private static ConnectivityManager manager()
	{
		return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
	}

	@Implementation
	protected static boolean setProcessDefaultNetwork(Network network)
	{
		return manager().bindProcessToNetwork(network);
	}

	@Implementation
	protected static Network getProcessDefaultNetwork()
	{
		return manager().getBoundNetworkForProcess();
	}
}
