/*
 * Lists connected client devices as rows whose icons depend on each ClientInfo's state fields. A
 * row is in one of two modes. When a client has a pending request (requestCasting 1), the row
 * shows allow and deny buttons with a label for the request type. Otherwise it shows host, cast
 * and fullscreen buttons whose drawables come from the client's flags. One click listener, passed
 * to the constructor, serves every button, and each button carries its view holder as tag so that
 * listener can tell which row was clicked.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.ClientInfo;

import java.util.List;

public class PeerDeviceAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Public and not copied. Whoever changes it must notify the adapter for rows to refresh,
     * because getItemCount and bindViewHolder read it directly each time.
     */
    public List<ClientInfo> clientList;
    private View.OnClickListener clickListener;

    public PeerDeviceAdapter(Context context, List<ClientInfo> clientList, View.OnClickListener onClickListener) {
        this.clientList = clientList;
        this.clickListener = onClickListener;
        this.context = context;
    }

    /**
     * Maps a request type code to its string resource. Codes 0 to 11 each have a label; any other
     * code, such as 12 or -1, yields an empty string, so the request label shows blank.
     */
    private String castTypeLabel(int type) {
        String label = "";
        switch (type) {
            case 0:
                label = context.getResources().getString(R.string.host_peer_cast_doc);
                break;
            case 1:
                label = context.getResources().getString(R.string.host_peer_cast_pic);
                break;
            case 2:
                label = context.getResources().getString(R.string.host_peer_cast_audio);
                break;
            case 3:
                label = context.getResources().getString(R.string.host_peer_cast_video);
                break;
            case 4:
                label = context.getResources().getString(R.string.host_peer_cast_remote);
                break;
            case 5:
                label = context.getResources().getString(R.string.host_peer_cast_apk);
                break;
            case 6:
                label = context.getResources().getString(R.string.host_peer_cast_camera);
                break;
            case 7:
                label = context.getResources().getString(R.string.host_peer_cast_screen);
                break;
            case 8:
                label = context.getResources().getString(R.string.host_peer_cast_fullscreen);
                break;
            case 9:
                label = context.getResources().getString(R.string.host_peer_cast_cancel_full);
                break;
            case 10:
                label = context.getResources().getString(R.string.host_peer_cast_mirror_touch);
                break;
            case 11:
                label = context.getResources().getString(R.string.host_peer_cast_mirror_anno);
                break;
        }
        return label;
    }

    @Override
    public int getItemCount() {
        return clientList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return this.inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindViewHolder((PeerDeviceViewHolder) viewHolder, position);
    }

    public void bindViewHolder(PeerDeviceViewHolder holder, int position) {
        ClientInfo clientInfo = clientList.get(position);
        // device_os 0 or 5 gets the laptop icon; every other value, e.g. 2, gets the mobile icon.
        if (clientInfo.device_os == 5 || clientInfo.device_os == 0) {
            holder.typeIcon.setBackgroundResource(R.drawable.ic_laptop);
        } else {
            holder.typeIcon.setBackgroundResource(R.drawable.ic_mobile);
        }

        holder.deviceName.setText(clientInfo.ClientModel);

        // A pending request replaces the control buttons with allow and deny. Both branches set
        // the visibility of both groups every time, because a recycled holder may come from a row
        // that was in the other mode.
        if (clientInfo.getRequestCasting() == 1) {
            holder.hostIcon.setVisibility(View.GONE);
            holder.fullscreenIcon.setVisibility(View.GONE);
            holder.castIcon.setVisibility(View.GONE);
            holder.allowIcon.setVisibility(View.VISIBLE);
            holder.denyIcon.setVisibility(View.VISIBLE);

            String label = this.castTypeLabel(clientInfo.getRequestType());
            holder.requestLabel.setText(label);
            holder.requestLabel.setVisibility(View.VISIBLE);
        } else {
            holder.requestLabel.setVisibility(View.GONE);
            holder.allowIcon.setVisibility(View.GONE);
            holder.denyIcon.setVisibility(View.GONE);
            holder.castIcon.setVisibility(View.VISIBLE);
            holder.fullscreenIcon.setVisibility(View.VISIBLE);
            holder.hostIcon.setVisibility(View.VISIBLE);

            //Host icon
            if (clientInfo.getMastercontrol() == 1) {
                // enabled
                holder.hostIcon.setBackgroundResource(R.drawable.ic_host_enabled_selected);
            } else {
                // mastercontrol 1 selects the enabled-selected drawable; any other value uses the
                // normal one.
                holder.hostIcon.setBackgroundResource(R.drawable.ic_host_enabled_normal);
            }

            //Cast icon
            if (clientInfo.getScreening() == 1) {
                // While the client is screening, the cast icon also goes into selected state.
                // Otherwise castMode 2 picks a separate drawable, and any other mode reuses the
                // screening drawable but unselected.
                holder.castIcon.setBackgroundResource(R.drawable.ic_host_sharescreen);
                holder.castIcon.setSelected(true);
            } else {
                if (clientInfo.getCastMode() == 2) {
                    holder.castIcon.setBackgroundResource(R.drawable.ic_share_02_normal);
                } else {
                    holder.castIcon.setBackgroundResource(R.drawable.ic_host_sharescreen);
                }
                holder.castIcon.setSelected(false);
            }

            //Fullscreen
            if (clientInfo.getFullScreen() == 1) {
                // fullScreen has three handled values: 1 selected, 0 normal, -1 disabled. Any
                // other value leaves whatever background the recycled icon already had.
                holder.fullscreenIcon.setBackgroundResource(R.drawable.ic_full_02_selected);

            } else if (clientInfo.getFullScreen() == 0) {
                holder.fullscreenIcon.setBackgroundResource(R.drawable.ic_full_normal);
            } else if (clientInfo.getFullScreen() == -1) {
                holder.fullscreenIcon.setBackgroundResource(R.drawable.ic_full_disabled);

            }


            //Annotation icon

            if (clientInfo.getAnnotationMode() == 1) {
                // annotationMode 1 and 2 each pick their own drawable, and every other value falls
                // back to the first one. Visibility of the annotate and touch icons is not changed
                // in either mode, so they keep what the layout gives them.
                holder.annotateIcon.setBackgroundResource(R.drawable.ic_annotate_02);

            } else if (clientInfo.getAnnotationMode() == 2) {
                holder.annotateIcon.setBackgroundResource(R.drawable.ic_annotate_03);

            } else {
                holder.annotateIcon.setBackgroundResource(R.drawable.ic_annotate_01);

            }

            //Touch icon

            if (clientInfo.getControlMode() == 1) {


                // controlMode follows the same pattern: 1 and 2 have their own drawables, and
                // anything else uses the default one.
                holder.touchIcon.setBackgroundResource(R.drawable.ic_control_02);

            } else if (clientInfo.getControlMode() == 2) {
                holder.touchIcon.setBackgroundResource(R.drawable.ic_control_03);

            } else {
                holder.touchIcon.setBackgroundResource(R.drawable.ic_control_01);

            }

        }
    }

    public PeerDeviceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false lets the row's root layout
        // attributes take effect, while leaving attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_peer_device, parent, false);
        return new PeerDeviceViewHolder(view);
    }

    class PeerDeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView typeIcon;
        TextView deviceName;
        ImageView hostIcon;
        ImageView fullscreenIcon;
        ImageView castIcon;
        ImageView allowIcon;
        ImageView denyIcon;
        TextView requestLabel;
        ImageView annotateIcon;
        ImageView touchIcon;

        public PeerDeviceViewHolder(View view) {
            super(view);

            typeIcon = view.findViewById(R.id.iv_item_peer_device_type);
            deviceName = view.findViewById(R.id.tv_item_peer_device_name);
            hostIcon = view.findViewById(R.id.iv_item_peer_device_host);
            fullscreenIcon = view.findViewById(R.id.iv_item_peer_device_fullscreen);
            castIcon = view.findViewById(R.id.iv_item_peer_device_cast);
            allowIcon = view.findViewById(R.id.iv_item_peer_device_allow);
            denyIcon = view.findViewById(R.id.iv_item_peer_device_deny);
            requestLabel = view.findViewById(R.id.tv_item_peer_device_request);
            annotateIcon = view.findViewById(R.id.iv_item_peer_device_annotate);
            touchIcon = view.findViewById(R.id.iv_item_peer_device_touch);

            // Tagging each control with this holder lets the shared click listener get from the
            // clicked view back to the holder and its adapter position. requestLabel is tagged but
            // gets no listener.
            castIcon.setTag(this);
            fullscreenIcon.setTag(this);
            hostIcon.setTag(this);
            allowIcon.setTag(this);
            denyIcon.setTag(this);
            touchIcon.setTag(this);
            annotateIcon.setTag(this);
            requestLabel.setTag(this);


            // The same listener handles every button, so it receives only the clicked View and has
            // to tell the buttons apart from that view.
            allowIcon.setOnClickListener(clickListener);
            denyIcon.setOnClickListener(clickListener);
            hostIcon.setOnClickListener(clickListener);
            fullscreenIcon.setOnClickListener(clickListener);
            castIcon.setOnClickListener(clickListener);
            touchIcon.setOnClickListener(clickListener);
            annotateIcon.setOnClickListener(clickListener);


        }
    }
}
