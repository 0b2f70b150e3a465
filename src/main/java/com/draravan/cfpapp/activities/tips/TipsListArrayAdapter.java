/*
 * Renders each title string as a single-line row and stores the URL at the same index as the row
 * view's tag, which the tips list reads back on click.
 */
package com.draravan.cfpapp.activities.tips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draravan.cfpapp.R;

import java.util.ArrayList;

public class TipsListArrayAdapter extends ArrayAdapter<String>
{

    private final Context context;
    private final ArrayList<String> stringValues;
    /**
     * Must be set through setUrlList before the list draws, with at least as many entries as
     * stringValues. Otherwise getView's get(position) fails.
     */
    private ArrayList<String> urlList;

    public TipsListArrayAdapter(Context context, ArrayList<String> stringValues)
    {
        super(context, R.layout.single_line_list_item, stringValues);
        this.context = context;
        this.stringValues = stringValues;
    }

    public void setUrlList(ArrayList<String> list){
        urlList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is, and a new one is inflated only when none is offered.
        if(convertView==null)
            rowView = inflater.inflate(R.layout.single_line_list_item, parent, false);

        TextView text1 = (TextView) rowView.findViewById(R.id.listText);
        text1.setText(stringValues.get(position));

        // The tag is rewritten on every bind so that a recycled row never carries the previous
        // row's URL.
        rowView.setTag(urlList.get(position));

        return rowView;
    }
}
