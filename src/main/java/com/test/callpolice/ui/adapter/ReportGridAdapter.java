/*
 * Backs the report form's attachment grid with a list of LocalMedia picks. It shows image
 * thumbnails decoded at reduced size, a fixed video icon when built for video, and an add cell
 * while room remains. The list only grows through setData and empties through clearData. The count
 * and item lookups both treat the index equal to the list size as the add cell.
 */
package com.test.callpolice.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.luck.picture.lib.entity.LocalMedia;
import com.test.callpolice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Attachment grid of the report form. While fewer than maxCount items are held, one more cell
 * (at position == size) is the "add" cell.
 */
public class ReportGridAdapter extends BaseAdapter {
    private final Context context;
    private final boolean isVideo;
    /**
     * The caller can lower this with setMaxCount; 9 matches the chooser limit.
     */
    private int maxCount = 9;
    private List<LocalMedia> data = new ArrayList<>();

    public ReportGridAdapter(Context context, boolean isVideo) {
        this.context = context;
        this.isVideo = isVideo;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public List<LocalMedia> getData() {
        return data;
    }

    public void setData(List<LocalMedia> list) {
        // Appends rather than replaces, so callers call clearData first when a new selection
        // should replace the old one.
        data.addAll(list);
    }

    public void clearData() {
        data.clear();
    }

    @Override
    public int getCount() {
        // Example with maxCount 9: 3 items give 4 cells (the add cell last), while 9 or more items
        // give exactly 9 cells and no add cell.
        return data.size() < maxCount ? data.size() + 1 : maxCount;
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no item, so callers get null for it.
        return position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_report_grid, parent, false);
        }
        // The cast requires item_report_grid's root view to be an ImageView.
        ImageView iv = (ImageView) convertView;
        // Checked first because the add cell has no data entry, so reading data at this position
        // would be out of range.
        if (position == data.size()) {
            iv.setImageResource(R.drawable.media_add);
        } else if (isVideo) {
            iv.setImageResource(R.drawable.media_video);
        } else {
            // Decoding runs on the UI thread each time a cell is bound.
            Bitmap bitmap = decodeThumbnail(data.get(position).getPath(), 160);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            } else {
                iv.setImageResource(R.drawable.media_image);
            }
        }
        return convertView;
    }

    /**
     * Decodes an image file scaled down by a power of two until both sides are near size px; null
     * when the file cannot be decoded.
     */
    static Bitmap decodeThumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and loads no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: 1000x800 with size 160 doubles sample to 2 (500x400) and then 4 (250x200), and
        // stops since 125 is below 160, giving 250x200. An unreadable file leaves the bounds
        // negative, so sample stays 1 and the final decode returns null.
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
