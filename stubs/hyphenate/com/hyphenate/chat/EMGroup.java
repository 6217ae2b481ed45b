// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// A chat group as the in-memory group manager keeps it: id, name, description, owner, and the
// members other than the owner.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    private final String groupId;
    private final String groupName;
    private final String description;
    private final String owner;
    private final EMGroupManager.EMGroupOptions options;
    final List<String> members = new ArrayList<String>();

    EMGroup(String groupId, String groupName, String description, String owner, EMGroupManager.EMGroupOptions options) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.description = description;
        this.owner = owner;
        this.options = options;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    EMGroupManager.EMGroupOptions getOptions() {
        return options;
    }

    /** A fresh copy of the members (the owner not included), which the caller may change. */
    public synchronized ArrayList<String> getMembers() {
        return new ArrayList<String>(members);
    }
}
