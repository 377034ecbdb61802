package com.brarefen.im.utils.phonebook;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VersionChecker;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.NetTools.CloseableResponse;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneBookManager {
	
	public static final String DESKTOP_PB_DEVICE_ID = "b2c79ad7dcf03ba266dc0885e1266675";
	public static final Integer SYNC_RESULT_FAILED  = 0;
	public static final Integer SYNC_RESULT_SUCCESS = 1;
	public static final String READ_URL  = "/read_phonebook.php?request=pb&globalId=";
	public static final String READ_DESKTOP_URL = "/read_phonebook.php?request=pb&globalId="+DESKTOP_PB_DEVICE_ID;
	private static final String SAVE_URL = "/save_phonebook.php?request=pb";
	public static final int MIN_PHONE_LENGTH = 7;
	
	private static String mDeviceName;
	private static String mDeviceHash;
	private static int mDeviceId = -1;
	
	public static boolean mPhoneBookSyncFailed = true;
	
	private static final ArrayList<PhoneBookContact> mActualPhoneBook = new ArrayList<PhoneBookContact>();
	private static final ArrayList<PhoneBookContact> mDeviceActualPhoneBook =  new ArrayList<PhoneBookContact>();
	private static final Map<String, PhoneBookContact> mDesktopActualPhoneBook = new HashMap<String, PhoneBookContact>();
	
	public static final void init() {
		mDeviceName = FastResources.getDeviceName();
		mDeviceHash = FastResources.getDeviceUID();
	}
	
	public static final void clear() {
		synchronized(mActualPhoneBook){
			mActualPhoneBook.clear();
		}
		mPhoneBookSyncFailed = true;
	}

	public static boolean hasContacts(){
		synchronized(mDeviceActualPhoneBook){
			return mDeviceActualPhoneBook.size() > 0;
		}
	}
	
	public static String getNameByPhoneIncludeDesktop(String phone_number){
		String result = null;
		PhoneBookContact contact = getContactByPhoneIncludeDesktop(phone_number);
		if(contact==null || StringUtils.isEmpty(contact.first_name)){
			result = null;
		}else{
			String fn = contact.first_name;
			String ln = contact.last_name;
			fn = (fn==null) ? "" : fn;
			ln = (ln==null) ? "" : ln;
			if(!StringUtils.isPossiblePhone( fn+ln )){
				result = contact.first_name;
			}
		}
		return result;
	}
	
	public static String[] getFullNameByPhoneIncludeDesktop(String phone_number){
		String[] result = null;
		PhoneBookContact contact = getContactByPhoneIncludeDesktop(phone_number);
		if(contact==null || StringUtils.isEmpty(contact.first_name)){
			result = null;
		}else{
			String fn = contact.first_name;
			String ln = contact.last_name;
			fn = (fn==null) ? "" : fn;
			ln = (ln==null) ? "" : ln;
			if(!StringUtils.isEmpty(fn+ln)){
				if(!StringUtils.isPossiblePhone(fn+ln)){
					result = new String[]{contact.first_name,contact.last_name};
				}
			}
		}
		return result;
	}
	
	public static PhoneBookContact getContactByPhoneIncludeDesktop(String phone_number){
		PhoneBookContact result;
		if(StringUtils.isEmpty(phone_number)){
			result = null;
		}else{
			result = PhoneBookCache.getContactByPhone(phone_number);
			if(result==null){
				synchronized(mDesktopActualPhoneBook){
					PhoneBookContact contact = mDesktopActualPhoneBook.get(phone_number);
					result = contact==null ? null : contact;
				}
			}
		}
		return result;
	}
	
	
	
	public static PhoneBookContact getContactWithJid(String jid){
		PhoneBookContact result = null;
		if(StringUtils.isEmpty(jid)==false){
			synchronized(mDeviceActualPhoneBook){
				ArrayList<PhoneBookContact> clone = mDeviceActualPhoneBook;
				for(int i=0;i<clone.size();i++){
					PhoneBookContact contact = clone.get(i);
					if(contact.jid.size()>0){
						if(contact.hasJid(jid)){
							result = contact;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	public static final ArrayList<PhoneBookContact> getContacts(){
		ArrayList<PhoneBookContact> clone = new ArrayList<PhoneBookContact>();
		synchronized(mDeviceActualPhoneBook){
			clone.addAll(mDeviceActualPhoneBook);
		}
		return clone;
	}
	
	public static final void insertContact(TransferredContact new_contact, PhoneBookContact exist_contact) {
		new_contact = new_contact.clone();
		if (exist_contact!=null) new_contact.removeDublicates(exist_contact);
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
		        .withValue(RawContacts.ACCOUNT_TYPE, null)
		        .withValue(RawContacts.ACCOUNT_NAME, null).build());
		if (exist_contact==null) {
			if(new_contact.mobile.size() > 0) buildInsertContentProviderOperation(ops, new_contact.mobile, Phone.TYPE_MOBILE);
			if(new_contact.work.size() > 0) buildInsertContentProviderOperation(ops, new_contact.work, Phone.TYPE_WORK);
			if(new_contact.home.size() > 0) buildInsertContentProviderOperation(ops, new_contact.home, Phone.TYPE_HOME);
			if(new_contact.other.size() > 0) buildInsertContentProviderOperation(ops, new_contact.other, Phone.TYPE_OTHER);
			if(new_contact.email.size() > 0) buildInsertContentProviderOperationEmail(ops, new_contact.email);
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, (exist_contact==null? new_contact.first_name : exist_contact.first_name))
					.withValue(StructuredName.FAMILY_NAME, (exist_contact==null? new_contact.last_name : exist_contact.last_name))
					.build());
		} else {
			long lookup = PhoneBookCache.getContactRawIdByLookup(exist_contact.localId);
			if(new_contact.mobile.size() > 0) buildInsertContentProviderOperation(ops, new_contact.mobile, Phone.TYPE_MOBILE, lookup);
			if(new_contact.work.size() > 0) buildInsertContentProviderOperation(ops, new_contact.work, Phone.TYPE_WORK, lookup);
			if(new_contact.home.size() > 0) buildInsertContentProviderOperation(ops, new_contact.home, Phone.TYPE_HOME, lookup);
			if(new_contact.other.size() > 0) buildInsertContentProviderOperation(ops, new_contact.other, Phone.TYPE_OTHER, lookup);
			if(new_contact.email.size() > 0) buildInsertContentProviderOperationEmail(ops, new_contact.email, lookup);
		}
		try {
			TalkApplication.INSTANCE.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static final void buildInsertContentProviderOperation(ArrayList<ContentProviderOperation> ops, ArrayList<String> phones, int type){
		for (int i = 0; i < phones.size(); i++){
			String phone = phones.get(i);
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			        .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
			        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				    .withValue(Phone.TYPE, type)
				    .withValue(Phone.NUMBER, '+'+phone)
			        .build());
			if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Inserting phone '"+phone+"' for type "+type);
		}
	}
	
	private static final void buildInsertContentProviderOperationEmail(ArrayList<ContentProviderOperation> ops, ArrayList<String> emails){
		for (int i = 0; i < emails.size(); i++) {
			String email = emails.get(i);
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			        .withValueBackReference(Email.RAW_CONTACT_ID, 0)
			        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				    .withValue(Email.DATA, email)
			        .build());
			if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Inserting email '"+email+"'");
		}
	}

	private static final void buildInsertContentProviderOperation(ArrayList<ContentProviderOperation> ops, ArrayList<String> phones, int type, long id_contact){
		for (int i = 0; i < phones.size(); i++){
			String phone = phones.get(i);
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			        .withValue(Phone.RAW_CONTACT_ID, id_contact)
			        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				    .withValue(Phone.TYPE, type)
				    .withValue(Phone.NUMBER, '+'+phone)
			        .build());
			if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Inserting phone '"+phone+"' for type "+type);
		}
	}
	
	private static final void buildInsertContentProviderOperationEmail(ArrayList<ContentProviderOperation> ops, ArrayList<String> emails, long id_contact){
		for (int i = 0; i < emails.size(); i++) {
			String email = emails.get(i);
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			        .withValue(Email.RAW_CONTACT_ID, id_contact)
			        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				    .withValue(Email.DATA, email)
			        .build());
			if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Inserting email '"+email+"'");
		}
	}
	
	private static final synchronized void downloadDesktopPhoneBook() throws Throwable{
		CloseableResponse close_me = null;
		Throwable result_error = null;
		try{
			close_me = NetTools.buildSecuredGETConnection( "https://"+Addresses.getApiDevHost()+READ_DESKTOP_URL, true );
			if(close_me != null){
					String content = NetTools.readContentPossibleGZip(close_me.mResponse);
					if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Desktop content from server: "+content);
					JSONObject   main  = new JSONObject(content);
					JSONArray    array;
					JSONObject   obj;
					array = main.getJSONArray("data");
					Map<String, PhoneBookContact> pb = mDesktopActualPhoneBook;
					pb.clear();
					ArrayList<String> phones = new ArrayList<String>();
					if (array != null) {
						int len = array.length();
						for (int i = 0; i < len; i++) {
							obj = array.getJSONObject(i);
							JSONArray jids = obj.optJSONArray("jid");
							if(jids!=null && jids.length()>0) {
								LOG.DO("PhoneBookManager", "Desktop: Jids found for '"+obj.optString("firstName")+"' ("+jids.toString()+")");
							}
							if("true".equals(obj.optString("IsSms"))) continue;
							PhoneBookContact pbc = new PhoneBookContact(obj, mDeviceId);
							pbc.getAllPhones(phones);
							for(String phone : phones){
								pb.put(phone,pbc);
							}
						}
					}
			}
		}catch(Throwable t){
			result_error = t;
		}finally{
			if (close_me != null)
				close_me.close();
			if(result_error!=null) throw result_error;
		}
	}
	
	public static synchronized void performSync( final boolean save_to_server ) {
		if (!VersionChecker.isAppVersionLocked() && ProfileDataManager.isProfileDataPresent()) {
			MT.post( "phonebook_workline", new MTTask() {
				@Override
				public void execute() {
					performSyncImpl( save_to_server );
				}
			});
		}
	}

	private static void performSyncImpl(boolean save_to_server) {
		List<PhoneBookContact> local_phonebook = PhoneBookCache.getAll();
		mPhoneBookSyncFailed = false;
		synchronized(mActualPhoneBook){
			CloseableResponse close_me = null;
			try {
				if(!ProfileDataManager.isProfileDataPresent()) {
					return;
				}
				if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Login: "+ProfileDataManager.getJID());
				ArrayList<PhoneBookContact> remote_phonebook = null;

				downloadDesktopPhoneBook();
				
				remote_phonebook = new ArrayList<PhoneBookContact>();
				if(mActualPhoneBook.size()==0){
					if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Connecting to server");
					try{
						close_me = NetTools.buildSecuredGETConnection( "https://"+Addresses.getApiDevHost()+READ_URL+mDeviceHash, true );
						if(close_me != null && close_me.mResponse.getStatusLine().getStatusCode() == 200){
							if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Reading content");
							String content = NetTools.readContentPossibleGZip(close_me.mResponse);
							if (close_me != null) {
								close_me.close();
								close_me = null;
							}
							if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Content from server: "+content);
							JSONObject   main  = new JSONObject(content);
							JSONArray    array = main.getJSONArray("devices");
							if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", array.toString());
							JSONObject   obj;
							for (int i = 0; i < array.length(); i++) {
								obj			 = array.getJSONObject(i);
								if(StringUtils.lightCompare(obj.optString("globalId"), mDeviceHash)){
									mDeviceId = obj.optInt("deviceId");
									break;
								}
							}
							DevicesManager.parseDevicesList(array);
							array = main.getJSONArray("data");
							if (array != null) {
								int len = array.length();
								for (int i = 0; i < len; i++) {
									obj = array.getJSONObject(i);
									JSONArray jids = obj.optJSONArray("jid");
									if(jids!=null && jids.length()>0) {
										LOG.DO("PhoneBookManager", "Jids found for '"+obj.optString("firstName")+"' ("+jids.toString()+")");
									}
									if(obj.optInt("deviceId",-1)!=mDeviceId) continue;
									if("true".equals(obj.optString("IsSms"))) continue;
									remote_phonebook.add(new PhoneBookContact(obj, mDeviceId));
								}
							}
						}else{
							mPhoneBookSyncFailed = true;
							Signals.sendSignal(Signals.SIGNAL_PHONEBOOK_SYNC_RESULT,SYNC_RESULT_FAILED);
							return;
						}
					}finally{
						if (close_me != null) {
							close_me.close();
						}
					}
				}else{
					if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Actual phonebook found. Skipping read from server process");
					remote_phonebook.addAll(mActualPhoneBook);
				}
				PhoneBookCached.saveFrom(remote_phonebook);
				PhoneBookCache.actualizeLinks();
				if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Remote/actual phonebook entries count: "+remote_phonebook.size());
				if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Local phonebook entries count: "+local_phonebook.size());
				//merge unchanged contact from local phonebook and remove deleted
				ArrayList<PhoneBookContact> sync_result = syncPhonebooks(local_phonebook, remote_phonebook);
				if (sync_result.size() == 0) LOG.DO("PhoneBookManager", "Changelog is empty");
				if (!(sync_result.size() <= 0 && DevicesManager.getDevice(FastResources.getDeviceUID()) != null)) { //Post result only when something changed or when devices does not contain current phone (that imply sync with server)
					if (save_to_server) {
						String result = buildResultJSON(sync_result);
						if(LOG.isLogEnabled()) LOG.DO("PhoneBookCache", result);
						try{
							close_me = NetTools.buildSecuredPOSTConnection("https://"+Addresses.getApiDevHost()+SAVE_URL, result, true);
							if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Writing result:\n"+result);
							String response = NetTools.readContentPossibleGZip(close_me.mResponse);
							if (close_me == null) {
								if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Response is null");
								throw new IOException("Invalid response object (null)");
							}else if (close_me.mResponse.getStatusLine().getStatusCode() != 200) {
								if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Response code is "+close_me.mResponse.getStatusLine().getStatusCode()+"   message: "+response);
								throw new IOException("Invalid response code");
							}
							if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Reading response ... (sync count: "+sync_result.size()+")");
							if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", response);
							parseServerSyncResult(response, sync_result);
						}finally {
							if (close_me != null)
								close_me.close();
						}
						if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Sync process done. Requesting devices.");
						DevicesManager.requestDevices();
					}
				}
				mActualPhoneBook.clear();
				mActualPhoneBook.addAll(remote_phonebook);
				if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Actual count: "+mActualPhoneBook.size());
				synchronized(mDeviceActualPhoneBook){
					mDeviceActualPhoneBook.clear();
					mDeviceActualPhoneBook.addAll(mActualPhoneBook);
				}
				if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Actual UI count: "+mDeviceActualPhoneBook.size());
				Signals.sendSignal(Signals.SIGNAL_PHONEBOOK_SYNC_RESULT, SYNC_RESULT_SUCCESS);
			}catch(Throwable t){
				if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Sync error", t);
				t.printStackTrace();
				synchronized(mDeviceActualPhoneBook){
					mDeviceActualPhoneBook.clear();
				}
				mPhoneBookSyncFailed = true;
				Signals.sendSignal(Signals.SIGNAL_PHONEBOOK_SYNC_RESULT, SYNC_RESULT_FAILED);
			}
		}
	}
	
	private static final void parseServerSyncResult(String json, ArrayList<PhoneBookContact> sync_result) throws Throwable{
		JSONObject   main  = new JSONObject(json);
		JSONArray    array = main.getJSONArray("data");
		JSONObject   obj;
		PhoneBookContact contact;
		int id;
		boolean error = false;
		String what_wrong = "";
		int len = array.length();
		for (int i = 0; i < len; i++) {
			obj = array.getJSONObject(i);
			contact = sync_result.get(i);
			id = obj.optInt("id",-1);
			if(contact.mAsModification) if(contact.id!=id){
				if(StringUtils.isEmpty(what_wrong)) what_wrong = "in modification";
				error = true;
			}
			if(!contact.mAsModification){
				if(contact.mForRemove && id>=0){
					if(StringUtils.isEmpty(what_wrong)) what_wrong = "in ForRemove #1";
					error = true;
				}
				if(!contact.mForRemove && id<=0){
					if(StringUtils.isEmpty(what_wrong)) what_wrong = "in ForRemove #2";
					error = true;
				}
			}
			if(!contact.mForRemove){
				contact.deviceId = mDeviceId;
				contact.id = id;
				contact.fillJIDs(obj);
			}
		}
		if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Answer parse result: "+(error? "something wrong ("+what_wrong+")": "success"));
	}
	
	private static final ArrayList<PhoneBookContact> syncPhonebooks(List<PhoneBookContact> mActualPhoneBook, List<PhoneBookContact> serverResponseData) throws Throwable{
		if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "Sync start");
		long start = System.currentTimeMillis();
		//merge unchanged contact from local phonebook and remove deleted
		ArrayList<PhoneBookContact> sync_result = new ArrayList<PhoneBookContact>();
		int merged  = 0;
		int added   = 0;
		int removed = 0;
		int notChanged = 0;
		PhoneBookContact pbc_from_total, pbc_from_sublist;
		ArrayList<PhoneBookContact> tmp_for_remove = new ArrayList<PhoneBookContact>(); 
		tmp_for_remove.addAll(serverResponseData);
		int sublist_size = mActualPhoneBook.size();
		int total_size = serverResponseData.size();
		//clear sync result flag from total list (using in merging)
		for(int i=0;i<total_size;i++){
			pbc_from_total = serverResponseData.get(i);
			pbc_from_total.mForRemove    = false;
			pbc_from_total.mIsUsedInSync = false;
			pbc_from_total.mAsModification = false;
		}
		for(int i=0;i<sublist_size;i++){
			pbc_from_sublist = mActualPhoneBook.get(i);
			pbc_from_sublist.deviceId = mDeviceId;
			pbc_from_sublist.mIsUsedInSync = true;
			total_size = serverResponseData.size();
			boolean merged_ok = false;
			for(int j=0;j<total_size;j++){
				pbc_from_total = serverResponseData.get(j);
				if(pbc_from_total.mIsUsedInSync) continue;
				if(!pbc_from_sublist.localId.equals(pbc_from_total.localId)) continue;
				tmp_for_remove.remove(pbc_from_total);
				boolean changed = pbc_from_total.mergeFrom(pbc_from_sublist);
				pbc_from_total.mIsUsedInSync = true;
				if(changed){
					sync_result.add(pbc_from_total);
					merged++;
				}else{
					notChanged++;
				}
				merged_ok = true;
				break;
			}
			//now this contact must be added to global list
			if(!merged_ok){
				serverResponseData.add(pbc_from_sublist);
				sync_result.add(pbc_from_sublist);
				added++;
			}
		}
		sublist_size = tmp_for_remove.size();
		//remote contacts without a local match: mark for removal, drop from total list and report in sync results
		for(int i=0;i<sublist_size;i++){
			pbc_from_total = tmp_for_remove.get(i);
			pbc_from_total.mForRemove = true;
			serverResponseData.remove(pbc_from_total);
			sync_result.add(pbc_from_total);
			removed++;
		}
		long end   = System.currentTimeMillis();
		long time  = end-start;
		if(LOG.isLogEnabled()) LOG.DO("PhondBookManager", "Sync completed in "+time+" millis (merged: "+merged+"   added: "+added+"   removed: "+removed+"   not changed: "+notChanged+")");
		return sync_result;
	}
	
	private static final String buildResultJSON(ArrayList<PhoneBookContact> sync_result) throws Throwable{
		StringBuilder buf = new StringBuilder("{");
		buf.append("\"device\":{"); {
			buf.append("\"name\":\"").append(StringUtils.escapeForJSON(mDeviceName)).append("\",");
			buf.append("\"globalId\":\"").append(StringUtils.escapeForJSON(mDeviceHash)).append("\"");
		}; buf.append("},");
		buf.append("\"data\":[");
		int len = sync_result.size();
		for (int i = 0; i < len; i++) {
			PhoneBookContact pbc = sync_result.get(i);
			pbc.asJSON(buf);
			if(i!=len-1) buf.append(",");
		}
		buf.append("]");
		buf.append("}");
		return buf.toString();
	}
	
	private static void traceHeaders(HttpRequest request) {
		Header[] headers = request.getAllHeaders();
		if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "========== Headers trace ==========");
		for(Header header : headers) {
			if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "=> "+header.getName()+": "+header.getValue());
		}
		if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "===================================");
	}
	
	private static void traceHeaders(HttpResponse response) {
		Header[] headers = response.getAllHeaders();
		if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "========== Headers trace ==========");
		for(Header header : headers) {
			if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "=> "+header.getName()+": "+header.getValue());
		}
		if(LOG.isLogEnabled()) LOG.DO("PhoneBookManager", "===================================");
	}
}
