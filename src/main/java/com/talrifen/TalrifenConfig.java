/*
 * Reads an XML configuration into six section objects held by one TalrifenConfig: application,
 * notification, updator, push server, log and splash. Each load overload calls a parse overload.
 * That either runs a SAX parser with TalrifenConfigDefaultHandler or walks an Android
 * XmlResourceParser directly. Both routes turn start and end tags into a name plus an attribute
 * map and feed them to TalrifenConfigHandler. The handler tracks which section tags are open
 * inside a config root tag and copies recognized attributes into the sections through their
 * setters. Loading never resets the sections, so a second load layers onto the values left by the
 * first.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.notification.DefaultHandler;
import com.talrifen.notification.TalrifenNotificationHandler;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenConfig {
	protected static final String LOG_TAG = "TalrifenConfig";
	
	/**
	 * Integer codes that ApplicationConfig.setDialogPosition(String) picks from the words top,
	 * center and bottom.
	 */
	public final static int APPLICATION_DIALOGPOSITION_TOP = 0;
	public final static int APPLICATION_DIALOGPOSITION_CENTER = 1;
	public final static int APPLICATION_DIALOGPOSITION_BOTTOM = 2;
	
	/**
	 * Theme codes; ApplicationConfig.setTheme(String) maps any word other than dark or light to
	 * APPLICATION_THEME_NONE.
	 */
	public final static int APPLICATION_THEME_NONE = 0;
	public final static int APPLICATION_THEME_DARK = 1;
	public final static int APPLICATION_THEME_LIGHT = 2;
	
	/**
	 * DEFAULT and BASIC both equal 0, so a "default" and a "basic" attribute store the same value
	 * and can't be told apart later; ApplicationConfig starts at OLD (100), not at DEFAULT.
	 */
	public final static int APPLICATION_STYLE_DEFAULT = 0;
	public final static int APPLICATION_STYLE_BASIC = 0;
	public final static int APPLICATION_STYLE_OLD = 100;

	/**
	 * Application-wide display and logging settings; as a non-static inner class its instances
	 * belong to a TalrifenConfig, which creates exactly one.
	 */
	@SuppressWarnings("checkstyle:DesignForExtension")
	public class ApplicationConfig {
		/**
		 * These defaults stay when the application tag or an attribute is absent: center position,
		 * no theme, old style, not quiet, no file logging, level "debug", trace mode "none", trace
		 * duration -1.
		 */
		protected int dialogPosition = TalrifenConfig.APPLICATION_DIALOGPOSITION_CENTER;
		protected int theme = TalrifenConfig.APPLICATION_THEME_NONE;
		protected int style = TalrifenConfig.APPLICATION_STYLE_OLD;
		protected boolean quiet = false;
		protected boolean filelogging = false;
		protected String loglevel = "debug";
		protected String tracemode = "none";
		protected int traceduration = -1;
		
		public int getDialogPosition() {
			return dialogPosition;
		}
		public void setDialogPosition(int dialogPosition) {
			this.dialogPosition = dialogPosition;
		}
		/**
		 * Matching ignores case; null or an unrecognized word such as "middle" leaves the current
		 * position unchanged, unlike setTheme(String), which falls back to NONE.
		 */
		public void setDialogPosition(String dialogPosition) {
			if(dialogPosition == null) return;
			
			if(dialogPosition.equalsIgnoreCase("top")) {
				this.setDialogPosition(APPLICATION_DIALOGPOSITION_TOP);
			}
			else if(dialogPosition.equalsIgnoreCase("center")) {
				this.setDialogPosition(APPLICATION_DIALOGPOSITION_CENTER);
			}
			else if(dialogPosition.equalsIgnoreCase("bottom")) {
				this.setDialogPosition(APPLICATION_DIALOGPOSITION_BOTTOM);
			}
		}
		public int getTheme() {
			return this.theme;
		}
		public void setTheme(int theme) {
			this.theme = theme;
		}
		/**
		 * Any non-null word other than dark or light, e.g. "blue", overwrites an earlier theme
		 * with APPLICATION_THEME_NONE.
		 */
		public void setTheme(String theme) {
			if(theme == null) return;
			
			if(theme.equalsIgnoreCase("dark")) {
				this.setTheme(APPLICATION_THEME_DARK);
			}
			else if(theme.equalsIgnoreCase("light")) {
				this.setTheme(APPLICATION_THEME_LIGHT);
			}
			else {
				this.setTheme(APPLICATION_THEME_NONE);
			}
		}
		public int getStyle() {
			return this.style;
		}
		public void setStyle(int style) {
			this.style = style;
		}
		/**
		 * Unrecognized words leave the style unchanged; "default" and "basic" both store 0 and
		 * "old" stores 100.
		 */
		public void setStyle(String style) {
			if(style == null) return;
			
			if(style.equalsIgnoreCase("default")) {
				this.setStyle(APPLICATION_STYLE_DEFAULT);
			}
			else if(style.equalsIgnoreCase("basic")) {
				this.setStyle(APPLICATION_STYLE_BASIC);
			}
			else if(style.equalsIgnoreCase("old")) {
				this.setStyle(APPLICATION_STYLE_OLD);
			}
		}
		public boolean isQuiet() {
			return quiet;
		}
		public void setQuiet(boolean quiet) {
			this.quiet = quiet;
		}
		public boolean isFileLogging() {
			return filelogging;
		}
		public void setFileLogging(boolean filelogging) {
			this.filelogging = filelogging;
		}
		public String getLoglevel() {
			return loglevel;
		}
		/**
		 * Stored as given with no check against a set of levels; the same holds for setTracemode.
		 */
		public void setLoglevel(String loglevel) {
			this.loglevel = loglevel;
		}
		public String getTracemode() {
			return tracemode;
		}
		public void setTracemode(String tracemode) {
			this.tracemode = tracemode;
		}
		public int getTraceduration() {
			return traceduration;
		}
		public void setTraceduration(int traceduration) {
			this.traceduration = traceduration;
		}
	}
	
	/**
	 * Notification settings; the handler starts as a DefaultHandler, so getHandler returns a
	 * non-null handler unless setHandler(null) is called.
	 */
	@SuppressWarnings("checkstyle:DesignForExtension")
	public class NotificationConfig {
		@Deprecated
		protected String projectId;
		
		@Deprecated
		protected String projectNumber;
		
		@Deprecated
		protected String apiKey;
		
		/**
		 * The parser only ever switches this on; an enable attribute with any value other than
		 * "true" leaves it as it was.
		 */
		protected boolean enable = false;
		protected TalrifenNotificationHandler handler = new DefaultHandler();
		
		public boolean isEnable() {
			return enable;
		}
		public void setEnable(boolean enable) {
			this.enable = enable;
		}
		
		public String getProjectId() {
			return projectId;
		}
		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}
		
		public String getProjectNumber() {
			return projectNumber;
		}
		public void setProjectNumber(String projectNumber) {
			this.projectNumber = projectNumber;
		}
		
		public String getApiKey() {
			return apiKey;
		}
		public void setApiKey(String apiKey) {
			this.apiKey = apiKey;
		}
		
		public TalrifenNotificationHandler getHandler() {
			return handler;
		}
		public void setHandler(TalrifenNotificationHandler handler) {
			this.handler = handler;
		}
	}
	
	/**
	 * Updater flags; the parser can move each one only away from its default: force, restart,
	 * quiet, errormsg and ignoreErrors can become true, and cancelable can become false.
	 */
	@SuppressWarnings("checkstyle:DesignForExtension")
	public class UpdatorConfig {
		protected boolean force = false;
		protected boolean cancelable = true;
		protected boolean restart = false;
		protected boolean quiet = false;
		protected boolean errormsg = false;
		protected boolean ignoreErrors = false;

        public boolean isForce() {
            return force;
        }

        public void setForce(boolean force) {
            this.force = force;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public boolean isRestart() {
            return restart;
        }

        public void setRestart(boolean restart) {
            this.restart = restart;
        }

        public boolean isQuiet() {
            return quiet;
        }

        public void setQuiet(boolean quiet) {
            this.quiet = quiet;
        }

        public boolean isErrormsg() {
            return errormsg;
        }

        public void setErrormsg(boolean errormsg) {
            this.errormsg = errormsg;
        }

        public boolean isIgnoreErrors() {
            return ignoreErrors;
        }

        public void setIgnoreErrors(boolean ignoreErrors) {
            this.ignoreErrors = ignoreErrors;
        }

        /**
         * Same as {@link #isIgnoreErrors()}.
         */
        public boolean isFailPass() {
            // Both the ignore-errors and the failpass attributes write this same field, so the two
            // getters can never differ.
            return this.ignoreErrors;
        }
	}
	
	/**
	 * Push server connection settings; port holds -1 until a parsable port attribute arrives, and
	 * timeout starts at 30.
	 */
	@SuppressWarnings("checkstyle:DesignForExtension")
	public class PushServerConfig {
		protected String host;
		protected int port = -1;
		protected int timeout = 30;
		protected boolean requestMissingMessage = true;
		protected String senderId = null;
		public String getHost() {
			return host;
		}
		public void setHost(String host) {
			this.host = host;
		}
		public int getPort() {
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
		public int getTimeout() {
			return timeout;
		}
		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
		public boolean isRequestMissingMessage() {
			return requestMissingMessage;
		}
		public void setRequestMissingMessage(boolean requestMissingMessage) {
			this.requestMissingMessage = requestMissingMessage;
		}
		public String getSenderId() {
			return senderId;
		}
		public void setSenderId(String senderId) {
			// Null or a value of one character or less is ignored, so a lone "@" or "x" keeps the
			// previous id.
			if(senderId == null || senderId.length() <= 1) return;
			
			// Only one leading '@' is stripped: "@123" is stored as "123", "@@1" as "@1", and
			// "123" as is.
			if(senderId.charAt(0) == '@') {
				this.senderId = senderId.substring(1);
				
			}
			else {
				this.senderId = senderId;
			}
		}
	}
	
	/**
	 * Log file settings; filesize starts at 408960 and filecount at 5, and the setters store any
	 * int without a range check, so zero or negative values pass through.
	 */
	@SuppressWarnings("checkstyle:DesignForExtension")
	public class LogConfig {
		protected String filepath = null;
		protected int filesize = 408960;
		protected int filecount = 5;
		public String getFilepath() {
			return filepath;
		}
		public void setFilepath(String filepath) {
			this.filepath = filepath;
		}
		public int getFilesize() {
			return filesize;
		}
		public void setFilesize(int filesize) {
			this.filesize = filesize;
		}
		public int getFilecount() {
			return filecount;
		}
		public void setFilecount(int filecount) {
			this.filecount = filecount;
		}
	}
	
	/**
	 * Splash screen settings; the SCALE_ constants are only names, since setScaleType stores any
	 * non-null string without comparing it to them.
	 */
	@SuppressWarnings("checkstyle:DesignForExtension")
	public class SplashConfig {

        public static final String SCALE_STRETCH = "stretch";
        public static final String SCALE_COVER = "cover";
        public static final String SCALE_CONTAIN = "contain";
        public static final String SCALE_AUTO = "auto";

		protected String scaletype = SCALE_STRETCH;
		protected String backgroundcolor = null;

		public String getScaleType() {
			return scaletype;
		}
		public void setScaleType(String scaletype) {
			// Null is ignored, so the default SCALE_STRETCH stays.
			if(scaletype == null) return;
			this.scaletype = scaletype;
		}
		public String getBackgroundColor() {
			return backgroundcolor;
		}
		public void setBackgroundColor(String backgroundcolor) {
			// Null is ignored; an empty string would be stored here, but the tag handler filters
			// it out before calling.
			if(backgroundcolor == null) return;
			this.backgroundcolor = backgroundcolor;
		}
	}
	
	/**
	 * Walks a tag stream from either SAX or the pull parser and writes attribute values into the
	 * owning TalrifenConfig. Attribute names are matched exactly, while tag names ignore case.
	 */
	protected class TalrifenConfigHandler {
		private TalrifenConfig config;
		
		/**
		 * Gates all section handling: section tags count only between the opening and closing
		 * config tags, so a section tag before or after the root does nothing.
		 */
		private boolean startedConfig;
		
		/**
		 * One flag per section, set when its tag opens and cleared when it closes. While a flag is
		 * set, a second opening tag of the same name is ignored, so only the outer of nested
		 * same-name tags applies. A later sibling with that name, after the close, applies again
		 * and overwrites.
		 */
		private boolean startedApplication;
		private boolean startedNotification;
		private boolean startedUpdator;
		private boolean startedPushServer;
		private boolean startedLog;
		private boolean startedSplash;
		
		public TalrifenConfigHandler(TalrifenConfig config) {
			this.config = config;
		}
		
		public TalrifenConfig getConfig() {
			return this.config;
		}
		
		public void endDocument() {
			
		}
		
		/**
		 * Clears every flag so that parsing begins outside the config root.
		 */
		public void startDocument() {
			this.startedConfig = false;
			
			this.startedApplication = false;
			this.startedNotification = false;
			this.startedUpdator = false;
			this.startedPushServer = false;
			this.startedLog = false;
			this.startedSplash = false;
		}
		
		/**
		 * Closing tags outside the root are ignored. Each branch clears only its own flag, and the
		 * sections are independent, so closing one section never affects another.
		 */
		public void endTag(String name) {
			if(startedConfig) {
				if(startedApplication && name.compareToIgnoreCase(Constant.APPLICATION) == 0) {
					this.startedApplication = false;
					return;
				}
				else if(startedNotification && name.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
					this.startedNotification = false;
					return;
				}
				else if(startedUpdator && name.compareToIgnoreCase(Constant.UPDATOR) == 0) {
					this.startedUpdator = false;
					return;
				}
				else if(startedPushServer && name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
					this.startedPushServer = false;
					return;
				}
				else if(startedLog && name.compareToIgnoreCase(Constant.LOG) == 0) {
					this.startedLog = false;
					return;
				}
				else if(startedSplash && name.compareToIgnoreCase(Constant.SPLASH) == 0) {
				    this.startedSplash = false;
				    return;
                }
			}
			
			// Reached only when no section branch above returned. The root can therefore close
			// while a section flag is still set; that flag then stays set for this handler.
			if(startedConfig && name.compareToIgnoreCase(Constant.CONFIG) == 0) {
				this.startedConfig = false;
				return;
			}
		}
		
		/**
		 * The section flags are independent, so a section nested inside another, e.g. a log tag
		 * inside an application tag, is still applied. Unknown tag names fall through and do
		 * nothing.
		 */
		public void startTag(String name, Map<String,String> atts) {
			if(startedConfig) {
				if(!startedApplication && name.compareToIgnoreCase(Constant.APPLICATION) == 0) {
					this.startedApplication = true;
					
					// Map lookups use exact keys, so an attribute spelled with a different case is
					// absent here and its setting keeps its current value.
					String dialogPosition = atts.get(Constant.DIALOG_POSITION);
					String theme = atts.get(Constant.THEME_LOWERCASE);
					String style = atts.get(Constant.STYLE);
					String quiet = atts.get(Constant.QUIET);
					String fileLogging = atts.get(Constant.FILE_LOGGING);
					String loglevel = atts.get(Constant.LOGLEVEL);
					String tracemode = atts.get(Constant.TRACEMODE);
					String traceduration = atts.get(Constant.TRACEDURATION);
					
					if(dialogPosition != null) {
						config.getApplicationConfig().setDialogPosition(dialogPosition);
					}
					if(theme != null) {
						config.getApplicationConfig().setTheme(theme);
					}
					if(style != null) {
						config.getApplicationConfig().setStyle(style);
					}
					// Boolean attributes act only on "true", ignoring case. "false", "yes" or no
					// attribute at all leaves the current value, so a later load can't switch
					// quiet back off.
					if(quiet != null && quiet.equalsIgnoreCase(Constant.TRUE)) {
						config.getApplicationConfig().setQuiet(true);
					}
					if(fileLogging != null && fileLogging.equalsIgnoreCase(Constant.TRUE)) {
						config.getApplicationConfig().setFileLogging(true);
					}
					if(loglevel != null) {
						config.getApplicationConfig().setLoglevel(loglevel);
					}
					if(tracemode != null) {
						config.getApplicationConfig().setTracemode(tracemode);
					}
					if(traceduration != null) {
						// The parse error isn't caught here: a value such as "10s" throws
						// NumberFormatException out of startTag and out of load. The push-server
						// and log numbers below are caught instead.
						config.getApplicationConfig().setTraceduration(Integer.parseInt(traceduration));
					}
					return;
				}
				else if(!startedNotification && name.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
					this.startedNotification = true;
					
					String enable = atts.get(Constant.ENABLE);
					String projectId = atts.get(Constant.PROJECT_ID);
					String projectNumber = atts.get(Constant.PROJECT_NUMBER);
					String apiKey = atts.get(Constant.API_KEY);
					String handlerName = atts.get(Constant.HANDLER);
					
					// Project id, number and api key are copied as given whenever present, even
					// when enable is absent.
					if(enable != null && enable.equalsIgnoreCase(Constant.TRUE)) {
						config.getNotificationConfig().setEnable(true);
					}
					if(projectId != null) {
						config.getNotificationConfig().setProjectId(projectId);
					}
					if(projectNumber != null) {
						config.getNotificationConfig().setProjectNumber(projectNumber);
					}
					if(apiKey != null) {
						config.getNotificationConfig().setApiKey(apiKey);
					}
					try {
						if(handlerName != null){
							// The handler class is loaded by the class loader of
							// TalrifenResourceManager, so it must be reachable from there. A
							// missing class is logged, and the DefaultHandler set at construction
							// stays in effect.
							Class<TalrifenNotificationHandler> handlerClass = (Class<TalrifenNotificationHandler>) TalrifenResourceManager.class.getClassLoader().loadClass(handlerName);
							if(handlerClass != null)
							{
								try
								{
									// getConstructor finds only a public no-argument constructor.
									// When one is missing, or construction throws, the stack trace
									// is printed and the handler chosen earlier stays.
									Constructor<? extends TalrifenNotificationHandler> constructor = handlerClass.getConstructor();
									config.getNotificationConfig().setHandler((TalrifenNotificationHandler) constructor.newInstance());
								} catch (NoSuchMethodException e) {
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (InstantiationException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						Log.e(LOG_TAG, "NotificationHandler class not found", e);
					}
					
					return;
				}
				else if(!startedUpdator && name.compareToIgnoreCase(Constant.UPDATOR) == 0) {
					this.startedUpdator = true;
					
					String force = atts.get(Constant.FORCE);
					String cancelable = atts.get(Constant.CANCELABLE);
					String restart = atts.get(Constant.RESTART);
					String quiet = atts.get(Constant.QUIET);
					String errormsg = atts.get(Constant.ERRORMSG);
					String ignoreErrors = atts.get(Constant.IGNORE_ERRORS);
					// failpass is a second spelling that feeds the same ignoreErrors field as
					// ignore-errors.
					String failpass = atts.get(Constant.FAILPASS);
					
					if(force != null && force.equalsIgnoreCase(Constant.TRUE)) {
						config.getUpdatorConfig().setForce(true);
					}
					// cancelable starts true, so only the word "false" changes it; "true" has no
					// effect.
					if(cancelable != null && cancelable.equalsIgnoreCase(Constant.FALSE)) {
						config.getUpdatorConfig().setCancelable(false);
					}
					if(restart != null && restart.equalsIgnoreCase(Constant.TRUE)) {
						config.getUpdatorConfig().setRestart(true);
					}
					if(quiet != null && quiet.equalsIgnoreCase(Constant.TRUE)) {
						config.getUpdatorConfig().setQuiet(true);
					}
					if(errormsg != null && errormsg.equalsIgnoreCase(Constant.TRUE)) {
						config.getUpdatorConfig().setErrormsg(true);
					}
					if(ignoreErrors != null && ignoreErrors.equalsIgnoreCase(Constant.TRUE)) {
						config.getUpdatorConfig().setIgnoreErrors(true);
					}
					
					// Either attribute can turn ignoreErrors on and neither can turn it off:
					// ignore-errors="false" with failpass="true" yields true.
					if(failpass != null && failpass.equalsIgnoreCase(Constant.TRUE)) {
                        config.getUpdatorConfig().setIgnoreErrors(true);
                    }
					return;
				}
				else if(!startedPushServer && name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
					this.startedPushServer = true;
					
					String port_string = atts.get(Constant.PORT);
					String timeout_string = atts.get(Constant.TIMEOUT);
					String requestMissingMessage = atts.get(Constant.REQUEST_MISSING_MESSAGE);
					String senderId = atts.get(Constant.SENDER_ID);
					String host = atts.get(Constant.HOST);
					
					if(host != null) {
						config.getPushServerConfig().setHost(host);
					}
					// A bad number is printed and skipped, so the port keeps its earlier value;
					// e.g. "80a" leaves it at -1 on a first load.
					if(port_string != null) {
						try {
							config.getPushServerConfig().setPort(Integer.parseInt(port_string));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if(timeout_string != null) {
						try {
							config.getPushServerConfig().setTimeout(Integer.parseInt(timeout_string));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}
					// requestMissingMessage starts true, so only "false" changes it.
					if(requestMissingMessage != null && requestMissingMessage.equalsIgnoreCase(Constant.FALSE)) {
						config.getPushServerConfig().setRequestMissingMessage(false);
					}
					if(senderId != null) {
						config.getPushServerConfig().setSenderId(senderId);
					}
					
					return;
				}
				else if(!startedLog && name.compareToIgnoreCase(Constant.LOG) == 0) {
				    this.startedLog = true;

                    // The log numbers below handle parse errors the same way as the push-server
                    // port: the earlier value stays.
                    String file_path = atts.get(Constant.FILEPATH);
                    String file_size = atts.get(Constant.FILESIZE);
                    String file_count = atts.get(Constant.FILECOUNT);

                    if(file_path != null) {
                        config.getLogConfig().setFilepath(file_path);
                    }
                    if(file_size != null) {
                        try {
                            config.getLogConfig().setFilesize(Integer.parseInt(file_size));
                        } catch(NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if(file_count != null) {
                        try {
                            config.getLogConfig().setFilecount(Integer.parseInt(file_count));
                        } catch(NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

				    return;
				}
                else if(!startedSplash && name.compareToIgnoreCase(Constant.SPLASH) == 0) {
                    this.startedSplash = true;

                    String scaletype = atts.get(Constant.SCALETYPE);
                    String backgroundcolor = atts.get(Constant.BACKGROUNDCOLOR);
                    if(scaletype != null) {
                        config.getSplashConfig().setScaleType(scaletype);
                    }
                    // A color of "#0" is rewritten to the eight-digit form "#00000000" before it
                    // is stored.
                    if(backgroundcolor != null && backgroundcolor.equalsIgnoreCase("#0")) {
                    	backgroundcolor = "#00000000";
					}
                    // An empty color string is skipped here, which keeps the earlier background
                    // color.
                    if(backgroundcolor != null && backgroundcolor.length()>0) {
                        config.getSplashConfig().setBackgroundColor(backgroundcolor);
                    }
                    return;
                }
			}
			
			// A config tag opens the root only when the root isn't open already; a nested config
			// tag inside the root matches no branch and is ignored.
			if(!startedConfig && name.compareToIgnoreCase(Constant.CONFIG) == 0) {
				this.startedConfig = true;
				return;
			}
		}
	}
	
	/**
	 * Adapts SAX callbacks onto TalrifenConfigHandler and passes the qualified name for each
	 * element and attribute.
	 */
	protected class TalrifenConfigDefaultHandler extends DefaultHandler2 {
		/**
		 * The config that receives the parsed values; the same object goes to the inner
		 * TalrifenConfigHandler.
		 */
		private TalrifenConfig config;
		private TalrifenConfigHandler handler;
		
		public TalrifenConfigDefaultHandler(TalrifenConfig config) {
			this.config = config;
			// Each SAX adapter builds its own tag handler, so the open-tag flags last for one
			// parse while the config values persist.
			this.handler = new TalrifenConfigHandler(this.config);
		}
		
		public TalrifenConfig getConfig() {
			return this.config;
		}
		
		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException {
			return new InputSource(new StringReader(""));
		}
		
		public void endDocument() throws SAXException {
			this.handler.endDocument();
		}
		
		public void startDocument() throws SAXException {
			this.handler.startDocument();
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			this.handler.endTag(qName);
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Attributes are keyed by qualified name, so a prefixed attribute such as "x:theme"
			// won't match the plain key "theme" that startTag looks up.
			Map<String,String> parameters = new HashMap<String,String>();
			
			for(int i=0; i<atts.getLength(); i++) {
				String attId = atts.getQName(i);
				// The value is looked up by qualified name rather than by index; both give the
				// same value for a given attribute.
				String attValue = atts.getValue(attId);
				parameters.put(attId, attValue);
			}
			
			this.handler.startTag(qName, parameters);
		}
	}
	
	/**
	 * One factory is shared by all parse calls, and each call asks it for a fresh SAXParser. With
	 * the factory's default settings, names reach the handler as written in the document, prefixes
	 * included.
	 */
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	/**
	 * Each section is created once and every getter returns that same instance, so changes made
	 * through a getter alter the live configuration.
	 */
	private ApplicationConfig applicationConfig = new ApplicationConfig();
	private NotificationConfig notificationConfig = new NotificationConfig();
	private UpdatorConfig updatorConfig = new UpdatorConfig();
	private PushServerConfig pushServerConfig = new PushServerConfig();
	private LogConfig logConfig = new LogConfig();
	private SplashConfig splashConfig = new SplashConfig();
	
	public TalrifenConfig() {
		
	}
	
	public ApplicationConfig getApplicationConfig() {
		return applicationConfig;
	}
	
	public NotificationConfig getNotificationConfig() {
		return notificationConfig;
	}
	
	public UpdatorConfig getUpdatorConfig() {
		return updatorConfig;
	}
	
	public PushServerConfig getPushServerConfig() {
		return pushServerConfig;
	}
	
	public LogConfig getLogConfig() {
		return logConfig;
	}

    public SplashConfig getSplashConfig() {
	    return splashConfig;
    }
	
	/**
	 * Reads the notification section's enable flag, which stays false unless a parsed notification
	 * tag set it.
	 */
	public boolean enableNotification() {
		return (notificationConfig.isEnable());
	}
	
	public TalrifenNotificationHandler getNotificationHandler() {
		return (notificationConfig.getHandler());
	}
	
	protected void parse(File f) throws ParserConfigurationException, SAXException, IOException  {
		// A failure partway through leaves every setting applied before the failing tag, since
		// values are written as each tag arrives.
		SAXParser parser = parserFactory.newSAXParser();   
		parser.parse(f, new TalrifenConfigDefaultHandler(this));
	}

	protected void parse(InputSource is) throws ParserConfigurationException, SAXException, IOException  {
		SAXParser parser = parserFactory.newSAXParser();   
		parser.parse(is, new TalrifenConfigDefaultHandler(this));
	}

	protected void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException  {
		SAXParser parser = parserFactory.newSAXParser();   
		parser.parse(in, new TalrifenConfigDefaultHandler(this));
	}

	protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException  {
		SAXParser parser = parserFactory.newSAXParser();   
		parser.parse(uri, new TalrifenConfigDefaultHandler(this));
	}
	
	/**
	 * Drives TalrifenConfigHandler from an Android pull parser. Attributes are copied by position
	 * into a map keyed by name, and endDocument runs once after the loop stops at END_DOCUMENT.
	 */
	protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		TalrifenConfigHandler handler = new TalrifenConfigHandler(this);
		
		// Starts from the parser's current event, so tags the caller has already moved past are
		// not replayed.
		int event = parser.getEventType();
		while (event != XmlResourceParser.END_DOCUMENT) {
			switch (event){
			case XmlResourceParser.START_DOCUMENT:
				handler.startDocument();
				break;
			case XmlResourceParser.END_DOCUMENT:
				handler.endDocument();
				break;
			case XmlResourceParser.START_TAG:
				String name = parser.getName();
				
				HashMap<String,String> atts = new HashMap<String,String>();
				for(int i=0; i<parser.getAttributeCount(); i++) {
					atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				
				handler.startTag(name, atts);
				break;
			case XmlResourceParser.END_TAG:
				String tagname = parser.getName();
				handler.endTag(tagname);
				
				break;
			}
			
			// Advances, then reads the new event type; the loop ends when that type is
			// END_DOCUMENT.
			parser.next();
			event = parser.getEventType();
		}
		
		handler.endDocument();
	}

	/**
	 * The load overloads delegate to parse, and parser and I/O exceptions propagate to the caller
	 * with any settings read before the error kept.
	 */
	public void load(File f) throws ParserConfigurationException, SAXException, IOException {
		parse(f);
	}
	
	public void load(InputSource is) throws ParserConfigurationException, SAXException, IOException {
		parse(is);
	}
	
	public void load(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		parse(in);
	}
	
	public void load(String uri) throws ParserConfigurationException, SAXException, IOException {
		parse(uri);
	}
	
	public void load(XmlResourceParser parser) throws XmlPullParserException, IOException {
		parse(parser);
	}
	
	/**
	 * Prints only the notification section. Quoted values appear only when non-null, and the
	 * handler line shows its class name, e.g. the DefaultHandler class when no handler attribute
	 * was parsed.
	 */
	protected void print(PrintStream out) {
		out.println("=== Talrifen Config");
		out.println("notification enable = "+notificationConfig.isEnable());
		if(notificationConfig.getProjectId() != null)
		{
			out.println("notification project-id = \""+notificationConfig.getProjectId()+"\"");
		}
		if(notificationConfig.getProjectNumber() != null)
		{
			out.println("notification project-number = \""+notificationConfig.getProjectNumber()+"\"");
		}
		if(notificationConfig.getApiKey() != null)
		{
			out.println("notification api-key = \""+notificationConfig.getApiKey()+"\"");
		}
		out.println("notification handler = "+notificationConfig.getHandler().getClass().getName());
	}
	
	/**
	 * A command-line entry point: loads the file at a path relative to the working directory and
	 * prints the notification settings.
	 */
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
		// Create a Config
		TalrifenConfig ed = new TalrifenConfig();
		
		// Load a config
		File f = new File("./res/xml/talrifen_config.xml");
		ed.load(f);
		
		// Print
		ed.print(System.out);
	}
}
