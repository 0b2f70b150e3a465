/*
 * Maps a list position to its piece by walking the pieces in order and subtracting each count, so
 * an inactive piece takes no rows and an added view counts as one row; each adapter's view types
 * are shifted past those of the adapters added before it.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for CWAC MergeAdapter: one list over several adapters and views, in
 * the order they were added, showing only the active ones. Changes of the child adapters are
 * passed on to the list.
 */
public class MergeAdapter extends BaseAdapter {

    private static class Piece {
        ListAdapter adapter;
        View view;
        boolean enabled;
        boolean active = true;
        int typeOffset;

        int getCount() {
            return !active ? 0 : adapter != null ? adapter.getCount() : 1;
        }
    }

    private final List<Piece> mPieces = new ArrayList<>();
    private int mViewTypeCount;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // Other pieces stay valid, so the whole list is only refreshed.
            notifyDataSetChanged();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        Piece piece = new Piece();
        piece.adapter = adapter;
        piece.typeOffset = mViewTypeCount;
        mViewTypeCount += adapter.getViewTypeCount();
        adapter.registerDataSetObserver(mObserver);
        mPieces.add(piece);
        notifyDataSetChanged();
    }

    public void addView(View view, boolean enabled) {
        Piece piece = new Piece();
        piece.view = view;
        piece.enabled = enabled;
        mPieces.add(piece);
        notifyDataSetChanged();
    }

    public void setActive(ListAdapter adapter, boolean isActive) {
        setPieceActive(adapter, isActive);
    }

    public void setActive(View view, boolean isActive) {
        setPieceActive(view, isActive);
    }

    private void setPieceActive(Object adapterOrView, boolean isActive) {
        for (Piece piece : mPieces) {
            if ((piece.adapter == adapterOrView || piece.view == adapterOrView) && piece.active != isActive) {
                piece.active = isActive;
                notifyDataSetChanged();
            }
        }
    }

    /** A row of the list: the piece that shows it and its position inside that piece. */
    private static class Row {
        final Piece piece;
        final int position;

        Row(Piece piece, int position) {
            this.piece = piece;
            this.position = position;
        }
    }

    private Row rowAt(int position) {
        for (Piece piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                return new Row(piece, position);
            }
            position -= count;
        }
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Row row = rowAt(position);
        return row.piece.adapter != null ? row.piece.adapter.getItem(row.position) : row.piece.view;
    }

    @Override
    public long getItemId(int position) {
        Row row = rowAt(position);
        return row.piece.adapter != null ? row.piece.adapter.getItemId(row.position) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rowAt(position);
        return row.piece.adapter != null
                ? row.piece.adapter.getView(row.position, convertView, parent) : row.piece.view;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, mViewTypeCount);
    }

    @Override
    public int getItemViewType(int position) {
        // Added views are never recycled.
        Row row = rowAt(position);
        if (row.piece.adapter == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int type = row.piece.adapter.getItemViewType(row.position);
        return type < 0 ? type : row.piece.typeOffset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Row row = rowAt(position);
        return row.piece.adapter != null ? row.piece.adapter.isEnabled(row.position) : row.piece.enabled;
    }
}
