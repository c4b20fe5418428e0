/*
 * Launcher Activity that puts a privacy-policy dialog, a user-agreement dialog and, until accepted
 * once, a permission-list dialog in front of the game's main Activity. onCreate shows the privacy
 * text and reads permissions and textTitles from the ok_config.cfg asset. The onClick* handlers
 * either advance this chain or finish. next() either forwards the intent straight to a configured
 * main class, or shows an optional splash for two seconds and then picks the game class or the
 * cmcc entry class from string resources. On API 23 and above, the permissions listed in the
 * config must all be granted before the target starts; otherwise the user is sent to the app's
 * settings page.
 */
package com.taltevel.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevel.dialog.AgreementDialog;
import com.taltevel.helper.utils.Define;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.SplashView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * TALTEVEL Activity 不需要修改
 */
public class OKGameLauncherActivity extends Activity {

    /**
     * Intent launched by startActivity(); it is built fresh in switch2View or switchCMCCView and
     * is null until then, which the permission paths check.
     */
    private Intent localIntent;
    /**
     * Fully qualified class name read from a string resource; startActivity() targets it inside
     * this package.
     */
    private String activityName;
    /**
     * Comma-separated titles from the textTitles key, shown in the permission-list dialog. It is
     * null when the key is absent, which showAgreementDialog treats like empty.
     */
    String textContext = "";
    /**
     * The privacy or user-agreement dialog currently on screen; every onClick* handler dismisses
     * it before acting.
     */
    Dialog dialog_yinsi;
    /**
     * Preferences file whose boolean userAgreement key records that the permission list was
     * accepted, so later launches skip that dialog.
     */
    SharedPreferences sp;
    DialogInterface dialog;
    private SharedPreferences spf;
    private AgreementDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The privacy dialog comes first; agreeing replaces it with the user agreement, whose
        // agree handler leads on to next().
        showPrivacy("privacy.txt");
        sp = getSharedPreferences("userAgreement",MODE_PRIVATE);
        Properties prop = new Properties();
        try (InputStream in = getAssets().open("ok_config.cfg")) {
            prop.load(in);
            result = prop.getProperty("permissions");
            textContext = prop.getProperty("textTitles");
        } catch (IOException e) {
            Logger.e("not find ok_config.cfg file or permissions param!");
            e.printStackTrace();
        }
    }

    String result = "";
    public void onClickAgree(View view){
        dialog_yinsi.dismiss();
        showPrivacy("user_agreement.txt");
    }
    public void onClickDisagree(View view){
        dialog_yinsi.dismiss();
        finish();
    }
    /**
     * If the permission list was accepted on an earlier launch, this goes straight on to next().
     * Otherwise the list is shown, and acceptance is stored only from its positive button.
     */
    public void onClickAgreeUser(View view){
        dialog_yinsi.dismiss();
        boolean agreedUser = sp.getBoolean("userAgreement",false);
        if (agreedUser){
            Logger.e("agree permissions !");
            next();
        }else{
            Logger.e(" not  agree permissions !");
            showAgreementDialog(this, textContext, new OKGameLauncherActivity22.OnAgreementListener() {
                @Override
                public void agree() {
                    next();
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("userAgreement",true);
                    edit.apply();
                }
            });
        }
    }
    public void onClickDisagreeUser(View view){
        dialog_yinsi.dismiss();
        finish();
    }

    @SuppressLint("WrongConstant")
    private void next(){
        Intent intent = getIntent();
        Logger.d("OKGameLauncherActivity intent=" + intent);
        Logger.d("intent.getFlags=" + intent.getFlags() + "   intent.getExtras=" + intent.getExtras());
        Bundle bundle = intent.getExtras();
        // 带 NEW_TASK|SINGLE_TOP 标志和 extras 启动时，直接转到游戏主 Activity
        if ((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP) == intent.getFlags() && bundle != null) {
            // getResId returns 0 when no string resource with the Define.gameMainName name exists,
            // so the two error logs tell a missing resource apart from an empty value.
            if (getResId(Define.gameMainName) != 0) {
                String game_main_class = getString(getResId(Define.gameMainName));
                if (!TextUtils.isEmpty(game_main_class)) {
                    intent.setClassName(this, game_main_class);
                    // The incoming flags are replaced, and the same intent, extras included, is
                    // sent to the main class.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    Logger.d("startActivity: " + game_main_class);
                } else {
                    Logger.e("Please configured GameMainActivity tag in the config.xml !");
                }
            } else {
                Logger.e("Need GameMainActivity tag in the config.xml template !");
            }
            // Success and both error paths finish the launcher here, skipping the splash and
            // permission steps.
            finish();
            return;
        }

        // BEHIND stays in effect until the splash image's proportions decide the orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        SplashView sv = new SplashView(this);
        int requestedOrientation = loadSplashView(this, sv);
        // -1000：没有闪屏图片
        if (requestedOrientation == -1000) {
            if (getResId(Define.cmccEnterName) == 0) {
                switch2View();
            } else {
                switchCMCCView();
            }
        } else {
            // Example: a 1920x1080 splash returns landscape, so the screen is locked to landscape
            // while it shows for 2000 ms.
            setRequestedOrientation(requestedOrientation);
            setContentView(sv);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The cmcc entry is chosen whenever its string resource exists; without it the
                    // game class is used.
                    if (getResId(Define.cmccEnterName) == 0) {
                        switch2View();
                    } else {
                        switchCMCCView();
                    }
                }
            }, 2000);

        }
    }

    private void switch2View() {
        // getString throws if no string resource has the Define.gameClassName name.
        activityName = getString(this.getResources().getIdentifier(new String(Define.gameClassName), "string", this.getPackageName()));
        localIntent = this.getIntent();
        String datastr = localIntent.getDataString();
        // Only a data URI with this prefix is carried over, copied into the uc_data and data
        // extras of a fresh intent. Any other incoming data and extras are dropped.
        if (datastr != null && datastr.startsWith("aligames://gamecenter/startapp")) {
            Logger.d("test", "data=" + datastr);
            localIntent = new Intent();
            localIntent.putExtra("uc_data", datastr);
            localIntent.putExtra("data", datastr);
        } else {
            localIntent = new Intent();
        }
        Logger.i("开始检测手机版本");
        // Runtime permission checks start at API 23; on older versions the target starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.i("开始申请权限");
            checkAndRequestPermission();
        } else {
            startActivity();
        }
    }

    private void switchCMCCView() {
        // Like switch2View, but it targets the cmcc entry class and never forwards incoming data.
        activityName = getString(this.getResources().getIdentifier(new String(Define.cmccEnterName), "string", this.getPackageName()));
        localIntent = new Intent();
        Logger.i("开始检测手机版本");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.i("开始申请权限");
            checkAndRequestPermission();
        } else {
            startActivity();
        }
    }

    private void startActivity() {
        // Finishing afterwards removes the launcher from the back stack.
        localIntent.setClassName(this.getPackageName(), activityName);
        Logger.i("游戏主页：" + activityName);
        startActivity(localIntent);
        finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("onNewIntent: " + intent);
    }


    /**
     * Looks up a string resource by the name held in the byte array; 0 means there is no such
     * resource.
     */
    private int getResId(byte[] key) {
        return this.getResources().getIdentifier(new String(key), "string", this.getPackageName());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<>();
        Properties prop = new Properties();
        // The config is read again here into a local, separate from the result field set in
        // onCreate.
        String result = "";
        try (InputStream in = getAssets().open("ok_config.cfg")) {
            prop.load(in);
            result = prop.getProperty("permissions");
        } catch (IOException e) {
            Logger.e("not find ok_config.cfg file or permissions param!");
            e.printStackTrace();
        }
        Logger.i(" 敏感权限：" + result);
        // An empty or absent permissions entry skips the request and launches straight away.
        if(!TextUtils.isEmpty(result)){
            String[] permarr = result.split(",");
            for (String per : permarr) {
                // Example: for permissions "A,B" with A already granted, only B is added and
                // requested.
                if (!(checkSelfPermission(per) == PackageManager.PERMISSION_GRANTED)) {
                    lackedPermission.add(per);
                }
            }
        }else{
            startActivity();
            return;
        }

        if (lackedPermission.size() == 0) {
            if (localIntent != null && !TextUtils.isEmpty(activityName)) {
                startActivity();
            }
        } else {
            Logger.i("缺少权限");
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            // 1024 is the request code that onRequestPermissionsResult checks for.
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * Sets channel_splash.png as the view background and derives the orientation from the decoded
     * size. Wider than tall gives landscape; otherwise, including a square image, it gives
     * portrait. A missing asset returns -1000.
     */
    private int loadSplashView(Context context, View view) {
        int r;
        try (InputStream asset = context.getAssets().open("channel_splash.png")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeStream(asset, null, options);
            BitmapDrawable bd = new BitmapDrawable(bitmap);
            view.setBackground(bd);
            if (options.outWidth > options.outHeight) {
                r = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                r = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } catch (IOException e) {
            Logger.w("IOException: not find channel_splash.png image");
            r = -1000;
        }
        return r;
    }

    /**
     * True when no entry is PERMISSION_DENIED, so an empty result array counts as all granted.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.i("权限检测:" + grantResults.toString());
        // A different request code or any single denial falls to the else branch.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            Logger.i("权限已授予");
            if (localIntent != null && !TextUtils.isEmpty(activityName)) {
                startActivity();
            }
        } else {
            // On refusal the user is sent to this app's details page in system settings and the
            // launcher closes; the whole flow starts again on the next launch.
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }


    public void showPrivacy(String privacyFileName) {

        String privacyFile = initAssets(privacyFileName);
        View view = null;
        // Only privacy.txt selects the privacy layout and title; any other file name gets the
        // user-agreement layout.
        if (privacyFileName.equals("privacy.txt")) {
            view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
        } else {
            view = LayoutInflater.from(this).inflate(R.layout.dialog_user_show, null);
        }

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        if (privacyFileName.equals("privacy.txt")) {
            tv_title.setText("隐私政策");
        } else {
            tv_title.setText("用户协议");
        }

        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_content.setText(privacyFile);
        dialog_yinsi = new AlertDialog.Builder(this)
                .setView(view)
                .show();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = dialog_yinsi.getWindow().getAttributes();
        // Example: on a 1080x1920 display the dialog is 864 pixels wide and 1260 pixels high (960
        // + 300).
        params.width = dm.widthPixels * 4 / 5;
        params.height = dm.heightPixels * 1 / 2 + 300;

        dialog_yinsi.getWindow().setAttributes(params);
        // Clearing the window background leaves only the inflated layout visible.
        dialog_yinsi.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Returns the asset's text, or null if it cannot be opened; that null is what showPrivacy then
     * sets as the content.
     */
    public String initAssets(String txtWhat) {

        String text = null;
        try (InputStream isPRIVACY = this.getAssets().open(txtWhat)) {

            text = getString(isPRIVACY);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Reads UTF-8 text line by line and ends every line with a newline, so the result gains a
     * trailing newline even when the file has none. A read error returns whatever was read so far.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Wraps each comma-separated title, passed through toUtf8, in a paragraph tag for the message.
     * The positive button calls the listener, and the negative one ends the process.
     */
    private void showAgreementDialog(final Context context, String textContext, final OKGameLauncherActivity22.OnAgreementListener onAgreementListener) {
        String permissionList = "";
        Logger.i("权限说明:", textContext);
        if(!TextUtils.isEmpty(textContext)){
            String[] plist = textContext.split(",");
            for (String title : plist) {
                permissionList = permissionList + "<p>" +  toUtf8(title) + '\n' + "</p>";
            }
        }
        builder = new AgreementDialog.Builder(context);
        builder.setMessage(permissionList);
        builder.setTitle("权限列表");
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onAgreementListener.agree();
            }
        });
        builder.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Refusing kills the whole process, not just this Activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.create();
    }

    /**
     * Properties.load reads its stream as ISO-8859-1, so non-Latin titles from ok_config.cfg
     * arrive one char per byte. This re-decodes those bytes as UTF-8; it returns null if either
     * charset is unsupported.
     */
    public static String toUtf8(String s) {
        String out = null;
        try {
            out = new String(s.getBytes("iso-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return out;
    }


    public interface OnAgreementListener{
        void agree();
    }


    /**
     * Reaches UnityPlayer.UnitySendMessage through reflection, so no compile-time reference to it
     * is needed. Returns false when the class or method is absent, cannot be accessed, or throws.
     */
    public boolean callUnity(String gameObjectName, String functionName, String args) {
        try {
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = classtype.getMethod("UnitySendMessage", String.class, String.class, String.class);
            sendMessage.invoke(classtype, gameObjectName, functionName, args);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
    }


}
