/*
 * Binds a list of MessageBean rows to a ListView-style widget. Each row inflates item_message once
 * and shows the message title and its createdAt text. The text views are found once per inflated
 * row and kept in a ViewHolder stored as the view's tag, so recycled rows skip the lookups.
 */
package com.test.callpolice.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.test.callpolice.R;
import com.test.callpolice.net.response.MessageBean;

import java.util.List;

/**
 * News rows: title and creation time.
 */
public class MessageAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference, so changes made by the caller show up after the owning view is told the
     * data changed.
     */
    private final List<MessageBean> messages;

    public MessageAdapter(Context context, List<MessageBean> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across inserts or removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available; only freshly inflated rows get a
        // ViewHolder tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
            holder = new ViewHolder();
            holder.titleTv = convertView.findViewById(R.id.item_message_title_tv);
            holder.timeTv = convertView.findViewById(R.id.item_message_time_tv);
            convertView.setTag(holder);
        } else {
            // A recycled row was inflated by this adapter, so its tag is always the ViewHolder set
            // above.
            holder = (ViewHolder) convertView.getTag();
        }
        MessageBean message = messages.get(position);
        holder.titleTv.setText(message.getTitle());
        holder.timeTv.setText(message.getCreatedAt());
        return convertView;
    }

    static class ViewHolder {
        TextView titleTv;
        TextView timeTv;
    }
}
