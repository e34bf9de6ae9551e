/*
 * Talks to an MS Dynamics CRM organization data service over REST. It reads one Contact record and
 * one Lead record, turns their field names and types into JSON descriptions, and filters field
 * names that look custom. It also creates Lead or Contact records by POST, merging in extra field
 * values. The bearer token comes from CrmData. On a 401 response, both request methods call
 * getMsdynamicsCrmConstantBaseUrl and then call themselves again, but only if CrmData's key has
 * changed by then. Failures are logged and end as an empty string or a short or empty array, not
 * as exceptions.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.RestClient;
import com.fenvidex.phone2crm.structure.ContactInfo;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSDynamicsCustom {

    private final static String LOG_TAG = "MSDynamicsCustom";

    /**
     * Builds an array of up to two objects: first the Contact fields, then the Lead fields. Each
     * object maps a field name to its m:type value. An OptionSetValue field instead maps to an
     * object with a single "Value" key. If the Contact step throws, the outer catch returns an
     * empty array. If only the Lead step throws, the array holds just the Contact object.
     */
    public static JSONArray listCustomFields(Context context) {
        JSONArray userList = new JSONArray();

        try {

            JSONObject contactJson = new JSONObject();
            // Only the first m:properties element is read, which holds the properties of the one
            // record the $top=1 query returns.
            Element contactProperties = (Element) Utils.getDocument(
                    getCustomFields(context, false)).getElementsByTagName("m:properties").item(0);
            NodeList allName = contactProperties.getChildNodes();
            for (int k = 0; k < allName.getLength(); k++) {
                if (!(allName.item(k) instanceof Element))
                    continue;

                Element name = (Element) allName.item(k);
                // Drops the first two characters of the tag, so a tag such as "x:Name" becomes the
                // key "Name". This assumes every child tag carries a two-character prefix.
                String tagName = name.getTagName().substring(2);
                NamedNodeMap attributes = name.getAttributes();
                for(int i = 0; i < attributes.getLength(); ++i)
                {
                    Node attribute = attributes.item(i);
                    // Only the m:type attribute is used, so a property element without it adds
                    // nothing to the JSON.
                    if(attribute.getNodeName().equalsIgnoreCase("m:type"))
                    {
                        String prefix_type = attribute.getNodeValue();
                        Log.d(LOG_TAG, "contactprefix_type" +prefix_type + "_tagname_" + tagName);
                        // valueToPut starts as the type string and is overwritten by every
                        // attribute of every child element, so the last attribute of the last
                        // child wins. With no child elements, "Value" stays the type string
                        // itself.
                        if(prefix_type.contains("OptionSetValue")) {
                            JSONObject optionString = new JSONObject();
                            String valueToPut = prefix_type;
                            try{
                                NodeList optionSetValues = name.getChildNodes();
                                for (int j = 0; j < optionSetValues.getLength(); ++j) {
                                    if (optionSetValues.item(j) instanceof Element) {
                                        NamedNodeMap valueAndLabel = ((Element) optionSetValues.item(j)).getAttributes();
                                        for (int l = 0; l < valueAndLabel.getLength(); ++l) {
                                            Node temp = valueAndLabel.item(l);
                                            valueToPut = temp.getNodeValue();
                                        }
                                    }
                                }
                            }catch(Exception e){
                                Log.d(LOG_TAG, "listCustomFields; E:"+ e.getMessage(), 5);
                            }
                            optionString.put("Value", valueToPut);
                            contactJson.put(tagName, optionString);
                        }else{
                            contactJson.put(tagName, prefix_type);
                        }
                    }
                }
            }

            Log.d(LOG_TAG, "userList: 1" + contactJson.toString());
            userList.put(contactJson);

            // The Lead step has its own try, so a failure here keeps the Contact object already
            // added to the array.
            try {
                JSONObject leadJson = new JSONObject();
                Element leadProperties = (Element) Utils.getDocument(
                        getCustomFields(context, true)).getElementsByTagName("m:properties").item(0);
                NodeList allLeadNames = leadProperties.getChildNodes();
                for (int k = 0; k < allLeadNames.getLength(); k++) {
                    if (!(allLeadNames.item(k) instanceof Element))
                        continue;

                    Element leadName = (Element) allLeadNames.item(k);
                    String tagName = leadName.getTagName().substring(2);
                    NamedNodeMap leadAttributes = leadName.getAttributes();
                    for(int i = 0; i < leadAttributes.getLength(); ++i)
                    {
                        Node leadAttribute = leadAttributes.item(i);
                        if(leadAttribute.getNodeName().equalsIgnoreCase("m:type"))
                        {
                            String prefix_type = leadAttribute.getNodeValue();
                            Log.d(LOG_TAG, "prefix_type" +prefix_type + "_tagname_" + tagName);
                            if(prefix_type.contains("OptionSetValue")) {
                                JSONObject optionString = new JSONObject();
                                String valueToPut = prefix_type;
                                try{
                                    NodeList optionSetValues = leadName.getChildNodes();
                                    for (int j = 0; j < optionSetValues.getLength(); ++j) {
                                        if (optionSetValues.item(j) instanceof Element) {
                                            NamedNodeMap valueAndLabel = ((Element) optionSetValues.item(j)).getAttributes();
                                            for (int l = 0; l < valueAndLabel.getLength(); ++l) {
                                                Node temp = valueAndLabel.item(l);
                                                valueToPut = temp.getNodeValue();
                                            }
                                        }
                                    }
                                }catch(Exception e){
                                    Log.d(LOG_TAG, "listCustomFields; E:"+ e.getMessage(), 5);
                                }
                                optionString.put("Value", valueToPut);
                                leadJson.put(tagName, optionString);
                            }else{
                                leadJson.put(tagName, prefix_type);
                            }
                        }
                    }
                }
                userList.put(leadJson);
            } catch (Exception e) {
                Log.e(LOG_TAG, "listCustomFields1; message: " + e.getMessage());
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "listCustomFields; message: " + e.getMessage());
        }
        Log.d(LOG_TAG, "userList: " + userList.toString());

        return userList;
    }

    /**
     * Keeps only the string entries that pass checkString, in their original order. Non-string
     * entries go through optString, and a missing entry becomes "", which fails the pattern.
     */
    public static JSONArray filterCustomFields(JSONArray trimmedNameData)
    {
        JSONArray finalArray = new JSONArray();
        for(int i = 0; i < trimmedNameData.length(); ++i)
        {
            if(MSDynamicsCustom.checkString(trimmedNameData.optString(i)))
                finalArray.put(trimmedNameData.optString(i));
        }
        return finalArray;
    }

    /**
     * Hands the names, as JSON text in the "name" extra, to the FieldList activity. It returns at
     * once with a new empty array, so the activity's outcome never reaches the caller.
     */
    public static JSONArray lookForCustomFields(JSONArray nameData) {
        JSONArray finalArray = new JSONArray();

        Intent intent = new Intent(Phone2CrmApplication.getAppContext(), FieldList.class);
        intent.putExtra("name", nameData.toString());
        Phone2CrmApplication.getAppContext().startActivity(intent);

        return finalArray;
    }

    /**
     * Both patterns must match the whole string. A name passes if it has exactly three word
     * characters, then "_", then only word characters, e.g. "abc_field". It is rejected if those
     * first three characters are each one of a, c, i or "_", so "aci_x" and "cca_x" both fail.
     * Because \w includes "_", "a__b" passes, while "ab_x-y" fails on the "-".
     */
    public static boolean checkString(String str)
    {
        final String match = "^[\\d\\w]{3}[_][\\d\\w]*";
        final String match_aci = "^[aci_]{3}[_][\\d\\w]*";
        return str.matches(match) && !str.matches(match_aci);
    }

    /**
     * Requests one "Lead" or "Contact" record to read the list of its fields
     * @param lead - true for "Lead", false for "Contact"
     * @return - response with the fields and their types, or blank if any errors
     */
    public static String getCustomFields(Context context, boolean lead) {
        try {
            String token = CrmData.getCrmKey();
            if (TextUtils.isEmpty(token) && !ErrorLog.isError())
                return "";
            Log.d(LOG_TAG, "getCustomFields  lead - " + lead, 5);

            // $top=1 limits the reply to a single record, which is enough to see every field with
            // its type.
            String query_link = lead ? "/xrmservices/2011/organizationdata.svc/LeadSet?$top=1"
                    : "/xrmservices/2011/organizationdata.svc/ContactSet?$top=1";
            // Trailing non-word characters are stripped from the stored URL so the path joins with
            // a single slash.
            String urlStr = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), query_link);
            RestClient client = new RestClient(urlStr);
            client.addHeader(RestClient.CONTENT_TYPE_HEADER, RestClient.CONTENT_TYPE_JSON_DEFAULT);
            client.addHeader("Authorization", "Bearer " +token);
            Log.d(LOG_TAG, "getCustomFields; url: " + urlStr, 3);

            JSONObject json = new JSONObject();
            client.setJSON(json);

            client.execute(RestClient.GET_METHOD);
            String res = client.getResponse();

            Log.d(LOG_TAG,"responcecode: " +client.getResponseCode());
            if (!TextUtils.isEmpty(res))
                Log.d(LOG_TAG, "getCustomFields; response = " + res.substring(0, Math.min(500, res.length())), 5);
            // On 200 or 201 the raw body is returned; listCustomFields parses it as XML.
            if (client.getResponseCode() == 201 || client.getResponseCode() == 200) {
                return res;
            } else if (client.getResponseCode() == 401) {
                String oldToken = CrmData.getCrmKey();
                getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
                if (!CrmData.getCrmKey().equalsIgnoreCase(oldToken)) {
                    Log.d(LOG_TAG, "getCustomFields; try 2nd attempt", 5);
                    return getCustomFields(context, lead);
                }
            } else {
                // For any other status the body is read as a JSON error object, and "" comes back
                // either way. A body of another shape throws and lands in the catch below.
                JSONObject jsonObject=new JSONObject(res);
                JSONObject error = jsonObject.getJSONObject("error");
                JSONObject errorMessage = error.getJSONObject("message");

                String message = errorMessage.optString("value");
                if (!TextUtils.isEmpty(message))
                    return "";
            }
        } catch (Exception e) {
            // Any exception, including a failed parse of an error body, records the
            // unable-to-resolve-host message in ErrorLog.
            Log.e(LOG_TAG, "getCustomFields; E: " + e.getMessage());
            ErrorLog.set(0,
                    context.getString(R.string.unable_resolve_host), "");
        }

        return "";


    }

    //	Удаляет ошибочный символ типа "дроби" из хоста
    public static String trimEndingW(String crmUrl) {
        // (.*\w) is greedy, so group 1 ends at the last word character: "host/" becomes "host" and
        // "a.b//" becomes "a.b". A string with no word character does not match and is returned
        // unchanged, as are null and empty input.
        if (!TextUtils.isEmpty(crmUrl)) {
            Matcher m = Pattern.compile("(.*\\w)\\W*").matcher(crmUrl);
            if (m.matches())
                crmUrl = m.group(1);
        }
        return crmUrl;
    }

    /**
     * Returns the stored security key, or (if it is empty or popUpOnAuth is set)
     * the base URL found in the organization data service page
     *
     * @return the value found, or "" if not found or some error
     */
    public static String getMsdynamicsCrmConstantBaseUrl(Context context, String crmUrl, boolean popUpOnAuth) {
        Log.d(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl", 5);
        String securityKey;
        // The stored key is returned early only when popUpOnAuth is false. The 401 handlers pass
        // true, so they always fetch the service page.
        if (!TextUtils.isEmpty(securityKey = CrmData.getCrmSecurityKey()))
            if (!popUpOnAuth) return securityKey;

        try {
            crmUrl = trimEndingW(crmUrl) +"/xrmservices/2011/organizationdata.svc";

            Log.d(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl1; url: " + crmUrl, 10);
            RestClient client = new RestClient(crmUrl);
            client.execute(RestClient.GET_METHOD);
            String response = client.getResponse();
            if (client.getResponseCode() == 200) {
                String baseUrl=null;
                // The markers are tried in this order, and the first non-empty extraction is
                // returned.
                String[] stringArray = {"Constants.BASE_URL", "Constants.SIGNOUTFORGET_URL_TEMPLATE", "post\" action"};
                for (String str : stringArray) {
                    baseUrl = findMsDynamBaseUrlInResponse(response, str);
                    if (!TextUtils.isEmpty(baseUrl))
                        return baseUrl;
                }

                // A 200 page with none of the markers yields "".
                return "";
            } else
                Log.e(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl response "
                        + response);
        } catch (Exception e) {
            Log.e(LOG_TAG,
                    "getMsdynamicsCrmConstantBaseUrl E: " + e.getMessage());

        }

        return "";
    }

    /**
     * Looks at no more than the 80 characters after the marker. It returns null if the marker is
     * absent and "" if the pattern finds nothing. Group 1 (leading non-word characters) is
     * replaced with "", so the result is group 2: a word character followed by word characters or
     * hyphens, which must be followed by "/". For example, text after the marker like ` =
     * "ab-cd/x` gives "ab-cd".
     */
    private static String findMsDynamBaseUrlInResponse(String response, String stringToFind) {
        int start = response.indexOf(stringToFind);
        if (start < 0) {
            return null;
        }
        return hidePartStr(response.substring(start + stringToFind.length(), Math.min(response.length(), start + stringToFind.length() + 80)), "(^\\W*)(\\w[\\w\\-]+)\\/\\.*", 1, "");
    }

    /**
     * Takes the first match and joins all of its groups in order, putting hideStar in place of
     * group numbGr. Text outside the groups is dropped. For example, "ab-12" with "(\\w+)-(\\d+)",
     * numbGr 2 and hideStar "**" gives "ab**". It returns "" when numbGr is below 1, when nothing
     * matches, when there are fewer groups than numbGr, or when the pattern fails to compile.
     */
    public static String hidePartStr(String value, String regularExp, int numbGr, String hideStar) {
        if (numbGr < 1) {
            Log.e(LOG_TAG, "hidePartStr; E0: numbGr < 1");
            return "";
        }
        try {
            Pattern mainPattern = Pattern.compile(regularExp);
            Matcher m = mainPattern.matcher(value);
            if (m.find()) {
                if (m.groupCount() < numbGr) {
                    return "";
                }
                StringBuffer sb = new StringBuffer();
                for (int i = 1; i < m.groupCount() + 1; i++) {
                    sb.append(i == numbGr ? hideStar : m.group(i));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "hidePartStr; E: " + e.getMessage(), 1);
        }
        return "";
    }

    /**
     * An accountType of 0 makes a Lead, and any other value makes a Contact. On 201 the method
     * returns JSON text with "name" and "id"; otherwise it returns "".
     */
    public static String createContactInMSDynamicsCrm(Context context, ContactInfo contactInfo, JSONObject customEntityContact) {
        try {
            String token = CrmData.getCrmKey();
            if (TextUtils.isEmpty(token)) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, context
                            .getString(R.string.token_missing), "");
                return "";
            }

            boolean lead = contactInfo.accountType == 0;

            Log.d(LOG_TAG, "sendToMsDynamicsCrm  lead - " + lead, 5);

            JSONObject json = lead ?

                    getMsDynamicsLeadJson(context, contactInfo)
                    : getMsDynamicsContactJson(context, contactInfo);

            String pathPart = String.format("/xrmservices/2011/organizationdata.svc/%sSet", lead ? "Lead"
                    : "Contact");
            // Object values, such as the {"Value": ...} option entries from listCustomFields, are
            // copied as they are, and every other value is copied as a string. A key that matches
            // a base field overwrites it.
            if (customEntityContact != null) {
                Log.d(LOG_TAG, "transferredcustomentity- " + customEntityContact.toString(), 5);
                Iterator<?> keysIter = customEntityContact.keys();
                while (keysIter.hasNext()) {
                    String key = (String) keysIter.next();
                    if (customEntityContact.optJSONObject(key) != null) {
                        if (customEntityContact.optJSONObject(key).optString("Value") != null) {
                            if (customEntityContact.optJSONObject(key).optString("Value") != null)
                                json.put(key, customEntityContact.optJSONObject(key));
                        }
                    } else {
                        if (customEntityContact.optString(key) != null) {
                            json.put(key, customEntityContact.optString(key));
                        }
                    }


                }

            }

            String urlStr = String.format("%s%s", trimEndingW(CrmData
					.getCrmUrl()), pathPart);
            RestClient client = new RestClient(urlStr);
            client.addHeader(RestClient.CONTENT_TYPE_HEADER, RestClient.CONTENT_TYPE_JSON_DEFAULT);
            client.addHeader("Accept", "application/json");
            client.addHeader("Authorization", "Bearer " +token);
            client.setJSON(json);

            Log.d(LOG_TAG, "sendToCrm; url: " + urlStr, 3);
            Log.d(LOG_TAG, "sendToCrm; Json: " + json.toString(), 3);
            client.execute(RestClient.POST_JSON_METHOD);


            String res = client.getResponse();
            if (!TextUtils.isEmpty(res))
                Log.d(LOG_TAG, "sendToCrm; response = " + res.substring(0, Math.min(500, res.length())), 5);
            // Only 201 counts as success here. The id is the text between the first "guid'" and
            // the first "')", so "...guid'42')" gives "42".
            if (client.getResponseCode() == 201) {
                // The id of the created record follows "guid'" in the response
                String id = res.substring(res.indexOf("guid'") + 5, res.indexOf("')"));
                // optString gives "" for a missing key, and trim removes the extra space, so a
                // record with no first name is named by its last name alone.
                String name = json.optString("FirstName").concat(" ")
                        .concat(json.optString("LastName")).trim();

                JSONObject result = new JSONObject().put("name",name);
                result.put("id",id);
                return result.toString();

            } else if (client.getResponseCode() == 401) {
                String oldToken = CrmData.getCrmKey();
                getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
                if (!CrmData.getCrmKey().equalsIgnoreCase(oldToken)) {
                    Log.d(LOG_TAG, "createContactInMSDynamicsCrm; try 2nd attempt", 5);
                    return createContactInMSDynamicsCrm(context, contactInfo, customEntityContact);
                }
            } else {
                // A non-empty message and an empty one both end in "". A body that is not this
                // JSON shape throws, and the exception is logged below.
                String message = new JSONObject(res).getJSONObject("error").getJSONObject("message")
                        .optString("value");
                if (!TextUtils.isEmpty(message)) {
                    Log.d(LOG_TAG, "createContactInMSDynamicsCrm; message: " + message);
                    return "";
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "createContactInMSDynamicsCrm; E: " + e.getMessage());

        }
        return "";
    }

    /**
     * Lead fields: the company goes under "CompanyName", and a fixed "Subject" is always added.
     * Under org.json, putting a null value removes the key, so null fields are simply left out.
     */
    private static JSONObject getMsDynamicsLeadJson(Context context,
                                                       ContactInfo contactInfo) {
        JSONObject res = new JSONObject();
        try {
            res.put("FirstName", contactInfo.firstName);
            res.put("LastName", contactInfo.lastName);
            res.put("Description", contactInfo.description);
            res.put("Telephone1", contactInfo.number);
            res.put("CompanyName", contactInfo.company);

            res.put("Subject", "CallTracker for MS Dynamics");

        } catch (JSONException e) {
            Log.e(LOG_TAG, "getMsDynamicsLeadJson; E: " + e.getMessage());
        }

        return res;
    }

    /**
     * Contact fields: unlike the Lead version, the company goes under "Company" and no subject is
     * set.
     */
    private static JSONObject getMsDynamicsContactJson(Context context,
                                                    ContactInfo contactInfo) {
        JSONObject res = new JSONObject();
        try {
            res.put("FirstName", contactInfo.firstName);
            res.put("LastName", contactInfo.lastName);
            res.put("Description", contactInfo.description);
            res.put("Telephone1", contactInfo.number);
            res.put("Company", contactInfo.company);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getMsDynamicsContactJson; E: " + e.getMessage());
        }

        return res;
    }

}
