/*
 * Pairs a contact with a url and a saved flag, and can be passed as a Parcelable or written with
 * Java serialization. A parcel round trip drops contactInfo, so objects built by CREATOR have it
 * null and callers must set it again.
 */
package com.fenvidex.phone2crm.structure;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ContactListInfo implements Parcelable, Serializable {
    public ContactInfo contactInfo;
    public String url;
    public boolean saved;
    public static final Parcelable.Creator<ContactListInfo> CREATOR =new Parcelable.Creator<ContactListInfo>(){
        @Override
        public ContactListInfo createFromParcel(Parcel in){
            return new ContactListInfo(in);
        }
        @Override
        public ContactListInfo[] newArray(int size){
            return new ContactListInfo[size];
        }
    };

    // Only url and saved are carried through the parcel
    protected ContactListInfo(Parcel in){
        // Reads must follow the order writeToParcel uses: the url string first, then the saved
        // byte.
        url = in.readString();
        saved = in.readByte() != 0;
    }
    public ContactListInfo(ContactInfo contactInfo, String url, boolean saved) {
        this.contactInfo=contactInfo;
        this.url = url;
        this.saved = saved;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        // Stores saved as byte 1 for true and 0 for false; the parcel constructor treats any
        // non-zero byte as true.
        dest.writeByte((byte) (saved ? 1:0));
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }
    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }
    public String getUrl() {  return url;  }
    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
