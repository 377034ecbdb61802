/*
 * StatusTextManager supplies status texts by id: built-in localized strings for ids 0 to 10,
 * overridden by texts kept in a map. The overrides for ids 0 to 8 are persisted as nine UTF
 * strings. All methods share the class lock, and the file is read once when the class loads.
 */
package com.brarefen.im.data.presence;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class StatusTextManager {
    private static final String DATA_FILE = FastResources.PROFILE_DATA_PATH + "status_list.bin";

    /**
     * Maps an id to a text that overrides the built-in string for that id.
     */
    private static final HashMap<Integer, String> mSavedStatuses = new HashMap<>();

    static {
        readStatuses();
    }

    public static synchronized void reset() {
        FileUtils.delete(DATA_FILE);
        mSavedStatuses.clear();
    }

    public static final synchronized String getStatusText(int status_id) {
        // Built-in text 1 is the default, used for id 0 and for any id outside 0 to 10.
        String status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin1).toString();

        switch (status_id) {
            case 0:
                break;
            case 1:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin2).toString();
                break;
            case 2:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin3).toString();
                break;
            case 3:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin4).toString();
                break;
            case 4:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin5).toString();
                break;
            case 5:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin6).toString();
                break;
            case 6:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin7).toString();
                break;
            case 7:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin8).toString();
                break;
            case 8:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin9).toString();
                break;
            case 9:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin10).toString();
                break;
            case 10:
                status_text = FastResources.getText(R.string.ft_status_fragment_status_text_builtin11).toString();
                break;
        }

        // A saved override wins over the built-in text.
        if (mSavedStatuses.containsKey(status_id)) {
            status_text = mSavedStatuses.get(status_id);
        }

        return status_text;
    }

    public static final synchronized void saveStatusText(String status_text, int status_id) {
        mSavedStatuses.put(status_id, status_text);
        // The signal is sent before the file is written.
        Signals.sendSignal(Signals.SIGNAL_USER_STATUS_TEXT_CHANGED, status_text, status_id);
        saveStatuses();
    }

    public static final synchronized boolean isThisStatusExists(String status_text) {
        // Only ids 0 to 8 are compared, using exact, case-sensitive equality.
        for (int i = 0; i < 9; i++) {
            if (getStatusText(i).equals(status_text)) {
                return true;
            }
        }
        return false;
    }

    private static final synchronized void readStatuses() {
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(new FileInputStream(DATA_FILE));

            // A file with fewer than nine strings stops with an exception that is swallowed.
            // Entries read before that stay in the map; the rest keep their built-in texts.
            for (int i = 0; i < 9; i++) {
                mSavedStatuses.put(i, dis.readUTF());
            }
        } catch (Throwable t) {
        }

        if (dis != null) {
            try {
                dis.close();
            } catch (Throwable t) {
            }
        }
    }

    private static final synchronized void saveStatuses() {
        DataOutputStream dos = null;

        try {
            dos = new DataOutputStream(new FileOutputStream(DATA_FILE));

            for (int i = 0; i < 9; i++) {
                // The resolved text for each id is written, override or built-in. A built-in
                // string as it reads at save time is stored and, once read back, takes precedence
                // over the resource.
                dos.writeUTF(getStatusText(i));
            }
        } catch (Throwable t) {
        }
        if (dos != null) {
            try {
                dos.close();
            } catch (Throwable t) {
            }
        }
    }
}
