/*
 * A RecyclerView adapter for VfxItem cells. Taps are published by position through a
 * PublishSubject, so the caller decides what a tap does. The caller also sets the selection flags
 * on its items and reports download state through setLoading, which tracks positions in a set and
 * redraws only the cells whose state changed. onBindViewHolder draws each cell from its item and
 * from that set.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import fire.wallpaper.live.keyboard.fire.lion.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A grid of effects: each cell shows the effect's icon, a lock badge when it is locked, a
 * progress mark while it downloads, and a highlight when it is selected.
 */
public class VfxAdapter extends RecyclerView.Adapter<VfxAdapter.Holder> {

    private final Context context;
    private final int selectedColor;
    private List<VfxItem> items;
    /**
     * Stores positions, not items, so entries refer to the current list, and setItems clears them
     * whenever it replaces that list.
     */
    private final Set<Integer> loading = new HashSet<>();
    private final PublishSubject<Integer> clickEvents = PublishSubject.create();

    public VfxAdapter(Context context, List<VfxItem> items) {
        this.context = context;
        this.items = items;
        selectedColor = ContextCompat.getColor(context, R.color.publish_light_green);
    }

    public void setItems(List<VfxItem> items) {
        this.items = items;
        loading.clear();
        // notifyDataSetChanged redraws everything, since the new list may differ in size and
        // order.
        notifyDataSetChanged();
    }

    public void setLoading(int position, boolean isLoading) {
        // Set.add and Set.remove return whether the set changed, so repeating a call with the same
        // state triggers no redraw.
        if (isLoading ? loading.add(position) : loading.remove(position)) {
            notifyItemChanged(position);
        }
    }

    /** The position of each tapped row. */
    public Observable<Integer> getClickEvents() {
        return clickEvents;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(context).inflate(R.layout.item_vfx, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not bind time, so it stays correct after items
            // move. It is NO_POSITION while the holder is being removed or the data is being
            // reset.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickEvents.onNext(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        VfxItem item = items.get(position);
        if (item.isNone) {
            // Clearing Glide first cancels any load still pending for a recycled view, which would
            // otherwise overwrite the fixed icon.
            Glide.with(context).clear(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_vfx_none);
        } else {
            Glide.with(context).load(item.iconUrl).into(holder.icon);
        }
        holder.lock.setVisibility(item.locked ? View.VISIBLE : View.GONE);
        holder.progress.setVisibility(loading.contains(position) ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(item.selected ? selectedColor : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final ImageView lock;
        final View progress;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.vfx_icon);
            lock = view.findViewById(R.id.vfx_lock);
            progress = view.findViewById(R.id.vfx_progress);
        }
    }
}
