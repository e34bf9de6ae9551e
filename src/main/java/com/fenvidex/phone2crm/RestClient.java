/*
 * Builds and sends one HTTP request per execute call and keeps the outcome on the instance for the
 * caller to read. A caller first loads state through the add and set methods: params, headers,
 * cookies, a JSON or XML body, multipart fields and one file, and the TLS and certificate
 * switches. It then calls execute with one of the method constants and afterwards reads
 * getResponseCode, getResponse, getErrorMessage, getHeader and getCookies. Every branch but PATCH
 * opens its own HttpURLConnection, applies the caller's headers, adds a default User-Agent (and in
 * most body-carrying branches a default Content-Type) only when the caller gave none, writes the
 * body and reads the reply as newline-joined text. Response headers and Set-Cookie values go into
 * lists that stay on the instance across calls.
 */
package com.fenvidex.phone2crm;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * An instance is stateful and tied to the url given to the constructor. Nothing in this class
 * clears headerList, cookieList or headers, so reusing one instance for several execute calls
 * accumulates entries from every call.
 */
public class RestClient {

    private static final String LOG_TAG = "RestClient";
    /**
     * Name/value pairs sent as the URL query string for GET, DELETE, POST_JSON/XML and PUT, and as
     * the form body for POST and PUT_METHOD_NOJSON. Each value is URL-encoded; names are inserted
     * as given.
     */
    private ArrayList<NameValuePair> params;
    /**
     * Text fields that only the multipart branch writes, each as its own form-data part.
     */
    private ArrayList<NameValuePair> multipleParams;
    /**
     * Applied in insertion order with setRequestProperty, or with OkHttp's header in the PATCH
     * branch, so a later entry with the same name replaces an earlier one on the wire.
     */
    private ArrayList<NameValuePair> headers;
    /**
     * Joined as name=value pairs separated by ';' into one Cookie header. The DELETE and multipart
     * branches do not send them.
     */
    private ArrayList<NameValuePair> cookies;
    /**
     * Holds the name=value part of each Set-Cookie value received, in arrival order;
     * getCookies(String) searches it.
     */
    private List<String> cookieList = new ArrayList<>();
    /**
     * Each named response header with its last value, appended by getCookies(HttpURLConnection)
     * and searched by getHeader.
     */
    private ArrayList<NameValuePair> headerList = new ArrayList<>();
    private String url;
    private String mashapeKey;
    /**
     * Stays 0 until a branch reads a status; the early returns for a missing JSON or XML body also
     * leave it at 0.
     */
    private int responseCode;
    private String errorMessage;
    /**
     * Body text of the last reply, or an "Error; ..." message when execute returned early because
     * the body to send was missing.
     */
    private String response;
    private int usedMethod = 0;
    /**
     * When true, every HttpURLConnection branch passes its connection through trustEveryone right
     * after opening it; the PATCH branch does not look at it.
     */
    private boolean usedSelfSignedCertificate = false;
    /**
     * null means no JSON body was set, which makes POST_JSON_METHOD and PUT_METHOD return early;
     * an empty string passes that check and is sent as an empty body.
     */
    private String jsonData = null;
    /**
     * POST_XML_METHOD refuses both null and the empty string here.
     */
    private String xmlData = null;
    /**
     * When true, the GET, POST, POST_JSON/XML, DELETE, PUT and PUT_METHOD_NOJSON branches call
     * setDefaultProtocolTLS_1_X on their connection.
     */
    private boolean isEnableTLS_1_1 = false;
    /**
     * Applied only by the GET, POST and POST_JSON/XML branches; the others keep the connection's
     * default redirect behaviour.
     */
    private boolean bAllowRedirect = true;
    /**
     * Milliseconds; 0 or a negative value leaves the connection default. Applied only by the GET,
     * POST and POST_JSON/XML branches.
     */
    private int connectTimeout = 0;

    /**
     * Replaced on each getCookies(HttpURLConnection) call and null before the first one.
     */
    private Map<String, List<String>> headerFieldsMap;

    /**
     * Both fields are set together by addMultipartFilePart; the multipart branch builds a File
     * from the path, so it needs that call first.
     */
    private String multipartMethodFieldName;
    private String multipartMethodUploadFileName;
    /**
     * Multipart headers and part separators end with CR LF, as the form-data format requires.
     */
    private final static String LINE_FEED = "\r\n";

    /**
     * Values accepted by execute. Any other value matches no case, so execute sends nothing and
     * leaves response null and responseCode 0.
     */
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;
    public static final int POST_JSON_METHOD = 3;
    public static final int POST_XML_METHOD = 4;
    public static final int DELETE_METHOD = 5;
    public static final int PUT_METHOD = 6;
    public static final int PATCH_JSON_METHOD = 7;
    public static final int PUT_METHOD_NOJSON = 8;
    public static final int POST_MULTIPART_METHOD = 9;

    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * The defaults below are used only when no caller header has the same name, compared without
     * regard to case.
     */
    public static final String CONTENT_TYPE_JSON_DEFAULT = "application/json";
    public static final String CONTENT_TYPE_XML_DEFAULT = "application/xml";
    /**
     * Default Content-Type for POST, PUT_METHOD_NOJSON and also PATCH_JSON_METHOD when the caller
     * added no Content-Type header.
     */
    public static final String CONTENT_TYPE_POST_DEFAULT = "application/x-www-form-urlencoded; charset=utf-8";
    public static final String USER_AGENT_DEFAULT = "Phone2Crm 1.00.00";


    /**
     * The url is stored unchanged. Branches that add a query string append it directly, so a url
     * that already holds a '?' ends up with a second one, for example "a?x=1" plus "?y=2".
     */
    public RestClient(String url)
    {
        this.url = url;
        params = new ArrayList<>();
        headers = new ArrayList<>();
        cookies = new ArrayList<>();
        multipleParams = new ArrayList<>();

    }

    /**
     * Has effect only on HTTPS URLs on devices below API 21, because setDefaultProtocolTLS_1_X
     * returns early otherwise.
     */
    public void setEnableTLS_1_1(boolean bIsEnableTLS_1_1)
    {
        isEnableTLS_1_1 = bIsEnableTLS_1_1;
    }

    /**
     * Replaces both hostname checking and certificate chain checking on an HTTPS connection; a
     * plain HTTP connection is left untouched. It has to run before the connection connects,
     * because the verifier and socket factory are used when the TLS handshake is made. A failure
     * while building the SSL context is only logged, and the socket factory then stays as it was,
     * though the verifier may already have been set.
     */
    public static void trustEveryone(HttpURLConnection connection) {
        Log.d(LOG_TAG, "trustEveryone", 1);
        if (!(connection instanceof HttpsURLConnection)) return;
        try {
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                @Override
            public boolean verify(String hostname, SSLSession session) {
                    // Returns false for one fixed host name and true for every other name, so the
                    // session's certificate names are never compared with the host.
                    if (hostname.equalsIgnoreCase("www.asdasdad.com"))
                        return false;
                    else
                        return true;
                }
            });
            SSLContext context = SSLContext.getInstance("TLS");
            // Both check methods return without throwing, so any chain is accepted; a null key
            // manager array makes init use the default key managers.
            context.init(null, new X509TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(
                        X509Certificate[] chain, String authType)
                        throws CertificateException {
                }

                @Override
                public void checkServerTrusted(
                        X509Certificate[] chain, String authType)
                        throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[] {};
                }
            } }, new SecureRandom());
            ((HttpsURLConnection) connection).setSSLSocketFactory(context
                    .getSocketFactory());

        } catch (Exception e) {
            Log.e(LOG_TAG, "trustEveryone - " + e.getMessage(), 1);
        }
    }

    public String getResponse() {
        return response;
    }

    /**
     * Set only when a branch catches an exception. execute does not reset it, so a later
     * successful call can leave an older message in place.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Add parameter for GET/POST method
     * @param name name
     * @param value value
     */
    public void addParam(String name, String value) {
        // Values are URL-encoded when the request is built; names are not, so a name with '&' or
        // '=' changes how the server splits the string.
        params.add(new NameValuePair(name, value));
    }

    /**
     * Add request header
     * @param name name
     * @param value value
     */
    public void addHeader(String name, String value) {
        headers.add(new NameValuePair(name, value));
    }

    /**
     * Add text field for multiplePart POST method
     * @param name name of textfield
     * @param value value
     */
    public void addMultipleParam(String name, String value) {
        multipleParams.add(new NameValuePair(name, value));
    }

    /**
     * Add file for multiplePart POST method
     * @param nameOfTextarea name of textfield
     * @param fileName value
     */
    public void addMultipartFilePart(String nameOfTextarea, String fileName)
    {
        // Only one file per request: a second call replaces both the field name and the path.
        multipartMethodFieldName = nameOfTextarea;
        multipartMethodUploadFileName = fileName;
    }

    /**
     * Add cookies in cookie string variable
     * @param name name
     * @param value value
     */
    public void addCookies(String name, String value) {
        // Duplicate names are kept and both are sent, in the order added.
        cookies.add(new NameValuePair(name, value));
    }


    /**
     * getHeaderFieldsMap - after executin<br>
     *  Example: <br>
     *  for (String key : client.getHeaderFieldsMap().keySet()) {<br>
     *      if ("Set-Cookie".equalsIgnoreCase(key)) {<br>
     *      <br>
     * @return headerFieldsMap
     */
    public Map<String, List<String> > getHeaderFieldsMap()
    {
        // Returns the connection's own map, keyed by header name. HttpURLConnection uses the null
        // key for the status line. Stays null until a branch that calls
        // getCookies(HttpURLConnection) has run.
        return headerFieldsMap;
    }

    /**
     * Return cookies from HttpResponse after executing
     * @return cookies
     */
    public String getCookies(String cookieName)
    {
        // Matches by substring, not by exact name, and returns the first hit in arrival order. For
        // example, with cookieList ["sid=abc", "user=x"], getCookies("id") returns "sid=abc"; no
        // hit returns "".
        for (String cookie : cookieList)
        {
            if (cookie.contains(cookieName))
            {
                return cookie;
            }
        }
        return "";
    }

    /**
     * Read Cookies from Response
     */
    private void getCookies(HttpURLConnection conn)
    {
        // getHeaderFields sends the request if it has not gone yet and reads the reply headers.
        // This is why callers invoke this method only after every request property and the body
        // are in place; in the GET branch this is the point where the request actually goes out.
        headerFieldsMap = conn.getHeaderFields();
        if (headerFieldsMap != null) {
            try {

                for (String key : headerFieldsMap.keySet()) {
                    // getHeaderField(key) returns only the last value of a repeated header. The
                    // null status-line key is skipped here, and equalsIgnoreCase with null is
                    // false, so it also never reaches the cookie parsing.
                    if (key != null) headerList.add(new NameValuePair(key, conn.getHeaderField(key)));
                    if ("Set-Cookie".equalsIgnoreCase(key)) {
                        for (String cookie : headerFieldsMap.get(key)) {

                            //  Cookie=value;path=/;Secure;HttpNoly;expire=xx;domain=example.com
                            String[] fields = cookie.split(";\\s*");
                            String cookieValue = fields[0];
                            String expires = null;
                            String path = null;
                            String domain = null;
                            boolean secure = false;

                            // Attributes are parsed into the locals above, but only cookieValue is
                            // stored, so expires, path, domain and secure do not leave this loop.
                            for (int j = 1; j < fields.length; j++) {
                                if ("secure".equalsIgnoreCase(fields[j])) {
                                    secure = true;
                                } else if (fields[j].indexOf('=') > 0) {
                                    String[] f = fields[j].split("=");
                                    if ("expires".equalsIgnoreCase(f[0])) {
                                        expires = f[1];
                                    } else if ("domain".equalsIgnoreCase(f[0])) {
                                        domain = f[1];
                                    } else if ("path".equalsIgnoreCase(f[0])) {
                                        path = f[1];
                                    }
                                }
                            }

                            cookieList.add(cookieValue);

                        }
                    }
                }
            } catch (Exception e)
            {
                // Any exception during parsing ends the scan of the remaining headers; entries
                // already added to headerList and cookieList stay.
                Log.e(LOG_TAG, "Read Cookies; R5: " + e.getMessage());
            }
        }

    }

    /**
     * Return header from HttpResponse after executing
     * @return header
     */
    public String getHeader(String nameOfHeader)
    {
        // The name match is a case-sensitive substring test, and the first hit in headerList order
        // wins. For example, getHeader("Type") matches "Content-Type"; no hit returns "".
        for (NameValuePair header : headerList)
        {
            if (header.getName().contains(nameOfHeader))
            {
                return header.getValue();
            }
        }
        return "";
    }


    /**
     * Add basa authorization to header
     * @param user user
     * @param pass pass
     */
    public void addBaseAuthorization(String user, String pass)
    {
        // The bytes come from the platform default charset. Worked example: user "u" and pass "p"
        // give "u:p", which encodes to "dTpw", so the header value is "Basic dTpw".
        byte[] data = (user +":"+pass).getBytes();
        // NO_WRAP keeps the Base64 text on one line; a line break inside a header value would
        // split the header.
        String value = "Basic "+ Base64.encodeToString(data, Base64.NO_WRAP);
        // Goes through the same headers list, so calling this twice adds two Authorization entries
        // and the later one is what gets sent.
        addHeader("Authorization", value);
    }

    /**
     * Add JSON data to POST method
     * @param objectJSON - objectJSON
     */
    public void setJSON(JSONObject objectJSON)
    {
        try {
            // A null object makes toString throw. The catch then stores "", which passes the null
            // check in POST_JSON_METHOD and PUT_METHOD, so an empty body is sent.
            jsonData = objectJSON.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "setJSON; E1: " + e.getMessage(), 1);
            jsonData = "";
        }
    }

    /**
     * Add JSON data to POST method
     * @param objectJSON - objectJSON
     */
    public void setJSON(String objectJSON)
    {
        // Passing null here makes POST_JSON_METHOD and PUT_METHOD return early with an error text
        // in response.
        jsonData = objectJSON;
    }
    /**
     * Add XML data to POST method
     * @param xml - xml
     */
    public void setXML(String xml)
    {
        // Read only by POST_XML_METHOD.
        xmlData = xml;
    }

    /**
     * setMashapeKey
     * @param key - key
     */
    public void setMashapeKey(String key)
    {
        // Used only when the url contains "mashape" in any letter case.
        mashapeKey = key;
    }

    /**
     * setInstanceFollowRedirects
     * @param b - bAllowRedirect
     */
    public void setAllowRedirect(boolean b)
    {
        bAllowRedirect = b;
    }

    /**
     * setConnectTimeout
     * @param t - connectTimeout
     */
    public void setConnectTimeout(int t)
    {
        connectTimeout = t;
    }


    /**
     * Case-insensitive substring test on the whole url. An exception, such as one from a null url,
     * yields false.
     */
    private boolean isMashapeUrl() {
        try {
            if (url.toLowerCase(Locale.US).indexOf("mashape".toLowerCase(Locale.US)) >= 0) return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "isMashapeUrl; E: " + e.getMessage(), 1);
            return false;

        }
        return false;
    }

    private void mashapeUpdateIfNeed() {
        if (isMashapeUrl()) {
            // Appends to headers on every execute, so repeated calls add repeated entries; since
            // headers are applied with replace semantics, the request still carries one value. A
            // null or empty key sends the fixed constant text instead.
            addHeader( "X-Mashape-Authorization" , TextUtils.isEmpty(mashapeKey)?"MASHAPE_KEY_PLACEHOLDER":mashapeKey);
        }

    }

    /**
     * Execute request for setting param,GET,POST,DELETE,PUT method
     * @param method method
     */
    public void execute(int method) throws Exception {
        // Only response and responseCode are reset for each call; errorMessage, cookieList and
        // headerList keep what earlier calls stored.
        response = null;
        responseCode = 0;
        usedMethod = method;
        String param = "";

        HttpURLConnection connection = null;

        // Runs before the switch so every branch's header loop already sees the added
        // authorization header.
        mashapeUpdateIfNeed();

        switch (method) {
            case GET_METHOD: {

                // The leading '?' makes param one character long, which is how the first pair is
                // told apart from the rest. For example, params q="a b" and n="1" give
                // "?q=a+b&n=1".
                if (!params.isEmpty()) {
                    param += "?";


                    for (NameValuePair nvp : params) {
                        String paramString = nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");

                        if (param.length() > 1) {
                            param += ("&" + paramString);
                        } else {
                            param += paramString;
                        }
                    }
                }

                // Logs the query string, encoded values included, only in debug mode.
                if (CrmData.isDebugMode()) {
                    if (!TextUtils.isEmpty(param)) {
                        Log.d(LOG_TAG, "param=" + param);
                    }
                }

                try {
                    connection = (HttpURLConnection) new URL(url + param).openConnection();
                    // Called right after opening and before any call that connects, so the
                    // replaced verifier and socket factory are used for the handshake.
                    if (usedSelfSignedCertificate) trustEveryone(connection);

                    connection.setInstanceFollowRedirects(bAllowRedirect);

                    if (connectTimeout > 0) {
                        try {
                            connection.setConnectTimeout(connectTimeout);
                        } catch (Exception e) {
                        }
                    }

                    connection.setRequestMethod("GET");

                    // Runs after trustEveryone, so on a pre-Lollipop HTTPS request with both
                    // switches on, its socket factory replaces the one trustEveryone set.
                    if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(connection);

                    // Becomes false when any caller header is a User-Agent, so the default is
                    // added only when none was given.
                    boolean bIsAddingHeaderUserAgent = true;
                    //Additional header.
                    for (NameValuePair h : headers) {
                        connection.setRequestProperty(h.getName(), h.getValue());

                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))  bIsAddingHeaderUserAgent = false;
                    }

                    if (bIsAddingHeaderUserAgent)
                    {
                        connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // The first pair is added bare and later ones get a ';' in front. For example,
                    // cookies a=1 and b=2 give "a=1;b=2".
                    if (!cookies.isEmpty()) {
                        String cookiesString = "";

                        for (NameValuePair c : cookies) {
                            String nvpTmp = c.getName() + "=" + c.getValue();

                            if (cookiesString.length() > 1) {
                                cookiesString += (";" + nvpTmp);
                            } else {
                                cookiesString += nvpTmp;
                            }
                        }
                        if (!TextUtils.isEmpty(cookiesString)) {
                            connection.setRequestProperty("Cookie", cookiesString);
                        }
                    }

                    // The request is sent here, through getHeaderFields, and the reply headers and
                    // cookies are stored before the status is read.
                    getCookies(connection);

                    try {
                        // If the first read throws IOException it is tried once more; a second
                        // failure falls through to the outer catch.
                        responseCode = connection.getResponseCode();
                    } catch (IOException e) {
                        responseCode = connection.getResponseCode();
                    }

                    BufferedReader in = null;
                    response = null;

                    // Only status 200 reads the normal stream directly. Other codes try the error
                    // stream, which is null when the server sent no error body; InputStreamReader
                    // then throws, and the fallback reads the normal stream. That fallback works
                    // for 201 or 204 but throws for codes of 400 and up, which lands in the outer
                    // catch.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    } else {
                        try {
                            in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception e) {
                            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        }
                    }

                    // readLine drops each line ending and one '\n' is appended, so "a\r\nb" comes
                    // back as "a\nb\n". Bytes are decoded with the platform default charset.
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    response = sb.toString();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Records the status of a request that failed after being sent. If this call
                    // throws too, the exception leaves execute.
                    responseCode = connection.getResponseCode();
                    errorMessage = e.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; GET_METHOD", 3);
                } finally {
                    try {
                        // Runs on success and failure alike, so the connection is released even
                        // when reading the body failed.
                        connection.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; GET_METHOD", 3);
                    }
                }

                break;
            }
            case POST_METHOD: {

                try {
                    // No query string is added to the url; params travel in the body instead.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    if (usedSelfSignedCertificate) trustEveryone(connection);
                    connection.setRequestMethod("POST");
                    connection.setInstanceFollowRedirects(bAllowRedirect);

                    if (connectTimeout > 0) {
                        try {
                            connection.setConnectTimeout(connectTimeout);
                        } catch (Exception e) {
                        }
                    }

                    if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(connection);

                    boolean bIsAddingHeaderUserAgent = true;
                    boolean bIsAddingHeaderContentType = true;

                    //Add headers
                    for (NameValuePair h : headers) {
                        connection.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bIsAddingHeaderContentType = false;
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))  bIsAddingHeaderUserAgent = false;
                    }

                    if (bIsAddingHeaderUserAgent)
                    {
                        connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // Form encoding is assumed for the body built below unless the caller set
                    // another Content-Type.
                    if (bIsAddingHeaderContentType)
                    {
                        connection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
                    }

                    if (!cookies.isEmpty()) {
                        String cookiesString = "";

                        for (NameValuePair c : cookies) {
                            String nvpTmp = c.getName() + "=" + c.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += (";" + nvpTmp);
                            } else {
                                cookiesString += nvpTmp;
                            }
                        }
                        if (!TextUtils.isEmpty(cookiesString)) {
                            connection.setRequestProperty("Cookie", cookiesString);
                        }
                    }

                    param = "";

                    // Same join rule as the cookie string but with '&'. For example, a="1" and
                    // b="x&y" give "a=1&b=x%26y".
                    for (NameValuePair nvp : params) {
                        String paramString = nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");

                        if (param.length() > 1) {
                            param += ("&" + paramString);
                        } else {
                            param += paramString;
                        }
                    }

                    if (CrmData.isDebugMode()) {
                        if (!TextUtils.isEmpty(param)) {
                            Log.d(LOG_TAG, "param=" + param);
                        }
                    }

                    // setDoOutput must be true before getOutputStream, otherwise HttpURLConnection
                    // refuses to hand out a stream.
                    connection.setUseCaches(false);
                    // sets the flag indicating whether this URLConnection allows input
                    connection.setDoInput(true);
                    // sets the flag indicating whether this URLConnection allows output
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    // writeBytes keeps only the low eight bits of each char; the URL-encoded
                    // values are plain ASCII.
                    wr.writeBytes(param);
                    wr.flush();
                    wr.close();

                    // Called after the body is written and closed, so the headers it reads belong
                    // to the reply to this request.
                    getCookies(connection);

                    responseCode = connection.getResponseCode();

                    BufferedReader in = null;
                    response = null;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    } else {
                        try {
                            in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception e) {
                            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    response = sb.toString();

                } catch (Exception e) {
                    responseCode = connection.getResponseCode();
                    errorMessage = e.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_METHOD", 3);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_METHOD", 3);
                    }
                }
                break;
            }
            case POST_JSON_METHOD:
            case POST_XML_METHOD: {
                // JSON and XML share this branch; only the content type, the body source and the
                // log label differ.
                String methodName = "POST_JSON_METHOD";
                String contentType = CONTENT_TYPE_JSON_DEFAULT;
                if (method == POST_JSON_METHOD) {

                    contentType = CONTENT_TYPE_JSON_DEFAULT;
                    methodName = "POST_JSON_METHOD";
                    // Returns before any connection is opened, leaving responseCode at 0 and the
                    // error text in response.
                    if (jsonData == null) {
                        response = "Error; objectJSON == null";
                        return;
                    }
                }
                else
                {
                    contentType = CONTENT_TYPE_XML_DEFAULT;
                    methodName = "POST_XML_METHOD";
                    // TextUtils.isEmpty treats both null and "" as missing.
                    if (TextUtils.isEmpty(xmlData)) {
                        response = "Error; xmlData is empty";
                        return;
                    }
                }
                // Params go into a query string because the body carries the JSON or XML. For
                // example, id="7" and mode="full" give "?id=7&mode=full"; with no params it stays
                // "".
                param = "";
                for (NameValuePair nvp : params) {
                    String paramString = nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");

                    if (param.length() > 1) {
                        param += ("&" + paramString);
                    } else {
                        param += "?" + paramString;
                    }
                }

                if (CrmData.isDebugMode()) {
                    Log.d(LOG_TAG, "param=" + param);
                }

                try {
                    connection = (HttpURLConnection) new URL(url + param).openConnection();
                    if (usedSelfSignedCertificate) trustEveryone(connection);
                    if (connectTimeout > 0) {
                        try {
                            connection.setConnectTimeout(connectTimeout);
                        } catch (Exception e) {
                        }
                    }
                    connection.setInstanceFollowRedirects(bAllowRedirect);
                    // Set before the caller's headers, so a caller header of the same name
                    // replaces it.
                    connection.setRequestProperty("accept-charset", "UTF-8");
                    connection.setRequestMethod("POST");

                    boolean bIsAddingHeaderContentType = true;
                    boolean bIsAddingHeaderUserAgent = true;

                    if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(connection);

                    //Additional header.
                    for (NameValuePair h : headers) {
                        connection.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bIsAddingHeaderContentType = false;
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))  bIsAddingHeaderUserAgent = false;
                    }

                    if (!cookies.isEmpty()) {
                        String cookiesString = "";

                        for (NameValuePair c : cookies) {
                            String nvpTmp = c.getName() + "=" + c.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += (";" + nvpTmp);
                            } else {
                                cookiesString += nvpTmp;
                            }
                        }

                        if (!TextUtils.isEmpty(cookiesString)) {
                            connection.setRequestProperty("Cookie", cookiesString);
                        }
                    }

                    if (bIsAddingHeaderUserAgent)
                    {
                        connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // contentType is the JSON or XML default chosen at the top of this branch.
                    if (bIsAddingHeaderContentType)
                    {
                        connection.setRequestProperty(CONTENT_TYPE_HEADER, contentType);
                    }

                    connection.setUseCaches(false);
                    // sets the flag indicating whether this URLConnection allows input
                    connection.setDoInput(true);
                    // sets the flag indicating whether this URLConnection allows output
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

                    // The body is written as UTF-8 bytes, which matches the charset announced with
                    // accept-charset.
                    if (method == POST_JSON_METHOD) {
                        wr.write(jsonData.getBytes("UTF-8"));
                    }
                    else
                    {
                        wr.write(xmlData.getBytes("UTF-8"));
                    }

                    wr.flush();
                    wr.close();


                    getCookies(connection);

                    // The request was already sent by getCookies above, so this reads the stored
                    // status.
                    responseCode = connection.getResponseCode();

                    BufferedReader in = null;
                    response = null;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    } else {
                        try {
                            in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception e) {
                            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    response = sb.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    // Same status read as in the GET branch; if it throws, the exception leaves
                    // execute.
                    responseCode = connection.getResponseCode();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + methodName, 3);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + methodName, 3);
                    }
                }
                break;
            }
            case DELETE_METHOD: {
                // Builds the query string exactly as the GET branch does.
                if (!params.isEmpty()) {
                    param += "?";

                    for (NameValuePair nvp : params) {
                        String paramString = nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");

                        if (param.length() > 1) {
                            param += ("&" + paramString);
                        } else {
                            param += paramString;
                        }
                    }
                }

                BufferedReader in = null;
                try {
                    connection = (HttpURLConnection) new URL(url + param).openConnection();
                    if (usedSelfSignedCertificate) trustEveryone(connection);
                    // This branch sets no redirect flag, timeout or cookies, and does not call
                    // getCookies, so headerList and cookieList do not grow.
                    connection.setRequestMethod("DELETE");

                    if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(connection);

                    boolean bIsAddingHeaderUserAgent = true;

                    //Additional header.
                    for (NameValuePair h : headers) {
                        connection.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))  bIsAddingHeaderUserAgent = false;
                    }

                    if (bIsAddingHeaderUserAgent)
                    {
                        connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // The request is sent here, because no earlier call in this branch connects.
                    responseCode = connection.getResponseCode();

                    response = null;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    } else {
                        try {
                            in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception e) {
                            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    response = sb.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    responseCode = connection.getResponseCode();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; DELETE_METHOD", 3);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; DELETE_METHOD", 3);
                    }
                }
                break;
            }
            // Sends the same form-encoded body as POST but with the PUT verb and without a query
            // string.
            case PUT_METHOD_NOJSON: {
                try {
                    connection = (HttpURLConnection) new URL(url ).openConnection();
                    if (usedSelfSignedCertificate) trustEveryone(connection);
                    connection.setRequestMethod("PUT");

                    if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(connection);

                    boolean bIsAddingHeaderContentType = true;
                    boolean bIsAddingHeaderUserAgent = true;

                    //Additional header.
                    for (NameValuePair h : headers) {
                        connection.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bIsAddingHeaderContentType = false;
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))  bIsAddingHeaderUserAgent = false;
                    }

                    if (bIsAddingHeaderUserAgent)
                    {
                        connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    if (bIsAddingHeaderContentType)
                    {
                        connection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
                    }

                    if (!cookies.isEmpty()) {
                        String cookiesString = "";

                        for (NameValuePair c : cookies) {
                            String nvpTmp = c.getName() + "=" + c.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += (";" + nvpTmp);
                            } else {
                                cookiesString += nvpTmp;
                            }
                        }

                        if (!TextUtils.isEmpty(cookiesString)) {
                            connection.setRequestProperty("Cookie", cookiesString);
                        }
                    }

                    // Same '&' join as the POST body; with no params an empty body is written.
                    param = "";
                    for (NameValuePair nvp : params) {
                        String paramString = nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");

                        if (param.length() > 1) {
                            param += ("&" + paramString);
                        } else {
                            param += paramString;
                        }
                    }

                    if (CrmData.isDebugMode()) {
                        if (!TextUtils.isEmpty(param)) {
                            Log.d(LOG_TAG, "param=" + param);
                        }
                    }

                    connection.setUseCaches(false);
                    // sets the flag indicating whether this URLConnection allows input
                    connection.setDoInput(true);
                    // sets the flag indicating whether this URLConnection allows output
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(param);
                    wr.flush();
                    wr.close();

                    // Collect Set-Cookie values from the response headers
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    for (String key : headerFields.keySet()) {
                        if ("Set-Cookie".equalsIgnoreCase(key)) {
                            for (String cookie : headerFields.get(key)) {
                                String[] fields = cookie.split(";\\s*");
                                String cookieValue = fields[0];
                                for (int j = 1; j < fields.length; j++) {
                                    if (!"secure".equalsIgnoreCase(fields[j]) && fields[j].indexOf('=') > 0) {
                                        String[] f = fields[j].split("=");
                                        if ("expires".equalsIgnoreCase(f[0])) {
                                            String expires = f[1];
                                        } else if ("domain".equalsIgnoreCase(f[0])) {
                                            String domain = f[1];
                                        } else if ("path".equalsIgnoreCase(f[0])) {
                                            String path = f[1];
                                        }
                                    }
                                }
                                cookieList.add(cookieValue);
                            }
                        }
                    }

                    // Scans the same reply headers again, filling headerList and headerFieldsMap
                    // for getHeader and getHeaderFieldsMap.
                    getCookies(connection);

                    responseCode = connection.getResponseCode();

                    BufferedReader in = null;
                    response = null;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    } else {
                        try {
                            in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception e) {
                            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    in.close();
                    response = sb.toString();
                } catch (Exception e) {
                    responseCode = connection.getResponseCode();
                    errorMessage = e.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_METHOD", 3);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_METHOD", 3);
                    }
                }

                break;
            }
            case PUT_METHOD: {
                // PUT_METHOD always needs a JSON body; setting only xmlData is not enough to pass
                // this check.
                if (jsonData == null) {
                    response = "Error; objectJSON == null";
                    return;
                }
                // Params become a query string with a leading '?', as in the JSON/XML POST branch.
                param = "";
                for (NameValuePair nvp : params) {
                    String paramString = nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");

                    if (param.length() > 1) {
                        param += ("&" + paramString);
                    } else {
                        param += "?" + paramString;
                    }
                }

                try {
                    connection = (HttpURLConnection) new URL(url + param).openConnection();
                    if (usedSelfSignedCertificate) trustEveryone(connection);
                    connection.setRequestProperty("accept-charset", "UTF-8");
                    connection.setRequestMethod("PUT");

                    if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(connection);

                    boolean bIsAddingHeaderContentType = true;
                    boolean bIsAddingHeaderUserAgent = true;

                    //Additional header.
                    for (NameValuePair h : headers) {
                        connection.setRequestProperty(h.getName(), h.getValue());

                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bIsAddingHeaderContentType = false;
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))  bIsAddingHeaderUserAgent = false;
                    }

                    if (!cookies.isEmpty()) {
                        String cookiesString = "";

                        for (NameValuePair c : cookies) {
                            String nvpTmp = c.getName() + "=" + c.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += (";" + nvpTmp);
                            } else {
                                cookiesString += nvpTmp;
                            }
                        }

                        if (!TextUtils.isEmpty(cookiesString)) {
                            connection.setRequestProperty("Cookie", cookiesString);
                        }
                    }

                    //Additional header user agent.
                    if (bIsAddingHeaderUserAgent) {
                        connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    if (bIsAddingHeaderContentType)
                    {
                        // Default JSON Content-Type is added only when the caller gave none.
                        connection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_JSON_DEFAULT);
                    }

                    connection.setUseCaches(false);
                    // sets the flag indicating whether this URLConnection allows input
                    connection.setDoInput(true);
                    // sets the flag indicating whether this URLConnection allows output
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

                    byte[] sstr = null;

                    if (jsonData != null)
                    {
                        // After the check at the top of this branch jsonData is non-null here, so
                        // the body is its UTF-8 bytes.
                        sstr = jsonData.getBytes("UTF-8");
                    }
                    else
                    {
                        if (xmlData != null)
                        {
                            sstr = xmlData.getBytes("UTF-8");
                        }
                    }

                    wr.write(sstr);

                    wr.flush();
                    wr.close();

                    // The request is sent here, after the body is written, and the reply headers
                    // and cookies are recorded.
                    getCookies(connection);

                    responseCode = connection.getResponseCode();

                    BufferedReader in = null;
                    response = null;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    } else {
                        try {
                            in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception e) {
                            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    response = sb.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    responseCode = connection.getResponseCode();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + "PUT_METHOD", 3);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + "PUT_METHOD", 3);
                    }
                }

                break;
            }
            case PATCH_JSON_METHOD: {
                // HttpURLConnection.setRequestMethod rejects PATCH, so this branch uses OkHttp. It
                // ignores params, timeout, redirect, TLS and certificate switches, does not record
                // reply headers or cookies, and lets any exception leave execute.
                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                // The body is jsonData sent as JSON with a UTF-8 charset.
                RequestBody body = RequestBody.create(JSON, jsonData);

                Request.Builder builder = new Request.Builder().url(url).patch(body);

                boolean bIsAddingHeaderContentType = true;
                boolean bIsAddingHeaderUserAgent = true;

                //Additional header.
                for (NameValuePair h : headers) {
                    // Logs every header name and value at debug level, Authorization included.
                    Log.d(LOG_TAG, "Configure_headers:: " + h.getName() + " :: " + h.getValue());

                    // Builder.header replaces an earlier header with the same name, matching the
                    // replace behaviour of the other branches.
                    builder.header(h.getName(), h.getValue());
                    if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bIsAddingHeaderContentType = false;
                    if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))  bIsAddingHeaderUserAgent = false;
                }

                if (bIsAddingHeaderUserAgent)
                {
                    builder.header(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                }

                if (bIsAddingHeaderContentType)
                {
                    builder.header(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
                }

                if (!cookies.isEmpty()) {
                    String cookiesString = "";

                    for (NameValuePair c : cookies) {
                        String nvpTmp = c.getName() + "=" + c.getValue();

                        if (cookiesString.length() > 1) {
                            cookiesString += (";" + nvpTmp);
                        } else {
                            cookiesString += nvpTmp;
                        }
                    }
                    Log.d(LOG_TAG, "Configure_cookies:: " + cookiesString);
                    if (!TextUtils.isEmpty(cookiesString)) {
                        builder.header("Cookie", cookiesString);
                    }
                }

                Request request = builder.build();

                // Runs the call synchronously on the calling thread.
                Response rp = client.newCall(request).execute();
                responseCode = rp.code();
                // string() reads the whole body and closes it, so the body cannot be read a second
                // time.
                response = rp.body().string();
                break;
            }
            case POST_MULTIPART_METHOD: {

                // The boundary ends with the current time in milliseconds, so calls made in
                // different milliseconds use different boundaries.
                String boundary = "--------------" + System.currentTimeMillis();
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    if (usedSelfSignedCertificate) trustEveryone(connection);
                    connection.setUseCaches( false );
                    connection.setDoOutput( true );
                    connection.setDoInput( true );
                    // Set first, and the header loop below skips any caller Content-Type, so the
                    // boundary announced here is the one used in the body.
                    connection.setRequestProperty(CONTENT_TYPE_HEADER, "multipart/form-data; boundary=" + boundary);

                    boolean bIsAddingHeaderUserAgent = true;

                    //Additional header.
                    for (NameValuePair h : headers) {
                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) continue;
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))  bIsAddingHeaderUserAgent = false;

                        connection.setRequestProperty(h.getName(), h.getValue());
                    }

                    //Additional header user agent.
                    if (bIsAddingHeaderUserAgent)
                    {
                        connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // Joined with '&' and no '?', because this text goes into the body rather than
                    // the url.
                    for (NameValuePair nvp : params) {
                        String paramString = nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");

                        if (param.length() > 1) {
                            param += ("&" + paramString);
                        } else {
                            param += paramString;
                        }
                    }



                    DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
                    // append never triggers the autoflush of PrintWriter, which applies only to
                    // println, printf and format. The explicit flush calls are what keep the text
                    // parts ahead of the raw file bytes written straight to outputStream.
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

                    // The params line is written raw before the first boundary and ends with CR
                    // LF. For example, a="1" and b="2" give "a=1&b=2" followed by CR LF.
                    outputStream.writeBytes(param + LINE_FEED);

                    // Each text field becomes one part. For a field note="hi" the part is "--"
                    // plus the boundary, then Content-Disposition: form-data; name="note", a blank
                    // line, and "hi", each line ending with CR LF.
                    for (NameValuePair nvp : multipleParams) {
                        writer.append("--" + boundary).append(LINE_FEED);
                        writer.append("Content-Disposition: form-data; name=\"" + nvp.getName() + "\"").append(LINE_FEED);
                        writer.append(LINE_FEED);
                        writer.append(nvp.getValue()).append(LINE_FEED);
                        writer.flush();
                    }

                    // getName drops the directories, so "/data/files/rec.mp3" becomes "rec.mp3".
                    // The part's Content-Type is guessed from that name's extension.
                    File uploadFile = new File(multipartMethodUploadFileName);
                    String fileName = uploadFile.getName();
                    writer.append("--" + boundary).append(LINE_FEED);
                    writer.append("Content-Disposition: form-data; name=\"" + multipartMethodFieldName + "\"; filename=\"" + fileName + "\"")
                            .append(LINE_FEED);
                    writer.append("Content-Type: "
                            + URLConnection.guessContentTypeFromName(fileName))
                            .append(LINE_FEED);
                    writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                    writer.append(LINE_FEED);
                    // Flushes the part headers through the writer before the file bytes go
                    // straight to the underlying stream.
                    writer.flush();

                    FileInputStream inputStream = new FileInputStream(uploadFile);
                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;
                    // Copies the file in 4096-byte chunks until read returns -1 at end of file.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();

                    outputStream.flush();

                    // The CR LF ends the file data, and "--" plus the boundary plus "--" closes
                    // the multipart body.
                    writer.append(LINE_FEED);
                    writer.append("--" + boundary + "--").append(LINE_FEED);
                    writer.flush();
                    writer.close();
                    outputStream.close();


                    // The request is sent here, once the whole body is closed; this branch does
                    // not call getCookies.
                    responseCode = connection.getResponseCode();

                    BufferedReader in = null;
                    response = null;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    } else {
                        try {
                            in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
                        } catch (Exception e) {
                            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    response = sb.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    responseCode = connection.getResponseCode();
                    Log.e(LOG_TAG, "ExecuteRequest; PM6: " + errorMessage);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_MULTIPART_METHOD", 3);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        // Also reads the status again while handling a disconnect failure.
                        responseCode = connection.getResponseCode();
                        Log.e(LOG_TAG, "ExecuteRequest; PM7: " + errorMessage);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_MULTIPART_METHOD", 3);
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets a TLS socket factory on the connection for devices below Lollipop
     * @param connection connection
     */
    private void setDefaultProtocolTLS_1_X(HttpURLConnection connection) {
        // Swaps in another SSL socket factory for HTTPS on devices below API 21. The prefix test
        // is case-sensitive, so only a url starting with lower-case "http:" takes the early
        // return.
        try {
            if (url.startsWith("http:")) return;
            // From Lollipop on, nothing is changed and the connection keeps its default factory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return;

            SSLContext sc;

            SSLSocketFactory noSSLv3Factory = null;
            sc = SSLContext.getInstance("TLS");
            // Null arguments make init use the default key managers, trust managers and random
            // source.
            sc.init(null, null, null);

            // KitKat and lower use TLSSocketFactory; the only level left for the else arm is API
            // 20, which gets the default factory of the fresh context.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                noSSLv3Factory = new TLSSocketFactory();
            } else {
                noSSLv3Factory = sc.getSocketFactory();
            }

            // A connection that is not HTTPS fails this cast, and the catch below only logs it.
            final HttpsURLConnection https = (HttpsURLConnection)connection;
            https.setSSLSocketFactory(noSSLv3Factory);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setDefaultProtocolTLS_1_X; E1: " + e.getMessage());
        }
    }

    /**
     * Returns InputStream in String
     * @param is - InputStream
     * @return - data from InputStream
     */
    private String convertStreamToString(InputStream is) {

        // Reads the stream line by line, appending '\n' after each line, and always closes the
        // stream in the finally block. On a read error it returns the text read so far.
        String line;
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        try {
            while ((line = rd.readLine()) != null) {
                total.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "ConvertStreamToString; E: " + e.getMessage(), 1);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "ConvertStreamToString; E: " + e.getMessage(), 1);
            }
        }

        return total.toString();
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller affect the headers
     * of later requests.
     */
    public ArrayList<NameValuePair> getHeaders()
    {
        return this.headers;
    }

    /**
     * Takes effect on the next execute, in every branch except PATCH.
     */
    public void setUsedSelfSignedCertificate(boolean b)
    {
        usedSelfSignedCertificate = b;
    }
}
