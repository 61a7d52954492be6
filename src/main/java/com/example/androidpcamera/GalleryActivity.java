/*
 * The saved photos and videos, newest first, in a grid.
 */
package com.example.androidpcamera;

import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.example.baselib.base.BaseActivity;
import com.example.baselib.managers.LocalFileManager;

import java.io.File;

public class GalleryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        GridView grid = findViewById(R.id.grid);
        // The adapter is filled once from LocalFileManager.getMediaFiles, newest name first.
        // Resource id 0 is passed because getView builds every view itself and never inflates a
        // layout.
        grid.setAdapter(new ArrayAdapter<File>(this, 0, LocalFileManager.getInstance().getMediaFiles()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled convertView can be cast straight back, since this adapter only ever
                // returns ImageViews.
                ImageView view = convertView == null ? new ImageView(GalleryActivity.this) : (ImageView) convertView;
                File file = getItem(position);
                // Videos get a fixed icon. Any other file is decoded at full size and then scaled
                // to a 160 by 120 thumbnail inside getView.
                if (file.getName().endsWith(".mp4")) {
                    view.setImageResource(R.mipmap.img_video);
                } else {
                    view.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getPath()), 160, 120));
                }
                return view;
            }
        });
    }
}
