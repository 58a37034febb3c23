/*
 * Runs the launcher menu. It keeps the launch, export, import and clean buttons disabled until
 * storage access is settled, pulls an optional notice from a server in the background, and adds a
 * donate button to the menu. onCreate either opens the full menu at once or shows an explanation
 * dialog. Accepting it covers the screen and asks first for all-files access (R and later) and
 * then for the runtime read/write grant. Each answer comes back through onActivityResult or
 * onRequestPermissionsResult and re-enters checkAndRequestPermissions. Export zips the app data
 * directory for sharing, import unpacks a chosen zip back into it and ends the process, and clean
 * removes files/www and the app_config preferences.
 */
package com.ixrobex.htxdrcsh;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; the two codes below
     * come back through onActivityResult instead.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final int REQUEST_MANAGE_STORAGE_PERMISSION = 2;
    private static final int REQUEST_IMPORT_FILE = 100;
    /**
     * Set to true only after both checks pass; from then on checkAndRequestPermissions returns at
     * once.
     */
    private boolean isPermissionsChecked = false;
    /**
     * Both entries must be granted before checkStoragePermission reports true.
     */
    private static final String[] STORAGE_PERMISSIONS = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Overlay and hint are created together by addPermissionOverlay and set back to null by
     * removeOverlay once detached.
     */
    private View permissionOverlay;
    private TextView permissionHint;
    /**
     * Stops addDonateButton from appending a second copy if it is called again.
     */
    private boolean donateButtonAdded = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must define btn_launch, btn_export, btn_import and btn_clean; the methods
        // below look them up without null checks.
        setContentView(R.layout.menu);
        
        // Returns immediately; the request and parsing run on a worker thread, so the menu setup
        // below is not held up by the network.
        fetchNoticeFromServer();
        
        // 动态注入捐赠按钮
        addDonateButton();
        
        // Everything starts disabled, so nothing is clickable until one of the two paths below
        // enables the buttons it allows.
        disableAllButtons();
        
        if (checkAllPermissionsGranted()) {
            showMainInterface();
        } else {
            showPermissionExplanationDialog();
        }
    }
    
    // 后台线程拉取服务器公告
    private void fetchNoticeFromServer() {
        new Thread(() -> {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL("https://notice.example/user/getApp.php?aid=YOUR_APP_ID");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connecting and reading are each capped at 10 seconds, so a slow server ends in
                // the catch block instead of hanging the thread.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                // Any status other than 200 is dropped silently and no notice is shown.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) response.append(line);
                    parseAndShowNotice(response.toString());
                }
            } catch (Exception e) {
                // Bad URLs, network errors and read failures are only logged; the menu works
                // without the notice.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                // Runs on success and on failure, so the connection is released either way.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private void parseAndShowNotice(String jsonResponse) {
        try {
            // optString returns the empty default when the key is missing, and the blank check
            // below then skips the dialog.
            String notice = new JSONObject(jsonResponse).optString("app_notice", "");
            if (notice != null && !notice.trim().isEmpty()) {
                // Parsing happens on the worker thread, while the dialog has to be built on the UI
                // thread; a menu that was left meanwhile has no window to show it in.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) showNoticeDialog(notice); });
            }
        } catch (JSONException e) {
            // A body that is not a JSON object is only logged.
            e.printStackTrace();
        }
    }

    private void showNoticeDialog(String noticeContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle("📢 系统公告");
        builder.setMessage(noticeContent);
        builder.setPositiveButton("朕已阅", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        // Styling is applied in the show listener, once the dialog's window exists.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                // The window background is made transparent so that the rounded white shape set on
                // the decor view shows its corners.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.WHITE); shape.setCornerRadius(80f);
                window.getDecorView().setBackground(shape);
                WindowManager.LayoutParams lp = window.getAttributes();
                // Dialog width is 85% of the screen width, e.g. 1080 px gives (int) 918.0 = 918
                // px.
                lp.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.85); window.setAttributes(lp);
            }
        });
        dialog.show();
    }
    
    // 【动态按钮注入与打赏交互】
    private void addDonateButton() {
        if (donateButtonAdded) return;
        
        // 1. 查找承载按钮的面板
        Button btnLaunch = findViewById(R.id.btn_launch);
        ViewGroup targetGroup = null;
        
        // The launch button's parent is preferred so the new button joins the other menu buttons;
        // addView below appends it after them.
        if (btnLaunch != null && btnLaunch.getParent() instanceof ViewGroup) {
            targetGroup = (ViewGroup) btnLaunch.getParent();
        } else {
            // Fallback: the first child of the content root if that child is a ViewGroup,
            // otherwise the content root itself.
            ViewGroup root = findViewById(android.R.id.content);
            if (root != null && root.getChildCount() > 0 && root.getChildAt(0) instanceof ViewGroup) {
                targetGroup = (ViewGroup) root.getChildAt(0);
            } else {
                targetGroup = root;
            }
        }
        
        // With no container found, nothing is added and the flag stays false.
        if (targetGroup == null) return;

        // 2. 构建金色捐赠按钮
        Button btnDonate = new Button(this);
        btnDonate.setText("捐 赠");
        btnDonate.setTextSize(18);
        btnDonate.setPadding(20, 20, 20, 20);
        
        // 鎏金黄底色 + 纯黑字
        btnDonate.setBackgroundColor(Color.parseColor("#FFD700")); 
        btnDonate.setTextColor(Color.BLACK);
        
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
                
        // Only a LinearLayout gets its own params type, which carries the 20 px top and bottom
        // margins; other containers get plain full-width params.
        if (targetGroup instanceof LinearLayout) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.topMargin = 20;
            llp.bottomMargin = 20;
            btnDonate.setLayoutParams(llp);
        } else {
            btnDonate.setLayoutParams(lp);
        }

        // 3. 注册点击回调，跳转至 DonateActivity 捐赠页
        btnDonate.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, DonateActivity.class)));

        targetGroup.addView(btnDonate);
        donateButtonAdded = true;
    }

    private boolean checkAllPermissionsGranted() {
        // On R and later the all-files grant is required in addition to the runtime grants checked
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) return false;
        }
        return checkStoragePermission();
    }
    
    private void showPermissionExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle("权限说明");
        builder.setMessage("为了正常使用「导出存档」和「导入存档」功能，需要获取存储权限。\n\n如果拒绝授权，相关功能将无法使用，并可能导致读档时白屏或存档丢失。\n\n是否同意授予权限？");
        builder.setPositiveButton("同 意", (dialog, which) -> startPermissionRequest());
        builder.setNegativeButton("拒 绝", (dialog, which) -> {
            showLimitedInterface();
            Toast.makeText(MainActivity.this, "已拒绝存储权限，导出/导入功能将不可用", Toast.LENGTH_LONG).show();
        });
        // The dialog cannot be dismissed by back or an outside tap, so one of the two buttons must
        // decide which menu appears.
        builder.setCancelable(false);
        builder.show();
    }
    
    private void startPermissionRequest() {
        // The overlay has to exist first, because checkAndRequestPermissions writes its prompts
        // into permissionHint.
        addPermissionOverlay();
        checkAndRequestPermissions();
    }
    
    private void showLimitedInterface() {
        Button btnLaunch = findViewById(R.id.btn_launch);
        Button btnExport = findViewById(R.id.btn_export);
        Button btnImport = findViewById(R.id.btn_import);
        Button btnClean = findViewById(R.id.btn_clean);
        
        // Launching and cleaning do not need external storage, so only these two are enabled in
        // the limited menu.
        btnLaunch.setEnabled(true);
        btnClean.setEnabled(true);
        btnExport.setEnabled(false);
        btnImport.setEnabled(false);
        
        btnLaunch.setOnClickListener(v -> { startActivity(new Intent(MainActivity.this, GameActivity.class)); });
        btnClean.setOnClickListener(v -> cleanGame());
        
        btnExport.setOnClickListener(v -> Toast.makeText(MainActivity.this, "需要存储权限才能导出存档", Toast.LENGTH_SHORT).show());
        btnImport.setOnClickListener(v -> Toast.makeText(MainActivity.this, "需要存储权限才能导入存档", Toast.LENGTH_SHORT).show());
        
        // Clears the overlay if the request flow had put one up, for example after a denial.
        removeOverlay();
    }
    
    private void removeOverlay() {
        // Each view is removed only if it is still attached, so a call with no overlay present
        // changes nothing.
        if (permissionOverlay != null && permissionOverlay.getParent() != null) {
            ((ViewGroup) permissionOverlay.getParent()).removeView(permissionOverlay);
            permissionOverlay = null;
        }
        if (permissionHint != null && permissionHint.getParent() != null) {
            ((ViewGroup) permissionHint.getParent()).removeView(permissionHint);
            permissionHint = null;
        }
    }

    private void disableAllButtons() {
        // findViewById is cast implicitly; a missing id in the layout would throw here.
        findViewById(R.id.btn_launch).setEnabled(false);
        findViewById(R.id.btn_export).setEnabled(false);
        findViewById(R.id.btn_import).setEnabled(false);
        findViewById(R.id.btn_clean).setEnabled(false);
    }
    
    private void addPermissionOverlay() {
        FrameLayout contentFrame = findViewById(android.R.id.content);
        permissionOverlay = new View(this);
        // Semi-transparent black over the whole content frame dims the menu behind it.
        permissionOverlay.setBackgroundColor(0x88000000);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        permissionOverlay.setLayoutParams(overlayParams);
        // Returning true consumes every touch, so the menu underneath cannot be tapped while
        // access is being requested.
        permissionOverlay.setOnTouchListener((v, event) -> true);
        
        permissionHint = new TextView(this);
        permissionHint.setText("正在检查存储权限...");
        permissionHint.setTextColor(Color.WHITE);
        permissionHint.setTextSize(18);
        permissionHint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        permissionHint.setLayoutParams(hintParams);
        permissionHint.setBackgroundColor(0xAA000000);
        permissionHint.setPadding(40, 40, 40, 40);
        
        // The hint is added after the overlay so it is drawn on top of it.
        contentFrame.addView(permissionOverlay);
        contentFrame.addView(permissionHint);
    }
    
    private void checkAndRequestPermissions() {
        if (isPermissionsChecked) return;
        // The all-files settings page is handled first; the return makes the runtime request wait
        // until that page's result arrives in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                permissionHint.setText("请授予「所有文件访问权限」\n点击确定前往设置");
                requestManageStoragePermission();
                return;
            }
        }
        if (!checkStoragePermission()) {
            permissionHint.setText("请授予存储权限\n点击确定授权");
            requestStoragePermission();
            return;
        }
        // Reached only when every check has passed, which also stops any later calls from
        // requesting again.
        isPermissionsChecked = true;
        showMainInterface();
    }
    
    private boolean checkStoragePermission() {
        // Below M, permissions are granted at install time, so the check reports true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : STORAGE_PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
            }
            return true;
        }
        return true;
    }
    
    private void requestStoragePermission() {
        // Below M nothing is requested, and checkStoragePermission already returns true there, so
        // no result callback is awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(STORAGE_PERMISSIONS, REQUEST_STORAGE_PERMISSION);
    }
    
    private void requestManageStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // First tries the settings page for this package; the result returns under
                // REQUEST_MANAGE_STORAGE_PERMISSION.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE_PERMISSION);
            } catch (Exception e) {
                // If the package-specific page cannot be opened, the general all-files access list
                // is opened instead, with the same request code.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE_PERMISSION);
            }
        }
    }
    
    private void showMainInterface() {
        // Removes the overlay when reached through the request flow; on a direct start from
        // onCreate there is none and this does nothing.
        removeOverlay();
        Button btnLaunch = findViewById(R.id.btn_launch);
        Button btnExport = findViewById(R.id.btn_export);
        Button btnImport = findViewById(R.id.btn_import);
        Button btnClean = findViewById(R.id.btn_clean);
        
        btnLaunch.setEnabled(true); btnExport.setEnabled(true); btnImport.setEnabled(true); btnClean.setEnabled(true);
        
        btnLaunch.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, GameActivity.class)));
        btnExport.setOnClickListener(v -> exportAllDataZip());
        
        btnImport.setOnClickListener(v -> {
            // Any file type can be picked; the chosen URI returns in onActivityResult under
            // REQUEST_IMPORT_FILE and is read as a zip there.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_IMPORT_FILE);
        });
        
        btnClean.setOnClickListener(v -> cleanGame());
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An empty grantResults array leaves allGranted true, so checkAndRequestPermissions
            // runs again and re-reads the real state.
            boolean allGranted = true;
            for (int result : grantResults) { if (result != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; } }
            // On denial the overlay goes and the limited menu follows; the hint is shown as a toast.
            if (allGranted) checkAndRequestPermissions();
            else {
                showLimitedInterface();
                Toast.makeText(this, "存储权限被拒绝，无法使用导出/导入功能\n请前往系统设置手动授权", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted here; the all-files grant is re-read from Environment (the
        // page is only opened on R and later). Without it the limited menu follows instead of the
        // page opening again.
        if (requestCode == REQUEST_MANAGE_STORAGE_PERMISSION) {
            if (Environment.isExternalStorageManager()) checkAndRequestPermissions();
            else showLimitedInterface();
        } else if (requestCode == REQUEST_IMPORT_FILE && resultCode == RESULT_OK && data != null) {
            try {
                // Entries are written into the app data directory, the same root that
                // exportAllDataZip archives.
                InputStream is = getContentResolver().openInputStream(data.getData());
                ZipInputStream zis = new ZipInputStream(is);
                ZipEntry ze;
                File root = new File(getApplicationInfo().dataDir);
                // The trailing separator makes the prefix test exact: with root /data/app, a
                // target /data/app2/x does not start with "/data/app/" and is skipped.
                String rootPath = root.getCanonicalPath() + File.separator;
                while ((ze = zis.getNextEntry()) != null) {
                    // Only top-level lib/ and www/ are skipped here, while export leaves out files
                    // named lib, www or cache at any depth.
                    if (ze.getName().startsWith("lib/") || ze.getName().startsWith("www/")) continue;
                    File targetFile = new File(root, ze.getName());
                    // 跳过解压后会落到数据目录之外的条目
                    if (!targetFile.getCanonicalPath().startsWith(rootPath)) continue;
                    if (!ze.isDirectory()) {
                        // Parent directories are created because entries may list files without
                        // their directory entries, as export produces.
                        if (targetFile.getParentFile() != null) targetFile.getParentFile().mkdirs();
                        // An existing file at the same path is overwritten.
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        byte[] buffer = new byte[4096]; int n;
                        while ((n = zis.read(buffer)) > 0) fos.write(buffer, 0, n);
                        fos.flush(); fos.close();
                    } else targetFile.mkdirs();
                    zis.closeEntry();
                }
                zis.close();
                // The process ends either when OK is tapped or when the delayed call fires after 5
                // seconds, whichever comes first.
                showRoundedDialog("还原成功", "所有分区数据已成功注入！系统将在 5 秒后自动关闭，请重进生效.", () -> finishApp());
                new Handler().postDelayed(this::finishApp, 5000);
            } catch (Exception e) { showRoundedDialog("还原失败", "错误信息：\n" + e.toString(), null); }
        }
    }

    private void showRoundedDialog(String title, String message, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(title); builder.setMessage(message);
        // A null onOk makes the button just dismiss the dialog.
        builder.setPositiveButton("确 定", (dialog, which) -> { if (onOk != null) onOk.run(); });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.WHITE); shape.setCornerRadius(80f);
                window.getDecorView().setBackground(shape);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.85); window.setAttributes(lp);
            }
        });
        dialog.show();
    }

    private void exportAllDataZip() {
        try {
            File dataDir = new File(getApplicationInfo().dataDir);
            // listFiles returns null when the directory cannot be read; an existing but empty
            // directory passes and yields a zip with no entries.
            if (!dataDir.exists() || dataDir.listFiles() == null) {
                showRoundedDialog("导出提示", "暂时没有任何本地数据可导出。", null);
                return;
            }
            // The archive has a fixed name in the external cache, so each export replaces the
            // previous one.
            File zipTarget = new File(getExternalCacheDir(), "full_backup.zip");
            if (zipTarget.exists()) zipTarget.delete();
            ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipTarget));
            // The root and the starting directory are the same, so entry paths begin directly
            // below the data directory.
            zipGlobalRecursive(dataDir, dataDir, zout);
            zout.close();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            // The authority is the package name plus ".backup" and must match the FileProvider
            // declared for the app, or getUriForFile throws into the catch below.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".backup", zipTarget));
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "发送数据镜像包"));
        } catch (Exception e) { showRoundedDialog("导出崩溃", "发生严重错误:\n" + e.getMessage(), null); }
    }

    private void zipGlobalRecursive(File root, File current, ZipOutputStream zout) throws IOException {
        File[] files = current.listFiles();
        if (files == null) return;
        for (File f : files) {
            // The names are matched at every level, so a nested files/www is left out as well as a
            // top-level lib or cache.
            if (f.getName().equals("lib") || f.getName().equals("www") || f.getName().equals("cache")) continue;
            // Directories get no entry of their own, so only files are archived and empty
            // directories are not recreated on import.
            if (f.isDirectory()) zipGlobalRecursive(root, f, zout);
            else {
                // Strips the root and its separator, e.g. root /d/app (6 chars) and file
                // /d/app/files/a.sav give substring(7) = files/a.sav.
                String relativePath = f.getPath().substring(root.getPath().length() + 1);
                zout.putNextEntry(new ZipEntry(relativePath));
                FileInputStream fis = new FileInputStream(f);
                byte[] buf = new byte[2048]; int len;
                while ((len = fis.read(buf)) > 0) zout.write(buf, 0, len);
                zout.closeEntry(); fis.close();
            }
        }
    }

    /**
     * Ends the activity and then kills the process, so the next launch starts a new process that
     * reads the data from disk.
     */
    private void finishApp() { finish(); android.os.Process.killProcess(android.os.Process.myPid()); System.exit(0); }

    private void cleanGame() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle("安全警告");
        builder.setMessage("确认要删除本地资源包吗？此操作不可逆！");
        builder.setPositiveButton("确 定 删 除", (dialog, which) -> {
            // Only files/www and the app_config preferences are removed; other data under the app
            // directory is kept.
            File www = new File(getFilesDir(), "www");
            if (www.exists()) deleteRecursive(www);
            // commit writes synchronously, so the preferences are already cleared before the
            // result dialog appears.
            getSharedPreferences("app_config", MODE_PRIVATE).edit().clear().commit();
            showRoundedDialog("操作结果", "游戏文件已清除成功。下次开启游戏时将会重新释放", null);
        });
        // A null listener on the cancel button just closes the dialog.
        builder.setNegativeButton("取消操作", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            GradientDrawable gd = new GradientDrawable(); gd.setColor(Color.WHITE); gd.setCornerRadius(80f);
            window.getDecorView().setBackground(gd);
        });
        dialog.show();
    }

    private void deleteRecursive(File f) {
        // Children are deleted first because File.delete does not remove a directory that still
        // has contents.
        if (f.isDirectory() && f.listFiles() != null) for (File child : f.listFiles()) deleteRecursive(child);
        f.delete();
    }
}
