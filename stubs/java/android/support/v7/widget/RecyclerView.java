// Stand-in for the support library's RecyclerView: a FrameLayout holding a ListView that shows a RecyclerView.Adapter through a BaseAdapter bridge.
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
    private final ListView listView;
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listView = new ListView(context);
        // A RecyclerView draws no dividers between its rows.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        addView(listView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    ListView getListView() {
        return listView;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.bridge = null;
        }
        this.adapter = adapter;
        if (adapter == null) {
            listView.setAdapter(null);
            return;
        }
        Bridge bridge = new Bridge(adapter);
        adapter.bridge = bridge;
        listView.setAdapter(bridge);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Nothing to do: the ListView measures its rows itself.
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private BaseAdapter bridge;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = -1;
        private int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final int getLayoutPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        ListView getListView() {
            return recyclerView != null ? recyclerView.getListView() : null;
        }
    }

    // Shows a RecyclerView.Adapter in the ListView, keeping each row's holder beside its view.
    private static class Bridge extends BaseAdapter {
        private final Adapter<ViewHolder> adapter;
        // Keyed by row view rather than stored in its tag, so the app's own tags are left alone.
        private final Map<View, ViewHolder> holders = new WeakHashMap<View, ViewHolder>();

        @SuppressWarnings("unchecked")
        Bridge(Adapter adapter) {
            this.adapter = (Adapter<ViewHolder>) adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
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
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = convertView != null ? holders.get(convertView) : null;
            if (holder == null || holder.viewType != viewType) {
                holder = adapter.onCreateViewHolder(parent, viewType);
                holder.viewType = viewType;
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
