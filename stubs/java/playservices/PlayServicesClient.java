package playservices;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Play services stand-in (see ShadowSupportMapFragment) for an API client: connect() answers
 * onConnected on the main thread, as Play services does once connected. What the project never
 * calls is unsupported.
 */
public class PlayServicesClient extends GoogleApiClient
{
	private final List<ConnectionCallbacks> callbacks;
	private boolean connecting;
	private boolean connected;

	PlayServicesClient(List<ConnectionCallbacks> callbacks)
	{
		this.callbacks = callbacks;
	}

	@Override
	public void connect()
	{
		if (connecting || connected)
		{
			return;
		}
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			connecting = false;
			connected = true;
			for (ConnectionCallbacks callback : callbacks)
			{
				callback.onConnected(null);
			}
		});
	}

	@Override
	public void disconnect()
	{
		connected = false;
	}

	@Override
	public void reconnect()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public boolean isConnecting()
	{
		return connecting;
	}

	@Override
	public void registerConnectionCallbacks(ConnectionCallbacks callback)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterConnectionCallbacks(ConnectionCallbacks callback)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ConnectionResult blockingConnect()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ConnectionResult blockingConnect(long time, TimeUnit unit)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ConnectionResult getConnectionResult(Api<?> api)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public PendingResult<Status> clearDefaultAccountAndReconnect()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerConnectionFailedListener(OnConnectionFailedListener listener)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void stopAutoManage(FragmentActivity activity)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasConnectedApi(Api<?> api)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener)
	{
		throw new UnsupportedOperationException();
	}
}
