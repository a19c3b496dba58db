// Stands in for the picture selector's album screen (library not served): lists the device's images and/or
// videos from MediaStore (images first, each newest first), lets the user tick up to the maximum and
// returns them in the order ticked as "extra_result_media" (an ArrayList of LocalMedia). Back returns no data.
package com.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.picture.lib.config.PictureMimeType;
import com.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureSelectorActivity extends Activity {
    private final List<LocalMedia> media = new ArrayList<>();
    private final ArrayList<LocalMedia> chosen = new ArrayList<>();
    private ListView list;
    private Button done;
    private int max;
    private int min;
    private boolean single;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent in = getIntent();
        if (in.getIntExtra("theme", 0) != 0) {
            setTheme(in.getIntExtra("theme", 0));
        }
        super.onCreate(savedInstanceState);
        max = in.getIntExtra("maxSelectNum", 9);
        min = in.getIntExtra("minSelectNum", 0);
        single = in.getIntExtra("selectionMode", 2) == 1;
        int kind = in.getIntExtra("mimeType", PictureMimeType.ofAll());
        if (kind != PictureMimeType.ofVideo()) {
            load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, in.getBooleanExtra("isGif", false));
        }
        if (kind != PictureMimeType.ofImage()) {
            load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        }
        List<String> names = new ArrayList<>();
        for (LocalMedia m : media) {
            names.add(new File(m.getPath()).getName());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        done = new Button(this);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Rows show only file names with a tick box, instead of the library's grid of thumbnails.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalMedia item = media.get(position);
                if (!list.isItemChecked(position)) {
                    chosen.remove(item);
                } else if (single) {
                    list.clearChoices();
                    list.setItemChecked(position, true);
                    chosen.clear();
                    chosen.add(item);
                } else if (chosen.size() < max) {
                    chosen.add(item);
                } else {
                    // Once max items are ticked, a further tick is undone at once with no message;
                    // the library shows a toast instead.
                    list.setItemChecked(position, false);
                }
                showCount();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("extra_result_media", chosen));
                finish();
            }
        });
        showCount();
        root.addView(done);
        root.addView(list, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    private void showCount() {
        done.setText("完成(" + chosen.size() + "/" + max + ")");
        done.setEnabled(chosen.size() >= Math.max(min, 1));
    }

    private void load(Uri uri, boolean gif) {
        Cursor c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE}, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            if (!gif && "image/gif".equals(c.getString(1))) {
                continue;
            }
            LocalMedia m = new LocalMedia();
            m.setPath(c.getString(0));
            m.setPictureType(c.getString(1));
            media.add(m);
        }
        c.close();
    }
}
