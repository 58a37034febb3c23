/*
 * Builds a scrolling donation screen entirely in code: a payment-code image read from the app's
 * assets, a green payment button and a gray tip line. Pressing the button tries to open a fixed
 * payment URL with a view intent. If starting that activity throws, the URL goes to the clipboard
 * and a rounded dialog explains how to paste it and pay. The layout, the click handler and the
 * dialog share no fields; only the URL string is handed from one step to the next.
 */
package com.ixrobex.htxdrcsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

public class DonateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 创建滚动视图，防止小屏幕看不到按钮
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding, margins and text-free sizes passed to these setters are raw pixels, so the
        // spacing looks smaller on denser screens.
        layout.setPadding(40, 40, 40, 40);
        layout.setBackgroundColor(Color.WHITE);

        // 1. 加载收款码图片
        ImageView imageView = new ImageView(this);
        
        // 从 assets 加载收款码
        try {
            // The path is relative to the assets root; if opening throws, the catch below leaves a
            // light gray placeholder instead of an image.
            InputStream is = getAssets().open("pay/jz.png");
            // decodeStream returns null rather than throwing for data it cannot decode, so a
            // corrupt file gives an empty image view, not the gray placeholder.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            imageView.setImageBitmap(bitmap);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            // 加载失败时显示灰色背景
            imageView.setImageDrawable(null); 
            imageView.setBackgroundColor(Color.LTGRAY);
        }

        // 设置图片布局
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With WRAP_CONTENT height this lets the view's height follow the image's aspect ratio
        // instead of leaving blank bands around it.
        imageView.setAdjustViewBounds(true);
        
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imgParams.topMargin = 20;
        imgParams.bottomMargin = 30;
        imageView.setLayoutParams(imgParams);
        layout.addView(imageView);

        // 2. 创建微信支付按钮
        Button wxBtn = new Button(this);
        wxBtn.setText("微信收款");
        wxBtn.setTextSize(20);
        wxBtn.setBackgroundColor(Color.parseColor("#1AAD19")); // 微信绿
        wxBtn.setTextColor(Color.WHITE);
        wxBtn.setPadding(30, 20, 30, 20);
        
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.topMargin = 20;
        wxBtn.setLayoutParams(btnParams);

        // The click only starts the payment attempt; all fallback handling happens inside
        // openWeChatPayment.
        wxBtn.setOnClickListener(v -> openWeChatPayment());
        layout.addView(wxBtn);

        // 3. 底部提示文字
        TextView tip = new TextView(this);
        tip.setText("点击后尝试跳转微信，若失败将自动复制链接。\n感谢您的支持！");
        tip.setTextSize(14);
        tip.setTextColor(Color.GRAY);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(20, 30, 20, 20);
        layout.addView(tip);

        // 将所有布局加入滚动视图
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    // 发起支付逻辑
    private void openWeChatPayment() {
        String url = "#付款:示例用户(demo_user01)/收款/001";
        // Uri.parse does not check the string, so a bad URL only shows up when startActivity
        // fails.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        
        // Any exception counts as failure, for example ActivityNotFoundException when no installed
        // app handles the URI.
        try {
            // 尝试跳转
            startActivity(intent);
        } catch (Exception e) {
            // 跳转失败，复制链接到剪贴板
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // This replaces whatever was on the clipboard; the label is what the system shows for
            // the clip, not the copied text.
            cm.setPrimaryClip(ClipData.newPlainText("微信收款链接", url));

            // The dialog is reached only on the fallback path, after the URL is already copied.
            showCopySuccessDialog(url);
        }
    }

    // === 自定义对话框样式 ===
    private void showCopySuccessDialog(String realUrl) {
        // 使用 AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle("操作提示");
        
        String msg = "无法直接跳转至微信收款页面。\n\n" +
                     "付款链接已复制到剪贴板！\n\n" +
                     "请打开微信，粘贴到任意聊天窗口发送，然后点击链接完成付款。";

        builder.setMessage(msg);
        builder.setPositiveButton("知道了", (dialog, which) -> dialog.dismiss());
        
        // 创建 Dialog 实例
        AlertDialog dialog = builder.create();

        // === 在 Dialog 显示时修改样式 ===
        dialog.setOnShowListener(dialogInterface -> {
            // 1. 获取对话框的窗口
            Window window = dialog.getWindow();
            // getWindow can be null, in which case the dialog keeps its default look and width.
            if (window != null) {
                // 2. 清空默认背景，方便自定义
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // 3. 设置圆角 (半径 80)
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.WHITE); // 白色背景
                gradientDrawable.setCornerRadius(80); // 圆角
                window.getDecorView().setBackground(gradientDrawable);

                // 4. 宽度设为屏幕的 85%
                WindowManager.LayoutParams wlp = window.getAttributes();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Width follows the current screen: a 1080-pixel-wide display gives 1080 × 0.85 =
                // 918 pixels.
                wlp.width = (int) (dm.widthPixels * 0.85); 
                window.setAttributes(wlp);
            }
        });

        dialog.show();
    }
}
