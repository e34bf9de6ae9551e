/*
 * Parcelable wrapper for a list of CallListHistory groups. writeToParcel writes the group count,
 * then for each group its name followed by its typed ContactListInfo list. The private constructor
 * reads them back in exactly that order, so the two must change together.
 */
package com.fenvidex.phone2crm.cache;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvidex.phone2crm.structure.ContactListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Группы истории для одной вкладки, передаются фрагменту аргументом "list"
 */
public class CallsList implements Parcelable {
    public List<CallListHistory> callListHistories;

    public static final Parcelable.Creator<CallsList> CREATOR = new Parcelable.Creator<CallsList>() {
        @Override
        public CallsList createFromParcel(Parcel in) {
            return new CallsList(in, null);
        }

        @Override
        public CallsList[] newArray(int size) {
            return new CallsList[size];
        }
    };

    public CallsList(List<CallListHistory> callListHistories) {
        this.callListHistories = callListHistories;
    }

    /**
     * The second parameter is always passed null and is never read.
     */
    private CallsList(Parcel in, Void unused) {
        int groups = in.readInt();
        callListHistories = new ArrayList<>();
        for (int i = 0; i < groups; i++) {
            String name = in.readString();
            // The name is read before the list, matching the write order; for 2 groups the parcel
            // holds 2, name1, list1, name2, list2.
            callListHistories.add(new CallListHistory(in.createTypedArrayList(ContactListInfo.CREATOR), name));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as zero groups, so after a round trip it comes back as an empty
        // list, not null.
        int groups = callListHistories == null ? 0 : callListHistories.size();
        dest.writeInt(groups);
        for (int i = 0; i < groups; i++) {
            dest.writeString(callListHistories.get(i).getGroupName());
            dest.writeTypedList(callListHistories.get(i).getContactListInfo());
        }
    }
}
