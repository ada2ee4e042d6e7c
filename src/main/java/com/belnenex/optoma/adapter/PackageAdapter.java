/*
 * RecyclerView adapter listing package items, each with an icon, title and size text. The first
 * item of a group shows a date header, and the last one gets a less indented divider. Clicks on a
 * row's root layout report this adapter and the row position to the ViewHolderBinder, if it was
 * set before the rows were created.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.PackageItem;
import com.belnenex.optoma.listener.ViewHolderBinder;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Cached once in the constructor for dpToPx.
     */
    private float density;
    private PackageManager manager;
    private List<PackageItem> packages;

    private ViewHolderBinder listener;

    public PackageAdapter(Context context, List<PackageItem> packages) {
        this.context = context;

        this.manager = context.getPackageManager();
        this.density = context.getResources().getDisplayMetrics().density;
        this.packages = packages;
    }

    private int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 95 dp at density 3.0 is 285,
        // plus 0.5 gives 285; 27 dp at 2.5 is 67.5, plus 0.5 gives 68.
        return (int) (dp * density + 0.5F);
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        fillHolder((PackageViewHolder) holder, position);
    }

    public void fillHolder(PackageViewHolder holder, int position) {
        PackageItem item = packages.get(position);

        holder.iconView.setImageResource(item.getResId());
        // Header visibility is reset on each bind, since a recycled holder may still show a header
        // from another row.
        if (item.isFirst()) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(item.getDate());
        } else {
            holder.dateView.setVisibility(View.GONE);
        }
        holder.nameView.setText(item.getTitle());
        holder.sizeView.setText(item.getSize(context));

        // The divider under the final item of a group starts 27 dp from the left and the others 95
        // dp; both branches set padding, so a recycled row never keeps the wrong one.
        if (item.isLast()) {
            holder.dividerView.setPadding(dpToPx(27), 0, 0, 0);
        } else {
            holder.dividerView.setPadding(dpToPx(95), 0, 0, 0);
        }
    }

    public void setListener(ViewHolderBinder listener) {
        this.listener = listener;
    }

    public PackageViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_package, null);

        return new PackageViewHolder(view);
    }

    public PackageItem getPackage(int position) {
        // Positions at or past the end return null; a negative position throws from the list.
        if (position >= packages.size()) {
            return null;
        }
        return packages.get(position);
    }

    class PackageViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        ImageView iconView;
        ImageView dividerView;
        TextView dateView;
        TextView nameView;
        TextView sizeView;
        TextView castView;

        public PackageViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.rl_item_package);
            // A listener set after this holder is built is never attached to it.
            if (listener != null) {
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.bindItem(PackageAdapter.this, getAdapterPosition());
                    }
                });
            }
            iconView = itemView.findViewById(R.id.iv_item_package_icon);
            dividerView = itemView.findViewById(R.id.iv_item_package_divider);
            dateView = itemView.findViewById(R.id.tv_item_package_date);
            nameView = itemView.findViewById(R.id.tv_item_package_name);
            sizeView = itemView.findViewById(R.id.tv_item_package_size);
            castView = itemView.findViewById(R.id.tv_item_package_cast);
        }
    }
}
