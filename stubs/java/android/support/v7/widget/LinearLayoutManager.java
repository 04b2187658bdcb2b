// Stand-in for the support library's LinearLayoutManager: only the members this app calls, handed on to the RecyclerView stand-in's inner ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        ListView list = getListView();
        if (list != null) {
            list.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        ListView list = getListView();
        if (list == null) {
            return -1;
        }
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= list.getHeight()) {
                return first + i;
            }
        }
        return -1;
    }
}
