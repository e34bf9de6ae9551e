/*
 * Connects the app's call records to a CRM's REST API and drives the form used to enter a call
 * activity. The interface methods delegate to helpers that build JSON bodies and send them through
 * requestToActCrm, which returns a two-element array of status code and body, or null when the
 * request throws. Success is 200 for reads and updates and 201 for creates; 401, 400 and 500
 * become ErrorLog messages. On the form side, getInflateResourceId picks the layout,
 * afterConfigureInflateView fills unset values (-1) and restores visibility, and configureView
 * attaches listeners that write choices back per view tag. saveDataToJson copies widget values
 * into that same per-tag store and validates them, and sendDataToCrm later reads them back by tag
 * to build the request.
 */
package entity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.EntityBaseConfig;
import com.fenvidex.phone2crm.IBaseConfig;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.RestClient;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureCRM extends EntityBaseConfig implements IBaseConfig{
    private final String LOG_TAG = "Configure ACT ESSENTIAL";
    /**
     * Default API root, used only when CrmData.getCrmUrl() is empty; endpoint paths are appended
     * with no separator, so the root must end with a slash.
     */
    public final String ACT_API_URL = "https://mycloud.act.com/act/api/";
    /**
     * Sent as the password half of the Basic credentials built in requestToActCrm, with the user's
     * API key as the user half.
     */
    public final String ACT_API_DEVELOPER_KEY = "YOUR_ACT_API_DEVELOPER_KEY";
    /**
     * The date and time patterns set here are the ones getTimeFormat returns later, for example
     * when afterConfigureInflateView formats from_time_text1 as "hh:mm a".
     */
    public ConfigureCRM(Context context) {
        super(context);
        setDateFormat("MM/dd/yyyy");
        setTimeFormat("hh:mm a");
    }

    //region interface IBaseConfig

    @Override
    public String crmLogin(Context context, String url, String userName, String password, String secretKey) throws Exception {
        // Only password is used: it carries the API key. url, userName and secretKey are ignored.
        return loginACTEssentialCrm(context, password);
    }

    /**
     * Returns the id of the created interaction, or "" when creation fails.
     */
    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        return sendCallToACTEssentialCrm(context, contactInfo);
    }

    /**
     * Returns false without a request when the JSON is null, when typeDataSend is missing, or when
     * it is anything but "call"; only the first two cases record an ErrorLog entry.
     */
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject jsonObject) throws Exception {
        // Cleared first so that any error seen afterwards belongs to this send.
        ErrorLog.clear();
        if (null == jsonObject) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0,"Empty JSON","","");
            return false;
        }
        // optString yields "" for a missing key, so the isEmpty check below catches both a missing
        // and a blank type.
        String typeDataSend = jsonObject.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0,"Unkn TypeDataSend","","");
            return false;
        }
        switch (typeDataSend) {
            case "call":
                return sendCallToACTEssentialCrm(context, jsonObject, contactInfo);
            default:
                break;
        }
        return false;
    }



    @Override
    public void correctSaveSet(Context context) {
        Utils.correctSaveSets(context);
    }

    /**
     * Returns a JSON string with "name" and "id" of the new contact, or "" on failure.
     */
    @Override
    public String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception {
        return createContactInACTEssentialCrm(context, contactInfo);
    }

    /**
     * The contacts flag is ignored: contacts are always searched, by phone or by name depending on
     * the text. The result is null when nothing matches.
     */
    @Override
    public JSONArray searchObjectEvent(Context context, String text, boolean contacts) throws Exception {
        return getContactFromACTEssentialCrmByNameAndPhone(context, text);
    }

    /**
     * Each entry of idArray must hold string fields "Id" and "Type".
     */
    @Override
    public JSONArray searchObjectID(Context context, JSONArray idArray) throws Exception {
        return getContactFromACTEssentialCrmById(context, idArray);
    }

    /**
     * True only when the PUT of the rewritten interaction returns 200.
     */
    @Override
    public boolean updateDataAboutCallToCrm(Context context, String callId, String fileUrl) throws Exception {
        return updateDataAboutCallById(context, callId, fileUrl);
    }
    //endregion interface IBaseConfig

    public String loginACTEssentialCrm(Context context, String password) throws Exception {
        try {
            String response[] = requestToActCrm(context, password, RestClient.GET_METHOD, "userinfos/", "", null);
            // A null response means requestToActCrm caught an exception while executing, so no
            // status can be reported.
            if (null == response) {
                return "";
            }
            if (response[0].equalsIgnoreCase("200")){
                Log.d(LOG_TAG, "loginACTEssentialCrm; SUCC: " + response[1], 1);
                CrmData.saveCrmAccountInfo("","",password,"","", false);
                return password;
            }
            if(response[0].equalsIgnoreCase("401")){
                ErrorLog.set(Integer.parseInt(response[0]),context.getString(R.string.invalidApiKey),"","password");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "loginACTEssentialCrm; E: "+e.getMessage(), 1);
        }
        return "";
    }

    /**
     * Builds one authenticated JSON request and returns {status code as text, body}. Only
     * exceptions thrown while executing are caught (giving null); anything thrown while building
     * the query params reaches the caller.
     */
    public String[] requestToActCrm(Context context, String apiKey, int type, String param_url, String param, JSONObject json) throws Exception {
        // A stored URL replaces the default root. For example, the default root plus "contacts"
        // gives the root followed directly by contacts.
        String url = (TextUtils.isEmpty(CrmData.getCrmUrl()) ? ACT_API_URL : CrmData.getCrmUrl()) + param_url;
        Log.d(LOG_TAG, "requestToActCrm; url: " + url, 4);
        String[] arrResponse;
        Log.d(LOG_TAG, "request >>> method = " + type + " json = " + json + " url = " + url);
        RestClient client = new RestClient(url);
        client.addHeader(RestClient.CONTENT_TYPE_HEADER, "application/json;charset=UTF-8");
        client.addHeader("Accept", "application/json");
        // NO_WRAP keeps the Base64 text on a single line, which a header value needs; the decoded
        // credentials are apiKey:developerKey.
        String userNPasEncoded = Base64.encodeToString((apiKey + ":" + ACT_API_DEVELOPER_KEY).getBytes(), Base64.NO_WRAP);
        client.addHeader("Authorization", "Basic " + userNPasEncoded);
        // param holds name:value pairs, one per line. Each line is split on ':' and only the first
        // two pieces are used, so a value must not contain ':'.
        if(!TextUtils.isEmpty(param)) {
            String[] str_arr = param.split("\n");
            if(str_arr.length>1) {
                for(String temp:str_arr) {
                    String[] temp_arr = temp.split(":");
                    client.addParam(temp_arr[0], temp_arr[1]);
                }
            }else {
                // A single-line param takes the same name:value split as each line above.
                String[] temp_arr = param.split(":");
                client.addParam(temp_arr[0], temp_arr[1]);
            }
        }
        // GET calls pass null here, so they carry no body.
        if(json!=null) {
            client.setJSON(json);
            Log.d(LOG_TAG, "requestToActCrm; json = " + json.toString(), 4);
        }
        try {
            client.execute(type);
            String strResponse = client.getResponse();
            int codRes = client.getResponseCode();
            // The logged body is cut to 5000 characters; the full body is still returned.
            Log.d(LOG_TAG, "requestToActCrm;  code: " + codRes + ";  response = " + Utils.subStr(strResponse, 5000, true), 4);
            // The code is kept as text, which is why callers compare it with equalsIgnoreCase.
            arrResponse = new String[]{""+codRes, strResponse};
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToActCrm; E: "+e.getMessage(), 1);
            return null;
        }
        return arrResponse;
    }

    /**
     * Maps ContactInfo onto contact fields, with the description going to customField1, and POSTs
     * it to contacts. On 201 it returns {"name","id"} built from the response id, where the name
     * is trimmed so that firstName "Ann" with an empty lastName gives "Ann".
     */
    public String createContactInACTEssentialCrm(Context context, ContactInfo contactInfo) throws Exception {
        JSONObject resultJSON = new JSONObject();
        JSONObject inputJson = new JSONObject();
        inputJson.put("firstName", contactInfo.firstName);
        inputJson.put("lastName", contactInfo.lastName);
        inputJson.put("company", contactInfo.company);
        inputJson.put("businessPhone", contactInfo.number);
        inputJson.put("customField1", contactInfo.description);
        Log.d(LOG_TAG, "createContactInACTEssentialCrm; send to crm: "+inputJson.toString(), 1);
        try {
            String [] arrResponse = requestToActCrm(context,CrmData.getCrmPassword(), RestClient.POST_JSON_METHOD, "contacts", "", inputJson);
            if(arrResponse!=null && arrResponse[0].equalsIgnoreCase("201")) {
                Log.d(LOG_TAG, "createContactInACTEssentialCrm; SUCC", 1);
                JSONObject res = new JSONObject(arrResponse[1]);
                // getString throws when the body has no "id"; that is logged here and the method
                // falls through to the status checks and returns "".
                try {
                    String id = res.getString("id");
                    if (null != id) {
                        JSONObject out = new JSONObject();
                        out.put("name",(contactInfo.firstName + " " + contactInfo.lastName).trim());
                        out.put("id",id);
                        return out.toString();
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "createContactInACTEssentialCrm; E: "+e.getMessage(), 1);
                }
            }
            // The same mapping is used by every request method below: 401 records invalidApiKey,
            // 400 bad_request and 500 unexpected_error. Other failing codes record nothing.
            if(arrResponse[0].equalsIgnoreCase("401")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.invalidApiKey),"");
            }
            if(arrResponse[0].equalsIgnoreCase("400")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.bad_request),"");
            }
            if(arrResponse[0].equalsIgnoreCase("500")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.unexpected_error),"");
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "createContactInACTEssentialCrm; response E: "+ex.getMessage(), 4);
        }

        return "";
    }

    /**
     * Strips "+" from the text. Digit-only text is searched in businessPhone, mobilePhone and
     * homePhone, and any other text in firstName and lastName, with one GET per field and all hits
     * appended into one array. For example, "+15551234" becomes "15551234" and triggers three
     * requests. A contact matching several fields appears once per match.
     */
    public JSONArray getContactFromACTEssentialCrmByNameAndPhone(Context context, String text) throws Exception {

        String number=text.replace("+","");

        String[] numberTypes ={};
        if(Utils.isDigitOnly(number))
            numberTypes  = new String[] {"businessPhone", "mobilePhone","homePhone"};
        else
            numberTypes  = new String[] {"firstName", "lastName"};

        JSONObject inputJson = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        String [] arrResponse;
        Log.d(LOG_TAG, "getContactFromACTEssentialCrmByNameAndPhone; send to crm: "+inputJson.toString(), 1);
        for(int i=0;i<numberTypes.length;i++) {
            try {
                // single quotes are doubled to stay inside the OData string literal
                String filter = "$filter:(contains("+numberTypes[i]+",'"+number.replace("'", "''")+"'))";
                // The filter reaches the request as query parameter $filter through the name:value
                // split in requestToActCrm; for example, lastName and O'Neil give
                // (contains(lastName,'O''Neil')).
                arrResponse = requestToActCrm(context,CrmData.getCrmPassword(), RestClient.GET_METHOD, "contacts", filter, null);
                if(arrResponse!=null && arrResponse[0].equalsIgnoreCase("200")) {

                    Log.d(LOG_TAG, "getContactFromACTEssentialCrmByNameAndPhone; SUCC", 1);
                    // A successful search returns a JSON array of contact objects.
                    JSONArray res_arr = new JSONArray(arrResponse[1]);

                    try {
                        for(int j=0; j < res_arr.length();j++){
                            JSONObject out = new JSONObject();
                            JSONObject res = (JSONObject) res_arr.getJSONObject(j);
                            // Each field defaults to "" when absent, so one missing field never
                            // drops the whole record.
                            String id="";
                            try {
                                id = res.getString("id");
                            } catch (JSONException je) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmByNameAndPhone; id E: " + je.getMessage(), 1);
                            }
                            String firstName="";
                            try {
                                firstName = res.getString("firstName");
                            } catch (JSONException je) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmByNameAndPhone; firstName E: " + je.getMessage(), 1);
                            }
                            String lastName="";
                            try {
                                lastName = res.getString("lastName");
                            } catch (JSONException je) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmByNameAndPhone; lastName E: " + je.getMessage(), 1);
                            }
                            String phone="";
                            try {
                                phone = res.getString("businessPhone");
                            } catch (JSONException je) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmByNameAndPhone; businessPhone E: " + je.getMessage(), 1);
                            }
                            // Output records use the keys Name, Id, Phone and attributes.type
                            // "Contacts", the same shape that getContactFromACTEssentialCrmById
                            // produces.
                            out.put("Name",(firstName + " " + lastName).trim());
                            out.put("Id",""+id);
                            out.put("Phone",phone);
                            JSONObject obj = new JSONObject().put("type", "Contacts");
                            out.put("attributes",obj);
                            // Putting at index length() appends to the end of the array.
                            jsonArray.put(jsonArray.length(), out);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactFromACTEssentialCrmByNameAndPhone; response E: "+e.getMessage(), 4);
                    }
                }
                // An error status is recorded, but the loop still goes on to query the next field.
                if(arrResponse[0].equalsIgnoreCase("401")){
                    ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.invalidApiKey),"");
                }
                if(arrResponse[0].equalsIgnoreCase("400")){
                    ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.bad_request),"");
                }
                if(arrResponse[0].equalsIgnoreCase("500")){
                    ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.unexpected_error),"");
                }

            } catch (Exception ex) {
                Log.d(LOG_TAG, "getContactFromACTEssentialCrmByNameAndPhone; response E: "+ex.getMessage(), 4);
            }
        }
        // Null rather than an empty array signals that no contact was found.
        if(jsonArray.length()>0) {
            return jsonArray;
        }else {
            return null;
        }
    }

    /**
     * Fetches each listed contact with GET contacts/<Id> and returns records in the search-result
     * shape, or null when none were fetched. "Id" and "Type" are read outside the try, so an entry
     * missing either throws to the caller and aborts the whole lookup.
     */
    private JSONArray getContactFromACTEssentialCrmById(Context context, JSONArray jsonArray) throws Exception {
        JSONObject inputJson = new JSONObject();
        JSONArray res_jsonArray = new JSONArray();
        String [] arrResponse;
        int count = jsonArray.length();
        if(count!=0) {
            for(int k=0;k<count;k++) {

                String id = jsonArray.getJSONObject(k).getString("Id");
                String type = jsonArray.getJSONObject(k).getString("Type");

                // For example, Id "42" gives the path contacts/42 under the API root.
                String url = "contacts/"+id;

                Log.d(LOG_TAG, "getContactFromACTEssentialCrmById; send to crm: " + inputJson.toString(), 1);
                try {
                    String filter = "";
                    arrResponse = requestToActCrm(context,CrmData.getCrmPassword(), RestClient.GET_METHOD, url, filter, null);
                    if (arrResponse != null && arrResponse[0].equalsIgnoreCase("200")) {

                        Log.d(LOG_TAG, "getContactFromACTEssentialCrmById; SUCC", 1);

                        // A lookup by id returns a single object, not an array.
                        JSONObject res = new JSONObject(arrResponse[1]);
                        try {
                            JSONObject out = new JSONObject();
                            String firstName="";
                            try {
                                firstName = res.getString("firstName");
                            } catch (JSONException je) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; firstName E: " + je.getMessage(), 1);
                            }
                            String lastName="";
                            try {
                                lastName = res.getString("lastName");
                            } catch (JSONException je) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; lastName E: " + je.getMessage(), 1);
                            }
                            String phone="";
                            try {
                                phone = res.getString("businessPhone");
                            } catch (JSONException je) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; businessPhone E: " + je.getMessage(), 1);
                            }
                            out.put("Name",(firstName + " " + lastName).trim());
                            // The Id comes from the request entry, not from the response body.
                            out.put("Id",""+id);
                            out.put("Phone",phone);
                            JSONObject obj = new JSONObject().put("type", "Contacts");
                            out.put("attributes",obj);
                            res_jsonArray.put(res_jsonArray.length(), out);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; response E: "+e.getMessage(), 4);
                        }
                    }
                    if(arrResponse[0].equalsIgnoreCase("401")){
                        ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.invalidApiKey),"");
                    }
                    if(arrResponse[0].equalsIgnoreCase("400")){
                        ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.bad_request),"");
                    }
                    if(arrResponse[0].equalsIgnoreCase("500")){
                        ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.unexpected_error),"");
                    }

                } catch (Exception ex) {
                    Log.d(LOG_TAG, "getContactFromACTEssentialCrmById; response E: "+ex.getMessage(), 4);
                }
            }
        }
        if(res_jsonArray.length()>0)
            return res_jsonArray;
        else
            return null;
    }

    /**
     * Posts a completed Call interaction for a finished call and returns its id on 201, or ""
     * otherwise. Start is contactInfo.date in milliseconds and end is start plus duration seconds;
     * for example, a 90-second call ends 90000 ms after it starts.
     */
    private String sendCallToACTEssentialCrm(Context context, ContactInfo contactInfo) throws Exception {
        JSONArray jsonArray = new JSONArray();
        Calendar calendar = Calendar.getInstance();
        // The 'Z' in the pattern is literal text; it only denotes UTC because the formatter's zone
        // is set to UTC on the next line.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df3.setTimeZone(TimeZone.getTimeZone("UTC"));
        String mytime = dateFormat.format(new Date(calendar.getTimeInMillis())).replaceAll("[\\s]","T");
        String timeZoneId = calendar.getTimeZone().getDisplayName();
        Log.d("Time zone", "=" + timeZoneId);
        long from_date = contactInfo.date;
        // The 1000L makes the multiplication long, so a large duration in seconds cannot overflow
        // int.
        long end_date = contactInfo.duration*1000L + contactInfo.date;
        String startTime = dateFormat.format(new Date(from_date));
        String endTime =  dateFormat.format(new Date(end_date));

        String title = getDataSendTitle(context,"Call",contactInfo);
        JSONObject inputJson = new JSONObject();
        inputJson.put("type","Call");
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        inputJson.put("subject", title);
        // The notes get the audio_file_add_later text appended; updateDataAboutCallById later
        // passes that same text and the file URL to Utils.modifyDescription to rewrite the notes.
        inputJson.put("notes", Utils.changeDescription(contactInfo.description," \n " + context.getString(R.string.audio_file_add_later)));
        inputJson.put("startTime",startTime);
        inputJson.put("endTime",endTime);
        inputJson.put("isCompleted", "true");
        // The device zone id, for example "Europe/Berlin", is sent alongside the UTC start and end
        // times.
        inputJson.put("timeZone",timeZone.getID());
        JSONObject jsonTemp = new JSONObject();
        // Links the interaction to the CRM contact by crmId, with the contact name as displayName.
        jsonTemp.put("id",contactInfo.crmId);
        jsonTemp.put("displayName",contactInfo.name);
        jsonArray.put(jsonArray.length(),jsonTemp);
        inputJson.put("contacts",jsonArray);
        Log.d(LOG_TAG, "sendCallToACTEssentialCrm taraditional; send to crm: " + inputJson.toString(), 1);
        try {
            String [] arrResponse = requestToActCrm(context,CrmData.getCrmPassword(), RestClient.POST_JSON_METHOD, "interactions", "", inputJson);
            if(arrResponse!=null && arrResponse[0].equalsIgnoreCase("201")) {
                JSONObject res = new JSONObject(arrResponse[1]);
                // The returned id is the callId that updateDataAboutCallToCrm later uses to attach
                // the recording URL.
                return res.getString("id");
            }
            if(arrResponse[0].equalsIgnoreCase("401")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.invalidApiKey),"");
            }
            if(arrResponse[0].equalsIgnoreCase("400")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.bad_request),"");
            }
            if(arrResponse[0].equalsIgnoreCase("500")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.unexpected_error),"");
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "sendCallToACTEssentialCrm taraditional; send to crm: "+ex.getMessage(), 1);
        }
        return "";
    }
    /**
     * Reads interaction callId and builds the body for the follow-up PUT: type, subject, timeZone
     * and id are copied, and notes are passed through Utils.modifyDescription with the file URL.
     * Returns null on any non-200 status or exception, including a response missing one of those
     * fields, since getString throws.
     */
    private JSONObject getDataAboutCallById(Context context, String callId, String fileUrl) throws Exception {
        JSONObject inputJson = null;
        String [] arrResponse;
        try {
            String filter="";
            arrResponse = requestToActCrm(context,CrmData.getCrmPassword(), RestClient.GET_METHOD, "interactions/"+callId,filter , inputJson);
            if(arrResponse!=null && arrResponse[0].equalsIgnoreCase("200")) {
                JSONObject json = new JSONObject(arrResponse[1]);
                JSONObject res = new JSONObject();
                res.put("type",json.getString("type"));
                res.put("subject",json.getString("subject"));
                String oldDesc = json.optString("notes");
                String newDesc = Utils.modifyDescription(oldDesc,context.getString(R.string.audio_file_add_later),fileUrl);
                res.put("notes", newDesc);
                res.put("timeZone",json.getString("timeZone"));
                res.put("id",json.getString("id"));
                Log.d(LOG_TAG, "getDataAboutCallById taraditional; get JSON from CRM: "+res.toString(), 1);
                return res;
            }
            if(arrResponse[0].equalsIgnoreCase("401")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.invalidApiKey),"");
            }
            if(arrResponse[0].equalsIgnoreCase("400")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.bad_request),"");
            }
            if(arrResponse[0].equalsIgnoreCase("500")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.unexpected_error),"");
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getDataAboutCallById taraditional; send to crm: "+ex.getMessage(), 1);
        }
        return null;
    }
    /**
     * Returns false at once when no API key is stored. Otherwise it fetches the interaction,
     * rewrites its notes, and PUTs the result back to the same interactions/<callId> path.
     */
    private boolean updateDataAboutCallById(Context context, String callId, String fileUrl) throws Exception {
        if(TextUtils.isEmpty(CrmData.getCrmPassword()))
            return false;
        JSONObject jsonInput = getDataAboutCallById(context,callId,fileUrl);
        String url = "interactions/"+callId;
        String [] arrResponse;
        try {
            String filter="";
            arrResponse = requestToActCrm(context,CrmData.getCrmPassword(), RestClient.PUT_METHOD, url,filter , jsonInput);
            if(arrResponse!=null && arrResponse[0].equalsIgnoreCase("200")) {
                Log.d(LOG_TAG, "updateDataAboutCallById taraditional; get JSON from CRM: ", 1);
                return true;
            }
            if(arrResponse[0].equalsIgnoreCase("401")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.invalidApiKey),"");
            }
            if(arrResponse[0].equalsIgnoreCase("400")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.bad_request),"");
            }
            if(arrResponse[0].equalsIgnoreCase("500")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.unexpected_error),"");
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "updateDataAboutCallById taraditional; send to crm: "+ex.getMessage(), 1);
        }
        return false;
    }

    /**
     * Builds a Call from the saved form values, each read as the "value" of its tag, and POSTs it.
     * A plain call goes to interactions; with repeat on, a recurSpec is added and it goes to
     * interactionSeries. Returns true only on 201. The required tags are read outside any try, so
     * a missing one throws to the caller.
     */
    private boolean sendCallToACTEssentialCrm(Context context, JSONObject json, ContactInfo contactInfo) throws Exception {

        String password = CrmData.getCrmPassword();

        Calendar calendar = Calendar.getInstance();
        // Without a stored key nothing is sent and no error is recorded.
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        String typeDataSend = json.optString("typeDataSend");

        JSONObject start_date = json.getJSONObject("fromDateText");
        long startDate =  start_date.optLong("value");

        JSONObject start_time = json.getJSONObject("fromTimeText");
        long startTime =  start_time.optLong("value");

        // Date and time are saved as separate millisecond values; dateTimeConvert merges them into
        // one instant before UTC formatting.
        long fromDateTime = dateTimeConvert(startDate, startTime);
        dateTimeConvert(startDate, startTime);

        JSONObject end_date = json.getJSONObject("toDateText");
        long endDate =  end_date.optLong("value");

        JSONObject end_time = json.getJSONObject("toTimeText");
        long endTime =  end_time.optLong("value");

        long toDateTime = dateTimeConvert(endDate, endTime);

        JSONObject title_edit = json.getJSONObject("titleEdit");
        String title = title_edit.getString("value");

        JSONObject detail_edit = json.getJSONObject("detailEdit");
        String detail = detail_edit.getString("value");

        JSONObject status_checkbox = json.getJSONObject("statusCheckBox");
        // The flag is sent as the text "true" or "false", as in the non-form call path.
        String status = status_checkbox.getBoolean("value") ? "true" : "false";

        Log.i(LOG_TAG,"sendCallToACTEssentialCrm; json statusCheckBox = "+json.getJSONObject("statusCheckBox").getBoolean("value"));
        String notes = "";
        // Notes are optional: a missing notesEdit entry is logged and the notes are sent empty.
        try {
            JSONObject noteEdit = json.getJSONObject("notesEdit");
            notes = noteEdit.getString("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToACTEssentialCrm()  json,  notesEdit ==> E: " + e.getMessage());
        }

        JSONArray jsonArray = new JSONArray();
        boolean repeatCheckBox = false;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
        String mytime = dateFormat.format(new Date(calendar.getTimeInMillis())).replaceAll("[\\s]","T");
        String timeZoneId = calendar.getTimeZone().getDisplayName();
        Log.d("Time zone", "=" + timeZoneId);

        String startTime1 = dateFormat.format(new Date(fromDateTime));
        String endTime1 =  dateFormat.format(new Date(toDateTime));

        JSONObject inputJson = new JSONObject();
        inputJson.put("type","Call");
        inputJson.put("subject", title);
        inputJson.put("details",detail);
        inputJson.put("notes",notes);
        inputJson.put("startTime",startTime1);
        inputJson.put("endTime",endTime1);
        inputJson.put("isCompleted", status);
        JSONObject jsonTemp = new JSONObject();
        JSONObject recurDay = new JSONObject();
        JSONObject seriesEnd = new JSONObject();
        try {
            // A missing or non-boolean repeatCheckBox leaves repeat off, so a plain call is sent.
            JSONObject repeatCheckBox_json = json.getJSONObject("repeatCheckBox");
            repeatCheckBox = repeatCheckBox_json.getBoolean("value");
        } catch (Exception ignored) {}
        String url = "interactions";
        try {
            // recurType is the once-type spinner position: 1 adds weekdays, 2 adds a monthly
            // dayType, and any other position sends no recurDay.
            if (repeatCheckBox) {
                JSONObject onceTypeSpinner_json = json.getJSONObject("onceTypeSpinner");
                int onceType = onceTypeSpinner_json.getInt("value");
                jsonTemp.put("recurType",onceType);
                switch (onceType) {
                    case 1:
                        // Days are numbered 0 for Sunday through 6 for Saturday, in checkbox
                        // order; for example, Monday and Friday checked give [1,5].
                        List<Integer> weeks = new ArrayList<Integer>();
                        {
                            JSONObject sunCheckBox_json = json.getJSONObject("sunCheckBox");
                            boolean sun = sunCheckBox_json.getBoolean("value");
                            if(sun) weeks.add(0);
                        }
                        {
                            JSONObject monCheckBox_json = json.getJSONObject("monCheckBox");
                            boolean mon = monCheckBox_json.getBoolean("value");
                            if(mon) weeks.add(1);
                        }
                        {
                            JSONObject tueCheckBox_json = json.getJSONObject("tueCheckBox");
                            boolean tue = tueCheckBox_json.getBoolean("value");
                            if(tue)weeks.add(2);
                        }
                        {
                            JSONObject wedCheckBox_json = json.getJSONObject("wedCheckBox");
                            boolean wed = wedCheckBox_json.getBoolean("value");
                            if(wed)weeks.add(3);
                        }
                        {
                            JSONObject thrCheckBox_json = json.getJSONObject("thrCheckBox");
                            boolean thr = thrCheckBox_json.getBoolean("value");
                            if(thr)weeks.add(4);
                        }
                        {
                            JSONObject friCheckBox_json = json.getJSONObject("friCheckBox");
                            boolean fri = friCheckBox_json.getBoolean("value");
                            if(fri)weeks.add(5);
                        }
                        {
                            JSONObject satCheckBox_json = json.getJSONObject("satCheckBox");
                            boolean sat = satCheckBox_json.getBoolean("value");
                            if(sat)weeks.add(6);
                        }

                        int[] weeks_arr = new int[weeks.size()];
                        JSONArray days_ja = new JSONArray();
                        if(weeks.size()>0){
                            for(int i=0;i<weeks.size();i++){
                                days_ja.put(days_ja.length(),weeks.get(i));
                            }
                        }
                        // An empty array is sent when no weekday is checked.
                        recurDay.put("daysOfWeek",days_ja);
                        jsonTemp.put("recurDay",recurDay);
                        break;
                    case 2:
                        JSONObject firstMonthRB_json = json.getJSONObject("firstMonthRB");
                        boolean isSelectedFirstMonthRB = firstMonthRB_json.getBoolean("value");
                        // dayType is 0 when firstMonthRB is selected and 1 otherwise.
                        if(isSelectedFirstMonthRB) {
                            recurDay = new JSONObject("{\"dayType\":0}");
                        }
                        else {
                            recurDay = new JSONObject("{\"dayType\":1}");
                        }
                        break;
                    default: break;
                }
                // The spinner lists 1 to 31 and stores its 0-based position, so adding 1 gives the
                // number shown: position 0 gives frequency 1.
                int frequency = json.getJSONObject("onceSpinner").getInt("value") + 1;
                jsonTemp.put("frequency",frequency);
                JSONObject untilDateMilies = json.getJSONObject("untilDateText");
                long seriesStartMilies =  untilDateMilies.getLong("value");

                JSONObject untilTimeMilies = json.getJSONObject("untilTimeText");
                long seriesStartTimeMilies =  untilTimeMilies.getLong("value");

                // The date and time stored under untilDateText and untilTimeText are merged and
                // sent as seriesStart.
                long seriesStartInMilies = dateTimeConvert(seriesStartMilies, seriesStartTimeMilies);
                String seriesStart = dateFormat.format(new Date(seriesStartInMilies));
                jsonTemp.put("seriesStart",seriesStart);

                JSONObject secondRB_json = json.getJSONObject("secondERB");
                boolean secondRB = secondRB_json.getBoolean("value");
                // With secondERB set, the series ends after a count parsed from afterEdit: "5"
                // gives {"endType":1,"maxOccurrences":5}. Text that is not a number throws and
                // ends in the error_field_required branch below.
                if (secondRB) {
                    JSONObject after_after = json.getJSONObject("afterEdit");
                    int numOccurrences = Integer.parseInt(after_after.getString("value"));
                    String seriesEndString = String.format("{\"endType\": %d, \"maxOccurrences\": %d}", 1, numOccurrences);
                    seriesEnd = new JSONObject(seriesEndString);
                }
                JSONObject thirdRB_json = json.getJSONObject("thirdERB");
                boolean thirdRB = thirdRB_json.getBoolean("value");
                if (thirdRB) {
                    JSONObject on_after = json.getJSONObject("onDateText");
                    long seriesEndMilies = on_after.getLong("value");
                    String seriesEndDate = dateFormat.format(new Date(seriesEndMilies));
                    // %s with null writes the word null, so maxOccurrences parses as a JSON null
                    // next to the UTC endDate. If both flags were set, this assignment wins
                    // because it runs later.
                    String seriesEndString = String.format("{\"endType\": %d, \"maxOccurrences\": %s, \"endDate\": \"%s\"}", 2, null, seriesEndDate);
                    seriesEnd = new JSONObject(seriesEndString);
                }
                // The length checks leave out recurDay and seriesEnd when they are empty, as in
                // the first-end option, where neither flag sets a seriesEnd.
                if(recurDay.length()!=0)
                    jsonTemp.put("recurDay",recurDay);

                if(seriesEnd.length()!=0)
                    jsonTemp.put("seriesEnd",seriesEnd);
                url = "interactionSeries";
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToACTEssentialCrm()  repeat ==> E: " + e.getMessage());
            ErrorLog.set(0, context.getString(R.string.error_field_required), "");
            return false;
        }
        // jsonTemp is only filled in the repeat branch, so a plain call carries no recurSpec.
        if(jsonTemp.length()!=0) {
            inputJson.put("recurSpec", jsonTemp);
        }
        // TIME ZONE
        {
            TimeZone timeZone = Calendar.getInstance().getTimeZone();
            System.out.println(timeZone.getDisplayName());
            System.out.println(timeZone.getID());
            inputJson.put("timeZone",timeZone.getID());
        }
        // CONTACT
        {
            // jsonTemp is reused here, safely, because recurSpec has already been put into
            // inputJson.
            jsonTemp = new JSONObject();
            jsonTemp.put("id",contactInfo.crmId);
            jsonTemp.put("displayName",contactInfo.name);
            jsonArray.put(jsonArray.length(),jsonTemp);
            inputJson.put("contacts",jsonArray);
        }

        Log.d(LOG_TAG, "sendCallToACTEssentialCrm()  json >> ; send to crm: " + "json = " + inputJson.toString(), 1);
        try {
            String [] arrResponse = requestToActCrm(context,CrmData.getCrmPassword(), RestClient.POST_JSON_METHOD, url, "", inputJson);
            if(arrResponse!=null && arrResponse[0].equalsIgnoreCase("201")) {
                return true;
            }
            if(arrResponse[0].equalsIgnoreCase("401")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.invalidApiKey),"");
            }
            if(arrResponse[0].equalsIgnoreCase("400")){
                // A 400 body maps field names to message arrays; if the first interaction.EndTime
                // message is exactly the end-before-start text, the more specific bad_value is
                // recorded.
                JSONObject res = new JSONObject(arrResponse[1]);
                String failureReason = res.has("interaction.EndTime") ? res.getJSONArray("interaction.EndTime").optString(0) : "";
                if(failureReason.equalsIgnoreCase("Value must be greater than StartTime"))
                    ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.bad_value),"");
                else
                    ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.bad_request),"");
            }
            if(arrResponse[0].equalsIgnoreCase("500")){
                ErrorLog.set(Integer.parseInt(arrResponse[0]),context.getString(R.string.unexpected_error),"");
            }
        } catch (Exception ex) {
        }
        return false;
    }

    //region configure()
    @Override
    public int getInflateResourceId(String typeDataSend) {
        // A Japanese default locale gets activity_edit_call1 and any other locale
        // activity_edit_call; typeDataSend does not affect the choice.
        Locale current = java.util.Locale.getDefault();
        if (current.getLanguage().equalsIgnoreCase("ja"))
            return R.layout.activity_edit_call1;
        return R.layout.activity_edit_call;
   }

    /**
     * Fills in form defaults after inflation. Any date or time field whose stored value is -1 gets
     * the current instant, from_time_text1 gets now plus 60 minutes, and the spinner, repeat
     * section, weekday and month sections and both radio groups are restored from the stored
     * values.
     */
    @Override
    public void afterConfigureInflateView() {
        // One Calendar captured up front gives every default the same instant.
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        TextView startDateText = mainParentView.findViewById(R.id.from_date_text);
        TextView startTimeText = mainParentView.findViewById(R.id.from_time_text);
        TextView toDateText = mainParentView.findViewById(R.id.to_date_text);
        TextView untilDateText = mainParentView.findViewById(R.id.until_date_text);
        TextView untilTimeText = mainParentView.findViewById(R.id.until_time_text);
        TextView onDateText = mainParentView.findViewById(R.id.on_date_text);

        //region init variable
        long longDateToSet;
        JSONObject object;
        try {
            // Each view's tag is its key in the configure store; getLong throws when the value is
            // missing or not a number, which is logged and leaves that field untouched.
            object = getItemConfigureJson(startDateText.getTag().toString());
            if( object.getLong("value") == -1){
                longDateToSet = currentTime;
                setValue(startDateText.getTag().toString(),longDateToSet);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() startDateText E: " + e.getMessage());
        }

        try {
            object = getItemConfigureJson(startTimeText.getTag().toString());
            if( object.getLong("value") == -1){
                longDateToSet = currentTime;
                setValue(startTimeText.getTag().toString(),longDateToSet);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() startTimeText E: " + e.getMessage());
        }

        try {
            object = getItemConfigureJson(toDateText.getTag().toString());
            if( object.getLong("value") == -1){
                longDateToSet = currentTime;
                setValue(toDateText.getTag().toString(),longDateToSet);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() endDateText E: " + e.getMessage());
        }

        try {
            object = getItemConfigureJson(untilDateText.getTag().toString());
            if( object.getLong("value") == -1){
                longDateToSet = currentTime;
                setValue(untilDateText.getTag().toString(),longDateToSet);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() until_date_text E: " + e.getMessage());
        }

        try {
            object = getItemConfigureJson(untilTimeText.getTag().toString());
            if( object.getLong("value") == -1){
                longDateToSet = currentTime;
                setValue(untilTimeText.getTag().toString(),longDateToSet);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() until_time_text E: " + e.getMessage());
        }

        try {
            object = getItemConfigureJson(onDateText.getTag().toString());
            if( object.getLong("value") == -1){
                longDateToSet = currentTime;
                setValue(onDateText.getTag().toString(),longDateToSet);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() on_date_text E: " + e.getMessage());
        }
        //endregion init variable

        //region init from_time_text1 - 60 min from now()
        SimpleDateFormat timeFormat = new SimpleDateFormat(getTimeFormat());

        TextView endTimeText1 = mainParentView.findViewById(R.id.from_time_text1);
        String viewTag = endTimeText1.getTag().toString();
        object = getItemConfigureJson(viewTag);

        try {
            if (object.getLong("value") == -1) {
                // The stored value and the displayed text use the same now+60 min instant; for
                // example, 14:05 shows as "03:05 PM" with the "hh:mm a" pattern.
                setValue(viewTag, calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(60));
                endTimeText1.setText(timeFormat.format(calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(60)));
            }
        }catch (JSONException ej){
            Log.d(LOG_TAG,"setCustomEntities; E1:"+ej.getMessage(), 5);
        }
        //endregion

        //region init repeat frequency spinner from 1 to 31
        final ArrayAdapter onceSpinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, Utils.getRangeArray(1,31));
        onceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        Spinner once_spinner = mainParentView.findViewById(R.id.once_spinner);
        once_spinner.setAdapter(onceSpinnerAdapter);
        viewTag = once_spinner.getTag().toString();
        object = getItemConfigureJson(viewTag);
        // optInt falls back to -1, so with no stored position the spinner keeps its default
        // selection.
        int durationSelected = object.optInt("value",-1);
        if(durationSelected > -1) once_spinner.setSelection(durationSelected);
        //endregion
        CheckBox repeat_check_box = mainParentView.findViewById(R.id.repeat_check_box);
        LinearLayout repeat_layout = mainParentView.findViewById(R.id.repeat_layout);
        viewTag = repeat_check_box.getTag().toString();
        object = getItemConfigureJson(viewTag);
        // With no stored flag the repeat section starts hidden.
        boolean repeat = object.optBoolean("value",false);
        if(repeat) {
            repeat_layout.setVisibility(View.VISIBLE);
        } else {
            repeat_layout.setVisibility(View.GONE);
        }
        //region
        Spinner once_type_spinner = mainParentView.findViewById(R.id.once_type_spinner);
        try {
            viewTag = once_type_spinner.getTag().toString();
            object = getItemConfigureJson(viewTag);
            // getInt throws when no type is stored, and then both layouts keep their inflated
            // visibility.
            int onceType = object.getInt("value");
            LinearLayout weeks_layout = mainParentView.findViewById(R.id.weeks_layout);
            LinearLayout months_layout = mainParentView.findViewById(R.id.months_layout);
            if(onceType==1) weeks_layout.setVisibility(View.VISIBLE);
            else weeks_layout.setVisibility(View.GONE);
            if(onceType==2) months_layout.setVisibility(View.VISIBLE);
            else months_layout.setVisibility(View.GONE);
        } catch (JSONException ex ){
            Log.e(LOG_TAG, "afterConfigureInflateView() E:"+ex.getMessage());
        }
        //endregion
        //region
        RadioGroup endsRG = mainParentView.findViewById(R.id.endsRG);
        RadioButton firstERB = mainParentView.findViewById(R.id.firstERB);
        RadioButton secondERB = mainParentView.findViewById(R.id.secondERB);
        RadioButton thirdERB = mainParentView.findViewById(R.id.thirdERB);
        // Only the first two end flags are read; the third option is the fallback when neither is
        // true. The disabled layouts match what the endsRG listener sets for the same choice.
        String thirdERB_viewTag = firstERB.getTag().toString();
        String fourthERB_viewTag = secondERB.getTag().toString();
        String fifthERB_viewTag = thirdERB.getTag().toString();
        boolean firstERBValue = false;
        boolean secondERBValue = false;
        try {
            firstERBValue = getItemConfigureJson(thirdERB_viewTag).getBoolean("value");
        } catch (JSONException ej) {
            Log.e(LOG_TAG,"afterConfigureInflateView()  rb1B E:"+ej.getMessage());
        }
        try {
            secondERBValue = getItemConfigureJson(fourthERB_viewTag).getBoolean("value");
        } catch (JSONException ej) {
            Log.e(LOG_TAG,"afterConfigureInflateView()  rb2B E:"+ej.getMessage());
        }
        if(firstERBValue){
            endsRG.check(R.id.firstERB);
            LinearLayout second_rb_layout = mainParentView.findViewById(R.id.second_rb_layout);
            disableLayout(second_rb_layout,false);
            LinearLayout onDateLayout = mainParentView.findViewById(R.id.onDateLayout);
            disableLayout(onDateLayout,false);
        }
        else if(secondERBValue) {
            endsRG.check(R.id.secondERB);
            LinearLayout onDateLayout = mainParentView.findViewById(R.id.onDateLayout);
            disableLayout(onDateLayout,false);
        } else
        {
            endsRG.check(R.id.thirdERB);
            LinearLayout second_rb_layout = mainParentView.findViewById(R.id.second_rb_layout);
            disableLayout(second_rb_layout,false);
        }
        //endregion
        RadioGroup radioGroup = mainParentView.findViewById(R.id.radioR);

        RadioButton firstMonthRB = mainParentView.findViewById(R.id.firstMonthRB);
        RadioButton secondMonthRB = mainParentView.findViewById(R.id.secondMonthRB);
        String thirdMonth_viewTag = firstMonthRB.getTag().toString();
        String fourthMonth_viewTag = secondMonthRB.getTag().toString();
        boolean firstMonthRBValue = false;
        boolean secondMonthRBValue = false;
        try {
            firstMonthRBValue = getItemConfigureJson(thirdMonth_viewTag).getBoolean("value");
        } catch (JSONException ej) {
            Log.e(LOG_TAG, "afterConfigureInflateView()  rb1B E:"+ej.getMessage());
        }
        try {
            secondMonthRBValue = getItemConfigureJson(fourthMonth_viewTag).getBoolean("value");
        } catch (JSONException ej) {
            Log.e(LOG_TAG, "afterConfigureInflateView()  rb2B E:"+ej.getMessage());
        }
        // secondMonthRB is checked whenever firstMonthRB is not stored as true, including when
        // nothing is stored.
        if(firstMonthRBValue){
            radioGroup.check(R.id.firstMonthRB);
        }
        else {
            radioGroup.check(R.id.secondMonthRB);
        }
    }

    //region VIEW
    private void disableLayout(LinearLayout layout, boolean enable) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(enable);
        }
    }
    //endregion
    @Override
    public void configureView(View view) {
        // The base configuration runs first, then the call-specific listeners are attached.
        super.configureView(view);
        configureViewCall(view);
    }

    /**
     * Attaches listeners by view tag; views with any other tag get none here. The listeners
     * capture jo, the item object for this tag, and write the user's choice into its "value".
     */
    private void configureViewCall(View view) {
        String tag = (String) view.getTag();

        JSONObject jo = getItemConfigureJson(tag);

        // A null or empty tag gets no listener.
        if (TextUtils.isEmpty(tag)) return;
        switch(tag) {
            case "repeatCheckBox":
                if (view instanceof CheckBox) {
                    final LinearLayout ll = mainParentView.findViewById(R.id.repeat_layout);
                    ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                // Stores the flag that saveDataToJson does not copy itself, so
                                // sendCallToACTEssentialCrm can read repeatCheckBox later.
                                jo.put("value",isChecked);
                                if (isChecked) {
                                    ll.setVisibility(View.VISIBLE);
                                } else {
                                    ll.setVisibility(View.GONE);
                                }
                            } catch(Exception e) {
                                Log.e(LOG_TAG, String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                            }
                        }
                    });
                }
                break;
            case "onceTypeSpinner":
                final LinearLayout weeks_layout = mainParentView.findViewById(R.id.weeks_layout);
                final LinearLayout months_layout = mainParentView.findViewById(R.id.months_layout);
                if(view instanceof Spinner) {
                    ((Spinner) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Positions 1 and 2 match the onceType cases used when building
                            // recurSpec.
                            if(position==1) {
                                weeks_layout.setVisibility(View.VISIBLE);
                            }else {
                                weeks_layout.setVisibility(View.GONE);
                            }
                            if(position==2) {
                                months_layout.setVisibility(View.VISIBLE);
                            }else {
                                months_layout.setVisibility(View.GONE);
                            }
                            // The position is written both through setValue and into jo.
                            setValue("onceTypeSpinner", position);
                            try {
                                jo.put("value",position);
                            } catch (JSONException ej){
                                Log.d(LOG_TAG, "configureView; E1:"+ej.getMessage(), 5);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                break;
            case "endsRG":
                ((RadioGroup)view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        // Each end option enables only its own input layout and writes the three
                        // exclusive flags; sendCallToACTEssentialCrm reads secondERB and thirdERB
                        // to build seriesEnd.
                        if (checkedId == R.id.thirdERB) {
                            LinearLayout second_rb_layout = mainParentView.findViewById(R.id.second_rb_layout);
                            disableLayout(second_rb_layout,false);
                            LinearLayout onDateLayout = mainParentView.findViewById(R.id.onDateLayout);
                            disableLayout(onDateLayout,true);
                            setValue("firstERB",false);
                            setValue("secondERB",false);
                            setValue("thirdERB",true);
                        } else if (checkedId == R.id.secondERB) {
                            LinearLayout second_rb_layout2 = mainParentView.findViewById(R.id.second_rb_layout);
                            disableLayout(second_rb_layout2,true);
                            LinearLayout onDateLayout2 = mainParentView.findViewById(R.id.onDateLayout);
                            disableLayout(onDateLayout2,false);
                            setValue("firstERB",false);
                            setValue("secondERB",true);
                            setValue("thirdERB",false);
                        } else if (checkedId == R.id.firstERB) {
                            LinearLayout second_rb_layout1 = mainParentView.findViewById(R.id.second_rb_layout);
                            disableLayout(second_rb_layout1,false);
                            LinearLayout onDateLayout1 = mainParentView.findViewById(R.id.onDateLayout);
                            disableLayout(onDateLayout1,false);
                            setValue("firstERB",true);
                            setValue("secondERB",false);
                            setValue("thirdERB",false);
                        }
                    }
                });
                break;
            case "radioR":
                ((RadioGroup)view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        // These exclusive flags are what afterConfigureInflateView restores and
                        // what the monthly recurrence reads through firstMonthRB.
                        if (checkedId == R.id.firstMonthRB) {
                            setValue("firstMonthRB",true);
                            setValue("secondMonthRB",false);
                        } else if (checkedId == R.id.secondMonthRB) {
                            setValue("firstMonthRB",false);
                            setValue("secondMonthRB",true);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    //endregion configure()
//region save data to json
    @Override
    public boolean saveDataToJson() {
        View currentView = mainParentView;
        String tag = (String) currentView.getTag();

        Log.e(LOG_TAG, "saveDataToJson() Start Save Json; typeDataSend =  " + typeDataSend);
        JSONObject json = getItemConfigureJson(tag);

        EditText titleEdit = mainParentView.findViewById(R.id.title_edit);
        EditText detailsEdit = mainParentView.findViewById(R.id.details_edit);
        EditText noteEdit = mainParentView.findViewById(R.id.note_edit);
        CheckBox status_checkbox = mainParentView.findViewById(R.id.status_checkbox);
        TextView setTimeView = mainParentView.findViewById(R.id.set_time);
        Spinner once_type_spinner = mainParentView.findViewById(R.id.once_type_spinner);
        EditText after = mainParentView.findViewById(R.id.after_edit);

        setValue(status_checkbox.getTag().toString(), status_checkbox.isChecked());
        // The spinner position is stored, not its label, which is why the send path adds 1.
        setValue(once_type_spinner.getTag().toString(),once_type_spinner.getSelectedItemPosition());
        // viewDateText mirrors the start date; optLong gives 0 when fromDateText holds no number.
        setValue("viewDateText",getItemConfigureJson("fromDateText").optLong("value"));
        setValue(titleEdit.getTag().toString(), titleEdit.getText().toString());
        // The occurrence count is stored as text and parsed only when a series with a count is
        // sent.
        setValue(after.getTag().toString(), after.getText().toString());
        setValue(noteEdit.getTag().toString(), noteEdit.getText().toString());
        setValue(detailsEdit.getTag().toString(), detailsEdit.getText().toString());
        {

            CheckBox sunCheckBox = this.mainParentView.findViewById(R.id.sunCheckBox);
            CheckBox monCheckBox = this.mainParentView.findViewById(R.id.monCheckBox);
            CheckBox tueCheckBox = this.mainParentView.findViewById(R.id.tueCheckBox);
            CheckBox wedCheckBox = this.mainParentView.findViewById(R.id.wedCheckBox);
            CheckBox thrCheckBox = this.mainParentView.findViewById(R.id.thrCheckBox);
            CheckBox friCheckBox = this.mainParentView.findViewById(R.id.friCheckBox);
            CheckBox satCheckBox = this.mainParentView.findViewById(R.id.satCheckBox);
            setValue(sunCheckBox.getTag().toString(), sunCheckBox.isChecked());
            setValue(monCheckBox.getTag().toString(), monCheckBox.isChecked());
            setValue(tueCheckBox.getTag().toString(), tueCheckBox.isChecked());
            setValue(wedCheckBox.getTag().toString(), wedCheckBox.isChecked());
            setValue(thrCheckBox.getTag().toString(), thrCheckBox.isChecked());
            setValue(friCheckBox.getTag().toString(), friCheckBox.isChecked());
            setValue(satCheckBox.getTag().toString(), satCheckBox.isChecked());
        }
        // The title is checked first; the date order is only checked once a title is present.
        if (!TextUtils.isEmpty(titleEdit.getText())) {
            boolean require = require( "fromDateText", "fromTimeText", "toDateText", "toTimeText");
            if (!require) {
                Toast.makeText(context,R.string.error_end_dt_lt_start_dt,Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }
        } else {

            Toast.makeText(context,context.getString(R.string.error_field_required),Toast.LENGTH_LONG).show();
            // Making the field focusable in touch mode lets requestFocus move focus to it, so the
            // error is shown on the title.
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            titleEdit.setError(context.getString(R.string.error_field_required));
            return false;
        }
    }

    /**
     * Merges each side's date and time with DateTimeUtils.sumDateWithTimeToUTC and returns true
     * when the end is not before the start, so equal instants pass. For example, a start of 10:00
     * and an end of 09:30 on the same day gives false.
     */
    private boolean require(String startViewTag1, String startViewTag1TimeCB, String endViewTag1, String endViewTag1TimeCB) {
        JSONObject jsonObject = new JSONObject();
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMillis = calendar.getTimeInMillis();
        long data = getItemConfigureJson(startViewTag1).optLong("value", -1); // get data from json
        if (data == -1) data = currentTimeInMillis; // if json is not initialize in configure(), then set current date in millis
        long timeStart = getItemConfigureJson(startViewTag1TimeCB).optLong("value", -1); // get time from json
        if (timeStart == -1) timeStart = currentTimeInMillis; // if json is not initialize in configure(), then set current time in millis
        long milliOfStartDateWithTime = DateTimeUtils.sumDateWithTimeToUTC(data, timeStart, false); // get start activity date in millis

        long endDate = getItemConfigureJson(endViewTag1).optLong("value", -1); // get end date from json
        if (endDate == -1) endDate = currentTimeInMillis; // if json is not initialize in configure(), then set current date in millis
        long endTime;
        // An empty end-time tag means there is no end-time field, so the current time is used.
        if(endViewTag1TimeCB.equalsIgnoreCase("")) {
            endTime = currentTimeInMillis;
        }
        else {
            endTime = getItemConfigureJson(endViewTag1TimeCB).optLong("value", -1); // get end time from json
            if (endTime == -1) endTime = currentTimeInMillis; // if json is not initialize in configure(), then set current time in millis
        }
        long milliOfEndDateWithTime = DateTimeUtils.sumDateWithTimeToUTC(endDate, endTime, false); // get end activity date in millis

        return (milliOfEndDateWithTime < milliOfStartDateWithTime) ? false : true; // if end date less than start date, then return "false" else "true"
    }
}
