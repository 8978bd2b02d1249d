/*
 * Queries MediaStore for the file path and duration of every video, newest added first, and shows
 * them in a grid with a thumbnail and an m:ss length. Both lists are filled in the same loop, so
 * one position indexes both, and the adapter and the click listener read them by that position. A
 * tap returns the path to the calling fragment and closes the screen.
 */
package medialib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.moe.www.R;
import com.moe.www.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the device's videos (MediaStore), newest first; the one tapped goes back to the caller
 * with RESULT_OK and its file path as extra "video".
 */
public class GalleryActivity extends BaseActivity {

    /** Only videos are asked for ("MEDIA_TYPE_VIDEO"), so the type chooses nothing else. */
    public static void open(Fragment fragment, int requestCode, String type) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), GalleryActivity.class), requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gallery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.gallery_title));
        List<String> paths = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        String[] columns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
        // Try-with-resources closes the cursor. Columns 0 and 1 follow the order of columns, and a
        // null cursor leaves both lists empty, so the grid shows its empty view.
        try (Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(0));
                durations.add(cursor.getLong(1));
            }
        }

        GridView grid = findViewById(R.id.gv_gallery);
        grid.setEmptyView(findViewById(R.id.tv_gallery_empty));
        // ArrayAdapter first writes the path into tv_gallery_duration; getView then overwrites
        // that text with the length.
        grid.setAdapter(new ArrayAdapter<String>(this, R.layout.item_gallery_video, R.id.tv_gallery_duration, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Duration is in milliseconds: 125000 ms gives 125 s, shown as 2:05, with the
                // seconds padded to two digits.
                long seconds = durations.get(position) / 1000;
                ((TextView) view.findViewById(R.id.tv_gallery_duration))
                        .setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
                ImageView thumb = view.findViewById(R.id.iv_gallery_thumb);
                Glide.with(thumb).load(new File(paths.get(position))).into(thumb);
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            setResult(Activity.RESULT_OK, new Intent().putExtra("video", paths.get(position)));
            finish();
        });
    }
}
