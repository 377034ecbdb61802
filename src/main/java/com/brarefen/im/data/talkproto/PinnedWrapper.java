/*
 * Collects pinned JIDs into a fresh set, from both contacts and rooms for the full set, or only
 * from the store matching the JID's kind when testing one; both methods share the class lock.
 */
package com.brarefen.im.data.talkproto;

import java.util.HashSet;
import java.util.Set;

public class PinnedWrapper {
    public synchronized static Set<String> getPinned() {
        Set<String> pinned = new HashSet<String>();
        TalkContacts.grabPinnedJids(pinned);
        Rooms.grabPinnedJids(pinned);
        return pinned;
    } //getPinned

    public synchronized static boolean isPinned(String jid) {
        Set<String> pinned = new HashSet<String>();
        if (JID.itIsConference(jid)) {
            Rooms.grabPinnedJids(pinned);
        } else {
            TalkContacts.grabPinnedJids(pinned);
        }
        return pinned.contains(jid);
    }
}
