/*
 * Collects static helpers used across the app: string and number formatting, phone-number
 * normalization, call-description editing, date patterns, raw-resource and XML loading, device and
 * network checks, permission requests, intents for links and the store, a name table for supported
 * CRM types and analytics events. correctSaveSets is the one helper that touches the database. It
 * opens the database through DBManager, closes it in a finally block, and reads the save_set raw
 * resource through getDataFromRawResource.
 */
package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.Toast;

import com.fenvidex.phone2crm.DBManager;
import com.fenvidex.phone2crm.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;

import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

public class Utils {
    private static final String LOG_TAG = "Utils";

    // страны ЕС и ЕЭЗ (GDPR)
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("at", "be", "bg", "hr", "cy", "cz", "dk", "ee",
            "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es",
            "se", "gb", "is", "li", "no");

    // тип CRM -> название
    private static final String[][] CRM_NAMES = {
            {"actselcrm", "ACT! Essentials"}, {"amocrm", "amoCRM"}, {"apptivocrm", "Apptivo"},
            {"basecrm", "Base CRM"}, {"bitrix24", "Bitrix24"}, {"bpmonline", "bpm'online"},
            {"capsulecrm", "Capsule CRM"}, {"closeiocrm", "Close.io"}, {"highrisecrm", "Highrise"},
            {"hubspotcrm", "HubSpot CRM"}, {"infusioncrm", "Infusionsoft"}, {"insightlycrm", "Insightly"},
            {"megaplancrm", "Megaplan"}, {"msdynamicscrm", "MS Dynamics CRM"}, {"nimblecrm", "Nimble"},
            {"onepagecrm", "OnePageCRM"}, {"orocrm", "OroCRM"}, {"pipedrivecrm", "Pipedrive"},
            {"pipelinedealscrm", "PipelineDeals"}, {"prosperworkscrm", "ProsperWorks"}, {"salesforcecrm", "Salesforce"},
            {"salesforceiqcrm", "SalesforceIQ"}, {"solvecrm", "Solve CRM"}, {"sugarcrm", "SugarCRM"},
            {"suitecrm", "SuiteCRM"}, {"vtigercrm", "vTiger CRM"}, {"workbookscrm", "Workbooks"},
            {"zohocrm", "Zoho CRM"}, {"zurmocrm", "Zurmo CRM"}};

    //*** строки и числа ***************************************************************************
    public static String ConvertSecondToHHMMString(int sec) {
        // Hours appear only from one hour up: 3725 gives "01:02:05" and 125 gives "02:05".
        if (sec >= 3600)
            return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    /**
     * null is returned as null. The ellipsis is added after maxLen characters, so ("abcdef", 3,
     * true) gives "abc..." of length 6.
     */
    public static String subStr(String s, int maxLen, boolean addEllipsis) {
        if (s == null || s.length() <= maxLen)
            return s;
        return s.substring(0, maxLen) + (addEllipsis ? "..." : "");
    }

    public static boolean isDigitOnly(String s) {
        // An optional leading plus and at least one digit: "+123" and "42" pass, while "", "+" and
        // "12-3" fail.
        return s != null && s.matches("\\+?\\d+");
    }

    // только цифры: так номер хранится в rules.optimize_numb и contacts.phone
    public static String normalizePhoneNumber(String number) {
        // Removes every non-digit: "+7 (900) 12-34" becomes "79001234"; null becomes "".
        return number == null ? "" : number.replaceAll("[^\\d]", "");
    }

    public static String getStringForPathSearch(String phone) {
        return normalizePhoneNumber(phone);
    }

    /**
     * Both ends are included: (3, 5) gives [3, 4, 5], and to equal to from - 1 gives an empty
     * array.
     */
    public static Integer[] getRangeArray(int from, int to) {
        Integer[] arr = new Integer[to - from + 1];
        for (int i = from; i <= to; i++)
            arr[i - from] = i;
        return arr;
    }

    public static CharSequence getSpannableString(String title, String text) {
        SpannableString span = new SpannableString(title + text);
        // Only the first title.length() characters are bold; the text after them keeps the default
        // style.
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static String getFileExt(String fileName) {
        // Uses the last dot: "a.b.3gp" gives "3gp", while a name with no dot or with a trailing
        // dot gives "".
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    //*** описание звонка и метка "аудио будет добавлено позже" ***********************************
    public static String changeDescription(String desc, String addition) {
        return (desc == null ? "" : desc) + addition;
    }

    /**
     * Every occurrence of the placeholder is replaced by the url. If there is none, the url is
     * appended after " \n ", so ("note", "[a]", "u") gives "note \n u".
     */
    public static String modifyDescription(String oldDesc, String placeholder, String url) {
        if (oldDesc == null)
            oldDesc = "";
        if (oldDesc.contains(placeholder))
            return oldDesc.replace(placeholder, url);
        return oldDesc + " \n " + url;
    }

    // пустое описание разрешено, пользователь только предупреждается
    public static boolean emptyDescription(Context context, String desc) {
        // A description of only whitespace counts as empty, because it is trimmed before the
        // check.
        if (TextUtils.isEmpty(desc == null ? null : desc.trim()))
            Toast.makeText(context, R.string.description_empty, Toast.LENGTH_SHORT).show();
        return true;
    }

    //*** дата и время ****************************************************************************
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static String getSystemDateFormat(Context context, String kind) {
        // "time" gives a 24-hour or 12-hour pattern following the device setting; any other kind
        // gives the locale's date pattern.
        if ("time".equals(kind))
            return android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        if (df instanceof SimpleDateFormat)
            return ((SimpleDateFormat) df).toPattern();
        // Fallback when the platform's date format is not a SimpleDateFormat and so has no pattern
        // to read.
        return "dd/MM/yyyy";
    }

    public static long getTimeInMillisecFromString(String text, String pattern) {
        try {
            // Parsed with Locale.US. Any failure, including null text, returns 0, the same value
            // as the epoch instant.
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTimeInMillisecFromString E: " + e.getMessage());
            return 0;
        }
    }

    //*** ресурсы и файлы *************************************************************************
    public static String getDataFromRawResource(Context context, int rawId) {
        try {
            InputStream is = context.getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks and decodes only after the full read, so a multi-byte UTF-8
            // character split across chunks is still decoded correctly.
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0)
                out.write(buf, 0, n);
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataFromRawResource E: " + e.getMessage());
            return "";
        }
    }

    public static String getDataFromRawResource(Context context, String rawName) {
        int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name, which gives "" without
        // trying to open one.
        return id == 0 ? "" : getDataFromRawResource(context, id);
    }

    public static Document getDocument(String xml) {
        try {
            // Any failure, including null input or malformed XML, is logged and returns null.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDocument E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Обновляет save_set в таблице log, если в ресурсе новая версия
     */
    public static void correctSaveSets(Context context) {
        try {
            String raw = getDataFromRawResource(context, R.raw.save_set);
            // The resource must be JSON with version.value; if it is not, the whole update is
            // skipped and logged.
            int rawVersion = new JSONObject(raw).getJSONObject("version").optInt("value");
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            try {
                // Takes only the newest log row; the code treats row[0] as _id and row[1] as
                // save_set, matching the select order.
                String[] row = DBManager.getSingleRow(db, "select _id, save_set from log order by logged desc", 2);
                JSONObject version = row == null ? null : new JSONObject(row[1]).optJSONObject("version");
                // With resource version 5, a stored row at version 3 or with no version object is
                // overwritten, and a row at 5 is kept; with no rows nothing changes.
                if (row != null && (version == null || version.optInt("value") < rawVersion))
                    db.execSQL("update log set save_set = ? where _id = ?", new Object[]{raw, row[0]});
            } finally {
                // Runs even when the JSON parsing throws, so every openDatabase call above has a
                // matching close.
                DBManager.getInstance().closeDatabase();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "correctSaveSets E: " + e.getMessage());
        }
    }

    public static void insertPermission(Drive service, String fileId, String type, String role) throws IOException {
        // execute makes a blocking network request, so this must not run on the Android main
        // thread.
        service.permissions().create(fileId, new Permission().setType(type).setRole(role)).execute();
    }

    //*** устройство ******************************************************************************
    public static boolean isDebugMode(Context context) {
        return context.getResources().getBoolean(R.bool.debug_mode);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network gives false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGDPRCountry(Context context) {
        String country = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country comes first, and the default locale's country is the fallback. SIM "DE"
        // becomes "de" and matches; with no SIM and locale "US" the result is false.
        if (tm != null)
            country = tm.getSimCountryIso();
        if (TextUtils.isEmpty(country))
            country = Locale.getDefault().getCountry();
        return GDPR_COUNTRIES.contains(country.toLowerCase(Locale.US));
    }

    /**
     * true, если все разрешения даны; иначе (request) запрашивает недостающие
     */
    public static boolean checkPermission(Activity activity, String[] perms, int reqCode, boolean request) {
        List<String> missing = new ArrayList<>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        }
        // The result reflects the state before any request; the user's answer arrives later
        // through the activity's permission callback with reqCode. An empty perms array returns
        // true.
        if (!missing.isEmpty() && request)
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), reqCode);
        return missing.isEmpty();
    }

    //*** ссылки и диалоги ************************************************************************
    public static void runUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "runUrl E: " + e.getMessage());
        }
    }

    public static void RateApp(Context context, String pkg, String errMsg) {
        // An empty package name falls back to this app's own package; with no store app installed,
        // errMsg is shown as a toast.
        if (TextUtils.isEmpty(pkg))
            pkg = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    public static void showInformationAlertDialog(Context context, int titleRes, int msgRes) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Сведения о CRM для экрана "О программе":
     * [0] название, [1] Call Tracker, [2] Business Card Reader, [3] сайт CRM
     */
    public static String[] getCrmData(String crmType) {
        // Linear search of the type table; an unknown type returns null, so callers must check for
        // it.
        for (String[] crm : CRM_NAMES) {
            if (crm[0].equals(crmType)) {
                return new String[]{crm[1],
                        "http://appmaker.example/products/call-tracker-" + crmType + ".html",
                        "http://appmaker.example/products/business-card-reader-" + crmType + ".html",
                        "http://vendor.example/crm/" + crmType};
            }
        }
        return null;
    }

    public static void sendStatistic(Tracker tracker, String category, String action, String label, long value) {
        // A null tracker makes this a no-op, and the label is set only when one is given.
        if (tracker == null)
            return;
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setValue(value);
        if (label != null)
            builder.setLabel(label);
        tracker.send(builder.build());
    }
}
