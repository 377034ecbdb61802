/*
 * Talks to the phone registration endpoint over HTTPS: one call asks the server to register a
 * phone, optionally by ring, and another confirms it with the code the user got by SMS. Both build
 * a GET URL with prepareURL and putPair and run it through executeURL, which turns the HTTP
 * status, the JSON body and any exception into one ExecInfo. formatPhone, itIsValidPhone and
 * checkPhoneLength are local checks on numbers the user types.
 */
package com.brarefen.im.utils.cellular;

import com.brarefen.im.R;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.utils.ErrorsLocalizer;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.PachedApache;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class MobileRegUtils {
    private static final String TAG = "MobileRegUtils";

    /**
     * The path on the API host, which is read at each use.
     */
    private static final String REG_URL = "/reg_phone.php";

    private static final String PHONE_URL_PARAM = "login";
    private static final String CODE_URL_PARAM = "code";
    private static final String GLOBALID_URL_PARAM = "globalId";
    private static final String DEVICE_NAME = "name";
    private static final String PLATFORM = "platform";
    private static final String LANGUAGE = "lang";

    private static final String RING = "ring";

    public static final int RESULT_UNDEFINED = -1;
    public static final int RESULT_REGISTERED = 0;
    public static final int RESULT_SMS_SENDED = 1;
    public static final int RESULT_INVALID_PASS_LENGTH = 506;
    public static final int RESULT_WRONG_CODE = 507;
    public static final int RESULT_NO_CODE_FOR_PHONE = 508;
    public static final int RESULT_LIMIT_EXCEEDED = 509;

    public static final int RESULT_API = 505;

    /**
     * Leaving the code out makes this a registration request; request_ring adds the lang and ring
     * parameters to the query.
     */
    public static final ExecInfo executeRegistration(String phone, boolean request_ring) {
        return executeURL(prepareURL(phone, null, request_ring));
    }

    /**
     * Same URL with the SMS code added and no ring request.
     */
    public static final ExecInfo executeSMSConfirmation(String phone, String sms) {
        return executeURL(prepareURL(phone, sms, false));
    }

    private static final String prepareURL(String phone, String code, boolean request_ring) {
        // The host is read from Addresses on each call; the query starts with '?' so the first
        // putPair adds no '&'.
        StringBuilder buf = new StringBuilder("https://" + Addresses.getApiDevHost() + REG_URL);
        buf.append("?");
        putPair(buf, "login", formatPhone(phone));
        // A zero-length code is left out of the query, which is what separates registration from
        // confirmation.
        if (!StringUtils.isZeroLength(code)) {
            putPair(buf, "code", code);
        }
        putPair(buf, "globalId", FastResources.getDeviceUID());
        putPair(buf, "name", FastResources.getDeviceName());
        putPair(buf, "platform", "android");
        if (request_ring) {
            // lang carries the default locale's lowercased country, not its language.
            putPair(buf, "lang", Locale.getDefault().getCountry().toLowerCase());
            putPair(buf, "ring", "1");
        }
        return buf.toString();
    }

    /**
     * Keeps only digits, so "+7 (912) 345-67-89" becomes "79123456789".
     */
    public static final String formatPhone(String phone) {
        StringBuilder phone_ = new StringBuilder();
        int length = phone.length();
        for (int i = 0; i<length; i++) {
            char c = phone.charAt(i);
            if (Character.isDigit(c)) {
                phone_.append(c);
            }
        }
        return phone_.toString();
    }

    /**
     * Allows digits, spaces, dashes and '+'; with check_plus exactly one '+' is required in any
     * position, and without it any number of '+' pass.
     */
    public static final boolean itIsValidPhone(String phone, boolean check_plus, boolean check_length) {
        boolean valid = false;
        boolean plus_found = false;
        int length = phone.length();
        for (int i=0; i<length; i++) {
            char c = phone.charAt(i);
            if (c == '+') {
                if (check_plus) {
                    if (plus_found) {
                        return false;
                    }
                    plus_found = true;
                }
            } else if (!Character.isDigit(c) && c!=' ' && c!='-') {
                return false;
            }
        }
        // The length check counts every character, spaces and dashes included: "+7 912-34" has 9
        // and passes, while "+7 912" has 6 and fails.
        if ((!check_plus || plus_found) && (!check_length || phone.length()>7)) {
            valid = true;
        }
        return valid;
    }

    public static final boolean checkPhoneLength(String phone) {
        return phone.length()>5;
    }

    private static final void putPair(StringBuilder buf, String key, String value) {
        try {
            // Adds '&' before every pair except the one right after '?', then writes key=value
            // with the value URL-encoded as UTF-8.
            if (buf.charAt(buf.length()-1)!='?') {
                buf.append("&");
            }
            buf.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
            //OK
        }
    }
    /**
     * Outcome of one request: mErrorCode stays 0 on success and is -2 for I/O failures and -3 for
     * other failures; mJsonResponseCode is the JSON "code" field when present.
     */
    public static class ExecInfo {
        public boolean mSuccess;
        public int mErrorCode;
        public String mDesc;
        public String mPassword;
        public int mJsonResponseCode;
        public boolean mHasRing;
        public String mAvatar;
    }

    public static final ExecInfo executeURL(String url) {
        ExecInfo info = new ExecInfo();
        HttpClient http_client = PachedApache.getNewHttpClient();
        HttpResponse response = null;
        try {
            if (LOG.isLogEnabled()) {
                // the query carries the confirmation code, so it is left out of the log
                String logged_url = url == null ? null : url.split("\\?")[0];
                LOG.DO(TAG, "Trying to access: "+logged_url);
            }
            HttpGet GET = new HttpGet(url);

            GET.setHeader("Accept-Language", Locale.getDefault().getLanguage());
            HttpParams httpParameters = GET.getParams();
            // Both connecting and waiting for data time out after 10 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);  // parameter is set to 10 sec.
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);  // parameter is set to 10 sec.
            response = http_client.execute(GET);
            int code = response.getStatusLine().getStatusCode();
            String response_text = null;
            String response_json_code = null;
            // The body is read before the status is checked so that a 403 can use the JSON code; a
            // read or parse failure is logged and leaves both values null.
            try {
                response_text = NetTools.readContentPossibleGZip(response);
                response_json_code = new JSONObject(response_text).optString("code");
                if (!StringUtils.isEmpty(response_json_code)) {
                    info.mJsonResponseCode = Integer.parseInt(response_json_code);
                }
            } catch (Throwable t) {
                LOG.DO(TAG, "Error occured", t);
            }
            if (LOG.isLogEnabled()) {
                // the response body may carry the password, so only its length is logged
                LOG.DO(TAG, "Response code: " + code + ". Json response code: " + response_json_code + ". Text length: "
                        + (response_text == null ? 0 : response_text.length()));
            }

            if (code!=200) {
                info.mErrorCode = code;
                switch (code) {
                    case 403 :
                        if (StringUtils.isEmpty(response_json_code)) {
                            info.mDesc = ErrorsLocalizer.getText("RegServ403");
                        } else {
                            // A 403 with JSON code 507, for example, is described by the text for
                            // key "api507".
                            info.mDesc = ErrorsLocalizer.getText("api"+response_json_code);
                        }
                        break;
                    case 404 :
                        info.mDesc = ErrorsLocalizer.getText("RegServ404");
                        break;
                    case 500 :
                        info.mDesc = ErrorsLocalizer.getText("RegServ500");
                        break;
                    default:
                        //empty
                }
                // This throw lands in the generic Exception handler below, which replaces
                // mErrorCode with -3 and keeps the description set here unless the network is
                // down.
                throw new RuntimeException("Invalid HTTP response code ("+code+")");
            }
            // If the body could not be read, building the JSONObject here throws and also leads to
            // the -3 result.
            JSONObject root = new JSONObject(response_text);
            info.mSuccess = root.optString("status").equals("ok");
            info.mDesc = root.optString("desc");
            info.mPassword = root.optString("password");
            // has_ring counts only when it is exactly the string "1".
            info.mHasRing = root.optString("has_ring").equals("1");
            info.mAvatar = root.optString("avatar");
            // A failed status with no "desc" from the server falls back to the generic error text.
            if (!info.mSuccess && StringUtils.isEmpty(info.mDesc)) {
                info.mDesc = ErrorsLocalizer.getText(null);
            }
        } catch (IOException e) {
            info.mErrorCode = -2;
            if (LOG.isLogEnabled()) {
                LOG.DO(TAG, "Error occured", e);
            }
            // I/O failures report missing network first and otherwise report the server as
            // unavailable.
            if (!Network.isNetworkAvailable()) {
                info.mDesc = ErrorsLocalizer.getText("NetworkUnavailable");
            } else {
                info.mDesc = FastResources.getString(R.string.ft_error_server_unavailable);
            }
            info.mSuccess = false;
            info.mPassword = null;
        } catch (Exception e) {
            info.mErrorCode = -3;
            if (LOG.isLogEnabled()) {
                LOG.DO(TAG, "Error occured", e);
            }
            if (!Network.isNetworkAvailable()) {
                info.mDesc = ErrorsLocalizer.getText("NetworkUnavailable");
            } else if (StringUtils.isEmpty(info.mDesc)) {
                info.mDesc = ErrorsLocalizer.getText(null);
            }
            info.mSuccess = false;
            info.mPassword = null;
        } finally {
            // Runs on every path, so the response body and client are released even after an
            // error.
            NetTools.consumeAndClose(response);
            NetTools.closeClient(http_client);
        }
        return info;
    }

}
