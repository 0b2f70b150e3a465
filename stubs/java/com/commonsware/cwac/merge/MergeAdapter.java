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

    private Piece pieceAt(int position) {
        for (Piece piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                return piece;
            }
            position -= count;
        }
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    private int localPosition(int position) {
        for (Piece piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                return position;
            }
            position -= count;
        }
        return position;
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
        Piece piece = pieceAt(position);
        return piece.adapter != null ? piece.adapter.getItem(localPosition(position)) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        Piece piece = pieceAt(position);
        return piece.adapter != null ? piece.adapter.getItemId(localPosition(position)) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Piece piece = pieceAt(position);
        return piece.adapter != null
                ? piece.adapter.getView(localPosition(position), convertView, parent) : piece.view;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, mViewTypeCount);
    }

    @Override
    public int getItemViewType(int position) {
        // Added views are never recycled.
        Piece piece = pieceAt(position);
        if (piece.adapter == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int type = piece.adapter.getItemViewType(localPosition(position));
        return type < 0 ? type : piece.typeOffset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Piece piece = pieceAt(position);
        return piece.adapter != null ? piece.adapter.isEnabled(localPosition(position)) : piece.enabled;
    }
}
