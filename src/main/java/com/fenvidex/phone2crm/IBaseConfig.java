/*
 * Declares what one CRM backend must supply: login with a URL, credentials and a secret key;
 * sending and later updating call records; pushing JSON data for a contact; creating contacts; and
 * searching by text or by an array of IDs. Every method takes an Android Context, and all but
 * correctSaveSet declare throws Exception.
 */
package com.fenvidex.phone2crm;

import android.content.Context;

import com.fenvidex.phone2crm.structure.ContactInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IBaseConfig {
    void correctSaveSet(Context context);

    String crmLogin(Context context, String url, String userName, String password, String secretKey) throws Exception;

    String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception;

    boolean updateDataAboutCallToCrm(Context context, String callId, String fileUrl) throws Exception;

    boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject jsonDataSend) throws Exception;

    String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception;

    JSONArray searchObjectEvent(Context context, String text, boolean contacts) throws Exception;

    JSONArray searchObjectID(Context context, JSONArray idArray) throws Exception;
}
