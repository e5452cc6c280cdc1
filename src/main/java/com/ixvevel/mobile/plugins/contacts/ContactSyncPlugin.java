/*
 * Creates a device contact from a record sent by the web page, under the plugin name "contacts",
 * and requests permission to read and write contacts. addContact builds one batch of
 * content-provider inserts. The batch starts with a raw contact for the app's account type and the
 * current user's account name, followed by data rows for name, an optional photo, mobile, phone,
 * fax, email, website, postal address and organisation. Each data row back-references the raw
 * contact at batch index 0, so the whole contact is written in one applyBatch call. On success a
 * snackbar offers to open the new contact.
 */
package com.ixvevel.mobile.plugins.contacts;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.ixvevel.mobile.R;
import com.ixvevel.mobile.core.coupler.WebPlugin;
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs;
import com.ixvevel.mobile.core.utils.BitmapUtils;
import com.ixvevel.mobile.core.utils.SnackbarManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ContactSyncPlugin extends WebPlugin {

    public ContactSyncPlugin(Context context) {
        super(context, "contacts");
        requirePermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    public void addContact(WebPluginArgs args) {
        Toast.makeText(getContext(), R.string.toast_creating_contact, Toast.LENGTH_SHORT).show();
        // Check for values
        for (String key : args.keySet()) {
            // Values equal to the text "false" become empty strings, so that word is never written
            // into the contact.
            if (args.getString(key).equals("false")) {
                args.put(key, "");
            }
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // This is index 0 of the batch. Every later insert uses withValueBackReference(..., 0) to
        // take the raw contact id this insert produces. The phone, email and website rows that
        // follow are added even when their values are empty.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, getContext().getString(R.string.account_type))
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, getUser().account.name)
                .build());

        // Name
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, args.getString("name"))
                .build());

        // Image
        String image = args.getString("image");
        // The photo row is added only when the image string holds a bitmap, and the photo is
        // stored as JPEG at quality 80.
        if (BitmapUtils.hasBitmap(image)) {
            Bitmap contactImage = BitmapUtils.getBitmapImage(image);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            contactImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                    .build());
        }
        // Mobile
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, args.getString("mobile"))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        // Phone
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, args.getString("phone"))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                .build());
        // Fax
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, args.getString("fax"))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX)
                .build());
        // Email
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, args.getString("email"))
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .build());

        // Website
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Website.URL, args.getString("website"))
                .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME)
                .build());

        // Address
        String country = "";
        // For example, street "Main St 1" and an empty street2 give "Main St 1, ", and the state
        // name is appended when one is present.
        String address = args.getString("street") + ", " + args.getString("street2");
        // Required exception handle
        try {
            // country_id and state_id are read as lists whose element 1 is the display name, so
            // [21, "Belgium"] gives "Belgium". An empty string value gives no country.
            country = args.getString("country_id").isEmpty() ? "" : ((ArrayList) args.get("country_id")).get(1).toString();
            if (!args.getString("state_id").isEmpty()) {
                address += ", " + ((ArrayList) args.get("state_id")).get(1).toString();
            }
        } catch (Exception e) {
            // Any failure reading these values, such as a value that is not a list, is logged. The
            // address keeps what was built so far, and a failure on country_id also skips the
            // state.
            Log.e("country", e.getMessage());
        }
        // The postal row is inserted even when all its parts are empty.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, args.getString("city"))
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, args.getString("zip"))
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country)
                .build());

        //Organisation
        String company = "";
        try {
            // parent_id is read the same way as country_id, with element 1 giving the company
            // name. A failure leaves the company empty.
            company = args.getString("parent_id").isEmpty() ? "" : ((ArrayList) args.get("parent_id")).get(1).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Like the postal row, the organisation row is inserted whether or not company and
        // function are empty.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, args.getString("function"))
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                .build());

        try {
            // applyBatch runs all operations as one batch. A RemoteException or
            // OperationApplicationException is only printed, so the page gets no result and no
            // snackbar appears.
            ContentProviderResult[] results = getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            if (results.length > 0) {
                // results[0] belongs to the raw-contact insert, so its uri points at the new
                // contact, which the View action opens.
                ContentProviderResult contact = results[0];
                // The snackbar is attached to the activity's content root view.
                SnackbarManager.make(getWebView().getActivity().findViewById(android.R.id.content), R.string.snack_contact_created, Snackbar.LENGTH_LONG)
                        .setAction(R.string.label_view, view -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, contact.uri);
                            getContext().startActivity(intent);
                        })
                        .show();
            }
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
