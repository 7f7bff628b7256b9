/*
 * Shows contact links that open external pages, and composes a support email whose body carries
 * device and app details. The mail path looks among the activities that can handle the mailto
 * intent for one whose class name contains a fixed substring, and targets it directly. If there is
 * none, it shows a chooser. getDeviceInfo uses getVersionName, which gives null when the package
 * lookup fails.
 */
package com.velvavan.hourface;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }

    // Click Twitter icon
    public void onClickTwitterBtn(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/ExampleStudio")));
    }

    // Click Facebook icon
    public void onClickFacebookBtn(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://facebook.com/ExampleStudio/")));
    }

    // Click Email icon
    public void onClickMailBtn(View v) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        // The bare mailto: data limits matching activities to email handlers; the recipient goes
        // in EXTRA_EMAIL as an array.
        mailIntent.setData(Uri.parse("mailto:"));
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@support.example"});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "HourFace");
        mailIntent.putExtra(Intent.EXTRA_TEXT, getDeviceInfo());

        PackageManager pm = getPackageManager();
        boolean gmailFound = false;
        // With flags 0 every resolvable activity is listed, and the loop stops at the first name
        // that matches.
        for (final ResolveInfo app : pm.queryIntentActivities(mailIntent, 0)) {
            if ((app.activityInfo.name).contains("android.gm")) {
                final ComponentName name = new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name);
                // Only on a match is the intent pinned to that component and started as a new
                // task. Otherwise it stays generic for the chooser.
                mailIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mailIntent.setComponent(name);
                gmailFound = true;
                break;
            }
        }
        if (gmailFound) {
            startActivity(mailIntent);
        } else {
            startActivity(Intent.createChooser(mailIntent, "Send Email"));
        }
    }

    // Click Website icon
    public void onClickWebsiteBtn(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.studio.example")));
    }

    private String getDeviceInfo() {
        String appVersion = getVersionName();
        // Blank lines and a separator come first so the user types above the details. The device
        // line reads brand, model and hardware, so brand X, model Y and hardware Z give "X Y(Z)".
        String deviceInfo = "\n\n\n----------\n"
                + "Device:\n"
                + String.format("%s %s(%s)", android.os.Build.BRAND, android.os.Build.MODEL, android.os.Build.HARDWARE)
                + "\n\nOS:\n"
                + "Android " + Build.VERSION.RELEASE
                + "\n\nApp:\n"
                + "HourFace ";
        // The version is added only when it is non-null and non-empty; otherwise the app line ends
        // with the name and a trailing space.
        if (appVersion != null && appVersion.length() > 0) {
            deviceInfo += appVersion;
        }
        deviceInfo += "\n----------\n";
        return deviceInfo;
    }

    private String getVersionName() {
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            // Only versionName is read afterwards. On NameNotFoundException the trace is printed
            // and info stays null.
            info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        if (info == null) return null;
        return info.versionName;
    }
}
