/*
 * RecyclerView adapter listing audio items, with a letter header on the first item of each letter
 * group. It also maps a letter to the row where that group starts. Row clicks go to the
 * ViewHolderBinder along with this adapter and the clicked position.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.AudioItem;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.belnenex.optoma.util.TimeFormatter;

import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter {

    private Context context;

    private List<AudioItem> items;
    /**
     * Letters that positionForLetter treats as present.
     */
    private List<String> letters;
    private ViewHolderBinder listener;

    public AudioAdapter(Context context, List<AudioItem> items, List<String> letters) {
        this.context = context;

        this.items = items;
        this.letters = letters;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Steps from the requested letter through TimeFormatter.adjacentLetter until it reaches one in
     * letters, then returns the first item carrying it. If stepping reaches null or no item
     * matches, it returns the last index, which is -1 for an empty list.
     */
    public int positionForLetter(String letter) {
        while (!letters.contains(letter) && (letter = TimeFormatter.adjacentLetter(letter)) != null) {
        }
        if (letter != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getLetter().equals(letter)) {
                    return i;
                }
            }
        }
        return items.size() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        fillHolder((AudioViewHolder) holder, position);
    }

    public void fillHolder(AudioViewHolder holder, int position) {
        AudioItem item = items.get(position);
        // Only the first item of a group shows the header; the others hide it with GONE so it
        // takes no space.
        if (item.isFirst()) {
            holder.letterView.setVisibility(View.VISIBLE);
            holder.letterView.setText(item.getLetter());
        } else {
            holder.letterView.setVisibility(View.GONE);
        }
        holder.titleView.setText(item.getTitle());
        holder.durationView.setText(item.getDuration());
    }

    public void setListener(ViewHolderBinder listener) {
        this.listener = listener;
    }

    public AudioViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_audio, null);
        return new AudioViewHolder(view);
    }

    public AudioItem getAudioItem(int position) {
        // Positions past the end give null; a negative position still throws from the list.
        if (position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public String getLetterAt(int position) {
        return items.get(position).getLetter();
    }

    class AudioViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        TextView letterView;
        TextView titleView;
        TextView durationView;
        TextView castView;

        public AudioViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.rl_item_audio);
            // The listener is read when the holder is built, so setListener must be called before
            // rows are created; holders made earlier get no click handler.
            if (listener != null) {
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can return RecyclerView.NO_POSITION if the row is
                        // leaving the list.
                        listener.bindItem(AudioAdapter.this, getAdapterPosition());
                    }
                });
            }

            letterView = itemView.findViewById(R.id.tv_item_audio_letter);
            titleView = itemView.findViewById(R.id.tv_item_audio_name);
            durationView = itemView.findViewById(R.id.tv_item_audio_duration);
            castView = itemView.findViewById(R.id.tv_item_audio_cast);
        }
    }
}
