/*
 * Lets the user supply a face photo from the camera or the image library, turns it into an avatar
 * through the native MpFaceJNI library, then opens MainActivity; it also links to the saved-model
 * gallery. onCreate initialises the native library with the app's res folder and loads
 * DataManager's saved models. Camera and picker results arrive in onActivityResult, are decoded
 * and turned upright using EXIF data, then handed to createAvatarProc on a worker thread behind a
 * progress dialog. Permissions are checked before each source, and only a camera grant resumes its
 * action automatically.
 */
package com.velvavan.hourface;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velvavan.customView.MPAlertDialog;
import com.velvavan.customView.MPProgressDialog;
import com.velvavan.hourface.Model.DataManager;
import com.velvavan.mpLib.MpFaceJNI;
import com.velvavan.utils.FileUtils;

import java.io.IOException;
import java.util.Locale;

public class PhotoActivity extends AppCompatActivity {

    private static final String TAG = "PhotoActivity";
    /**
     * Request codes for startActivityForResult; the two distinct values let onActivityResult tell
     * camera output from library picks.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int READ_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Storage request codes. onRequestPermissionsResult does not handle these, so after a grant
     * the library button must be tapped again.
     */
    public static final short REQUEST_WRITE_STORAGE = 113;
    public static final int REQUEST_READ_MEDIA_IMAGES = 114;

    private String mAppDataPath;
    private String mImageTmpPath;
    /**
     * Static and replaced on each loadAvatar call. The worker thread dismisses it and sets it to
     * null when avatar creation returns.
     */
    private static MPProgressDialog mProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // Init data path
        mAppDataPath = getFilesDir().toString() + "/res";
        // Initialises the native library with the res folder under app files before any other
        // MpFaceJNI call on this screen.
        MpFaceJNI.init(mAppDataPath);
        // Init image temp path
        mImageTmpPath = getFilesDir().toString() + "temp.jpg";
        // Load data model
        DataManager.getInstance().loadData(getApplicationContext());

        // Check language and change background if it is Japanese
        if (Locale.getDefault().getLanguage().compareTo("ja") == 0) {
            ImageView img = findViewById(R.id.howtotakeImg);
            img.setBackgroundResource(R.drawable.howtotake_j);
        }
    }

    public void onCameraClick(View v) {
        // If permission is already held the camera starts at once. Otherwise the answer arrives in
        // onRequestPermissionsResult, which starts the camera on a grant.
        if (ActivityCompat.checkSelfPermission(PhotoActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // start your application related to camera
            Intent i = new Intent(PhotoActivity.this, CameraActivity.class);
            i.putExtra("OUTPUT_IMAGE", mImageTmpPath);
            startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(PhotoActivity.this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    public void onLibraryClick(View v) {
        // Returns while a permission request or rationale dialog is still pending.
        if (!checkStoragePermission(this)) return;

        // Above S_V2, meaning API 33 and up, the system photo picker is used; older versions pick
        // from the external images table.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            Intent i = new Intent(MediaStore.ACTION_PICK_IMAGES);
            i.setType("image/*");
            startActivityForResult(i, READ_IMAGE_ACTIVITY_REQUEST_CODE);
        } else {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(i, READ_IMAGE_ACTIVITY_REQUEST_CODE);
        }

    }

    public void onGalleryClick(View v) {
        // Start another activity
        Intent intent = new Intent(this, GalleryActivity.class);
        startActivity(intent);
    }

    private void loadAvatar(final Bitmap bmp) {
        // Start progress dialog
        mProgressDialog = new MPProgressDialog(this);
        mProgressDialog.show();

        // Let use a Thread to create avatar model
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs to completion on the worker before dismissal, so the dialog covers the
                // whole native detection. The UI work it posts may not have run yet.
                createAvatarProc(bmp);

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

            }
        }).start();

    }

    /**
     * Returns true only when the OS is below M or access is already granted. Otherwise it starts a
     * request, either directly or after a rationale dialog, and returns false.
     */
    private static boolean checkStoragePermission(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            String permission;
            // On API 33 and up it asks for READ_MEDIA_IMAGES with code 114; below that it asks for
            // WRITE_EXTERNAL_STORAGE with code 113.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }

            // Final copies so the anonymous dialog callback can capture them.
            final String manifestPermissionName = permission;

            int requestCode;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                requestCode = REQUEST_READ_MEDIA_IMAGES;
            } else {
                requestCode = REQUEST_WRITE_STORAGE;
            }
            final int requestCodeCopy = requestCode;

            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, the request is sent only if
                // the user presses OK; Cancel leaves access ungranted.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    MPAlertDialog.showOkCancelMessage(activity, null, activity.getString(R.string.NeedAccessExternalStorage), new MPAlertDialog.OnClickMPAlertDialog() {
                        @Override
                        public void onClickPositiveButton() {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{manifestPermissionName},
                                    requestCodeCopy);
                        }

                        @Override
                        public void onClickNegativeButton() {
                            // Do nothing
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{permission},
                            requestCode);
                }
                return false;
            } else {
                return true;
            }
        }
    }

    private static Bitmap getCorrectBitmap(String photoPath) {
        // Decodes the full-size file; an undecodable path returns null, which callers turn into
        // the load-failure toast.
        Bitmap btmp = BitmapFactory.decodeFile(photoPath);
        if (btmp == null) return null;

        int angle = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(photoPath);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only the 90, 180 and 270 rotations are applied. Any other tag, or a read failure,
            // keeps angle 0 and returns the bitmap as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (angle == 0) return btmp;

        Matrix mat = new Matrix();
        mat.postRotate(angle);

        // Rotating a 4000 x 3000 bitmap by 90 gives a new 3000 x 4000 bitmap. The false flag turns
        // off filtering.
        return Bitmap.createBitmap(btmp, 0, 0, btmp.getWidth(),
                btmp.getHeight(), mat, false);
    }

    private void createAvatarProc(Bitmap bitmap) {

        // Called on the worker thread, so every UI step below is posted with runOnUiThread. The
        // photo is added at index 0 and made current so detection runs on it.
        MpFaceJNI.addFaceImage(bitmap, 0, 0);
        MpFaceJNI.setCurFace(0);
        boolean isOk = MpFaceJNI.detectCurFP();
        if (!isOk) {
            Log.e(TAG, "Can't find face");
            // After a failed detection, the image added at index 0 is removed again before the
            // failure toast.
            MpFaceJNI.removeFaceImage(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    // The toast is posted on the UI thread with a 100 ms delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), getString(R.string.AvatarCreationFailed), Toast.LENGTH_LONG).show();
                        }
                    }, 100);
                }
            });
        } else {
            // Clear temp file
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The temp file is deleted after every successful detection, whichever source
                    // supplied the photo.
                    FileUtils.delete(mImageTmpPath);
                    Intent intent = new Intent(PhotoActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // The camera request always asks for exactly one permission, so any other array length
            // is treated as fatal; empty arrays mean the request was cancelled and are ignored.
            if (grantResults.length == 0) {
                return;
            }
            if (permissions.length != 1 || grantResults.length != 1) {
                throw new RuntimeException("Error on requesting camera permission.");
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // A denial only shows a toast; tapping the camera button again asks again.
                Toast.makeText(this, getString(R.string.CameraPermissionNotGranted), Toast.LENGTH_SHORT).show();
            } else {
                // start your application related to camera
                Intent i = new Intent(PhotoActivity.this, CameraActivity.class);
                i.putExtra("OUTPUT_IMAGE", mImageTmpPath);
                startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, as are codes other than the two this screen
        // sends.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                loadAvatarFromCamera();
            } else if (requestCode == READ_IMAGE_ACTIVITY_REQUEST_CODE) {
                // data carries the picked image's content URI.
                loadAvatarFromGallery(data);
            }
        }
    }

    private void loadAvatarFromCamera() {
        Bitmap bmp = getCorrectBitmap(mImageTmpPath);
        loadAvatarWithNullCheck(bmp);

    }

    private void loadAvatarFromGallery(Intent data) {
        // Reads the DATA column to get a file path. If that column, the row or the cursor is
        // missing, bmp stays null and the failure toast is shown.
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        Bitmap bmp = null;
        if (cursor != null) {
            // An empty result makes moveToFirst false, which gives -1 the same way a missing
            // column does.
            int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
            if (columnIndex >= 0) {
                String picturePath = cursor.getString(columnIndex);
                bmp = getCorrectBitmap(picturePath);
            }
            cursor.close();
        }

        if (bmp != null) {
            loadAvatarWithNullCheck(bmp);
        } else {
            Toast.makeText(this, getText(R.string.PhotoLoadingFailed), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shared gate before avatar creation: a null bitmap from decoding ends in the failure toast,
     * and creation never starts.
     */
    private void loadAvatarWithNullCheck(Bitmap bmp) {
        if (bmp != null) {
            loadAvatar(bmp);
        } else {
            Toast.makeText(this, getText(R.string.PhotoLoadingFailed), Toast.LENGTH_LONG).show();
        }
    }
}
