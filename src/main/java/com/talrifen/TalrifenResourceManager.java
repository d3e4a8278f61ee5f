package com.talrifen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.talrifen.util.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

/**
 *~english Manages Talrifen runtime Resources. Talrifen runtime reads the configurations and supporting file
 *         information while drawing Talrifen applications.
 *~korean 넥사크로 런타임 Resource를 관리합니다. 넥사크로 런타임은 Name과 관련된 configuration 및 지원파일 정보들을
 *        읽어서 화면을 그려나갑니다.
 */
public class TalrifenResourceManager {

	/**
	 * log Tag
	 */
	private static final String LOG_TAG = new String("NXResourceManager");
	///////////////////////////////////////////////////////////////////////////////////////
	// Conistance 
	// for getting Stored information from SharedPreferences
	///////////////////////////////////////////////////////////////////////////////////////
	private static final String SHAREDPREFERENCES_ID = new String("Talrifen_SharedPreferences");
	private static final String PROPERTY_STARTUP_URL = new String("startup_url");
	private static final String PROPERTY_PROJECT_URL = new String("project_url");
	private static final String PROPERTY_STARTUP_FILENAME = new String("startup_filename");
	private static final String PROPERTY_UPDATE_URL = new String("update_url");
	private static final String PROPERTY_BOOTSTRAP_URL = new String("bootstrap_url");
	/**
	 *~english Context for the Talrifen runtime thread.
	 *~korean Talrifen runtime 실행 thread 관련 Context
	 */
	private Context                 context;
	
	/**
	 *~english Structure to define types definition for the Application
	 *~korean 이 Application에서 사용하는 Type에 대한 정의 구조체 
	 */
	private TalrifenTypeDefinition   typeDefinition;
	private TalrifenErrorDefinition   errorDefine;

	private String					adlURL;
	private String					startupFilename;

	/**
	 *~english Url to configure the information 
	 *~korean Configuration 정보를 설정하기 위한 url
	 */
	private String                  startupURL;

	private String                  projectURL;

	/**
	 *~english Application key name for Application 
	 *~korean Application에 대한 Application Key이름 
	 */
	private String                  keyName;
	
	/**
	 *~english Addresss used to check/set update information.
	 *~korean 최신 버전 체크/설정 정보를 위한 주소
	 */
	private String                  updateURL;

	/**
	 *~english Bootstrap information to specify the address of the asset folder containing a archive.json file.
	 *~korean Archive.json 이 존재하는 asset folder의 주소를 지정하기 위한 bootstrap 정보
	 */
	private String                  bootstrapURL;
	 
	/**
	 *~korean 리소스파일의 경로, Name 등 정보에 접근하기 위한 클래스 
	 */
	public class ResourceFile {
		private String path;
		private String xfdl;
		private String serviceXfdl;
	    private String xadl;
	    private long size;

	    public ResourceFile(String path) {
	    	this.path = path;
	    }

	    public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getXfdl() {
			return xfdl;
		}

		public void setXfdl(String xfdl) {
			this.xfdl = xfdl;
		}
		
		public String getXadl() {
			return xadl;
		}

		public void setXadl(String xadl) {
			this.xadl = xadl;
		}

		public void setServiceXfdl(String serviceXfdl) {
			this.serviceXfdl = serviceXfdl;
		}
		public String getServiceXfdl() {
			return serviceXfdl;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}
	    
	    public String getTalrifenResourceName() {
	    	if(xfdl != null && xfdl.length() > 0) {
	    		return xfdl;
	    	}

	    	return xadl;
	    }
	}
	
	/**
	 * implementation
	 * 
	 *~korean 리소스 파일 중 조회, 로딩, 지원에 대한 정보를 가지고 Talrifen Runtime에서 사용하는 포맷으로 관리한다.
	 */
	public class Resource {
		/**
		 * parser
		 */
		protected class ResourceDefaultHandler extends DefaultHandler2 {
			
			private boolean startedResource;
			private boolean startedAppFiles;
			private boolean startedThemeFiles;
			private boolean startedFile;	    

			private String archiveFileName;

			private Resource resource;

			public ResourceDefaultHandler(Resource resource) {
				this.resource = resource;
			}

			public Resource getResource() {
				return this.resource;
			}

			@Override
			public void endDocument () throws SAXException
			{
			}

			@Override
			public void startDocument() throws SAXException
			{
				// Flags are reset per document so one handler instance would not carry state
				// across parses; each parse still builds a new handler.
				startedResource = false;
				startedAppFiles = false;
				startedThemeFiles = false;
				startedFile = false;
			}

			@Override
			public void endElement (String uri, String localName, String qName)
					throws SAXException  {
				if(startedResource) {
					if(startedAppFiles) {
						if(startedFile && qName.compareToIgnoreCase(Constant.FILE) == 0) {
							startedFile = false;							
						}
						else if (qName.compareToIgnoreCase(Constant.APP_FILES) == 0) {
							startedAppFiles = false;
							archiveFileName = null;
						}

						return;
					}
					else if(startedThemeFiles) {
						if(startedFile && qName.compareToIgnoreCase(Constant.FILE) == 0) {
							startedFile = false;
						}
						else if (qName.compareToIgnoreCase(Constant.THEME_FILES) == 0) {
							startedThemeFiles = false;
							archiveFileName = null;
						}
					}
					else {
						// This branch is reached only while startedResource is already true, so
						// closing the resource element leaves the flag set; a second resource
						// element in one document is therefore read as nested content.
						if (qName.compareToIgnoreCase(Constant.RESOURCE) == 0) {
							startedResource = true;
							return;
						}
					}
				}

			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts)
					throws SAXException {
				if(startedResource) {
					if(startedAppFiles) {
						if(startedFile == false && qName.compareToIgnoreCase(Constant.FILE) == 0) {
							String path = atts.getValue(Constant.PATH);
							String xfdl = atts.getValue(Constant.XFDL);
							String xadl = atts.getValue(Constant.XADL);

							// Files listed under an app-files element without an archive-filename
							// attribute are dropped, and startedFile stays false so the next file
							// element is still examined.
							if(archiveFileName == null || archiveFileName.length() <= 0) {
								return;
							}

							startedFile = true;

							ResourceFile file = new ResourceFile(path);
							if(xfdl != null && xfdl.length() > 0) {
								file.setXfdl(xfdl);
							}

							if(xadl != null && xadl.length() > 0) {
								file.setXadl(xadl);
							}
	    					
							// The inner map was created when app-files opened; the null check only
							// guards against a map replaced through setAppFiles.
							Map<String, ResourceFile> resourceFiles = resource.getAppFiles().get(this.archiveFileName);
							if(resourceFiles != null) {
								resourceFiles.put(path, file);
							}
							
							return;
						}
					}
					else if(startedThemeFiles) {
						if(startedFile == false && qName.compareToIgnoreCase(Constant.FILE) == 0) {
							String path = atts.getValue(Constant.PATH);
							String sizeString = atts.getValue(Constant.SIZE);

							if(archiveFileName == null || archiveFileName.length() <= 0) {
								return;
							}

							startedFile = true;

							ResourceFile file = new ResourceFile(path);
							if(sizeString != null && sizeString.length() > 0) {
								// A non-numeric size attribute makes parseLong throw, which aborts
								// the whole parse.
								file.setSize(Long.parseLong(sizeString));
							}
	    					
							Map<String, ResourceFile> resourceFiles = resource.getThemeFiles().get(this.archiveFileName);
							if(resourceFiles != null) {
								resourceFiles.put(path, file);
							}
							
							return;
						}
					}
					else {
						if(startedAppFiles == false && qName.compareToIgnoreCase(Constant.APP_FILES) == 0) {
							startedAppFiles = true;
							
							archiveFileName = atts.getValue(Constant.ARCHIVE_FILENAME);
							// A repeated archive-filename replaces the earlier map, so files from
							// the first group with that name are lost.
							resource.getAppFiles().put(archiveFileName, new HashMap<String, ResourceFile>());
							
							return;
						}
						else if(startedThemeFiles == false && qName.compareToIgnoreCase(Constant.THEME_FILES) == 0) {
							startedThemeFiles = true;

							archiveFileName = atts.getValue(Constant.ARCHIVE_FILENAME);
							resource.getThemeFiles().put(archiveFileName, new HashMap<String, ResourceFile>());
							
							return;
						}
					}
				}
				else {
					if(startedResource == false && qName.compareToIgnoreCase(Constant.RESOURCE) == 0) {
						startedResource = true;
						return;
					}
				}

			}	    

		};

		/**
		 *~korean XML 파서
		 */
	    private SAXParserFactory parserFactory;
	    
	        /**
         *~english Resource files for application. 
         *~korean 어플리케이션의 리소스파일
         */
	    private Map<String, Map<String, ResourceFile>>  appFiles;
	    private Map<String, Map<String, ResourceFile>>  themeFiles;
	    private Map<String, Map<String, ResourceFile>>  serviceFiles;

	    public Resource() {
	    	super();

	    	this.parserFactory = SAXParserFactory.newInstance();
	    	this.appFiles = new HashMap<String, Map<String, ResourceFile>>();
	    	this.themeFiles = new HashMap<String, Map<String, ResourceFile>>();
	    	this.serviceFiles = new HashMap<String, Map<String, ResourceFile>>();
	    }

		/**
		 *~english new talrifen application resource file
		 * 
		 * @param archiveName Archive File Name which has XFDL
		 * @param path Real File Preparing Path
		 * @param xpResourceName Resource Path
		 * 
		 *~korean 새로운 넥사크로 어플리케이션 리소스 파일
		 * 
		 * @param archiveName XFDL들이 포함된 ASSETS CLASS
		 * @param path Real 파일 경로
		 * @param xpResourceName 리소스파일 경로 
		 */
		public ResourceFile newAppResourceFile(String archiveName, String path, String xpResourceName) 
		{
			if(archiveName == null || path == null || xpResourceName == null) {
				return null;
			}
			
			String ext = null;
			boolean isXADL = false;
			// Requires a dot after the first character; "xadl" with no dot, or ".xadl", is treated
			// as a form, not an application file.
			int idx = xpResourceName.lastIndexOf(".");
			if (idx > 0) {
				ext = xpResourceName.substring(idx + 1);
			}
			
			if (ext != null && ext.equalsIgnoreCase("xadl")) {
				isXADL = true;
			}
			
			ResourceFile rf = null;
			if (isXADL) {
				rf = newAppResourceFile(archiveName, path, xpResourceName, null);
			} else {
				rf = newAppResourceFile(archiveName, path, null, xpResourceName);
			}
			return rf;
		}

		/**
		 *~english new talrifen application resource file
		 * 
		 * @param archiveName Archive File Name which has XFDL
		 * @param path Real File Preparing Path
		 * @param xadl XADL's Resource Path
		 * @param xfdl XFDL's Resource Path
		 * 
		 *~korean 새로운 넥사크로 어플리케이션 리소스 파일
		 * 
		 * @param archiveName XFDL들이 포함된 ASSETS CLASS
		 * @param path Real 파일 경로
		 * @param xadl XADL 경로 
		 * @param xfdl XFDL 경로 
		 */
		public ResourceFile newAppResourceFile(String archiveName, String path, String xadl, String xfdl) 
		{
			// At least one of xadl or xfdl must be given; a later call with the same archive and
			// path replaces the earlier entry.
			if(archiveName == null || path == null || (xadl == null && xfdl == null)) {
				return null;
			}
			
			ResourceFile rf = new ResourceFile(path);
			
			rf.setXadl(xadl);
			rf.setXfdl(xfdl);
		
			Map<String, ResourceFile> files = this.appFiles.get(archiveName);

			if(files != null) {
				files.put(path, rf);
			}
			else {
				files = new HashMap<String,  ResourceFile>();
				files.put(path, rf);
				this.appFiles.put(archiveName, files);
			}
			
			//js file only
			if(path.indexOf("/") > 0 && xfdl != null && xfdl.indexOf("::") > 0) {
				int path_index = path.indexOf("/");
				String path_prefix = path.substring(0, path_index);
				String path_filename = path.substring(path_index+1);
				
				int xfdl_index = xfdl.indexOf("::");
				String xfdl_prefix = xfdl.substring(0, xfdl_index);
				String xfdl_filename = xfdl.substring(xfdl_index+2);
				
				int path_len = path_filename.length();
				
				// The ".js" suffix must be stripped before comparing, and matching prefixes are
				// skipped because such a file is already reachable under its own form name.
				if(path_len > 3 && path_filename.substring(path_len - 3).equals(".js") == true && path_prefix.equals(xfdl_prefix) == false) {
					if(xfdl_filename.equals(path_filename.substring(0, path_len - 3)) == true) {
						rf.setServiceXfdl(path_prefix + "::" + xfdl_filename);
						
			
						// Service entries share the same ResourceFile object as appFiles, so later
						// setters on it show up in both maps.
						Map<String, ResourceFile> sfiles = this.serviceFiles.get(archiveName);
			
						if(sfiles != null) {
							sfiles.put(path, rf);
						}
						else {
							sfiles = new HashMap<String,  ResourceFile>();
							sfiles.put(path, rf);
							this.serviceFiles.put(archiveName, sfiles);
						}
					}
				}
			}
			
			return rf;
		}

		/**
		 *~english new talrifen theme file 
		 * 
		 * @param archiveName 테마파일이 포함된 ASSETS 클래스 
		 * @param path 테마파일 경로 
		 * @param size 테마파일 사이즈 
		 */
		public ResourceFile newThemeResourceFile(String archiveName, String path, long size) 
		{
			if(archiveName == null || path == null) {
				return null;
			}
			
			// The path must contain Constant.THEME_RESOURCE followed by a further '/'. If either
			// is missing, indexOf returns -1 and substring throws. Example: with a marker
			// "theme/", "x/theme/blue/a.css" gives theme "blue" and path "a.css".
			int pos1 = path.indexOf(Constant.THEME_RESOURCE);
	        pos1 += Constant.THEME_RESOURCE.length();
	        int pos2 = path.indexOf('/', pos1);
	        String themeName = path.substring(pos1, pos2);
	        String themePath = path.substring(pos2+1);
			ResourceFile rf = new ResourceFile(themePath);
			rf.setSize(size);
		
			// Theme files are grouped by the theme name taken from the path, not by the
			// archiveName argument, which is only null-checked.
			Map<String, ResourceFile> files = this.themeFiles.get(themeName);

			if(files != null) {
				files.put(themePath, rf);
			}
			else {
				files = new HashMap<String,  ResourceFile>();
				files.put(themePath, rf);
				this.themeFiles.put(themeName, files);
			}

			return rf;
		}

		/**
		 *~korean archive file 명 + path를 지정하면, Real Resouce file 명을 반환한다.
		 */
		public Map<String, Map<String, ResourceFile>> getAppFiles() {
			return appFiles;
		}

		public void setAppFiles(Map<String, Map<String, ResourceFile>> appFiles) {
			this.appFiles = appFiles;
		}

		/**
		 *~korean theme path를 지정하면, Real Resouce file 명을 반환
		 */
		public Map<String, Map<String, ResourceFile>> getThemeFiles() {
			return themeFiles;
		}

		public void setThemeFiles(Map<String, Map<String, ResourceFile>> themeFiles) {
			this.themeFiles = themeFiles;
		}

		public Map<String, Map<String, ResourceFile>> getServiceFiles() {
			return serviceFiles;
		}
		
		protected void parse(File f) throws ParserConfigurationException,
		SAXException, IOException {

			SAXParser parser = this.parserFactory.newSAXParser();
			parser.parse(f, new ResourceDefaultHandler(this));
		}

		protected void parse(InputSource is)
				throws ParserConfigurationException, SAXException, IOException {

			SAXParser parser = this.parserFactory.newSAXParser();
			parser.parse(is, new ResourceDefaultHandler(this));
		}

		protected void parse(InputStream in)
				throws ParserConfigurationException, SAXException, IOException {

			SAXParser parser = this.parserFactory.newSAXParser();
			parser.parse(in, new ResourceDefaultHandler(this));
		}

		protected void parse(String uri)
				throws ParserConfigurationException, SAXException, IOException {

			SAXParser parser = this.parserFactory.newSAXParser();
			parser.parse(uri, new ResourceDefaultHandler(this));
		}

		public void load(File f) throws ParserConfigurationException,
		SAXException, IOException {
			parse(f);
		}

		public void load(InputSource is)
				throws ParserConfigurationException, SAXException, IOException {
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

		/**
		 *~english Text File에 정의된 입력된 파일과 목록을 archiveName에 해당하는 Resource로 관리합니다. 
		 * 
		 * @param archiveName
		 * @param f
		 * @throws IOException
		 */
		public void appendAppFilesFromTextFile(String archiveName, File f)
				throws IOException {

			BufferedReader reader = null;

			try {
				// A UTF-8 byte order mark (EF BB BF) is skipped; any other first three bytes are
				// pushed back so the reader sees the full content.
				byte[] bom = new byte[3];
				PushbackInputStream pin = new PushbackInputStream(new FileInputStream(f), 3);
				pin.read(bom, 0, 3);
				if(bom[0] != (byte)0xEF || bom[1] != (byte)0xBB || bom[2] != (byte)0xBF) {
					pin.unread(bom, 0, 3);
				}

				String tmp = null;
				String items[] = null;
				// The reader uses the platform default charset, which on Android is UTF-8.
				reader = new BufferedReader(new InputStreamReader(pin));

				while ((tmp = reader.readLine()) != null) {
					if (tmp != null && tmp.length() > 0) {
						items = tmp.split(",");

						// Each line must be exactly "resourceName,path"; lines with more or fewer
						// commas are skipped. Note the order: the first item is the resource name,
						// the second the path.
						if (items.length != 2) {
							continue;
						}

						this.newAppResourceFile(archiveName, items[1].trim(), items[0].trim());
					}
				}

			} finally {
				if (reader != null) reader.close();
			}

		}

		public void writeTo(File f) throws IOException {
			OutputStreamWriter w = null;

			try {
				w = new OutputStreamWriter(new FileOutputStream(f), "utf-8");
				w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				w.write("<resource>\n");

				// Element names and attribute values are written without escaping, so a quote or
				// '<' in a path yields XML that this class's own parser cannot read back.
				if(this.appFiles.size() > 0) {
					String archiveFilename;
					Map<String, ResourceFile> files;
					String path;
					ResourceFile file;

					for(Iterator<String> iter = this.appFiles.keySet().iterator(); iter.hasNext();) {
						archiveFilename = iter.next();

						files = this.appFiles.get(archiveFilename);

						w.write("<app-files archive-filename=\"" + archiveFilename + "\">\n");

						String resourceName;
						for(Iterator<String> resource_iter = files.keySet().iterator(); resource_iter.hasNext();) {
							path = resource_iter.next();
							file = files.get(path);

							// An entry with an xfdl writes only the xfdl attribute; an entry with
							// neither is omitted.
							resourceName = file.getXfdl();
							if(resourceName != null && resourceName.length() > 0) {
								w.write("<file path=\"" + path + "\" xfdl=\"" + resourceName +"\"/>\n");
								continue;
							}

							resourceName = file.getXadl();
							if(resourceName != null && resourceName.length() > 0) {
								w.write("<file path=\"" + path + "\" xadl=\"" + resourceName + "\"/>\n");
								continue;
							}        				
						}

						w.write("</app-files>\n");

					}
				}

				if(this.themeFiles.size() > 0) {
					String archiveFilename;
					Map<String, ResourceFile> files;
					String path;
					ResourceFile file;

					for(Iterator<String> iter = this.themeFiles.keySet().iterator(); iter.hasNext();) {
						archiveFilename = iter.next();

						files = this.themeFiles.get(archiveFilename);

						w.write("<theme-files archive-filename=\"" + archiveFilename + "\">\n");

						for(Iterator<String> resource_iter = files.keySet().iterator(); resource_iter.hasNext();) {
							path = resource_iter.next();
							file = files.get(path);

							w.write("<file path=\"" + path + "\" size=\"" + file.getSize()   +"\"/>\n");
						}

						w.write("</theme-files>\n");
					}
				}

				w.write("</resource>\n");

			} finally {
				if (w != null) {
					w.flush();
					w.close();
				}
			}
		}

		public void buildJavaScript(File f) throws IOException {
			OutputStreamWriter w = null;

			try {
				w = new OutputStreamWriter(new FileOutputStream(f), "utf-8");

				// Both arrays are declared first so the script defines them even when a map is
				// empty and no object literal follows.
				w.write("application.files = new Array();\n");
				w.write("application.theme = new Array();\n");

				if(this.appFiles.size() > 0) {
					w.write("application.files = {\n");
					String archiveFilename;
					Map<String, ResourceFile> files;
					String path;
					ResourceFile file;

					for(Iterator<String> iter = this.appFiles.keySet().iterator(); iter.hasNext();) {
						archiveFilename = iter.next();

						files = this.appFiles.get(archiveFilename);

						String resourceName;
						for(Iterator<String> resource_iter = files.keySet().iterator(); resource_iter.hasNext();) {
							path = resource_iter.next();
							file = files.get(path);

							resourceName = file.getTalrifenResourceName();

							if(resourceName != null && resourceName.length() > 0) {
								// A comma is left off only when this is the very last entry of the
								// last archive. If that entry has an empty name and is skipped,
								// the previous line keeps its trailing comma.
								if(!iter.hasNext() && !resource_iter.hasNext()) {
									w.write("\"" + resourceName + "\":\"" + path + "\"\n");
								}
								else {
									w.write("\"" + resourceName + "\":\"" + path + "\",\n");
								}
							}
						}

					}
					w.write("};\n");

				}

				if(this.themeFiles.size() > 0) {

					w.write("application.theme = {\n");
					String archiveFilename;
					Map<String, ResourceFile> files;
					String path;
					ResourceFile file;

					for(Iterator<String> iter = this.themeFiles.keySet().iterator(); iter.hasNext();) {
						archiveFilename = iter.next();

						files = this.themeFiles.get(archiveFilename);

						for(Iterator<String> resource_iter = files.keySet().iterator(); resource_iter.hasNext();) {
							path = resource_iter.next();
							file = files.get(path);

							if(!iter.hasNext() && !resource_iter.hasNext()) {
								w.write("\"" + path + "\":\"" + file.getSize()  + "\"\n");
							}
							else {
								w.write("\"" + path + "\":\"" + file.getSize()  + "\",\n");
							}

						}
					}

					w.write("};\n");
				}

			} finally {
				if (w != null) {
					w.flush();
					w.close();
				}
			}
		}

		public void buildJavaScript2(File f) throws IOException {
			OutputStreamWriter w = null;

			try {
				w = new OutputStreamWriter(new FileOutputStream(f), "utf-8");
 
				w.write("(function() {\n");
				w.write("if (talrifen) {\n");

				if(this.appFiles.size() > 0) {

					String archiveFilename;
					Map<String, ResourceFile> files;
					String path;
					ResourceFile file;

					for(Iterator<String> iter = this.appFiles.keySet().iterator(); iter.hasNext();) {
						archiveFilename = iter.next();

						files = this.appFiles.get(archiveFilename);

						String resourceName;
						for(Iterator<String> resource_iter = files.keySet().iterator(); resource_iter.hasNext();) {
							path = resource_iter.next();
							file = files.get(path);

							resourceName = file.getTalrifenResourceName();

							if(resourceName != null && resourceName.length() > 0) {
								w.write("\ttalrifen._addLocalCacheUrl(\"" + resourceName  + "\");\n");
							}

						}
					}

				}
				
				if(this.serviceFiles.size() > 0) {

					String archiveFilename;
					String serviceXfdlName;
					Map<String, ResourceFile> files;
					String path;
					ResourceFile file;
					for(Iterator<String> iter = this.serviceFiles.keySet().iterator(); iter.hasNext();) {
						archiveFilename = iter.next();

						files = this.serviceFiles.get(archiveFilename);

						for(Iterator<String> resource_iter = files.keySet().iterator(); resource_iter.hasNext();) {
							path = resource_iter.next();
							file = files.get(path);

							serviceXfdlName = file.getServiceXfdl();

							if(serviceXfdlName != null && serviceXfdlName.length() > 0) {
								w.write("\ttalrifen._addLocalCacheUrl(\"" + serviceXfdlName  + "\");\n");
							}

						}
					}

				}
				
				if(this.themeFiles.size() > 0) {
					
					String archiveFilename;
					Map<String, ResourceFile> files;
					String path;
					ResourceFile file;
					for(Iterator<String> iter = this.themeFiles.keySet().iterator(); iter.hasNext();) {
						archiveFilename = iter.next();
						files = this.themeFiles.get(archiveFilename);
						
						// Any extension is cut from the theme group name before it is registered.
						// Example: "blue.xtheme" becomes "blue".
						if(archiveFilename.indexOf('.') > 0) {
							archiveFilename = archiveFilename.substring(0, archiveFilename.indexOf('.'));
						}
						w.write("\ttalrifen._addLocalCacheUrl(\"" + archiveFilename +"\");\n");
						
						String resourcePath;
						for(Iterator<String> resource_iter = files.keySet().iterator(); resource_iter.hasNext();) {
							path = resource_iter.next();
							file = files.get(path);
							resourcePath = file.getPath();
							if(resourcePath != null && resourcePath.length() > 0) {
								w.write("\ttalrifen._addLocalCacheUrl(\"" + "theme://" + resourcePath  + "\");\n");	
							}
						}
					}											
				}
				
				// This image is registered on every call, whatever the maps contain.
				w.write("\ttalrifen._addLocalCacheUrl(\"" + "./nexacrolib/resources/images/waitimage.gif\");\n");
				w.write("}\n");
				w.write("})();\n");
				
			} finally {
				if (w != null) {
					w.flush();
					w.close();
				}
			}
		}
		protected void print(PrintStream out) {
			out.println("=== Resource");

			if(this.appFiles.size() > 0) {
				out.println("--- app files");

				String archiveFilename;
				Map<String, ResourceFile> files;
				String path;
				ResourceFile file;

				for(Iterator<String> iter = this.appFiles.keySet().iterator(); iter.hasNext();) {
					archiveFilename = iter.next();

					files = this.appFiles.get(archiveFilename);

					out.println("   --- " + archiveFilename);

					for(Iterator<String> resource_iter = files.keySet().iterator(); resource_iter.hasNext();) {
						path = resource_iter.next();
						file = files.get(path);

						out.println("   \"" + path + "\", \"" + file.getTalrifenResourceName() + "\"");
					}

				}

			}

			if(this.themeFiles.size() > 0) {
				out.println("--- theme files");
				String archiveFilename;
				Map<String, ResourceFile> files;
				String path;
				ResourceFile file;

				for(Iterator<String> iter = this.themeFiles.keySet().iterator(); iter.hasNext();) {
					archiveFilename = iter.next();

					files = this.themeFiles.get(archiveFilename);
					
					out.println("   --- " + archiveFilename);

					for(Iterator<String> resource_iter = files.keySet().iterator(); resource_iter.hasNext();) {
						path = resource_iter.next();
						file = files.get(path);

						out.println("   \"" + path + "\" : " + file.getSize());
					}

				}
			}
		}
		
	}

	/**
	 *~english setting existing archive 
	 */
	private boolean existArchive = false;
	private AssetManager assetManager;

	/**
	 *~english Target Page URL (OpenPage 또는 NewPage)
	 */
	private String contentsURL;

	/**
	 *~english 넥사크로와 http 통신 시도 없이 즉시 컨텐츠를 띄우는지 여부 (false/true)
	 */
	private boolean direct = false;

	/**
	 *~english http 통신 시 최대 다운로드 Thread 수
	 */
	private int threadCount = 3;
	
	/**
	 *~english Set ScreenID
	 */
	private String screenid;
	
	/**
	 *~english Set RemoteProtocolAddress
	 */
	private String CPP_RPP;
	
	/**
	 *~english Set BreakOnStart
	 */
	private String CPP_BRK;
	
	/**
	 *~english Set ContentMode
	 */
	private boolean contentMode = false;

 	/**
 	 *~english Set FDL URL
 	 */	
	private String fdlURL;
 	
 	/**
 	 *~english Set BackendType
 	 */
 	
	private String skiaBackendType = "OpenGL";
	private static TalrifenResourceManager INSTANCE;

	////////////////////////////////////////////////////////////////////////////////////////
	//
	// getter / setter 메서드
	//
	////////////////////////////////////////////////////////////////////////////////////////
	public TalrifenResourceManager(Context context) {
		this.context = context;

		this.typeDefinition = new TalrifenTypeDefinition();
		this.errorDefine = new TalrifenErrorDefinition();
		
		// Each stored URL and file name is restored from preferences, so values set through the
		// store-backed setters survive a restart.
		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);

		final int labelId = context.getApplicationInfo().labelRes;
		// labelRes is 0 when the application label is a plain string rather than a resource; in
		// that case the key "default" is used, and it also names the local project folder.
		if (labelId != 0) {
			this.keyName = context.getString(labelId);
		} else {
			this.keyName = "default";
		}

		this.startupURL = prefs.getString(PROPERTY_STARTUP_URL, null);
		this.projectURL = prefs.getString(PROPERTY_PROJECT_URL, "");
		this.startupFilename = prefs.getString(PROPERTY_STARTUP_FILENAME, null);
		this.updateURL = prefs.getString(PROPERTY_UPDATE_URL, null);
		this.bootstrapURL = prefs.getString(PROPERTY_BOOTSTRAP_URL, null);
		
		try {
        	if (context.getResources().getAssets() != null) {
        		Log.d("TalrifenResourceManager", ">>>>>>>>>>>>>>> context.getResources().getAssets() != null ");
				AssetManager assetmanager = context.getResources().getAssets();
        		setAssetManager(assetmanager);

				// The archive flag is set if any ".json" file exists in the archive asset folder.
				String[] assets = assetmanager.list(Constant.ASSETS_ARCHIVE_DIRNAME);
        	    if (assets != null) {
        	    	for (String element : assets) {
						if (element.endsWith(".json")) {
        	    			setExistArchive(true);
        	    			break;
        	    		}
        	    	}
				} 
        	}			
			// The error definitions are loaded only if an "errordefine" xml resource exists; a
			// parse failure is logged, and construction still completes.
			int error_resourceId = context.getResources().getIdentifier("errordefine", "xml", context.getPackageName());
			if (error_resourceId > 0) {
				loadErrorDefine(context.getResources().getXml(error_resourceId));
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace(); 
			Log.e(LOG_TAG, "TalrifenResourceManager error", e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenResourceManager error", e);
		}
	}	

	/**
	 * The application context is stored so the singleton does not hold an Activity. The first
	 * caller's instance is kept, and later contexts are ignored.
	 */
	public static synchronized TalrifenResourceManager createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenResourceManager(context.getApplicationContext());
		}
		return INSTANCE;
	}

	/**
	 * This returns null until createInstance or getInstance(Context) has run.
	 */
	public static synchronized TalrifenResourceManager getInstance() {
		return INSTANCE;
	}

	public static TalrifenResourceManager getInstance(Context context) {
		synchronized (TalrifenResourceManager.class) {
			if (INSTANCE == null) {
				INSTANCE = new TalrifenResourceManager(context.getApplicationContext());
			}
		}
		return INSTANCE;
	}

	/**
	 *~korean Application Context을 반환
	 */
	public Context getContext() {
		return context;
	}

	/**
	 *~korean Application의 Type에 대한 정의 구조체를 반환
	 */
	public TalrifenTypeDefinition getTypeDefinition() {
		return this.typeDefinition;
	}

	/**
	 *~korean Application의 Type에 대한 정의 구조체를 설정
	 */
	public void setTypeDefinition(TalrifenTypeDefinition typeDefinition) {
		this.typeDefinition = typeDefinition;
	}

	public TalrifenErrorDefinition getErrorDefine() {
		return this.errorDefine;
	}

	/**
	 *~korean Application의 Error에 대한 정의 구조체를 설정
	 */
	public void setErrorDefine(TalrifenErrorDefinition errorDefine) {
		this.errorDefine = errorDefine;
	}

	/*
	 *~korean Configuration 정보 반환
	 */
	@Deprecated
	public TalrifenConfig getConfig() {
		return Talrifen.getInstance().getConfig();
	}
	/**
	 *~korean Talrifen Application 파일을 다운로드 및 설치한 경로를 반환
	 */
	@Deprecated
	public String getAppPath() {
		return Talrifen.getInstance().getAppPath();
	}
	@Deprecated
	public void setAppPath(String appPath) {
		Talrifen.getInstance().setAppPath(appPath);
	}

	/**
	 *~korean Application 파일을 다운로드 및 설치한 경로 (path: external files storage)
	 */
	@Deprecated
	public String getCachePath() {
		return Talrifen.getInstance().getCachePath();
	}

	@Deprecated
	public void setCachePath(String cachePath) {
		Talrifen.getInstance().setCachePath(cachePath);
	}

	/**
	 *~korean Application 파일을 다운로드 하면서 임시적으로 사용하는 경로 (path:app_path + "/tmp")
	 */
	@Deprecated
	public String getTmpPath() {
		return Talrifen.getInstance().getTmpPath();
	}

	@Deprecated
	public void setTmpPath(String tmpPath) {
		Talrifen.getInstance().setTmpPath(tmpPath);
	}

	/**
	 *~english Get the Startup file name which used to launch Application.
	 *~korean 실행 시 사용할 start-up file명을 반환합니다.
	 */
	public String getStartupFilename() {
		return startupFilename;
	}
	/**
	 *~english Set the Startup file name which used to launch Application.
	 *~korean 실행 시 사용할 start-up file명을 설정합니다.
	 */
	public void setStartupFilename(String startupFilename) {
		this.startupFilename = startupFilename;

		// A null value clears the field but leaves the stored preference unchanged, so the old
		// value comes back on the next launch. The same holds for the other URL setters.
		if (startupFilename != null) {
			this.storeStartupFilename(startupFilename);
		}
	}


	public String getKeyName() {
		return this.keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/*
	 *~korean 외부 Storage의 저장되는 경로 반환 (path: "sdcard" or "/mnt/extSdCard")
	 */
	@Deprecated
	public String getExternalStoragePath() {
		return Talrifen.getInstance().getExternalStoragePath();
	}

	/**
	 *~korean Talrifen Runtime Library 경로 반환
	 */
	public String getFrameworkPath() {
		String frameworkPath;
		frameworkPath = TalrifenUtils.completePath(this.getLocalProjectPath(), "nexacrolib");
		frameworkPath = TalrifenUtils.completePath(frameworkPath, "framework");
		return frameworkPath;
	}

	/**
	 *~english Get the URL containing configuration information.
	 *~korean Configuration 정보를 가진 URL 주소를 반환합니다.
	 */
	public String getStartupURL() 
	{
		// An explicit startup URL wins. Otherwise the first "*.xadl.js" file in the local project
		// folder is chosen and cached in startupFilename, but it is not persisted.
		if(this.startupURL != null) {
			return this.startupURL;
		}

		String localProjectPath = this.getLocalProjectPath();
		if (this.startupFilename == null || this.startupFilename.length() <= 0) {
			File appDir = new File(localProjectPath);
			if (appDir.isDirectory()) {
				String[] xadls = appDir.list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.indexOf(".xadl.js") > 0) {
							return true;
						} else {
							return false;
						}
					};
				});
				if (xadls != null && xadls.length > 0) {
					// list() gives no ordering guarantee, so with several xadl files the choice is
					// not fixed.
					this.startupFilename = xadls[0];		
				}
			}
		}

		return TalrifenUtils.completePath(TalrifenUtils.completePath("file://", localProjectPath), this.startupFilename);
	}
	/**
	 *~english Set the URL containing configuration information.
	 *~korean Configuration 정보를 가진 URL 주소를 설정합니다.
	 */
	public void setStartupURL(String startupURL) {
		this.startupURL = startupURL;

		if (startupURL != null) {
			this.storeStartupURL(startupURL);
		}
	}

	/**
	 *~korean Project의 파일들을 가져올 주소 (path: Remote Server)
	 */
	public String getProjectURL() {
		return this.projectURL;
	}
	/**
	 *~korean Project의 파일들을 가져올 주소 설정
	 */
	public void setProjectURL(String projectURL) {
		this.projectURL = projectURL;

		if (projectURL != null) {
			this.storeProjectURL(projectURL);
		}
	}
	/**
	 *~english Get the address which used to check Update information.
	 *~korean update 정보를 확인하기 위한 주소를 반환합니다.
	 */
	public String getUpdateURL() {
		return updateURL;
	}
	/**
	 *~english Set the address which used to check Update information.
	 *~korean update 정보를 확인하기 위한 주소 설정합니다.
	 */
	public void setUpdateURL(String updateURL) {
		this.updateURL = updateURL;

		if (updateURL != null) {
			this.storeUpdateURL(updateURL);
		}
	}
	/**
	 *~english Get the Address that contains information which used to bootstrap application.
	 *~korean Application을 bootstrap 할 때 사용할 정보를 가진 주소를 반환합니다.
	 */
	public String getBootstrapURL() {
		return bootstrapURL;
	}
	/**
	 *~korean Application에서 사용될 bootstrap 정보 설정
	 *
	 * @param bootstrapURL 설정
	 * @param direct 네트워크 단계 bypass 여부
	 */
	public void setBootstrapURL(String bootstrapURL, boolean direct) {
		this.bootstrapURL = bootstrapURL;

		if(bootstrapURL != null && (this.contentsURL == null || this.contentsURL.length() <= 0)) {
			int index = bootstrapURL.lastIndexOf('/');
			if(index > 0) {
				this.contentsURL = bootstrapURL.substring(0, index);
			}
		}

		this.setDirect(direct);

		if (bootstrapURL != null) {
			this.storeBootstrapURL(bootstrapURL);
		}
	}

	/**
	 *~korean bootstrap URL 설정
	 */
	public void setBootstrapURL(String bootstrapURL) {
		this.setBootstrapURL(bootstrapURL, false);
	}

	@Deprecated
	public String getAdlURL() {
		return getADL();
	}

	@Deprecated
	public void setAdlURL(String adlURL) {
		setADL(adlURL);
	}

	/**
	 * @return the ADL
	 */
	public String getADL() {
		return adlURL;
	}

	/**
	 * @param adlURL the ADL to set
	 */
	public void setADL(String adlURL) {
		this.adlURL = adlURL;
	}

	/**
	 *~english 넥사크로와 http 통신 시도 없이 즉시 컨텐츠를 띄우는지 여부 (false/true)
	 */
	public boolean isDirect() {
		return direct;
	}

	/**
	 * @param direct the direct to set
	 */
	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	/**
	 *~english HTTP 통신 시 최대 다운로드 Thread 수
	 */
	public int getThreadCount() {
		return threadCount;
	}

	/**
	 *~english Set threadCount over HTTP communication
	 */
	public void setThreadCount(int threadCount) {
		// Values outside 3..10 are ignored without notice, and the previous count is kept.
		if(threadCount >= 3 && threadCount <= 10)
			this.threadCount = threadCount;
	}	

	public String getRPP() {
		return CPP_RPP;
	}


	/**
	 * @param CPP_RPP
	 */
	public void setRPP(String CPP_RPP) {
		this.CPP_RPP = CPP_RPP;
	}
	
	public String getBRK() {
		return CPP_BRK;
	}

	/**
	 * @param CPP_BRK
	 */
	
	public void setBRK(String CPP_BRK) {
		this.CPP_BRK = CPP_BRK;
	}
	
	public boolean isContentMode() {
		return contentMode;
	}
	
	/**
	 * 
	 * @param contentMode
	 */
	public void setContentMode(boolean contentMode) {
		this.contentMode = contentMode;
	}

	@Deprecated
	public String getFdlURL() {
		return getFDL();
	}

	@Deprecated
	public void setFdlURL(String fdlURL) {
		setFDL(fdlURL);
	}

	/**
	 * @return the FDL
	 */
	public String getFDL() {
		return fdlURL;
	}

	/**
	 * @param fdlURL the FDL to set
	 */
	
	public void setFDL(String fdlURL) {
		this.fdlURL = fdlURL;
	}

	/**
	 *~english Target PageID로 이동 시 URL (OpenPage 또는 NewPage)
	 */
	public String getContentsURL() {
		return contentsURL;
	}

	/**
	 * @param contentsURL the contentsURL to set
	 */
	public void setContentsURL(String contentsURL) {
		this.contentsURL = contentsURL;
	}

	/**
	 * 기존 패키징 되어 있는 Archive 파일 존재 여부(설치 여부)
	 */
	public boolean isExistArchive() {
		return existArchive;
	}

	/**
	 *~english Setting whether existing archive file or not.
	 */
	private void setExistArchive(boolean existArchive) {
		this.existArchive = existArchive;
	}

	public AssetManager getAssetManager() {
		return assetManager;
	}

	public void setAssetManager(AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	/**
	 * 넥사크로가 패키징한 리소스 파일에 대한 정보를 저장하고 있는 파일(local 저장)
	 * (user project folder) ArchiveInfo.xml 파일의 경로 
	 */
	public String getArchiveInfoPath() {
		return TalrifenUtils.completePath(this.getLocalProjectPath(), "ArchiveInfo.xml");
	}

	/**
	 *~korean ArchiveInfo.xml 파일이 존재하면 true
	 */
	public boolean existArchiveInfo() {
		File archiveFile = new File(this.getArchiveInfoPath());
		return archiveFile.exists();
	}

	public String getParameterString()
	{
		// The local bootstrap is used unless direct mode is on.
		return this.getParameterString(!this.direct);
	}
	public void setSkiaBackendType(String skiaBackendType)
	{
		this.skiaBackendType = skiaBackendType;
	}
	
	public String getSkiaBackendType()
	{
		return this.skiaBackendType;
	}

	/**
	 * Application의 bootstrap 및 기타 설정 정보를 전달하기 위한 매개변수 정보
	 * @param local
	 * @return
	 * 
	 * local 이 true이면, local 파일시스템의 bootstrap 을 사용하고,
	 * local 이 false 이면, 설정된 remote bootstrap 을 사용한다.
	 */
	public String getParameterString(boolean local) {
		String localProjectPath = this.getLocalProjectPath();
		String bootstrap = this.getBootstrapURL();
		// With no remote bootstrap configured, the local bootstrap file is used even when local is
		// false.
		if(local || this.bootstrapURL == null || this.bootstrapURL.isEmpty()) {
			bootstrap = TalrifenUtils.completePath(TalrifenUtils.completePath("file://", localProjectPath), Constant.BOOTSTRAP_FILENAME);
		}
		String projectPath;
		String parameter;
		if(this.projectURL == null || this.projectURL.isEmpty()) {
			projectPath = TalrifenUtils.completePath("file://", localProjectPath);
			// Key, bootstrap and project values are quoted, but embedded quotes are not escaped.
			parameter = String.format("-K \"%s\" -S \"%s\" -PJ \"%s\" -THR %d", this.getKeyName(), bootstrap, projectPath, this.getThreadCount());
		} else {
			parameter = String.format("-K \"%s\" -S \"%s\" -PJ \"%s\" -THR %d", this.getKeyName(), bootstrap, this.getProjectURL(), this.getThreadCount());			
		}
		
		if(this.getScreenid() != null && !this.getScreenid().isEmpty()){
			parameter = parameter.concat(" -SCR ");
			parameter = parameter.concat(this.getScreenid());
		}
		
		if(this.getRPP() != null && !this.getRPP().isEmpty()) {
			parameter = parameter.concat(" -RPP ");
			parameter = parameter.concat("\"" + this.getRPP() + "\"");
		}
		
		if(this.getBRK() != null && !this.getBRK().isEmpty()) {
			parameter = parameter.concat(" -brk ");
			parameter = parameter.concat("\"" + this.getBRK() + "\"");
		}
		
		// -VQ is added only when content mode is on and an FDL is set, so its value is always
		// "true".
		if(this.isContentMode() && this.fdlURL != null && !this.fdlURL.isEmpty()) {
			parameter = parameter.concat(" -VQ ");
			parameter = parameter.concat("\"" + this.isContentMode() + "\"");
			parameter = parameter.concat(" -i ");
			parameter = parameter.concat("\"" + this.getFDL() + "\"");
		}
		
		if(this.getSkiaBackendType() != null && !this.getSkiaBackendType().isEmpty()) {
			parameter = parameter.concat(" -SkiaBackendType ");
			parameter = parameter.concat(this.getSkiaBackendType());
		}
		
		return parameter;
	}

	/*
	 * 넥사크로 APP의 사용자 컨텐츠를 저장하기 위한 root 경로
	 * @return local/user project folder/
	 */
	public String getUserAppPath() {
		return this.getLocalProjectPath();
	}

	/**
	 * 넥사크로 컨텐츠 설치 root 경로
	 * @return local/user project folder/ 
	 */
	public String getInstallRootPath() {		
		return this.getLocalProjectPath();
	}

	/**
	 * local project path
	 * @return local/user project folder/
	 */
	public String getLocalProjectPath() {
		String localProjectPath = null;

		String filesPath = this.context.getFilesDir().getAbsolutePath();
		// The project folder is named after keyName, so changing the key points every derived path
		// at a different folder.
		localProjectPath = TalrifenUtils.completePath(filesPath, this.getKeyName());

		return localProjectPath;
	}

	@Deprecated
	public int getTargetSdkVersion() {
		return Talrifen.getInstance().getTargetSdkVersion();
	}

	@Deprecated
	public boolean isPhone() {
		return Talrifen.getInstance().isPhone();
	}

	@Deprecated
	protected boolean hasMenuButton() {
		return Talrifen.getInstance().hasMenuButton();		
	}
	
	/**
	 *~english Set FPM Information for target PageId 
	 *~korean 대상 PageId의 FPM Information 설정 (OpenPage 또는 NewPage)
	 */
	public void setScreenid(String screenid) {
		this.screenid = screenid;
	}

	public String getScreenid() {
		return screenid;
	}
	
	/**
	 *~english 패키지된 Archive 정보를 읽어, 
	 * 여기서 지정되는 파일(ArchvieInfo.xml)에 의한 잡다한 정보를 구성합니다.
	 */
	public void loadTypeDefinition() throws ParserConfigurationException,
	SAXException, IOException {
		this.typeDefinition.load(new File(this.getArchiveInfoPath()));
	}

	/**
	 *~english 지정된 파일에서 Type 정의 정보를 읽습니다.
	 */
	public void loadTypeDefinition(File f) throws ParserConfigurationException,
	SAXException, IOException {
		this.typeDefinition.load(f);
	}

	public void loadTypeDefinition(InputSource is)
			throws ParserConfigurationException, SAXException, IOException {
		this.typeDefinition.load(is);
	}

	public void loadTypeDefinition(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {
		this.typeDefinition.load(in);
	}

	public void loadTypeDefinition(String uri)
			throws ParserConfigurationException, SAXException, IOException {
		this.typeDefinition.load(uri);
	}

	public void loadTypeDefinition(XmlResourceParser parser) throws XmlPullParserException,
	IOException {
		this.typeDefinition.load(parser);
	}

	public void loadErrorDefine(File f) throws ParserConfigurationException,
	SAXException, IOException {
		this.errorDefine.load(f);
	}

	public void loadErrorDefine(InputSource is)
			throws ParserConfigurationException, SAXException, IOException {
		this.errorDefine.load(is);
	}

	public void loadErrorDefine(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {
		this.errorDefine.load(in);
	}

	public void loadErrorDefine(String uri)
			throws ParserConfigurationException, SAXException, IOException {
		this.errorDefine.load(uri);
	}

	public void loadErrorDefine(XmlResourceParser parser) throws XmlPullParserException,
	IOException {
		this.errorDefine.load(parser);
	}

	public void fromBootstrap() throws JSONException, IOException {

		String localBootstrap = TalrifenUtils.completePath(TalrifenUtils.completePath("file://", this.getLocalProjectPath()), Constant.BOOTSTRAP_FILENAME);
		// In direct mode the remote bootstrap is read, and a null URL makes the URL constructor
		// throw MalformedURLException.
		if(this.isDirect()) {
			this.typeDefinition.fromBootstrap(new URL(this.getBootstrapURL()));
		} else {
			this.typeDefinition.fromBootstrap(new URL(localBootstrap));
		}
	}

	public void fromBootstrap(URL url, int timeout) throws JSONException, IOException {
		this.typeDefinition.fromBootstrap(url, timeout);
	}

	public void fromBootstrap(File f) throws JSONException, IOException {
		this.typeDefinition.fromBootstrap(f);
	}

	public void fromBootstrap(InputStream in) throws JSONException,
	IOException {
		this.typeDefinition.fromBootstrap(in);
	}

	public Resource newResource() {
		return new Resource();
	}

	public Resource parseResource(File f) throws ParserConfigurationException, SAXException, IOException {
		Resource r = new Resource();
		r.parse(f);
		return r;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// Storing Informations
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	private void storeStartupURL(String url) {
		SharedPreferences prefs = this.context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_STARTUP_URL, url);
		// commit() writes synchronously and blocks the calling thread.
		editor.commit();
	}

	private void storeProjectURL(String url) {
		SharedPreferences prefs = this.context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(PROPERTY_PROJECT_URL, url);
		editor.commit();
	}

	private void storeStartupFilename(String filename) {
		SharedPreferences prefs = this.context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(PROPERTY_STARTUP_FILENAME, filename);
		editor.commit();
	}

	private void storeUpdateURL(String url) {
		SharedPreferences prefs = this.context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_UPDATE_URL, url);
		editor.commit();
	}

	private void storeBootstrapURL(String url) {
		SharedPreferences prefs = this.context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(PROPERTY_BOOTSTRAP_URL, url);
		editor.commit();
	}

}
