/*
 * Holds the program's shared constants as public static final fields, with no methods and no
 * changing state: product name and version text, key and IME message codes, context-menu command
 * ids, selection-handle and IME-mode values, configuration element names, file and folder names,
 * view, rotation, timer and layout ids, request codes and callback name suffixes. Other code reads
 * them as Constant.NAME. Most strings are built with new String(...), so they are separate objects
 * from equal literals and are not compile-time constants. The few strings assigned as plain
 * literals are compile-time constants.
 */
package com.talrifen.util;

/**
 * Every member is a static final field, so the class needs no instance, and no field can be
 * reassigned after class loading.
 */
public class Constant
{
	//내부 버전 및 제품 명 관련
    public static final String TALRIFEN_NAME             = new String("Talrifen");
    /**
     * The version is text, not a number, so "21" must be parsed before any numeric comparison.
     * Because it is built with new String, TALRIFEN_VERSION == "21" is false while
     * TALRIFEN_VERSION.equals("21") is true. The same holds for every new String field below.
     */
    public static final String TALRIFEN_VERSION          = new String("21");
    public static final String TALRIFEN_PRODUCTNAME      = new String("Talrifen N");

    //Key Event처리 관련
    public static final int WM_KEYDOWN                  = 0x0100;
    /**
     * These use the same numbers as the Windows messages of the same names. That lets incoming
     * codes in that numbering be compared with == against these ints.
     */
    public static final int WM_KEYUP                    = 0x0101;
    public static final int WM_CHAR                     = 0x0102;
    public static final int WM_IME_NOTIFY               = 0x0282;
    public static final int WM_IME_CHAR                 = 0x0286;
    /**
     * The three composition messages are consecutive, 0x010D start, 0x010E end and 0x010F
     * composition, so a range test from 0x010D to 0x010F catches all three.
     */
    public static final int WM_IME_STARTCOMPOSITION     = 0x010D;
    public static final int WM_IME_ENDCOMPOSITION       = 0x010E;
    public static final int WM_IME_COMPOSITION          = 0x010F;

    /**
     * Each GCS value is a single bit, so several can be ORed into one mask and tested with &. For
     * example, GCS_COMPSTR | GCS_CURSORPOS is 0x0088, and testing it with GCS_RESULTSTR gives
     * 0x0088 & 0x0800 = 0, so no result string is flagged.
     */
    public static final int GCS_COMPREADSTR             = 0x0001;
    public static final int GCS_COMPREADATTR            = 0x0002;
    public static final int GCS_COMPREADCLAUSE          = 0x0004;
    public static final int GCS_COMPSTR                 = 0x0008;
    public static final int GCS_COMPATTR                = 0x0010;
    public static final int GCS_COMPCLAUSE              = 0x0020;
    public static final int GCS_CURSORPOS               = 0x0080;
    public static final int GCS_DELTASTART              = 0x0100;
    public static final int GCS_DELCOMPSINGTEXT         = 0x0200;
    public static final int GCS_RESULTSTR               = 0x0800;
    public static final int GCS_RESULTCLAUSE            = 0x1000;

    /**
     * Key codes are compared as whole values, not as bits. VK_SHIFT (0x10) and VK_SPACE (0x20) are
     * single bits only by chance.
     */
    public static final int VK_BACK                     = 0x08;
    public static final int VK_SHIFT                    = 0x10;
    public static final int VK_ESCAPE                   = 0x1B;
    public static final int VK_DELETE                   = 0x2E;
    public static final int VK_ENTER                    = 0x0D;
    public static final int VK_SPACE                    = 0x20;
    /**
     * The arrow keys take consecutive values: LEFT 0x25, UP 0x26, RIGHT 0x27, DOWN 0x28. They are
     * declared out of numeric order, so a range check from 0x25 to 0x28 covers all four.
     */
    public static final int VK_LEFT                     = 0x25;
    public static final int VK_RIGHT					= 0x27;
    public static final int VK_UP						= 0x26;
    public static final int VK_DOWN						= 0x28;
    public static final int VK_TAB						= 0x09;
    
    /**
     * The six context-menu commands run consecutively from 40004 to 40009. A chosen command is
     * identified by its exact value, so any new command must not reuse one of these numbers.
     */
    public static final int CY_EDIT_CONTEXTMENU_CUT          = 40004;		// ContextMenu Command Defined
    public static final int CY_EDIT_CONTEXTMENU_COPY         = 40005;		// ContextMenu Command Defined
    public static final int CY_EDIT_CONTEXTMENU_PASTE        = 40006;		// ContextMenu Command Defined
    public static final int CY_EDIT_CONTEXTMENU_DELETE       = 40007;		// ContextMenu Command Defined
    public static final int CY_EDIT_CONTEXTMENU_SELECTALL    = 40008;		// ContextMenu Command Defined
    public static final int CY_EDIT_CONTEXTMENU_SELECTWORD   = 40009;		// ContextMenu Command Defined

    /**
     * These values are not a bit mask even though LEFT_RIGHT (3) equals LEFT | RIGHT (1 | 2). ALL
     * is 4, not 7, so a handle value must be compared with ==. Testing bits would make ALL look
     * like neither LEFT nor RIGHT.
     */
    public static final int SELECTION_HANDLE_MIDDLE             = 0;
    public static final int SELECTION_HANDLE_LEFT               = 1;
    public static final int SELECTION_HANDLE_RIGHT              = 2;
    public static final int SELECTION_HANDLE_LEFT_RIGHT         = 3;
    public static final int SELECTION_HANDLE_ALL                = 4;
    
    //Touch Event처리 관련
    public static final int DROID_GESTURE_DBTAP             = 0x1101;
    public static final int DROID_GESTURE_LONGPRESS         = 0x1102;

    //IME Mode
	public static final int CY_IMM_NONE 				= 0;
	/**
	 * The IME modes are the consecutive values 0 to 10, and exactly one is in effect at a time.
	 * CY_IMM_NONE is 0, so a zero-initialised int field reads as "none".
	 */
	public static final int CY_IMM_NATIVE 				= 1;
	public static final int CY_IMM_ALPHA 				= 2;
	public static final int CY_IMM_ALPHA_FULL 			= 3;
	public static final int CY_IMM_HANGUL 				= 4;
	public static final int CY_IMM_HANGUL_FULL 			= 5;
	public static final int CY_IMM_KANA 				= 6;
	public static final int CY_IMM_KANA_FULL 			= 7;
	public static final int CY_IMM_HIRA 				= 8;
	public static final int CY_IMM_DIRECT 				= 9;
	public static final int CY_IMM_PASSWORD 			= 10;

	//Input Type
	public static final int CY_INPUT_NONE 				= 0x00;
	/**
	 * The nonzero input types are single bits, 0x02 and 0x04, and CY_INPUT_NONE is 0. A value of
	 * 0x06 therefore differs from either type alone, and an & test against NONE is always zero.
	 */
	public static final int CY_INPUT_NUMBER 			= 0x02;
	public static final int CY_INPUT_MASK 				= 0x04;

	//Config File
    public static final String PLUGIN_CONFIG            = new String("plugin-config");
    public static final String PLUGIN                   = new String("plugin");
    public static final String VIEW                     = new String("view");
    public static final String NAME                     = new String("name");
    public static final String CLASS                    = new String("class");

    /**
     * These element names are capitalized, while the talrifen-config names below are lowercase and
     * hyphenated. A match is only found if the case is exactly the same, so keep the case as
     * written.
     */
    public static final String TYPEDEFINITION           = new String("TypeDefinition");
    public static final String UPDATE                   = new String("Update");
    public static final String ITEM                 	= new String("Item");
    public static final String OS                       = new String("Os");
    public static final String DEVICE                   = new String("Device");
    public static final String RESOURCE                 = new String("Resource");
    public static final String ERRORDEFINE              = new String("ErrorDefine");
    public static final String INFO                     = new String("Info");
    public static final String CATEGORY                 = new String("Category");
    public static final String DATA                     = new String("Data");
    public static final String LANGUAGE                 = new String("Language");
    public static final String ERRORS                   = new String("Errors");
    public static final String ERROR                    = new String("Error");
    public static final String WARNINGS                 = new String("Warnings");
    public static final String WARNING                  = new String("Warning");

    /**
     * This value is the root name for the lowercase, hyphenated settings that follow. Lookups must
     * use the exact spelling, hyphens included, for example "file-logging" rather than
     * "filelogging".
     */
    public static final String CONFIG                   = new String("talrifen-config");
    public static final String APPLICATION              = new String("application");
    public static final String DIALOG_POSITION          = new String("dialog-position");
    /**
     * THEME_LOWERCASE ("theme") and THEME ("Theme") differ only in case. equals tells them apart,
     * while equalsIgnoreCase would treat them as the same.
     */
    public static final String THEME_LOWERCASE          = new String("theme");
    public static final String STYLE                    = new String("style");
    public static final String FILE_LOGGING             = new String("file-logging");
    public static final String LOGLEVEL                 = new String("loglevel");
    public static final String TRACEMODE                = new String("tracemode");
    public static final String TRACEDURATION            = new String("traceduration");
    public static final String NOTIFICATION             = new String("notification");
    public static final String ENABLE                   = new String("enable");
    public static final String HANDLER                  = new String("handler");
    public static final String UI_HANDLER               = new String("ui-handler");
    public static final String PROJECT_ID               = new String("project-id");
    public static final String PROJECT_NUMBER           = new String("project-number");
    public static final String API_KEY                  = new String("api-key");
    public static final String UPDATOR                  = new String("updator");
    public static final String FORCE                    = new String("force");
    public static final String CANCELABLE               = new String("cancelable");
    public static final String RESTART                  = new String("restart");
    public static final String QUIET                	= new String("quiet");
    public static final String ERRORMSG                 = new String("errormsg");
    public static final String IGNORE_ERRORS            = new String("ignore-errors");
    public static final String XPUSH_SERVER             = new String("xpush-server");
    public static final String HOST                     = new String("host");
    public static final String PORT                     = new String("port");
    public static final String REQUEST_MISSING_MESSAGE  = new String("request-missing-message");
    public static final String SENDER_ID                = new String("sender-id");
    public static final String LOG                      = new String("log");
    public static final String FILEPATH                 = new String("filepath");
    public static final String FILESIZE                 = new String("filesize");
    /**
     * The key text is "backupfilecount", not "filecount". Anything written to or read from
     * configuration under this constant uses the longer spelling.
     */
    public static final String FILECOUNT                = new String("backupfilecount");

    public static final String SPLASH                  	= new String("splash");
    public static final String SCALETYPE            	= new String("scaletype");
    public static final String BACKGROUNDCOLOR        	= new String("background-color");
	public static final String APP_FILES            	= new String("app-files");
	public static final String THEME_FILES          	= new String("theme-files");
	public static final String SYSTEMTYPE				= new String("systemtype");
	public static final String URL						= new String("url");
	public static final String UPDATEURL				= new String("updateurl");
	public static final String RESOURCES				= new String("resources");
	public static final String TIMEOUT					= new String("timeout");
	public static final String RETRY					= new String("retry");
	public static final String AUTOUPDATE				= new String("autoupdate");
	
	public static final String ENGINEURL				= new String("engineurl");
	public static final String ENGINESETUPKEY			= new String("enginesetupkey");
	public static final String ENGINEVERSION			= new String("engineversion");
	public static final String TYPE						= new String("type");
	
	public static final String FILE						= new String("file");
	public static final String TARGETPATH				= new String("targetpath");
	
    public static final String VERSION              	= new String("version");
    public static final String FAILPASS                 = new String("failpass");
    public static final String UPDATETYPE               = new String("updatetype");
    /**
     * ID holds "id", the same text as ID_DEFTYPE. ID is a new String and ID_DEFTYPE a literal, so
     * ID == ID_DEFTYPE is false while equals is true.
     */
    public static final String ID                    	= new String("id");

    public static final String ERRORSTART               = new String("errorstart");
    public static final String ERROREND                 = new String("errorend");

    public static final String WARNINGSTART             = new String("warningstart");
    public static final String WARNINGEND               = new String("warningend");
    public static final String MSG                      = new String("msg");

    public static final String ARCHIVE_FILENAME         = new String("archive-filename");
    public static final String PATH                     = new String("path");
    public static final String XFDL                     = new String("xfdl");
    public static final String XADL                     = new String("xadl");

    public static final String SIZE                     = new String("size");

	public static final String TALRIFEN_HYBRIDAPP		= new String(	"TALRIFEN-HybridApp");
	public static final String DEFAULT            	    = new String("default");
	public static final String ALL            	        = new String("all");
	public static final String COMMON                   = new String("common");
	public static final String MODULE            	    = new String("Module");
	public static final String ENGINE            	    = new String("Engine");
	public static final String OBJECT            	    = new String("Object");
	public static final String THEME              		= new String("Theme");
	public static final String IMAGE            	  	= new String("Image");
	/**
	 * TYPE_RESOURCE has the same text as RESOURCE, "Resource". Since both are separate objects,
	 * code that checks one with equals will also accept the other, but an == check accepts
	 * neither.
	 */
	public static final String TYPE_RESOURCE            = new String("Resource");
	/**
	 * Both resource prefixes end in '/', so a file name is appended directly. For example,
	 * FONT_RESOURCE + "a.ttf" gives "_resource_/_font_/a.ttf".
	 */
	public static final String THEME_RESOURCE          	= new String("_resource_/_theme_/");
	public static final String FONT_RESOURCE          	= new String("_resource_/_font_/");
	
	public static final String HYBRID          			= new String("Hybrid");

	public static final String KOREAN 					= new String("korean");
	public static final String ENGLISH 					= new String("english");
	public static final String JAPAN 					= new String("japan");

    public static final int BUF_SZ                      = 8192;
    public static final String BOOTSTRAP_FILENAME           = new String("start.json");
    public static final String BOOTSTRAP_ANDROID_FILENAME   = new String("start_android.json");
    public static final String BOOTSTRAP_TEMPORARY_FILENAME = new String("start.tmp");
    public static final String REGISTRY_JAVASCRIPT_FILE     = new String("Archive_Files_Registry.js");
    public static final String ARCHIVEFILES_JAVASCRIPT_FILE = new String("archivefiles.js");
    public static final String RESOURCE_INFO_FILE     		= new String("resource.xml");
    public static final String INCLUDE_LIST_FILE       		= new String("Include_Files.txt");
    /**
     * The marker is matched as literal text, including the mixed-case "local_Path" and the <%= %>
     * delimiters. A replace that changes its case or spacing will not find it.
     */
    public static final String LOCAL_PATH_MARK              = new String("<%=local_Path%>");
    public static final String ASSETS_ARCHIVE_DIRNAME       = new String("archive");
    public static final String ASSETS_TALRIFEN_DIRNAME       = new String("talrifen");

    /**
     * Boolean.toString(true) returns "true", which equals TRUE. But TRUE == Boolean.toString(true)
     * is false, because TRUE is a separate new String object.
     */
    public static final String TRUE                     = new String("true");
    public static final String FALSE                    = new String("false");

    /**
     * The two loading-dialog types are 0 and 1, so a dialog type left at the int default of 0
     * means the init dialog.
     */
    public static final int INIT_LOADING_DIALOG_TYPE                 = 0;
    public static final int START_LOADING_DIALOG_TYPE                 = 1;

	/**
	 * The view modes are 0 to 2, one value per mode, and they are compared with ==.
	 */
	public static final int LAND_SET_VIEW_MODE           = 0;
	public static final int PORT_SET_VIEW_MODE           = 1;
	public static final int WEBVIEW_SET_VIEW_MODE        = 2;

	/**
	 * Rotation values are quarter-turn indices, not degrees. The angle is the value times 90, so
	 * ROTATION_270 = 3 gives 3 × 90 = 270.
	 */
	public static final int ROTATION_0                   = 0;
	public static final int ROTATION_90                  = 1;
	public static final int ROTATION_180                 = 2;
	public static final int ROTATION_270                 = 3;

	/**
	 * The gain and lose focus ids differ only in the last digit, 0xAA03 and 0xAA04, and each is
	 * compared as a whole value.
	 */
	public static final int DROID_NEXACROVIEW_GAIN_FOCUS = 0xAA03;
	public static final int DROID_NEXACROVIEW_LOST_FOCUS = 0xAA04;

	/**
	 * Every timer id here is negative and distinct, from -10002 down to -10008. A timer is
	 * identified by its exact value.
	 */
	public static final int TIMERID_WEBBROWSER       = -10002;
	public static final int TIMERID_FLING            = -10003;
	public static final int TIMERID_FLINGEND         = -10004;
	public static final int TIMERID_PUSHID1          = -10005;
	public static final int TIMERID_PUSHID2          = -10006;
	public static final int TIMERID_REDRAWTIMER      = -10008;
	
	/**
	 * All three event types share the upper 16 bits 0x0001, and the lower 16 bits tell them apart.
	 * For example, TYPE_ACC_NODE_DESTROY & 0xFFFF gives 2, and TYPE_VALUE_CHANGE & 0xFFFF gives 0.
	 */
	public static final int TYPE_VALUE_CHANGE      	 	= 0x00010000;
	public static final int TYPE_ACC_NODE_CREATE      	= 0x00010001;
	public static final int TYPE_ACC_NODE_DESTROY      	= 0x00010002;

	/**
	 * These ids run consecutively from 0x0000 to 0x0006. The last two choose the portrait or
	 * landscape splash image.
	 */
	public static final int LAYOUT_NEXACROAPP_TYPE   	= 0x0000;		// main layout
	public static final int ID_NATIVEACTIVITY_TYPE   	= 0x0001;	    // native activity
	public static final int ID_MAIN_VIEW_TYPE   	    = 0x0002;	    // webview
	public static final int LOADING_PLEASE_WAIT			= 0x0003;	    // please wait........."
	public static final int TALRIFEN_LAYOUT	            = 0x0004;	    // layout information (x,y,width,height)
	public static final int SPLASH_PHONE_PORTRAIT   	= 0x0005;	    // int - splash image for phone - (for double cliking application icon)
	public static final int SPLASH_PHONE_LANDSCAPE		= 0x0006;	    // int - splash image for phone - (for double cliking application icon)
	/**
	 * Unlike most strings in this class, these two are plain literals. They are therefore interned
	 * compile-time constants: they can be used as switch case labels, and == with the same literal
	 * is true.
	 */
	public static final String ID_DEFTYPE               = "id";
	public static final String STRING_DEFTYPE         	= "string";
	
	// system message
    public static final int IDS_STRING106           = 106; //ERROR
    public static final int IDS_STRING107           = 107; //WARNING
    public static final int IDS_STRING108           = 108; //INFORMATION
    public static final int IDS_STRING109           = 109; //QUESTION
    public static final int IDS_STRING110           = 110; //SYSERROR
    public static final int IDS_STRING111           = 111; //SYSWARNING
    public static final int IDS_STRING112           = 112; //SYSINFORMATION

    /**
     * The splash-stage ids are not consecutive (203, 204, 208, 209, 301), so they cannot be
     * iterated as a range.
     */
    public static final int IDS_SPLASH_INIT_TALRIFEN = 203; //init_talrifen
    public static final int IDS_SPLASH_LOAD_APPLICATION = 204; //load_application
    public static final int IDS_SPLASH_PREPARE_FRAMEWORK = 208; //prepare_framework
    public static final int IDS_SPLASH_EXECUTE_FRAMEWORK = 209; //execute_framework
    public static final int IDS_SPLASH_LOAD_BOOTSTRAPAPPLICATION = 301; // Loading..
        
	/**
	 * The request codes 1005 to 1008 and 2004 to 2005 are all distinct. A code that comes back
	 * with a result therefore matches exactly one kind of request.
	 */
	public static final int CAMERA_REQUESTCODE    		= 1005; // Request Camera
	public static final int FILEUPLOAD_REQUESTCODE    	= 1006; // Request FileChooser
	public static final int FILEDIALOG_REQUESTCODE    	= 1007; // Request File/Folder Dialog
	public static final int IMAGEPICKER_REQUESTCODE    	= 1008; // Request Gallery

	// webview
	public static final int WEBVIEW_FILE_CHOOSER    	= 2004; // Request FileChooser
	public static final int WEBVIEW_PERMISSIONS_REQUEST_CODE = 2005; // Reqeust Camera, Audio

    /**
     * The callback suffixes are plain literals, so they are compile-time constants usable in
     * switch labels. Each starts with "_on" and is matched as exact text.
     */
    public static final String ONRECVERROR = "_onrecverror";
    public static final String ONRECVSUCCESS = "_onrecvsuccess";

    public static final String ONERROR  = "_onerror";
    public static final String ONPLAY  = "_onplay";
    public static final String ONSUCCESS = "_onsuccess";
    public static final String ONCAPTURE = "_oncapture";
    public static final String ONRECVDATA = "_onrecvdata";
    public static final String ONCLOSE = "_onclose";
    
    public static final String ONSENDMESSAGE = "_onsendmessage";
    public static final String ONDELETEMESSAGE = "_ondeletemessage";
    public static final String ONREADMESSAGELIST = "_onreadmessagelist";
    public static final String ONSTOP = "_onstop";
    public static final String ONRECVMESSAGE = "_onrecvmessage";

    /**
     * This suffix has an extra underscore between words, "_on_plugin_event", unlike the others.
     * Code that builds or matches it must keep that spelling.
     */
    public static final String ONPLUGINEVENT = "_on_plugin_event";
    public static final String ONSCANRESULT = "_onscanresult";
    
    public static final String ONSUBSCRIBERESULT = "_onsubscriberesult";
    public static final String ONCHARACTERISTICCHANGED = "_oncharacteristicchanged";
}
