/*
 * Stand-in for the phone's own content providers, which Robolectric does not have: the call log
 * (authority call_log), text messages (sms) and contacts (com.android.contacts: phone_lookup,
 * data, data/phones, contacts, raw_contacts). Each authority is a small SQLite database answering
 * the projections, selections and sort orders (with their "limit") the app sends, and taking
 * inserts, so tests and the start can put calls, messages and contacts on the "phone".
 * Registered by the tests and the start, never by the app.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.List;

public class PhoneProviders extends ContentProvider {
    public static final Uri SMS_URI = Uri.parse("content://sms");
    private static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private SQLiteDatabase db;

    /** Registers the three providers in the running Robolectric application. */
    public static void register() {
        Robolectric.setupContentProvider(PhoneProviders.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProviders.class, "sms");
        Robolectric.setupContentProvider(PhoneProviders.class, ContactsContract.AUTHORITY);
    }

    public static Uri addCall(Context ctx, String number, long date, long duration, int type, String cachedName) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, duration);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.CACHED_NAME, cachedName);
        return ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    public static Uri addSms(Context ctx, String address, long date, int type, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("date", date);
        v.put("type", type);
        v.put("body", body);
        return ctx.getContentResolver().insert(SMS_URI, v);
    }

    public static long addContact(Context ctx, String name, String number) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = Long.parseLong(ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, v)
                .getLastPathSegment());
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phone.put(ContactsContract.Data.MIMETYPE, PHONE_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        return id;
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("create table calls (_id integer primary key autoincrement, number text, date integer,"
                        + " duration integer, type integer, name text, numberlabel text, numbertype integer)");
                d.execSQL("create table sms (_id integer primary key autoincrement, address text, date integer,"
                        + " type integer, body text, person integer, read integer default 0)");
                d.execSQL("create table contacts (_id integer primary key autoincrement, display_name text)");
                d.execSQL("create table data (_id integer primary key autoincrement, contact_id integer,"
                        + " raw_contact_id integer, mimetype text, data1 text, data2 text, data3 text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table and the extra condition a uri stands for. */
    private String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        switch (uri.getAuthority()) {
            case CallLog.AUTHORITY:
                return new String[]{"calls", null};
            case "sms":
                if (first.equals("inbox"))
                    return new String[]{"sms", "type = 1"};
                if (first.equals("sent"))
                    return new String[]{"sms", "type = 2"};
                return new String[]{"sms", null};
            default:
                // Contacts and raw contacts share one table in this stub, so a raw contact id is
                // also its contact id. The platform provider keeps them in separate tables and
                // combines raw contacts into contacts, so there the two ids can differ.
                if (first.equals("contacts") || first.equals("raw_contacts"))
                    return new String[]{"contacts", null};
                if (path.size() > 1 && path.get(1).equals("phones"))
                    return new String[]{"data", "mimetype = '" + PHONE_TYPE + "'"};
                return new String[]{"data", null};
        }
    }

    private static String and(String a, String b) {
        if (a == null)
            return b;
        return b == null ? a : "(" + a + ") and (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority()) && "phone_lookup".equals(uri.getPathSegments().get(0)))
            return phoneLookup(uri.getLastPathSegment(), projection);
        String[] t = target(uri);
        String sql = "select " + (projection == null ? "*" : join(projection)) + " from " + t[0];
        String where = and(t[1], selection);
        if (where != null)
            sql += " where " + where;
        if (sortOrder != null)
            sql += " order by " + sortOrder;
        Cursor c = db.rawQuery(sql, selectionArgs);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    private static String join(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String c : columns)
            sb.append(sb.length() == 0 ? "" : ", ").append(c);
        return sb.toString();
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^\\d]", "");
    }

    // numbers match when the shorter one's digits end the longer one (at least 7 of them)
    private static boolean sameNumber(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.length() > y.length()) {
            String s = x;
            x = y;
            y = s;
        }
        return x.length() > 0 && y.endsWith(x) && (x.length() >= 7 || x.length() == y.length());
    }

    private Cursor phoneLookup(String number, String[] projection) {
        if (projection == null)
            projection = new String[]{"_id", "display_name", "number", "type"};
        MatrixCursor result = new MatrixCursor(projection);
        Cursor c = db.rawQuery("select c._id, c.display_name, d.data1, d.data2 from data d join contacts c"
                + " on c._id = d.contact_id where d.mimetype = ? order by c._id", new String[]{PHONE_TYPE});
        while (c.moveToNext()) {
            if (!sameNumber(number, c.getString(2)))
                continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "_id": row[i] = c.getLong(0); break;
                    case "display_name": row[i] = c.getString(1); break;
                    case "number": row[i] = c.getString(2); break;
                    case "type": row[i] = c.getString(3); break;
                    // Any column other than these four comes back null from this stub's
                    // phone_lookup. The platform's PhoneLookup fills its other documented columns,
                    // such as the lookup key and photo uri.
                    default: row[i] = null;
                }
            }
            result.addRow(row);
        }
        c.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = target(uri)[0];
        ContentValues v = new ContentValues(values);
        // one raw contact per contact: data rows name it by either id
        if (table.equals("data") && !v.containsKey("contact_id"))
            v.put("contact_id", v.getAsLong("raw_contact_id"));
        long id = db.insert(table, null, v);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int n = db.delete(t[0], and(t[1], selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int n = db.update(t[0], values, and(t[1], selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets a null type in this stub, while the platform's call log and contacts
        // providers return the MIME type of a directory or an item.
        return null;
    }
}
