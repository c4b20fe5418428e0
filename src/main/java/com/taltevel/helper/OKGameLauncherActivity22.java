/*
 * Keeps the game from starting until the user has accepted a permission agreement, then routes to
 * the game activity. onCreate reads the permission list and the dialog titles from the
 * ok_config.cfg asset into result and textContext. It then checks the saved agreement flag and
 * either calls next() at once or shows the agreement dialog, whose agree callback calls next().
 * next() either forwards a relaunch intent straight to the game's main class, or shows an optional
 * splash for two seconds and then has switch2View or switchCMCCView set activityName and
 * localIntent. Those two fields must be set before startActivity() runs, which on Android 6.0 and
 * later happens only once runtime permissions are granted.
 */
package com.taltevel.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevel.dialog.AgreementDialog;
import com.taltevel.helper.utils.Define;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.SplashView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Launcher activity: asks for the permission agreement, shows the splash and
 * then starts the configured game activity.
 */
public class OKGameLauncherActivity22 extends Activity {
    /**
     * Comma-separated titles from the textTitles key, each rendered as one paragraph of the
     * agreement dialog; stays empty if the config asset cannot be read.
     */
    String textContext = "";
    /**
     * Comma-separated permission names from the permissions key; checkAndRequestPermission splits
     * on commas, so "a,b" yields two permissions to check.
     */
    String result = "";
    private SharedPreferences spf;
    /**
     * Preferences file "userAgreement", whose boolean of the same name records that the user has
     * already agreed.
     */
    SharedPreferences sp;
    DialogInterface dialog;
    private AgreementDialog.Builder builder;
    /**
     * Show the user agreement listeners
     */
    public interface OnAgreementListener {
        /**
         * The user agree
         */
        void agree();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Must be assigned before the flag is read below and before the agree callback writes
         // through it.
         sp = getSharedPreferences("userAgreement", MODE_PRIVATE);
        Properties prop = new Properties();
        try (InputStream in = this.getAssets().open("ok_config.cfg")) {
            // Properties.getProperty returns null for a missing key, so both fields may be null;
            // every later use goes through TextUtils.isEmpty, which treats null as empty.
            prop.load(in);
            result = prop.getProperty("permissions");
            textContext = prop.getProperty("textTitles");
        } catch (IOException e) {
            Logger.e("not find ok_config.cfg file or permissions param!");
            e.printStackTrace();
        }
        // Defaults to false, so a first launch always shows the agreement dialog.
        boolean agreedUser = sp.getBoolean("userAgreement", false);
        if (agreedUser) {
            Logger.e("agree permissions !");
            next();
        } else {
            Logger.e(" not  agree permissions !");
            showAgreementDialog(this, textContext, new OnAgreementListener() {
                @Override
                public void agree() {
                    next();
                    // Storing true makes every later launch skip the dialog and go straight to
                    // next().
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("userAgreement", true);
                    editor.apply();
                }
            });
        }
    }
    @SuppressLint("WrongConstant")
    private void next() {
        Intent intent = getIntent();
        Logger.d("OKGameLauncherActivity intent="+intent);
        Logger.d("intent.getFlags=" + intent.getFlags() + "   intent.getExtras=" + intent.getExtras());
        Bundle bundle = intent.getExtras();
        // Relaunched with extras: forward the intent to the configured game activity
        if((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP) == intent.getFlags() && bundle!=null){
            // getResId returns 0 when no string resource has that name, so the lookup is checked
            // before getString is called.
            if(getResId(Define.gameMainName)!=0){
                String game_main_class = getString(getResId(Define.gameMainName));
                if(!TextUtils.isEmpty(game_main_class)){
                    // Reuses the incoming intent, extras included, and REORDER_TO_FRONT brings an
                    // existing instance of the game activity forward instead of stacking a new
                    // one.
                    intent.setClassName(OKGameLauncherActivity22.this, game_main_class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    Logger.d("startActivity: "+ game_main_class);
                }else {
                    Logger.e("Please configured GameMainActivity tag in the config.xml !");
                }
            }else{
               Logger.e("Need GameMainActivity tag in the config.xml template !");
            }

            // Finishes in every branch, even when no game class is configured, so this activity
            // never stays on screen for a relaunch.
            finish();
            return;
        }

        // BEHIND takes the orientation of the activity beneath this one until the splash image
        // decides one.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        final SplashView splashView = new SplashView(this);
        int orientation = loadSplashView(this,splashView);
        // -1000 is the value loadSplashView returns when the splash asset is missing, so the game
        // is launched at once with no delay.
        if(orientation ==-1000){
            // When a string resource named by Define.cmccEnterName exists, it takes precedence
            // over the game class as the launch target.
            if(getResId(Define.cmccEnterName)==0){
                switch2View();
            }else{
                switchCMCCView();
            }
        }else {
            this.setRequestedOrientation(orientation);
            this.setContentView(splashView);
            // The splash stays up for 2000 ms before the same target choice is made on the main
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getResId(Define.cmccEnterName)==0){
                        switch2View();
                    }else{
                        switchCMCCView();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Class name of the activity to launch, set by switch2View or switchCMCCView and read by
     * startActivity().
     */
    private String activityName;
    /**
     * Intent used for that launch; it is always a fresh Intent, never this activity's own.
     */
    private Intent localIntent;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("onNewIntent: "+intent);
    }

    private void switch2View(){
        // Resolves the game class name from the string resource named by Define.gameClassName.
        activityName =getString(getResources().getIdentifier(new String(Define.gameClassName), "string", this.getPackageName()));
        localIntent = this.getIntent();
        String data = localIntent.getDataString();
        // Only launch data with this prefix is carried over, copied into both the uc_data and data
        // extras; any other data string is dropped.
        if(data!=null&&data.startsWith("aligames://gamecenter/startapp")){
           Logger.d("test","data="+data);
            localIntent = new Intent();
            localIntent.putExtra("uc_data",data);
            localIntent.putExtra("data",data);
        }else{
            localIntent = new Intent();
        }
        Logger.i("开始检测手机版本");
        // Runtime permissions exist from API 23; older versions grant them at install, so the game
        // is launched directly.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            Logger.i("开始申请权限");
            checkAndRequestPermission();
        } else {
            startActivity();
        }
    }

    private void switchCMCCView(){
        activityName =getString(getResources().getIdentifier(new String(Define.cmccEnterName), "string", this.getPackageName()));
        localIntent = new Intent();
        Logger.i("开始检测手机版本");
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            Logger.i("开始申请权限");
            checkAndRequestPermission();
        } else {
            startActivity();
        }
    }

    private void startActivity(){
        // Resolves the class inside this package, then finishes so that back from the game does
        // not return here.
        localIntent.setClassName(getPackageName(), activityName);
        Logger.i("游戏主页："+activityName);
        startActivity(localIntent);
        finish();
    }

    private int getResId(byte[] data) {
        // Decodes the bytes with the default charset and looks the result up as a string resource
        // name, returning 0 when there is none.
        return getResources().getIdentifier(new String(data), "string", this.getPackageName());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<String>();

        Logger.i(" 敏感权限："+result);
        if (!TextUtils.isEmpty(result)) {
            String[] permissions = result.split(",");
            for (String permission:permissions) {
                // Collects only the listed permissions not yet granted; an empty or missing list
                // leaves nothing to request.
                if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                    lackedPermission.add(permission);
                }
            }
        }
        // 权限都已经有了，那么直接启动游戏页面
        if (lackedPermission.size() == 0) {
           // Launch happens only when switch2View or switchCMCCView has already set both fields.
           if(this.localIntent !=null&& !TextUtils.isEmpty(this.activityName))
            startActivity();
        } else {
            // 请求所缺少的权限，结果在onRequestPermissionsResult中处理
            Logger.i("缺少权限");
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            // Request code 1024 is the one onRequestPermissionsResult checks for.
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * Sets the splash asset as the view background and returns an orientation that matches its
     * shape, e.g. 1280x720 gives landscape; square or taller images give portrait because the
     * comparison is strict. Returns -1000 when the asset cannot be opened.
     */
    private int loadSplashView(Context context, View view){

        int orientation = -1000;
        try (InputStream in = context.getAssets().open("channel_splash.png")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeStream(in,null,options);
            BitmapDrawable bd = new BitmapDrawable(bitmap);
            view.setBackground(bd);
            return options.outWidth>options.
                    outHeight?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } catch (IOException e) {
            Logger.w("IOException: not find channel_splash.png image");
        }
        return orientation;
    }

    /**
     * Returns true for an empty array, because the loop never runs.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    // 请求权限的回调. 如果权限都被允许了，那么就启动游戏页面，否则跳转到应用设置页
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.i("权限检测:"+grantResults.toString());
        // Any other request code, or a single denial, takes the settings branch.
        if (requestCode==1024 && hasAllPermissionsGranted(grantResults)) {
            Logger.i("权限已授予");
            if(this.localIntent !=null&& !TextUtils.isEmpty(this.activityName))
            startActivity();
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            // Opens this app's details page in system settings so the user can grant the
            // permissions by hand; this activity finishes, so the launch must be started again.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }

    /**
     * A second gate before the agreement check, tracked by its own preference flag. Once that flag
     * is set, it behaves exactly like onCreate's agreement check. Otherwise it shows a dialog that
     * cannot be cancelled: agreeing saves the flag and opens the agreement dialog, and refusing
     * kills the process.
     */
    private void showPrivacyDialog(final Activity activity) {
        spf = activity.getSharedPreferences("userAgreementOPPO", MODE_PRIVATE);
        sp = getSharedPreferences("userAgreement", MODE_PRIVATE);
        boolean isAgree = spf.getBoolean("userAgreementOPPO", false);
        if (isAgree) {
            boolean agreedUser = sp.getBoolean("userAgreement", false);
            if (agreedUser) {
                Logger.e("agree permissions !");
                next();
            } else {
                Logger.e(" not  agree permissions !");
                showAgreementDialog(activity, textContext, new OnAgreementListener() {
                    @Override
                    public void agree() {
                        next();
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("userAgreement", true);
                        editor.apply();
                    }
                });
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            SpannableString str = new SpannableString("欢迎您使用本游戏，在使用本游戏之前，请您充分阅读并理解《隐私政策》各条款，了解我们对于个人信息的处理规则和权限申请的目的，特别提醒您注意前述协议中关于我们免除自身责任，限制您的权利的相关条款及争议解决方式，司法管辖等内容。如您同意，请您选择“同意”开始接受我们的服务。");
            // Characters 27 to 33 (end exclusive) are the bracketed policy title in the message;
            // both spans use that range, so changing the text means changing these offsets.
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#cccccc")), 27, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    // Opens the policy address with a VIEW intent; NEW_TASK is added because the
                    // caller is a plain click handler.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri url = Uri.parse("http://privacy.example/update/oppo/policy.txt");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(url);
                            activity.startActivity(intent);
                        }
                    });
                }
            }, 27, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView tv = new TextView(activity);
            //设置内边距
            tv.setPadding(60, 50, 50, 10);
            tv.setText(str);
//设置链接点击方式,否则点击内容无法使用
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setCustomTitle(tv);
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showAgreementDialog(activity, textContext, new OnAgreementListener() {
                        @Override
                        public void agree() {
                            next();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("userAgreement", true);
                            editor.apply();
                        }
                    });
                    // This flag is saved as soon as the first dialog is accepted, before the
                    // agreement dialog is answered.
                    SharedPreferences.Editor editor = spf.edit();
                    editor.putBoolean("userAgreementOPPO", true);
                    editor.apply();
                }
            });
            builder.setNeutralButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    builder.create().dismiss();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            // Back and outside taps cannot dismiss the dialog, so one of the two buttons must be
            // chosen.
            builder.setCancelable(false);
            builder.create().show();
        }

    }


    /**
     * Show the user agreement dialog
     */
    private void showAgreementDialog(Context context, String textContext, final OnAgreementListener onAgreementListener) {
        // Builds an HTML body in which each comma-separated title, passed through toUtf8, becomes
        // a paragraph: "A,B" gives "<p>A\n</p><p>B\n</p>".
        String content = "";
        Logger.i("权限说明:",textContext);
        if (!TextUtils.isEmpty(textContext)) {
            String[] titles = textContext.split(",");
            for (String title:titles) {
                content += ("<p>"+toUtf8(title)+"\n</p>");
            }
        }
        builder = new AgreementDialog.Builder(context);
        builder.setMessage(content);
        builder.setTitle("权限列表");
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is dismissed before the listener runs, and the listener drives
                // next().
                onAgreementListener.agree();
            }
        });
        builder.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Refusing ends the whole process, not only this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.create();
    }

    /**
     * Properties.load(InputStream) reads the file as ISO-8859-1, so UTF-8 text arrives as one char
     * per byte. Re-encoding as ISO-8859-1 recovers those bytes, and decoding them as UTF-8
     * restores the text. Returns null if a charset is unsupported.
     */
    public static String toUtf8(String str) {

        String result = null;
        try {
            result = new String(str.getBytes("iso-8859-1"), "UTF-8");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();

            }

return result;

    }

    private Bitmap getImageFromAssetsFile(String fileName)
    {
        // Stays null when the asset cannot be opened or decoded.
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try
        {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return image;
    }
}
