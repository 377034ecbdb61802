/*
 * Buffers invite contacts as name and data rows typed as phone or email in a SQLite database that
 * is opened and prepared when the class loads. putData inserts a batch in one transaction, and the
 * unique data column rejects repeated entries row by row. tryToSend checks for email rows and then
 * posts work to the "misc_workline" thread. That work turns them into JSON with asJSON and POSTs
 * it, and after a 200 response removeSent deletes the rows that were sent. Phone rows are stored,
 * but only type 1 rows are read, sent and removed here. All use of mDB is guarded by
 * mDatabaseSync.
 */
package com.brarefen.im.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.PachedApache;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class InviteBuffer {
	
	private static final String TAG = "InviteBuffer";
	
	public static final int TYPE_PHONE = 0;
	public static final int TYPE_EMAIL = 1;
	
	private static final String TABLE_NAME 		 = "tbl_invites";
	private static final String COLUMN_ID   	 = "_id";
	private static final String COLUMN_NAME 	 = "name";
	private static final String COLUMN_DATA      = "data";
	private static final String COLUMN_TYPE 	 = "type";

	/**
	 * Set before the network work is posted and reset when it ends, so overlapping calls return
	 * early. It is read and written outside mDatabaseSync.
	 */
	private static boolean mSendingInProcess = false;
	
	private static final String DATABASE_PATH = FastResources.APP_DATA_PATH + "invite_buf" + ".db";
	
	public static class Info implements Parcelable{
		
		public String mName, mData;
		
		public Info(String name, String data){
			mName = name;
			mData = data;
		}
		
		/**
		 * Reads the fields in the same order writeToParcel writes them: name, then data.
		 */
		public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>(){

			@Override
			public Info createFromParcel(Parcel source){
				Info info = new Info(null, null);
				info.mName = source.readString();
				info.mData = source.readString();
				return info;
			}

			@Override
			public Info[] newArray(int size){
				return new Info[size];
			}
			
		};

		@Override
		public int describeContents(){
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags){
			dest.writeString(mName);
			dest.writeString(mData);
		}
		
	}

	private static final Object mDatabaseSync = new Object();

	private static SQLiteDatabase mDB;

	static{
		synchronized(mDatabaseSync){
			// Creates the file on first use, so the table check below decides whether to create
			// the schema.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			db.setPageSize(512);
			db.execSQL("pragma auto_vacuum = 0");
			db.setLockingEnabled(false);
			Cursor table_check = db.rawQuery(
					"select tbl_name from sqlite_master where tbl_name='" + TABLE_NAME + "'", null
			);
			if(table_check == null || table_check.getCount() == 0){
				StringBuilder create_table_query = new StringBuilder("create table if not exists ");
				create_table_query.append(TABLE_NAME).append(" (");
				create_table_query.append(COLUMN_ID).append(" integer primary key autoincrement, ");
				create_table_query.append(COLUMN_NAME).append(" text, ");
				// The unique constraint makes a second insert with the same data fail, which
				// putData logs as a duplicate.
				create_table_query.append(COLUMN_DATA).append(" text unique, ");
				create_table_query.append(COLUMN_TYPE).append(" integer)");
				db.execSQL(create_table_query.toString());
				if(LOG.isLogEnabled()){
					LOG.DO(TAG, "Creating table with indices");
				}
			}else{
				if(LOG.isLogEnabled()){
					LOG.DO(TAG, "Table already present");
				}
			}
			if(table_check != null){
				table_check.close();
			}
			// Published only once setup is done, so every other method sees a ready database.
			mDB = db;
		}
	}

	
	public static void clean(){
		synchronized(mDatabaseSync){
			mDB.delete(TABLE_NAME, null, null);
		}
	}
	
	public static void putData(List<Info> data, int type){
		synchronized(mDatabaseSync){
			SQLiteDatabase db = mDB;
			ContentValues db_inserter = new ContentValues();
			try{
				db.beginTransaction();
				for (Info info : data){
					db_inserter.clear();
					db_inserter.put(COLUMN_NAME, info.mName);
					db_inserter.put(COLUMN_DATA, info.mData);
					db_inserter.put(COLUMN_TYPE, type);
					try{
						// SQLiteDatabase.insert returns -1 instead of throwing on a constraint
						// conflict, so duplicates are only logged.
						long inserted = db.insert(TABLE_NAME, null, db_inserter);
						if(inserted < 0){
							if(LOG.isLogEnabled()){
								LOG.DO(TAG, "Dublicate found in database");
							}
						}
					}catch(Throwable t){
						LOG.DO(TAG, "Error occurred when inserting in database", t);
					}
				}
				// Each row has its own catch, so the transaction commits every row that did insert
				// even when some failed.
				db.setTransactionSuccessful();
			}catch(Throwable t){
				if(LOG.isLogEnabled()){
					LOG.DO(TAG, "Error while inserting invites", t);
				}
			}finally{
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Returns null when no email rows exist. Otherwise it returns
	 * {"mail":[{"name":...,"email":...},...]}, with columns read by position in the select * order
	 * _id, name, data, type.
	 */
	public static JSONObject asJSON() throws Throwable{
		synchronized(mDatabaseSync){
			JSONObject root = new JSONObject();
			Cursor cursor = mDB.rawQuery("select * from tbl_invites where type=1", null);
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				JSONArray emails_ = new JSONArray();
				for(int i=0;i<cursor.getCount();i++){
					JSONObject item = new JSONObject();
					item.put("name", cursor.getString(1));
					// org.json drops a key whose value is null, so a row with null data produces
					// an item without "email".
					item.put("email", cursor.getString(2));
					emails_.put(item);
					cursor.moveToNext();
					root.put("mail", emails_);
				}
				
				cursor.close();
			}else{
				cursor.close();
				root = null;
			}
			return root;
		}
	}
	
	private static void removeSent(JSONObject json) throws Throwable{
		JSONArray emails = json.getJSONArray("mail");
		synchronized(mDatabaseSync){
			for(int i=0;i<emails.length();i++){
				JSONObject item = emails.getJSONObject(i);
				if(item.has("email")){
					// Deletes only email rows whose data matches a sent item.
					mDB.delete(TABLE_NAME, COLUMN_TYPE + "=" + TYPE_EMAIL + " and " + COLUMN_DATA + "=?", new String[]{item.getString("email")});
				}else{
					// Matches items whose "email" key was dropped because their data was null.
					mDB.delete(TABLE_NAME, COLUMN_TYPE + "=" + TYPE_EMAIL + " and " + COLUMN_DATA + " is null", null);
				}
			}
		}
	}
	
	public static void tryToSend(){
		// The flag is set before the lock is taken, which keeps a second caller from passing this
		// test during the row check.
		if(!mSendingInProcess && Network.isNetworkAvailable()){
			mSendingInProcess = true;
			synchronized(mDatabaseSync){
				Cursor cursor = mDB.rawQuery("select * from tbl_invites where type=1", null);
				// With no email rows nothing is posted, so the flag must be reset here.
				if(cursor.getCount() == 0){
					mSendingInProcess = false;
					cursor.close();
					return;
				}
				cursor.close();
			}
			MT.post("misc_workline", new MTTask(){
				@Override
				public void execute(){
					if(LOG.isLogEnabled()){
						LOG.DO(TAG, "Trying to send invites");
					}
					HttpClient client = PachedApache.getNewHttpClient();
					HttpResponse response = null;
					try {
						JSONObject json = InviteBuffer.asJSON();
						if(json == null){
							// Returning here still runs the finally block, which resets the flag.
							return;
						}
						HttpPost POST = NetTools.buildSecuredPOSTRequest("https://" + Addresses.getApiDevHost() + "/invite.php");
						POST.setEntity(new StringEntity(json.toString()));
						HttpParams params = POST.getParams();
						// Both the connect and the read timeouts are 10 seconds.
						HttpConnectionParams.setConnectionTimeout(params, 10000);
						HttpConnectionParams.setSoTimeout(params, 10000);
						response = client.execute(POST);
						int response_code = response.getStatusLine().getStatusCode();
						if(response_code != 200){
							if(LOG.isLogEnabled()){
								LOG.DO(TAG, "Wrong response code received while sending invites: " + response_code + " " + NetTools.readContentPossibleGZip(response));
							}
							return;
						}
						// Runs only after a 200 response, so failed sends keep the rows for the
						// next call. It removes only the email rows that were sent.
						removeSent(json);
						if(LOG.isLogEnabled()){
							LOG.DO(TAG, "Success sending of invites");
						}
					}catch (Throwable t){
						if(LOG.isLogEnabled()){
							LOG.DO(TAG, "Error while sending invites", t);
						}
					}finally{
						NetTools.consumeAndClose(response);
						NetTools.closeClient(client);
						// Runs on every exit from the task, so the next tryToSend can start a new
						// attempt.
						mSendingInProcess = false;
					}
				}
			});
		}
	}
}
