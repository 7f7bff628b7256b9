package com.velvavan.hourface;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.customView.MPAlertDialog;
import com.velvavan.utils.AssetsUtils;
import com.velvavan.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashScreen";

    private String mAppDataPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // check space
        Log.d(TAG, "check space in MB: internal = " + AssetsUtils.getAvailableSizeInMB());
        // Startup stops here below 30 MB free, before copying assets, and the only way out is to
        // end the process.
        if (AssetsUtils.getAvailableSizeInMB() < 30.0f)
        {
            MPAlertDialog.showForceOkMessage(SplashActivity.this, "", getString(R.string.NoSpaceLeft), new MPAlertDialog.OnClickMPAlertDialog() {
                @Override
                public void onClickPositiveButton() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }

                @Override
                public void onClickNegativeButton() {

                }
            });
            return;
        }

        // Destination of the copied "res" assets; their presence marks that the copy was already
        // done.
        mAppDataPath = getFilesDir().toString() + "/res";

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The copy runs only on first launch, off the UI thread, since it can be large.
                // A failed copy stops the app with a message.
                File resDir = new File(mAppDataPath);
                if (!resDir.exists() && !copyAssets("res")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MPAlertDialog.showForceOkMessage(SplashActivity.this, "", getString(R.string.CopyFailed), new MPAlertDialog.OnClickMPAlertDialog() {
                                @Override
                                public void onClickPositiveButton() {
                                    finish();
                                }

                                @Override
                                public void onClickNegativeButton() {

                                }
                            });
                        }
                    });
                    return;
                }

                // keep the splash screen shown briefly
                try {
                    Thread.sleep(1250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // open home activity in UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });


    }

    /**
     * Returns false when the copy failed; the partly copied folder is then removed, so the next
     * launch copies it anew.
     */
    private boolean copyAssets(String path) {
        try {
            copy2Local(path);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            FileUtils.delete(getFilesDir() + "/" + path);
            return false;
        }
    }

    /**
     * Recursively copies an asset folder into the app files directory. An existing target folder
     * is skipped whole; copyAssets removes a partly copied one.
     */
    private void copy2Local(String path) throws IOException {
        Log.d(TAG, "copy2Local: " + path);
        File folder = new File((getFilesDir().toString() + "/" + path));
        if (folder.exists()) {
            return;
        }
        folder.mkdir();

        AssetManager assetManager = getResources().getAssets();
        String[] assets = assetManager.list(path);
        if ((assets == null) || (assets.length == 0)) {
            Log.i(TAG,"empty");
            return;
        }

        for (String file : assets) {
            String subPath = (path + "/" + file);
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(subPath);
            } catch (Exception e) {
                // not a file: treat it as a sub-directory
                copy2Local(subPath);
            }
            if (in != null) {
                File outFile = new File(folder, file);
                out = new FileOutputStream(outFile);
                while (true) {
                    // Reads in chunks of at most 4096 bytes until available() reports nothing
                    // left.
                    int size = in.available();
                    if (size <= 0) {
                        break;
                    }
                    byte[] buffer = new byte[Math.min(size, 4096)];
                    // A read may return fewer bytes than asked, so only those are written.
                    int read = in.read(buffer);
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            }
        }
    }
}
