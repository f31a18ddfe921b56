// Stand-in for Groupie (com.xwray.groupie), not the real one: one row of a GroupAdapter, with its
// layout and the binding of its data to the row's view.
package com.xwray.groupie;

public abstract class Item<VH extends ViewHolder> implements Group {
    public abstract int getLayout();

    public abstract void bind(VH viewHolder, int position);

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        if (position != 0) throw new IndexOutOfBoundsException("position " + position);
        return this;
    }
}
