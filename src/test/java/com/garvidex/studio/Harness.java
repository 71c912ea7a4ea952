/*
 * Gives every test a fresh platform server and MainActivity, and stops the server afterwards.
 * Helpers find buttons by exact label in a depth-first walk of the view tree, fill and press
 * dialogs, and call settle after each action so that work queued on MainActivity's worker has
 * finished before anything is asserted. openCamera and capture write the camera's output
 * themselves.
 */
package com.garvidex.studio;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Boots the app as Start does, on a platform stand-in of its own, and drives MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    PlatformServer server;
    ActivityController<? extends Activity> controller;
    MainActivity main;

    @Before public void boot() throws Exception {
        server = Start.boot(0);
        controller = Start.launch();
        main = (MainActivity) controller.get();
        settle();
    }

    @After public void stopServer() {
        server.stop();
    }

    /** The newest local item. */
    JSONObject item() throws Exception {
        return main.store.snapshot().getJSONObject(0);
    }

    void settle() throws Exception {
        // Waits on MainActivity's worker so that the status line and the list reflect finished
        // background work.
        Start.settle(main.worker);
    }

    /**
     * Clicks the first Button in tree order whose text equals label, or fails the test when none
     * matches.
     */
    static void click(View root, String label) {
        for (View view : views(root, new ArrayList<>()))
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        throw new AssertionError("no button " + label);
    }

    /**
     * A pre-order walk: each view is added before its children.
     */
    static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) views(((ViewGroup) view).getChildAt(index), out);
        return out;
    }

    void tap(String label) throws Exception {
        click(main.root, label);
        settle();
    }

    static AlertDialog dialog() {
        // Fails the test when no dialog has been shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Fills the latest dialog's fields in order, then presses its positive button. */
    void fill(String... values) throws Exception {
        AlertDialog dialog = dialog();
        List<EditText> fields = new ArrayList<>();
        for (View view : views(shadowOf(dialog).getView(), new ArrayList<>()))
            if (view instanceof EditText) fields.add((EditText) view);
        // A null value leaves that field as it is; passing more values than there are fields
        // throws from List.get.
        for (int index = 0; index < values.length; index++) if (values[index] != null) fields.get(index).setText(values[index]);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        settle();
    }

    void login(String user, String password) throws Exception {
        tap("登录平台账号 / 切换账号");
        // The fourth login field is left as it is.
        fill(server.origin(), user, password, null);
    }

    String status() {
        return main.status.getText().toString();
    }

    /**
     * Joins the text of every TextView, which includes buttons and edit fields, one per line in
     * tree order.
     */
    String screen() {
        StringBuilder out = new StringBuilder();
        for (View view : views(main.root, new ArrayList<>()))
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    void saveProduct() throws Exception {
        tap("设置商品资料与参数");
        fill("保温杯", "L-1001", "SKU-9", "59", "容量=500ml\n颜色=白");
    }

    /** Confirms the consent and plays the camera app: writes bytes to the EXTRA_OUTPUT Uri. */
    Intent openCamera(String label, byte[] bytes) throws Exception {
        // With the camera granted up front, confirming consent opens the camera rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        tap(label);
        press(DialogInterface.BUTTON_POSITIVE);
        // The next activity started for a result is the camera; its EXTRA_OUTPUT Uri receives the
        // bytes.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        try (OutputStream output = main.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w")) {
            output.write(bytes);
        }
        return camera;
    }

    /** As openCamera, then the camera app returns this result. */
    Intent capture(String label, byte[] bytes, int result) throws Exception {
        Intent camera = openCamera(label, bytes);
        // Delivers the result with no data intent, then waits for the worker.
        shadowOf(main).receiveResult(camera, result, null);
        settle();
        return camera;
    }
}
