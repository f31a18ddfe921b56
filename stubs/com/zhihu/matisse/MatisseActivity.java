// Stand-in for Matisse (com.zhihu.matisse), not the real one: the picker screen. It lists the
// device's media of the chosen types from MediaStore, newest first, in a grid of thumbnails drawn by
// the caller's ImageEngine; a tap chooses or un-chooses an item (at most maxSelectable), Apply
// returns the chosen content Uris (RESULT_OK), Back returns nothing (RESULT_CANCELED).
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhihu.matisse.engine.ImageEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatisseActivity extends Activity {
    static final String EXTRA_MIME_TYPES = "matisse_mime_types";
    static final String EXTRA_SHOW_SINGLE_MEDIA_TYPE = "matisse_show_single_media_type";
    static final String EXTRA_COUNTABLE = "matisse_countable";
    static final String EXTRA_MAX_SELECTABLE = "matisse_max_selectable";
    static final String EXTRA_ORIENTATION = "matisse_orientation";
    static final String EXTRA_THUMBNAIL_SCALE = "matisse_thumbnail_scale";
    private static final String STATE_SELECTION = "matisse_selection";
    private static final int SPAN = 3;

    /** Set by SelectionCreator.forResult. */
    static ImageEngine imageEngine;

    private final List<Uri> media = new ArrayList<>();
    private final List<String> mediaTypes = new ArrayList<>();
    private ArrayList<Uri> selection = new ArrayList<>();
    private List<String> chosenTypes;
    private boolean countable;
    private int maxSelectable;
    private float thumbnailScale;
    private Button apply;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        chosenTypes = in.getStringArrayListExtra(EXTRA_MIME_TYPES);
        if (chosenTypes == null) chosenTypes = Collections.emptyList();
        countable = in.getBooleanExtra(EXTRA_COUNTABLE, false);
        maxSelectable = in.getIntExtra(EXTRA_MAX_SELECTABLE, 1);
        thumbnailScale = in.getFloatExtra(EXTRA_THUMBNAIL_SCALE, 0.5f);
        int orientation = in.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) setRequestedOrientation(orientation);
        if (savedInstanceState != null) {
            ArrayList<Uri> saved = savedInstanceState.getParcelableArrayList(STATE_SELECTION);
            if (saved != null) selection = saved;
        }

        loadMedia(in.getBooleanExtra(EXTRA_SHOW_SINGLE_MEDIA_TYPE, false));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        apply = new Button(this);
        apply.setOnClickListener(v -> {
            // Only the list of content Uris is put in the result, unlike Matisse, which also
            // returns the chosen files' paths for obtainPathResult.
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, selection));
            finish();
        });
        root.addView(apply, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // All media go into one grid, with no album choice, preview, camera capture or
        // original-size option, unlike Matisse's picker screen.
        GridView grid = new GridView(this);
        grid.setNumColumns(SPAN);
        adapter = new MediaAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(position));
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        updateApply();
    }

    /** Reads the media from MediaStore: the chosen types only, or every image and video. */
    private void loadMedia(boolean singleMediaType) {
        boolean images = false;
        boolean videos = false;
        for (String t : chosenTypes) {
            images |= t.startsWith("image/");
            videos |= t.startsWith("video/");
        }
        Uri table;
        String selectionSql;
        String[] args;
        if (singleMediaType && images != videos) {
            table = images ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            selectionSql = MediaStore.MediaColumns.MIME_TYPE + " IN (" + TextUtils.join(",", Collections.nCopies(chosenTypes.size(), "?")) + ")";
            args = chosenTypes.toArray(new String[0]);
        } else {
            table = MediaStore.Files.getContentUri("external");
            selectionSql = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
            args = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        }
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor c = getContentResolver().query(table, projection, selectionSql, args,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (c == null) return;
            int idColumn = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int typeColumn = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
            while (c.moveToNext()) {
                media.add(ContentUris.withAppendedId(table, c.getLong(idColumn)));
                mediaTypes.add(c.getString(typeColumn));
            }
        }
    }

    private void toggle(int position) {
        Uri uri = media.get(position);
        if (!selection.remove(uri)) {
            if (!chosenTypes.contains(mediaTypes.get(position))) {
                Toast.makeText(this, "This type of media can't be chosen here", Toast.LENGTH_SHORT).show();
                return;
            }
            if (selection.size() >= maxSelectable) {
                Toast.makeText(this, "You can only choose up to " + maxSelectable + " media files", Toast.LENGTH_SHORT).show();
                return;
            }
            selection.add(uri);
        }
        adapter.notifyDataSetChanged();
        updateApply();
    }

    private void updateApply() {
        apply.setText("Apply (" + selection.size() + "/" + maxSelectable + ")");
        apply.setEnabled(!selection.isEmpty());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_SELECTION, selection);
    }

    /** A grid cell as high as it is wide. */
    private static class SquareCell extends FrameLayout {
        final ImageView image;
        final TextView mark;

        SquareCell(Context context) {
            super(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mark = new TextView(context);
            mark.setTextColor(Color.WHITE);
            mark.setBackgroundColor(0xFF1E8AE8);
            mark.setGravity(Gravity.CENTER);
            addView(mark, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return media.size();
        }

        @Override
        public Object getItem(int position) {
            return media.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SquareCell cell = convertView instanceof SquareCell ? (SquareCell) convertView : new SquareCell(parent.getContext());
            Uri uri = media.get(position);
            int cellSize = getResources().getDisplayMetrics().widthPixels / SPAN;
            int resize = Math.max(1, (int) (cellSize * thumbnailScale));
            if (imageEngine != null) {
                imageEngine.loadThumbnail(MatisseActivity.this, resize, new ColorDrawable(Color.LTGRAY), cell.image, uri);
            } else {
                cell.image.setImageDrawable(new ColorDrawable(Color.LTGRAY));
            }
            int index = selection.indexOf(uri);
            // A cell shows only the thumbnail and the choice mark, unlike Matisse, whose grid also
            // labels videos with their duration and marks GIFs.
            cell.mark.setVisibility(index < 0 ? View.GONE : View.VISIBLE);
            cell.mark.setText(countable ? String.valueOf(index + 1) : "✓");
            cell.setAlpha(chosenTypes.contains(mediaTypes.get(position)) ? 1f : 0.4f);
            return cell;
        }
    }
}
