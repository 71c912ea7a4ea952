/*
 * Stores capture records as JSON in a SQLite table and creates media-store entries for the
 * captured originals. create() builds a record and inserts its media entry, which is hidden on API
 * 29+. The record is held in preferences through pending() while the camera runs. finishPending()
 * then checks or fills the original's bytes, publishes it, saves the record, mirrors it as a JSON
 * file under Downloads and clears the pending slot. Database methods are synchronized on the
 * instance.
 */
package com.garvidex.studio;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalStore {
  final Context context;
  final SQLiteDatabase db;
  final SharedPreferences prefs;
  /**
   * Opens captures.db in the app's files directory with fully synchronous writes. Each row keeps
   * the whole record as JSON in payload, keyed by id, with savedAt for ordering.
   */
  LocalStore(Context source) throws Exception {
    context = source;
    prefs = context.getSharedPreferences("capture-local-state", Context.MODE_PRIVATE);
    db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "captures.db"), null);
    db.execSQL("PRAGMA synchronous=FULL");
    db.execSQL("CREATE TABLE IF NOT EXISTS captures(id TEXT PRIMARY KEY,payload TEXT NOT NULL,savedAt INTEGER NOT NULL)");
  }

  /**
   * The size check runs after each chunk, so reading stops with an exception once more than 4 MiB
   * has arrived. The stream is then decoded as UTF-8.
   */
  static String readText(InputStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192]; int read;
    while ((read = stream.read(buffer)) != -1) {
      out.write(buffer, 0, read);
      if (out.size() > 4 * 1024 * 1024) throw new IOException("资料清单过大");
    }
    return out.toString("UTF-8");
  }

  /**
   * Rows come newest first by savedAt. A payload that is not valid JSON makes the whole call
   * throw.
   */
  synchronized JSONArray snapshot() throws Exception {
    JSONArray out = new JSONArray();
    try (Cursor cursor = db.rawQuery("SELECT payload FROM captures ORDER BY savedAt DESC", null)) {
      while (cursor.moveToNext()) out.put(new JSONObject(cursor.getString(0)));
    }
    return out;
  }

  /**
   * Throws IOException when no row has this id, so it never returns null.
   */
  synchronized JSONObject get(String id) throws Exception {
    try (Cursor cursor = db.rawQuery("SELECT payload FROM captures WHERE id=?", new String[]{id})) {
      if (cursor.moveToFirst()) return new JSONObject(cursor.getString(0));
    }
    throw new IOException("本机素材不存在");
  }

  /**
   * The item must have an id. savedAt falls back to the current time, and CONFLICT_REPLACE
   * overwrites an existing row with the same id. A failed insert throws inside the transaction, so
   * nothing is committed.
   */
  synchronized void put(JSONObject item) throws Exception {
    ContentValues values = new ContentValues();
    values.put("id", item.getString("id"));
    values.put("payload", item.toString());
    values.put("savedAt", item.optLong("savedAt", System.currentTimeMillis()));
    db.beginTransaction();
    try {
      if (db.insertWithOnConflict("captures", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
        throw new IOException("本机清单保存失败");
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  /**
   * Kind "image" maps to Images and Pictures, "audio" to Audio and Music, and any other kind to
   * Video and Movies. On API 29+ the entry goes into a subfolder and stays pending until
   * publish(). Earlier versions create the public folder and set the file path directly.
   */
  Uri mediaUri(String kind, String name, String mime) throws Exception {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    Uri collection = "image".equals(kind)
        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        : "audio".equals(kind) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    String folder = "image".equals(kind) ? Environment.DIRECTORY_PICTURES
        : "audio".equals(kind) ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES;
    if (Build.VERSION.SDK_INT >= 29) {
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/数字人采集");
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    } else {
      File public_ = new File(Environment.getExternalStoragePublicDirectory(folder), "数字人采集");
      if (!public_.exists() && !public_.mkdirs()) throw new IOException("无法创建相册目录");
      values.put(MediaStore.MediaColumns.DATA, new File(public_, name).getAbsolutePath());
    }
    Uri uri = context.getContentResolver().insert(collection, values);
    if (uri == null) throw new IOException("相册保存位置不可用");
    return uri;
  }

  /**
   * Uses the descriptor's length when it is known. A negative length, meaning unknown, falls back
   * to reading the whole stream and counting its bytes.
   */
  long size(Uri uri) throws Exception {
    try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
      if (descriptor == null) throw new IOException("原件无法读取");
      long length = descriptor.getLength();
      if (length >= 0) return length;
    }
    long bytes = 0; try (InputStream in = open(uri)) {
      byte[] buffer = new byte[65536]; for (int size;(size=in.read(buffer))!=-1;) bytes+=size;
    }
    return bytes;
  }
  /**
   * Accepts only content URIs; a file URI or any other scheme is rejected.
   */
  InputStream open(Uri uri) throws IOException {
    if (!"content".equals(uri.getScheme())) throw new IOException("只读取用户选择的手机媒体原件");
    InputStream in=context.getContentResolver().openInputStream(uri); if(in==null)throw new IOException("无法打开手机原件"); return in;
  }
  /**
   * Clears IS_PENDING so the gallery shows the entry. Before API 29 it does nothing, because the
   * flag was never set.
   */
  void publish(Uri uri) { if (Build.VERSION.SDK_INT >= 29) { ContentValues values=new ContentValues(); values.put(MediaStore.MediaColumns.IS_PENDING,0); context.getContentResolver().update(uri,values,null,null); } }

  /**
   * Uses a synchronous commit, and a failure throws so the camera is not opened without a recorded
   * target.
   */
  void pending(JSONObject value) { if (!prefs.edit().putString("pendingCapture", value.toString()).commit()) throw new IllegalStateException("无法记录待采集位置，已取消打开相机"); }
  JSONObject pending() throws Exception { String text=prefs.getString("pendingCapture",null); return text==null?null:new JSONObject(text); }
  void clearPending() { prefs.edit().remove("pendingCapture").commit(); }

  /**
   * Returns null when nothing is pending. If the original is empty and the camera returned its own
   * content URI, those bytes are copied in and the size is measured again. For example, 0 bytes in
   * the original plus a 2,000,000-byte provided file gives bytes = 2,000,000. If the size is still
   * 0, this throws before clearPending(), so the pending record survives for a retry.
   */
  synchronized JSONObject finishPending(Uri provided, boolean complete) throws Exception {
    JSONObject pendingOriginal=pending(); if(pendingOriginal==null)return null;
    Uri original=Uri.parse(pendingOriginal.getString("uri"));
    long bytes=size(original);
    if(bytes==0&&provided!=null){try(InputStream input=open(provided);OutputStream output=context.getContentResolver().openOutputStream(original,"w")){if(output==null)throw new IOException("相册原件不能写入");copy(input,output);}bytes=size(original);}
    if(bytes<=0)throw new IOException("未收到相机原片，请在相机点击完成/使用视频；待采集记录保留");
    publish(original);
    pendingOriginal.put("bytes",bytes); pendingOriginal.put("state", complete?"local":"interrupted-local"); pendingOriginal.put("synced",new JSONObject()); pendingOriginal.put("savedAt",System.currentTimeMillis());
    // The record is saved before mirroring. A mirror failure only adds a warning and saves again,
    // and pending is still cleared because the original is already in the gallery.
    put(pendingOriginal); try{mirror(pendingOriginal);}catch(Exception backupFailure){pendingOriginal.put("backupWarning","原片已在相册，资料清单镜像未完成，可重试保存");put(pendingOriginal);}clearPending(); return pendingOriginal;
  }
  /**
   * Before API 29 this writes id.json through AtomicFile, where failWrite discards the partial
   * write. On API 29+ it reuses the stored manifestUri, or inserts a Downloads entry and saves its
   * URI in the record first, so later mirrors overwrite that entry. Mode "wt" truncates the old
   * content.
   */
  void mirror(JSONObject item) throws Exception {
    if (Build.VERSION.SDK_INT < 29) {
      File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "数字人采集清单");
      if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建清单目录");
      AtomicFile file = new AtomicFile(new File(directory, item.getString("id") + ".json"));
      FileOutputStream stream = file.startWrite();
      try { stream.write(item.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(stream); } catch (Exception error) { file.failWrite(stream); throw error; }
    } else {
      String existing = item.optString("manifestUri", "");
      Uri uri;
      if (!existing.isEmpty()) uri = Uri.parse(existing);
      else {
        ContentValues values=new ContentValues(); values.put(MediaStore.MediaColumns.DISPLAY_NAME,"采集-"+item.getString("id")+".json"); values.put(MediaStore.MediaColumns.MIME_TYPE,"application/json"); values.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_DOWNLOADS+"/数字人采集清单"); uri=context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,values); if(uri==null)throw new IOException("清单备份位置不可用"); item.put("manifestUri",uri.toString()); put(item);
      }
      try (OutputStream stream=context.getContentResolver().openOutputStream(uri,"wt")) { if(stream==null)throw new IOException("无法备份清单"); stream.write(item.toString().getBytes(StandardCharsets.UTF_8)); }
    }
  }

  /**
   * Returns the number of bytes copied; neither stream is closed here.
   */
  static long copy(InputStream in, OutputStream out) throws IOException { byte[] buffer=new byte[65536]; long total=0; int read; while((read=in.read(buffer))!=-1){out.write(buffer,0,read);total+=read;} return total; }
  /**
   * Returns the SHA-256 of the content as 64 lowercase hex characters.
   */
  String sha(Uri uri) throws Exception { MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(InputStream input=open(uri)){byte[] buffer=new byte[65536];for(int read;(read=input.read(buffer))!=-1;)digest.update(buffer,0,read);} StringBuilder result=new StringBuilder(); for(byte value:digest.digest())result.append(String.format(Locale.ROOT,"%02x",value&255)); return result.toString(); }
  /**
   * Inserts the media entry now, before any capture, and returns the record without saving it. The
   * extension and MIME type follow the kind, and the name prefix depends on whether scope is
   * "avatar". The product is deep-copied through a toString round trip.
   */
  JSONObject create(String scope,String kind,String purpose,String frame,JSONObject product) throws Exception { String id=UUID.randomUUID().toString(), extension="image".equals(kind)?".jpg":"audio".equals(kind)?".m4a":".mp4"; String mime="image".equals(kind)?"image/jpeg":"audio".equals(kind)?"audio/mp4":"video/mp4"; String name=("avatar".equals(scope)?"人像素材-":"商品素材-")+id+extension; Uri uri=mediaUri(kind,name,mime); JSONObject item=new JSONObject().put("id",id).put("scope",scope).put("kind",kind).put("purpose",purpose).put("frame",frame).put("name",name).put("uri",uri.toString()).put("consent",true).put("createdAt",System.currentTimeMillis()).put("accountKey",""); if(product!=null)item.put("productSnapshot",new JSONObject(product.toString())); return item; }
}
