/*
 * Keeps the signed-in user's phone, password, name, surname and avatar in static fields, and
 * persists them to a single file. The static initializer loads the file when the class is first
 * used, and every setter rewrites the file. The file holds the text fields as a writeUTF JSON
 * string, then a one-byte avatar flag, then the avatar as PNG bytes when the flag is 1. Public
 * accessors are synchronized on the class, so callers see the fields and the file change together.
 * A separate login and password pair can be stashed in settings and read back in the same salted
 * form that getSaltPassword produces.
 */
package com.brarefen.im.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import biz.source_code.base64Coder.Base64Coder;

import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.MD5;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ThreadUtils;
import com.brarefen.im.utils.cellular.MobileRegUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class ProfileDataManager {
    
    private static final String TAG = "ProfileDataManager";
    
    private static final String PROFILE_DATA_FILE_PATH = FastResources.PROFILE_DATA_PATH + "profile.bin";
    
    private static String mCachedPhone;
    private static String mCachedPassword;
    private static String mCachedName;
    private static String mCachedSurname;
    private static Bitmap mCachedAvatar;
    private static String mCachedAvatarId;
    
    
    
    /**
     * Clears every cached field and deletes the file without writing a new one, so after a restart
     * read() finds no file and falls back to the same empty defaults.
     */
    public static final synchronized void reset() {
        if (LOG.isLogEnabled())
            LOG.DO(TAG, "Profile data reset called\n" + ThreadUtils.getStack());
        
        mCachedPhone = null;
        mCachedPassword = null;
        
        mCachedName = null;
        mCachedSurname = null;
        mCachedAvatar = null;
        mCachedAvatarId = "";
        
        FileUtils.delete(PROFILE_DATA_FILE_PATH);
    }
    
    /**
     * The phone is normalised through formatPhone before it is cached, so getPhone and getJID
     * return the formatted form and not the raw input.
     */
    public static final synchronized void setProfileData(String phone, String password) {
        mCachedPhone = MobileRegUtils.formatPhone(phone);
        mCachedPassword = password;
        
        write(true);
    }
    

    /**
     * The update runs only if at least one of the two values is non-null. A null passed next to a
     * non-null value still overwrites the cached field. After the write, a vCard-updated signal is
     * sent with the user's JID.
     */
    public static final synchronized void setProfileNameData(String name, String surname) {
        if (name != null || surname != null) {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Profile data updated to " + name + "/" + surname + "\n" + ThreadUtils.getStack()); 
            
            mCachedName = name;
            mCachedSurname = surname;
            
            write(false);
            Signals.sendSignal(Signals.SIGNAL_XMPP_VCARD_UPDATED, getJID(), true);
        }
    }
    
    /**
     * The update runs when any of name, surname or avatar is non-null. avatar_hash alone never
     * triggers it. An empty or null hash is stored as "" by write().
     */
    public static final synchronized void setProfileData(String name, String surname, Bitmap avatar, String avatar_hash) {
        if (name != null || surname != null || avatar != null) {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Profile data updated to " + name + "/" + surname + "/" + avatar + "\n" + ThreadUtils.getStack());
            
            mCachedName = name;
            mCachedSurname = surname;
            mCachedAvatar = avatar;
            mCachedAvatarId = avatar_hash;
            
            write(false);
            Signals.sendSignal(Signals.SIGNAL_XMPP_VCARD_UPDATED, getJID(), true);
        } else {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Profile data not updated to " + name + "/" + surname + "/" + avatar + "\n" + ThreadUtils.getStack()); 
        }
    }
    
    /**
     * Unlike reset(), this keeps the phone and password and rewrites the file with only the vCard
     * fields cleared.
     */
    public static final synchronized void resetVCardData() {
        if (LOG.isLogEnabled())
            LOG.DO(TAG, "Profile data reset vcard data is called\n" + ThreadUtils.getStack());
        
        mCachedName = null;
        mCachedSurname = null;
        mCachedAvatar = null;
        mCachedAvatarId = "";
        
        write(false);
    }
    
    public static final synchronized boolean isProfileDataPresent() {
        return !StringUtils.isEmpty(mCachedPhone) && !StringUtils.isEmpty(mCachedPassword);
    }
    
    public static final synchronized String getJID() {
        return mCachedPhone + "@im-service.example"; 
    }
    
    public static final synchronized String getPhone() {
        return mCachedPhone;
    }
    
    public static final synchronized String getPassword() {
        return mCachedPassword;
    }
    
    /**
     * The result is the MD5 of the password followed by the lower-cased device UID. For password
     * "abc" and UID "XYZ", the hashed input is "abcxyz".
     */
    public static final synchronized String getSaltPassword() {
        return MD5.calculateMD5_string(mCachedPassword + FastResources.getDeviceUID().toLowerCase());
    }
    
    /**
     * A null surname is replaced by "" in the cached field itself, as a side effect of this
     * getter. With name null and surname "Li", the result is " Li", with a leading space.
     */
    public static final synchronized String getFormattedName() {
        if (mCachedSurname == null)
            mCachedSurname = "";
        
        return (mCachedName == null ? "" : mCachedName) + " " + mCachedSurname; 
    }
    
    public static final synchronized String getName() {
        return mCachedName;
    }
    
    public static final synchronized String getSurname() {
        return mCachedSurname == null ? "" : mCachedSurname;
    }
    
    public static final synchronized Bitmap getAvatar() {
        return mCachedAvatar;
    }
    
    public static final synchronized String getAvatarId() {
        return mCachedAvatarId;
    }
    
    public static final synchronized boolean isVCardAvatarPresent() {
        return (mCachedAvatar != null);
    }
    
    public static final synchronized boolean isVCardNamePresent() {
        return !StringUtils.isEmpty(mCachedName);
    }
    
    
    
    /**
     * Each part is Base64-encoded before the ';' join. ';' is not in the Base64 alphabet, so the
     * split in getTemporaryUsedLogin cannot break inside a value. The joined string is then
     * encoded again. A null login or password stores "", which the reader treats as absent.
     */
    public static void saveTemporaryUsedLogin(String login, String password) {
        if (login != null && password != null) {
            String new_login = MobileRegUtils.formatPhone(login);
            String data = Base64Coder.encodeString(Base64Coder.encodeString(new_login) + ";" + Base64Coder.encodeString(password));
            
            SettingsManager.putString("sms_helper_param", data);
            
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Saved temporary login: " + new_login);
        } else {
            SettingsManager.putString("sms_helper_param", "");
        }
    }
    
    /**
     * Always returns two entries. When nothing is stored, both are "". Otherwise entry 0 is the
     * decoded login with the JID domain appended, and entry 1 is the salted MD5 computed the same
     * way as getSaltPassword.
     */
    public static String[] getTemporaryUsedLogin() {
        String data = SettingsManager.getStringSetting("sms_helper_param");
        
        if (LOG.isLogEnabled())
            LOG.DO(TAG, "Saved temporary login present: " + !StringUtils.isEmpty(data));
        
        String[] res = new String[2];
        
        if (StringUtils.isEmpty(data)) {
            res[0] = "";
            res[1] = "";
        } else {
            data = Base64Coder.decodeString(data);
            
            String[] vals = StringUtils.split(data, ";");
            res[0] = Base64Coder.decodeString(vals[0]) + "@im-service.example";
            res[1] = MD5.calculateMD5_string(Base64Coder.decodeString(vals[1]) + FastResources.getDeviceUID().toLowerCase());
        }
        
        return res;
    }
    
    
    
    /**
     * Fields must be read in the order write() produced them: the UTF JSON, then the flag byte,
     * then the PNG stream.
     */
    private static final void read() {
        DataInputStream in = null;
        
        try {
            in = new DataInputStream(new FileInputStream(PROFILE_DATA_FILE_PATH));
            
            JSONObject json_obj = new JSONObject(in.readUTF());
            
            // optString returns "" for absent keys, so fields that were null when written can come
            // back as empty strings, not null.
            mCachedPhone = json_obj.optString("mCachedPhone");
            mCachedPassword = json_obj.optString("mCachedPassword");
            
            mCachedName = json_obj.optString("mCachedName");
            mCachedSurname = json_obj.optString("mCachedSurname");
            mCachedAvatarId = json_obj.optString("mCachedAvatarHash");
            
            // read() returns -1 at end of stream, so a file that ends after the JSON counts as
            // having no avatar.
            boolean avatar_present = (in.read() == 1 ? true : false);
            if (avatar_present)
                mCachedAvatar = BitmapFactory.decodeStream(in);
            
        } catch(Throwable e) {
            // Any failure, including a missing file on first run, resets every field to the same
            // defaults that reset() uses.
            mCachedPhone = null;
            mCachedPassword = null;
            
            mCachedName = null;
            mCachedSurname = null;
            mCachedAvatar = null;
            mCachedAvatarId = "";
            
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Error reading profile data", e);
        }
        
        if (in != null) {
            try {
                in.close();
            } catch(Throwable t) {}
        }
    }
    
    /**
     * The PNG bytes and the JSON are built before the FileOutputStream is opened. Opening the
     * stream truncates the file, so an error during this build leaves the previous file intact.
     */
    private static final void write(boolean hash) {
        DataOutputStream out = null;
        
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            if (mCachedAvatar != null)
                mCachedAvatar.compress(Bitmap.CompressFormat.PNG, 100, o);
            
            if (StringUtils.isEmpty(mCachedAvatarId))
                mCachedAvatarId = "";
            
            JSONObject json_obj = new JSONObject();
            json_obj.put("mCachedPhone", mCachedPhone);
            json_obj.put("mCachedPassword", mCachedPassword);
            json_obj.put("mCachedName", mCachedName);
            json_obj.put("mCachedSurname", mCachedSurname);
            json_obj.put("mCachedAvatarHash", mCachedAvatarId);
            
            String json = json_obj.toString();
            
            out = new DataOutputStream(new FileOutputStream(PROFILE_DATA_FILE_PATH));
            
            // writeUTF allows at most 65535 encoded bytes, which bounds the total JSON size.
            out.writeUTF(json);
            
            if (mCachedAvatar == null) {
                out.writeByte(0);
            } else {
                out.writeByte(1);
                out.write(o.toByteArray());
            }
            
        } catch(Throwable e) {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Profile data write error", e);
        }
        
        if (out != null) {
            try {
                out.close();
            } catch(Throwable t) {}
        }
    }
    
    
    
    static {
        // Runs once when the class loads, so the cached fields are filled before the first
        // accessor call.
        read();
    }
    
}
