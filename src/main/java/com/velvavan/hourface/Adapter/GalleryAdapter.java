/*
 * Feeds avatar models into a grid of tiles, each showing the avatar's icon loaded from its folder
 * plus a delete marker. Outside edit state a tap is forwarded as a plain item click. In edit state
 * a tap toggles the model's mIsWillBeDeleted flag, redraws and reports a selection, while default
 * models ignore taps. The flags live on the AvatarModel objects themselves, so
 * numItemWillBeDeleted and anything else reading those models see the same marks, and leaving edit
 * state clears them all.
 */
package com.velvavan.hourface.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velvavan.hourface.Model.AvatarModel;
import com.velvavan.hourface.R;
import com.velvavan.utils.FileUtils;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter
{
    private static final String TAG = "GalleryAdaper";

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<AvatarModel> mModels;
    /**
     * Item width and height in pixels, applied only when a tile is first inflated, so setItemSize
     * must run before the grid creates its views.
     */
    private int mItemW;
    private int mItemH;
    private boolean mIsEditState = false;

    private OnClickGalleryItemListener mListener;

    public interface OnClickGalleryItemListener
    {
        void onGalleryItemClick(View view, AvatarModel model, int position);
        void onGalleryItemSelected(View view, AvatarModel model, int position);
    }

    public GalleryAdapter(Context context, ArrayList<AvatarModel> listModel)
    {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mModels = listModel;
    }

    public void setItemSize(int w, int h)
    {
        mItemW = w;
        mItemH = h;
    }

    /**
     * Counts the models currently flagged for deletion; for example, three flagged out of ten
     * gives 3, and an empty list gives 0.
     */
    public int numItemWillBeDeleted()
    {
        int deletedItemNum = 0;
        for (AvatarModel model : mModels)
        {
            if (model.mIsWillBeDeleted)
            {
                deletedItemNum++;
            }
        }
        return deletedItemNum;
    }

    /**
     * Clears every deletion flag but does not redraw, so callers refresh the view themselves, as
     * setIsEditState does.
     */
    public void unselect()
    {
        for (AvatarModel model : mModels)
        {
            model.mIsWillBeDeleted = false;
        }
    }

    public void setOnClickGalleryItemListener(OnClickGalleryItemListener listener)
    {
        mListener = listener;
    }

    public void setIsEditState(boolean isEditState) {
        mIsEditState = isEditState;

        // Only leaving edit state resets the flags; entering it keeps existing flags and does not
        // redraw.
        if (!mIsEditState) {
            unselect();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return mModels.size();
    }

    @Override
    public Object getItem(int i)
    {
        return mModels.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.gallery_item, null);
            view.setLayoutParams(new AbsListView.LayoutParams(mItemW, mItemH));
        }
        // The click listener is set on every call, so a recycled view reports the position it
        // shows now.
        if (mListener != null) {
            // Captured because the click parameter hides the outer view name; callbacks receive
            // the tile itself.
            View itemView = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The model is looked up by the captured position at click time, not at bind
                    // time.
                    AvatarModel model = mModels.get(position);
                    if (mIsEditState) {
                        // Default models cannot be marked, so a tap on one does nothing in edit
                        // state.
                        if (!model.isDefaultModel()) {
                            model.mIsWillBeDeleted = !model.mIsWillBeDeleted;
                            notifyDataSetChanged();
                            mListener.onGalleryItemSelected(itemView, model, position);
                        }
                    } else {
                        mListener.onGalleryItemClick(itemView, model, position);
                    }
                }
            });
        }

        ImageView icon = view.findViewById(R.id.gallery_item);
        // When the icon file yields no bitmap, the view is cleared, so a recycled view does not
        // keep the image of the avatar it showed before.
        Bitmap bmp = FileUtils.getBitmap(mModels.get(position).getIconPath());
        if (bmp != null) {
            icon.setImageBitmap(bmp);
        } else {
            icon.setImageDrawable(null);
        }

        AvatarModel currModel = mModels.get(position);
        ImageView selectImage = view.findViewById(R.id.gallery_item_delete);
        if (currModel.mIsWillBeDeleted) {
            selectImage.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the marker's space in the tile's layout.
            selectImage.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
