/*
 * RecyclerView adapter for document items, each row showing an icon, title and size text. The
 * first item of a group shows a date header, and the divider under the last item of a group starts
 * nearer the left edge than the indented dividers between items. A click on a row's root layout
 * reports this adapter and the position to the ViewHolderBinder.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.DocumentItem;
import com.belnenex.optoma.listener.ViewHolderBinder;

import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Display density is cached once, so dpToPx does not look it up on every bind.
     */
    private float density;
    private List<DocumentItem> documents;

    private ViewHolderBinder listener;

    public DocumentAdapter(Context context, List<DocumentItem> documents) {
        this.context = context;

        this.density = context.getResources().getDisplayMetrics().density;
        this.documents = documents;
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel: 27 dp at density 1.5 is 40.5, plus 0.5 gives 41; at 2.0 it
        // is 54.5, which truncates to 54.
        return (int) (dp * density + 0.5F);
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        fillHolder((DocumentViewHolder) holder, position);
    }

    public void fillHolder(DocumentViewHolder holder, int position) {
        DocumentItem item = documents.get(position);

        holder.iconView.setImageResource(item.getResId());
        if (item.isFirst()) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(item.getDate());
        } else {
            holder.dateView.setVisibility(View.GONE);
        }
        holder.nameView.setText(item.getTitle());
        holder.sizeView.setText(item.getSize(context));

        // Padding is set on every bind because recycled rows keep the last value. Last items get
        // 27 dp of left padding and the others 95 dp, which at density 2.0 are 54 and 190 px.
        if (item.isLast()) {
            holder.dividerView.setPadding(dpToPx(27), 0, 0, 0);
        } else {
            holder.dividerView.setPadding(dpToPx(95), 0, 0, 0);
        }
    }

    public void setListener(ViewHolderBinder listener) {
        this.listener = listener;
    }

    public DocumentViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_document, null);

        return new DocumentViewHolder(view);
    }

    public DocumentItem getDocument(int position) {
        // A position at or past the end gives null instead of throwing.
        if (position >= documents.size()) {
            return null;
        }
        return documents.get(position);
    }

    class DocumentViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        ImageView iconView;
        ImageView dividerView;
        TextView dateView;
        TextView nameView;
        TextView sizeView;
        TextView castView;

        public DocumentViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.rl_item_document);
            // The listener is attached only if it was set before the holder was built, and only
            // the root layout receives clicks.
            if (listener != null) {
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.bindItem(DocumentAdapter.this, getAdapterPosition());
                    }
                });
            }
            iconView = itemView.findViewById(R.id.iv_item_document_icon);
            dividerView = itemView.findViewById(R.id.iv_item_document_divider);
            dateView = itemView.findViewById(R.id.tv_item_document_date);
            nameView = itemView.findViewById(R.id.tv_item_document_name);
            sizeView = itemView.findViewById(R.id.tv_item_document_size);
            castView = itemView.findViewById(R.id.tv_item_document_cast);
        }

    }
}
