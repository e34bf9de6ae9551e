/*
 * Holds one call or message record for a phone number, with its contact details, as public mutable
 * fields. The fields are filled either through the Set overloads or from a JSONObject, and getJson
 * turns them back into JSON. The constructor and every Set overload stamp timeStamp with the
 * current time, while setJson restores the stored stamp instead. getJson and setJson use the same
 * key names, so an object written by one can be read back by the other. Renaming a key on only one
 * side would make that field come back as its default.
 */
package com.fenvidex.phone2crm.structure;

import com.fenvidex.phone2crm.tools.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo{
    /**
     * Milliseconds since the epoch, set to the current time by every Set overload or read back
     * from JSON by setJson.
     */
    public long timeStamp= 0;

    /**
     * A value of -1 marks a cleared record, and Clear restores it.
     */
    public int status = -1;
    public String number = "";
    public String name = "";
    /**
     * Starts at -1, but setJson gives 0 when the key is absent, since optLong defaults to 0.
     */
    public long tempContactId=-1;
    public String phoneNumberPre;
    public long date;
    public long duration;
    public long id;
    public String crmId;
    public String callHistoryName;
    public long callHistoryId;
    public int directionType;
    public String firstName;
    public String lastName;
    public String title;
    public String company;
    public String account;
    public String description;
    public int accountType;
    public boolean isMessage;
    public String note_record_filename;

    /**
     * Runs Clear, so a new object starts with status -1, empty number and name, date -1, duration
     * 0 and a fresh timeStamp.
     */
    public ContactInfo() {
        Clear();
    }

    /**
     * Resets only the fields the six-argument Set writes, plus timeStamp. id, directionType,
     * description and the other fields keep their values.
     */
    public void Clear() {
        Set(-1, "", "", "", -1, 0);
    }

    /**
     * Leaves id and directionType untouched, so reusing an object with this overload keeps the
     * previous record's id.
     */
    public void Set(int st, String num, String nm, String preFix, long d, long dur) {
        number = num;
        name = nm;
        status = st;
        phoneNumberPre = preFix;
        date = d;
        duration = dur;
        timeStamp = new Date().getTime();
    }

    /**
     * Same as the six-argument Set with id added. directionType, description, isMessage and
     * note_record_filename are left as they were.
     */
    public void Set(long id, int st, String num, String nm, String preFix, long d, long dur) {
        this.id = id;
        number = num;
        name = nm;
        status = st;
        phoneNumberPre = preFix;
        date = d;
        duration = dur;
        timeStamp = new Date().getTime();
    }

    /**
     * Fullest overload, adding the description, message flag and note record file name. crmId,
     * tempContactId and the name and company fields are still not touched.
     */
    public void Set(long id, int st, String num, String nm, String preFix, long d, long dur, int dirType, String desc, boolean m, String record) {
        this.id = id;
        number = num;
        name = nm;
        status = st;
        phoneNumberPre = preFix;
        date = d;
        duration = dur;
        directionType = dirType;
        timeStamp = new Date().getTime();
        description = desc;
        isMessage = m;
        note_record_filename = record;
    }

    public void Set(long id, int st, String num, String nm, String preFix, long d, long dur, int dirType) {
        this.id = id;
        number = num;
        name = nm;
        status = st;
        phoneNumberPre = preFix;
        date = d;
        duration = dur;
        directionType = dirType;
        timeStamp = new Date().getTime();
    }

    public void Set(long id, int st, String num, String nm, String preFix, long d, long dur, int dirType, String desc, boolean m) {
        this.id = id;
        number = num;
        name = nm;
        status = st;
        phoneNumberPre = preFix;
        date = d;
        duration = dur;
        directionType = dirType;
        timeStamp = new Date().getTime();
        description = desc;
        isMessage = m;
    }

    public void setJson(JSONObject jObj) {
        // Missing keys fall back to the opt defaults: 0 for numbers, an empty string for text and
        // false for isMessage. A JSON without status therefore yields status 0, not the -1 that
        // Clear uses. If jObj is null, the first call throws, the catch logs it and no field
        // changes.
        try{
            timeStamp = jObj.optLong("timeStamp");
            status = jObj.optInt("status");
            number = jObj.optString("number");
            name = jObj.optString("name");
            tempContactId = jObj.optLong("tempContactId");
            phoneNumberPre = jObj.optString("phoneNumberPre");
            date = jObj.optLong("date");
            duration = jObj.optLong("duration");
            id = jObj.optLong("id");
            crmId = jObj.optString("crmId");
            callHistoryName = jObj.optString("callHistoryName");
            callHistoryId = jObj.optLong("callHistoryId");
            directionType = jObj.optInt("directionType");
            firstName = jObj.optString("firstName");
            lastName = jObj.optString("lastName");
            title = jObj.optString("title");
            company = jObj.optString("company");
            account = jObj.optString("account");
            description = jObj.optString("description");
            accountType = jObj.optInt("accountType");
            isMessage = jObj.optBoolean("isMessage", false);
            note_record_filename = jObj.optString("note_record_filename");

        }catch (Exception e){ Log.d("ContactInfo", "getJson E: " + e.getMessage());}
    }

    /**
     * Writes every field under the key setJson reads. A JSONException is logged rather than
     * propagated, and the object built up to that point is returned.
     */
    public JSONObject getJson() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("timeStamp", timeStamp);
            obj.put("status", status);
            obj.put("number", number);
            obj.put("name", name);
            obj.put("tempContactId", tempContactId);
            obj.put("phoneNumberPre", phoneNumberPre);
            obj.put("date", date);
            obj.put("duration", duration);
            obj.put("id", id);
            obj.put("crmId", crmId);
            obj.put("callHistoryName", callHistoryName);
            obj.put("callHistoryId", callHistoryId);
            obj.put("directionType", directionType);
            obj.put("firstName", firstName);
            obj.put("lastName", lastName);
            obj.put("title", title);
            obj.put("company", company);
            obj.put("account", account);
            obj.put("description", description);
            obj.put("accountType", accountType);
            obj.put("isMessage", isMessage);
            obj.put("note_record_filename", note_record_filename);


        } catch (JSONException e) { Log.d("ContactInfo", "getJson E1: " + e.getMessage());}
        return obj;
    }

    @Override
    public String toString() {
        // Lists every field, with text values in single quotes, for use in log output.
        return "ContactInfo{" +
                "timeStamp=" + timeStamp +
                ", status=" + status +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", tempContactId=" + tempContactId +
                ", phoneNumberPre='" + phoneNumberPre + '\'' +
                ", date=" + date +
                ", duration=" + duration +
                ", id=" + id +
                ", crmId='" + crmId + '\'' +
                ", callHistoryName='" + callHistoryName + '\'' +
                ", callHistoryId=" + callHistoryId +
                ", directionType=" + directionType +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", title='" + title + '\'' +
                ", company='" + company + '\'' +
                ", account='" + account + '\'' +
                ", description='" + description + '\'' +
                ", accountType=" + accountType +
                ", isMessage=" + isMessage +
                ", note_record_filename='" + note_record_filename + '\'' +
                '}';
    }
}
