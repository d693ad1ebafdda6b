/*
 * Shows a list of CameraInfo entries as cards in a RecyclerView, each with name, PIN and status
 * text and five buttons. onCreateViewHolder inflates a card, and the holder looks up its views
 * once. onBindViewHolder fills those views from the list and wires the buttons: four start the
 * settings, events, live-view or event-player screen, and the delete button asks MainActivity to
 * remove the camera by its PIN. A click on a whole card goes to the one listener set through
 * setOnItemClickListener. addItem and deleteItem change the list and tell the RecyclerView which
 * row moved.
 */
package com.dorroria.kaisar.csi_monitorapp;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class RviewCameraListAdapter extends RecyclerView.Adapter<RviewCameraListAdapter.CameraViewHolder> {
    private static String LOG_TAG = "MyRecyclerViewAdapter";

    /**
     * This is the caller's own list, not a copy, so addItem and deleteItem change the caller's
     * list too.
     */
    private ArrayList<CameraInfo> mDataset;
    /**
     * Static, so one listener is shared by every adapter and holder; it must be set before any
     * card is clicked, because onClick calls it without a null check.
     */
    private static MyClickListener myClickListener;
    /**
     * Must be a MainActivity, because the delete button casts it to one.
     */
    private Context mMainActivityContext;

    public static class CameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name_;
        TextView pin_;
        TextView  status_;

        ImageButton btn_setting_;
        ImageButton btn_notification_;
        ImageButton btn_live_view_;
        ImageButton btn_play_last_event_;
        ImageButton btn_delete_;

        public CameraViewHolder(View itemView) {
            super(itemView);
            name_ = (TextView) itemView.findViewById(R.id.txt_name);
            pin_= (TextView) itemView.findViewById(R.id.txt_pin);
            status_ = (TextView) itemView.findViewById(R.id.txt_status);
            btn_setting_ = (ImageButton) itemView.findViewById(R.id.btn_setting);
            btn_notification_ = (ImageButton) itemView.findViewById(R.id.btn_notification);
            btn_live_view_ = (ImageButton) itemView.findViewById(R.id.btn_live_view);
            btn_play_last_event_ = (ImageButton) itemView.findViewById(R.id.btn_play_last_event);
            btn_delete_ = (ImageButton) itemView.findViewById(R.id.btn_delete);

            Log.i(LOG_TAG, "Adding Listener");
            // Only the card's root view gets this listener; the five buttons get their own
            // listeners in onBindViewHolder.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current place, or RecyclerView.NO_POSITION while
            // the item is being removed.
            myClickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    public RviewCameraListAdapter(ArrayList<CameraInfo> camera_list, Context context) {
        mDataset = camera_list;
        mMainActivityContext = context;
    }

    @Override
    public RviewCameraListAdapter.CameraViewHolder onCreateViewHolder(ViewGroup parent,
                                                                                       int viewType) {
        // attachToRoot is false because the RecyclerView adds the card to its parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_camera_info, parent, false);

        return new CameraViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CameraViewHolder holder, final int position) {

        holder.name_.setText(mDataset.get(position).getName());
        holder.pin_.setText(mDataset.get(position).getPIN());
        holder.status_.setText(mDataset.get(position).getStatus());

        // Copied into final locals so the listeners below keep this row's stream and PIN; binding
        // the holder to another position replaces all five listeners.
        final String stream = mDataset.get(position).getFfserverStream();
        final String pin = mDataset.get(position).getPIN();

        holder.btn_setting_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, SettingsActivity.class);
                context.startActivity(intent);
            }
        });

        holder.btn_notification_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, EventsActivity.class);
                context.startActivity(intent);
            }
        });

        holder.btn_live_view_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, MediaPlayerActivity.class);
                intent.putExtra("feed", stream );
                context.startActivity(intent);
            }
        });

        holder.btn_play_last_event_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, EventPlayerActivity.class);
                intent.putExtra("webcamID", pin );
                context.startActivity(intent);
            }
        });

        holder.btn_delete_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mMainActivityContext).removeWebcamFromMonitor(pin);
            }
        });

    }

    /**
     * index must lie from 0 to size. notifyItemInserted redraws just that row and shifts the later
     * rows down by one, so inserting at 0 into two items makes the old row 0 become row 1.
     */
    public void addItem(CameraInfo camera_info, int index) {
        mDataset.add(index, camera_info);
        notifyItemInserted(index);
    }

    /**
     * index must lie from 0 to size minus 1; for example, removing index 1 from three items moves
     * the old item 2 to index 1.
     */
    public void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }
    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    public interface MyClickListener {
        public void onItemClick(int position, View v);
    }
}
