/*
 * Test ContentProvider that register installs under the contacts authority. add stores phone and
 * e-mail rows, query hands them back in a MatrixCursor, and insert keeps a copy of each row
 * written. Tests can then feed contacts to the app and check what it saved.
 */
package com.zenmeza.hallo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone book for tests: contacts with a phone and an e-mail, and the rows the app inserts. */
public class FakeContacts extends ContentProvider {

    final List<Object[]> phones = new ArrayList<Object[]>();
    final List<Object[]> emails = new ArrayList<Object[]>();
    final List<ContentValues> inserted = new ArrayList<ContentValues>();

    static FakeContacts register() {
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Stores the contact as [id, name, value] rows, one for the phone and one for the e-mail. A
     * null value skips that row, and returning this lets calls chain.
     */
    FakeContacts add(String id, String name, String phone, String email) {
        if (phone != null) {
            phones.add(new Object[]{id, name, phone});
        }
        if (email != null) {
            emails.add(new Object[]{id, name, email});
        }
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Phone.CONTENT_URI gets the phone rows and any other URI gets the e-mail rows; selection,
        // arguments and sort are ignored. The caller's projection must have three columns, because
        // MatrixCursor.addRow rejects a row of a different length.
        MatrixCursor c = new MatrixCursor(projection);
        for (Object[] row : uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? phones : emails) {
            c.addRow(row);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the values and returns the URI with the new count as its id, which is 1 for the
        // first insert.
        inserted.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
