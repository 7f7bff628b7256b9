/*
 * Shows a list of images read from the app's assets, one per path in the array given to setData,
 * and reports taps with their adapter position. setSize fixes the image view's pixel size for
 * holders created afterwards. setData must run before the list asks for its count, because
 * getItemCount reads the array's length directly.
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

import com.velvavan.hourface.R;

import java.io.IOException;
import java.io.InputStream;

public class MPAppAdapter extends RecyclerView.Adapter<MPAppAdapter.ImageViewHolder>
{
    public interface OnClickMpAppListener
    {
        void onMpAppClick(View view, int position);
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Default image size in pixels, used by holders created before setSize is called.
     */
    private int mImgWidth = 40;
    private int mImgHeight = 40;

    private String[] mData;

    private OnClickMpAppListener mpItemListener;

    public MPAppAdapter(Context context)
    {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(String[] data)
    {
        // Replaces the array reference without notifying the list, so callers refresh it
        // themselves if it is already showing.
        mData = data;
    }

    public void setSize(int w, int h)
    {
        mImgWidth = w;
        mImgHeight = h;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View v = mLayoutInflater.inflate(R.layout.listview_image, null);
        ImageViewHolder vh = new ImageViewHolder(v, mImgWidth, mImgHeight);
        return vh;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView imageView;

        public ImageViewHolder(View v, int imgW, int imgH)
        {
            super(v);
            imageView = v.findViewById(R.id.item_imageview_default);
            // The size is fixed here once per holder, so later setSize calls do not resize holders
            // already created.
            imageView.getLayoutParams().width = imgW;
            imageView.getLayoutParams().height = imgH; // item asset default
        }
    }

    @Override
    public void onBindViewHolder(ImageViewHolder viewHolder, final int position)
    {
        // Positions beyond the array are bound without loading an image but still get a click
        // listener.
        if (mData != null && position < mData.length)
        {
            AssetManager assetManager = mContext.getAssets();
            try
            {
                InputStream stream = assetManager.open(mData[position]);
                Bitmap bmpItem = BitmapFactory.decodeStream(stream);
                // On an IOException from open or close the image view is not touched.
                stream.close();
                viewHolder.imageView.setImageBitmap(bmpItem);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mpItemListener != null)
                {
                    // position is the value bound here, so a reused holder reports the item it
                    // shows now.
                    mpItemListener.onMpAppClick(view, position);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mData.length;
    }

    public void setOnMpAppClickListener(OnClickMpAppListener listener)
    {
        mpItemListener =  listener;
    }
}
