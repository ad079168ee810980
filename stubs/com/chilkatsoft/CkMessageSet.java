/*
 * Stand-in for Chilkat's com.chilkatsoft.CkMessageSet (Chilkat is not served here):
 * a list of IMAP UIDs.
 */
package com.chilkatsoft;

import java.util.ArrayList;
import java.util.List;

public class CkMessageSet {

    private final List<Long> ids = new ArrayList<>();

    void add(long id) {
        ids.add(id);
    }

    public int get_Count() {
        return ids.size();
    }

    public long GetId(int index) {
        return ids.get(index);
    }
}
