/*
 * Binds cursor rows with filename, remotetime, isdir, size and starred columns to list item views.
 * Column indexes are looked up once per cursor, in the constructor and again in swapCursor, and
 * every bindView call reuses them. Each row view keeps a ViewHolder in its tag, so its child views
 * are found only on the first bind.
 */
package com.zennetix.sx.controller;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennetix.sx.R;
import com.zennetix.sx.util.FileOps;

import java.text.DateFormat;
import java.util.Date;

/*
 * Cursor adapter for file list entries; view lookups are cached in a ViewHolder.
 */
public class FileListItemAdapter extends ResourceCursorAdapter {
    private int idx_filename;
    private int idx_remotetime;
    private int idx_isdir;
    private int idx_size;
    private int idx_starred;
    /**
     * Visibility applied to every row's action icon: VISIBLE when add_dots was true, otherwise
     * INVISIBLE.
     */
    private int mActionVisibility;

    private static final DateFormat sDateFormat = DateFormat.getDateTimeInstance();

    public FileListItemAdapter(Context context, int layout, Cursor c, int flags, boolean add_dots) {
        super(context, layout, c, flags);
        mActionVisibility = add_dots ? View.VISIBLE : View.INVISIBLE;
        findColumns();
    }

    static public class ViewHolder {
        final TextView text1;
        final TextView text2;
        final ImageView image;
        final ImageView action;
        final ImageView star;

        public ViewHolder(View view) {
            text1 = (TextView) view.findViewById(android.R.id.text1);
            text2 = (TextView) view.findViewById(android.R.id.text2);
            image = (ImageView) view.findViewById(R.id.image);
            action = (ImageView) view.findViewById(R.id.action);
            star = (ImageView) view.findViewById(R.id.star);
            view.setTag(this);
        }
    }

    /**
     * With a null cursor the indexes keep their previous values, which start at 0; getColumnIndex
     * gives -1 for a missing column.
     */
    private void findColumns() {
        if (mCursor != null) {
            idx_filename = mCursor.getColumnIndex("filename");
            idx_remotetime = mCursor.getColumnIndex("remotetime");
            idx_isdir = mCursor.getColumnIndex("isdir");
            idx_size = mCursor.getColumnIndex("size");
            idx_starred = mCursor.getColumnIndex("starred");
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A view bound for the first time has no tag; the ViewHolder constructor finds its
        // children and sets itself as the tag.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null)
            holder = new ViewHolder(view);

        holder.text1.setText(cursor.getString(idx_filename));

        // remotetime is scaled from seconds to the milliseconds Date takes, e.g. 1500 becomes
        // 1500000.
        Date date = new Date(cursor.getLong(idx_remotetime) * 1000L);
        String base_text = "";

        holder.action.setVisibility(mActionVisibility);

        // Files show their size, then " - ", then the date; folders show the date alone.
        if (cursor.getInt(idx_isdir) == 0) {
            holder.image.setImageResource(R.drawable.ic_file);
            base_text = FileOps.humanReadableByteCount(cursor.getLong(idx_size), false) + " - ";
        } else {
            holder.image.setImageResource(R.drawable.ic_folder);
        }
        String text2 = base_text + sDateFormat.format(date);
        holder.text2.setText(text2);
        if (cursor.getInt(idx_starred) == 0) {
            holder.star.setVisibility(View.INVISIBLE);
        } else {
            holder.star.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor res = super.swapCursor(newCursor);
        // Indexes are looked up again because the new cursor may place the columns differently.
        findColumns();
        return res;
    }
}
