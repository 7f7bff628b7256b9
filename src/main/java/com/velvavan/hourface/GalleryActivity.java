/*
 * Shows saved avatar models from DataManager in a five-column grid, opens a tapped model in
 * MainActivity, and lets the user mark models and delete them. GalleryAdapter reports taps through
 * the item-click and item-selected callbacks. In edit mode, the selection count decides whether
 * the delete button is enabled, and a confirmed deletion goes through DataManager before the
 * adapter is told its data changed. Opening a model runs the native load on a worker thread behind
 * a progress dialog, then returns to the UI thread to start MainActivity. Nothing is set up unless
 * HomeActivity has already run in this process.
 */
package com.velvavan.hourface;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.customView.MPAlertDialog;
import com.velvavan.customView.MPProgressDialog;
import com.velvavan.hourface.Adapter.GalleryAdapter;
import com.velvavan.hourface.Model.AvatarModel;
import com.velvavan.hourface.Model.DataManager;
import com.velvavan.mpLib.MpFaceJNI;

public class GalleryActivity extends AppCompatActivity implements GalleryAdapter.OnClickGalleryItemListener {
    private static final String TAG = "GalleryActivity";
    private GalleryAdapter mGalleryAdapter;
    private GridView mGridView;
    private RelativeLayout mBottomView;
    private Button mEditBtn;
    private Button mDeleteBtn;
    /**
     * Edit mode flag. It starts off and only the Edit button flips it; each flip updates the
     * bottom bar, the button label and the adapter's edit state together.
     */
    private boolean mIsStateEdit = false;
    /**
     * Created once in onCreate and reused for every model the user opens.
     */
    private MPProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sInitialized is only set by HomeActivity, so false here means the process was restarted
        // straight into this screen; relaunch from the package's launch intent and finish without setup.
        if (!HomeActivity.sInitialized) {
            Log.e(TAG, "onCreate: was called by changing permissions");
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            // CLEAR_TOP removes any activities above the launch activity if it is already in the
            // task, so the app restarts from its first screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_gallery);

        // Item size: screen width minus spacing and margins, split over the columns
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int cols = 5;
        int vSpace = 30;
        int hSpace = 30;
        int margin = 30;
        int widthSpace = vSpace * (cols - 1);
        int widthMargin = margin * 2;
        // Example: on a 1080 px wide screen, widthSpace is 30 * 4 = 120 and widthMargin is 60, so
        // itemSize = (1080 - 120 - 60) / 5 = 180. Integer division drops any remainder.
        int itemSize = (size.x - widthSpace - widthMargin) / cols;

        mGalleryAdapter = new GalleryAdapter(this, DataManager.getInstance().getModels());
        // The same value is used for width and height, so the tiles are square.
        mGalleryAdapter.setItemSize(itemSize, itemSize);
        mGalleryAdapter.setOnClickGalleryItemListener(this);

        mGridView = findViewById(R.id.gallery_grid_view);
        // Column width, spacing and padding must match the values used to compute itemSize, or
        // five columns no longer fit across the screen.
        mGridView.setColumnWidth(itemSize);
        mGridView.setVerticalSpacing(vSpace);
        mGridView.setHorizontalSpacing(hSpace);
        mGridView.setPadding(margin, margin, margin, margin);

        mGridView.setAdapter(mGalleryAdapter);

        mBottomView = findViewById(R.id.bottomView);
        mEditBtn = findViewById(R.id.editBtn);
        mDeleteBtn = findViewById(R.id.deleteBtn);

        // No item is marked at the start, so delete begins disabled and dimmed to 0.7 alpha until
        // onGalleryItemSelected enables it.
        mDeleteBtn.setEnabled(false);
        mDeleteBtn.setAlpha(0.7f);

        mProgressDialog = new MPProgressDialog(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mGalleryAdapter.setIsEditState(false);
    }

    @Override
    public void onGalleryItemClick(View item, final AvatarModel model, final int position) {
        mProgressDialog.show();

        // The path is read on the UI thread, so the worker only needs this string and the captured
        // position.
        final String modelPath = model.getFacePath();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Calling JNI
                MpFaceJNI.setCurFace(0);
                MpFaceJNI.createAvatarModel(modelPath);

                // Back to UiThread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mProgressDialog.dismiss();

                        // Start new activity
                        Intent mainIntent = new Intent(GalleryActivity.this, MainActivity.class);
                        // Passes the tapped grid position as the AVATAR_MODEL_INDEX extra.
                        mainIntent.putExtra("AVATAR_MODEL_INDEX", position);
                        startActivity(mainIntent);
                    }
                });

            }
        }).start();

    }

    @Override
    public void onGalleryItemSelected(View item, AvatarModel model, int position) {
        // The marked items are recounted on every selection change, so unmarking the last one
        // disables delete again. For example, 2 marked gives an enabled button at full alpha, and
        // 0 gives a disabled button at 0.7.
        int count = mGalleryAdapter.numItemWillBeDeleted();
        if (count > 0) {
            mDeleteBtn.setEnabled(true);
            mDeleteBtn.setAlpha(1.0f);
        } else {
            mDeleteBtn.setEnabled(false);
            mDeleteBtn.setAlpha(0.7f);
        }
    }

    public void onClickEditBtn(View v) {
        mIsStateEdit = !mIsStateEdit;

        // INVISIBLE rather than GONE, so the hidden bar keeps its layout space and the grid does
        // not shift.
        mBottomView.setVisibility((mIsStateEdit) ? View.VISIBLE : View.INVISIBLE);
        mEditBtn.setText(getString(((mIsStateEdit) ? R.string.Cancel : R.string.Edit)));

        mGalleryAdapter.setIsEditState(mIsStateEdit);
    }

    public void onClickDeleteBtn(View v) {
        MPAlertDialog.showYesNoMessage(this, null, getString(R.string.DeleteFace), new MPAlertDialog.OnClickMPAlertDialog() {
            @Override
            public void onClickPositiveButton() {
                // Disabled first so the button cannot start the same deletion again.
                // notifyDataSetChanged then redraws the grid from the data DataManager now holds.
                mDeleteBtn.setEnabled(false);
                DataManager.getInstance().delete(GalleryActivity.this);
                mGalleryAdapter.notifyDataSetChanged();
            }

            @Override
            public void onClickNegativeButton() {
                // Do nothing
            }
        });
    }
}
