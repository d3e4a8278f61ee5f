/*
 * Backs an Android contacts plugin that receives query, append, update, remove and init requests
 * as JSON and answers with JSON text through sendDeviceEvent, using "_onsuccess" or "_onerror". An
 * init request, once permissions are held, loads every raw contact from the contacts provider in a
 * background AsyncTask and caches each contact's JSON text in m_hmConList, keyed by raw contact
 * id. Searches and removals poll on a Timer until that load, tracked by m_Task, has ended. They
 * then find ids with SQL LIKE queries on the Data table and build replies from the cache, adding
 * photos when sending. The cache, the JSON builders and the current id m_strFine are static fields
 * shared by all these steps, so loads and searches run one at a time, through m_Task and a lock on
 * Contact.class.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.talrifen.TalrifenUtils;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves the requests for its object id. The cache, the builders and most match state
 * are static, though, so every Contact instance shares them.
 */
public class Contact extends TalrifenPlugin implements TalrifenPermissionListener {

	// System 
	private static Context mCtx;


	private static final String LOG_TAG = "Contact";
	/**
	 * Passed as the first argument of every DebugLog call, which only logs when it is 1. At 0, all
	 * DebugLog output is silent.
	 */
	private static int DebugFuntion = 0;

	//검색기능 
	private static String m_strFine = "";
	/**
	 * Id of the contact last built or sent. getContactList and getList skip an id equal to it, so
	 * a repeat that follows directly is handled once. It is cleared before each load, search and
	 * send so that the first id is never taken as a repeat.
	 */
	private static String m_strTmpUniqueid = "";
	/**
	 * Object id of this plugin, copied in init. Every sendDeviceEvent reply is addressed to it.
	 */
	private static String m_strId = "";
	
	/**
	 * "OR" when the query starts with "all:", "AND" otherwise. It decides how results of several
	 * filters combine and whether an unknown filter ends the search.
	 */
	private static String m_strFineManner = "";

	/**
	 * Value and filter of the fallback search that getFine starts when a search in
	 * CONTACT_NEW_STATE by uniqueid finds nothing.
	 */
	public static String m_strTempName = "";
	public static String m_strTempFilter = "";
	
	//DB data
	// 연락처 
	private String[] strUniqueid = null; 	// 연락처 ID
	/**
	 * Projections filled by ContactInit. Each starts with the raw contact id column, and all but
	 * the group ones end with MIMETYPE, which the getters skip by looping from column 1 to
	 * columnCount-2.
	 */
	private String[] strPhone = null;		// 전화번호
	private String[] strStructuredName = null;	// 이름
	private String[] strNickname = null;
	private String[] strIms = null;
	private String[] strOrgan = null;
	private String[] strNote = null;
	private String[] strWeb = null;
	private String[] strEmail = null;		//이메일 
	private String[] strStructuredPostal = null; 	// 주소
	private String[] strBirthday = null;
	private String[] strPhotos = null; 	// 사진
	private String[] strCategories = null; 	//그룹 명
	private String[] strCategories2 = null; //그룹 ID

	// select 결과 데이터
	private Cursor contacts_Uniqueid = null; 	// 연락처 ID
	/**
	 * Result cursors set by dbOpen and read by the get* builders during one load. dataClose closes
	 * them afterwards, except contacts_Photo and contacts_Categories2, which getList and
	 * getCategories open and close themselves.
	 */
	private Cursor contacts_Phone = null;		// 전화번호
	private Cursor contacts_Name = null;	// 이름
	private Cursor contacts_Nickname = null;
	private Cursor contacts_Ims = null;
	private Cursor contacts_Organ = null;
	private Cursor contacts_Note = null;
	private Cursor contacts_Web = null;
	private Cursor contacts_Email = null;		//이메일 
	private Cursor contacts_Address = null; 	// 주소
	private Cursor contacts_Birthday = null;
	private Cursor contacts_Photo = null; // 사진
	private Cursor contacts_Categories = null; //그룹 명
	private Cursor contacts_Categories2 = null; //그룹 ID

	// Make JSon data
	private static StringBuilder m_strJSAContact = new StringBuilder(1024*100);
	/**
	 * Per-contact builders. getUniqueId opens m_strJSContact, each getter adds one key followed by
	 * a comma, and reset empties them all for the next contact. m_strJSAContact instead collects
	 * finished reply entries across getList calls until one send.
	 */
	private static StringBuilder m_strJSContact = new StringBuilder(1024*100);
	private static StringBuilder m_strJSPhone = new StringBuilder(1024*100);	
	private static StringBuilder m_strJSName = new StringBuilder(1024*100);	
	private static StringBuilder m_strJSNickname = new StringBuilder(1024*100);	
	private static StringBuilder m_strJSIms = new	StringBuilder(1024*100);		
	private static StringBuilder m_strJSOrgan = new StringBuilder(1024*100);
	private static StringBuilder m_strJSNote = new StringBuilder(1024*100);
	private static StringBuilder m_strJSWeb = new StringBuilder(1024*100);
	private static StringBuilder m_strJSEmail = new StringBuilder(1024*100);
	private static StringBuilder m_strJSAddress = new	StringBuilder(1024*100);		
	private static StringBuilder m_strJSBirthday = new	StringBuilder(1024*100);				
	/**
	 * Holds base64 photo text, which getPhoto appends in full, so it starts with a larger capacity
	 * than the others.
	 */
	private static StringBuilder m_strJSPhoto = new StringBuilder(1024*1024);	
	private static StringBuilder m_strJSCategorie = new StringBuilder(1024*100);
	/**
	 * Used only for FineContact's failure reply: one {"reason":state} object is put, the array is
	 * sent, and then it is replaced by a new empty array.
	 */
	private static JSONArray Contacts_Array = null;
	private static JSONObject Contact_2 = null;
		
	/**
	 * Handlers for append and update requests, created in init with the application context and
	 * this plugin.
	 */
	private static ContactNew conNew= null;
	private static ContactUpdata conUpdata= null;
	private static ContactDefined conDefined= null;
	
	private static int m_nLastId = 0; 
	/**
	 * One of the CONTACT_*_STATE values, set by the request being served. Every reply sends it as
	 * "reason", and while it is CONTACT_INIT_STATE getCategories adds no groups.
	 */
	private static int m_nContactState = 0;
	/**
	 * Largest number of contacts one search sends; -1 means no limit.
	 */
	private int m_nResultCnt = -1;
	/**
	 * Integer form of m_strFine, passed to getList as the id to look up.
	 */
	private int m_nFine = 0;

	/**
	 * Number of filters in the current search. contactIDCheck keeps an id only when it repeats
	 * often enough for every one of these filters.
	 */
	private int m_nMatchidCount = 0;
	/**
	 * Raised just before the getList call that must send the collected entries. getList lowers it
	 * after sending, and also on a memory error.
	 */
	private static boolean m_bContactFine = false;
	
	/**
	 * Request states sent as "reason": 0 init, 1 query, 2 append, 3 update and 4 remove, set by
	 * the matching request handler.
	 */
	private static final int CONTACT_INIT_STATE = 0;
	private static final int CONTACT_QUERY_STATE = 1;
	private static final int CONTACT_NEW_STATE = 2;
	private static final int CONTACT_UPDATE_STATE = 3;
	private static final int CONTACT_DELETE_STATE = 4;
		
	/**
	 * Unique matching ids, in first-seen order, that getFine turns into replies. It is cleared at
	 * the end of each search path.
	 */
	List<String> m_strMatchID = new ArrayList<String>();
	
	/**
	 * Cache of contact JSON text keyed by raw contact id as a string. dbOpen fills it, getList
	 * reads it, getFine(String, String) empties it before a reload, and DelContact removes the
	 * deleted id.
	 */
	private static HashMap<String, String> m_hmConList = new HashMap<String, String>();
	
	/**
	 * Non-null while a background load runs. Fine, DelContact and getFine(String, String) poll it
	 * and wait until it is null before touching the cache.
	 */
	public static AsyncTask<Void, Integer, Void> m_Task;

	/**
	 * objectId names this plugin instance, and init reads it back through getObjectId.
	 */
	public Contact(String objectId)
	{
		super(objectId);
	}
 
	/**
	 * Runs dbOpen off the UI thread for an init request. Both completion paths clear m_Task; if
	 * they did not, the timers waiting on it would keep polling.
	 */
	class AsyncTaskForDBOpen extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPostExecute(Void result) {
			m_Task = null;
		}

		@Override
		protected void onCancelled() {
			m_Task = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.e(LOG_TAG, "Async Task Start.");	

			dbOpen();
			
			return null;
		}
	}

		/**
		 * Must run before execute, which uses npm set here. It keeps the application context and
		 * object id in static fields, creates the append and update handlers, and resets the reply
		 * array and state to CONTACT_INIT_STATE. It then sends an "init" request both to the
		 * permission manager and to execute.
		 */
		@Override
		public void init (JSONObject paramObject){

			Log.i(LOG_TAG, "init()");	

			// The application context is kept rather than the activity, and every content resolver
			// call in this class goes through it.
			mCtx = getManager().getActivity().getApplicationContext();
	
			Log.d(LOG_TAG, "1. getObjectId(): " + getObjectId());	
			 m_strId = getObjectId();
		
			conNew = new ContactNew(mCtx, this);
			conUpdata = new ContactUpdata(mCtx, this);
			conDefined = new ContactDefined();
			
			Contacts_Array = new JSONArray();
			Contact_2 = new JSONObject();
			m_nContactState = CONTACT_INIT_STATE;
			
			Log.d(LOG_TAG, "2. getObjectId(): " + getObjectId());	
			
	        TalrifenPluginManager pm  = TalrifenPluginManager.getInstance();
	        
	        TalrifenPlugin pluginObject = pm.getPluginObject(getObjectId());
	        
	        npm = TalrifenPermissionManager.getInstance();
	        
	        npm.setClazz(getClass());
	        
	        try {
	        	JSONObject initObject = new JSONObject();
	        	
	        	initObject.put("method", "init");
	        	// The same "init" object goes to the permission manager and then to execute. With
	        	// permissions held, execute starts the background cache load.
	        	npm.execute(pluginObject, initObject);
				execute("init", initObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void release (JSONObject paramObject){		
		}
		
		 /**
		  * Assigned in init. execute reads it, so calling execute before init throws
		  * NullPointerException.
		  */
		 private TalrifenPermissionManager npm = null;
	        
	        /**
	         * The method argument is not read; dispatch goes by the "method" key inside
	         * paramObject. Without permissions, this starts the permission UI instead of the
	         * request, and onPermissionGranted later runs executeContact with the object it
	         * receives.
	         */
	        @Override
	        public void execute(String method, JSONObject paramObject) {
	            if(!npm.hasPermissions()) {
	                npm.permissionrunUiThread();
	            }
	            else {
	            	executeContact(paramObject);
	            }
	        }
	        
	        @Override
		    public void onPermissionGranted(JSONObject paramObject) {
	            Log.d(LOG_TAG, "onPermissionGranted()");	

		        executeContact(paramObject);            
		    }
	        
	/**************************************************************************************************/
	/*                                                                                                */
	/*                                          Contact Start                                          */
	/*                                                                                                */
	/***************************************************************************************************/   
		private void executeContact(JSONObject paramObject) {
				
				// Dispatches on the "method" key. A missing key or "params" object throws
				// JSONException, which the catch below handles. Counts and ids are parsed with
				// Integer.valueOf, and a non-numeric value throws NumberFormatException, which
				// that catch does not handle.
				String method = " ";
		        
		        try {

		        	method = paramObject.getString("method");
		        	
		        	if(method.equals("query")){   // 연락처 검색 
		        		String queryinfo = "";
		        		String resultcnt = "";
		        		int nResultCnt = 0;
		        		
		        		JSONObject params = paramObject.getJSONObject("params");
		        		queryinfo = params.getString("strQueryInfo");
		        		resultcnt = params.getString("nResultCnt");
		        		
		        		// The count arrives as a string, for example "10"; "-1" lets getFine send
		        		// every match.
		        		nResultCnt = Integer.valueOf(resultcnt);
		        		
		        		// Fine only schedules the search behind any running load, so this returns
		        		// before any result is sent.
		        		Fine(queryinfo,nResultCnt, CONTACT_QUERY_STATE);	
		        	}else if(method.equals("append")){	// 새 연락처 생성 
		        		JSONObject params = paramObject.getJSONObject("params");
		        		
		        		setContactNew(params);
		        	}else if(method.equals("update")){	// 연락처 수정 
		        		JSONObject params = paramObject.getJSONObject("params");
		        		
		        		setContactUpdata(params);
		        	}else if(method.equals("remove")){	// 연락처 삭제 
		        		Log.e(LOG_TAG,"Contact Remove!!!!");

		        		String strcontactid = "";
		        		int ncontactid = 0;
		        		
		        		JSONObject params = paramObject.getJSONObject("params");
		        		
		        		strcontactid = params.getString("strUniqueID");
		        		// The id must be a raw contact id already in the cache, or DelContact
		        		// answers with error 9001.
		        		ncontactid = Integer.valueOf(strcontactid);
		        		
		        		DelContact(ncontactid);
		            } else if(method.equals("init")) {
		    			// Posted to the UI thread, where an AsyncTask is meant to be created and
		    			// started; dbOpen itself then runs in the background.
		    			ThreadUtils.postToUiThread(new Runnable() {
							@Override
							public void run() {
								m_Task = new AsyncTaskForDBOpen();
								m_Task.execute();
							}
		    			});
		            }
		        }
		        catch (JSONException e) {
		        	// A parameter error also closes the cursors, once dbOpen has set them.
		        	if(contacts_Categories != null) dataClose();
		            Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
		        	e.printStackTrace();
		        }
		    }
		
		/**
		 * cancel(false) lets a running dbOpen finish, and onCancelled then clears m_Task. m_Task
		 * must be non-null here, or this throws NullPointerException.
		 */
		public void AsynctaskCanel(){
			Log.e(LOG_TAG,"Async Task Canel!!!");

			m_Task.cancel(false);
		}
		
		/**
		 * Fills the projections that dbOpen and getList use. Column order matters, because getters
		 * read by index: for example, getName maps columns 1 to 6 to displayname through suffix
		 * and never reads the last column, MIMETYPE.
		 */
		private void ContactInit(){

			 strUniqueid = new String[]{ // 연락처 ID
			  		ContactsContract.Data.RAW_CONTACT_ID
					}; 	
			 
			 strPhone = new String[]{ // 전화번호
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.Phone.NUMBER, 
				   		ContactsContract.CommonDataKinds.Phone.TYPE, 
				   		ContactsContract.CommonDataKinds.Phone.LABEL, 
				   		ContactsContract.Data.MIMETYPE
					};	
			 strStructuredName = new String[]{ // 이름
				   		ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
			   	  		ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
				  		ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				  		ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				  		ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
				  		ContactsContract.CommonDataKinds.StructuredName.PREFIX,
				  		ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
				  		ContactsContract.Data.MIMETYPE				   		
					}; 	

			 strNickname = new String[]{ 
				   		ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.Nickname.NAME,
				   		ContactsContract.Data.MIMETYPE
					}; 	

			 strIms = new String[]{ 
				   		ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.Im.DATA,
				   		ContactsContract.CommonDataKinds.Im.TYPE,
				   		ContactsContract.CommonDataKinds.Im.PROTOCOL,
				   		ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
				   		ContactsContract.CommonDataKinds.Im.LABEL,
				   		ContactsContract.Data.MIMETYPE 
					}; 	

			 strOrgan = new String[]{ 
				   		ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.Organization.COMPANY,
				   		ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
				   		ContactsContract.CommonDataKinds.Organization.TITLE,
				   		ContactsContract.CommonDataKinds.Organization.TYPE,
				   		ContactsContract.CommonDataKinds.Organization.LABEL,
				   		ContactsContract.Data.MIMETYPE
					}; 	
			 
			 strNote = new String[]{ 
				   		ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.Note.NOTE, 
				   		ContactsContract.Data.MIMETYPE
					}; 	

			 strWeb = new String[]{ 
				   		ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.Website.URL,
				   		ContactsContract.CommonDataKinds.Website.TYPE,
				   		ContactsContract.CommonDataKinds.Website.LABEL,
				   		ContactsContract.Data.MIMETYPE
					}; 	
			 
			 strEmail = new String[]{ // 이메일 
				   		ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.Email.ADDRESS, 
				   		ContactsContract.CommonDataKinds.Email.TYPE, 
				   		ContactsContract.CommonDataKinds.Email.LABEL, 
				   		ContactsContract.Data.MIMETYPE		   		
					}; 	
			 
			 strStructuredPostal = new String[]{ 	// 주소
				   		ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.StructuredPostal.STREET,
				   		ContactsContract.CommonDataKinds.StructuredPostal.CITY,
				   		ContactsContract.CommonDataKinds.StructuredPostal.REGION,
				   		ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
				   		ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
				   		ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
				   		ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
				   		ContactsContract.Data.MIMETYPE		   		
					}; 		

			 strBirthday = new String[]{ 
				   		ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.Event.START_DATE, 
				   		ContactsContract.Data.MIMETYPE
					}; 	
			 
			 
			 strPhotos = new String[]{ // 사진 
				   		ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
				   		ContactsContract.CommonDataKinds.Photo.PHOTO, 
				   		ContactsContract.Data.MIMETYPE
					}; 	
			 
			 // Group rows: column 0 is the group id and column 1 the title, which getCategories
			 // sends as the label.
			 strCategories = new String[] { // 카테고리 
				 	ContactsContract.Groups._ID,
				 	ContactsContract.Groups.TITLE
				 };
				 
			 // Membership rows: group id, raw contact id and MIMETYPE. getCategories compares all
			 // three.
			 strCategories2 = new String[] { 
				 	ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
				 	ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
				 	ContactsContract.Data.MIMETYPE
				 	};
			 	 
		}

		/**
		 * Needs every cursor set, which holds only after dbOpen has run; a null cursor throws
		 * NullPointerException. contacts_Photo and contacts_Categories2 are not closed here.
		 */
		public void dataClose(){

			if(!contacts_Uniqueid.isClosed()) contacts_Uniqueid.close(); // 연락처 ID
			if(!contacts_Phone.isClosed()) contacts_Phone.close(); // 전화번호
			if(!contacts_Name.isClosed()) contacts_Name.close();	// 이름
			if(!contacts_Nickname.isClosed()) contacts_Nickname.close();
			if(!contacts_Ims.isClosed()) contacts_Ims.close();
			if(!contacts_Organ.isClosed()) contacts_Organ.close();
			if(!contacts_Note.isClosed()) contacts_Note.close();
			if(!contacts_Web.isClosed()) contacts_Web.close();		
			if(!contacts_Email.isClosed()) contacts_Email.close();		//이메일 
			if(!contacts_Address.isClosed()) contacts_Address.close(); 	// 주소
			if(!contacts_Birthday.isClosed()) contacts_Birthday.close();
			
			if(!contacts_Categories.isClosed()) contacts_Categories.close();										
		}
		
	/*********************************************************************/
	// LOG		
	/*********************************************************************/
		private void DebugLog(int i, String str){
			if(i == 1){
				Log.e(LOG_TAG, str);
			}
		}
	/*********************************************************************/
	// 검색 관련 (Start)
	/*********************************************************************/		

		private void Fine(final String searchStr, final int resultCnt, final int Contactstate){
			 
			// Polls every 500 ms on a Timer thread until no load is running, then cancels the
			// timer and searches once. The lock on Contact.class keeps two searches from using the
			// static builders and match lists at the same time.
			Timer timer = new Timer();		
			timer.schedule(new TimerTask() {

					@Override
					public void run() {
						if(m_Task == null){
							if(timer != null) timer.cancel();
							synchronized (Contact.class) {
								FineContact(searchStr, resultCnt, Contactstate);
							}
						}		    	
					}
				},0,500);    
		}
		
		/**
		 * Turns the query string into parallel filter and value arrays and runs getFine. When
		 * getFine returns false, it sends a reply that holds only the reason.
		 */
		private void FineContact(String searchStr, int resultCnt, int Contactstate){
			Log.e(LOG_TAG,"Find Contact!!!!!");	

			m_nContactState = Contactstate;
			String strtemp = "";
			
			List<String> strtemp1 = new ArrayList<String>();
			List<String> strtemp2 = new ArrayList<String>();
			List<String> strtemp3 = new ArrayList<String>();
			String[] strfilter = null;
			String[] strsearch = null;
			int i = 0;
			boolean state = false;
			
			DebugLog(DebugFuntion,"searchStr -> " + searchStr + ", resultCnt -> " + resultCnt);
	
			m_nResultCnt = resultCnt; 
			
			strtemp = searchStr;
			// Example: "all:kim*" searches all twelve filters with the value "kim*" and keeps the
			// ids that match any of them. Only the text after the first ":" is used as the value.
			if(strtemp.toLowerCase().trim().startsWith("all:")) {
				m_strFineManner = "OR";
				strfilter = new String[] {
						"uniqueid",
						"phonenumbers",
						"contactname",
						"nickname",
						"ims",
						"organizations",
						"note",
						"urls",
						"emails",
						"addresses",
						"birthday",
						"categories"
						};
				
				strsearch = new String[strfilter.length];
				
				for (int k = 0;k < strsearch.length;k++) {
					strsearch[k] = searchStr.substring(searchStr.indexOf(":") + 1);
				}
								
			}else {
				m_strFineManner = "AND";
				StringTokenizer stringtokenizer;
				
				// Clauses are split on ";", and each clause is split on ":". The counter j runs
				// across all clauses, so even tokens become filters and odd tokens values:
				// "contactname:kim*;emails:*@mail" gives filters [contactname, emails] and values
				// [kim*, *@mail]. Each clause must therefore hold exactly one filter and one
				// value, with no ":" or ";" inside the value.
				stringtokenizer = new StringTokenizer(strtemp, ";"); 
				while(stringtokenizer.hasMoreTokens()) { 
					strtemp1.add(stringtokenizer.nextToken()); 
					i++;
				}

				int j = 0;
				for(int k = 0; k < i;k++) {
					stringtokenizer = new StringTokenizer(strtemp1.get(k), ":");
					while(stringtokenizer.hasMoreTokens()) {
						if(j%2 != 0) strtemp2.add(stringtokenizer.nextToken());
						else strtemp3.add(stringtokenizer.nextToken());
						j++;
					}
				}
				
				strsearch = new String[strtemp2.size()];
				strfilter = new String[strtemp3.size()];
				
				for(int k = 0; k < strtemp2.size();k++) strsearch[k] = strtemp2.get(k);
				for(int k = 0; k < strtemp3.size();k++) strfilter[k] = strtemp3.get(k);        			
			}       	       		
			
			state = getFine(strfilter, strsearch);
				
			// getFine returns false, for example, when nothing matched or a query failed. The
			// caller still gets an "_onsuccess" reply: an array with one {"reason":state} object
			// and no contacts.
			if(!state){ // Get Fine 이상 있을 경우 
				try {	
					Log.e(LOG_TAG,"Fine FALSE!!");
					JSONObject Contacts = new JSONObject();
					Contacts.put("reason", m_nContactState);
					Contacts_Array.put(Contacts);

					Contact_2 = new JSONObject();	
					getApplication().sendDeviceEvent(m_strId, "_onsuccess", Contacts_Array.toString());
					Contacts_Array = new JSONArray();
					
					m_strTmpUniqueid = "";
					m_bContactFine = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}               
			}else{
				Log.e(LOG_TAG,"Fine OK!!");
			}
		}	

		private void setContactNew(JSONObject param){			
			// The state is set before delegating, so a reply's reason and getFine's uniqueid
			// fallback both see CONTACT_NEW_STATE.
			m_nContactState = CONTACT_NEW_STATE;
			conNew.setNewContact(param);
		}
		
		private void setContactUpdata(JSONObject param){			
			m_nContactState = CONTACT_UPDATE_STATE;
			conUpdata.setContactUpdata(param);
		}
		
		/**
		 * Waits in 100 ms steps for any load to end. If the id is cached, it first sends the
		 * contact's JSON with reason 4 through getList, forced by m_bContactFine, then drops the
		 * id from the cache and deletes the raw contact. Otherwise it sends error 9001.
		 */
		private void DelContact(final int contactid){
			m_nContactState = CONTACT_DELETE_STATE;
			m_strFine = String.valueOf(contactid);
			
			Timer timer = new Timer();		
			timer.schedule(new TimerTask() {

					@Override
					public void run() {
						if(m_Task == null){
							if(timer != null) timer.cancel();		
							
							if(m_hmConList.containsKey(m_strFine)){
								m_bContactFine = true;
								getList(Integer.parseInt(m_strFine));
								m_bContactFine = false;
								m_hmConList.remove(m_strFine);
								// With CALLER_IS_SYNCADAPTER set, the provider removes the raw
								// contact row itself rather than only marking it deleted.
								mCtx.getContentResolver().delete(
										ContactsContract.RawContacts.CONTENT_URI.buildUpon()
										.appendQueryParameter(
												ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), ContactsContract.RawContacts._ID + " = ?",
										new String[] { m_strFine });
							}else {
								sendDatabaseError();
							}
						}
					}
				},0,100);    
		}
	/*********************************************************************/
	// 검색 관련 (End)
	/*********************************************************************/	
		
	/*********************************************************************/
	// DB Select (Start)
	/*********************************************************************/		
		private void dbOpen(){
			// Loads each data kind into its own cursor, then walks the raw contact ids and builds
			// JSON for each id not yet in m_hmConList. Entries built while m_nContactState is
			// CONTACT_INIT_STATE carry no categories, because getCategories returns early in that
			// state.
			Log.e(LOG_TAG,"DB OPEN");	
			// A new load: the last id of the previous one must not count as a repeat.
			m_strTmpUniqueid = "";

			String[] selectionArgs = null;
			// Every query shares this order, so rows come grouped by display name rather than by
			// id. Each getter therefore scans its whole cursor for every contact.
			String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			String selectWhere = null; 
			Uri uri = ContactsContract.Data.CONTENT_URI;
			Uri uri1 = ContactsContract.Groups.CONTENT_URI;

			ContactInit();
			
				// LIKE '%' matches any non-null id, so this cursor holds one row per data row and
				// the same raw id appears many times. The cache check below and m_strTmpUniqueid
				// in getContactList skip the repeats.
				selectWhere = ContactsContract.Data.RAW_CONTACT_ID + " LIKE '%'";		
				contacts_Uniqueid = mCtx.getContentResolver().query(uri, strUniqueid, selectWhere, selectionArgs, sortOrder); // 연락처 ID
						
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
				contacts_Phone = mCtx.getContentResolver().query(uri, strPhone, selectWhere, selectionArgs, sortOrder); // 전화번호
		
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
				contacts_Name = mCtx.getContentResolver().query(uri, strStructuredName, selectWhere, selectionArgs, sortOrder);	// 이름		
		
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'";
		
				contacts_Nickname = mCtx.getContentResolver().query(uri, strNickname, selectWhere, selectionArgs, sortOrder);
						
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'";
				contacts_Ims = mCtx.getContentResolver().query(uri, strIms, selectWhere, selectionArgs, sortOrder);
					
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
				contacts_Organ = mCtx.getContentResolver().query(uri, strOrgan, selectWhere, selectionArgs, sortOrder);
		
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'";
				contacts_Note = mCtx.getContentResolver().query(uri, strNote, selectWhere, selectionArgs, sortOrder);
		
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
				contacts_Web = mCtx.getContentResolver().query(uri, strWeb, selectWhere, selectionArgs, sortOrder);
		
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
				contacts_Email = mCtx.getContentResolver().query(uri, strEmail, selectWhere, selectionArgs, sortOrder); // 이메일 
		
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
				contacts_Address = mCtx.getContentResolver().query(uri, strStructuredPostal, selectWhere, selectionArgs, sortOrder);
		
				// Only events of the birthday type are read; other events never reach getBirthday.
				selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
				contacts_Birthday = mCtx.getContentResolver().query(uri, strBirthday, selectWhere, selectionArgs, sortOrder);

				contacts_Categories = mCtx.getContentResolver().query(uri1, strCategories, null, null, ContactsContract.Groups._ID);				


				// On an empty cursor, moveToFirst fails, the body only logs "Contact Set
				// Zero!!!!", and moveToNext then ends the loop.
				contacts_Uniqueid.moveToFirst();
						
				do{
							
					if(contacts_Uniqueid.getCount() != 0){
						m_strFine = contacts_Uniqueid.getString(0);
						
						if(!m_hmConList.containsKey(m_strFine)){
							getContactList( );
						}
					}else {
						Log.e(LOG_TAG,"Contact Set Zero!!!!");	
					}
				}while(contacts_Uniqueid.moveToNext());
			
			// The cursors close here, so the getters can only run from inside this method.
			dataClose();
			Log.e(LOG_TAG,"DB CLOSE");	
		}
		
		/**
		 * Builds one contact's JSON from all the cursors, using the static m_strFine as the id.
		 * After the getters, m_strJSContact reads like {"uniqueid":"12","phonenumbers":[...], ;
		 * the last comma is cut and "}" added before caching. Returns false when the id repeats
		 * the one just built.
		 */
		private boolean getContactList(  ){
			String tempStringBuilder = null;
			
			if(m_strFine.equals(m_strTmpUniqueid)) {
				return false;
			}else {
				getUniqueId();
				getPhoneNumber();
				getName();
				getNickName();
				getIms();
				getOrgan();
				getNote();
				getWeb();
				getEmail();
				getAddress();
				getBirthday();
				getCategories();
				m_strTmpUniqueid = m_strFine;
				
				//닫고
				if(m_strJSContact.length() > 0){
					tempStringBuilder = m_strJSContact.substring(0, m_strJSContact.length() - 1); 
					m_strJSContact.delete(0, m_strJSContact.length());
					m_strJSContact.append(tempStringBuilder + "}");
				}
				
				m_hmConList.put(m_strFine, m_strJSContact.toString());
				reset();
				return true;
			}
				
		}
		
		/**
		 * Empties the per-contact builders. m_strJSAContact and m_strJSPhoto are left alone,
		 * because getList manages both.
		 */
		private void reset(){
			m_strJSContact.delete(0, m_strJSContact.length());
			m_strJSPhone.delete(0, m_strJSPhone.length());
			m_strJSName.delete(0, m_strJSName.length());
			m_strJSNickname.delete(0, m_strJSNickname.length());
			m_strJSIms.delete(0, m_strJSIms.length());
			m_strJSOrgan.delete(0, m_strJSOrgan.length());
			m_strJSNote.delete(0, m_strJSNote.length());
			m_strJSWeb.delete(0, m_strJSWeb.length());
			m_strJSEmail.delete(0, m_strJSEmail.length());
			m_strJSAddress.delete(0, m_strJSAddress.length());
			m_strJSBirthday.delete(0, m_strJSBirthday.length());
			m_strJSCategorie.delete(0, m_strJSCategorie.length());
		}
		
	    /**
	     * Runs one search. Each filter yields raw contact ids through one or more LIKE queries on
	     * the Data table, and the ids are combined according to m_strFineManner. getList then
	     * turns each kept id into a reply entry from the cache. Returns false when a query returns
	     * null, an AND filter is unknown, or the last getList call returns false, as with no
	     * matches. The values array is changed in place.
	     */
	    public boolean getFine(String[] strfilter, String[] strsearch){	

			Log.e(LOG_TAG,"Get Fine OPEN");	
			List<String> temp = new ArrayList<String> ();
			String temp_id[] = null; 
			
			List<String> select = new ArrayList<String> ();
			List<String> strtemp = new ArrayList<String> ();
			List<String> strtemp1 = new ArrayList<String> ();
			
			m_strTmpUniqueid = ""; 
			// An AND search keeps an id only if all m_nMatchidCount filters found it; see
			// contactIDCheck.
			m_nMatchidCount = strfilter.length;
			/***********************************************************************************************************/
			// wildcards become SQL LIKE wildcards, quotes are escaped for the literal
			for(int i = 0;i < strsearch.length;i++) {
				// Example: "kim*" becomes "kim%", "j?n" becomes "j_n" and "o'neil" becomes
				// "o''neil", so each value stays inside its quoted SQL literal.
				if(strsearch[i] != null) {
					strsearch[i] = strsearch[i].replace("*", "%");
					strsearch[i] = strsearch[i].replace("?", "_");
					strsearch[i] = strsearch[i].replace("'", "''");
				}
			}			
			
			/***********************************************************************************************************/
			String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			String selectWhere = null; 
			Uri uri = ContactsContract.Data.CONTENT_URI;
			
			// Only column 0, the raw contact id, is used from the results; NUMBER is read only for
			// debug logging.
			String projection[] = {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
			
			// Each known filter rebuilds select. Every entry in select is queried on its own and
			// the ids are pooled, so a contact that matches several name columns is found several
			// times.
			for(int i = 0; i < strsearch.length;i++){    
				Log.e(LOG_TAG,"FOR Start");
				
				DebugLog(DebugFuntion,"-------------------------------------------------------");
				DebugLog(DebugFuntion,	"strfilter -> " + strfilter[i] + ", strsearch -> " + strsearch[i]);
				
				if(strfilter[i].equalsIgnoreCase("uniqueid")){
					select.clear();
					// Matches every data row of the raw contact, so one contact can add its id
					// many times.
					select.add((ContactsContract.Data.RAW_CONTACT_ID + " LIKE '" + strsearch[i] + "'"));
					
				}else if(strfilter[i].equalsIgnoreCase("phonenumbers")){
					select.clear();
					// Dashes are stripped from stored numbers before comparing, so the value
					// "5551234%" matches "555-1234-99".
					select.add((ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND  + replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+",'-','') LIKE '" + strsearch[i] + "'"));
					Log.d(LOG_TAG," select : " + select);

					
				}else if(strfilter[i].equalsIgnoreCase("contactname")){
					select.clear();
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " LIKE '" + strsearch[i] + "'");
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " LIKE '" + strsearch[i] + "'");
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " LIKE '" + strsearch[i] + "'");
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME + " LIKE '" + strsearch[i] + "'");
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredName.PREFIX + " LIKE '" + strsearch[i] + "'");
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredName.SUFFIX + " LIKE '" + strsearch[i] + "'");			
					
				} else if(strfilter[i].equalsIgnoreCase("nickname")){	
					select.clear();
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Nickname.NAME + " LIKE '" + strsearch[i] + "'");			
				} else if(strfilter[i].equalsIgnoreCase("ims")){	
					select.clear();
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Im.DATA + " LIKE '" + strsearch[i] + "'");			
				} else if(strfilter[i].equalsIgnoreCase("organizations")){	
					select.clear();
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Organization.COMPANY + " LIKE '" + strsearch[i] + "'");			
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Organization.DEPARTMENT + " LIKE '" + strsearch[i] + "'");			
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Organization.TITLE + " LIKE '" + strsearch[i] + "'");			
				} else if(strfilter[i].equalsIgnoreCase("note")){	
					select.clear();
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Note.NOTE + " LIKE '" + strsearch[i] + "'");			
				} else if(strfilter[i].equalsIgnoreCase("urls")){	
					select.clear();
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Website.URL + " LIKE '" + strsearch[i] + "'");			
				} else if(strfilter[i].equalsIgnoreCase("emails")){	
					select.clear();
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE '" + strsearch[i] + "'");			
				} else if(strfilter[i].equalsIgnoreCase("addresses")){	
					select.clear();
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredPostal.STREET + " LIKE '" + strsearch[i] + "'");			
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredPostal.CITY + " LIKE '" + strsearch[i] + "'");			
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredPostal.REGION + " LIKE '" + strsearch[i] + "'");			
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE + " LIKE '" + strsearch[i] + "'");			
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY + " LIKE '" + strsearch[i] + "'");			
				}  else if(strfilter[i].equalsIgnoreCase("birthday")){	
					select.clear();
					
					// A bare yyyymmdd value such as "19900102" becomes "1990-01-02". Values with
					// "-", the lone "%" or any other length stay as given, so "1990*" is searched
					// as "1990%".
					if((strsearch[i].indexOf("-") == -1) && (!strsearch[i].toString().equals("%")) && (strsearch[i].length() == 8)){
						String yy = strsearch[i].substring(0, 4);
						if(strsearch[i].length() < 8){
							String mm = strsearch[i].substring(4, strsearch[i].length());
							strsearch[i] = yy + "-" + mm;
						}else if(strsearch[i].length() < 9){
							String mm = strsearch[i].substring(4, 6);
							String dd = strsearch[i].substring(6, strsearch[i].length());
							strsearch[i] = yy + "-" + mm + "-" + dd;
						}
					}
					
					select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + " AND " + ContactsContract.CommonDataKinds.Event.START_DATE + " LIKE '" + strsearch[i] + "'");			
		
				}else if(strfilter[i].equalsIgnoreCase("categories")){	
					select.clear();
					String[] strCategories = new String[] { // 카테고리 
						 	ContactsContract.Groups._ID,
						 	ContactsContract.Groups.TITLE
						 };
					
					// Groups whose title matches are looked up first, and each one becomes a
					// membership clause on its group id. With no matching group, select stays
					// empty and this filter adds no ids.
					selectWhere = ContactsContract.Groups.TITLE + " LIKE '" + strsearch[i] + "'";			
					Cursor Categories = mCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, strCategories, selectWhere, null, ContactsContract.Groups._ID);
				
					if(Categories.getCount() != 0){
						Categories.moveToFirst();
						do{
							if(Categories.getString(1) != null){
								select.add(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " LIKE '" + Categories.getString(0) + "'");			
							}
						}while(Categories.moveToNext());
						
					}
					Categories.close();
				}else if(m_strFineManner.equalsIgnoreCase("AND") == true){
					
					Log.d(LOG_TAG,"search filter condition error!!");
					
					return  false;
				}
				
			
				for(int idx = 0; idx < select.size();idx++){
					DebugLog(DebugFuntion,	"select -> " + select.get(idx));
					DebugLog(DebugFuntion,	"uri -> " + uri + " sortOrder -> " + sortOrder);

					DebugLog(DebugFuntion," select.get(idx) -> " + select.get(idx));
					Cursor contactFine = mCtx.getContentResolver().query(uri, projection, select.get(idx), null, sortOrder);
					
					if(contactFine != null){
						DebugLog(DebugFuntion,	"contactFine -> " + contactFine.getCount());
						DebugLog(DebugFuntion,	"strfilter -> " + strfilter.length);

						if(contactFine.moveToFirst()){
							do{
								DebugLog(DebugFuntion,	"m_nResultCnt -> " + m_nResultCnt);
								DebugLog(DebugFuntion,	"contactFine.getString(0) -> " + contactFine.getString(0) + 
										", contactFine.getString(1) -> " + contactFine.getString(1));
								DebugLog(DebugFuntion,	"strfilter.length -> " + strfilter.length);
					
								// With one filter, ids go straight into temp. With several, they
								// pass through strtemp so that each id enters temp at most once
								// per filter, which contactIDCheck's counting relies on.
								if(strfilter.length <= 1){
									temp.add(contactFine.getString(0));
								}else if(strfilter.length > 1){
									strtemp.add(contactFine.getString(0));
								}
							}while(contactFine.moveToNext());
						}
						if(contactFine!= null){contactFine.close();}
					}else{
						return false;
					}
	
				}
				
				Boolean state = false;
				// Drops repeats within this filter's results: an id is copied to strtemp1 only if
				// strtemp1 does not already hold it.
				for(int j = 0; j < strtemp.size();j++){
					state = false;
					for(int k = 0; k < strtemp1.size();k++){
						if((j != k) && (strtemp.get(j).equals(strtemp1.get(k)))){
							state = true;
						}
					}
					if(state == false){
						strtemp1.add(strtemp.get(j));
					}
				}
		
				
				for(int j = 0; j < strtemp1.size();j++){
					temp.add(strtemp1.get(j));
				}
				strtemp.clear();
				strtemp1.clear();
				
			}
			
			/***********************************************************************************************************/	

			if(strfilter.length <= 1){ //filter 1개 이하일 경우, 
				// Every entry matches itself, so matchCount is at least 1 for every id. Each id in
				// temp is therefore checked and added to m_strMatchID once, in first-seen order.
				int matchCount = 0;

				boolean ret = false;
				
				for (int j = 0; j < temp.size(); j++) {
	        		for (int k = 0; k < temp.size(); k++) {
	        			if (temp.get(j).toString().equals(temp.get(k).toString())) {
	        				matchCount++;
	        			}
	        		}
	    			
	        		if( matchCount > 0) {
						for(int l =0; l < m_strMatchID.size();l++){
							ret = false;
							if(temp.get(j).toString().equals(m_strMatchID.get(l).toString())) {
								ret = true;
								break;
							}
						}
   
						if(ret == false) m_strMatchID.add(temp.get(j));
	
	        			matchCount = 0;
	       			}
	    		}
				
				ret = false;
					
					DebugLog(DebugFuntion, "Size -> " + m_strMatchID.size());

					// Nothing matched the new contact's id. This starts one cache refresh
					// followed by a search on m_strTempFilter / m_strTempName instead of reporting
					// an empty result; that search does not fall back again.
					if(m_strMatchID.size() == 0 && m_nContactState == CONTACT_NEW_STATE && strfilter[0].equalsIgnoreCase("uniqueid")){
						// Returns true at once; the refresh and the new search run later, on a
						// timer and an AsyncTask.
						getFine(m_strTempFilter, m_strTempName);
						return true;
					}

					for( int j = 0; j < m_strMatchID.size();j++){
				    	m_strFine = m_strMatchID.get(j); 
				    	
				    	// m_nResultCnt limits how many contacts are sent. -1 means no limit. With
				    	// a limit of 3, ids 0..2 are sent and the flag goes up on index 2; with no
				    	// limit, or fewer matches than the limit, it goes up on the last id. The
				    	// flag makes getList send the collected array.
				    	if(m_nResultCnt != -1){
				    		if(m_nResultCnt == j) {
				    			break;
				    		}else if((m_nResultCnt - 1) == j || j == m_strMatchID.size() - 1) {
				    			m_bContactFine = true;
				    		}
				    	}else {
				    		if(j == m_strMatchID.size() - 1){
								m_bContactFine = true;
				    		}else {
				    			m_bContactFine = false;
				    		}
				    	}
				
				    	m_strFine = m_strMatchID.get(j);
				    	m_nFine = Integer.valueOf(m_strFine);
				    	ret = getList(m_nFine);
					}
				m_strMatchID.clear();
				temp.clear();
				if(ret){
					return true;
				}else {
					return false;
				}
				
			}else {
				DebugLog(DebugFuntion,	"Check ID !!!!");	

				if(strfilter.length > 1){
					// An id found by any filter is kept once, in first-seen order.
					if( m_strFineManner.equals("OR") == true ) {
						Log.e(LOG_TAG,"OR");	
						DebugLog(DebugFuntion,	"temp.size() -> " + temp.size());	
						int matchCount = 0;

						boolean ret = false;
						
						for (int j = 0; j < temp.size(); j++) {
			        		for (int k = 0; k < temp.size(); k++) {
			        			if (temp.get(j).toString().equals(temp.get(k).toString())) {
			        				matchCount++;
			        			}
			        		}

							if( matchCount > 0) {
								for(int l =0; l < m_strMatchID.size();l++){
									ret = false;
									if(temp.get(j).toString().equals(m_strMatchID.get(l).toString())) {
										ret = true;
										break;
									}
								}
		   
								if(ret == false) m_strMatchID.add(temp.get(j));
				
			        			matchCount = 0;
			       			}
			    		}
						
						ret = false;
									
							DebugLog(DebugFuntion, "Size -> " + m_strMatchID.size());
							// Applies the same limit in another order. With five matches and
							// m_nResultCnt 2, j 0 is added, j 1 raises the flag and sends both,
							// and j 2 breaks. With -1, neither limit test can hit, so only the
							// last id raises the flag.
							for( int j = 0; j < m_strMatchID.size();j++){
						    	m_strFine = m_strMatchID.get(j); 
						    	
						    	if(j == m_strMatchID.size() - 1){
									m_bContactFine = true;
						    	}
						    	
						    	if(j == (m_nResultCnt - 1)){
									m_bContactFine = true;
						    	}
						    	
						    	if(j == m_nResultCnt){
						    		break;
						    	}
						    	
						    	ret = getList(Integer.valueOf(m_strMatchID.get(j)));
								
							}

						m_strMatchID.clear();
						temp.clear();
						if(ret){
							return true;
						}else {
							return false;
						}
					}else if( m_strFineManner.equals("AND") == true ){
						DebugLog(DebugFuntion,	"temp.size() -> " + temp.size());	
						
						// temp holds each id once for every filter that matched it. contactIDCheck
						// copies the ids found by all filters into m_strMatchID.
						temp_id = new String[temp.size()];
						
						for(int j = 0; j < temp_id.length;j++){
							temp_id[j] = temp.get(j);
						}				
						
						boolean ret = false;
						ret = contactIDCheck(temp_id);
						
						if(ret){

							ret = false;
							for(int j = 0; j < m_strMatchID.size();j++){
						    	m_strFine = m_strMatchID.get(j); 
						    	m_nFine = Integer.valueOf(m_strFine);
						    	DebugLog(DebugFuntion,	"m_nFine -> " + m_nFine);
						    	DebugLog(DebugFuntion,	"m_strMatchID.size() -> " + m_strMatchID.size());

						    	// Same limit and flag rules as in the single-filter branch above.
						    	if(m_nResultCnt != -1){
						    		if(m_nResultCnt == j) {
						    			break;
						    		}else if((m_nResultCnt - 1) == j || j == m_strMatchID.size() - 1) {
						    			m_bContactFine = true;
						    		}
						    	}else {
						    		if(j == m_strMatchID.size() - 1){
										m_bContactFine = true;
						    		}else {
						    			m_bContactFine = false;
						    		}
						    	}
						    	ret = getList(m_nFine);
                			}
						
							m_strMatchID.clear();
							temp.clear();
							if(ret){
								return true;
							}else {
								return false;
							}
						}else {
							return false;
						}
				
					}
					return false;
				}
			}
			return true;
		}
			
		/**
		 * For each entry, count starts at 1 and rises with each other entry holding the same id;
		 * when it equals m_nMatchidCount-1 at a match, the id is added once. With three filters
		 * and "7" three times in temp, the first "7" reaches 2 at its second match and is added.
		 * With two filters, one other copy is enough.
		 */
		private boolean contactIDCheck(String[] raw_id){ // 동시 매칭 확인 
			
			boolean state = false;
			int count = 1;
			
			for(int i = 0; i < raw_id.length; i++){
				for(int j = 0; j < raw_id.length; j++){
					if( (i != j) && (raw_id[i].equals(raw_id[j])) ){ // 매치가 된경우
						DebugLog(DebugFuntion, "count -> " + count);
						DebugLog(DebugFuntion, "raw_id[" + i + "] -> " + raw_id[i] + " == raw_id[" + j + "] -> " + raw_id[j]);
						if( count == (m_nMatchidCount-1) ){
							DebugLog(DebugFuntion, "count == m_nMatchidCount-1 TRUE!!!!");
							
							if(m_strMatchID.size() != 0){
								DebugLog(DebugFuntion, "TRUE!!!");
								state = false;
								for(int k = 0; k < m_strMatchID.size(); k++){
									DebugLog(DebugFuntion, "m_strMatchID.get(" + k + ") -> " + m_strMatchID.get(k));
									if(raw_id[i].equals(m_strMatchID.get(k))){
										DebugLog(DebugFuntion, "STATE -> TRUE!!!");
										state = true;
									}
								}
								if(state == false){
									DebugLog(DebugFuntion, "raw_id[" + i + "] -> " + raw_id[i]);
									m_strMatchID.add(raw_id[i]);
								}
							}else {
								DebugLog(DebugFuntion, "FALSE!!!");
								m_strMatchID.add(raw_id[i]);
	
							}
							count = 1;
						}
						count++;
					}
				}
				// count restarts for each entry, so matches found for one id never carry over to
				// the next.
				count = 1;
			}
			state = true;
			
			return state;
		}	
		
		/**
		 * Reloads the whole cache and then searches one filter and value pair, both later: a 500
		 * ms timer waits for m_Task to be null, then starts an AsyncTask that clears m_hmConList,
		 * runs dbOpen and calls the array form of getFine. It returns true at once.
		 */
		public boolean getFine(String strfilter, String strsearch){	

			 final String filter[] = new String[1]; 
			 final String search[] = new String[1]; 
			 filter[0] = strfilter;
			 search[0] = strsearch;
			
			Timer timer = new Timer();		
			timer.schedule(new TimerTask() {
		
					@Override
					public void run() {
						if(m_Task == null){
							// m_Task is set on the timer thread before execute. Ticks that arrive
							// before doInBackground cancels the timer therefore see it non-null
							// and start nothing.
							m_Task = new AsyncTask<Void, Integer, Void>() {
							
								@Override
								protected Void doInBackground(Void... params) {
									
									if(timer != null) timer.cancel();
									m_hmConList.clear();
									dbOpen();	
									
									getFine(filter, search);
									return null;
								}
						    	
								@Override
								protected void onPostExecute(Void result) {
									Log.e(LOG_TAG,"Async Task Success!!!");
									Log.d(LOG_TAG,"5. getObjectId(): " + getObjectId());					
									m_Task = null;
								}
								
								@Override
								protected void onCancelled() {
									Log.e(LOG_TAG,"Async Task onCancelled!!!");
									m_Task = null;
								}
							};	
							m_Task.execute();
						}
					}
				},0,500);  
			
		    	return true;
		}
	 
		/**
		 * Appends the cached JSON of contact id, with its photos, to m_strJSAContact. When
		 * m_bContactFine is set, it then sends everything collected as one JSON array. It relies
		 * on m_strFine holding the same id, and returns false only when that id repeats the
		 * previous one and nothing is sent.
		 */
		public boolean getList(int id){
			boolean state = false;
			StringBuilder strJSContacts = new StringBuilder();
			
			if(!m_strFine.equals(m_strTmpUniqueid)) {
				m_strTmpUniqueid = m_strFine;
				// An id missing from the cache adds nothing but still counts as handled.
				if(m_hmConList.get(String.valueOf(id)) != null){
					String selectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
					// Reads every photo row on each call and keeps only the rows that belong to
					// m_strFine.
					contacts_Photo = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, strPhotos, selectWhere, null, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		
					// The entry starts as {"reason":"1", "contacts":{...cached...}, with the
					// reason as a quoted string and the outer brace still open.
					strJSContacts.append("{" + "\"reason\":" + "\"" + m_nContactState + "\"" + 
							", " + "\"contacts\":" + m_hmConList.get(String.valueOf(id)) );	
		    		if(contacts_Photo.getCount() != 0) {						
		        		m_strJSPhoto.append("[");
		        		contacts_Photo.moveToFirst();
		        		
		    			do{
				    			if(contacts_Photo.getString(0).equals(m_strFine)) {
					    			state = getPhoto();
				    			}
			    		}while(contacts_Photo.moveToNext());
		    			
		    			// With photos, the cached object's closing brace is cut so that
		    			// "photos":[{"imagedata":...}] goes inside the contact, and "}}" closes
		    			// both objects. Without photos, one "}" closes the outer object.
		    			if(state){
		    				String temp = strJSContacts.substring(0, strJSContacts.length() - 1);
		    				strJSContacts.delete(0, strJSContacts.length());
		    				strJSContacts.append(temp);
		    				
		    				if(m_strJSPhoto.toString().equals("[")){
			    				strJSContacts.append( ",\"photos\":" + "\"\"}}");
		    				}else {
		    					String tempStringBuilder = m_strJSPhoto.substring(0, m_strJSPhoto.length() - 1);
			    				m_strJSPhoto.delete(0, m_strJSPhoto.length());	    		
			    				m_strJSPhoto.append(tempStringBuilder + "]");
			    				
			    				strJSContacts.append( ",\"photos\":" + m_strJSPhoto + "}}");
		    				}
			    			
		    				state = false;
		    			}else {
		    				strJSContacts.append("}");
		    			}
		    			   			  			
		    		}else {
		    			strJSContacts.append("}");
		    		}
		    		
		    		// If free heap is not above twice the number of collected chars, the
		    		// collection is dropped and error 9001 is sent instead. For example, 40,000
		    		// collected chars need more than 80,000 bytes free.
		    		if(Runtime.getRuntime().freeMemory() <= (m_strJSAContact.length() * 2)) {
	        			sendDatabaseError();
	        			
	        			m_strTmpUniqueid = ""; 
	        			m_bContactFine = false;
	        			m_strJSAContact.delete(0, m_strJSAContact.length());
	        			contacts_Photo.close();
	        			return true;
				    }else {
			    		// Entries are joined with ", ", and the send step below cuts the last two
			    		// chars.
			    		m_strJSAContact.append(strJSContacts + ", ");
			    		m_strJSPhoto.delete(0, m_strJSPhoto.length());
			    		
			    		contacts_Photo.close();
				    }
				}
				state = true;
			}
	    	
	    	if(m_bContactFine){
	    		Log.e(LOG_TAG,"len -> " + m_strJSAContact.length());
	    		
	    			if(m_strJSAContact.length() > 0){
	    				// Example: "{a}, {b}, " becomes "[{a}, {b}]".
	    				String temp = "[" + m_strJSAContact.substring(0, m_strJSAContact.length() - 2);
	    				m_strJSAContact.delete(0, m_strJSAContact.length());
	    				m_strJSAContact.append(temp + "]");
	    			}
		    		getApplication().sendDeviceEvent(m_strId, "_onsuccess", m_strJSAContact.toString());
		    		
		    		// Clearing m_strTmpUniqueid lets the next search send the same id again.
		    		m_strTmpUniqueid = ""; 
		    		m_bContactFine = false;
		    		m_strJSAContact.delete(0, m_strJSAContact.length());
	    	}else if(state){
	    		state = false;
	    	}else return false;
			
			return true;
		}

		
		
		/**
		 * Opens the contact object. Every later getter relies on this "{" and adds key:value
		 * followed by a comma.
		 */
		private void getUniqueId(){
			if(m_strFine != null){
				m_strJSContact.append("{\"uniqueid\":" + "\"" + m_strFine + "\"" + ",");				
			}
		}

		private void getPhoneNumber(){
			
			if(contacts_Phone.getCount() != 0) {
				m_strJSPhone.append("[");
				contacts_Phone.moveToFirst();
				
				do{
					// Numbers are matched to the contact by comparing the raw contact id text.
					if(contacts_Phone.getString(0).equals(m_strFine)) {
						StringBuilder strPhone = new StringBuilder();
						String type = contacts_Phone.getString(2);
						
						if(type != null) {
							// Android phone types become the plugin's codes: custom 0, home 4,
							// mobile 6, work 10, work fax 3, home fax 2, pager 9, other 7 and
							// callback 1. Any other type keeps its Android number as text, and a
							// null type counts as other (7).
							switch(Integer.valueOf(type)) {
							case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
								type = "0";
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
								type = "4";
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
								type = "6";
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
								type = "10";
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
								type = "3";
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
								type = "2";
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
								type = "9";
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
								type = "7";
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
								type = "1";
								break;
								default :
									break;
							}
						}else{
							Log.d(LOG_TAG,"기타전화번호");
							
							type = "7";
						}
							
						// Each number becomes {"value":...,"label":...,"type":...} followed by a
						// comma, which the closing step below cuts.
						if(contacts_Phone.getString(1) != null) strPhone.append("{\"value\":\"" + escapeJson(contacts_Phone.getString(1)) + "\"" + ","); // 전화번호
						else strPhone.append("\"value\":\"" + "\"" + "," );
						
						if(contacts_Phone.getString(3) != null) strPhone.append("\"label\":\"" + escapeJson(contacts_Phone.getString(3)) + "\"" + ",");
						else strPhone.append("\"label\":\"" + "\"" + "," );
						strPhone.append("\"type\":\"" + type + "\"" +  "},");

						m_strJSPhone.append(strPhone);	
	    			}
				}while(contacts_Phone.moveToNext());
				
				// "[" alone: this contact has no number, and gets no key, as when the device has none.
				if(m_strJSPhone.length() > 1){
					// Example: "[{..},{..}," becomes "[{..},{..}]".
					String jsonString = m_strJSPhone.substring(0, m_strJSPhone.length() - 1); 
					m_strJSPhone.delete(0, m_strJSPhone.length());
					m_strJSPhone.append(jsonString + "]");
					
					m_strJSContact.append("\"phonenumbers\":"+ m_strJSPhone + ",");
				}
			}
		}

		/**
		 * Maps columns 1 to 6 to displayname, familyname, givenname, middlename, prefix and
		 * suffix, writing "" for null columns. The loop stops before the last column, MIMETYPE,
		 * and suffix, at index 6, gets no trailing comma. A contact without a name row still gets
		 * "contactname":{}.
		 */
		private void getName(){
			
			if(contacts_Name.getCount() != 0) {
				m_strJSName.append("{");
				contacts_Name.moveToFirst();
				
				do{
					if(contacts_Name.getString(0).equals(m_strFine)){
							int columnCount = contacts_Name.getColumnCount();
							String[] values = {"displayname","familyname","givenname","middlename","prefix","suffix"};
							
							for(int idx =1; idx < columnCount - 1; idx++) {
								if(contacts_Name.getString(idx) == null){
									if(idx == 6) m_strJSName.append("\"" + values[idx-1]	+"\":" + "\"" + "\"");
									else m_strJSName.append("\"" + values[idx-1]	+"\":" + "\"" + "\"" + ",");
								}else {
									if(idx == 6) m_strJSName.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Name.getString(idx)) + "\"" );
									else m_strJSName.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Name.getString(idx)) + "\"," );
				
								}
							}							
					}
				}while(contacts_Name.moveToNext());
										
				if(m_strJSName.length() > 0){
					m_strJSName.append("}");
					m_strJSContact.append("\"contactname\":"+ m_strJSName + ",");	
				}
			}
		}	
		
		/**
		 * The nicknames of all the contact's rows are joined without a separator into one string;
		 * with none, the key is left out.
		 */
		private void getNickName(){
	
			if(contacts_Nickname.getCount() != 0) {
				contacts_Nickname.moveToFirst();
				
				do{
					if(contacts_Nickname.getString(0).equals(m_strFine)) {
						m_strJSNickname.append(escapeJson(contacts_Nickname.getString(1)));				
					}
				}while(contacts_Nickname.moveToNext());
										
				if(m_strJSNickname.length() > 0) m_strJSContact.append("\"nickname\":" + "\"" +  (m_strJSNickname) + "\"" + ",");					
			}
		}	
		
		private void getIms(){

			if(contacts_Ims.getCount() != 0) {
				m_strJSIms.append("[");
				contacts_Ims.moveToFirst();

				do{
					if(contacts_Ims.getString(0).equals(m_strFine)){
						StringBuilder strIms = new StringBuilder();
						
							int columnCount = contacts_Ims.getColumnCount(); // 7
							String[] values = {"value","type", "protocoltype", "protocollabel", "label"};
							String ptype= "";
							String plabel= "";
							int nselect = 0;
							
			        		strIms.append("{");
							
							// Columns 1 to 5 are data, type, protocol, custom protocol and label.
							// The type is always written as "7", and label as "", whatever the
							// columns hold.
							for(int idx =1; idx < columnCount - 1; idx++) {
								if(contacts_Ims.getString(idx) == null){
									if(idx == 5) strIms.append("\"" + values[idx-1]	+"\":" + "\"" + "\"");
									else strIms.append("\"" + values[idx-1]	+"\":" + "\"" + "\"" + ",");
								}else {
									if(idx == 5) strIms.append("\"" + values[idx-1]	+"\":" + "\"" + "\"");
									
									else if(idx ==2){
										String type = "";
										type = "7";
										strIms.append("\"" + values[idx-1]	+"\":" + "\"" + type + "\",");

									}else if (idx == 3 ){
										// Android protocol codes 0 to 7 become "1" to "8". -1, the
										// custom protocol, becomes "0" and its name from column 4
										// is written as protocollabel, then idx++ skips that
										// column. A custom protocol "Talk" thus gives
										// "protocoltype":"0","protocollabel":"Talk".
										nselect = Integer.valueOf(contacts_Ims.getString(idx));
										
										switch(nselect){
										case -1:
											ptype = "0";
											plabel = escapeJson(contacts_Ims.getString(4));
											
											break;
										case 0:
											ptype = "1";
											break;
										case 1:
											ptype = "2";
											break;
										case 2:
											ptype = "3";
											break;
										case 3:
											ptype = "4";
											break;
										case 4:
											ptype = "5";
											break;
										case 5:
											ptype = "6";
											break;
										case 6:
											ptype = "7";
											break;
										case 7:
											ptype = "8";
											break;
										}

										strIms.append("\"" + values[idx-1]	+"\":" + "\"" + ptype + "\",");
										if(!plabel.equals("")) {
											strIms.append("\"" + values[idx]	+"\":" + "\"" + plabel + "\",");
											idx++;
										}
									} else strIms.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Ims.getString(idx)) + "\",");				
								}	
							}
							strIms.append("},");
	
							m_strJSIms.append(strIms);
					}
				}while(contacts_Ims.moveToNext());
										
				// Unlike phone numbers, a contact with no IM entries still gets the key, as
				// "ims":"".
				if(m_strJSIms.length() > 0){
					if(m_strJSIms.toString().equals("[")) {
						m_strJSContact.append("\"ims\":" + "\"" + "\"" + ",");
					}else {
						String jsonString = m_strJSIms.substring(0, m_strJSIms.length() - 1); 
						m_strJSIms.delete(0, m_strJSIms.length());
						m_strJSIms.append(jsonString + "]");
						
						m_strJSContact.append("\"ims\":"+ m_strJSIms + ",");
					}
				}
			}
		}
		
		private void getOrgan(){		

			if(contacts_Organ.getCount() != 0) {
				m_strJSOrgan.append("[");
				contacts_Organ.moveToFirst();

				do{
					if(contacts_Organ.getString(0).equals(m_strFine)){
							int columnCount = contacts_Organ.getColumnCount(); // 7
							// Columns 1 to 5 are company, department, title, type and label. Type
							// 0 (custom) becomes "0", 1 (work) becomes "10" and 2 (other) becomes
							// "7"; any other value gives "".
							String[] values = {"company","department","title","type","label"};
							StringBuilder strOrgan = new StringBuilder();
							strOrgan.append("{");
							
							for(int idx =1; idx < columnCount - 1; idx++) {
								if(contacts_Organ.getString(idx) == null){
									if(idx == 5) strOrgan.append("\"" + values[idx-1]	+"\":" + "\"" + "\"");
									else strOrgan.append("\"" + values[idx-1]	+"\":" + "\"" + "\"" + ",");
								}else { 
									if(idx == 5) strOrgan.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Organ.getString(idx)) + "\"");
									else if ( idx ==4 ){
										int nselect = 0;
										String type = "";
										if(contacts_Organ.getString(idx) != null) {
											nselect = Integer.valueOf(contacts_Organ.getString(idx));
										
											switch(nselect){			
											case 0:
												type = "0";
												break;
											case 1:
												type = "10";
												break;
											case 2:
												type = "7";
												break;
											}
										
											strOrgan.append("\"" + values[idx-1]	+"\":" + "\"" + type + "\",");												
							
										}
										
									}else strOrgan.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Organ.getString(idx)) + "\","); 
								}
							}
							strOrgan.append("},");
							m_strJSOrgan.append(strOrgan);
					}
				}while(contacts_Organ.moveToNext());
				
				if(m_strJSOrgan.length() > 0){
					// A contact without organizations still gets "organizations":"".
					if(m_strJSOrgan.toString().equals("[")) {
						m_strJSContact.append("\"organizations\":" + "\"" + "\"" + ",");
					}else {
						String jsonString = m_strJSOrgan.substring(0, m_strJSOrgan.length() - 1); 
						m_strJSOrgan.delete(0, m_strJSOrgan.length());
						m_strJSOrgan.append(jsonString + "]");
						m_strJSContact.append("\"organizations\":"+ m_strJSOrgan + ",");
					}	
				}
			}	
		}
		
		private void getNote(){
			
			if(contacts_Note.getCount() != 0) {
				contacts_Note.moveToFirst();
				
				do{
					if(contacts_Note.getString(0).equals(m_strFine)) {	
						String value = contacts_Note.getString(1);
				
						if(value != null){
							// Each note is XML-entity encoded and then JSON-escaped, and all the
							// contact's notes are joined into one string. A line break arrives as
							// "&#10;", and "a<b" arrives as "a&lt;b".
							String temp = value.replace("/r/n", "/n");
							temp = escapeJson(encodeString(temp));
	
			        		m_strJSNote.append(temp);		
						}
					}
				}while(contacts_Note.moveToNext());
										
				if(m_strJSNote.length() > 0) m_strJSContact.append("\"note\":" + "\"" +  (m_strJSNote) + "\"" + ",");					
			}	
		}	
		
		private void getWeb(){		

			if(contacts_Web.getCount() != 0) {
				m_strJSWeb.append("[");
				contacts_Web.moveToFirst();

				do{
					if(contacts_Web.getString(0).equals(m_strFine)){
							int columnCount = contacts_Web.getColumnCount(); // 5
							// Columns 1 to 3 are URL, type and label. The type is written as "12"
							// whatever its value, and the label closes the object without a comma.
							String[] values = {"value","type","label"};
							StringBuilder strWeb = new StringBuilder();
							strWeb.append("{");
				
							for(int idx =1; idx < columnCount - 1; idx++) {
								if(contacts_Web.getString(idx) == null){
									if(idx == 3) strWeb.append("\"" + values[idx-1]	+"\":" + "\"" + "\"");
									else strWeb.append("\"" + values[idx-1]	+"\":" + "\"" + "\"" + ",");
								}else { 
									if(idx == 3) strWeb.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Web.getString(idx)) + "\"");
									else if(idx == 2){
										String type = "";
										type = "12";
										strWeb.append("\"" + values[idx-1]	+"\":" + "\"" + type + "\",");
									} else strWeb.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Web.getString(idx)) + "\",");				
								}
							}
							strWeb.append("},");

							m_strJSWeb.append(strWeb);
					  	}
				}while(contacts_Web.moveToNext());
										
				if(m_strJSWeb.length() > 0){
					if(m_strJSWeb.toString().equals("[")) {
						m_strJSContact.append("\"urls\":" + "\"" + "\"" + ",");
					}else {
						String jsonString = m_strJSWeb.substring(0, m_strJSWeb.length() - 1); 
						m_strJSWeb.delete(0, m_strJSWeb.length());
						m_strJSWeb.append(jsonString + "]");
						
						m_strJSContact.append("\"urls\":"+ m_strJSWeb + ",");
					}
				}
			}	
		}	
		
		private void getEmail(){		

			if(contacts_Email.getCount() != 0) {
				m_strJSEmail.append("[");
				contacts_Email.moveToFirst();
				
				do{
					
					if(contacts_Email.getString(0).equals(m_strFine)) {				
							int columnCount = contacts_Email.getColumnCount(); // 5
							String[] values = {"value","type","label"};
							StringBuilder strEmail = new StringBuilder();
							strEmail.append("{");
							
							for(int idx =1; idx < columnCount - 1; idx++) {
								if(contacts_Email.getString(idx) == null){
									if(idx == 3) strEmail.append("\"" + values[idx-1]	+"\":" + "\"" + "\"");
									else strEmail.append("\"" + values[idx-1]	+"\":" + "\"" + "\"" + ",");
								}else {
									if(idx == 3) strEmail.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Email.getString(idx)) + "\"");
									else if(idx == 2){
										int nselect = 0;
										String type = "";
										nselect = Integer.valueOf(contacts_Email.getString(idx));
										
										// Email types custom 0, home 1, work 2, other 3 and mobile
										// 4 become "0", "4", "10", "7" and "6", the same codes
										// getPhoneNumber uses for those kinds. Any other value
										// gives "".
										switch(nselect){
										
										case 0:
											type = "0";
											break;
										case 1:
											type = "4";
											break;
										case 2:
											type = "10";
											break;
										case 3:
											type = "7";
											break;
										case 4:
											type = "6";
											break;
										}
									
										strEmail.append("\"" + values[idx-1]	+"\":" + "\"" + type + "\",");
									} else strEmail.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Email.getString(idx)) + "\",");				
								}
								
							}
							strEmail.append("},");
							m_strJSEmail.append(strEmail);
					}
				}while(contacts_Email.moveToNext());
				
				if(m_strJSEmail.length() > 0){
					if(m_strJSEmail.toString().equals("[")) {
						m_strJSContact.append("\"emails\":" + "\"" + "\"" + ",");
					}else {
						String jsonString = m_strJSEmail.substring(0, m_strJSEmail.length() - 1); 
						m_strJSEmail.delete(0, m_strJSEmail.length());
						m_strJSEmail.append(jsonString + "]");
						m_strJSContact.append("\"emails\":"+ m_strJSEmail + ",");	
					}
				}
			}		
		}
		
		private void getAddress(){		

			if(contacts_Address.getCount() != 0) {
				m_strJSAddress.append("[");
				contacts_Address.moveToFirst();

				do{
					if(contacts_Address.getString(0).equals(m_strFine)){
							int columnCount = contacts_Address.getColumnCount(); // 9
							// Columns 1 to 7 are street, city, region, postcode, country, type and
							// label; the label closes the object without a comma.
							String[] values = {"street","city","region","postcode","country","type","label"};
							String strtemp = "";
							StringBuilder strAddress = new StringBuilder();
							strAddress.append("{");
				
							for(int idx =1; idx < columnCount - 1; idx++) {

								if(contacts_Address.getString(idx) == null){
									if(idx == 7) strAddress.append("\"" + values[idx-1]	+"\":" + "\"" + "\"");
									else strAddress.append("\"" + values[idx-1]	+"\":" + "\"" + "\",");
								}else {
									if(idx == 7) strAddress.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Address.getString(idx)) + "\"");
									else if(idx == 6){								
										int nselect = 0;
										String type = "";
										nselect = Integer.valueOf(contacts_Address.getString(idx));
										
										// Postal types 0 to 3 (custom, home, work and other)
										// become "0", "4", "10" and "7"; other values give "".
										switch(nselect){
										case 0:
											type = "0";
											break;
										case 1:
											type = "4";
											break;
										case 2:
											type = "10";
											break;
										case 3:
											type = "7";
											break;		
										}										
										strAddress.append("\"" + values[idx-1]	+"\":" + "\"" + type + "\",");			
							
									} else if(idx == 1){
										if(contacts_Address.getString(idx) != null){										
											// The street is XML-entity encoded first and then
											// JSON-escaped, so line breaks arrive as "&#10;".
											strtemp = escapeJson(encodeString(contacts_Address.getString(idx)));
										}
										
										strAddress.append("\"" + values[idx-1]	+"\":" + "\"" + strtemp + "\",");				
									}else {
										strAddress.append("\"" + values[idx-1]	+"\":" + "\"" + escapeJson(contacts_Address.getString(idx)) + "\",");				
									}	
								}
							}
							strAddress.append("},");
							m_strJSAddress.append(strAddress);
					}
				}while(contacts_Address.moveToNext());
										
				if(m_strJSAddress.length() > 0){
					if(m_strJSAddress.toString().equals("[")) {
						m_strJSContact.append("\"addresses\":" + "\"" + "\"" + ",");
					}else {
						String jsonString = m_strJSAddress.substring(0, m_strJSAddress.length() - 1); 
						m_strJSAddress.delete(0, m_strJSAddress.length());
						m_strJSAddress.append(jsonString + "]");
						m_strJSContact.append("\"addresses\":"+ m_strJSAddress + ",");
					}	
				}
			}			
		} 	
		
		/**
		 * Joins the start dates of the contact's birthday events into one string; with none, the
		 * key is left out.
		 */
		private void  getBirthday(){
			if(contacts_Birthday.getCount() != 0) {	
				contacts_Birthday.moveToFirst();
							
				do{
					if(contacts_Birthday.getString(0).equals(m_strFine)) {
							if(contacts_Birthday.getString(1) == null) m_strJSBirthday.append("\"" + "\"");	
							else m_strJSBirthday.append(escapeJson(contacts_Birthday.getString(1)));							
					}
				}while(contacts_Birthday.moveToNext());
										
				if(m_strJSBirthday.length() > 0) m_strJSContact.append("\"birthday\":" + "\"" +  (m_strJSBirthday) + "\"" + ",");				
			}
		}	

		/**
		 * When the current photo row belongs to m_strFine, appends {"imagedata":"<base64>"} with a
		 * trailing comma and returns true. An empty photo or a failed encoding gives "". getList
		 * then closes the array.
		 */
		private boolean getPhoto() {	
			
			boolean state = false;
			if(contacts_Photo.getString(0).equals(m_strFine)) {
	    			String js_out;
	    			if(contacts_Photo.getBlob(1) != null) {			
						byte[] b = contacts_Photo.getBlob(1); 
	
						byte[] output = new byte[0];
	
						try {
							output = TalrifenUtils.encodeBase64(b);
						} catch (Exception e) {
							e.printStackTrace(); 
						}
						
						js_out = new String(output);
	    			} else {
	    				js_out = "";
	    			}	    			
	    		
	    			m_strJSPhoto.append("{\"imagedata\":" + "\"" + js_out + "\"" + "},");						
				state = true;
			}else state = false;
			
			return state;
		} 
		    
		/**
		 * For each group, scans all membership rows for one that links this contact to that group,
		 * and adds {"type":"0","value":"","label":<title>}. This issues one membership query per
		 * group for every contact. Nothing is added in CONTACT_INIT_STATE.
		 */
		private void getCategories(){	
			boolean state = false;

			if(m_nContactState == CONTACT_INIT_STATE) return;
			
			if(contacts_Categories.getCount() != 0){ 				
				m_strJSCategorie.append("[");
				contacts_Categories.moveToFirst();
				
				do{
					String groupId = contacts_Categories.getString(0);
					Uri uri = ContactsContract.Data.CONTENT_URI;
					String Categoriesselect = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
					contacts_Categories2 = mCtx.getContentResolver().query(uri, strCategories2, Categoriesselect, null, ContactsContract.Groups._ID);
					
					String[] values = {"type", "value", "label"};
					StringBuilder strCategories = new StringBuilder();
					strCategories.append("{");
					
					if(contacts_Categories2.getCount() != 0) {	
						contacts_Categories2.moveToFirst();					
						do{
							// All three columns must agree: the membership MIMETYPE, this
							// contact's id and the current group's id.
							if(contacts_Categories2.getString(2).equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE) 
							&& contacts_Categories2.getString(1).equals(m_strFine)
							&& contacts_Categories2.getString(0).equals(groupId)){
								DebugLog(DebugFuntion,	"---------------------------------------------------");							 
								DebugLog(DebugFuntion,	"_ID -> " + contacts_Categories.getString(0));
								DebugLog(DebugFuntion,	"TITLE -> " + contacts_Categories.getString(1)); 				
								DebugLog(DebugFuntion,	"ROW_ID -> " + contacts_Categories2.getString(0)); 	
								DebugLog(DebugFuntion,	"Contact_ID -> " + contacts_Categories2.getString(1)); 
								DebugLog(DebugFuntion,	"MIMETYPE -> " + contacts_Categories2.getString(2)); 	
								DebugLog(DebugFuntion,	"---------------------------------------------------");
								
			    				strCategories.append("\"" + values[0]	+"\":" + "\"" + "0" + "\"" + ",");
			    				strCategories.append("\"" + values[1]	+"\":" + "\"" + "" + "\"" + ",");
			    				strCategories.append("\"" + values[2]	+"\":" + "\"" + escapeJson(contacts_Categories.getString(1)) + "\"");

								state = true;
							}
						}while(contacts_Categories2.moveToNext());					
					}
					contacts_Categories2.close();
					
					if(state){
						strCategories.append("}," );
						m_strJSCategorie.append(strCategories);
					}

				}while(contacts_Categories.moveToNext());

				if(m_strJSCategorie.length() > 0){
					if(m_strJSCategorie.toString().equals("[")) {
						m_strJSCategorie.append("\"categories\":" + "\"" + "\"" + ",");
					}else {
						String jsonString = m_strJSCategorie.substring(0, m_strJSCategorie.length() - 1); 
						m_strJSCategorie.delete(0, m_strJSCategorie.length());
						m_strJSCategorie.append(jsonString + "]");
						m_strJSContact.append("\"categories\":" + m_strJSCategorie + ",");
					}	
				}
			}
		}
		/*********************************************************************/
		// DB Select (End)
		/*********************************************************************/

		/*********************************************************************/
		// Encode
		/*********************************************************************/
		private static String encodeString( String aText ) {
			// Replaces <, >, ', &, CR, LF and tab with XML character entities and leaves double
			// quotes for escapeJson. For example, "a&b" followed by a line break becomes
			// "a&amp;b&#10;".
			StringBuffer Result = new StringBuffer(); 
			char[] array = aText.toCharArray();

			for(int i=0;i<array.length;i++) {
				char c = array[i];
				if(c == '<') Result.append("&lt;");
				else if(c == '>') Result.append("&gt;");
				else if(c == '\'') Result.append("&#39;");
				else if(c == '&') Result.append("&amp;");
				else if(c == 0x0D) Result.append("&#13;");
				else if(c == 0x0A) Result.append("&#10;");
				else if(c == 0x09) Result.append("&#9;");
				else  Result.append(c);
			}
			return Result.toString();
		}

		/**
		 * Escapes text for use inside a JSON string literal. Quote and backslash get a leading
		 * backslash; newline, CR and tab get their short forms; other chars below 0x20, plus
		 * U+2028 and U+2029, which end lines in JavaScript source, become a backslash-u escape
		 * with four hex digits, so char 1 gives u0001 after the backslash. Null returns null.
		 */
		private static String escapeJson( String aText ) {
			if(aText == null) return null;
			StringBuilder Result = new StringBuilder(aText.length());
			for(int i=0;i<aText.length();i++) {
				char c = aText.charAt(i);
				if(c == '"') Result.append("\\\"");
				else if(c == '\\') Result.append("\\\\");
				else if(c == '\n') Result.append("\\n");
				else if(c == '\r') Result.append("\\r");
				else if(c == '\t') Result.append("\\t");
				else if(c < 0x20 || c == 0x2028 || c == 0x2029) Result.append(String.format("\\u%04x", (int) c));
				else Result.append(c);
			}
			return Result.toString();
		}

	/*********************************************************************/
	// Value Check
	/*********************************************************************/

		public boolean isValidParam( String strParam ) {
			// Rejects "" and the text "undefined"; a null argument throws NullPointerException.
			if( strParam.equals("") || strParam.equals("undefined") ) 
				return false;
			else 
				return true;	
		}

		/** Sends error 9001, "database error", to the plugin's object. */
		void sendDatabaseError() {
			// Called when a remove names an id that is not in the cache, and when getList runs
			// short of memory.
			JSONObject jsonerror = new JSONObject();
			try {
				jsonerror.put("errorcode", "9001");
				jsonerror.put("errormsg", "database error");
				getApplication().sendDeviceEvent(m_strId, "_onerror", jsonerror.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
}
