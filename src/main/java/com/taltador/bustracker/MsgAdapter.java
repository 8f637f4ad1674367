/*
 * Binds ChatMessage items to rows inflated from msg_layout, showing each message's firstName
 * beside its text, and reuses a recycled row view when the list passes one in.
 */
package com.taltador.bustracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MsgAdapter extends ArrayAdapter<ChatMessage> {
    /**
     * The same list is given to the superclass; getView reads items from it by position.
     */
    private List<ChatMessage> msgList;
    private Context context;
 
    public MsgAdapter(List<ChatMessage> msgList, Context ctx) {
        super(ctx, R.layout.msg_layout, msgList);
        this.msgList = msgList;
        this.context = ctx;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
 
        // Inflates a new row only when no recycled view is given.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.msg_layout, parent, false);
        }
 
        TextView txtUsername = (TextView) view.findViewById(R.id.txtUsername);
        TextView txtMsg = (TextView) view.findViewById(R.id.txtMsg);
     
        ChatMessage msg = msgList.get(position);
 
        txtUsername.setText(msg.firstName);
        txtMsg.setText(msg.msg);
 
        return view;
    }
 
}
