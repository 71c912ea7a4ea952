/*
 * Covers offline capture in MainActivity: the product form's checks and persistence, the camera
 * intent each button sends, and how each result is filed in the gallery with a JSON manifest
 * mirrored under Downloads. It also covers a refused camera permission, recovery after a capture
 * left unfinished, preview, and re-checking an item that has a pending backup warning. Camera
 * output comes from Harness, which writes bytes to the Uri the intent carries.
 */
package com.garvidex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;

public class CaptureTest extends Harness {
    /**
     * 3000 zero bytes; the listed size of 2 KB fits 3000 divided by 1024 with the fraction
     * dropped.
     */
    static final byte[] BYTES = new byte[3000];

    /**
     * Queries the content Uri with no projection and returns one column of the first row.
     */
    String column(String uri, String name) {
        try (Cursor cursor = main.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(name));
        }
    }

    /** The item is listed with its size, published in its gallery folder, and mirrored to Downloads. */
    void assertSaved(String folder) throws Exception {
        JSONObject item = item();
        assertTrue(screen().contains("本机素材（1）\n" + item.getString("name") + "\n原片已保存 · 2 KB"));
        // The DATA path shows the folder chosen for the kind of capture, and an IS_PENDING of 0
        // means the entry is published.
        assertTrue(column(item.getString("uri"), MediaStore.MediaColumns.DATA).contains(folder + "/数字人采集/"));
        assertEquals("0", column(item.getString("uri"), MediaStore.MediaColumns.IS_PENDING));
        String manifest = item.getString("manifestUri");
        assertTrue(column(manifest, MediaStore.MediaColumns.DATA).contains("Download/数字人采集清单/"));
        // The mirrored manifest parses as JSON and carries the same id as the item.
        JSONObject mirror = new JSONObject(LocalStore.readText(main.getContentResolver().openInputStream(Uri.parse(manifest))));
        assertEquals(item.getString("id"), mirror.getString("id"));
        assertNull(main.store.pending());
    }

    @Test public void productFormNeedsNameLinkSkuAndKeyValueLines() throws Exception {
        tap("设置商品资料与参数");
        // The fields are name, link number, SKU, a fourth field and parameter lines; an empty link
        // number gives the required-fields message.
        fill("保温杯", "", "SKU-9", "", "");
        assertEquals("商品名称、链接编号、SKU必填", status());
        tap("设置商品资料与参数");
        // A single parameter line without an equals sign rejects the whole form, so no product is
        // kept.
        fill("保温杯", "L-1001", "SKU-9", "", "容量=500ml\n没有等号");
        assertEquals("参数格式应为 名称=实际值", status());
        assertNull(main.product);
        saveProduct();
        // A fresh launch reads the saved product back, with 容量=500ml split into a value of 500ml.
        MainActivity restarted = (MainActivity) Start.launch().get();
        assertEquals("保温杯", restarted.product.getString("name"));
        assertEquals("500ml", restarted.product.getJSONArray("parameters").getJSONObject(0).getString("value"));
    }

    @Test public void productPhotoOpensFormFirstThenSavesToPictures() throws Exception {
        tap("拍摄商品照片");
        // Without a saved product the photo button shows this message; the form is then filled
        // before the button is tapped again.
        assertEquals("先保存商品名称、链接号和SKU，再拍摄商品素材", status());
        fill("保温杯", "L-1001", "SKU-9", "", "");
        Intent camera = capture("拍摄商品照片", BYTES, Activity.RESULT_OK);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("原片已保存，可预览或同步", status());
        // The item keeps a copy of the product as it was when the photo was taken.
        assertEquals("保温杯", item().getJSONObject("productSnapshot").getString("name"));
        assertSaved("Pictures");
    }

    @Test public void portraitVideoSavesToMovies() throws Exception {
        Intent camera = capture("录制数字人人像视频", BYTES, Activity.RESULT_OK);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        assertEquals("training", item().getString("purpose"));
        assertSaved("Movies");
    }

    @Test public void productDemoVideoSavesToMovies() throws Exception {
        saveProduct();
        // A cancelled camera result still keeps the written bytes, marked interrupted-local.
        Intent camera = capture("录制商品演示视频", BYTES, Activity.RESULT_CANCELED);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        assertEquals("demo", item().getString("purpose"));
        assertEquals("interrupted-local", item().getString("state"));
        assertSaved("Movies");
    }

    @Test public void deniedCameraCancelsCapture() throws Exception {
        tap("录制数字人人像视频");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A denial under request code 71 ends the capture and leaves no pending marker.
        main.onRequestPermissionsResult(71, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals("未授权相机或相册，本次采集未开始", status());
        assertNull(main.store.pending());
    }

    /** Opens the camera and leaves it, as a process killed during capture does, then starts again. */
    void interruptedCapture(byte[] written) throws Exception {
        openCamera("录制数字人人像视频", written);
        main = (MainActivity) Start.launch().get();
        settle();
    }

    @Test public void interruptedCaptureIsRecoveredAtNextStart() throws Exception {
        interruptedCapture(BYTES);
        assertEquals("已恢复中断原片，请预览核对", status());
        assertEquals("interrupted-local", item().getString("state"));
        assertTrue(screen().contains("中断原片，请先预览核对"));
    }

    @Test public void emptyInterruptedCaptureStaysPendingUntilCleared() throws Exception {
        // With nothing written, the pending marker survives the restart; clearing it removes only
        // the marker and keeps any gallery file.
        interruptedCapture(new byte[0]);
        assertNotNull(main.store.pending());
        tap("恢复中断采集");
        assertEquals("待采集文件尚无有效内容，未删除记录。可先在相机完成拍摄。", status());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(main.store.pending());
        assertEquals("仅清除待采集标记，已有相册文件保留", status());
    }

    @Test public void previewViewsItemByKind() throws Exception {
        capture("录制数字人人像视频", BYTES, Activity.RESULT_OK);
        click(main.list, "预览");
        // Preview sends ACTION_VIEW with the item's Uri and a video type.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(item().getString("uri"), view.getData().toString());
        assertEquals("video/*", view.getType());
    }

    @Test public void checkRemirrorsAndClearsBackupWarning() throws Exception {
        capture("录制数字人人像视频", BYTES, Activity.RESULT_OK);
        // A backup warning and a changed note are stored directly; the check rewrites the manifest
        // with the new note and drops the warning.
        main.store.put(item().put("backupWarning", "原片已在相册，资料清单镜像未完成，可重试保存").put("note", "changed"));
        main.refresh();
        assertTrue(screen().contains("清单备份待重试"));
        click(main.list, "保存 / 核对本地原片");
        settle();
        assertEquals("已核对：原片在手机相册，清单已备份到下载目录", status());
        assertFalse(item().has("backupWarning"));
        Uri manifest = Uri.parse(item().getString("manifestUri"));
        assertEquals("changed", new JSONObject(LocalStore.readText(main.getContentResolver().openInputStream(manifest))).getString("note"));
    }
}
