/*
 * Hosts one WebView inside a FrameLayout and exposes it to the host runtime as a plugin view and
 * window, identified by a handle and a parent handle. The host drives it through callMethod for
 * navigation and script evaluation, setVisible and setEnable, and updatePosition, which places
 * this frame and the inner renderer from rectangles looked up by handle. Page events return
 * through the WebViewClient and the JavaScript bridge as wrapper events on the attached
 * application. File inputs pass through a permission check, then camera, recorder or
 * content-picker intents whose result comes back through onActivityResult. Downloads go to a
 * viewer app when one matches the MIME type, else to the system DownloadManager.
 */
package com.talrifen.view.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The frame draws nothing itself: setupWebView adds the renderer as a child filling it, and
 * updatePosition later replaces that child's layout params to offset it inside the frame.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TalrifenWebView extends FrameLayout implements TalrifenPluginView, TalrifenWindow, DownloadListener {

	/**
	 * Bridge object that setupWebView registers under the name talrifen, so page scripts reach
	 * fireUserNotify as talrifen.fireUserNotify(data).
	 */
	public class ScriptContext {

		private final TalrifenWebView talrifenView;

		public ScriptContext(TalrifenWebView talrifenView) {
			this.talrifenView = talrifenView;
		}

		/**
		 * Runs on the WebView's JavaScript bridge thread, not the UI thread. The event kind
		 * depends on the plugin name: exactly "WebView" sends UserNotify, while any other name or
		 * null sends TitleChange, in both cases with the page's string passed unchanged.
		 */
		@JavascriptInterface
		public void fireUserNotify(String userdata) {

			Log.d(LOG_TAG, "fireUserNotify userdata : " + userdata);

			TalrifenApplication application = talrifenView.getApplication();
			if (talrifenView.getPluginName() != null && talrifenView.getPluginName().equals("WebView")) {
				application.sendWrapperEvent(TalrifenWebView.this.getHandle(), "_on_plugin_event", "UserNotify", userdata);
			} else {
				application.sendWrapperEvent(TalrifenWebView.this.getHandle(), "_on_plugin_event", "TitleChange", userdata);
			}
		}
	}

	/**
	 * Client for the renderer that keeps every navigation inside it, reports page progress to the
	 * host, and puts SSL errors to the user.
	 */
	private class WebViewClientClass extends WebViewClient {
		private final TalrifenWebView talrifenView;
		/**
		 * False until the first onPageFinished, so the scrollbar setup below runs once per client
		 * instance.
		 */
		private boolean setting = false;

		public WebViewClientClass(TalrifenWebView talrifenView) {
			this.talrifenView = talrifenView;
		}

		/**
		 * API 24+ overload; its body matches the String overload below, so a change to one belongs
		 * in both.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			// For intent: URIs, adding BROWSABLE and clearing the component and selector limits
			// the parsed intent to activities that accept browsable links instead of an explicit
			// class named inside the URI.
			if (url.startsWith("intent:")) {
				Intent intent = null;
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);

					Activity activity = TalrifenPluginManager.getInstance().getActivity();
					Intent existPackage = activity.getPackageManager().getLaunchIntentForPackage(intent.getPackage());

					if (existPackage != null) {
						activity.startActivity(intent);
					} else {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						activity.startActivity(marketIntent);
					}

					return true;
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					return true;
				}
			}

			// Any other URL loads into this same renderer, and returning true stops the default
			// handling from running as well.
			view.loadUrl(url);
			return true;
		}

		/**
		 * Pre-24 overload; same rules as the request-based overload above.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.startsWith("intent:")) {
				Intent intent = null;
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);

					Activity activity = TalrifenPluginManager.getInstance().getActivity();
					Intent existPackage = activity.getPackageManager().getLaunchIntentForPackage(intent.getPackage());

					if (existPackage != null) {
						activity.startActivity(intent);
					} else {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						activity.startActivity(marketIntent);
					}

					return true;
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					return true;
				}
			}

			view.loadUrl(url);
			return true;
		}

		/**
		 * Builds a javascript: URL that defines a global _safeStringify(obj, indent): indent
		 * defaults to 2, null, empty string or undefined give undefined, document and window
		 * become their toString text, and any object already seen serializes as undefined, so
		 * cyclic graphs stringify instead of throwing.
		 */
		protected String injectJavaScriptIntoPage() {
			String js = "javascript: " +
					"var _safeStringify = function (obj, indent) { " +
					"if (indent === void 0) { indent = 2; } " +
					"var cache = [];" +
					"if(obj === null || obj ==='' || obj === undefined) return undefined;" +
					"var retVal = JSON.stringify(obj, function (key, value)" +
					"{ if(typeof value === 'object' && (value == document || value == window)) return value.toString();return typeof value === 'object' && value !== null ? cache.indexOf(value) !== -1 ? undefined : cache.push(value) && value : value;}, indent); " +
					"cache = null; return retVal;}; ";
			return js;
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(LOG_TAG, "onPageStarted url : " + url);
			if (talrifenView.getPluginName() != null && talrifenView.getPluginName().equals("WebView")) {
				webView.loadUrl(injectJavaScriptIntoPage());
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(LOG_TAG, "onPageFinished url : " + url);

			// setupWebView starts with scrollbars off, so they are turned on, as overlays, only
			// once the first page has finished.
			if (!setting) {
				setting = true;
				view.setHorizontalScrollBarEnabled(true);
				view.setHorizontalScrollbarOverlay(true);
				view.setVerticalScrollBarEnabled(true);
				view.setVerticalScrollbarOverlay(true);
			}

			// Every finished load sends DocumentComplete for this handle and a LocationURL device
			// event, both carrying the URL.
			TalrifenApplication application = talrifenView.getApplication();
			application.sendWrapperEvent(TalrifenWebView.this.getHandle(), "_on_plugin_event", "DocumentComplete", url);
			application.sendWrapperDeviceEvent("LocationURL", url);

			super.onPageFinished(view, url);
		}

		/**
		 * The load stays paused until a dialog button calls proceed or cancel on the handler
		 * captured by the listeners. The message text falls back to a fixed English prompt when
		 * the ssl_invalid resource is missing.
		 */
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

			AlertDialog.Builder builder = new AlertDialog.Builder(talrifenView.getContext());
			String message;
			try {
				message = ResourceUtils.getInstance().getStringFromResourceName("ssl_invalid");
			} catch (Resources.NotFoundException e) {
				message = "The SSL certificate is invalid. Continue?";
			}
			builder.setMessage(message);

			String ok = ResourceUtils.getInstance().getStringFromResourceName("ok");
			String cancel = ResourceUtils.getInstance().getStringFromResourceName("cancel");

			builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Flags for which scroll limits the renderer last hit. All four start false (bottom by its
	 * initializer, the rest by Java defaults and the constructor), and set() clears all four.
	 */
	private class WebViewEdge {
		protected boolean left, right, top, bottom = false;

		protected WebViewEdge() {
			top = right = left = false;
		}

		protected void set() {
			top = bottom = left = right = false;
		}
	}

	/**
	 * WebView subclass that records edge flags from over-scroll callbacks and keeps ancestors from
	 * taking its touch streams.
	 */
	private class WebRenderer extends WebView {
		protected WebViewEdge edge;
		private TalrifenWebView parent;

		public WebRenderer(Context context, TalrifenWebView parent) {
			super(context);
			// Writes the outer m_Ctx, which onShowFileChooser casts to TalrifenActivity, so the
			// context given here must be that activity.
			m_Ctx = context;
			this.parent = parent;
			edge = new WebViewEdge();
		}

		@Override
		protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

			if (clampedX) {
				int w = getWidth();
				int hsr = computeHorizontalScrollRange();

				if (w == hsr) {
					edge.left = true;
					edge.right = true;
				} else if (scrollX <= 0) {
					edge.left = true;
				} else {
					edge.right = true;
				}
			} else {
				edge.left = false;
				edge.right = false;
			}

			if (clampedY) {
				int h = getHeight();
				int vsr = computeVerticalScrollRange();

				if (h == vsr) {
					edge.top = true;
					edge.bottom = true;
				} else if (scrollY <= 0) {
					edge.top = true;
				} else {
					edge.bottom = true;
				}
			} else {
				edge.top = false;
				edge.bottom = false;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			requestDisallowInterceptTouchEvent(true);
			return super.onTouchEvent(ev);
		}

		/**
		 * True when content fits exactly in both directions, so there is nothing to scroll.
		 */
		private boolean isPacked() {
			return getWidth() == computeHorizontalScrollRange() && getHeight() == computeVerticalScrollRange();
		}
	}

	private static final String LOG_TAG = "TalrifenWebView";
	/**
	 * Set by the WebRenderer constructor, not by this class's constructors.
	 */
	private Context m_Ctx;
	/**
	 * The renderer, created by setupWebView; stays null when the two-argument constructor with a
	 * TalrifenView is used.
	 */
	private WebView webView = null;
	/**
	 * Host ids from setHandle, used as the source of wrapper events and as the key for rectangle
	 * lookups in updatePosition.
	 */
	private long handle;
	private long parentHandle;
	/**
	 * Visibility the host asked for. hide and show leave it unchanged, so updatePosition can
	 * restore a bound-hidden view only while this stays true.
	 */
	private boolean visible = true;
	/**
	 * True only while updatePosition has hidden the frame for an empty bound, so a later non-empty
	 * bound reshows only what it hid itself.
	 */
	private boolean hiddenByBound = false;
	/**
	 * Read at event time by the touch and click listeners that setProperty installs.
	 */
	private boolean enable = true;
	private String pluginName;
	private TalrifenApplication application;
	/**
	 * Output URI of the last camera or camcorder intent; onActivityResult uses it when the result
	 * carries no data URI.
	 */
	private Uri mediaUri = null;

	/**
	 * Pending callback from the page's file input; each one must get exactly one onReceiveValue
	 * before WebView will open another chooser.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * Kept only while a permission request is outstanding, so onRequestPermissionsResult can
	 * resume the chooser.
	 */
	private WebChromeClient.FileChooserParams mFileChooserParams;

	public TalrifenWebView(Context context) {
		super(context);
		// The frame starts without touch focus; setFocus later hands focus to the renderer when
		// the window manager activates it.
		this.setFocusableInTouchMode(false);
		this.clearFocus();
		setupWebView();
	}

	/**
	 * Builds no renderer and ignores parent, so webView stays null here.
	 */
	public TalrifenWebView(Context context, TalrifenView parent) {
		super(context);
	}

	public TalrifenWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setFocusableInTouchMode(false);
		this.clearFocus();
		setupWebView();
	}

	public TalrifenWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusableInTouchMode(false);
		this.clearFocus();
		setupWebView();
	}

	@SuppressLint({"InlinedApi", "NewApi"})
    private void setupWebView() {
		final TalrifenWebView talrifenWebView = this;
		// Order matters for later code: the renderer is created and configured first, then added
		// as a child at the end so layout and updatePosition can find it.
		webView = new WebRenderer(getContext(), this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                WebSettings settings = newWebView.getSettings();
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setSupportMultipleWindows(true);
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

				return true;
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

				((TalrifenActivity)m_Ctx).setTalrifenWebViewInterface(talrifenWebView);
				// Any earlier pending callback gets null first, so the page's previous input is
				// not left waiting before the new one replaces it.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
				}

				mFilePathCallback = filePathCallback;
				prepareSelectChooser(fileChooserParams);

				// Returning true claims the request, so this view must later answer the callback
				// through onActivityResult.
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClientClass(this));
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Media may start without a user gesture.
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// Pinning text zoom at 100 keeps pages from scaling with the system font size setting.
		webView.getSettings().setTextZoom(100);
		webView.setDownloadListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Allows some mixed http/https content on Lollipop and above, where WebView blocks it
			// by default.
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// Scrollbars stay off until onPageFinished turns them on after the first page.
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.addJavascriptInterface(new ScriptContext(this), "talrifen");
		webView.setFocusableInTouchMode(false);
		webView.clearFocus();

		// Forwarding a key still returns false, so the renderer also handles the same back or menu
		// release.
		webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Forward back/menu key releases to the enclosing TalrifenView
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
                    // getParent here is the outer frame's, so the search starts above the frame
                    // rather than at the renderer.
                    ViewParent parent = getParent();
                    do {
						if (parent instanceof TalrifenView) {
							((TalrifenView) parent).sendKeyEvent(event);
							break;
						}
						parent = parent.getParent();
                    } while (parent != null);
					return false;
                }
                return false;
            }
        });

		// Transparent background lets host content beneath show through until the page paints.
		webView.setBackgroundColor(Color.TRANSPARENT);

		// Initial full-size placement; updatePosition replaces these params with offsets from the
		// element rectangles.
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.gravity = Gravity.TOP | Gravity.LEFT;
		this.addView(webView, p);
	}

	/**
	 * Result of the chooser, camera or recorder launched with WEBVIEW_FILE_CHOOSER. Requires a
	 * pending mFilePathCallback from onShowFileChooser.
	 */
	public void onActivityResult(int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {

			// Capture apps given EXTRA_OUTPUT may return no data intent or no URI, so mediaUri
			// stands in and parseResult turns it into the Uri array.
			if (data == null) {
				data = new Intent();
			}
			if (data.getData() == null) {
				data.setData(mediaUri);
			}

			mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
		} else {
			// Any non-OK result answers null, which the page sees as a cancelled selection.
			mFilePathCallback.onReceiveValue(null);
		}
		// Cleared so the next onShowFileChooser starts with no pending callback.
		mFilePathCallback = null;
	}

	/**
	 * Resumes the chooser with the saved params whatever the user granted; runSelectChooser checks
	 * each permission again, so a denied one drops its capture option or falls back to browsing.
	 */
	public void onRequestPermissionsResult() {
		runSelectChooser(mFileChooserParams);
	}

	private void prepareSelectChooser(FileChooserParams fileChooserParams) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean needCemeraPermission = false;
			boolean needRecorderPermission = false;
			String[] MIME_Types = fileChooserParams.getAcceptTypes();

			for (String mimeType : MIME_Types) {
				if (mimeType.toLowerCase().contains("image/") ||
					mimeType.toLowerCase().contains("video/") ||
                    mimeType.toLowerCase().contains("capture")
                ) {
					needCemeraPermission = true;
                } else if (mimeType.toLowerCase().contains("audio/") ) {
                    needRecorderPermission = true;
				}
			}

			List<String> permissions = new ArrayList<>();
			if (needCemeraPermission && !isGranted(Manifest.permission.CAMERA)) {
				permissions.add(Manifest.permission.CAMERA);
			}
			if (needRecorderPermission && !isGranted(Manifest.permission.RECORD_AUDIO)) {
				permissions.add(Manifest.permission.RECORD_AUDIO);
			}
			if (permissions.size() > 0) {
				mFileChooserParams = fileChooserParams;
				String[] array = new String[permissions.size()];
				permissions.toArray(array);
				Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
				activity.requestPermissions(array, Constant.WEBVIEW_PERMISSIONS_REQUEST_CODE);
				return;
			}
		}

		runSelectChooser(fileChooserParams);
	}

	private void runSelectChooser(FileChooserParams fileChooserParams) {

		boolean isCapture = fileChooserParams.isCaptureEnabled();
		String[] MIME_Types = fileChooserParams.getAcceptTypes();

		if (isCapture && MIME_Types.length == 1) {
			if (MIME_Types[0].toLowerCase().contains("image/") && isGranted(Manifest.permission.CAMERA)) {
				runCamera(false);
			} else if (MIME_Types[0].toLowerCase().contains("video/") && isGranted(Manifest.permission.CAMERA)) {
				runCamera(true);
			} else if (MIME_Types[0].toLowerCase().contains("audio/") && isGranted(Manifest.permission.RECORD_AUDIO)) {
				runAudioRecord();
			} else {
				openFileStorageBrowser(fileChooserParams);
			}
		} else if (MIME_Types.length > 0) {

			boolean enableCamera = false;
			boolean enableCamcorder = false;
			boolean enableAudioRecorder = false;

			for (String mimeType : MIME_Types) {
				if (mimeType.toLowerCase().contains("image/") ||
					mimeType.toLowerCase().contains("capture=camera")) {
					enableCamera = true;
				} else if (mimeType.toLowerCase().contains("video/") ||
						   mimeType.toLowerCase().contains("capture=camcorder")) {
					enableCamcorder = true;
				} else if (mimeType.toLowerCase().contains("audio/") ||
						   mimeType.toLowerCase().contains("capture=microphone")) {
					enableAudioRecorder = true;
				}
			}

			if (enableCamera || enableCamcorder || enableAudioRecorder) {
				showChooserPopup(enableCamera,enableCamcorder,enableAudioRecorder, fileChooserParams);
			} else {
				openFileStorageBrowser(fileChooserParams);
			}

		} else {
			openFileStorageBrowser(fileChooserParams);
		}
	}

	/**
	 * createCameraIntent and createCamcorderIntent already set EXTRA_OUTPUT to mediaUri, so the
	 * extra put here repeats the same value.
	 */
	private void runCamera(boolean isCamcorder) {

		Intent intent;

		if (isCamcorder) {
			intent = createCamcorderIntent();
		} else {
			intent = createCameraIntent();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);

		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
		// Every chooser path uses the same request code, so their results all arrive in
		// onActivityResult.
		activity.startActivityForResult(intent, Constant.WEBVIEW_FILE_CHOOSER);
	}

	/**
	 * No output URI is set for audio, so the returned data intent must carry the recording's URI.
	 */
	private void runAudioRecord() {

        Intent intent = createAudioRecordIntent();

		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
		activity.startActivityForResult(intent, Constant.WEBVIEW_FILE_CHOOSER);
	}

	private void openFileStorageBrowser(FileChooserParams fileChooserParams) {

		Intent intent = createBrowseIntent(fileChooserParams);

		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
		activity.startActivityForResult(intent, Constant.WEBVIEW_FILE_CHOOSER);
	}

	/**
	 * Capture intents are added only when their permission is granted. With at least one, an
	 * ACTION_CHOOSER lists them as initial entries beside the browse intent; with none, the browse
	 * intent starts alone. Creating a capture intent also sets mediaUri.
	 */
	private void showChooserPopup(boolean enableCamera, boolean enableCamcorder, boolean enableRecorder, FileChooserParams fileChooserParams) {

		List<Intent> intents = new ArrayList<>();
		if (enableCamera && isGranted(Manifest.permission.CAMERA)) {
			intents.add(createCameraIntent());
		}
		if (enableCamcorder && isGranted(Manifest.permission.CAMERA)) {
			intents.add(createCamcorderIntent());
		}
		if (enableRecorder && isGranted(Manifest.permission.RECORD_AUDIO)) {
			intents.add(createAudioRecordIntent());
		}

		Intent contentSelectionIntent = createBrowseIntent(fileChooserParams);
		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();

		if (intents.size() > 0) {
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[] {}));
			activity.startActivityForResult(chooserIntent, Constant.WEBVIEW_FILE_CHOOSER);
		} else {
			activity.startActivityForResult(contentSelectionIntent, Constant.WEBVIEW_FILE_CHOOSER);
		}
	}

	/**
	 * Prefers the intent built from the page's params. If that throws, it falls back to
	 * ACTION_GET_CONTENT for any type, and multiple-selection mode adds EXTRA_ALLOW_MULTIPLE to
	 * either.
	 */
	private Intent createBrowseIntent(FileChooserParams fileChooserParams) {
		Intent intent;

		try {
			intent = fileChooserParams.createIntent();
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
		}

		if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
		return intent;
	}

	private Intent createCameraIntent() {

        Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFil = null;

        try {
			photoFil = FileUtils.createMediaFile(activity, Environment.DIRECTORY_PICTURES, "jpg");
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Error occurred while creating the photo File");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            assert photoFil != null;
            mediaUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFil);
        } else {
            mediaUri = Uri.fromFile(photoFil);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
        return intent;
    }

	/**
	 * Same steps as createCameraIntent, for an mp4 file in the movies directory.
	 */
	private Intent createCamcorderIntent() {

		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		File videoFile = null;

		try {
			videoFile = FileUtils.createMediaFile(activity, Environment.DIRECTORY_MOVIES, "mp4");
		} catch (IOException ex) {
			Log.e(LOG_TAG, "Error occurred while creating the photo File");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			assert videoFile != null;
			mediaUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", videoFile);
		} else {
			mediaUri = Uri.fromFile(videoFile);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
		return intent;
	}

    private Intent createAudioRecordIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

	/**
	 * Below M, permissions are granted at install, so this returns true.
	 */
	public boolean isGranted(String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
			int status = activity.checkSelfPermission(permission);
			return status == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	@SuppressLint("NewApi")
	private void setProperty(TalrifenWebView webView) {

		webView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);
				v.setHapticFeedbackEnabled(enable);
				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setPressed(enable);
				v.setSelected(enable);
				return false;
			}
		});

		webView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);
				v.setHapticFeedbackEnabled(enable);
				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setPressed(enable);
				v.setSelected(enable);
			}
		});

		if (visible) {
			webView.setVisibility(View.VISIBLE);
			webView.onVisibilityChanged(webView, View.VISIBLE);

		} else {
			webView.setActivated(false);

			webView.setFocusable(false);
			webView.setVisibility(View.INVISIBLE);
			webView.onVisibilityChanged(webView, View.INVISIBLE);
		}
	}

	/**
	 * The edge and isPacked accessors cast webView to WebRenderer, which holds whenever
	 * setupWebView built it.
	 */
	public boolean isEdgeLeft() {
		return ((WebRenderer)webView).edge.left;
	}

	public boolean isEdgeRight() {
		return ((WebRenderer)webView).edge.right;
	}

	public boolean isEdgeTop() {
		return ((WebRenderer)webView).edge.top;
	}

	public boolean isEdgeBottom() {
		return ((WebRenderer)webView).edge.bottom;
	}

	public boolean isPacked() {
		return ((WebRenderer)webView).isPacked();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Each touch reports to the window manager first, so focus can move to this window before
		// the event is dispatched.
		TalrifenWindowManager.getInstance().updateFocus(this, event);

		return super.dispatchTouchEvent(event);
	}

	@Override
	public String getPluginName() {
		return pluginName;
	}

	/**
	 * Object ids are not kept: the setter ignores its argument and the getter returns null.
	 */
	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public TalrifenApplication getApplication() {
		return application;
	}

	@Override
	public boolean isView() {
		return true;
	}

	@Override
	public void init() {
	}

	@Override
	public void release() {

		if (webView != null) {
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();
		}

		this.removeAllViews();
		this.destroyDrawingCache();
	}

	@Override
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;

	}

	@Override
	public void setObjectId(String objectId) {
	}

	@Override
	public void setApplication(TalrifenApplication application) {
		this.application = application;
	}

	@Override
	public void setHandle(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;
		Log.e(LOG_TAG, "setHandle handle : " + handle + " parentHandle : " + parentHandle);
	}

	@Override
	public long getHandle() {
		return handle;
	}

	@Override
	public long getParentHandle() {
		return parentHandle;
	}

	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException {
		this.setActivated(false);

		this.setFocusable(false);
		this.setVisibility(View.INVISIBLE);
		this.onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public void show() throws TalrifenPluginException {
		this.setVisibility(View.VISIBLE);
		this.onVisibilityChanged(this, View.VISIBLE);
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		return visible;
	}

	@Override
	public void setVisible(boolean isVisible) throws TalrifenPluginException {
		visible = isVisible;
		this.setProperty(this);
	}

	@Override
	public void setEnable(boolean bEnable) throws TalrifenPluginException {
		enable = bEnable;
		this.setProperty(this);
	}

	@Override
	public void updatePosition() throws TalrifenPluginException {
		int scrolly = 0;
		if (getParent() instanceof TalrifenView) {
			TalrifenView talrifenView = (TalrifenView)getParent();
			if (talrifenView.getRenderer() != null) {
				scrolly = talrifenView.getRenderer().getScrollY();
			}
		}

		Rect obound = TalrifenElementUtils.getRect(this.getHandle());
		Rect rbound = TalrifenElementUtils.getRealBoundRect(this.getHandle());
		// Missing rectangles count as empty, so an unknown handle hides the frame instead of
		// failing.
		if (rbound == null) {
			rbound = new Rect();
		}
		if (obound == null) {
			obound = new Rect();
		}

		if (rbound.isEmpty()) {
			hiddenByBound = true;
			hide();
		} else if (hiddenByBound) {
			hiddenByBound = false;
			if (visible)
				show();
		}

        // Both rectangles shift by the same amount, so only the frame moves and the renderer's
        // offset inside it stays the same.
        if (scrolly != 0) {
            obound.offset(0, -scrolly);
			rbound.offset(0, -scrolly);
        }

        // Makes obound relative to rbound. Example: obound (100,300,500,900), rbound
        // (100,400,500,800) gives obound at (0,-100) sized 400x600, so the renderer sits 100px
        // above the frame top and the 400x400 frame at left 100, top 400 clips it.
        obound.offsetTo(obound.left - rbound.left, obound.top - rbound.top);

        FrameLayout.LayoutParams p = new LayoutParams(rbound.width(), rbound.height());
        p.setMargins(rbound.left, rbound.top, rbound.right, rbound.bottom);
		p.gravity = Gravity.TOP | Gravity.LEFT;

		// Assumes the frame's parent is a FrameLayout; with no parent the frame placement is
		// skipped.
		FrameLayout layout = (FrameLayout) getParent();
		if (layout != null) {
			layout.updateViewLayout(this, p);
		}

		p = new LayoutParams(obound.width(), obound.height());
		p.setMargins(obound.left, obound.top, obound.right, obound.bottom);
		p.gravity = Gravity.TOP | Gravity.LEFT;
		// The renderer is positioned only while it is still this frame's child.
		if (webView != null && webView.getParent() == this) {
			this.updateViewLayout(webView, p);
		}
	}

	@Override
	public String getProperty(String jsonParam) throws TalrifenPluginException {
		return null;
	}

	@Override
	public void setProperty(String propName, String propValue) throws TalrifenPluginException {
	}

	@Override
	public String callMethod(String name, final String args) throws TalrifenPluginException {
		Log.i(LOG_TAG, "callMethod name : " + name + " args : " + args);

		boolean returnValue = false;



			final String arguments = args;
			switch (name) {
				case "Navigate":
					if (webView != null) {
						// javascript: URLs are evaluated on the UI thread through post. A non-UI
						// caller blocks on the latch until the callback fills result; a UI-thread
						// caller returns at once with null, since the callback cannot run before
						// this method returns. An interrupt restores the flag and returns what
						// result holds.
						if (args.startsWith("javascript:")) {

							final CountDownLatch latch = new CountDownLatch(1);
							final String[] result = new String[1];
							webView.post(new Runnable() {

								@Override
								public void run() {
									webView.evaluateJavascript(arguments, new ValueCallback<String>() {
										@Override
										public void onReceiveValue(String s) {
											// Unquotes the JSON-encoded result: escaped \n
											// sequences become real newlines, all other
											// backslashes are dropped, then one or two leading
											// quotes and the same number of trailing characters
											// are removed. Example: a script returning the text
											// {"a":1} yields "{\"a\":1}" from WebView and {"a":1}
											// here.
											s = s.replaceAll("\\\\n", "\\\n");
											s = s.replaceAll("\\\\", "");
											if (s.length() >= 4 && s.charAt(0) == '\"' && s.charAt(1) == '\"') {
												StringBuilder strChg = new StringBuilder(s);
												strChg.delete(0, 2);
												strChg.delete(strChg.length() - 2, strChg.length());
												s = strChg.toString();
											} else if (s.length() >= 2 && s.charAt(0) == '\"') {
												StringBuilder strChg = new StringBuilder(s);
												strChg.delete(0, 1);
												strChg.delete(strChg.length() - 1, strChg.length());
												s = strChg.toString();
											}

											result[0] = s;
											latch.countDown();
										}
									});
								}
							});
							if (!ThreadUtils.isUiThread()) {

								try {
									latch.await();
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
							}

							return result[0];
						}

						// A plain URL loads directly on the calling thread, unlike the script
						// path, and returns "true".
						webView.loadUrl(args);
						returnValue = true;
					}
					break;
				case "GoBack":
					// Returns "true" only when history allowed the move; with no history the call
					// is a no-op returning "false".
					if (webView != null && webView.canGoBack()) {
						webView.goBack();
						returnValue = true;
					}
					break;

				case "GoForward":
					if (webView != null && webView.canGoForward()) {
						webView.goForward();
						returnValue = true;
					}
					break;

				case "Refresh":
					if (webView != null) {
						webView.reload();
						returnValue = true;
					}
					break;

				// Both names behave the same: they block off the UI thread like Navigate, run only
				// for the "WebView" plugin name, and return the raw JSON result without unquoting.
				// Other plugin names fall through to "false".
				case "InjectScript":
				case "InjectScriptAsync":
					if (webView != null && getPluginName() != null && getPluginName().equals("WebView")) {

						final CountDownLatch latch = new CountDownLatch(1);
						final String[] result = new String[1];

						final String script = "javascript:" + args;
						webView.post(new Runnable() {

							@Override
							public void run() {
								webView.evaluateJavascript(script, new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String s) {
										result[0] = s;
										latch.countDown();
									}
								});
							}
						});
						if (!ThreadUtils.isUiThread()) {

							try {
								latch.await();
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}

						return result[0];
					}
					break;

				default:
					Log.i(LOG_TAG, "methodName : " + name);
					break;

			}


		return (returnValue == true) ? "true" : "false";
	}

	/**
	 * Bitmap capture and the map and window queries below are not supported: they do nothing or
	 * return null, zero or false.
	 */
	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {
	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {
	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {
		return null;
	}

	@Override
	public void setCenterLocation(int latitude, int longitude) throws TalrifenWindowException {
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException {
		return false;
	}

	@Override
	public void resize(Rect bound) throws TalrifenWindowException {
	}

	@Override
	public void setup(long handle, long parentWindowHandle) {
		setHandle(handle, parentWindowHandle);
	}

	@Override
	public void imeAction(int eventType, int windowHandle, long calval) {
	}

	@Override
	public void clipboardAction(int windowHandle, long calval) {
	}

	@Override
	public void setFocus(boolean active, MotionEvent event) {

		if (hasFocus() && !active) {
			Log.v(LOG_TAG, "TalrifenWebview_Focus Kill - HandleID: " + getHandle());
			webView.setFocusableInTouchMode(false);
			webView.clearFocus();
		} else if (!hasFocus() && active) {
			Log.v(LOG_TAG, "TalrifenWebview_Focus Set - HandleID: " + getHandle());
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus(FOCUS_DOWN);

			ViewParent parent = getParent();
			do {
				if (parent instanceof TalrifenView) {
					event.setAction(MotionEvent.ACTION_DOWN);
					((TalrifenView) parent).childToParentNotify(true, event, 0);
					break;
				}
				parent = parent.getParent();
			} while(parent != null);
		}
	}

	@Override
	public void childToParentNotify(boolean isChildFocused, MotionEvent event, long handle) {
	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {

		// Each hover event asks the window manager for accessibility focus on this handle before
		// normal dispatch.
		TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());
		return super.dispatchHoverEvent(event);
	}

	@Override
	public void setAccessibilityFocus(boolean active) {
		if (webView == null){
			return;
		}

		if (active) {
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus(FOCUS_DOWN);
		} else {
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Matches attachment; filename=name, optionally quoted, running to the end of the header,
	 * ignoring case; group 2 is the name without quotes. Example: attachment;
	 * filename="report.pdf" gives report.pdf. An inline disposition does not match, so
	 * guessFileName's result stays.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN =
			Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
					Pattern.CASE_INSENSITIVE);

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

		final Uri downloadUri = Uri.parse(url);
		String filename = null;

		// With a disposition header, the regex result overrides guessFileName; without one, the
		// URL's last path segment is used, e.g. .../files/a.zip gives a.zip.
		if (contentDisposition != null && !contentDisposition.isEmpty()) {

			filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
			try {
				final Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
				if (m.find()) {
					filename = m.group(2);
					if (filename != null) {
						// lastIndexOf gives -1 without a slash, so index is 0 and the name is
						// kept; "dir/a.txt" becomes a.txt.
						int index = filename.lastIndexOf('/') + 1;
						if (index > 0) {
							filename = filename.substring(index);
						}
					}
				}
			} catch (IllegalStateException ex) {
				Log.e(LOG_TAG, "match operation failed.", ex);
			}
		} else {
			filename = downloadUri.getLastPathSegment();
		}

		if (filename != null && !filename.isEmpty()) {
			// A missing or generic type is derived from the extension. A name without a dot uses
			// the whole name as the extension, which usually maps to nothing and ends as
			// application/octet-stream below.
			if (mimetype == null || mimetype.isEmpty() || mimetype.equalsIgnoreCase("application/octet-stream")) {
				MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
				String ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
				ext = ext.toLowerCase();
				mimetype = mimeTypes.getMimeTypeFromExtension(ext);
			}
		}
		if (mimetype == null || mimetype.isEmpty()) {
			mimetype = "application/octet-stream";
		}

		Log.d(LOG_TAG, "onDownloadStart: filename = \"" + filename + "\", mimetype = " + mimetype);

		Activity activity = TalrifenPluginManager.getInstance().getActivity();

		boolean download = false;
		// A specific type first tries an app that views the URL with that type. If one resolves,
		// it opens and nothing is downloaded; if the launch throws, download stays false and the
		// request ends. No matching app, or a generic type, leads to a download.
		if (!mimetype.equalsIgnoreCase("application/octet-stream")) {

			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(downloadUri, mimetype);

			ResolveInfo info = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null) {
				try {
					activity.startActivity(intent);
					download = false;
				} catch (ActivityNotFoundException ignored) {
					ignored.printStackTrace();
				}
			} else {
				download = true;
			}
		} else {
			download = true;
		}

		if (download) {
			// A URL with no path segment and no disposition leaves filename null, and nothing is
			// enqueued.
			if (filename == null) {
				Log.e(LOG_TAG, "onDownloadStart: filename is NULL.");
				return;
			}

			// The request saves into the public Downloads directory under filename with a
			// notification on completion; mkdirs runs first so the directory exists before
			// enqueue.
			final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			final DownloadManager.Request request = new DownloadManager.Request(downloadUri);
			request.setTitle(filename);
			request.setDescription(url);
			request.setMimeType(mimetype);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
			downloadManager.enqueue(request);
		}
	}
}
