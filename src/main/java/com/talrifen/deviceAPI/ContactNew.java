/*
 * Creates a device contact from a JSON description by writing rows to the Android contacts
 * provider. setNewContact inserts an empty raw contact to get its id, then walks the known keys in
 * a fixed order and hands each array item or value to an insert helper. Each helper fills the
 * shared ContentValues with that id, the data columns and a MIME type, inserts one Data row and
 * clears the values again. String type codes from the JSON are mapped onto platform type and
 * protocol constants, and helpers record the last stored value and section name on the related
 * Contact object.
 */
package com.talrifen.deviceAPI;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.talrifen.TalrifenUtils;
import com.talrifen.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactNew {
	
	private static final String LOG_TAG = "ContactNew";
	/**
	 * A fresh Contact per instance; the helpers write m_strTempName and m_strTempFilter on it, and
	 * setNewContact hands it the new raw contact id at the end.
	 */
	private Contact m_cContact = null;
	/**
	 * Static, so each construction replaces the ContactDefined seen by every instance.
	 */
	private static ContactDefined m_cContactdefine = null;
	/**
	 * One ContentValues reused for every insert; it is created in setNewContact, so ContactClose
	 * before that would hit null, and each helper clears it after inserting so columns never carry
	 * over into the next row.
	 */
	private ContentValues mValues = null;

	/**
	 * Static and overwritten by each phone item, so after a run it holds the value of the last
	 * phone number processed.
	 */
	private static String m_strPhone = "";
	/**
	 * Static: constructing another instance swaps the context used by all instances for their
	 * resolver calls.
	 */
	private static Context mCtx = null;
	private Uri mRawContactUri = null;
	/**
	 * Filled by setNewContact from the URI of the inserted raw contact; every Data row written by
	 * the helpers references it.
	 */
	private long mRawContactId = 0;
	
	public ContactNew( Context ctx, Contact relationObject)
	{
		/*ContactNew save :: relation Contact Object */
		m_cContact = new Contact("");
		// Only the application is carried over from the passed Contact; its other state is not
		// copied.
		m_cContact.setApplication(relationObject.getApplication()); 
		//ContactDefined
		m_cContactdefine = new ContactDefined();
		
		mCtx = ctx;
	}
	
	/**
	 * Steps run in this order: raw contact, phone numbers, IMs, URLs, emails, addresses,
	 * organizations, photos, categories, name, nickname, birthday, note. A missing key or a wrong
	 * JSON type throws inside the try, so the remaining sections are skipped, while rows already
	 * inserted stay in the provider.
	 */
	public void setNewContact(JSONObject params)
	{
		/*	INSERT ROW CONTACTS DATA */
		mValues = new ContentValues();
		// Inserting empty values is enough to create the raw contact row; ContentUris.parseId then
		// reads the numeric id from the last segment of the returned URI.
		mRawContactUri = mCtx.getContentResolver().insert(RawContacts.CONTENT_URI, mValues);
		mRawContactId = ContentUris.parseId(mRawContactUri); // unique id
		// Cleared so the data rows start from no columns, since the same instance is reused for
		// them.
		mValues.clear();
		/*	INSERT ROW ContactsContract.Data CONTACT DATA */
		try{//param
			JSONObject mParams = params;
			// optString returns "" when the key is absent and the array's JSON text otherwise, so
			// an empty array "[]" has length 2, passes this test and simply loops zero times; the
			// same gate is used for each section below.
			if(mParams.optString("phonenumbers").length() > 0){
				JSONArray	m_jsonPhonenumbers = mParams.getJSONArray("phonenumbers");
				int size = m_jsonPhonenumbers.length();
				for(int i=0; i<size; i++){
					JSONObject	itemPhonenumbers = m_jsonPhonenumbers.getJSONObject(i);
					// The section name is set before each helper call; categories and birthday do
					// not set it, so during those it keeps whatever the previous section left.
					m_cContact.m_strTempFilter = "phonenumbers";
					insertPhoneNumber( itemPhonenumbers );
				}
			} // [phone number end]
			
			if(mParams.optString("ims").length() > 0){
				JSONArray	m_jsonIms = mParams.getJSONArray("ims");
				int size = m_jsonIms.length();
				for(int i=0; i<size; i++){
					JSONObject	itemIms = m_jsonIms.getJSONObject(i);
					m_cContact.m_strTempFilter = "ims";
					insertIms( itemIms );
				}
			} // [ims end]
			
			if(mParams.optString("urls").length() > 0){
				JSONArray	m_jsonUrls = mParams.getJSONArray("urls");
				int size = m_jsonUrls.length();
				for(int i=0; i<size; i++){
					JSONObject	itemUrls = m_jsonUrls.getJSONObject(i);
					m_cContact.m_strTempFilter = "urls";
					insertWeb( itemUrls );
				}
			} // [urls end]
			
			if(mParams.optString("emails").length() > 0){
				JSONArray	m_jsonEmails = mParams.getJSONArray("emails");
				int size = m_jsonEmails.length();
				for(int i=0; i<size; i++){
					JSONObject	itemEmails = m_jsonEmails.getJSONObject(i);
					m_cContact.m_strTempFilter = "emails";
					insertEmail( itemEmails );
				}
			} // [emails end]
			
			if(mParams.optString("addresses").length() > 0){
				JSONArray	m_jsonAddresses = mParams.getJSONArray("addresses");
				int size = m_jsonAddresses.length();
				for(int i=0; i<size; i++){
					JSONObject	itemAddresses = m_jsonAddresses.getJSONObject(i);
					m_cContact.m_strTempFilter = "addresses";
					insertAddress( itemAddresses );
				}
			} // [addresses end]
			
			if(mParams.optString("organizations").length() > 0){
				JSONArray	m_jsonOrgans = mParams.getJSONArray("organizations");
				int size = m_jsonOrgans.length();
				for(int i=0; i<size; i++){
					JSONObject	itemOrgans = m_jsonOrgans.getJSONObject(i);
					m_cContact.m_strTempFilter = "organizations";
					insertOrganizations( itemOrgans );
				}
			} // [organizations end]
			
			if(mParams.optString("photos").length() > 0){
				JSONArray	m_jsonPhotos = mParams.getJSONArray("photos");
				int size = m_jsonPhotos.length();
				for(int i=0; i<size; i++){
					JSONObject	itemPhotos = m_jsonPhotos.getJSONObject(i);
					m_cContact.m_strTempFilter = "photos";
					insertPhotos( itemPhotos );
				}
			} // [photos end]
			
			if(mParams.optString("categories").length() > 0){
				JSONArray	m_jsonCategories = mParams.getJSONArray("categories");
				int size = m_jsonCategories.length();
				for(int i=0; i<size; i++){
					JSONObject	itemCategories = m_jsonCategories.getJSONObject(i);
					insertCategories( itemCategories );
				}
			} // [categories end]
			
			// contactname must be a JSON object, not an array; it produces exactly one
			// structured-name row.
			if(mParams.optString("contactname").length() > 0){
				JSONObject	m_jsonContactname = mParams.getJSONObject("contactname");
				m_cContact.m_strTempFilter = "contactname";
				insertName( m_jsonContactname );
			} // [displayName end]
			
			if(mParams.optString("nickname").length() > 0){
				// Scalar sections read a string and pass it straight to the helper, which does its
				// own validity check.
				String	m_jsonNickname = mParams.getString("nickname");
				m_cContact.m_strTempFilter = "nickname";
				insertNickname( m_jsonNickname );
			} // [nickname end]
			
			if(mParams.optString("birthday").length() > 0){
				String	m_jsonBirthday = mParams.getString("birthday");
				insertBirthday( m_jsonBirthday );
			} // [birthday end]
			
			if(mParams.optString("note").length() > 0){
				String	m_jsonNote = mParams.getString("note");
				m_cContact.m_strTempFilter = "note";
				insertNote( m_jsonNote );
			} // [note end]
				
		}catch(Exception e){
			e.printStackTrace();
		}
		// The key "uniqueid" and the raw contact id as text are passed on; the Boolean result is
		// only logged.
		Boolean temp = m_cContact.getFine("uniqueid", String.valueOf(mRawContactId));
		Log.e(LOG_TAG, "setNewContact" + temp);
	}

	/**
	 * Only clears the shared values; it needs setNewContact to have run first because mValues is
	 * created there.
	 */
	public void ContactClose()
	{
		mValues.clear();
	} 
	
	/**
	 * Each phone item must carry value, type and label keys, or getString throws and aborts the
	 * remaining sections. The numeric type code picks a Phone type constant; a label is stored
	 * only for the custom code "0", every other code stores an empty label. For example type "6"
	 * stores TYPE_MOBILE with label "".
	 */
	private void insertPhoneNumber(JSONObject jsonphone) throws JSONException
	{	
		String value = jsonphone.getString("value");
		String type = jsonphone.getString("type");
		String label = jsonphone.getString("label");
		String strLabel = "";
		int ntype = 0;
		m_strPhone = value; //temp for Data save 
		/* "4" -> home */
		if("4".equals(type))
			ntype = Phone.TYPE_HOME;
		/* "6" -> mobile */
		else if("6".equals(type))
			ntype = Phone.TYPE_MOBILE;
		/* "10" -> work */
		else if("10".equals(type))
			ntype = Phone.TYPE_WORK;
		/* "3" -> work fax */
		else if("3".equals(type))
			ntype = Phone.TYPE_FAX_WORK;
		/* "2" -> home fax */
		else if("2".equals(type))
			ntype = Phone.TYPE_FAX_HOME;
		/* "9" -> pager */
		else if("9".equals(type))
		{
			ntype = Phone.TYPE_PAGER;
		}
		/* "0" -> custom */
		else if("0".equals(type))
		{
			ntype = Phone.TYPE_CUSTOM;
			strLabel = label;
		}
		/* "5" or "8" */
		else if("5".equals(type) || "8".equals(type))
			ntype = 0;
		/* "1" -> callback */
		else if ( "1".equals(type) )
		{
			ntype = Phone.TYPE_CALLBACK;
		}
		else 
		{
			// Any unlisted code, including "7", ends up as TYPE_OTHER.
			ntype = Phone.TYPE_OTHER;
		}
		m_cContact.m_strTempName = value;
		
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
		mValues.put(CommonDataKinds.Phone.NUMBER, value);
		mValues.put(CommonDataKinds.Phone.TYPE, ntype );
		mValues.put(CommonDataKinds.Phone.LABEL, strLabel);
		mValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		// The returned URI identifies the new Data row; its id is only logged.
		Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
		long aaa = ContentUris.parseId(uri);
		Log.e(LOG_TAG, aaa+"");
		mValues.clear();
	}
	
	/**
	 * All six keys must exist even if empty. Each valid part sets its column and overwrites
	 * m_strTempName, so it ends up holding the last valid one in the order display, family, given,
	 * middle, prefix, suffix; with only displayname "A B" and givenname "A" valid it holds "A".
	 * One row is inserted even when no part is valid.
	 */
	private void insertName(JSONObject jsonname) throws JSONException
	{
		String displayname =jsonname.getString("displayname");
		String familyname =jsonname.getString("familyname");
		String givenname = jsonname.getString("givenname");
		String middlename =jsonname.getString("middlename");
		String prefix =jsonname.getString("prefix");
		String suffix =jsonname.getString("suffix");
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
		
		if(m_cContact.isValidParam(displayname)){
			m_cContact.m_strTempName = displayname;
			mValues.put(CommonDataKinds.StructuredName.DISPLAY_NAME, displayname);				
		}
		if(m_cContact.isValidParam(familyname)){
			m_cContact.m_strTempName = familyname;
			mValues.put(CommonDataKinds.StructuredName.FAMILY_NAME, familyname);				
		}
		if(m_cContact.isValidParam(givenname)){
			m_cContact.m_strTempName = givenname;
			mValues.put(CommonDataKinds.StructuredName.GIVEN_NAME, givenname);				
		}
		if(m_cContact.isValidParam(middlename)){
			m_cContact.m_strTempName = middlename;
			mValues.put(CommonDataKinds.StructuredName.MIDDLE_NAME, middlename);				
		}
		if(m_cContact.isValidParam(prefix)){
			m_cContact.m_strTempName = prefix;
			mValues.put(CommonDataKinds.StructuredName.PREFIX, prefix);				
		}
		if(m_cContact.isValidParam(suffix)){
			m_cContact.m_strTempName = suffix;
			mValues.put(CommonDataKinds.StructuredName.SUFFIX, suffix);				
		}
		mValues.put(ContactsContract.Data.MIMETYPE,  CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
		ContentUris.parseId(uri);
		mValues.clear();
	}
	
	/**
	 * An invalid nickname inserts nothing and leaves mValues untouched.
	 */
	private void insertNickname(String strNickname)
	{
		if(m_cContact.isValidParam(strNickname)){
			m_cContact.m_strTempName = strNickname;
			mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
			mValues.put(ContactsContract.CommonDataKinds.Nickname.NAME,strNickname);
			mValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
			Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
			ContentUris.parseId(uri);
			mValues.clear();
		}
	}
	
	/**
	 * The label key is read only so that its absence throws. Type code "7" maps to TYPE_OTHER; any
	 * other valid code leaves ntype at 0, the platform value of Im.TYPE_CUSTOM. CUSTOM_PROTOCOL is
	 * always written, holding plabel only for protocol code "0" and an empty string otherwise.
	 */
	private void insertIms(JSONObject jsonims) throws JSONException
	{	
		 String value = jsonims.getString("value");
		 String type = jsonims.getString("type");
		 jsonims.getString("label");
		 String ptype = jsonims.getString("ptype");
		 String ptypeLabel = jsonims.getString("plabel");
		 
		 String typelabel ="";
		 int ntype = 0;
		 int nptype = 0;
		 mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
		 
		 if(m_cContact.isValidParam(value))
		 {
			 m_cContact.m_strTempName = value;
			 mValues.put(CommonDataKinds.Im.DATA, value );
		 }
		 
		 if(m_cContact.isValidParam(type))
		 {
			 /* "7" -> other */
			 if("7".equals(type)){
				 ntype = CommonDataKinds.Im.TYPE_OTHER;
			 }
			 mValues.put(CommonDataKinds.Im.TYPE, ntype );
		 }
		 
		 // An unrecognized protocol code leaves nptype at 0, which is the platform value of
		 // PROTOCOL_AIM; if ptype is not valid the PROTOCOL column is omitted.
		 if(m_cContact.isValidParam(ptype))
		 {
			  /* AIM 1 */
			 if("1".equals(ptype)){
				 nptype = CommonDataKinds.Im.PROTOCOL_AIM;
			 }
			 /* CUSTOM 0 */
			 else if("0".equals(ptype)){
				 nptype = CommonDataKinds.Im.PROTOCOL_CUSTOM;
				 typelabel = ptypeLabel;
			 }
			 /* Google Talk 6 */
			 else if("6".equals(ptype)){
				 nptype = CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
			 }
			 /* ICQ 7 */
			 else if("7".equals(ptype)){
				 nptype = CommonDataKinds.Im.PROTOCOL_ICQ;
			 }
			 /* Jabber 8 */
			 else if("8".equals(ptype)){
				 nptype = CommonDataKinds.Im.PROTOCOL_JABBER;
			 }
			 /* MSN 2 */
			 else if("2".equals(ptype)){
				 nptype = CommonDataKinds.Im.PROTOCOL_MSN;
			 }
			 /* QQ 5 */
			 else if("5".equals(ptype)){
				 nptype = CommonDataKinds.Im.PROTOCOL_QQ;
			 }
			 /* Skype 4 */
			 else if("4".equals(ptype)){
				 nptype =CommonDataKinds.Im.PROTOCOL_SKYPE;
			 }
			 /* Yahoo 3 */
			 else if("3".equals(ptype)){
				 nptype = CommonDataKinds.Im.PROTOCOL_YAHOO;
			 }
			mValues.put(CommonDataKinds.Im.PROTOCOL, nptype);
		 }		
		mValues.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, typelabel);
		mValues.put(ContactsContract.Data.MIMETYPE,CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
		ContentUris.parseId(uri);
		mValues.clear();
	}
	
	/**
	 * Company, department and title each fill their column when valid, and m_strTempName ends as
	 * the title when that is valid. Type "10" is work, "0" is custom with the label, "7" is other,
	 * and any other valid code stores 0. LABEL is always written, empty unless the code is "0".
	 */
	private void insertOrganizations(JSONObject jsonorgan) throws JSONException
	{
		String title = jsonorgan.getString("title");
		String company = jsonorgan.getString("company");
	    String department = jsonorgan.getString("department");
	    String type = jsonorgan.getString("type");
	    String type_Label = jsonorgan.getString("label");
	    String typelabel ="";
	    
	    int ntype = 0;
	    
	    mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
	    /* Company */
	    if(m_cContact.isValidParam(company))
	    {
	    	m_cContact.m_strTempName = company;
	    	mValues.put(CommonDataKinds.Organization.COMPANY, company);
	    }
	    /* Department */
	    if(m_cContact.isValidParam(department))
	    {
	    	m_cContact.m_strTempName = department;
	    	mValues.put(CommonDataKinds.Organization.DEPARTMENT, department);
	    }
	    /* JobTitle */
	    if(m_cContact.isValidParam(title))
	    {
	    	m_cContact.m_strTempName = title;
	    	mValues.put(CommonDataKinds.Organization.TITLE, title);
	    }
	    /* type & label */
	    if(m_cContact.isValidParam(type))
	    {
	    	 /* "10" -> work */
	    	if("10".equals(type)){
	    		ntype = CommonDataKinds.Organization.TYPE_WORK;
	    	}
	    	/* "0" -> custom */
	    	else if("0".equals(type))
	    	{
	    		ntype = CommonDataKinds.Organization.TYPE_CUSTOM;
	    		typelabel = type_Label;
	    	}
	    	/* "7" -> other */
	    	else if("7".equals(type))
	    	{
	    		ntype = CommonDataKinds.Organization.TYPE_OTHER;
	    	}
	    mValues.put(CommonDataKinds.Organization.TYPE, ntype);
	    }
	    mValues.put(CommonDataKinds.Organization.LABEL,typelabel );
	    mValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
	    Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
		ContentUris.parseId(uri);
		mValues.clear();
	}
	/**
	 * Windows line breaks become "\n" before storing, so "a\r\nb" is saved as "a\nb".
	 */
	private void insertNote(String strNote)
	{
		if(m_cContact.isValidParam(strNote))
		{
			strNote = strNote.replace("\r\n", "\n");
			m_cContact.m_strTempName = strNote;
			mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
			mValues.put(CommonDataKinds.Note.NOTE, strNote);
			mValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
			ContentUris.parseId(uri);
			mValues.clear();
		}
	}
	/**
	 * Only type "12" writes a TYPE column (homepage); any other code inserts the row without a
	 * type. The label key is read only so that its absence throws.
	 */
	private void insertWeb(JSONObject jsonurls) throws JSONException
	{
		 String value = jsonurls.getString("value");
		 String type = jsonurls.getString("type");
		 jsonurls.getString("label");
		 
		 int ntype = 0;
		 mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
		 
		 if(m_cContact.isValidParam(value))
		 {
			 m_cContact.m_strTempName = value;
			 mValues.put(CommonDataKinds.Website.URL, value);				
		 }
		 if(m_cContact.isValidParam(type))
		 {
			 /*12 Home page*/
			 if("12".equals(type)){
				 ntype = CommonDataKinds.Website.TYPE_HOMEPAGE;
				 mValues.put(CommonDataKinds.Website.TYPE,ntype );
			 }
		 }
		 mValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		 Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
		 ContentUris.parseId(uri);
		 mValues.clear();
	}
	
	/**
	 * Codes map as "10" work, "4" home, "6" mobile, "7" other and "0" custom with the label; any
	 * other valid code stores 0. LABEL is always put, so non-custom emails get an empty label.
	 */
	private void insertEmail(JSONObject jsonemails) throws JSONException
	{
		 String value = jsonemails.getString("value");
		 String type = jsonemails.getString("type");
		 String typelabel = jsonemails.getString("label");
		 String label ="";
		 
		 int ntype = 0;
		 mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
		 
		 /* DATA : EMAIL */
		 if(m_cContact.isValidParam(value))
		 {
			 m_cContact.m_strTempName = value;
			 mValues.put(CommonDataKinds.Email.DATA, value);				
		 }
		 
		 if(m_cContact.isValidParam(type))
		 {
			 /* 10 WORK */
			 if("10".equals(type)){
				ntype = CommonDataKinds.Email.TYPE_WORK;  
			 }
			 /* 0 CUSTOM */
			 else if("0".equals(type)){
				 ntype = CommonDataKinds.Email.TYPE_CUSTOM;
				 label = typelabel;
			 }
			 /* 4 HOME */
			 else if("4".equals(type)){
				 ntype = CommonDataKinds.Email.TYPE_HOME;
			 }
			 /* 6 MOBILE */
			 else if("6".equals(type)){
				 ntype = CommonDataKinds.Email.TYPE_MOBILE;
			 }
			 /* 7 OTHER */
			 else if("7".equals(type)){
				 ntype = CommonDataKinds.Email.TYPE_OTHER;
			 }
			 mValues.put(CommonDataKinds.Email.TYPE, ntype );
		 }
		 mValues.put(CommonDataKinds.Email.LABEL,label );
		 mValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		 
		 Uri uri= mCtx.getContentResolver().insert(Data.CONTENT_URI, mValues); 
		 ContentUris.parseId(uri);
		 mValues.clear();
	}
	
	/**
	 * Each valid address part fills its structured-postal column, and m_strTempName ends as the
	 * last valid one in the order street, city, region, postcode, country.
	 */
	private void insertAddress(JSONObject jsonaddresses) throws JSONException
	{
		 String Country = jsonaddresses.getString("country");
		 String Postcode = jsonaddresses.getString("postcode");
		 String City = jsonaddresses.getString("city");
		 String Region = jsonaddresses.getString("region");
		 String Street = jsonaddresses.getString("street");
		 /* TYPE */
		 String type = jsonaddresses.getString("type");
		 /* LABEL */
		 String type_Label = jsonaddresses.getString("label");
		 
		 String strTypeLabel = "";
		 int nTypeValue = 0;
		 mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
		 
		 if(m_cContact.isValidParam(Street))
		 {
			 m_cContact.m_strTempName = Street;
			 mValues.put(CommonDataKinds.StructuredPostal.STREET, Street);				
		 }
		 
		 if(m_cContact.isValidParam(City))
		 {
			 // The literal text "undefined" is treated like a missing city and not stored.
			 if(!City.equals("undefined"))
			 {
				 m_cContact.m_strTempName = City;
				 mValues.put(CommonDataKinds.StructuredPostal.CITY, City);				
			 }
		 }
		 
		 if(m_cContact.isValidParam(Region))
		 {
			 m_cContact.m_strTempName = Region;
			 mValues.put(CommonDataKinds.StructuredPostal.REGION, Region);				
		 }
		 
		 if(m_cContact.isValidParam(Postcode))
		 {
			 m_cContact.m_strTempName = Postcode;
			 mValues.put(CommonDataKinds.StructuredPostal.POSTCODE, Postcode);				
		 }
		 
		 if(m_cContact.isValidParam(Country))
		 {
			 m_cContact.m_strTempName = Country;
			 mValues.put(CommonDataKinds.StructuredPostal.COUNTRY, Country);				
		 }
		 
		 /* TYPE */
		 if(m_cContact.isValidParam(type))
		 {
			 /* 10 TYPE_WORK */
			 if("10".equals(type)){
				 nTypeValue = CommonDataKinds.StructuredPostal.TYPE_WORK;  
			 }
			 /* 0 TYPE_CUSTOM */
			 else if("0".equals(type)){
				 nTypeValue = CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
				 strTypeLabel = type_Label;
			 }
			 /* 4 TYPE_HOME */
			 else if("4".equals(type)){
				 nTypeValue = CommonDataKinds.StructuredPostal.TYPE_HOME;
			 }
			 /* 7 TYPE_OTHER */
			 else if("7".equals(type)){
				 nTypeValue =CommonDataKinds.StructuredPostal.TYPE_OTHER;
			 }
			 mValues.put(CommonDataKinds.StructuredPostal.TYPE, nTypeValue );
		 }
		 
		 mValues.put(CommonDataKinds.StructuredPostal.LABEL,strTypeLabel ); 
		 mValues.put(ContactsContract.Data.MIMETYPE,CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);	 
		 Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
		 ContentUris.parseId(uri);
		 mValues.clear();
	}
	
	/**
	 * The date text is stored unchanged as the event start date, with the birthday event type.
	 */
	private void insertBirthday(String strbirthday)
	{
		if(m_cContact.isValidParam(strbirthday))
		{
			m_cContact.m_strTempName = strbirthday;
			mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
			mValues.put(CommonDataKinds.Event.START_DATE, strbirthday);
			mValues.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
			mValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
			ContentUris.parseId(uri);
			mValues.clear();
		}
	}
	
	/**
	 * The image text is Base64-decoded into the PHOTO blob; when it is not valid, the row is still
	 * inserted with only the raw contact id and photo MIME type.
	 */
	private void insertPhotos(JSONObject jsonphotos) throws Exception
	{
		 String Imagedata = jsonphotos.getString("imagedata");
		 byte[] input=null;
		
		 mValues.put(ContactsContract.Data.RAW_CONTACT_ID,mRawContactId);
		
		 if(m_cContact.isValidParam(Imagedata))
		 {
			Log.e(LOG_TAG, "Photo Contact New!!!");
			input = TalrifenUtils.decodeBase64(Imagedata.getBytes());
			mValues.put(CommonDataKinds.Photo.PHOTO, input);
		 }
		 mValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		 Uri uri= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
		 ContentUris.parseId(uri);
		 mValues.clear();
	}
	
	/**
	 * Adds the new contact to the group titled with the label, and creates that group first when
	 * there is none. value and type are read only so missing keys throw.
	 */
	private void insertCategories(JSONObject jsonCategories) throws JSONException
	{
		jsonCategories.getString("value");
		jsonCategories.getString("type");
		String label = jsonCategories.getString("label");
		
		/* groupmembership  */
		Cursor contacts_Categories = null;
		String[] strCategories = {

			Groups._ID,						
			Groups.TITLE,					
		    Groups.SOURCE_ID, 				
			
		};
		String Group_Row_Id = "";
		// Rows come back sorted by _ID and every title match overwrites Group_Row_Id, so with
		// duplicate titles the highest id wins.
		contacts_Categories = mCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, strCategories, null, null, Groups._ID);
		// Title comparison is exact and case-sensitive, so "Work" and "work" are different groups.
		while(contacts_Categories.moveToNext())
		{
			if(label.equals(contacts_Categories.getString(1)))
			Group_Row_Id = contacts_Categories.getString(0);
		}
		// The cursor is closed before the inserts because mValues and the resolver are reused
		// next.
		contacts_Categories.close();
		
		// An empty id means no group title matched, so a new visible, synced group is created and
		// its id parsed from the returned URI.
		if(Group_Row_Id.length() == 0)
		{
			// When the label is not valid the group is created without a title.
			if(m_cContact.isValidParam(label))
			   mValues.put(ContactsContract.Groups.TITLE,label);
			mValues.put(Groups.DELETED, 0);
			mValues.put(Groups.SHOULD_SYNC, 1);
			mValues.put(Groups.GROUP_VISIBLE, 1);
		    Uri uri= mCtx.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, mValues); 
			Group_Row_Id = String.valueOf(ContentUris.parseId(uri));
			mValues.clear();
		}
		
	    mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
	    // DATA1 holds the group row id for a membership row; the id is stored in its text form.
	    mValues.put(ContactsContract.Data.DATA1, Group_Row_Id);
	    mValues.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
	    Uri uri1= mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues); 
		ContentUris.parseId(uri1);
		mValues.clear();
	}
	
	/**
	 * Queries the Data rows of the new raw contact by raw_contact_id, sorted by display name, and
	 * only logs the row and column counts.
	 */
	private void testQuery()
	{		
		/* for testing */
		String[] projection = 
			{ 
				Data.CONTACT_ID,
				Data.DATA1,
			};
		
		String select = 	"raw_contact_id = '" + mRawContactId + "'";

		Log.e(LOG_TAG, "select : " + select);
		
		String sortOrder = 
				Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		
		Cursor query = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
												       projection, 
											           select, 
											           null, 
											           sortOrder);
		
		Log.e(LOG_TAG, "query.getCount(); : " +query.getCount());
		Log.e(LOG_TAG, "query.getColumnCount(); : " +query.getColumnCount());
	}
}
