/*
 * Stand-in for one trait of the phone's media store. Robolectric's own media provider serves
 * inserts, streams and updates, but reading an entry that was never written throws
 * FileNotFoundException, where a phone gives an empty file. This thin wrapper, registered for the
 * "media" authority, creates the empty file at insert and hands everything else on.
 */
package com.garvidex.studio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

import org.robolectric.shadows.ShadowContentResolver;

public final class MediaStoreFix extends ContentProvider {
    final ContentProvider media;

    MediaStoreFix(ContentProvider media) {
        this.media = media;
    }

    public static void register(Context context) {
        ContentProvider media = ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI);
        if (media instanceof MediaStoreFix) return;
        MediaStoreFix fix = new MediaStoreFix(media);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        fix.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, fix);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return media.query(uri, projection, selection, arguments, order);
    }

    @Override public String getType(Uri uri) { return media.getType(uri); }

    @Override public Uri insert(Uri collection, ContentValues values) {
        Uri uri = media.insert(collection, values);
        try {
            if (uri != null) media.openFile(uri, "w").close();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return uri;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        return media.delete(uri, selection, arguments);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return media.update(uri, values, selection, arguments);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return media.openFile(uri, mode);
    }
}
