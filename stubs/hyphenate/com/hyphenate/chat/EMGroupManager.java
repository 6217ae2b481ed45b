// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// The group manager: groups created are kept in memory (there is no chat server) and returned by
// id; the owner may add or remove members and destroy the group, and members may invite others
// (the one group style there is lets members invite).
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EMGroupManager {
    /** How a group lets people in. */
    public enum EMGroupStyle {
        /** Private group whose members may invite others. */
        EMGroupStylePrivateMemberCanInvite
    }

    /** Settings of a group to create. */
    public static class EMGroupOptions {
        public int maxUsers = 200;
        public boolean inviteNeedConfirm;
        public EMGroupStyle style = EMGroupStyle.EMGroupStylePrivateMemberCanInvite;
    }

    private final EMClient client;
    private final Map<String, EMGroup> groups = new ConcurrentHashMap<String, EMGroup>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    /** Groups are held in memory only, so there is no local store to load them from. */
    public void loadAllGroups() {
    }

    /**
     * Creates a group owned by the current user with the given members (invitees join at once here,
     * as nobody is there to confirm) and keeps it. The reason is the invitation text, which no one
     * receives in this stand-in.
     */
    public EMGroup createGroup(String groupName, String desc, String[] allMembers, String reason, EMGroupOptions option) throws HyphenateException {
        String owner = requireUser();
        EMGroup group = new EMGroup(UUID.randomUUID().toString(), groupName, desc, owner, option);
        addMembers(group, allMembers);
        groups.put(group.getGroupId(), group);
        return group;
    }

    public List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(groups.values());
    }

    /** The kept group with this id, or null. */
    public EMGroup getGroup(String groupId) {
        return groupId == null ? null : groups.get(groupId);
    }

    public EMGroup getGroupFromServer(String groupId, boolean fetchMembers) throws HyphenateException {
        requireUser();
        return requireGroup(groupId);
    }

    public void destroyGroup(String groupId) throws HyphenateException {
        EMGroup group = requireOwnedGroup(groupId);
        groups.remove(group.getGroupId());
    }

    public void removeUserFromGroup(String groupId, String username) throws HyphenateException {
        EMGroup group = requireOwnedGroup(groupId);
        synchronized (group) {
            group.members.remove(username);
        }
    }

    public void addUsersToGroup(String groupId, String[] newmembers) throws HyphenateException {
        addMembers(requireOwnedGroup(groupId), newmembers);
    }

    /** A member invites others; invitees join at once here, as nobody is there to confirm. */
    public void inviteUser(String groupId, String[] beInvitedUsernames, String reason) throws HyphenateException {
        String user = requireUser();
        EMGroup group = requireGroup(groupId);
        synchronized (group) {
            if (!user.equals(group.getOwner()) && !group.members.contains(user)) {
                throw new HyphenateException("not a member of the group");
            }
        }
        addMembers(group, beInvitedUsernames);
    }

    private void addMembers(EMGroup group, String[] names) throws HyphenateException {
        if (names == null) {
            return;
        }
        synchronized (group) {
            for (String name : names) {
                if (name == null || name.equals(group.getOwner()) || group.members.contains(name)) {
                    continue;
                }
                // maxUsers counts the owner too.
                if (group.members.size() + 1 >= group.getOptions().maxUsers) {
                    throw new HyphenateException("the group is full");
                }
                group.members.add(name);
            }
        }
    }

    private String requireUser() throws HyphenateException {
        String user = client.getCurrentUser();
        if (user == null) {
            throw new HyphenateException("not logged in");
        }
        return user;
    }

    private EMGroup requireGroup(String groupId) throws HyphenateException {
        EMGroup group = getGroup(groupId);
        if (group == null) {
            throw new HyphenateException("no group " + groupId);
        }
        return group;
    }

    private EMGroup requireOwnedGroup(String groupId) throws HyphenateException {
        String user = requireUser();
        EMGroup group = requireGroup(groupId);
        if (!user.equals(group.getOwner())) {
            throw new HyphenateException("only the owner may do this");
        }
        return group;
    }
}
