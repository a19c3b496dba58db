// Stands in for the picture selector's image preview (library not served): shows "previewSelectList"
// from "position"; a tap shows the next picture.
package com.picture.lib;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.picture.lib.entity.LocalMedia;
import com.picture.lib.photoview.PhotoView;

import java.util.List;

public class PictureExternalPreviewActivity extends Activity {
    private List<LocalMedia> images;
    private int position;
    private PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (PictureSelector.themeStyleId != 0) {
            setTheme(PictureSelector.themeStyleId);
        }
        super.onCreate(savedInstanceState);
        images = (List<LocalMedia>) getIntent().getSerializableExtra("previewSelectList");
        position = getIntent().getIntExtra("position", 0);
        photoView = new PhotoView(this);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap steps to the next picture and wraps around, so position 2 of 3 goes to (2
                // + 1) % 3 = 0; the library's preview pages by swiping instead.
                position = (position + 1) % images.size();
                show();
            }
        });
        setContentView(photoView);
        show();
    }

    private void show() {
        photoView.setImageBitmap(BitmapFactory.decodeFile(images.get(position).getPath()));
        setTitle((position + 1) + "/" + images.size());
    }
}
