/*
 * Builds an update model of items, per-OS entries and resources from three kinds of input:
 * TypeDefinition XML read through SAX, the same XML read through an Android XmlPullParser, or JSON
 * bootstrap text. Each XML path feeds a handler that tracks element nesting with flags. That
 * handler creates a TalrifenUpdateItem for each accepted item element, then TalrifenUpdateOS and
 * TalrifenUpdateResource children through their newInstance factories, passing each parent in. The
 * JSON path walks runtime.resource the same way and, when the update type is local, also
 * runtime.deploy. The updateItem field is assigned here only through setUpdateItem and is read by
 * writeTo, print and the deploy check in fromBootstrap.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.util.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for type definition xml file
 * <pre>
 * [TECH]
 *  1. sax 기반으로 파싱
 * </pre>
 */

public class TalrifenTypeDefinition {

	/**
	 * One factory is shared by all parse calls, and each call asks it for a new SAXParser. With
	 * the factory's default settings it is not namespace aware, which is why the handler matches
	 * element names through qName.
	 */
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	/**
	 * Root of the model. writeTo and print emit no item content when it is null, and fromBootstrap
	 * reads its update type to decide whether to parse the deploy section.
	 */
	private TalrifenUpdateItem updateItem;

	public TalrifenUpdateItem getUpdateItem() {
		return updateItem;
	}
	public void setUpdateItem(TalrifenUpdateItem updateItem) {
		this.updateItem = updateItem;
	}

	// parser
	protected void parse(File f) throws ParserConfigurationException, SAXException, IOException {
		// Each overload parses with a fresh handler whose nesting flags start false, so an earlier
		// failed parse leaves no state behind.
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(f, new TalrifenTypeDefinitionDefualtHandler(this));
	}

	protected void parse(InputSource is) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(is, new TalrifenTypeDefinitionDefualtHandler(this));
	}

	protected void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(in, new TalrifenTypeDefinitionDefualtHandler(this));
	}

	protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		// The string goes to SAX as a system identifier, so it must be a URI the parser can open,
		// not XML text.
		parser.parse(uri, new TalrifenTypeDefinitionDefualtHandler(this));
	}

	protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		// Drives the pull parser by hand and replays its events on the pull-based handler, which
		// keeps the same nesting flags as the SAX handler but takes tag names and an attribute
		// map.
		TalrifenTypeDefinitionHandler handler = new TalrifenTypeDefinitionHandler(this);
		int event = parser.getEventType();
		// The loop stops as soon as the current event is END_DOCUMENT; text, comments and other
		// events fall to the default branch and are skipped.
		while (event != XmlPullParser.END_DOCUMENT) {
			switch(event) {
			case XmlPullParser.START_DOCUMENT:
				handler.startDocument();
				break;
			case XmlPullParser.END_DOCUMENT:
				handler.endDocument();
				break;
			case XmlPullParser.START_TAG:
				String startTagName = parser.getName();
				// Attribute names are copied without namespace, so the lookups in startTag use the
				// bare names held in Constant.
				HashMap<String, String> atts = new HashMap<String, String>();
				for (int i=0; i<parser.getAttributeCount(); i++) {
					atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				handler.startTag(startTagName, atts);
				break;
			case XmlPullParser.END_TAG:
				String endTagName = parser.getName();
				handler.endTag(endTagName);
				break;
			default:
				break;
			}
			parser.next();
			event = parser.getEventType();
		}
		// endDocument is issued here once, after the loop has reached END_DOCUMENT.
		handler.endDocument();
	}

	// loader & parser
	public void load(File f) throws ParserConfigurationException, SAXException, IOException {
		// Each load forwards to the protected parse overloads, so a subclass that overrides parse
		// changes what load does.
		this.parse(f);
	}

	public void load(InputSource is) throws ParserConfigurationException, SAXException, IOException {
		parse(is);
	}

	public void load(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		parse(in);
	}

	public void load(String uri) throws ParserConfigurationException, SAXException, IOException {
		this.parse(uri);
	}

	public void load(XmlResourceParser parser) throws XmlPullParserException, IOException {
		this.parse(parser);
	}

	// JSONParser
	public void fromBootstrap(String json) throws JSONException
	{
		// The stream overload decodes a UTF-8 byte order mark into the single char U+FEFF, which
		// would otherwise be the first character the tokenizer sees, so it is cut off first.
		if (json.startsWith("\ufeff")) { // UTF-8 BOM (EF BB BF)
			json = json.substring(1);
		}

		// The top-level value must be a JSON object; for an array or scalar the cast throws
		// ClassCastException.
		JSONObject object = (JSONObject)new JSONTokener(json).nextValue();
		if (object==null) { return; }

		// Resource
		object = object.getJSONObject("runtime");
		if (object==null) { return; }

		// getJSONObject throws JSONException for a missing runtime or resource key, so such text
		// fails with that exception.
		JSONObject objectResource = object.getJSONObject("resource");
		if (objectResource==null) { return; }

		// Reads every matching system type under runtime.resource; deploy is considered only
		// afterwards.
		this.fromJSONObject(objectResource);

		// Deploy
		JSONObject objectDeploy = object.optJSONObject("deploy");
		// optJSONObject returns null for a missing deploy key, so the deploy section is optional,
		// unlike runtime and resource.
		if (objectDeploy==null) { return; }

		// Deploy entries are read only when an update item exists at this point and its update
		// type equals "local" exactly, letter case included.
		if (this.getUpdateItem() != null && this.getUpdateItem().getUpdatetype() != null && this.getUpdateItem().getUpdatetype().equals("local")) {
			this.fromJSONObject2(objectDeploy);
		}
	}

	public void fromBootstrap(URL url) throws JSONException, IOException
	{
		// Uses a default timeout of 30 seconds.
		fromBootstrap(url, 30);
	}
	public void fromBootstrap(URL url, int timeout) throws JSONException, IOException
	{
		String protocol = url.getProtocol();

		// http/https connection
		if(protocol.toLowerCase().equals("http") || protocol.toLowerCase().equals("https"))
		{
			// For http and https, matched case-insensitively, the connect and read timeouts both
			// come from the seconds value: 30 becomes 30000 ms. The body is read in full before
			// disconnect is called.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout*1000);
			conn.setReadTimeout(timeout*1000);
			conn.connect();
			InputStream in = conn.getInputStream();
			this.fromBootstrap(in);
			conn.disconnect();
		}
		// etc
		else
		{
			// Other schemes such as file or jar go through URL.openStream, where the timeout
			// argument has no effect.
			this.fromBootstrap(url.openStream());
		}
	}
	public void fromBootstrap(InputStream in) throws JSONException, IOException
	{
		// Buffers the whole stream in 8192-byte chunks and decodes it as UTF-8 in one step, so a
		// multibyte character split across a chunk boundary still decodes correctly.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int readSize = 0;
		int totalReadSize = 0;
		while((readSize=in.read(buff))!=-1)
		{
			totalReadSize += readSize;
			out.write(buff, 0, readSize);
		}
		this.fromBootstrap(new String(out.toByteArray(), "utf-8"));
	}
	public void fromBootstrap(File file) throws JSONException, IOException
	{
		this.fromBootstrap(new FileInputStream(file));
	}


	// update item for android
	protected void fromJSONObject(JSONObject obj) throws JSONException {
		// for android system type
		Iterator iter = obj.keys();
		// Each key of the resource object is a system type. Only Constant.TALRIFEN_HYBRIDAPP or
		// "Android", compared case-insensitively, produces an update item, one per matching key;
		// other keys are skipped.
		while(iter.hasNext()) {
			// updateItem
			String systemType = (String)iter.next();
			if ( systemType!=null && (systemType.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP)==0 || systemType.compareToIgnoreCase("Android")==0)) {
				JSONObject item = obj.getJSONObject(systemType);
				if (item==null) { continue; }

				String url = null;
				String timeout = null;
				String retry = null;
				String autoupdate = null;
				String updatetype = null;

				if (item.has(Constant.UPDATEURL)) {
					url = item.getString(Constant.UPDATEURL);
				}
				if (item.has(Constant.TIMEOUT)) {
					timeout = item.getString(Constant.TIMEOUT);
				}
				if (item.has(Constant.RETRY)) {
					retry = item.getString(Constant.RETRY);
				}
				if (item.has(Constant.AUTOUPDATE)) {
					autoupdate = item.getString(Constant.AUTOUPDATE);
				}
				if (item.has(Constant.UPDATETYPE)) {
					updatetype = item.getString(Constant.UPDATETYPE);
				}

				// The item is created through newInstance with this definition as its parent and
				// is not assigned to the updateItem field here.
				TalrifenUpdateItem updateItem = TalrifenUpdateItem.newInstance(this);
				updateItem.setSystemType(systemType);

				// URL and update type are applied even when empty, while autoupdate, timeout and
				// retry are skipped for an empty string. A non-numeric timeout or retry is printed
				// and left unset rather than failing the parse.
				if (url!=null) { updateItem.setURL(url); }
				if (autoupdate!=null && autoupdate.length() > 0) { updateItem.setAutoupdate(autoupdate); }
				if (timeout!=null && timeout.length() > 0) { try { updateItem.setTimeout(Integer.parseInt(timeout)); } catch (NumberFormatException e) { e.printStackTrace(); }}
				if (retry!=null && retry.length() > 0) { try { updateItem.setRetry(Integer.parseInt(retry)); } catch (NumberFormatException e) { e.printStackTrace(); }}
				if (updatetype!=null) { updateItem.setUpdatetype(updatetype); }

				// OS list (default...)
				Iterator item_iter = item.keys();
				// Every key other than the item settings listed below names an OS, as "all" does
				// in main; its value must be an object or getJSONObject throws JSONException.
				while(item_iter.hasNext()) {
					String osname = (String)item_iter.next();
					if (osname.equalsIgnoreCase(Constant.UPDATEURL)) { continue; }
					if (osname.equalsIgnoreCase(Constant.TIMEOUT)) { continue; }
					if (osname.equalsIgnoreCase(Constant.RETRY)) { continue; }
					if (osname.equalsIgnoreCase(Constant.AUTOUPDATE)) { continue; }
					if (osname.equalsIgnoreCase(Constant.ENGINEURL)) { continue; }
					if (osname.equalsIgnoreCase(Constant.ENGINESETUPKEY)) { continue; }
					if (osname.equalsIgnoreCase(Constant.ENGINEVERSION)) { continue; }
					if (osname.equalsIgnoreCase(Constant.UPDATETYPE)) { continue; }

					JSONObject os = item.getJSONObject(osname);
					if (os==null)
					{
						continue;
					}

					// The URL is reset for each OS, so an OS without updateurl gets none from the
					// item.
					url = null;
					if (os.has(Constant.UPDATEURL))
					{
						url = os.getString(Constant.UPDATEURL);
					}

					// timeout/retry fall back to the item's values
					if (os.has(Constant.TIMEOUT))
					{
						timeout = os.getString(Constant.TIMEOUT);
					}

					if (os.has(Constant.RETRY))
					{
						retry = os.getString(Constant.RETRY);
					}

					TalrifenUpdateOS updateOS = TalrifenUpdateOS.newInstance(osname, updateItem);

					if (url!=null) { updateOS.setURL(url); }
					// timeout and retry keep whatever they last held, so an OS without its own
					// value takes the item's value or one set by an OS read earlier in key order.
					// Unlike the item level, a non-numeric value here throws NumberFormatException
					// out of the method.
					if (timeout!=null) { updateOS.setTimeout(Integer.parseInt(timeout)); }
					if (retry!=null) { updateOS.setRetry(Integer.parseInt(retry)); }

					// resources
					JSONArray resources = os.optJSONArray(Constant.RESOURCES);
					// An OS without a resources array is kept with no resources.
					if (resources==null) { continue; }
					for (int i=0; i<resources.length(); i++)
					{
						// type and file are required because getString throws JSONException when
						// either is missing; targetpath, version and failpass are optional.
						JSONObject resource = resources.getJSONObject(i);
						if (resource==null) { continue; }

						// default item
						String type 			= resource.getString(Constant.TYPE);				// Engine
						String filename 		= resource.getString(Constant.FILE);				// nexacrolib.zip

						if (type==null || filename==null) { continue; }

						String targetPath 		= null;									// files\nexacrolib
						String version 			= null;									// 4000
						String failpass 		= null;									// false

						if (resource.has(Constant.TARGETPATH)) { targetPath = resource.getString(Constant.TARGETPATH); }
						if (resource.has(Constant.VERSION)) { version = resource.getString(Constant.VERSION); }
						if (resource.has(Constant.FAILPASS)) { failpass = resource.getString(Constant.FAILPASS); }

						TalrifenUpdateResource updateResource = TalrifenUpdateResource.newInstance(type, filename, updateOS);

						if (targetPath!=null) { updateResource.setTargetPath(targetPath); }
						if (version!=null) { updateResource.setVersion(version); }
						if (failpass!=null)
						{
							// failpass is true only for "true" in any letter case. Any other value
							// gives false, so "yes" gives false, and a missing key also gives
							// false.
							if (failpass.compareToIgnoreCase("true")==0) { updateResource.setFailpass(true); }
							else { updateResource.setFailpass(false); }
						}
						else {
							updateResource.setFailpass(false);
						}
					}
				}
			}
		}
	}

	// deploy item for local update
	protected void fromJSONObject2(JSONObject obj) throws JSONException {
		// for android system type
		Iterator iter = obj.keys();
		// Walks the deploy section with the same system-type filter and OS key skipping as
		// fromJSONObject, but reads only URLs and resources. Timeout, retry and autoupdate are not
		// applied, and every item built here gets update type "local".
		while(iter.hasNext()) {
			// updateItem
			String systemType = (String)iter.next();
			if ( systemType!=null && (systemType.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP)==0 || systemType.compareToIgnoreCase("Android")==0)) {
				JSONObject item = obj.getJSONObject(systemType);
				if (item==null) { continue; }

				String url = null;

				String updatetype = "local";

				if (item.has(Constant.UPDATEURL)) {
					url = item.getString(Constant.UPDATEURL);
				}

				TalrifenUpdateItem updateItem = TalrifenUpdateItem.newInstance(this);
				updateItem.setSystemType(systemType);

				if (url!=null) { updateItem.setURL(url); }
				if (updatetype!=null) { updateItem.setUpdatetype(updatetype); }

				// OS list (default...)
				Iterator item_iter = item.keys();
				while(item_iter.hasNext()) {
					String osname = (String)item_iter.next();
					if (osname.equalsIgnoreCase(Constant.UPDATEURL)) { continue; }
					if (osname.equalsIgnoreCase(Constant.TIMEOUT)) { continue; }
					if (osname.equalsIgnoreCase(Constant.RETRY)) { continue; }
					if (osname.equalsIgnoreCase(Constant.AUTOUPDATE)) { continue; }
					if (osname.equalsIgnoreCase(Constant.ENGINEURL)) { continue; }
					if (osname.equalsIgnoreCase(Constant.ENGINESETUPKEY)) { continue; }
					if (osname.equalsIgnoreCase(Constant.ENGINEVERSION)) { continue; }
					if (osname.equalsIgnoreCase(Constant.UPDATETYPE)) { continue; }

					JSONObject os = item.getJSONObject(osname);
					if (os==null)
					{
						continue;
					}

					// The URL is reset for each OS, as in fromJSONObject, so an OS without
					// updateurl gets none.
					url = null;
					if (os.has(Constant.UPDATEURL))
					{
						url = os.getString(Constant.UPDATEURL);
					}

					TalrifenUpdateOS updateOS = TalrifenUpdateOS.newInstance(osname, updateItem);

					if (url!=null) { updateOS.setURL(url); }

					// resources
					JSONArray resources = os.optJSONArray(Constant.RESOURCES);
					if (resources==null) { continue; }
					for (int i=0; i<resources.length(); i++)
					{
						// Resource rules match fromJSONObject: type and file are required, and
						// failpass defaults to false.
						JSONObject resource = resources.getJSONObject(i);
						if (resource==null) { continue; }

						// default item
						String type 			= resource.getString(Constant.TYPE);				// Engine
						String filename 		= resource.getString(Constant.FILE);				// nexacrolib.zip

						if (type==null || filename==null) { continue; }

						String targetPath 		= null;									// files\nexacrolib
						String version 			= null;									// 4000
						String failpass 		= null;									// false

						if (resource.has(Constant.TARGETPATH)) { targetPath = resource.getString(Constant.TARGETPATH); }
						if (resource.has(Constant.VERSION)) { version = resource.getString(Constant.VERSION); }
						if (resource.has(Constant.FAILPASS)) { failpass = resource.getString(Constant.FAILPASS); }

						TalrifenUpdateResource updateResource = TalrifenUpdateResource.newInstance(type, filename, updateOS);

						if (targetPath!=null) { updateResource.setTargetPath(targetPath); }
						if (version!=null) { updateResource.setVersion(version); }
						if (failpass!=null)
						{
							if (failpass.compareToIgnoreCase("true")==0) { updateResource.setFailpass(true); }
							else { updateResource.setFailpass(false); }
						}
						else {
							updateResource.setFailpass(false);
						}
					}
				}
			}
		}
	}

	// writer
	public void writeTo(File f) throws IOException {
		OutputStreamWriter w = null;
		try {
			// Writes a fixed XML header and the TypeDefinition/Update wrapper in UTF-8, and lets
			// the update item write its own elements between them.
			w = new OutputStreamWriter(new FileOutputStream(f), "utf-8");

			w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			w.write("<TypeDefinition>\n");
			w.write("\t<Update>\n");
			if (updateItem!=null) { updateItem.writeTo(w); }
			w.write("\t</Update>\n");
			w.write("</TypeDefinition>\n");
		}
		finally {
			// The finally block flushes and closes even when a write throws. If opening the file
			// fails, w is still null and nothing is closed.
			if (w!=null) {
				w.flush();
				w.close();
			}
		}
	}

	public void print(PrintStream out) {
		// Prints a header line, then the item tree indented by two spaces.
		out.println("=== Type Definition");
		if (updateItem!=null) { updateItem.print("  ", out); }
	}

	//! Default Handler for TypeDefinition; SAX scheme
	protected class TalrifenTypeDefinitionDefualtHandler extends DefaultHandler2 {
		/**
		 * The handler holds the element currently being built at each level. Each reference is
		 * dropped at its end tag, so children attach only to the innermost open parent.
		 */
		private TalrifenTypeDefinition typeDefinition;
		private TalrifenUpdateItem updateItem;
		private TalrifenUpdateOS updateOS;
		private TalrifenUpdateResource updateResource;
		// status
		private boolean startedTypeDefinition;
		/**
		 * These flags, with startedTypeDefinition above, mark which levels are open. Only one
		 * element per level can be open, so an element nested inside an open element of the same
		 * level is ignored.
		 */
		private boolean startedUpdate;
		private boolean startedItem;
		private boolean startedOS;
		private boolean startedResource;

		public TalrifenTypeDefinitionDefualtHandler(TalrifenTypeDefinition typeDefinition){
			super();
			this.typeDefinition = typeDefinition;
		}

		public TalrifenTypeDefinition getTypeDefinition() {
			return typeDefinition;
		}

		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
				throws SAXException, IOException {
			// Any entity the parser resolves through this handler gets an empty reader as its
			// content, so an external DTD or entity resolved here adds no text and opens no file
			// or URL.
			return new InputSource(new StringReader(""));
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startDocument() throws SAXException {
			// Clears all nesting flags at the start of each document.
			startedTypeDefinition = false;
			startedUpdate = false;
			startedItem = false;
			startedOS = false;
			startedResource = false;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Close tags are recognised only at the innermost open level, with case-insensitive
			// names. For example, while an OS is open an end tag named Item is ignored, so a
			// missing OS end tag also keeps the item open.
			if (startedTypeDefinition) {
				if (startedUpdate) {
					if (startedItem) {
						if (startedOS) {
							if (startedResource && qName.compareToIgnoreCase(Constant.RESOURCE)==0) {
								startedResource = false;
								updateResource = null;
							}
							else if ( qName.compareToIgnoreCase(Constant.OS)==0 ) {
								startedOS = false;
								updateOS = null;
							}
						}
						else if ( qName.compareToIgnoreCase(Constant.ITEM)==0 ) {
							startedItem = false;
							updateItem = null;
						}
					}
					else if ( qName.compareToIgnoreCase(Constant.UPDATE)==0 ) {
						startedUpdate = false;
					}
				}
				else if ( qName.compareToIgnoreCase(Constant.TYPEDEFINITION)==0 ) {
					startedTypeDefinition = false;
				}
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			// TypeDefinition and Update open independently, so Update is accepted even outside
			// TypeDefinition; all deeper elements need Update open.
			if ( !startedTypeDefinition && qName.compareToIgnoreCase(Constant.TYPEDEFINITION)==0 ) {
				startedTypeDefinition = true;
				return;
			}
			else if ( !startedUpdate && qName.compareToIgnoreCase(Constant.UPDATE)==0 ) {
				startedUpdate = true;
				return;
			}
			else if ( startedUpdate ) {
				if ( !startedItem && qName.compareToIgnoreCase(Constant.ITEM)==0 ) {
					// Hybrid 또는 Android 일때만 처리
					String systemType = atts.getValue(Constant.SYSTEMTYPE);
					// Items whose system type is neither Constant.TALRIFEN_HYBRIDAPP nor "Android"
					// are ignored, and their OS and Resource children are skipped because
					// startedItem stays false.
					if ( systemType != null  && (systemType.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP)==0 || systemType.compareToIgnoreCase("Android")==0)) {
						startedItem = true;
						String url = atts.getValue(Constant.URL);
						String timeout = atts.getValue(Constant.TIMEOUT);
						String retry = atts.getValue(Constant.RETRY);
						String autoupdate = atts.getValue(Constant.AUTOUPDATE);
						// Engine URL, setup key and version are read only from XML, at item and OS
						// level; the JSON paths skip those keys when looking for OS names.
						String engineUrl = atts.getValue(Constant.ENGINEURL);
						String engineSetupKey = atts.getValue(Constant.ENGINESETUPKEY);
						String engineVersion = atts.getValue(Constant.ENGINEVERSION);
						String updatetype = atts.getValue(Constant.UPDATETYPE);

						updateItem = TalrifenUpdateItem.newInstance(typeDefinition);
						updateItem.setSystemType(systemType);
						// The new item is the parent for OS elements until its end tag. Unlike the
						// JSON path, an empty autoupdate attribute is still applied, and a
						// non-numeric timeout or retry is only printed.
						if (url!=null) { updateItem.setURL(url); }
						if (autoupdate!=null) { updateItem.setAutoupdate(autoupdate); }
						if (timeout!=null) { try { updateItem.setTimeout(Integer.parseInt(timeout)); } catch (NumberFormatException e) { e.printStackTrace(); }}
						if (retry!=null) { try { updateItem.setRetry(Integer.parseInt(retry)); } catch (NumberFormatException e) { e.printStackTrace(); }}
						if(engineUrl!=null) { updateItem.setEngineURL(engineUrl); }
						if(engineSetupKey!=null) { updateItem.setEngineSetupKey(engineSetupKey); }
						if(engineVersion!=null) { updateItem.setEngineVersion(engineVersion); }
						if(updatetype!=null) { updateItem.setUpdatetype(updatetype); }
						return;
					} else {
						return;
					}
				}
				else if ( startedItem ) {
					if ( !startedOS && qName.compareToIgnoreCase(Constant.OS)==0 ) {
						String type = atts.getValue(Constant.TYPE);
						// An OS needs a type attribute and an open item; otherwise startedOS stays
						// false and its Resource children are ignored.
						if (type!=null && updateItem!=null) {
							startedOS = true;
							String url = atts.getValue(Constant.URL);
							String engineURL = atts.getValue(Constant.ENGINEURL);
							String engineSetupKey = atts.getValue(Constant.ENGINESETUPKEY);
							String engineVersion = atts.getValue(Constant.ENGINEVERSION);
							String timeout = atts.getValue(Constant.TIMEOUT);
							String retry = atts.getValue(Constant.RETRY);
							updateOS = TalrifenUpdateOS.newInstance(type, updateItem);
							if (url!=null) { updateOS.setURL(url); }
							if(engineURL!=null) { updateOS.setEngineURL(engineURL); }
							if(engineSetupKey!=null) { updateOS.setEngineSetupKey(engineSetupKey); }
							if(engineVersion!=null) { updateOS.setEngineVersion(engineVersion); }
							// OS timeout and retry are parsed without a catch, so a non-numeric
							// value throws NumberFormatException out of the parse.
							if (timeout!=null) { updateOS.setTimeout(Integer.parseInt(timeout)); }
							if (retry!=null) { updateOS.setRetry(Integer.parseInt(retry)); }
						}
					}
					else if (startedOS) {
						if ( !startedResource && qName.compareToIgnoreCase(Constant.RESOURCE)==0 ) {
							String type 			= atts.getValue(Constant.TYPE);				// Engine
							String filename 		= atts.getValue(Constant.FILE);				// nexacrolib.zip
							// A resource needs type, file and a current OS; failpass follows the
							// same "true"-only rule as the JSON path.
							if (type!=null && filename!=null && updateOS!=null) {
								startedResource = true;
								String targetPath 		= atts.getValue(Constant.TARGETPATH);		// files\nexacrolib
								String version 			= atts.getValue(Constant.VERSION);			// 4000
								String failpass 		= atts.getValue(Constant.FAILPASS);			// false
								updateResource = TalrifenUpdateResource.newInstance(type, filename, updateOS);
								if (targetPath!=null) { updateResource.setTargetPath(targetPath); }
								if (version!=null) { updateResource.setVersion(version); }
								if (failpass!=null)
								{
									if (failpass.compareToIgnoreCase("true")==0) { updateResource.setFailpass(true); }
									else { updateResource.setFailpass(false); }
								}
								else { updateResource.setFailpass(false); }
							}
						}
					}
				}
			}
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			// DefaultHandler2 inherits DefaultHandler.error, which does nothing, so recoverable
			// errors are ignored and parsing continues; fatal errors are not affected.
			super.error(e);
		}
	}

	//! TypeDefinition Handler; XmlPullParser scheme
	protected class TalrifenTypeDefinitionHandler {
		/**
		 * Same per-level state as the SAX handler, driven by parse(XmlResourceParser) instead of
		 * by SAX callbacks.
		 */
		private TalrifenTypeDefinition typeDefinition;
		private TalrifenUpdateItem updateItem;
		private TalrifenUpdateOS updateOS;
		private TalrifenUpdateResource updateResource;
		// status
		private boolean startedTypeDefinition;
		private boolean startedUpdate;
		private boolean startedItem;
		private boolean startedOS;
		private boolean startedResource;

		public TalrifenTypeDefinitionHandler(TalrifenTypeDefinition typeDefinition){
			super();
			this.typeDefinition = typeDefinition;
		}

		public TalrifenTypeDefinition getTypeDefinition() {
			return typeDefinition;
		}

		public void endDocument() {
		}

		public void startDocument() {
			startedTypeDefinition = false;
			startedUpdate = false;
			startedItem = false;
			startedOS = false;
			startedResource = false;
		}

		/**
		 * Closing follows the same innermost-level rule as the SAX endElement.
		 */
		public void endTag(String name) {
			if (startedTypeDefinition) {
				if (startedUpdate) {
					if (startedItem) {
						if (startedOS) {
							if (startedResource && name.compareToIgnoreCase(Constant.RESOURCE)==0) {
								startedResource = false;
								updateResource = null;
							}
							else {
								if ( name.compareToIgnoreCase(Constant.OS)==0 ) {
									startedOS = false;
									updateOS = null;
								}
							}
						}
						else {
							if ( name.compareToIgnoreCase(Constant.ITEM)==0 ) {
								startedItem = false;
								updateItem = null;
							}
						}
					}
					else {
						if ( name.compareToIgnoreCase(Constant.UPDATE)==0 ) {
							startedUpdate = false;
						}
					}
				}
				else {
					if ( name.compareToIgnoreCase(Constant.TYPEDEFINITION)==0 ) {
						startedTypeDefinition = false;
					}
				}
			}
		}

		/**
		 * Unlike the SAX handler, Item, OS and Resource tags are checked without their parent
		 * flag. Nesting is enforced only through updateItem and updateOS, which are null outside
		 * an open item or OS, so an Item tag is accepted even before Update.
		 */
		public void startTag(String name, Map<String, String> atts) {
			if ( !startedTypeDefinition && name.compareToIgnoreCase(Constant.TYPEDEFINITION)==0 ) {
				startedTypeDefinition = true;
				return;
			}
			else if ( !startedUpdate && name.compareToIgnoreCase(Constant.UPDATE)==0 ) {
				startedUpdate = true;
				return;
			}
			else if ( !startedItem && name.compareToIgnoreCase(Constant.ITEM)==0 ) {
				// Hybrid 또는 Android 일때만 처리
				String systemType = atts.get(Constant.SYSTEMTYPE);
				if ( systemType != null  && (systemType.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP)==0 || systemType.compareToIgnoreCase("Android")==0)) {
					startedItem = true;
					String url = atts.get(Constant.URL);
					String timeout = atts.get(Constant.TIMEOUT);
					String retry = atts.get(Constant.RETRY);
					String autoupdate = atts.get(Constant.AUTOUPDATE);
					String engineUrl = atts.get(Constant.ENGINEURL);
					String engineSetupKey = atts.get(Constant.ENGINESETUPKEY);
					String engineVersion = atts.get(Constant.ENGINEVERSION);
					String updatetype = atts.get(Constant.UPDATETYPE);

					updateItem = TalrifenUpdateItem.newInstance(typeDefinition);
					updateItem.setSystemType(systemType);
					if (url!=null) { updateItem.setURL(url); }
					if (autoupdate!=null) { updateItem.setAutoupdate(autoupdate); }
					if (timeout!=null) { try { updateItem.setTimeout(Integer.parseInt(timeout)); } catch (NumberFormatException e) { e.printStackTrace(); }}
					if (retry!=null) { try { updateItem.setRetry(Integer.parseInt(retry)); } catch (NumberFormatException e) { e.printStackTrace(); }}
					if(engineUrl!=null) { updateItem.setEngineURL(engineUrl); }
					if(engineSetupKey!=null) { updateItem.setEngineSetupKey(engineSetupKey); }
					if(engineVersion!=null) { updateItem.setEngineVersion(engineVersion); }
					if(updatetype!=null) { updateItem.setUpdatetype(updatetype); }
					return;
				}
				else {
					return;
				}
			}
			else if ( !startedOS && name.compareToIgnoreCase(Constant.OS)==0 ) {
				String type = atts.get(Constant.TYPE);
				// An OS is built only while an item is open, because updateItem is cleared at the
				// item's end tag.
				if (type!=null && updateItem!=null) {
					startedOS = true;
					String url = atts.get(Constant.URL);
					String timeout = atts.get(Constant.TIMEOUT);
					String retry = atts.get(Constant.RETRY);
					String engineURL = atts.get(Constant.ENGINEURL);
					String engineSetupKey = atts.get(Constant.ENGINESETUPKEY);
					String engineVersion = atts.get(Constant.ENGINEVERSION);
					updateOS = TalrifenUpdateOS.newInstance(type, updateItem);
					if (url!=null) { updateOS.setURL(url); }
					if(engineURL!=null) { updateOS.setEngineURL(engineURL); }
					if(engineSetupKey!=null) { updateOS.setEngineSetupKey(engineSetupKey); }
					if(engineVersion!=null) { updateOS.setEngineVersion(engineVersion); }
					// parseInt is not caught here, so a non-numeric timeout or retry attribute
					// throws NumberFormatException to the caller of load.
					if (timeout!=null) { updateOS.setTimeout(Integer.parseInt(timeout)); }
					if (retry!=null) { updateOS.setRetry(Integer.parseInt(retry)); }
				}
			}
			else if (!startedResource && name.compareToIgnoreCase(Constant.RESOURCE)==0 ) {
				String type = atts.get(Constant.TYPE);				// Engine
				String filename = atts.get(Constant.FILE);				// nexacrolib.zip
				if ( type != null  && filename != null  ) {
					// A Resource without a current OS is dropped, and startedResource stays false.
					if(updateOS!=null) {
						startedResource = true;
						String targetPath = atts.get(Constant.TARGETPATH);		// files\nexacrolib
						String version = atts.get(Constant.VERSION);			// 4000
						String failpass = atts.get(Constant.FAILPASS);			// false
						updateResource = TalrifenUpdateResource.newInstance(type, filename, updateOS);
						if (targetPath!=null) {
							updateResource.setTargetPath(targetPath);
						}
						if (version!=null) {
							updateResource.setVersion(version);
						}
						if (failpass!=null) {
							if (failpass.compareToIgnoreCase("true")==0) {
								updateResource.setFailpass(true);
							}
							else {
								updateResource.setFailpass(false);
							}
						}
						else {
							updateResource.setFailpass(false);
						}
					}
				}
			}
		}
	}


	/**
	 * Builds a sample bootstrap and prints what fromBootstrap makes of it. Tracing it: "Android"
	 * matches, giving an item with retry 3, timeout 30 and its updateurl. "all" becomes an OS with
	 * the all_os URL and the same timeout and retry, and the top-level version is ignored. The
	 * resources array sits under "default" inside "all" rather than directly in the OS object, so
	 * optJSONArray returns null and no resources are created.
	 */
	public static void main(String[] argv) throws ParserConfigurationException, SAXException, IOException, JSONException {
		// load
		TalrifenTypeDefinition td = new TalrifenTypeDefinition();
		String jsonString = "{";
		jsonString += "    \"version\": \"14.0.0.1\",";
		jsonString += "    \"runtime\": {";
		jsonString += "        \"resource\" : {";
		jsonString += "              \"Android\" : {";
		jsonString += "                \"retry\" : \"3\",";
		jsonString += "                \"timeout\" : \"30\",";
		jsonString += "                \"updateurl\" : \"./update/Android/\",";
		jsonString += "                \"all\" : {";
		jsonString += "                  \"updateurl\" : \"./update/Android/all_os/\",";
		jsonString += "                  \"default\" : {";
		jsonString += "                    \"updateurl\" : \"./update/Android/all_os/default_device/\",";
		jsonString += "                    \"resources\" :";												// UpdateResouce
		jsonString += "                    [{\"type\" : \"Engine\",\"file\" : \"nexacrolib.zip\",\"targetpath\" : \"\",\"ref\" : \"\",\"version\" : \"1000\",\"failpass\" : \"false\"},";
		jsonString += "                     {\"type\" : \"File\",\"file\" : \"Run.zip\",\"targetpath\" : \"\",\"ref\" : \"\",\"version\" : \"1000\",\"failpass\" : \"false\"}]";
		jsonString += "                  }";
		jsonString += "               }";
		jsonString += "            }";
		jsonString += "        }";
		jsonString += "    }";
		jsonString += "}";

		// The sample has no deploy section, so only runtime.resource is read.
		td.fromBootstrap(jsonString);
		// print
		td.print(System.out);
	}

}
