/*
 * Click handler for a row's remove button. It takes one unit off the item at the holder's current
 * adapter position and recomputes that item's total. It then refreshes that row and the shop-wide
 * totals through the adapter.
 */
package app.messages.list;

import android.view.View;

public class RemoveClickListener implements View.OnClickListener {

    public final ShopAdapter.ShopViewHolder holder;

    public RemoveClickListener(ShopAdapter.ShopViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        // The count never drops below zero, so a click at zero does nothing. Example: count 3 and
        // price 250 become count 2 and total 2 * 250 = 500.
        if (holder.adapter.items.get(holder.getAdapterPosition()).count > 0) {
            this.holder.adapter.items.get(holder.getAdapterPosition()).count = this.holder.adapter.items.get(holder.getAdapterPosition()).count - 1;
            holder.adapter.items.get(holder.getAdapterPosition()).total = holder.adapter.items.get(holder.getAdapterPosition()).count * (int)(this.holder.adapter.items.get(holder.getAdapterPosition()).price);
            this.holder.adapter.notifyItemChanged(holder.getAdapterPosition());
            this.holder.adapter.updateTotals();
        }
    }

}
