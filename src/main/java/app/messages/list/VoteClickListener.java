package app.messages.list;

import android.view.View;

public class VoteClickListener implements View.OnClickListener {

    public final ShopAdapter.ShopViewHolder holder;

    public VoteClickListener(ShopAdapter.ShopViewHolder holder_) {
        holder = holder_;
    }

    @Override public void onClick(View v) {
        holder.adapter.items.get(holder.f()).count = holder.adapter.items.get(holder.f()).count + 1;
        holder.adapter.items.get(holder.f()).total = (int)holder.adapter.items.get(holder.f()).price * holder.adapter.items.get(holder.f()).count;
        holder.adapter.c(holder.f());
        holder.adapter.updateTotals();
    }
}
