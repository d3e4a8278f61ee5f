package webkit;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web renderer behind WebView, which is not rebuilt: on Robolectric's WebView, each
 * page load (of a url, a step back or forward in the history, a reload) finishes, on the main thread,
 * with the client's onPageStarted and onPageFinished for its url. It fetches nothing, draws nothing
 * and runs no script (a javascript: url is dropped). The history is Robolectric's: a load goes in,
 * and drops the entries ahead of it.
 */
@Implements(WebView.class)
public class ShadowWebRenderer extends ShadowWebView
{
	@RealObject
	private WebView webView;

	@Override
	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders)
	{
		if (url.startsWith("javascript:"))
		{
			return;
		}
		super.loadUrl(url, additionalHttpHeaders);
		pushEntryToHistory(url);
		finish(url);
	}

	@Override
	@Implementation
	protected void goBack()
	{
		if (canGoBack())
		{
			super.goBack();
			finish(getUrl());
		}
	}

	@Override
	@Implementation
	protected void goForward()
	{
		if (canGoForward())
		{
			super.goForward();
			finish(getUrl());
		}
	}

	@Override
	@Implementation
	protected void reload()
	{
		super.reload();
		if (getUrl() != null)
		{
			finish(getUrl());
		}
	}

	private void finish(String url)
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			WebViewClient client = getWebViewClient();
			if (client != null)
			{
				client.onPageStarted(webView, url, null);
				client.onPageFinished(webView, url);
			}
		});
	}
}
