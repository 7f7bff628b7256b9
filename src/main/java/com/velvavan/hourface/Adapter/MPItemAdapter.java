/*
 * Lists MPItem thumbnails read from assets and tracks one selected position, mCurPosition, where
 * -1 means none. Tapping an item toggles it: tapping the selected one clears the selection,
 * tapping another selects it, and the listener receives the item with the new selection index.
 * When constructed with showSelected true, binding swaps the item background between a selected
 * and a plain drawable. The selection can also be set from outside, by position or by a matching
 * item path. setData must be called before any method that reads mData's length.
 */
package com.velvavan.hourface.Adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvavan.hourface.Model.MPItem;
import com.velvavan.hourface.R;

import java.io.IOException;
import java.io.InputStream;

public class MPItemAdapter extends RecyclerView.Adapter<MPItemAdapter.ImageViewHolder>
{
    private static final String TAG = "MPItemAdapter";

    public interface OnClickMPItemListener
    {
        void onMpItemClick(View view, MPItem item, int position);
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private int mImgWidth = 40;
    private int mImgHeight = 40;
    /**
     * -1 marks no selection; getSelectedItem treats any value outside 0..length-1 as none.
     */
    private int mCurPosition = -1;
    private boolean mShowSelected = false;

    MPItem[] mData;

    OnClickMPItemListener mpItemListener;

    public MPItemAdapter(Context context, boolean showSelected)
    {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mShowSelected = showSelected;
    }

    public void setData(MPItem[] data)
    {
        mData = data;
    }

    public void setSize(int w, int h)
    {
        mImgWidth = w;
        mImgHeight = h;
    }

    /**
     * Matches by mItemPath and takes the first equal path; if nothing matches, the previous
     * selection is kept. For example, paths a, b, c with an item path of b give mCurPosition 1.
     */
    public void setSelectedItem(MPItem item) {
        for (int i = 0; i < mData.length; ++i) {
            if (mData[i].mItemPath.compareTo(item.mItemPath) == 0) {
                mCurPosition = i;
                break;
            }
        }
    }

    /**
     * Not range-checked here; getSelectedItem guards the bounds when reading.
     */
    public void setSelectedPosition(int position) {
        mCurPosition = position;
    }

    public MPItem getSelectedItem() {
        if (mCurPosition >= 0 && mCurPosition < mData.length) {
            return mData[mCurPosition];
        }

        return null;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View v = mLayoutInflater.inflate(R.layout.listview_mpitem, null);
        ImageViewHolder vh = new ImageViewHolder(v, mImgWidth, mImgHeight);
        return vh;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView imageView;
        public ImageView imageViewBg;

        public ImageViewHolder(View v, int imgW, int imgH) {
            super(v);
            imageView = v.findViewById(R.id.item_imageview_default);
            imageView.getLayoutParams().width = imgW;
            imageView.getLayoutParams().height = imgH; // item asset default

            imageViewBg = v.findViewById(R.id.item_imageview_bg);
            imageViewBg.getLayoutParams().width = imgW;
            imageViewBg.getLayoutParams().height = imgH; // item asset default
        }

        /**
         * Both branches set a background, so a reused holder never keeps the other state.
         */
        public void showSelected(boolean show) {
            if (show) {
                imageViewBg.setBackgroundResource(R.drawable.mpitem_selected_bg);
            } else {
                imageViewBg.setBackgroundResource(R.drawable.mpitem_bg);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return mData.length;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder viewHolder, final int position)
    {
        if (mData != null && position < mData.length)
        {
            AssetManager assetManager = mContext.getAssets();
            try
            {
                // Only the thumbnail path is loaded for display; mItemPath is what selection
                // matching compares.
                InputStream stream = assetManager.open(mData[position].mThumbPath);
                Bitmap bmpItem = BitmapFactory.decodeStream(stream);
                stream.close();
                viewHolder.imageView.setImageBitmap(bmpItem);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // With showSelected false the background is never set during binding and stays as the
        // layout defines it.
        if (mShowSelected) {
            if (position == mCurPosition) {
                viewHolder.showSelected(true);
            } else {
                viewHolder.showSelected(false);
            }
        }

        viewHolder.imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Toggle: with item 2 selected, tapping 2 gives -1 and tapping 4 gives 4. The
                // adapter is not notified, so highlights change only when items are next bound.
                if (position == mCurPosition) {
                    mCurPosition = -1;
                }
                else {
                    mCurPosition = position;
                }

                if (mpItemListener != null)
                {
                    // The third argument is the new selection, so it is -1 when the tap cleared
                    // it, not the tapped position.
                    mpItemListener.onMpItemClick(v, mData[position], mCurPosition);
                }
            }
        });
    }

    public void setOnMpItemClickListener(OnClickMPItemListener listener)
    {
        mpItemListener =  listener;
    }
}
