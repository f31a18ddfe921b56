// Stand-in for Groupie (com.xwray.groupie), not the real one: a run of items shown by a GroupAdapter.
package com.xwray.groupie;

public interface Group {
    int getItemCount();

    Item getItem(int position);
}
