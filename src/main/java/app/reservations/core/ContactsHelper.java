/*
 * Wraps the Android contacts provider so the app can create, read, update, find and delete device
 * contacts that hold one display name, one phone number, one email address and one street.
 * addContact first calls findContact to reuse a contact that matches by name and phone. Otherwise
 * it inserts a raw contact plus four data rows in one batch and maps the new raw contact id to its
 * aggregated contact id through findContactIdByRawId. The read, update and delete methods take
 * that aggregated contact id and select rows by CONTACT_ID. getUnlinkedContacts lists the device
 * contacts whose ids are not among the phonebook ids stored by UserTable.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsHelper
{

  /**
   * Deletes every raw contact whose CONTACT_ID equals contactId, as a single-operation batch; a
   * failure is only printed, so the caller is never told whether anything was removed.
   */
  public static void
deleteContact(final Activity activity, int contactId) {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
    // The id is passed as a selection argument string, for example 57 becomes "57".
    String[] params = new String[] {"" + contactId };
    ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(where, params)
                .build());

    try
      {
      activity.getContentResolver().
              applyBatch(ContactsContract.AUTHORITY, ops);
      } catch (Exception ex) { ex.printStackTrace(); }
  }

  /**
   * Runs four queries on the Data table for the name, phone, email and street rows of contactId,
   * and takes only the first row of each kind. Any kind with no row stays an empty string. The
   * display name is then split into the "fn" and "nm" values, and the phone, email and street go
   * into "tn", "em" and "ad".
   */
  public static ContentValues
getContactValues(final Activity activity, int contactId) {

  ArrayList<ContentProviderOperation> ops    = new ArrayList<ContentProviderOperation>();
  String                              where  = "" + contactId;
  ContentValues values                       = new ContentValues();
  Cursor                              cursor;
  String                              fName  = "";
  String                              lName  = "";
  String                              phone  = "";
  String                              email  = "";
  String                              adrss  = "";

  /* NAME */
  cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
      new String[] {ContactsContract.Data._ID,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME},
      ContactsContract.Data.CONTACT_ID + "=? AND " +
        ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
      new String[] { String.valueOf(contactId) },
      null
          );
    if (cursor != null)
      {
      if (cursor.moveToNext()) {
        // Only the first matching name row is read, so a contact built from several raw contacts
        // yields the name of whichever row the provider returns first.
        fName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        }
      }
    if (cursor != null) cursor.close();
  /* PHONE */
  cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[] {ContactsContract.Data._ID,
                      ContactsContract.CommonDataKinds.Phone.NUMBER},
        ContactsContract.Data.CONTACT_ID + "=? AND " +
                          ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
        new String[] { String.valueOf(contactId) },
        null
        );
  if (cursor != null)
      {
      if (cursor.moveToNext()) {
        phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
      }
  if (cursor != null)  cursor.close();
  /* EMAIL */
  cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[] {ContactsContract.Data._ID,
                      ContactsContract.CommonDataKinds.Email.DATA},
        ContactsContract.Data.CONTACT_ID + "=? AND " +
                          ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
        new String[] { String.valueOf(contactId) },
        null
        );
  if (cursor != null)
      {
      if (cursor.moveToNext()) {
        email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }
      }
  if (cursor != null)
    cursor.close();
  /* ADDRESS */
  cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[] { ContactsContract.Data._ID,
                       ContactsContract.CommonDataKinds.StructuredPostal.STREET},
        ContactsContract.Data.CONTACT_ID + "=? AND " +
                          ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
        new String[] { String.valueOf(contactId) },
        null
        );
  if (cursor != null)
      {
      if (cursor.moveToNext()) {
        adrss = cursor.getString(cursor.getColumnIndex(
            ContactsContract.CommonDataKinds.StructuredPostal.STREET));
        }
      }
  if (cursor != null)
    cursor.close();
  // first word is the first name, the rest the last name
  String names[] = fName.split("[ \t]");
  // Splitting on single spaces or tabs: "Anna Maria Lopez" gives fn "Anna" and nm "Maria Lopez". A
  // doubled space produces an empty token, which adds nothing because a separator is added only
  // once nm is non-empty. An empty display name leaves both values empty.
  fName = "";
  for (int i=0; i<names.length; ++i)
    {
    if (i==0)
      fName = names[i];
    else
      {
      if (lName.length()>0)
        lName += " ";
      lName += names[i];
      }
    }
  values.put("fn", fName);
  values.put("nm", lName);
  values.put("tn", phone);
  values.put("em", email);
  values.put("ad", adrss);

  if (cursor != null)
    cursor.close();
  return values;


  }


  /**
   * Returns a sorted array with one "displayName cxn:contactId" entry for each device contact
   * whose id is not in UserTable's phonebook ids. Any exception while querying ends the scan, and
   * the method returns whatever entries were collected before it.
   */
  public static String[]
 getUnlinkedContacts(final Activity activity, DatabaseHelper dbHelper) {

    ArrayList<String> unlinkedUsersList = new ArrayList<>();
    // Ids already linked to app users; a contact whose id is in this array is left out of the
    // result.
    int[] userIds = UserTable.getPhonebookIds(activity, dbHelper);

    try
      {
      Cursor cursor =
          activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
          null, null, null);

      if (cursor != null && (cursor.getCount() > 0))
        {
        //Looping through the Contacts
        while (cursor.moveToNext()) {
          String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
          String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

          // Linear search over userIds for each contact, so the cost grows with contacts times
          // linked ids.
          boolean fetched = false;
          for (int uId : userIds)
            if (Integer.parseInt(contactId) == uId)
              {
              fetched = true; break;
              }
          if (fetched != true)
            unlinkedUsersList.add(displayName + " cxn:" + contactId);
            }
        }
      if (cursor != null)
        cursor.close();

      } catch (Exception ex) {}

    String[] namesArray = new String[unlinkedUsersList.size()];
    for (int i=0; i<unlinkedUsersList.size(); ++i)
      namesArray[i] = unlinkedUsersList.get(i);

    // The sort is lexicographic on the whole entry, so entries are ordered by display name and the
    // " cxn:" suffix only breaks ties between equal names.
    Arrays.sort(namesArray);

    return namesArray;
  }


  /**
   * Returns -1 when the query yields no cursor or when no data row belongs to raw contact rId.
   */
  private static int
  findContactIdByRawId(final Activity activity, int rId) {
    // scan the data rows for the raw contact id and return its contact id
    Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
    // The query has no selection, so the loop below walks the entire Data table until it meets the
    // first row for rId.
    if (cursor == null) return -1;

    int cId = -1;
    for (int i=0; i<cursor.getCount(); ++i)
      {
      if (!cursor.moveToNext()) break;
      // Rows without a CONTACT_ID are skipped, so they can never produce the result.
      if (cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)) != null)
        {
        int rawId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        if (rawId==rId)
          {
          cId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
          break;
          }
        }
      }
    cursor.close();
    return cId;
  }


  /**
   * Returns the aggregated contact id of an existing or newly created contact, or -1 when the
   * batch or the id parsing fails.
   */
  public static int
  addContact(final Activity activity, String fName, String lName, String phone, String email,
  String street) {

    // A contact already matching the full name and phone is returned as it is; its email and
    // street are left unchanged.
    int contactId = findContact(fName, lName, phone, activity);
    if (contactId != -1) return contactId;

    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    // Index 0 of the batch is the raw contact insert; the four data inserts refer back to it, so
    // this insert has to stay first.
    int rawContactInsertIndex = ops.size();
    // Null account type and name create a device-local raw contact. Aggregation is disabled, so
    // the provider does not merge it with other raw contacts.
    ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
        .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
        .build());

    // Stored as a single display name "fName lName", which getContactValues later splits at the
    // first space or tab.
    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
        .withValue(ContactsContract.Data.MIMETYPE,
                   ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fName + " " + lName)
        .build());

    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
            rawContactInsertIndex)
        .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                phone)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            .build());

    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
            rawContactInsertIndex)
        .withValue(ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
            .build());

    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
            rawContactInsertIndex)
        .withValue(ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street).build());

    //apply operations

    try
      {
      // Any exception from the batch or from parsing sets contactId to -1, so no partial id is
      // returned.
      ContentProviderResult[] results = activity.getContentResolver().
                                            applyBatch(ContactsContract.AUTHORITY,
                                                       ops);
      // The first result URI is that of the new raw contact. The text after its last "/" is the
      // raw id, so a URI ending in "/42" gives 42.
      contactId = Integer.parseInt(results[0].uri.toString().subSequence(
          results[0].uri.toString().lastIndexOf("/")+1,
          results[0].uri.toString().length()).toString());
      } catch (Exception ex){ contactId = -1; }
    // Converts the raw contact id into the aggregated contact id that the other methods select by.
    if (contactId > 0)
      contactId = findContactIdByRawId(activity, contactId);

    return contactId;
  }


  /**
   * Returns the CONTACT_ID of the first phone row, in display-name order, that matches both the
   * full name and the phone number, or -1. Both name arguments must be non-null because they are
   * trimmed.
   */
  public static int findContact(String mFirstName, String mName, String mTelephoneNumber, Context context)
  {
    int mId = -1;
    String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID,
                                         ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                         ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                         ContactsContract.CommonDataKinds.Phone.NUMBER };
    // Queries phone rows only, so a contact without a phone number can never be found here.
    Cursor mCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        projection,
        null,
        null,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        );
    // "  Anna " and "Lopez" give "Anna Lopez", which must equal the stored display name exactly,
    // including case.
    String fullName = mFirstName.trim() + " " + mName.trim();
    if(mCursor != null)
    {
      if (mCursor.moveToFirst())
      {
        do
        {
          if (mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) != null) {
            int score = 0;
            // The phone criterion counts as met when no number is given, when the row has no
            // number, or when both numbers reduce to the same caller-ID minimum-match key. This
            // lets differently formatted numbers such as "+1 555 0100" and "5550100" compare by
            // their trailing digits.
            if (mTelephoneNumber == null || mTelephoneNumber.isEmpty() ||
                mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) == null ||
                PhoneNumberUtils.toCallerIDMinMatch(mTelephoneNumber).equals(
                    PhoneNumberUtils.toCallerIDMinMatch(mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))))
              ++score;
            if (mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).equals(fullName))
              ++score;
            // A score of 2 means both the phone and the name criteria passed for this row.
            if (score == 2)
              {
              mId = mCursor.getInt(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
              break;
              }
          }
        } while (mCursor.moveToNext());
      }

    }
    if(mCursor != null)
    {
      mCursor.close();
    }
    return mId;
  }


/**
 * Overwrites the name, phone, email and street data rows of contactId in one batch. Each update
 * selects by CONTACT_ID and MIME type, so a kind with no existing row matches nothing and gets no
 * new row. Phone, email and address types are set to TYPE_CUSTOM.
 */
public static void
updateContact(final Activity activity, int contactId, String fName, String lName, String phone, String email,
String street) {

  ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

  // The same "contact id and MIME type" selection pattern is repeated for each of the four kinds;
  // only the MIME type argument changes.
  String updateName = ContactsContract.Data.CONTACT_ID + "=? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?";
  String[] updateNameParams = new String[] {"" + contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
  ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
      .withSelection(updateName, updateNameParams)
      .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fName + " " + lName).build());

  String updatePhone = ContactsContract.Data.CONTACT_ID + "=? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?";
  String[] updatePhoneParams = new String[] {"" + contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
  ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
      .withSelection(updatePhone, updatePhoneParams)
          .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
          .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
          .build());

  String updateEmail = ContactsContract.Data.CONTACT_ID + "=? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?";
  String[] updateEmailParams = new String[] {"" + contactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
  ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
      .withSelection(updateEmail, updateEmailParams)
      .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
          .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
      .build());


  String addressWhere = ContactsContract.Data.CONTACT_ID + "=? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?";
  String[] addressParams = new String[] {"" + contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
  ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
      .withSelection(addressWhere, addressParams)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
          .build());

  // A failed batch is only printed, and the caller gets no indication of it.
  try
    {
    activity.getContentResolver().
        applyBatch(ContactsContract.AUTHORITY, ops);
    } catch (Exception ex) { ex.printStackTrace(); }
  ContactsHelper.findContactIdByRawId(activity, contactId);
  }

}
