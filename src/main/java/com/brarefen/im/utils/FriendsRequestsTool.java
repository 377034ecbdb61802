/*
 * Keeps a set of id strings in memory, loaded once from a binary file when the class loads and
 * rewritten in full after every change as one UTF string holding JSON of the form {"array":[...]}.
 * An id is marked as passed by storing it with "passed" appended, so plain and passed entries
 * share the one set. computeNotify uses that marker so that the signal for an id goes out only the
 * first time.
 */
package com.brarefen.im.utils;

import com.brarefen.im.data.Signals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	Пишет будет в файл названия всех тех кому уже были отправлены запросы на авторизацию
 *  Все запросы незарегистрированным с passed.
 *  Если такого нет то считаем что запрос пока не отправлялся
 */
public class FriendsRequestsTool{
	
	private static final String DATABASE_FILE = FastResources.APP_DATA_PATH + "friends_requests" + ".bin";
	
	/**
	 * Shared state. Every public method that touches it is synchronized on the class, and save and
	 * read run only under that lock.
	 */
	private static final Set<String> mIds = new HashSet<String>();
	
	static{
		// A missing or unreadable file is ignored, so the set starts empty.
		read();
	}
	
	public static synchronized void reset(){
		mIds.clear();
		FileUtils.delete(DATABASE_FILE);
	}
	
	private static void save(){
		OutputStream os = null;
		try{
			// The whole content is built in memory before the FileOutputStream is opened. Opening
			// the stream truncates the file, so a serialization failure here leaves the old file
			// intact. writeUTF throws when the encoded JSON exceeds 65535 bytes, and that throw is
			// swallowed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			JSONObject root = new JSONObject();
			JSONArray array = new JSONArray();
			for (String id:mIds){
				array.put(id);
			}
			root.put("array", array);
			dos.writeUTF(root.toString());
			
			os = new FileOutputStream(DATABASE_FILE);
			os.write(baos.toByteArray());
		}catch(Throwable t){
			//ignore
		}
		if(os != null){
			try{
				os.close();
			}catch(Throwable e){
				//ignore
			}
		}
	}

	private static synchronized void read(){
		DataInputStream in = null;
		try{
			in = new DataInputStream(new FileInputStream(DATABASE_FILE));
			String src = in.readUTF();
			JSONObject root = new JSONObject(src);
			JSONArray array = root.getJSONArray("array");
			// The set is cleared only after the file has been parsed, so bad content keeps the
			// current entries.
			mIds.clear();
			int length = array.length();
			for (int i = 0; i < length; i++){
				mIds.add(array.getString(i));
			}
		}catch(Throwable t){
			//ignore
		}
		if(in != null){
			try{
				in.close();
			}catch(Throwable e){
				//ignore
			}
		}
	}

	public static synchronized void put(String ... ids){
		for (String id : ids){
			mIds.add(id);
		}
		save();
	}
	
	public static synchronized void putAsPassed(String ... ids){
		for (String id : ids){
			// For example, id "42" is stored as "42passed", which is what isPassed and
			// computeNotify look up.
			mIds.add(id + "passed");
		}
		save();
	}

	public static synchronized boolean isPassed(String id){
		return mIds.contains(id + "passed");
	}

	public static synchronized void remove(String id){
		mIds.remove(id);
		save();
	}

	public static synchronized boolean contains(String id){
		return mIds.contains(id);
	}

	public static void computeNotify(String id, String compiled_name){

		boolean contains_passed_id;
		// The check and the mark happen under one lock, so only one caller per id sees it as
		// unmarked. put re-enters the same class lock.
		synchronized (FriendsRequestsTool.class){
			contains_passed_id = contains(id + "passed");
			if (!contains_passed_id){
				put(id + "passed");
			}
		}

		if (!contains_passed_id){

			if (LOG.isLogEnabled()){
				LOG.DO("FriendsRequestsTool", "Friend computing notify for " + id + " with name " + compiled_name);
			}

			// The signal is sent outside the lock, after the id has already been marked and saved.
			Signals.sendSignal(Signals.SIGNAL_PROCEED_FRIEND_REQ_WITH_NAME, id, compiled_name);
		}
	}

}
