package app.messages.list;

import android.view.View;

public class RemoveClickListener implements View.OnClickListener {

    public final ShopAdapter.ShopViewHolder holder;

    public RemoveClickListener(ShopAdapter.ShopViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        // The count never drops below zero. Total is count times price truncated to int, in cents,
        // so count 2 at price 250 gives 500.
        if (holder.adapter.items.get(holder.f()).count > 0) {
            this.holder.adapter.items.get(holder.f()).count = this.holder.adapter.items.get(holder.f()).count - 1;
            holder.adapter.items.get(holder.f()).total = holder.adapter.items.get(holder.f()).count * (int)(this.holder.adapter.items.get(holder.f()).price);
            this.holder.adapter.c(holder.f());
            this.holder.adapter.updateTotals();
        }
    }

}
