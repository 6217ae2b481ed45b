/*
 * Lists schedule operations, and each row shows an icon and a text taken from a
 * ScheduleOperationModel. getView recycles rows through a ListItemView holder stored as the view's
 * tag, so findViewById runs only when a row is first inflated. An icon value of "1" shows the add
 * image and any other value shows the allocation image.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.dataModels.ScheduleOperationModel;

import java.util.ArrayList;

public class OperationListAdapter extends BaseAdapter {
    private Context myContext;
    private ArrayList<ScheduleOperationModel> myData;

    public OperationListAdapter(ArrayList<ScheduleOperationModel> data, Context context) {
        this.myContext = context;
        this.myData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScheduleOperationModel module = myData.get(position);

        final ListItemView item;

        if(convertView == null)
        {
            item = new ListItemView();
            // The row is inflated against parent with attachToRoot false, so it gets the parent's
            // layout params while the ListView attaches it itself.
            convertView = LayoutInflater.from(myContext).inflate(R.layout.schedu_operation_list_item,parent,false);
            item.image =  (ImageView)convertView.findViewById(R.id.item_image_view);
            item.title = (TextView)convertView.findViewById(R.id.item_text_view);

            convertView.setTag(item);
        }
        else
        {
            // A recycled row already carries the holder set as its tag when it was first built, so
            // its views are reached without another lookup.
            item = (ListItemView)convertView.getTag();
        }

		item.title.setText(module.getText());
        // The comparison calls equals on getIcon(), so the model must return a non-null icon.
        if(module.getIcon().equals("1")){
            item.image.setBackgroundResource(R.mipmap.operation_add);
        }else{
            item.image.setBackgroundResource(R.mipmap.operation_allocation);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return myData.size();
    }

    @Override
    public Object getItem(int position) {
        return myData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's two child views so they can be reused across rebinds.
     */
    public final class  ListItemView{
        public ImageView image;
        public TextView title;
    }
}
