/*
 * Tests that the DataManager singleton saves its avatar list to mpData.xml in the files folder and
 * reads it back. Because the singleton is shared, each test calls loadData before relying on its
 * content. The default face is always listed after the saved avatars.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvavan.hourface.Model.AvatarModel;
import com.velvavan.hourface.Model.DataManager;
import com.velvavan.hourface.Model.MPItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void withoutADataFileOnlyTheDefaultFaceIsListed() {
        Context context = RuntimeEnvironment.getApplication();
        // Without the file, loading must fall back to the default face alone.
        new File(context.getFilesDir(), "mpData.xml").delete();
        DataManager.getInstance().loadData(context);
        assertEquals(1, DataManager.getInstance().getModels().size());
        assertTrue(DataManager.getInstance().getModel(0).isDefaultModel());
    }

    @Test
    public void savedAvatarsComeBackWithOneItemOfEachType() {
        Context context = RuntimeEnvironment.getApplication();
        DataManager data = DataManager.getInstance();
        data.loadData(context);
        AvatarModel avatar = new AvatarModel(context.getFilesDir() + "/mpdata/a");
        avatar.addMPItem(new MPItem(MPItem.MPItemType.HAIR.getValue(), "items/hair/hair01"));
        avatar.addMPItem(new MPItem(MPItem.MPItemType.BEARD.getValue(), "items/beard/beard02"));
        // A second HAIR item after the first; after reloading, only one item of each type is
        // expected, and it is this later one.
        avatar.addMPItem(new MPItem(MPItem.MPItemType.HAIR.getValue(), "items/hair/hair02"));
        data.addModel(avatar);
        data.saveData(context);

        data.loadData(context);
        // The saved avatar plus the default face.
        assertEquals(2, data.getModels().size());
        AvatarModel loaded = data.getModel(0);
        assertEquals(avatar.getFaceFolderPath(), loaded.getFaceFolderPath());
        assertEquals(2, loaded.numMPItems());
        // Order after reloading: BEARD first, then HAIR with the later path hair02.
        assertEquals(MPItem.MPItemType.BEARD, loaded.getMPItems().get(0).mItemType);
        assertEquals("items/beard/beard02", loaded.getMPItems().get(0).mItemPath);
        assertEquals(MPItem.MPItemType.HAIR, loaded.getMPItems().get(1).mItemType);
        assertEquals("items/hair/hair02", loaded.getMPItems().get(1).mItemPath);
        // The default face stays last, after the saved avatar.
        assertTrue(data.getModel(1).isDefaultModel());
    }
}
