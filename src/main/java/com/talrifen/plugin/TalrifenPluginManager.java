/*
 * Keeps a registry that maps plugin names to loadable classes, builds plugin and plugin-view
 * instances from it, and runs plugin commands on one background thread. The constructor fills the
 * registry with built-in classes found by the class loader, then merges entries from an XML
 * resource named plugins when the app has one. The load overloads merge more XML, through either a
 * SAX handler or a pull-parser loop, and both feed one tag-tracking handler. Created instances are
 * kept in two synchronized maps keyed by object id, so they can be looked up, removed or released
 * together. Commands go into a blocking queue that a worker thread drains, and callbacks are sent
 * through ThreadUtils to the owning application as device events.
 */
package com.talrifen.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenPluginManager 
{
	/**
	 * One registry entry. The stored name can differ from the map key it sits under, for example
	 * key Acceleration with name AccelListener, so lookups always go by the key and never by
	 * getName.
	 */
	protected class PluginConfig {
		private String name;
		private Class<? extends TalrifenIPlugin> pluginClass;

		protected PluginConfig(String name, Class<? extends TalrifenIPlugin> pluginClass) {
			this.name = name;
			this.pluginClass = pluginClass;
		}

		public String getName() {
			return name;
		}

		public Class<? extends TalrifenIPlugin> getPluginClass() {
			return pluginClass;
		}
	}

	/**
	 * SAX adapter that copies each element's attributes into a map and forwards document and tag
	 * events to a PluginConfigHandler. That handler writes into the same config map, so SAX
	 * parsing and pull parsing apply one set of rules.
	 */
	protected class PluginConfigDefaultHandler extends DefaultHandler2 {
		private Map<String, PluginConfig> pluginConfigs;
		private PluginConfigHandler handler;

		public PluginConfigDefaultHandler(Map<String, PluginConfig> pluginConfigs) {
			this.pluginConfigs = pluginConfigs;
			this.handler = new PluginConfigHandler(pluginConfigs);
		}

		public Map<String, PluginConfig> getPluginConfigs() {
			return pluginConfigs;
		}

		// External entities are never resolved
		@Override
		public InputSource resolveEntity(String name, String publicId,
				String baseURI, String systemId) throws SAXException, IOException {
			// Every external entity expands to an empty reader, so parsing never fetches content
			// from a file or the network through an entity reference.
			return new InputSource(new StringReader(""));
		}

		public void endDocument() throws SAXException {
			handler.endDocument();
		}

		public void startDocument() throws SAXException {
			handler.startDocument();
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			handler.endTag(qName);
		}

		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			// Attributes are keyed by qualified name because a parser that is not namespace aware,
			// as the default factory is, may leave local names empty.
			Map<String, String> parameters = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				String attId = atts.getQName(i);
				String attValue = atts.getValue(attId);
				parameters.put(attId, attValue);
			}
			// Tags are also passed by qualified name, which matches what the pull-parser path
			// passes from getName.
			handler.startTag(qName, parameters);
		}

	}

	/**
	 * Small state machine over two flags. A plugin element counts only while inside a
	 * plugin-config element, and a second plugin start before the first one closes is ignored. Tag
	 * names are compared without regard to case, so PLUGIN and plugin match alike.
	 */
	protected class PluginConfigHandler {
		private boolean startedPluginConfig;
		private Map<String, PluginConfig> pluginConfigs;
		private boolean startedPlugin;

		public PluginConfigHandler(Map<String, PluginConfig> pluginConfigs) {
			this.pluginConfigs = pluginConfigs;
		}

		public Map<String, PluginConfig> getPluginConfigs() {
			return pluginConfigs;
		}

		public void endDocument() {
		}

		public void startDocument() {
			// Each document starts outside any element, whatever a previous document left behind.
			startedPluginConfig = false;
			startedPlugin = false;
		}

		public void endTag(String name) {
			// Traced for a config element that wraps one plugin element: the config start sets
			// startedPluginConfig, the plugin start sets startedPlugin and registers the entry,
			// the plugin end clears startedPlugin, and the config end clears startedPluginConfig.
			if (startedPluginConfig
					&& startedPlugin
					&& name.compareToIgnoreCase(Constant.PLUGIN) == 0) {
				startedPlugin = false;
				return;
			}
			// Closing the config element clears only its own flag, so a plugin element left open
			// is still open when a later config element starts.
			if (startedPluginConfig
					&& name.compareToIgnoreCase(Constant.PLUGIN_CONFIG) == 0) {
				startedPluginConfig = false;
				return;
			}
		}

		public void startTag(String name, Map<String, String> atts) {
			if (startedPluginConfig
					&& !startedPlugin
					&& name.compareToIgnoreCase(Constant.PLUGIN) == 0) {
				startedPlugin = true;
				// A missing attribute comes back as null, so an element without a name attribute
				// is stored under a null key in the HashMap.
				String pluginName = atts.get(Constant.NAME);
				String className = atts.get(Constant.CLASS);
				String view = atts.get(Constant.VIEW);

				// isView becomes true only when the view attribute equals Constant.TRUE ignoring
				// case; a missing attribute leaves it false.
				boolean isView = false;
				if (view == null) {
				} else {
					if (view.equalsIgnoreCase(Constant.TRUE)) {
						isView = true;
					}
				}
				try {
					// The class is loaded through the manager's own class loader. The cast is
					// unchecked, and a name already in the map has its entry replaced, which lets
					// XML override a built-in entry with the same key.
					Class<TalrifenIPlugin> pluginClass = (Class<TalrifenIPlugin>) TalrifenPluginManager.class
							.getClassLoader().loadClass(className);
					if (pluginClass != null) {
						pluginConfigs.put(pluginName, new PluginConfig(
								pluginName, pluginClass));
					}
				} catch (ClassNotFoundException e) {
					// A class that cannot be found is logged and skipped, and parsing goes on with
					// the next element.
					e.printStackTrace();
					Log.e("TalrifenPluginManager", "Plugin class not found", e);
				}
				return;
			}
			// A config start is recognized only while no config element is open, so nested config
			// elements do not reset the state.
			if (!startedPluginConfig
					&& name.compareToIgnoreCase(Constant.PLUGIN_CONFIG) == 0) {
				startedPluginConfig = true;
				return;
			}
		}
	}

	/**
	 * Background thread that drains the manager's shared queue and runs execute and then release
	 * on each command in arrival order.
	 */
	protected class PluginWorker extends Thread {
		private BlockingQueue<TalrifenPluginCommand> queue;
		private TalrifenPluginManager pluginManager;
		private boolean ended;
		/**
		 * Poll timeout in seconds. Waiting with a timeout instead of blocking forever lets the
		 * loop recheck ended, so end() takes effect within about this long once the current
		 * command finishes.
		 */
		private int timeout = 3;

		public PluginWorker(TalrifenPluginManager pluginManager) {
			setName("nx-plugin");
			this.pluginManager = pluginManager;
			queue = pluginManager.getQueue();
			ended = false;
		}

		/**
		 * A runtime exception from a command is not caught here, so it ends the thread. isAlive
		 * then returns false, and the next startWorker call creates a fresh worker for the
		 * commands still queued.
		 */
		public void run() {
			try {
				while (!ended) {
					TalrifenPluginCommand command = queue.poll(timeout, TimeUnit.SECONDS);
					if (command != null) {
						command.execute();
						command.release();
					}
				}
			} catch (InterruptedException e) {
				// An interrupt during the wait stops the loop. Commands still in the queue stay
				// there until another worker is started.
				ended = true;
				e.printStackTrace();
			}
		}

		public void end() {
			ended = true;
		}
	}

	/**
	 * Runnable that carries one callback. run reports the plugin's object id, the callback name
	 * and the parameters to the plugin's application through sendDeviceEvent, then clears its
	 * strings, so the object is meant to be used once.
	 */
	protected class PluginCallback implements Runnable {
		private TalrifenPlugin plugin;
		private String callbackName;
		private String parameters;

		public PluginCallback(TalrifenPlugin plugin, String callbackName,
				String parameters) {
			super();
			this.plugin = plugin;
			this.callbackName = callbackName;
			this.parameters = parameters;
		}

		/**
		 * Sets the name and parameters to null but keeps the plugin reference. A second run after
		 * this would send nulls.
		 */
		public void release() {
			callbackName = "";
			callbackName = null;

			parameters = "";
			parameters = null;
		}

		public String getCallbackName() {
			return callbackName;
		}

		public void setCallbackName(String callbackName) {
			this.callbackName = callbackName;
		}

		public String getParameters() {
			return parameters;
		}

		public void setParameters(String parameters) {
			this.parameters = parameters;
		}

		public TalrifenPlugin getPlugin() {
			return plugin;
		}

		public void setPlugin(TalrifenPlugin plugin) {
			this.plugin = plugin;
		}

		public void run() {
			TalrifenApplication application = plugin.getApplication();
			application.sendDeviceEvent(plugin.getObjectId(),  callbackName,
					parameters);

			release();
		}

		protected void callback() {
			// Hands this runnable to ThreadUtils.runOnUiThread and returns at once; the caller
			// gets no result and no failure from the event delivery.
			ThreadUtils.runOnUiThread(this);
		}

	}

	// Parser Factory instance
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();

	/**
	 * Always the application context, because createInstance passes getApplicationContext.
	 */
	private Context context;
	/**
	 * Plain HashMap; the public registry methods reach it under the manager's lock.
	 */
	private Map<String, PluginConfig> pluginConfigs;
	/**
	 * Live plugin instances keyed by object id; a new instance with an existing id replaces the
	 * old one.
	 */
	private Map<String, TalrifenPlugin> objects;
	private Map<String, TalrifenPluginView> viewObjects;
	/**
	 * Unbounded queue shared with the worker, so put never waits for free space.
	 */
	private BlockingQueue<TalrifenPluginCommand> queue;
	private PluginWorker worker;
	/**
	 * Single shared instance, set only inside createInstance under the class lock.
	 */
	private static TalrifenPluginManager INSTANCE;

	private static final String LOG_TAG = "TalrifenPluginManager";

	/**
	 * Runs once per process through createInstance. The order matters: the queue must exist before
	 * startWorker, because the worker copies the queue reference in its constructor and would
	 * otherwise poll a null field.
	 */
	private TalrifenPluginManager(Context context) {
		this.context = context;
		this.pluginConfigs = new HashMap<String, PluginConfig>();

		objects = Collections
				.synchronizedMap(new HashMap<String, TalrifenPlugin>());
		viewObjects = Collections
				.synchronizedMap(new HashMap<String, TalrifenPluginView>());
		queue = new LinkedBlockingQueue<TalrifenPluginCommand>();
		startWorker();

		// Each built-in is loaded in its own try block, so a class missing from the build drops
		// only that key. Several keys share one class: Sound and AudioRecorder both map to
		// AudioHandler.
		ClassLoader loader = TalrifenPluginManager.class.getClassLoader();
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.Call");
			if (pluginClass != null) {
				pluginConfigs.put("Call", new PluginConfig("Call", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.Browser");
			if (pluginClass != null) {
				pluginConfigs.put("Browser", new PluginConfig("Browser", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.Vibrate");
			if (pluginClass != null) {
				pluginConfigs.put("Vibrator", new PluginConfig("Vibrate", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.AccelListener");
			if (pluginClass != null) {
				// <feature name="Acceleration" />
				pluginConfigs.put("Acceleration", new PluginConfig("AccelListener", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.NetworkCheck");
			if (pluginClass != null) {
				pluginConfigs.put("Network", new PluginConfig("NetworkCheck", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.GeoListener");
			if (pluginClass != null) {
				pluginConfigs.put("Geolocation", new PluginConfig("GeoListener", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.FileDialog");
			if (pluginClass != null) {
				pluginConfigs.put("FileDialog", new PluginConfig("FileDialog", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.Contact");
			if (pluginClass != null) {

				// <feature name="ContactSet" />
				pluginConfigs.put("ContactSet", new PluginConfig("Contact",
						pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.Camera");
			if (pluginClass != null) {
				// <feature name="Camera" />
				pluginConfigs.put("Camera",  new PluginConfig("Camera  ", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.ImagePicker");
			if (pluginClass != null) {
				pluginConfigs.put("ImagePicker",  new PluginConfig("ImagePicker  ", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.SmsManager");
			if (pluginClass != null) {
				pluginConfigs.put("Sms", new PluginConfig("SmsManager", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.BluetoothLE");
			if (pluginClass != null) {
				pluginConfigs.put("BluetoothLE", new PluginConfig("BluetoothLE", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}

		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.WebSocketClient");
			if (pluginClass != null) {
				pluginConfigs.put("WebSocketClient", new PluginConfig("WebSocketClient", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.AudioHandler");
			if (pluginClass != null) {
				pluginConfigs.put("Sound", new PluginConfig("AudioHandler", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
			.loadClass("com.talrifen.deviceAPI.AudioHandler");
			if (pluginClass != null) {
				pluginConfigs.put("AudioRecorder", new PluginConfig("AudioHandler", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.deviceAPI.ExternalAPI");
			if (pluginClass != null) {
				pluginConfigs.put("ExternalAPI", new PluginConfig("ExternalAPI", pluginClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}

		////////////// SQLUL ////////////////////
		try {
			// For the SQL classes a missing class is ignored without any log, so builds without
			// them just lack these keys. The SQLStatementUL key is loaded from the class named
			// SQLStatementUL2.
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.plugins.SQLConnectionUL");
			if (pluginClass != null) {
				pluginConfigs.put("SQLConnectionUL",  new PluginConfig("SQLConnectionUL", pluginClass));
			}
		} catch (ClassNotFoundException e) {
		}
		try {
			Class<TalrifenPlugin> pluginClass = (Class<TalrifenPlugin>) loader
					.loadClass("com.talrifen.plugins.SQLStatementUL2");
			if (pluginClass != null) {
				pluginConfigs.put("SQLStatementUL",  new PluginConfig("SQLStatementUL", pluginClass));
			}
		} catch (ClassNotFoundException e) {
		}
		////////////// WebBrowser ////////////////////
		try {
			// View classes share the registry with plugin classes. This compiles because
			// PluginConfig accepts any Class of a TalrifenIPlugin subtype. Whether a key yields a
			// view or a plugin depends on whether it is built through newPluginView or
			// newPluginObject, not on the entry.
			Class<TalrifenPluginView> pluginViewClass = (Class<TalrifenPluginView>) loader
					.loadClass("com.talrifen.view.webview.TalrifenWebView");
			if (pluginViewClass != null) {
				pluginConfigs.put("WebBrowser",new PluginConfig("WebBrowser", pluginViewClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		////////////// WebView ////////////////////
		try {
			// WebBrowser and WebView are two keys for the same view class.
			Class<TalrifenPluginView> pluginViewClass = (Class<TalrifenPluginView>) loader
					.loadClass("com.talrifen.view.webview.TalrifenWebView");
			if (pluginViewClass != null) {
				pluginConfigs.put("WebView", new PluginConfig("WebView", pluginViewClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		/////////// GoogleMap ///////////////
		try {
			Class<TalrifenPluginView> pluginViewClass = (Class<TalrifenPluginView>) loader
					.loadClass("com.talrifen.view.googlemap.TalrifenMapManager");
			if (pluginViewClass != null) {
				pluginConfigs.put("GoogleMap", new PluginConfig("GoogleMap", pluginViewClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
		//////////////// videoPlayer /////////////////////
		try {
			Class<TalrifenPluginView> pluginViewClass = (Class<TalrifenPluginView>) loader
					.loadClass("com.talrifen.view.videoplayer.TalrifenVideoView");
			if (pluginViewClass != null) {
				pluginConfigs.put("VideoPlayer", new PluginConfig("VideoPlayer", pluginViewClass));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}

		try {
			// res/plugins.xml
			int resourceId = this.context.getResources().getIdentifier("plugins",
					"xml", this.context.getPackageName());
			if ( resourceId > 0 ) {
				// A parse error is logged and the built-in entries stay. Entries registered before
				// the failing element are kept as well.
				load(this.context.getResources().getXml(resourceId));
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("TalrifenPluginManager", "TalrifenPluginManager error", e);
		}
	}

	/**
	 * The first call decides the context and starts the worker thread. Later calls ignore their
	 * argument and return the same instance. Storing the application context means the singleton
	 * never holds an Activity.
	 */
	public static synchronized TalrifenPluginManager createInstance(Context context) {
		if ( INSTANCE == null ) {
			INSTANCE = new TalrifenPluginManager(context.getApplicationContext());
		}
		return INSTANCE;
	}

	public static synchronized TalrifenPluginManager getInstance() {
		// Returns null until createInstance has run.
		return INSTANCE;
	}

	protected void parse(File f) throws ParserConfigurationException,
			SAXException, IOException {
		// Each call builds a new SAXParser from the shared factory and a new handler over the
		// shared pluginConfigs map, so entries add up across loads instead of replacing the whole
		// registry.
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(f, new PluginConfigDefaultHandler(pluginConfigs));
	}

	protected void parse(InputSource is) throws ParserConfigurationException,
			SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(is, new PluginConfigDefaultHandler(pluginConfigs));
	}

	protected void parse(InputStream in) throws ParserConfigurationException,
			SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(in, new PluginConfigDefaultHandler(pluginConfigs));
	}

	protected void parse(String uri) throws ParserConfigurationException,
			SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(uri, new PluginConfigDefaultHandler(pluginConfigs));
	}

	/**
	 * Pull-parser version of the SAX path. The loop reads the current event before calling next,
	 * so a parser positioned at START_DOCUMENT resets the handler first. Each START_TAG copies its
	 * attributes by index into a map, which is then passed to the handler.
	 */
	protected void parse(XmlResourceParser parser) throws XmlPullParserException,
			IOException {
		PluginConfigHandler handler = new PluginConfigHandler(pluginConfigs);

		int event = parser.getEventType();
		while ( event != XmlPullParser.END_DOCUMENT ) {
			switch ( event ) {
			case XmlPullParser.START_DOCUMENT: {
				handler.startDocument();
				break;
			}
			case XmlPullParser.END_DOCUMENT: {
				handler.endDocument();
				break;
			}
			case XmlPullParser.START_TAG: {
				String name = parser.getName();
				HashMap<String, String> atts = new HashMap<String, String>();
				for ( int i = 0; i < parser.getAttributeCount(); i++ ) {
					atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				handler.startTag(name, atts);
				break;
			}
			case XmlPullParser.END_TAG: {
				String name = parser.getName();
				handler.endTag(name);
				break;
			}
			}

			// next advances the parser, and the event type is read again so the while condition
			// sees END_DOCUMENT and ends the loop.
			parser.next();
			event = parser.getEventType();
		}

		// endDocument is called here, once, after the loop exits.
		handler.endDocument();
	}

	/**
	 * The load overloads forward to the matching parse method; loaded entries are merged with the
	 * current registry and replace entries with the same key.
	 */
	public void load(File f) throws ParserConfigurationException,
			SAXException, IOException {
		parse(f);
	}

	public void load(InputSource is) throws ParserConfigurationException,
			SAXException, IOException {
		parse(is);
	}

	public void load(InputStream in) throws ParserConfigurationException,
			SAXException, IOException {
		parse(in);
	}

	public void load(String uri) throws ParserConfigurationException,
			SAXException, IOException {
		parse(uri);
	}

	public void load(XmlResourceParser parser) throws XmlPullParserException,
			IOException {
		parse(parser);
	}

	public Context getContext() {
		return this.context;
	}

	public Activity getActivity() {
		// The activity comes from the Talrifen singleton's main application, not from this
		// manager's state. setActivity has an empty body, so it has no effect on this value.
		return Talrifen.getInstance().getMainApplication().getMainActivity();
	}

	public void setActivity(Activity activity) {
	}

	public synchronized void addPluginConfig(String pluginName,
			Class<? extends TalrifenIPlugin> pluginClass) {
		// Here the key and the stored name are the same. An existing entry with that key is
		// replaced.
		pluginConfigs.put(pluginName, new PluginConfig(pluginName, pluginClass));
	}

	public synchronized boolean containsPlugin(String pluginName) {
		return pluginConfigs.containsKey(pluginName);
	}

	/**
	 * Looks up the class by registry key, calls its public constructor that takes one String with
	 * objectId, and sets the plugin name to the key rather than the stored config name. A missing
	 * key, a missing constructor, or a constructor that throws all end as TalrifenPluginException,
	 * and nothing is registered in those cases.
	 */
	public synchronized TalrifenPlugin newPluginObject(TalrifenApplication application, String pluginName,
			String objectId) throws TalrifenPluginException {
		PluginConfig pc = pluginConfigs.get(pluginName);
		if ( pc == null ) {
			throw new TalrifenPluginException("Plugin not found");
		}

		// This cast is unchecked. A config whose class is not a TalrifenPlugin fails later, when
		// getConstructor or newInstance runs, and that failure surfaces as TalrifenPluginException.
		Class<? extends TalrifenPlugin> pluginClass = (Class<? extends TalrifenPlugin>)pc.getPluginClass();
		
		TalrifenPlugin pluginObject = null;
		
		try {
			Constructor<? extends TalrifenPlugin> constructor = pluginClass
					.getConstructor(String.class);
			// Reflection failures, including exceptions thrown inside the plugin's constructor,
			// are wrapped in TalrifenPluginException.
			pluginObject = (TalrifenPlugin) constructor.newInstance(objectId);
			pluginObject.setPluginName(pluginName);
			pluginObject.setApplication(application);
		} catch (NoSuchMethodException e) {
			throw new TalrifenPluginException(e);
		} catch (IllegalArgumentException e) {
			throw new TalrifenPluginException(e);
		} catch (InstantiationException e) {
			throw new TalrifenPluginException(e);
		} catch (IllegalAccessException e) {
			throw new TalrifenPluginException(e);
		} catch (InvocationTargetException e) {
			throw new TalrifenPluginException(e);
		}

		if ( pluginObject != null ) {
			// The instance is registered under objectId, replacing any earlier plugin with that
			// id; the replaced plugin is not released.
			objects.put(objectId,  pluginObject);
		}


		return pluginObject;
	}

	/**
	 * Same scheme as newPluginObject, but it uses the public constructor that takes a Context and
	 * passes the caller's context, not the manager's application context. Views go into a separate
	 * map, so a plugin and a view can share an id.
	 */
	public synchronized TalrifenPluginView newPluginView(TalrifenApplication application, String pluginName,
			String objectId, Context context) throws TalrifenPluginException {
		PluginConfig pc = pluginConfigs.get(pluginName);
		if ( pc == null ) {
			throw new TalrifenPluginException("Plugin not found ("+ pluginName +")");
		}

		Class<? extends TalrifenPluginView> pluginClass = (Class<? extends TalrifenPluginView>)pc.getPluginClass();

		TalrifenPluginView pluginView = null;

		try {
			Constructor<? extends TalrifenPluginView> constructor = pluginClass
					.getConstructor(Context.class);
			pluginView = (TalrifenPluginView) constructor.newInstance(context);
			pluginView.setPluginName(pluginName);
			pluginView.setApplication(application);
			if ( objectId == null ) {
				// A null id is replaced with a random UUID string, so every registered view has a
				// non-null key, readable back through getObjectId.
				objectId = UUID.randomUUID().toString();
			}
			pluginView.setObjectId(objectId);			
		} catch (NoSuchMethodException e) {
			throw new TalrifenPluginException(e);
		} catch (IllegalArgumentException e) {
			throw new TalrifenPluginException(e);
		} catch (InstantiationException e) {
			throw new TalrifenPluginException(e);
		} catch (IllegalAccessException e) {
			throw new TalrifenPluginException(e);
		} catch (InvocationTargetException e) {
			e.getCause();
			throw new TalrifenPluginException(e);
		}

		if ( pluginView != null ) {
			viewObjects.put(objectId, pluginView);
		}

		return pluginView;
	}

	public synchronized TalrifenPlugin getPluginObject(String objectId) {
		return objects.get(objectId);
	}

	public synchronized void removePluginObject(String objectId) {
		// An unknown id is a no-op. The plugin is only dropped from the map and does not have its
		// release method called.
		if ( objects.containsKey(objectId) ) {
			objects.remove(objectId);
		}
	}

	/**
	 * Not synchronized itself; it takes the manager lock through the String overload.
	 */
	public void removePluginObject(TalrifenPlugin plugin) {
		removePluginObject(plugin.getObjectId());
	}

	public synchronized TalrifenPluginView getPluginView(String objectId) {
		return viewObjects.get(objectId);
	}

	public synchronized void removePluginView(String objectId) {
		if ( viewObjects.containsKey(objectId) ) {
			viewObjects.remove(objectId);
		}
	}

	public void removePluginView(TalrifenPluginView pluginView) {
		removePluginView(pluginView.getObjectId());
	}

	/**
	 * Objects are released before views. Each step holds the manager lock only for its own loop.
	 */
	public void releaseAllPlugins() {
		releaseAllPluginObjects();
		releaseAllPluginViews();
	}

	protected synchronized void releaseAllPluginObjects() {
		for ( String pluginName: objects.keySet() ) {
			TalrifenPlugin plugin = objects.get(pluginName);
			// Every plugin receives a new, empty JSONObject as its release argument.
			plugin.release(new JSONObject());
		}
		// The map is cleared only after all releases finish, so each plugin can still be found by
		// id while it is releasing.
		objects.clear();
	}

	protected synchronized void releaseAllPluginViews() {
		for ( String pluginName: viewObjects.keySet() ) {
			TalrifenPluginView pluginView = viewObjects.get(pluginName);
			pluginView.release();
		}
		viewObjects.clear();
	}

	/**
	 * This is the same queue the worker polls. Putting commands here directly skips the
	 * startWorker check that execute makes.
	 */
	public BlockingQueue<TalrifenPluginCommand> getQueue() {
		return queue;
	}

	protected synchronized void startWorker() {
		// A worker that was asked to end still counts as alive until its current poll returns, and
		// during that time no replacement is started.
		if ( worker != null && worker.isAlive() ) {
			return;
		}

		worker = new PluginWorker(this);
		worker.start();
	}

	protected synchronized void stopWorker() {
		if ( worker == null && !worker.isAlive() ) {
			return;
		}

		// Only sets the flag. The thread exits at its next loop check, at most one poll timeout
		// later plus the time of any command that is running.
		worker.end();
	}

	public void execute(TalrifenPlugin plugin, String method,
			JSONObject parameters) throws TalrifenPluginException {
		// Wraps the call in a new command. The method runs later on the worker thread, not on the
		// caller's thread.
		execute(new TalrifenPluginCommand(plugin, method, parameters));
	}

	public void execute(TalrifenPluginCommand command)
			throws TalrifenPluginException {
		try {
			// The worker is checked before every put, so a worker that died on an exception is
			// replaced before the new command waits in the queue.
			startWorker();
			// execute returns as soon as the command is queued. Its result and errors are handled
			// on the worker thread, not here.
			queue.put(command);
		} catch (InterruptedException e) {
			throw new TalrifenPluginException(e);
		}
	}

	public void callback(TalrifenPlugin plugin, String callbackName,
			String parameters) {
		// Each callback gets its own PluginCallback, because run clears the object's fields after
		// sending.
		PluginCallback callback = new PluginCallback(plugin, callbackName,
				parameters);
		callback.callback();
	}
}
