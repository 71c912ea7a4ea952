/*
 * Runs a single-screen capture console. Buttons open dialogs for consent, product details,
 * credentials or recipients, and slow steps go to one background worker that reports back through
 * the status line. A capture saves a pending record before the camera app opens, and that record
 * is finished either when the camera returns or, after an interruption, by recover at the next
 * start. The cloud field holds the signed-in session; each network action copies it first and
 * aborts if it was replaced before the job ran. Product details and recent recipients are kept in
 * the store's preferences.
 */
package com.garvidex.studio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Single-activity Android console: local capture first, optional same-account sync and forwarding. */
public final class MainActivity extends Activity {
  /**
   * Like Runnable but allowed to throw checked exceptions, so store and network calls can be
   * written inline and their failures caught once in task.
   */
  interface Job {
    void run() throws Exception;
  }

  /**
   * One thread only, so jobs run one at a time in the order they were submitted, and the logout
   * queued in onDestroy runs after any job already waiting.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();

  LocalStore store;
  CloudApi cloud;
  /**
   * Confirmed product snapshot, restored from the "product" preference; while it is null, product
   * captures open the form instead of the camera.
   */
  JSONObject product;
  LinearLayout root;
  LinearLayout list;
  TextView status;
  TextView accountText;
  /**
   * Scope and kind are held in fields because the permission callback runs before startCapture and
   * cannot receive them as arguments.
   */
  String requestedScope;
  String requestedKind;
  /**
   * True between launching the camera and its result, so recover does not finish a pending record
   * the camera is still writing.
   */
  boolean recordingActivity = false;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // An instance recreated while the camera or a permission dialog was in front keeps what their
    // results need; a configuration change also hands on the signed-in session.
    if (saved != null) {
      recordingActivity = saved.getBoolean("recordingActivity");
      requestedScope = saved.getString("requestedScope");
      requestedKind = saved.getString("requestedKind");
    }
    cloud = (CloudApi) getLastNonConfigurationInstance();
    try {
      store = new LocalStore(this);
      // An empty string means no product was ever saved; a stored value that is not valid JSON
      // lands in the catch below.
      String savedProduct = store.prefs.getString("product", "");
      if (!savedProduct.isEmpty()) product = new JSONObject(savedProduct);
      home();
      if (cloud != null) accountText.setText("当前账号：" + cloud.account.optString("accountLabel"));
      // Passing false keeps recover quiet when nothing is pending, so a normal start shows no
      // message.
      recover(false);
    } catch (Exception error) {
      // If the store cannot be opened, the screen is never built; the only way forward is this
      // dialog, which closes the activity.
      new AlertDialog.Builder(this)
          .setMessage("本机存储初始化失败：" + error.getMessage())
          .setPositiveButton("关闭", (dialog, which) -> finish())
          .show();
    }
  }

  /**
   * Adds a full-width button and catches any runtime exception from its action, showing the
   * message instead of crashing the click handler.
   */
  void button(LinearLayout parent, String label, Runnable action) {
    Button control = new Button(this);
    control.setText(label);
    parent.addView(control, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    control.setOnClickListener(view -> {
      try {
        action.run();
      } catch (Exception error) {
        notice(error.getMessage());
      }
    });
  }

  /**
   * Safe to call from the worker because the text is set on the UI thread; messages sent before
   * home has created the status view are dropped.
   */
  void notice(String text) {
    runOnUiThread(() -> {
      if (status != null) status.setText(text);
    });
  }

  /**
   * The work itself must post any view changes with runOnUiThread, as onActivityResult and recover
   * do for refresh.
   */
  void task(Job work) {
    // Runs work off the UI thread; failures are reported in the status line.
    worker.execute(() -> {
      try {
        work.run();
      } catch (Exception error) {
        notice("未完成：" + error.getMessage() + "。手机原件保留。");
      }
    });
  }

  TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(Color.WHITE);
    view.setTextSize(size);
    view.setPadding(8, 12, 8, 12);
    return view;
  }

  /**
   * Builds the whole view tree and replaces root, status and list, so it is meant to run once per
   * activity instance.
   */
  void home() {
    ScrollView scroll = new ScrollView(this);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(20, 25, 20, 35);
    root.setBackgroundColor(Color.rgb(13, 24, 38));
    scroll.addView(root);
    setContentView(scroll);

    root.addView(text("数字人 · 安卓采集与开播 0.2.8", 24));
    accountText = text("离线采集可直接使用；同步、转发需登录", 15);
    root.addView(accountText);

    button(root, "登录平台账号 / 切换账号", this::login);
    button(root, "查看转发接收邀请", this::inbox);
    button(root, "录制数字人人像视频", () -> capture("avatar", "video"));
    button(root, "设置商品资料与参数", this::productForm);
    button(root, "拍摄商品照片", () -> capture("product", "image"));
    button(root, "录制商品演示视频", () -> capture("product", "video"));
    button(root, "恢复中断采集", () -> recover(true));
    button(root, "手机开播 / 接入电脑导播台", this::live);
    status = text("原片保存：手机相册／数字人采集。清单另存：下载／数字人采集清单。", 15);
    root.addView(status);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    root.addView(list);
    refresh();
  }

  /**
   * Rebuilds every row from the store's snapshot; each row's buttons keep a reference to their own
   * item object.
   */
  void refresh() {
    try {
      list.removeAllViews();
      JSONArray items = store.snapshot();
      list.addView(text("本机素材（" + items.length() + "）", 21));
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.getJSONObject(index);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(6, 12, 6, 16);
        row.setBackgroundColor(Color.rgb(22, 40, 58));
        list.addView(row);
        // Size uses integer division, so 2,500,000 bytes shows as 2441 KB and anything under 1024
        // bytes shows as 0 KB.
        row.addView(text(item.getString("name") + "\n原片已保存 · "
            + item.optLong("bytes") / 1024L + " KB"
            + ("interrupted-local".equals(item.optString("state")) ? "\n中断原片，请先预览核对" : "")
            + (item.has("backupWarning") ? "\n清单备份待重试" : ""), 14));
        button(row, "预览", () -> preview(item));
        // Verify first checks that the original is still readable, then mirrors the list entry,
        // and only after that clears the backup warning and stores the item again.
        button(row, "保存 / 核对本地原片", () -> task(() -> {
          if (store.size(Uri.parse(item.getString("uri"))) <= 0L) throw new Exception("原件无法读取");
          store.mirror(item);
          item.remove("backupWarning");
          store.put(item);
          notice("已核对：原片在手机相册，清单已备份到下载目录");
        }));
        button(row, "同步同账号", () -> sync(item));
        button(row, "转发到同平台账号", () -> forward(item));
      }
    } catch (Exception error) {
      notice(error.getMessage());
    }
  }

  /**
   * Product media must carry a product snapshot, so without one the form opens and capture stops;
   * avatar capture needs no product.
   */
  void capture(String scope, String kind) {
    if ("product".equals(scope) && product == null) {
      productForm();
      notice("先保存商品名称、链接号和SKU，再拍摄商品素材");
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("采集与本地保存")
        .setMessage("请确认有权使用本次人像、声音或商品资料。拍摄完成后在相机点击完成/使用，工具会将原片保存到手机相册；未登录也可采集。")
        .setNegativeButton("取消", null)
        .setPositiveButton("确认并拍摄", (dialog, which) -> {
          requestedScope = scope;
          requestedKind = kind;
          // Write-storage permission is requested only on API 28 and lower; newer versions ask for
          // the camera alone.
          boolean older = Build.VERSION.SDK_INT <= 28;
          if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
              && (!older || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
              == PackageManager.PERMISSION_GRANTED)) startCapture();
          else requestPermissions(older
              ? new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }
              : new String[] { Manifest.permission.CAMERA }, 71);
        })
        .show();
  }

  /**
   * Request code 71 pairs this result with the request in capture; one denied permission cancels
   * the capture.
   */
  @Override public void onRequestPermissionsResult(
      int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code != 71) return;
    for (int result : results)
      if (result != PackageManager.PERMISSION_GRANTED) {
        notice("未授权相机或相册，本次采集未开始");
        return;
      }
    startCapture();
  }

  /**
   * Only one capture may be pending at a time, so an unfinished record is recovered first and no
   * new capture starts.
   */
  void startCapture() {
    try {
      if (store.pending() != null) { recover(true); return; }
      // Purpose is chosen from scope and kind: a product image becomes "main", a product video
      // "demo", and any avatar capture "training"; only product captures carry the product
      // snapshot.
      JSONObject record = store.create(requestedScope, requestedKind,
          "product".equals(requestedScope)
              ? ("image".equals(requestedKind) ? "main" : "demo") : "training",
          "portrait", "product".equals(requestedScope) ? product : null);
      // The pending mark is saved before the camera opens, so if the process dies during capture,
      // recover at the next onCreate still finds it.
      store.pending(record);
      Uri file = Uri.parse(record.getString("uri"));
      Intent capture = new Intent("image".equals(requestedKind)
          ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
      capture.putExtra(MediaStore.EXTRA_OUTPUT, file);
      capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
      // Limits video recording to 180 seconds.
      capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);
      capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // Puts the output URI in the clip data as well as the extra, so the read and write grant
      // flags cover it for the camera app.
      capture.setClipData(ClipData.newRawUri("采集原片", file));
      recordingActivity = true;
      startActivityForResult(capture, 72);
    } catch (Exception error) {
      // The pending record from store.pending stays in place; only the recording flag is reset so
      // recover can run later.
      recordingActivity = false;
      notice("相机未打开：" + error.getMessage() + "；待采集记录保留");
    }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code != 72) return;
    // Cleared before the job is queued, so a recover triggered afterwards sees the camera as
    // finished.
    recordingActivity = false;
    task(() -> {
      // The camera may return no data, and a cancelled result is still passed on with its flag so
      // the store can keep whatever the camera wrote.
      store.finishPending(data == null ? null : data.getData(), result == RESULT_OK);
      notice(result == RESULT_OK ? "原片已保存，可预览或同步"
          : "采集已中断，已尽可能保留相机写入的原片，请预览核对");
      runOnUiThread(this::refresh);
    });
  }

  /**
   * If finishing fails, the pending mark is left alone; only when the user asked to recover are
   * they offered the choice to clear it.
   */
  void recover(boolean user) {
    // Returns at once while the camera is open, which keeps onCreate or the button from finishing
    // a file that is still being written.
    if (recordingActivity) return;
    task(() -> {
      if (store.pending() == null) {
        if (user) notice("没有待恢复的采集");
        return;
      }
      try {
        // With no result URI and a failed flag, the store works only from the pending record; an
        // exception means the file has no usable content yet.
        store.finishPending(null, false);
        notice("已恢复中断原片，请预览核对");
        runOnUiThread(this::refresh);
      } catch (Exception error) {
        notice("待采集文件尚无有效内容，未删除记录。可先在相机完成拍摄。");
        if (user) runOnUiThread(() -> new AlertDialog.Builder(this)
            .setTitle("中断采集")
            .setMessage("原片未能确认保存。可保留待采集记录；如确认已取消拍摄，可清除空记录后重新拍摄。不会删除已有原片。")
            .setNegativeButton("保留", null)
            .setPositiveButton("清除待采集记录", (dialog, which) -> {
              // Clears only the pending mark; the file itself is not deleted.
              store.clearPending();
              notice("仅清除待采集标记，已有相册文件保留");
            }).show());
      }
    });
  }

  void preview(JSONObject item) {
    try {
      Intent view = new Intent(Intent.ACTION_VIEW);
      view.setDataAndType(Uri.parse(item.getString("uri")), item.getString("kind") + "/*");
      view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(view);
    } catch (Exception error) {
      notice("未找到可预览的播放器：" + error.getMessage());
    }
  }

  /**
   * The password flag changes only the input type; the caller decides whether the value is ever
   * stored.
   */
  EditText field(LinearLayout parent, String hint, String value, boolean password) {
    EditText edit = new EditText(this);
    edit.setHint(hint);
    edit.setText(value);
    edit.setTextColor(Color.BLACK);
    edit.setSingleLine(true);
    if (password) edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    parent.addView(edit);
    return edit;
  }

  /**
   * The origin and user name are restored from preferences, but the password and code are always
   * left blank.
   */
  void login() {
    LinearLayout form = new LinearLayout(this);
    form.setPadding(25, 8, 25, 8);
    form.setOrientation(LinearLayout.VERTICAL);
    EditText origin = field(form, "平台根地址",
        store.prefs.getString("origin", "https://platform.example"), false);
    EditText user = field(form, "工具账号", store.prefs.getString("user", ""), false);
    EditText password = field(form, "密码（不保存）", "", true);
    EditText otp = field(form, "验证码（未启用可留空）", "", false);
    new AlertDialog.Builder(this)
        .setTitle("登录后同步或转发")
        .setView(form)
        .setNegativeButton("取消", null)
        .setPositiveButton("登录", (dialog, which) -> {
          // Stop any running live send before switching accounts.
          LiveSendService.stopCurrent("账号切换，已停止发送");
          // All four values are read on the UI thread before the job starts, because the fields
          // must not be read from the worker.
          String root = origin.getText().toString().trim();
          String login = user.getText().toString().trim();
          String pass = password.getText().toString();
          String code = otp.getText().toString().trim();
          // The field is blanked right away, and only origin and user are written to preferences,
          // so the password lives only in the new session.
          password.setText("");
          notice("正在登录，请稍候");
          task(() -> {
            // The new session is built before the old one is touched, so if the constructor
            // throws, cloud and the old login stay as they were.
            CloudApi next = new CloudApi(root, login, pass, code, store);
            if (cloud != null) cloud.logout();
            cloud = next;
            store.prefs.edit().putString("origin", root).putString("user", login).apply();
            runOnUiThread(() -> accountText.setText("当前账号："
                + next.account.optString("accountLabel")));
            notice("登录成功。点击素材的同步按钮；电脑需开启同账号自动收取。");
          });
        }).show();
  }

  /**
   * Without a session it opens login and gives up on this item; after logging in, the user has to
   * tap sync again.
   */
  void sync(JSONObject item) {
    if (cloud == null) { login(); return; }
    // The session shown in the dialog is captured here so the later identity check can detect a
    // login that happened while the dialog was open.
    CloudApi account = cloud;
    new AlertDialog.Builder(this)
        .setTitle("同步同账号")
        .setMessage("把此素材同步至 " + account.account.optString("accountLabel")
            + "？手机原片保留；电脑开启同账号自动收取后入库。")
        .setNegativeButton("取消", null)
        .setPositiveButton("确认同步", (dialog, which) -> task(() -> {
          // Compares references, not account names, so even logging in again to the same account
          // cancels this upload.
          if (cloud != account) throw new Exception("登录账号发生变化，请重试");
          notice("正在同步，请保持工具打开");
          JSONObject result = account.upload(item);
          notice("云端已收到，SHA-256一致。电脑是否收到需查看收取工具；编号 "
              + result.getString("id"));
        })).show();
  }

  /**
   * Opens the saved product as editable text, with one key=value line per parameter, and writes
   * the product only when every check passes.
   */
  void productForm() {
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(20, 5, 20, 5);
    EditText name = field(form, "商品名称", product == null ? "" : product.optString("name"), false);
    EditText link = field(form, "链接编号", product == null ? "" : product.optString("link"), false);
    EditText sku = field(form, "SKU", product == null ? "" : product.optString("sku"), false);
    EditText price = field(form, "售价", product == null ? "" : product.optString("price"), false);
    EditText parameters = field(form, "参数：每行 名称=实际值", "", false);
    parameters.setSingleLine(false);
    if (product != null) {
      // Entries that are not objects are skipped, so a malformed saved list still opens.
      JSONArray saved = product.optJSONArray("parameters");
      StringBuilder text = new StringBuilder();
      if (saved != null)
        for (int index = 0; index < saved.length(); index++) {
          JSONObject entry = saved.optJSONObject(index);
          if (entry != null)
            text.append(entry.optString("key")).append("=")
                .append(entry.optString("value")).append("\n");
        }
      parameters.setText(text.toString());
    }
    new AlertDialog.Builder(this)
        .setTitle("商品资料")
        .setView(form)
        .setNegativeButton("取消", null)
        .setPositiveButton("保存", (dialog, which) -> {
          try {
            if (name.getText().toString().trim().isEmpty()
                || link.getText().toString().trim().isEmpty()
                || sku.getText().toString().trim().isEmpty())
              throw new Exception("商品名称、链接编号、SKU必填");
            JSONArray pairs = new JSONArray();
            // Blank lines are ignored, but any other line without "=" rejects the whole form and
            // leaves the previous product unchanged.
            for (String line : parameters.getText().toString().split("\n")) {
              if (line.trim().isEmpty()) continue;
              // Splits only at the first "=", so "size=10=12" gives key "size" and value "10=12".
              String[] parts = line.split("=", 2);
              if (parts.length != 2) throw new Exception("参数格式应为 名称=实际值");
              pairs.put(new JSONObject().put("key", parts[0].trim())
                  .put("value", parts[1].trim()));
            }
            product = new JSONObject().put("name", name.getText().toString().trim())
                .put("link", link.getText().toString().trim())
                .put("sku", sku.getText().toString().trim())
                .put("price", price.getText().toString().trim())
                .put("confirmed", true).put("parameters", pairs);
            // Uses commit rather than apply, so the product is written before the next capture
            // reads it.
            store.prefs.edit().putString("product", product.toString()).commit();
            notice("商品资料已保存本机，后续拍摄会绑定此商品快照");
          } catch (Exception error) {
            notice(error.getMessage());
          }
        }).show();
  }

  /**
   * Uploads the item, then asks the server to offer it to each recipient, and remembers the
   * recipients the server accepted for later reuse.
   */
  void forward(JSONObject item) {
    if (cloud == null) { login(); return; }
    CloudApi account = cloud;
    // Recent recipients are kept per account key, so each account has its own list.
    String recentKey = "recipients-" + account.account.optString("accountKey");
    EditText recipient = new EditText(this);
    recipient.setHint("多个账号用逗号或空格分隔");
    recipient.setText("");
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.addView(recipient);
    // Picking from the remembered accounts replaces the typed text with the ticked names, joined
    // by commas.
    button(form, "选择已记忆的常用账号", () -> {
      String recalled = store.prefs.getString(recentKey, "");
      if (recalled.isEmpty()) { notice("还没有常用接收账号"); return; }
      // The separator pattern accepts ASCII commas, full-width commas and any whitespace, in any
      // run; for example "a, b  c" gives a, b, c.
      String[] recent = recalled.split("[,，\\s]+");
      boolean[] checked = new boolean[recent.length];
      new AlertDialog.Builder(this).setTitle("勾选本次接收账号")
          .setMultiChoiceItems(recent, checked,
              (dialog, which, state) -> checked[which] = state)
          .setNegativeButton("取消", null)
          .setPositiveButton("使用所选", (dialog, which) -> {
            ArrayList<String> selected = new ArrayList<>();
            for (int index = 0; index < recent.length; index++)
              if (checked[index]) selected.add(recent[index]);
            recipient.setText(TextUtils.join(", ", selected));
          }).show();
    });
    new AlertDialog.Builder(this).setTitle("转发至同平台账号")
        .setMessage("先同步此原片，再向所填账号创建接收邀请；对方确认后入库。不会索取对方密码。")
        .setView(form)
        .setNegativeButton("取消", null)
        .setPositiveButton("确认转发", (dialog, which) -> {
          // Read on the UI thread; the parsing and checks below run on the worker, so any error
          // shows in the status line.
          String target = recipient.getText().toString().trim();
          task(() -> {
            if (cloud != account) throw new Exception("账号已切换");
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            // The ordered set drops repeats while keeping first-entry order, so "a a b" sends to a
            // and b only.
            for (String value : target.split("[,，\\s]+")) {
              if (!value.matches("[A-Za-z0-9_-]{3,60}"))
                throw new Exception("接收账号格式不正确");
              ids.add(value);
            }
            // The limit applies after duplicates are removed: at most 50 distinct accounts per
            // request.
            if (ids.isEmpty() || ids.size() > 50)
              throw new Exception("请选择1至50个账号");
            notice("正在同步原片并创建邀请，请保持工具打开");
            JSONObject uploaded = account.upload(item);
            JSONArray recipients = new JSONArray(ids);
            // The request id is derived from account key, capture id and recipient list, so
            // repeating the same forward gives the same id, while any change to the list gives a
            // new one.
            String requestSource = account.account.getString("accountKey")
                + uploaded.getString("id") + recipients.toString();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder requestBuilder = new StringBuilder();
            // Masking with 255 turns a signed byte such as -16 into 240, which prints as "f0"
            // rather than a negative value.
            for (byte value : digest.digest(requestSource.getBytes("UTF-8")))
              requestBuilder.append(String.format(Locale.ROOT, "%02x", value & 255));
            // Keeps the first 32 hex digits, which is 128 bits of the 256-bit digest.
            String requestId = requestBuilder.substring(0, 32);
            JSONObject response = account.request("/capture-sync/api/shares/offer",
                new JSONObject().put("recipientIds", recipients)
                    .put("captureIds", new JSONArray()
                        .put(uploaded.getString("id")))
                    .put("requestId", requestId).put("confirmed", true), account.token);
            JSONArray created = response.getJSONArray("items");
            StringBuilder summary = new StringBuilder("转发邀请结果（对方确认后入库）：\n");
            ArrayList<String> recalled = new ArrayList<>();
            for (int index = 0; index < created.length(); index++) {
              JSONObject entry = created.getJSONObject(index);
              recalled.add(entry.getString("recipientId"));
              summary.append(entry.getString("recipientId")).append("：")
                  .append(entry.optString("state")).append('\n');
            }
            JSONArray errors = response.optJSONArray("errors");
            if (errors != null)
              for (int index = 0; index < errors.length(); index++)
                summary.append(errors.getJSONObject(index).optString("recipientId"))
                    .append("：未完成 ")
                    .append(errors.getJSONObject(index).optString("error")).append('\n');
            // Remember up to 100 recent recipients per account, dropping the oldest first.
            LinkedHashSet<String> usable = new LinkedHashSet<>();
            for (String old : store.prefs.getString(recentKey, "").split("[,，\\s]+"))
              if (!old.isEmpty()) usable.add(old);
            // Only recipients the server returned in items are remembered; names listed in errors
            // are not.
            usable.addAll(recalled);
            // Eviction removes from the front of the set; a recipient already present keeps its
            // old place, so using it again does not protect it from removal.
            while (usable.size() > 100)
              usable.remove(usable.iterator().next());
            store.prefs.edit().putString(recentKey,
                TextUtils.join(", ", usable)).apply();
            notice(summary.toString());
          });
        }).show();
  }

  /**
   * Fetches pending offers on the worker, then shows them on the UI thread; accepting or rejecting
   * goes through receive with the session captured here.
   */
  void inbox() {
    if (cloud == null) { login(); return; }
    CloudApi account = cloud;
    task(() -> {
      JSONObject response = account.request(
          "/capture-sync/api/shares/incoming", null, account.token);
      // A response without an items array throws and ends up in the status line through task.
      JSONArray shares = response.getJSONArray("items");
      if (shares.length() == 0) { notice("当前账号没有待接收的转发邀请"); return; }
      String[] labels = new String[shares.length()];
      for (int index = 0; index < shares.length(); index++) {
        JSONObject item = shares.getJSONObject(index);
        labels[index] = item.optString("senderLabel") + " · "
            + item.optInt("count") + "个原片";
      }
      // Labels and the shares array are final locals captured by the dialogs, so the chosen index
      // selects the matching offer.
      runOnUiThread(() -> new AlertDialog.Builder(this)
          .setTitle("选择转发邀请")
              .setItems(labels, (dialog, which) -> {
                try {
                  JSONObject selected = shares.getJSONObject(which);
                  new AlertDialog.Builder(this)
                      .setTitle("接收资料")
                      .setMessage(labels[which]
                          + "。接收后保存在当前云端账号，电脑开启收取后同步；不会自动进入训练。")
                      .setNegativeButton("暂不处理", null)
                      .setNeutralButton("拒绝", (d, w) -> receive(account, selected, false))
                      .setPositiveButton("确认接收",
                          (d, w) -> receive(account, selected, true)).show();
                } catch (Exception error) { notice(error.getMessage()); }
              }).show());
    });
  }

  /**
   * The same endpoint prefix serves both answers; the accepted flag picks the accept or reject
   * path, and the offer is identified by its id.
   */
  void receive(CloudApi account, JSONObject item, boolean accepted) {
    task(() -> {
      if (cloud != account) throw new Exception("账号已切换");
      account.request("/capture-sync/api/shares/"
              + (accepted ? "accept" : "reject"),
          new JSONObject().put("id", item.getString("id")).put("confirmed", true),
          account.token);
      notice(accepted ? "已接收至当前云端账号；电脑自动收取开启后同步入库"
          : "已拒绝，本账号未导入资料");
    });
  }

  /**
   * Options 0 to 2 hand the current session to another activity through a static field rather than
   * the Intent; options 3 and 4 only show an information dialog.
   */
  void live() {
    // A missing or expired session goes to login before any live mode can be chosen.
    if (cloud == null || cloud.authenticationExpired) { cloud = null; login(); return; }
    String[] choices = { "手机独立开播（RTMP/RTMPS）", "手机 + 电脑导播", "手机 + 云电脑导播",
        "电脑独立开播", "云电脑独立开播" };
    new AlertDialog.Builder(this)
        .setTitle("选择开播方式")
        .setItems(choices, (dialog, which) -> {
          if (which == 0) {
            // The session is set on the target class before the activity starts, so it is ready by
            // the time that activity reads it.
            PhoneRtmpActivity.handoff = cloud;
            startActivity(new Intent(this, PhoneRtmpActivity.class));
            return;
          }
          // Indices 3 and 4 are the standalone desktop and cloud-desktop modes; they return after
          // the message and never start an activity.
          if (which > 2) {
            new AlertDialog.Builder(this).setTitle(choices[which])
                .setMessage("在对应电脑或云电脑打开输出工作台。独立输出代理正在接入，当前未完成验收，不会自动开播。手机采集和同账号同步可继续使用。")
                .setPositiveButton("知道了", null).show();
            return;
          }
          // Index 1 sends mode "desktop" and index 2 sends "cloud" to the same live activity.
          LiveActivity.handoff = cloud;
          startActivity(new Intent(this, LiveActivity.class)
              .putExtra("mode", which == 2 ? "cloud" : "desktop"));
        }).show();
  }

  /**
   * Checked on every resume because the expiry flag can be set while another activity is in front.
   */
  @Override protected void onResume() {
    super.onResume();
    // Drop an expired session so the user has to log in again.
    if (cloud != null && cloud.authenticationExpired) {
      cloud = null;
      if (accountText != null) accountText.setText("登录已失效，请重新登录");
      notice("请点击登录平台账号，重新登录后再发送");
    }
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putBoolean("recordingActivity", recordingActivity);
    out.putString("requestedScope", requestedScope);
    out.putString("requestedKind", requestedKind);
  }

  @Override public Object onRetainNonConfigurationInstance() {
    return cloud;
  }

  /**
   * The logout goes on the worker behind any queued jobs, and shutdown still lets those queued
   * tasks finish while refusing new ones.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (isFinishing()) {
      // Log out only when the activity is actually finishing.
      CloudApi release = cloud;
      worker.execute(() -> {
        if (release != null) release.logout();
      });
    }
    worker.shutdown();
  }
}
