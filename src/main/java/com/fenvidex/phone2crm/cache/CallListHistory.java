/*
 * Pairs a group name with its list of ContactListInfo entries. The list reference is stored and
 * returned as given, so a caller that changes that list changes the group.
 */
package com.fenvidex.phone2crm.cache;

import com.fenvidex.phone2crm.structure.ContactListInfo;

import java.util.List;

/**
 * Группа истории (звонки одной даты) и ее название
 */
public class CallListHistory {
    private final List<ContactListInfo> contactListInfo;
    private final String groupName;

    public CallListHistory(List<ContactListInfo> contactListInfo, String groupName) {
        this.contactListInfo = contactListInfo;
        this.groupName = groupName;
    }

    public List<ContactListInfo> getContactListInfo() {
        return contactListInfo;
    }

    public String getGroupName() {
        return groupName;
    }
}
