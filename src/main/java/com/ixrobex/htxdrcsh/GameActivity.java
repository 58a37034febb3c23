package com.ixrobex.htxdrcsh;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;

public class GameActivity extends Activity {
    private WebView webView;
    private LinearLayout loadingLayout;
    private FrameLayout rootLayout;
    private TextView progressText;

    /**
     * A fixed port keeps the page origin the same across launches, so DOM storage saved by the
     * page stays reachable; if the port is taken, the bind fails and polling ends in the error
     * message.
     */
    private final int FIXED_PORT = 8888; 
    private SimpleServer server;

    // 资源版本号
    private final int ASSET_VERSION = 1; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before the startup thread, because updateStatus writes to progressText created
        // here.
        createLoadingUI(); 

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK); 
        // Index 0 puts the WebView beneath the loading overlay that createLoadingUI already added.
        rootLayout.addView(webView, 0); 

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true); 
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false); 

        webView.setWebViewClient(new WebViewClient());
        // Only methods marked @JavascriptInterface are callable from the page, as
        // window.Android.saveToDisk and window.Android.loadFromDisk.
        webView.addJavascriptInterface(new GameInterface(this), "Android");

        // 启动流程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sp = getSharedPreferences("app_config", MODE_PRIVATE);
                    // A fresh install yields -1, which never equals ASSET_VERSION, so the first
                    // launch always unpacks.
                    int currentVer = sp.getInt("asset_version", -1);
                    final File webRoot = new File(getFilesDir(), "www");

                    // --- 1. 解压逻辑 ---
                    // 只有版本号不匹配，或者文件夹不存在时才解压
                    if (currentVer != ASSET_VERSION || !webRoot.exists()) {
                        updateStatus("📦 首次运行/版本更新\n正在解压资源 (仅此一次)...");
                        copyAssets("www", webRoot.getAbsolutePath()); 
                        
                        // 解压完成，保存版本号
                        sp.edit().putInt("asset_version", ASSET_VERSION).apply();
                    } else {
                        updateStatus("🚀 检测到已解压资源，正在快马加鞭...");
                    }

                    // --- 2. 启动服务 ---
                    updateStatus("⚙️ 开启本地服务...");
                    // Releases the fixed port if this activity already holds a server before
                    // binding it again. Under the lock that onDestroy takes, a server either
                    // starts before onDestroy stops it or not at all.
                    synchronized (GameActivity.this) {
                        // If onDestroy already ran, no server is started, since nothing would stop
                        // it afterwards.
                        if (isDestroyed()) return;
                        // Stops a server left by an earlier run of this thread so the new one can
                        // bind the same port.
                        if (server != null) server.stopServer();
                        server = new SimpleServer(FIXED_PORT, webRoot);
                        server.start();
                    }

                    // --- 3. 等待服务可用 ---
                    updateStatus("🔗 连接通信管道...");
                    boolean connected = false;
                    // Up to 40 tries with a 300 ms connect timeout and a 400 ms pause, so at least
                    // 16 s of sleeping before giving up. If the server is never reached, no page
                    // loads and the loading screen shows an error.
                    for (int i = 0; i < 40; i++) { 
                        try {
                            // Polls the same URL the WebView loads later, so success means the
                            // page itself is servable.
                            URL u = new URL("http://127.0.0.1:" + FIXED_PORT + "/index.html");
                            HttpURLConnection c = (HttpURLConnection) u.openConnection();
                            c.setConnectTimeout(300); 
                            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                connected = true;
                                break;
                            }
                        } catch (Exception e) { }
                        // The pause follows only failed tries; a 200 response breaks out first.
                        Thread.sleep(400); 
                    }

                    if (connected) {
                        runOnUiThread(new Runnable() { public void run() {
                            // loadUrl and the animation touch views, so they run on the UI thread.
                            webView.loadUrl("http://127.0.0.1:" + FIXED_PORT + "/index.html");
                            // After the 800 ms fade the overlay is set to GONE so it no longer
                            // takes part in layout.
                            loadingLayout.animate().alpha(0f).setDuration(800).withEndAction(new Runnable(){ public void run(){
                                loadingLayout.setVisibility(View.GONE);
                            }});
                        }});
                    } else {
                        updateStatus("❌ 发生错误:\n本地服务无法连接");
                    }

                } catch (Exception e) {
                    // Also catches the RuntimeException thrown by copyAssets; the asset version is
                    // then not saved.
                    updateStatus("❌ 发生错误:\n" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Safe to call from the startup thread because the text change is posted to the UI thread.
     */
    private void updateStatus(final String txt) {
        runOnUiThread(new Runnable() { public void run() {
            progressText.setText(txt);
        }});
    }

    private void createLoadingUI() {
        loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setBackgroundColor(Color.BLACK);

        ProgressBar pb = new ProgressBar(this);
        progressText = new TextView(this);
        progressText.setTextColor(Color.WHITE);
        progressText.setPadding(0, 40, 0, 0);
        progressText.setGravity(Gravity.CENTER);
        progressText.setText("系统资源检查中...");

        loadingLayout.addView(pb);
        loadingLayout.addView(progressText);
        rootLayout.addView(loadingLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // === 静默解压功能 ===
    // A failed copy ends the whole unpack by throwing, so its version is not saved and the next
    // start unpacks again.
    private void copyAssets(String assetPath, String outPath) {
        try {
            // A path that lists children is treated as a folder and recursed into; one that lists
            // nothing is copied as a file.
            String[] assets = getAssets().list(assetPath);
            if (assets.length > 0) {
                new File(outPath).mkdirs();
                for (String asset : assets) {
                    copyAssets(assetPath + "/" + asset, outPath + "/" + asset);
                }
            } else {
                InputStream is = getAssets().open(assetPath);
                File destFile = new File(outPath);
                // An existing file is deleted and rewritten, so updated assets replace old copies.
                if (destFile.exists()) destFile.delete();
                FileOutputStream fos = new FileOutputStream(destFile);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
                is.close();
                fos.close();
            }
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            // Takes the same lock as the startup thread, so a server cannot be created after this
            // stop.
            if (server != null) server.stopServer();
        }
    }

    // === 本地服务类 ===
    public static class SimpleServer extends Thread {
        private int port;
        private File root;
        /**
         * Volatile because the server thread sets it while stopServer reads it from other threads.
         */
        private volatile ServerSocket serverSocket;
        private volatile boolean running = true;

        public SimpleServer(int port, File root) {
            this.port = port;
            this.root = root;
        }

        public void stopServer() {
            // Closing the socket makes a blocked accept throw, which ends the loop; clearing
            // running alone would not wake it.
            try { running = false; if (serverSocket != null) serverSocket.close(); } catch (Exception e) {}
        }

        @Override
        public void run() {
            // The finally closes the socket also when a stop came before the bind and found none.
            try {
                serverSocket = new ServerSocket();
                // Set before bind so a new server can rebind the port while connections from the
                // previous one linger.
                serverSocket.setReuseAddress(true); 
                // 只监听本机回环地址
                serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
                while (running) {
                    Socket socket = serverSocket.accept();
                    // One new thread per connection; each connection serves exactly one request
                    // and is closed.
                    new Thread(new Handler(socket)).start();
                }
            } catch (Exception e) { } finally { stopServer(); }
        }

        private class Handler implements Runnable {
            private Socket socket;
            public Handler(Socket s) { this.socket = s; }
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Only the request line is read; headers and body are ignored. For "GET
                    // /img/a.png?v=2 HTTP/1.1" the path becomes "/img/a.png".
                    String line = in.readLine();
                    if (line == null) return;
                    // A request line without a space throws here and the socket is closed with no
                    // reply.
                    String path = line.split(" ")[1];
                    if (path.equals("/")) path = "/index.html";
                    if (path.contains("?")) path = path.substring(0, path.indexOf("?"));
                    // Browsers percent-encode spaces and non-ASCII names; a '+' stays a '+'.
                    path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");

                    // The leading slash does not make this absolute; "/my%20file.js" becomes
                    // root/"my file.js".
                    File f = new File(root, path);
                    // 请求路径不能越出网站根目录
                    boolean insideRoot = f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
                    OutputStream out = socket.getOutputStream();
                    
                    // Canonical paths resolve ".." and symlinks, so "/../x" falls outside root and
                    // gets 404. The appended separator keeps a sibling folder such as "www2" from
                    // matching the "www" prefix.
                    if (insideRoot && f.exists() && !f.isDirectory()) {
                        out.write("HTTP/1.0 200 OK\r\n".getBytes());
                        // Other extensions get no Content-Type header and the browser infers the
                        // type.
                        if (path.endsWith(".html")) out.write("Content-Type: text/html\r\n".getBytes());
                        else if (path.endsWith(".js")) out.write("Content-Type: application/javascript\r\n".getBytes());
                        else if (path.endsWith(".css")) out.write("Content-Type: text/css\r\n".getBytes());
                        else if (path.endsWith(".png")) out.write("Content-Type: image/png\r\n".getBytes());
                        out.write("\r\n".getBytes());
                        FileInputStream fis = new FileInputStream(f);
                        byte[] buf = new byte[4096];
                        int l;
                        while((l=fis.read(buf)) > 0) out.write(buf, 0, l);
                        fis.close();
                    } else {
                        // Directories and missing files get the same 404 reply.
                        out.write("HTTP/1.0 404 NO\r\n\r\n".getBytes());
                    }
                    // HTTP/1.0 without Content-Length ends the body when the connection closes.
                    out.close();
                    socket.close();
                } catch (Exception e) {} finally { try { socket.close(); } catch (Exception e) {} }
            }
        }
    }

    // === 桥接器 ===
    public static class GameInterface {
        private Activity act;
        public GameInterface(Activity a) { this.act = a; }

        @JavascriptInterface
        public void saveToDisk(String k, String v) {
            try {
                // getExternalFilesDir returns null when external storage is unavailable, hence the
                // internal fallback.
                File d = act.getExternalFilesDir("saves");
                if (d == null) d = new File(act.getFilesDir(), "saves");
                if (!d.exists()) d.mkdirs();
                // The key becomes the file name: "slot1" maps to saves/slot1.json, while "../x"
                // fails the check below and nothing is written.
                File f = new File(d, k + ".json");
                if (!isInsideDir(d, f)) return;
                FileOutputStream fos = new FileOutputStream(f);
                // String.getBytes uses the platform default charset, UTF-8 on Android, matching
                // the decode in loadFromDisk.
                fos.write(v.getBytes());
                fos.close();
            } catch (Exception e) {}
        }

        @JavascriptInterface
        public String loadFromDisk(String k) {
            try {
                File d = act.getExternalFilesDir("saves");
                if (d == null) d = new File(act.getFilesDir(), "saves");
                File f = new File(d, k + ".json");
                // A key that escapes the saves folder returns null, the same as a missing save.
                if (!isInsideDir(d, f)) return null;
                if (!f.exists()) return null;
                FileInputStream fis = new FileInputStream(f);
                byte[] b = new byte[fis.available()];
                fis.read(b);
                fis.close();
                return new String(b);
            } catch (Exception e) { return null; }
        }

        private static boolean isInsideDir(File dir, File f) throws IOException {
            // The same canonical-prefix check as the server's Handler, applied to the saves
            // folder.
            return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        }

    }
}
