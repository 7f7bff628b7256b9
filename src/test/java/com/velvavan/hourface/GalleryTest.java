/*
 * Tests GalleryActivity's grid of avatars. setUp writes the default face under res/face and one
 * saved avatar under mpdata, adds the saved one to DataManager and saves the list. The grid
 * therefore starts with two cells: the saved avatar at index 0 and the default face at index 1.
 * launch hands the activity back through a one-element array. The lambdas in the tests can capture
 * only effectively final locals, and the array stays final while launch sets its element.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.velvavan.hourface.Model.AvatarModel;
import com.velvavan.hourface.Model.DataManager;
import com.velvavan.mpLib.MpFaceJNI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Context context;
    private String savedFolder;

    /** The default face that the first launch copies, and one saved avatar. */
    @Before
    public void setUp() throws IOException {
        HomeActivity.sInitialized = true;
        context = RuntimeEnvironment.getApplication();
        writeFace(context.getFilesDir() + "/res/face");
        savedFolder = context.getFilesDir() + "/mpdata/2026_01_01_10_00_00";
        writeFace(savedFolder);
        DataManager.getInstance().loadData(context);
        DataManager.getInstance().addModel(new AvatarModel(savedFolder));
        DataManager.getInstance().saveData(context);
    }

    static void writeFace(String folder) throws IOException {
        new File(folder).mkdirs();
        // Each face folder gets a face.bin holding "hair=" and a 16 by 16 face.jpg.
        Photos.write(folder + "/face.bin", "hair=\n".getBytes());
        Photos.write(folder + "/face.jpg", Photos.jpeg(16, 16));
    }

    private GridView launch(GalleryActivity[] gallery) {
        gallery[0] = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Lets the grid finish loading before it is read.
        Host.idleUntil(() -> true);
        return gallery[0].findViewById(R.id.gallery_grid_view);
    }

    @Test
    public void tappingAnAvatarLoadsItAndOpensTheEditorWithItsIndex() {
        GalleryActivity[] gallery = new GalleryActivity[1];
        GridView grid = launch(gallery);
        assertEquals(2, grid.getAdapter().getCount());
        // Cleared here so that readiness afterwards proves the tap loaded the avatar into the
        // engine.
        MpFaceJNI.release();

        grid.getChildAt(0).performClick();
        // Waits because the editor is started only after the avatar has loaded.
        Host.idleUntil(() -> shadowOf(gallery[0]).peekNextStartedActivity() != null);

        Intent main = shadowOf(gallery[0]).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("AVATAR_MODEL_INDEX", -1));
        assertTrue(MpFaceJNI.isFaceReady());
    }

    @Test
    public void aTapInAScrolledGridReportsTheAvatarThatTheCellShows() throws IOException {
        // Forty more folders make 42 cells, indices 0 to 41.
        for (int i = 0; i < 40; i++) {
            String folder = context.getFilesDir() + "/mpdata/more_" + i;
            writeFace(folder);
            DataManager.getInstance().addModel(new AvatarModel(folder));
        }
        DataManager.getInstance().saveData(context);
        GalleryActivity[] gallery = new GalleryActivity[1];
        GridView grid = launch(gallery);

        while (grid.getLastVisiblePosition() < 41) grid.scrollListBy(grid.getHeight() / 4);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Host.idleUntil(() -> shadowOf(gallery[0]).peekNextStartedActivity() != null);
        assertEquals(41, shadowOf(gallery[0]).getNextStartedActivity().getIntExtra("AVATAR_MODEL_INDEX", -1));
    }

    @Test
    public void markedAvatarsAreDeletedAfterConfirmingButTheDefaultFaceCannotBeMarked() {
        GalleryActivity[] gallery = new GalleryActivity[1];
        GridView grid = launch(gallery);
        View delete = gallery[0].findViewById(R.id.deleteBtn);

        Host.tap(gallery[0], gallery[0].getString(R.string.Edit));
        // Index 1 is the default face: it stays unmarked and the delete button stays disabled.
        grid.getChildAt(1).performClick();
        assertFalse(DataManager.getInstance().getModel(1).mIsWillBeDeleted);
        assertFalse(delete.isEnabled());

        // Marking the saved avatar enables delete.
        grid.getChildAt(0).performClick();
        assertTrue(DataManager.getInstance().getModel(0).mIsWillBeDeleted);
        assertTrue(delete.isEnabled());

        Host.tap(gallery[0], gallery[0].getString(R.string.Delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);

        // The avatar's folder is removed from storage.
        assertFalse(new File(savedFolder).exists());
        assertEquals(1, grid.getAdapter().getCount());
        // Reloading from the file shows the removal was saved: only the default face is left.
        DataManager.getInstance().loadData(context);
        assertEquals(1, DataManager.getInstance().getModels().size());
        assertTrue(DataManager.getInstance().getModel(0).isDefaultModel());
    }

    @Test
    public void cancellingTheEditClearsTheMarks() {
        GalleryActivity[] gallery = new GalleryActivity[1];
        GridView grid = launch(gallery);
        Host.tap(gallery[0], gallery[0].getString(R.string.Edit));
        // Marks the saved avatar, then cancels the edit.
        grid.getChildAt(0).performClick();

        Host.tap(gallery[0], gallery[0].getString(R.string.Cancel));
        assertFalse(DataManager.getInstance().getModel(0).mIsWillBeDeleted);
        // Cancelling hides the bottom bar as well as clearing the marks.
        assertEquals(View.INVISIBLE, gallery[0].findViewById(R.id.bottomView).getVisibility());
    }
}
