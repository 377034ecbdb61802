/*
 * Keeps a bounded registry mapping generated content URIs to local files for the FileProvider
 * registered by this app. The constructor finds that provider's authority, and addFile registers a
 * file or returns the URI it already has. entryByUri resolves an incoming URI back to its Entry. A
 * LinkedHashMap keyed by URI string holds the entries while a parallel LinkedList records
 * insertion order for eviction, so both must change together.
 */
package com.brarefen.im.utils;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brarefen.im.data.messaging.messages.Message;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class FileProviderRepository {

    /**
     * Upper bound on registered URIs; adding the 101st entry evicts the oldest.
     */
    static private final int MAX_SIZE = 100;

    class Entry {
        @NonNull public final File file;
        @NonNull public final String  name;
        public final boolean writeable;

        public Entry(@NonNull File file, @NonNull String  name, boolean writeable) {
            this.file = file;
            this.name = name;
            this.writeable = writeable;
        }
    }

    private final LinkedHashMap<String, Entry> uriToFile = new LinkedHashMap<>();
    private final LinkedList<String> uriList = new LinkedList<>();

    private final String authority;

    FileProviderRepository(@NonNull Context context) {
        authority = getAuthority(context);
    }

    /**
     * Lists providers declared under the process name com.brarefen.im for this uid and takes the
     * authority of the one whose class is FileProvider; if none matches, construction fails with
     * IllegalStateException.
     */
    private String getAuthority(@NonNull Context context) {
        List<ProviderInfo> list = context.getPackageManager().queryContentProviders("com.brarefen.im", android.os.Process.myUid(), 0);
        final String fileProviderName = FileProvider.class.getName();
        for(ProviderInfo info : list) {
            if(fileProviderName.equals(info.name)) {
                return info.authority;
            }
        }
        throw new IllegalStateException("FileProvider is not registered");
    }

    @NonNull
    Uri addFile(@NonNull File file, @NonNull String name, boolean writeable) {
        // 1. Search for file in map and return if found
        for (Map.Entry<String, Entry> entry : uriToFile.entrySet()) {
            if (entry.getValue().file.equals(file)) {
                return Uri.parse(entry.getKey());
            }
        }
        // 2. Add new uri->file entry
        String uuid = Message.generateUUID();

        // Escape all unsafe characters by replacing them with underscore sign
        String filename = Pattern.compile("[|?*<\":>+\\[\\]/']").matcher(name).replaceAll("_");

        // The random UUID segment keeps URIs distinct even when two files share a sanitized name.
        String uri = "content://" + authority + "/" + uuid + "/" + filename;
        uriToFile.put(uri, new Entry(file, name, writeable));
        uriList.add(uri);
        // Evicts from the head of the list, which is the oldest URI, and drops its map entry as
        // well.
        while(uriList.size() > MAX_SIZE) {
            uriToFile.remove(uriList.removeFirst());
        }
        return Uri.parse(uri);
    }

    @Nullable
    Entry entryByUri(@NonNull Uri uri) {
        return uriToFile.get(uri.toString());
    }

    /**
     * Both collections are cleared together so the eviction list never names URIs already gone
     * from the map.
     */
    public void clear() {
        uriToFile.clear();
        uriList.clear();
    }
}
