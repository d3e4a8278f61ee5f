/*
 * Applies a JSON description of one contact to the Android contacts provider by rewriting data
 * rows that already exist for one raw contact. setContactUpdata first stores the raw contact id
 * taken from "uniqueid" in the static m_strContactId. It then passes each entry of each array
 * section, and each single-value section, to a private update method in a fixed order. Most of
 * those methods build one update on ContactsContract.Data, selected by that id and a MIME type,
 * and apply it in a batch of its own. updateCategories instead renames a row in the Groups table,
 * using the ContentValues it shares with updateOrganizations. No row is ever inserted, and because
 * the id and Contact fields are static, a call on any instance replaces the values that every
 * other instance uses.
 */
package com.talrifen.deviceAPI;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.talrifen.TalrifenUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUpdata {
	private Context mCtx;
	/**
	 * Static, so constructing any ContactUpdata replaces the Contact seen by every instance. It
	 * provides the isValidParam checks and receives the getFine or sendDatabaseError call that
	 * ends setContactUpdata.
	 */
	private static Contact Contact = null;
	private static ContactDefined conDefind = null;
	/**
	 * mValues is only cleared by ContactUpdateClose, so keys put by updateOrganizations and
	 * updateCategories stay in it until it is called. updateCategories drops the Organization
	 * TYPE before each group update.
	 */
	private ContentValues mValues = new ContentValues();
	/**
	 * Raw contact id used in every selection below. It is static, so all instances share it, and
	 * it holds the value from the most recent setContactUpdata call.
	 */
	private static String m_strContactId = "";
	
	/**
	 * Builds a fresh Contact from an empty string and copies only the application of the given
	 * contact into it, then replaces both static helpers.
	 */
	public ContactUpdata(Context mContext, Contact contact) {
		this.mCtx = mContext;
		Contact = new Contact("");	
		Contact.setApplication(contact.getApplication());
		conDefind = new ContactDefined();
	}
	
	public void ContactUpdateClose()
	{
		mValues.clear();
	}
	
	/**
	 * Every section is optional: a key that is absent or has an empty string value is skipped. Any
	 * JSON or provider error ends processing with error 9001, so sections later in this order are
	 * not applied.
	 */
	public void setContactUpdata(JSONObject jsoncon) 
	{
		String Getjsonfield = "";
				
		try {
			// This must run before any update, because every selection is built from
			// m_strContactId. If "uniqueid" is missing, the id is cleared, so no row is
			// matched.
			if(jsoncon.optString("uniqueid").length()>0)
			{
				Getjsonfield = jsoncon.getString("uniqueid");
				m_strContactId = Getjsonfield;				
			}
			else
				m_strContactId = "";
			// optString returns "" for a missing key and the array's JSON text for an array, so an
			// empty array ("[]") passes this check and the loop runs zero times. A value that is
			// not an array makes getJSONArray throw.
			if(jsoncon.optString("phonenumbers").length()>0) {
				
				JSONArray json_phonenumbers = jsoncon.getJSONArray("phonenumbers");				
				
				// Each entry is applied by its own applyBatch call, so entries and sections
				// already written stay committed if a later one throws.
				for(int i = 0,size = json_phonenumbers.length(); i < size; i++){
					JSONObject jsonphone = json_phonenumbers.getJSONObject(i);
					updatePhoneNumber(jsonphone);
				}
			}
			if(jsoncon.optString("ims").length()>0) {
				JSONArray json_ims = jsoncon.getJSONArray("ims");			
								
				for(int i = 0,size = json_ims.length(); i < size; i++){
					JSONObject jsonims = json_ims.getJSONObject(i);
					updateIms(jsonims);
				}
			}
			if(jsoncon.optString("urls").length()>0) {
				JSONArray json_url = jsoncon.getJSONArray("urls");			
				
				for(int i = 0,size = json_url.length(); i < size; i++){
					JSONObject jsonurls = json_url.getJSONObject(i);
					updateWeb(jsonurls);
				}
			}
			
			if(jsoncon.optString("emails").length()>0) {
				JSONArray json_emails = jsoncon.getJSONArray("emails");			
				
				for(int i = 0,size = json_emails.length(); i < size; i++){
					JSONObject jsonremails = json_emails.getJSONObject(i);
					updateEmail(jsonremails);
				}
			}
			
			if(jsoncon.optString("addresses").length()>0) {
				JSONArray json_addresses = jsoncon.getJSONArray("addresses");
							
				for(int i = 0,size = json_addresses.length(); i < size; i++){
										
					JSONObject jsonaddresses = json_addresses.getJSONObject(i);
					updateAddress(jsonaddresses);
				}
			}
			
			if(jsoncon.optString("organizations").length()>0) {
				JSONArray json_organization = jsoncon.getJSONArray("organizations");
								
				for(int i = 0,size = json_organization.length(); i < size; i++){
					JSONObject jsonorg = json_organization.getJSONObject(i);
					updateOrganizations(jsonorg);
				}				
			}
		
			if(jsoncon.optString("photos").length()>0) {
				JSONArray json_photos = jsoncon.getJSONArray("photos");
				
				for(int i = 0,size = json_photos.length(); i < size; i++){
					JSONObject jsonphotos = json_photos.getJSONObject(i);
					updatePhotos(jsonphotos);
				}
			}
			
			// Categories run after organizations, so updateCategories has to strip any TYPE that
			// updateOrganizations put into mValues.
			if(jsoncon.optString("categories").length()>0) {
				JSONArray json_cate = jsoncon.getJSONArray("categories");
								
				for(int i = 0,size = json_cate.length(); i < size; i++){
					JSONObject jsonCategories = json_cate.getJSONObject(i);
					updateCategories(jsonCategories);
				}
			}
		
			// contactname must be a JSON object, and updateName requires all six of its name keys.
			if(jsoncon.optString("contactname").length() > 0)
			{				
				JSONObject jsonname = jsoncon.getJSONObject("contactname");
				updateName(jsonname);
			}
			
			if(jsoncon.optString("nickname").length()>0) {
				Getjsonfield = jsoncon.getString("nickname");
				updateNickname(Getjsonfield);
			}			
			
			if(jsoncon.optString("birthday").length() > 0)
			{
				Getjsonfield = jsoncon.getString("birthday");
				updateBirthday(Getjsonfield);
			}
			
			if(jsoncon.optString("note").length()>0) {
				Getjsonfield = jsoncon.getString("note");
				updateNote(Getjsonfield);
			}
			// Reached only when every present section ran without throwing; any exception skips
			// this and goes to the catch.
			Contact.getFine("uniqueid", m_strContactId);
	        
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing is rethrown, so the caller sees no exception, only what sendDatabaseError
			// does.
			Contact.sendDatabaseError();
		}
	} 
		
	/**
	 * Updates every phone row of the contact at once (RAW_CONTACT_ID plus MIMETYPE), so each array
	 * entry overwrites all phone numbers. With several entries, the last one wins on every row.
	 */
	private void updatePhoneNumber(JSONObject jsonphone) throws Exception {
		
		String strLabel = "";
		// getString throws JSONException when a key is missing, so every entry needs value, type
		// and label even when the label ends up unused.
		String Value_phonenum = jsonphone.getString("value");		
		String Type_phonenum = jsonphone.getString("type");
		String Label_phonenum = jsonphone.getString("label");
		// Stays 0 when isValidParam rejects the type code, and 0 is still written as TYPE.
		int nType = 0;		
		
		// Map the incoming type code to the Android phone type
		if(Contact.isValidParam(Type_phonenum))
		{	
		    // For example, "6" gives TYPE_MOBILE with an empty label, "0" gives TYPE_CUSTOM and
		    // keeps the entry's label, and any other accepted code such as "7" falls through to
		    // TYPE_OTHER.
		    if("4".equals(Type_phonenum))
		    	nType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		    else if("6".equals(Type_phonenum))
		    	nType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		    else if("10".equals(Type_phonenum))
		    	nType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		    else if("3".equals(Type_phonenum))
		    	nType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		    else if("2".equals(Type_phonenum))
		    	nType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
		    else if("9".equals(Type_phonenum))
		    	nType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
		    else if("1".equals(Type_phonenum))
		    	nType = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
		    else if("0".equals(Type_phonenum))
		    {
		    	nType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		    	// The label is kept only for the custom type; every other case writes LABEL as "".
		    	strLabel = Label_phonenum;		    	
		    }
		    else 
		    	nType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
		    
		}
		
		ArrayList<ContentProviderOperation> operationsUpdate = new ArrayList<ContentProviderOperation>();
		
		String phoneWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
        ContactsContract.Data.MIMETYPE + " =? ";

		String[] phoneParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };

		// The update runs even when the value is empty, and NUMBER, TYPE and LABEL are replaced
		// together.
		operationsUpdate.add(ContentProviderOperation.newUpdate(
				ContactsContract.Data.CONTENT_URI)
				.withSelection(phoneWhere, phoneParams)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,Value_phonenum)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,nType)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,strLabel)
				.build());
		
		mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate);
		
	}
	
	private void updateName(JSONObject jsonname) throws Exception{
		// All six keys are required; a missing one throws before anything is written.
		String Strname = jsonname.getString("displayname");
		String FamilyName = jsonname.getString("familyname");
		String GiveName = jsonname.getString("givenname");
		String Middlename = jsonname.getString("middlename");
		String prefix = jsonname.getString("prefix");
		String sufflx = jsonname.getString("suffix");

		// Returns without writing only when all six parts are empty. If any one part has text, the
		// empty parts are written as well and overwrite the stored ones.
		if (Strname.length() == 0 && FamilyName.length() == 0 && GiveName.length() == 0 && Middlename.length() == 0
				&& prefix.length() == 0 && sufflx.length() == 0)
			return;
		
		ArrayList<ContentProviderOperation> operationsUpdate1 = new ArrayList<ContentProviderOperation>();
		
		// Every section selects by RAW_CONTACT_ID: uniqueid is the raw contact id.
		String nameWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
        ContactsContract.Data.MIMETYPE + " =? ";

        String[] nameParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
        
        operationsUpdate1.add(ContentProviderOperation.newUpdate(
				ContactsContract.Data.CONTENT_URI)
				.withSelection(nameWhere, nameParams)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, Strname)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, FamilyName)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, GiveName)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, Middlename)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, sufflx)
				.build());

        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate1);
        Log.e("contact", "@@@ update!!!");
	}
	
	private void updateNickname(String GetNickName) throws Exception{
		
		// Skipped when isValidParam rejects the nickname. Only the NAME column is written, so
		// other nickname columns are left as they are.
		if(Contact.isValidParam(GetNickName))
		{
			ArrayList<ContentProviderOperation> operationsUpdate5 = new ArrayList<ContentProviderOperation>();
	        
			String nameWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
	        ContactsContract.Data.MIMETYPE + " =? ";
	
	        String[] nameParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };
			
	        operationsUpdate5.add(ContentProviderOperation.newUpdate(
					ContactsContract.Data.CONTENT_URI)
					.withSelection(nameWhere, nameParams)
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, GetNickName)
					.build());
	        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate5);
		}
								
	}
	
	private void updateIms(JSONObject jsonims) throws Exception{
		// All five keys are required, even though label and plabel are used only for custom codes.
		String First = jsonims.getString("value");
		String Myself = jsonims.getString("type");
		String Mlabel = jsonims.getString("label");
		String proto = jsonims.getString("ptype");
		String Plabel = jsonims.getString("plabel");
		
		String strLabel = "";
		int nType = 0;
		int nPrototype = 0;
				
		// Only type "0" has an effect: it leaves nType at 0 and takes the entry's label. Any other
		// type changes nothing.
		if(Contact.isValidParam(Myself))
		{		
		    if("0".equals(Myself))
		    {
		    	nType = 0;
		    	strLabel = Mlabel;
		    }
		}
		
		// strLabel is shared with the type branch, so ptype "0" replaces any type label with
		// plabel. For example, type "0" with ptype "2" writes label to CUSTOM_PROTOCOL next to
		// PROTOCOL_MSN, while type "0" with ptype "0" writes plabel. An unmatched or rejected
		// ptype leaves nPrototype at 0.
		if(Contact.isValidParam(proto))
		{
			if("1".equals(proto))
				nPrototype = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
			else if("0".equals(proto))
			{
				nPrototype = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
				strLabel = Plabel;
			}
			else if("6".equals(proto))
				nPrototype = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
			else if("7".equals(proto))
				nPrototype = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
			else if("8".equals(proto))
				nPrototype = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
			else if("2".equals(proto))
				nPrototype = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
			else if("5".equals(proto))
				nPrototype = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
			else if("4".equals(proto))
				nPrototype = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
			else if("3".equals(proto))
				nPrototype = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
		}
				
		ArrayList<ContentProviderOperation> operationsUpdate8 = new ArrayList<ContentProviderOperation>();
		String imsWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
        ContactsContract.Data.MIMETYPE + " =? ";
		
		String[] imsParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };							
		
		// TYPE is always 0 here, since nType is never set to anything else. DATA receives the
		// value string.
		operationsUpdate8.add(ContentProviderOperation.newUpdate(
				ContactsContract.Data.CONTENT_URI)
				.withSelection(imsWhere, imsParams)
				.withValue(ContactsContract.CommonDataKinds.Im.DATA, First)
				.withValue(ContactsContract.CommonDataKinds.Im.TYPE, nType)
				.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, strLabel)
				.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, nPrototype)
				.build());
		
		mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate8);		
	}	
	
	private void updateOrganizations(JSONObject jsonorg) throws Exception{	
		String title = jsonorg.getString("title");
		String compangy = jsonorg.getString("company");
		String department = jsonorg.getString("department");
		String type = jsonorg.getString("type");
		String mlabel = jsonorg.getString("label");
		String strLabel = "";
		int nType = 0;
		
		// "10" gives TYPE_WORK, "0" gives TYPE_CUSTOM with the label, and any other accepted code
		// gives TYPE_OTHER. A rejected code leaves nType at 0 and puts nothing into mValues.
		if(Contact.isValidParam(type))
		{
			if("10".equals(type))
			{
				nType = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
			}
			else if("0".equals(type))
			{
				nType = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
				strLabel = mlabel;
			}
			else
				nType = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
			
			// This value also lands in the shared mValues, which updateCategories removes before
			// it updates the Groups table.
			mValues.put(ContactsContract.CommonDataKinds.Organization.TYPE, nType);
		}
		
		ArrayList<ContentProviderOperation> operationsUpdate7 = new ArrayList<ContentProviderOperation>();
		
		String orgWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
        ContactsContract.Data.MIMETYPE + " =? ";
		
		String[] orgParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
		
		// Written even when company, department and title are all empty, which replaces the stored
		// values with empty strings.
		operationsUpdate7.add(ContentProviderOperation.newUpdate(
				ContactsContract.Data.CONTENT_URI)
				.withSelection(orgWhere, orgParams)
				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, compangy)
				.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department)
				.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, nType)
				.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, strLabel)
				.build());
		
		mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate7);
	}
	
	private void updateNote(String Getjsonfield) throws Exception{
		// A rejected note leaves the stored note rows unchanged; otherwise only their NOTE column
		// is replaced.
		if(Contact.isValidParam(Getjsonfield))
		{
			
			ArrayList<ContentProviderOperation> operationsUpdate6 = new ArrayList<ContentProviderOperation>();
			
			String nameWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
	        ContactsContract.Data.MIMETYPE + " =? ";
	
	        String[] nameParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
			
	        operationsUpdate6.add(ContentProviderOperation.newUpdate(
					ContactsContract.Data.CONTENT_URI)
					.withSelection(nameWhere, nameParams)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE,Getjsonfield)
					.build());
	        
	        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate6);
		}
		
	}
	
	private void updateWeb(JSONObject jsonurls) throws Exception{
		int nType = 0;
		String Message = jsonurls.getString("value");
		String Mtype = jsonurls.getString("type");
		
		// Every accepted type code maps to TYPE_HOMEPAGE without its value being examined, and a
		// rejected code leaves 0.
		if(Contact.isValidParam(Mtype))
		{
			nType = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
		}
		
		// Nothing is written when the URL is rejected, whereas phone and address rows are written
		// whatever their value.
		if(Contact.isValidParam(Message))
		{
			ArrayList<ContentProviderOperation> operationsUpdate2 = new ArrayList<ContentProviderOperation>();
	        
			String nameWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
	        ContactsContract.Data.MIMETYPE + " =? ";
	
	        String[] nameParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };
			
	        operationsUpdate2.add(ContentProviderOperation.newUpdate(
					ContactsContract.Data.CONTENT_URI)
					.withSelection(nameWhere, nameParams)
					.withValue(ContactsContract.CommonDataKinds.Website.DATA, Message)
					.withValue(ContactsContract.CommonDataKinds.Website.TYPE, nType)
					.build());
		
	        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate2);
		}
	}
	
	private void updateEmail(JSONObject jsonremails) throws Exception{
		int nType = 0;
		String StrValue = jsonremails.getString("value");
		String StrType = jsonremails.getString("type");
		String Mlabel = jsonremails.getString("label");
		String strLabel = "";
		
		// "10" gives TYPE_WORK, "0" gives TYPE_CUSTOM with the label, "4" gives TYPE_HOME, "6"
		// gives TYPE_MOBILE, and any other accepted code gives TYPE_OTHER. For example, "4" writes
		// TYPE_HOME with LABEL "".
		if(Contact.isValidParam(StrType))
		{	
			if("10".equals(StrType))
			{
				nType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			}
			else if("0".equals(StrType))
			{
				nType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
				strLabel = Mlabel;
			}
			else if("4".equals(StrType))
			{
				nType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			}
			else if("6".equals(StrType))
			{
				nType = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
			}
			else
				nType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
		}
		
		// A rejected address skips the write completely, so the type and label computed above are
		// discarded.
		if(Contact.isValidParam(StrValue))
		{
			ArrayList<ContentProviderOperation> operationsUpdate3 = new ArrayList<ContentProviderOperation>();
			
			String emailWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
	        ContactsContract.Data.MIMETYPE + " =? ";
	
	        String[] emailParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
			
			operationsUpdate3.add(ContentProviderOperation.newUpdate(
					ContactsContract.Data.CONTENT_URI)
					.withSelection(emailWhere, emailParams)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, StrValue)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, nType)
					.withValue(ContactsContract.CommonDataKinds.Email.LABEL, strLabel)
					.build());
			
			mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate3);
		}
		
	}	
	
	private void updateAddress(JSONObject jsonaddresses) throws Exception{
		// All seven keys are required; a missing one throws before the provider is touched.
		String Country = jsonaddresses.getString("country");
		String Postcode = jsonaddresses.getString("postcode");
		String City = jsonaddresses.getString("city");
		String Region = jsonaddresses.getString("region");
		String Street = jsonaddresses.getString("street");
		String Mtype = jsonaddresses.getString("type");
		String addresslabel = jsonaddresses.getString("label");
		
		String strLabel = "";
		int nType = 0;
		
		// "10" gives TYPE_WORK, "0" gives TYPE_CUSTOM with the label, "4" gives TYPE_HOME, and any
		// other accepted code gives TYPE_OTHER. A rejected code leaves 0.
		if(Contact.isValidParam(Mtype))
		{
			if("10".equals(Mtype))
			{
				nType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
			}
			else if("0".equals(Mtype))
			{
				nType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
				strLabel = addresslabel;
			}
			else if("4".equals(Mtype))
			{
				nType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
			}
			else
				nType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
		}
		
		
		ArrayList<ContentProviderOperation> operationsUpdate4 = new ArrayList<ContentProviderOperation>();
		String addressWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
        ContactsContract.Data.MIMETYPE + " =? ";
		
		String[] addressParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
		
		// Street fills both FORMATTED_ADDRESS and STREET, so the formatted address holds the
		// street text alone, without city, region, postcode or country.
		operationsUpdate4.add(ContentProviderOperation.newUpdate(
				ContactsContract.Data.CONTENT_URI)
				.withSelection(addressWhere, addressParams)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, Street)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, Street)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, Region)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, City)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, Postcode)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, Country)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, nType)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, strLabel)
				.build());
		
		mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate4);
	}
	
	private void updateBirthday(String Birthday) throws Exception
	{
		// The birthday text is stored in START_DATE exactly as received, with no date parsing or
		// reformatting.
		if(Contact.isValidParam(Birthday))
		{
			ArrayList<ContentProviderOperation> operationsUpdate00 = new ArrayList<ContentProviderOperation>();
			
			// TYPE is compared with the text form of TYPE_BIRTHDAY, because selection arguments
			// are bound as strings.
			String idupWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " =? AND " +
			ContactsContract.Data.MIMETYPE + " =? ";
	
			String[] idupParams = new String[] {m_strContactId, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };
			
			// This writes only to the birthday Event rows of the contact, because the selection
			// filters on both MIMETYPE and TYPE.
			operationsUpdate00.add(ContentProviderOperation.newUpdate(
					ContactsContract.Data.CONTENT_URI)
					.withSelection(idupWhere, idupParams)
					.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, Birthday)
					.build());
			
			mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate00);
		}
	}
	
	private void updatePhotos(JSONObject jsonphotos) throws Exception{
		// No validity check is made here, so whatever imagedata holds is decoded and written.
		String Imagerecon = jsonphotos.getString("imagedata");
		
		byte[] bytesPhotos = null;
		
		ArrayList<ContentProviderOperation> operationsUpdate9 = new ArrayList<ContentProviderOperation>();
		
		String imsWhere = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
        ContactsContract.Data.MIMETYPE + " =? ";
		
		String[] imsParams = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };							
		
        // The string's bytes in the platform default charset go to TalrifenUtils.decodeBase64, and
        // its result becomes the PHOTO blob of the contact's existing photo rows.
        bytesPhotos = TalrifenUtils.decodeBase64(Imagerecon.getBytes());
        
		operationsUpdate9.add(ContentProviderOperation.newUpdate(
				ContactsContract.Data.CONTENT_URI)
				.withSelection(imsWhere, imsParams)
				.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytesPhotos)
				.build());
		
		mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate9);

	}
	
	/**
	 * Renames the group that holds the contact to the entry's label; it does not change which
	 * groups the contact belongs to. Only JSONException is declared, but unchecked provider errors
	 * from query or update still reach the catch in setContactUpdata.
	 */
	private void updateCategories(JSONObject jsonCategories) throws JSONException{	
		Cursor contacts_Categories = null;
		Cursor contacts_Categories2 = null;
		String groupId = "";
		String title = "";
		String groupsId = "";
		String selecttemp = "";			
			
		String[] strCategories = new String[] {							
				ContactsContract.Groups._ID,  
                ContactsContract.Groups.TITLE
				
		};		
		
		String[] strCategories2 = new String[] {		
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
				ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
				ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
		};
	
		// value and type are read only so that a missing key throws; their contents are not used.
		jsonCategories.getString("value");		
		jsonCategories.getString("type");
		title = jsonCategories.getString("label");

		// Find the group the contact belongs to
		contacts_Categories = mCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, strCategories, null, null, ContactsContract.Groups._ID);

		// Walks every group in _ID order and runs one membership query per group, so the number of
		// queries equals the number of groups.
		while(contacts_Categories.moveToNext())
		{
			groupId = contacts_Categories.getString(0);
			// groupId is taken from the provider cursor and concatenated into the selection as a
			// number, while the MIME type is quoted as a string literal.
			selecttemp = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = " + groupId + " AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
			
			contacts_Categories2 = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, strCategories2, selecttemp, null, ContactsContract.CommonDataKinds.GroupMembership._ID);
			
			while(contacts_Categories2.moveToNext())
			{
				// Columns are read by position in strCategories2, where index 2 is MIMETYPE and
				// index 1 is RAW_CONTACT_ID. The raw contact id is compared with m_strContactId as
				// a string.
				if(contacts_Categories2.getString(2).equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE) && contacts_Categories2.getString(1).equals(m_strContactId))
				{
					// Each match overwrites groupsId, so when the contact is in several groups,
					// the group with the highest _ID wins. For example, membership in groups 3 and
					// 7 ends with groupsId "7".
					groupsId = contacts_Categories.getString(0);
			
				}
			}		
			// Each inner cursor is closed before the next group's query opens another.
			contacts_Categories2.close();
		}
		contacts_Categories.close();

		// Only Organization.TYPE and Groups.TITLE are ever put into mValues, so after this removal
		// the update sets just TITLE. With several category entries, each put replaces the
		// previous title, and each entry runs its own update.
		mValues.remove(ContactsContract.CommonDataKinds.Organization.TYPE);
		mValues.put(ContactsContract.Groups.TITLE, title);
		
        // If the contact is in no group, groupsId stays "" and the selection matches no group.
        mCtx.getContentResolver().update(ContactsContract.Groups.CONTENT_URI,mValues, ContactsContract.Groups._ID + " = ?", new String[] {groupsId});
			
	}	

}
