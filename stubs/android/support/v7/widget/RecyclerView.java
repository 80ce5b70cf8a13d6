// Stand-in for android.support.v7.widget.RecyclerView (support library v7): only the members this app uses.
// It hands on to the framework's android.widget.ListView, a vertical scrolling list of the adapter's rows:
// each Adapter feeds a BaseAdapter that creates ViewHolders, reuses them for recycled rows and binds them.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    private final ListView list;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter == null ? null : adapter.rows);
    }

    /**
     * The removeAndRecycleExistingViews flag is ignored here; the support library uses it to
     * decide whether existing views are recycled.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    /**
     * Empty in this stub, whereas the support library records the flag to skip relayout when
     * content changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.list = list;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final Map<View, VH> holders = new WeakHashMap<View, VH>();

        final BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder = holders.get(convertView);
                if (holder == null) {
                    holder = onCreateViewHolder(parent, 0);
                    holders.put(holder.itemView, holder);
                }
                holder.position = position;
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            rows.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * Gives the position of the last bind, even after notifyDataSetChanged, whereas the
         * support library returns NO_POSITION until the next layout.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        ListView list;
    }
}
