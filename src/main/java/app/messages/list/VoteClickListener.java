/*
 * Click handler that adds one to the count of the item at the holder's current position,
 * recomputes its total, redraws that row and refreshes the totals.
 */
package app.messages.list;

import android.view.View;

public class VoteClickListener implements View.OnClickListener {

    public final ShopAdapter.ShopViewHolder holder;

    public VoteClickListener(ShopAdapter.ShopViewHolder holder_) {
        holder = holder_;
    }

    @Override public void onClick(View v) {
        holder.adapter.items.get(holder.getAdapterPosition()).count = holder.adapter.items.get(holder.getAdapterPosition()).count + 1;
        // The price is cut to an int before multiplying, so price 2.9 with count 3 gives total 6.
        holder.adapter.items.get(holder.getAdapterPosition()).total = (int)holder.adapter.items.get(holder.getAdapterPosition()).price * holder.adapter.items.get(holder.getAdapterPosition()).count;
        holder.adapter.notifyItemChanged(holder.getAdapterPosition());
        holder.adapter.updateTotals();
    }
}
