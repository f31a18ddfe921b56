// Stand-in for Groupie (com.xwray.groupie), not the real one: told of a click on an item's view.
package com.xwray.groupie;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(Item item, View view);
}
