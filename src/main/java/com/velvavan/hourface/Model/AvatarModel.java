/*
 * Describes one saved face: a folder holding face.bin and the icon face.jpg, plus the MP items
 * applied to it and a flag marking it for deletion. addMPItem and removeMPItem keep at most one
 * item per type, while cloneMpItems and updateMPItems replace the list wholesale.
 */
package com.velvavan.hourface.Model;

import java.util.ArrayList;

public class AvatarModel
{
    public boolean mIsWillBeDeleted = false;

    /**
     * Paths are built by appending "/face.bin" or "/face.jpg", hence no trailing separator.
     */
    private String mFaceFolderPath; // without back slash
    private ArrayList<MPItem> mListMpItems;

    public AvatarModel()
    {
        mListMpItems = new ArrayList<MPItem>();
    }

    public AvatarModel(String faceFolderPath)
    {
        mFaceFolderPath = faceFolderPath;
        mListMpItems = new ArrayList<MPItem>();
    }

    public String getFaceFolderPath()
    {
        return mFaceFolderPath;
    }

    public String getFacePath()
    {
        return mFaceFolderPath + "/face.bin";
    }

    public String getIconPath()
    {
        return mFaceFolderPath + "/face.jpg";
    }

    public ArrayList<MPItem> getMPItems()
    {
        return mListMpItems;
    }

    /**
     * Copies the references into this model's own list, so later changes to the source list do not
     * affect it, though the MPItem objects are shared.
     */
    public void cloneMpItems(ArrayList<MPItem> listMPItems)
    {
        mListMpItems.clear();
        for (MPItem mpItem: listMPItems) {
            mListMpItems.add(mpItem);
        }
    }

    public void updateMPItems(ArrayList<MPItem> listMPItems)
    {
        // Stores the caller's list itself, so later changes made through either reference are seen
        // by both.
        mListMpItems = listMPItems;
    }

    /**
     * Models count as the same when their counts are equal and every path of this model is found
     * in the other; order and type are ignored.
     */
    public boolean isDifferent(AvatarModel model) {
        if (model == null) return true;

        if (numMPItems() != model.numMPItems())
            return true;

        for (MPItem mpItem : mListMpItems) {
            boolean found = false;

            for (MPItem mpItemB : model.mListMpItems) {
                if (mpItem.mItemPath.compareTo(mpItemB.mItemPath) == 0) {
                    found = true;
                }
            }

            if (!found) {
                return true;
            }
        }

        return false;
    }

    public int numMPItems()
    {
        return mListMpItems.size();
    }

    public void addMPItem(MPItem item)
    {
        // Replaces any item of the same type; for example, adding a second HAIR drops the first.
        removeMPItem(item.mItemType);
        mListMpItems.add(item);
    }

    public void removeMPItem(MPItem.MPItemType type)
    {
        // Walks backward so removing an element does not shift the ones still to be checked.
        for (int i = mListMpItems.size() - 1; i >= 0; --i)
        {
            MPItem item = mListMpItems.get(i);
            if (item.mItemType == type)
            {
                mListMpItems.remove(item);
            }
        }
    }

    public void removeAllMPItem()
    {
        mListMpItems.clear();
    }

    public boolean isDefaultModel()
    {
        // True for the default folder res/face and for any folder whose name ends in "face".
        if (getFacePath().contains("face/face.bin"))
        {
            return true;
        }
        
        return false;
    }
}
