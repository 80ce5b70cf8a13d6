// Stand-in for android.support.v7.widget.LinearLayoutManager (support library v7): only the members this app uses,
// handing on to the ListView inside the RecyclerView stand-in that it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        list.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= list.getHeight() - list.getPaddingBottom())
                return list.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }
}
