// Stand-in for the wearable support library's list (not served): a vertical list whose first and
// last rows can scroll to its centre. It hands a tapped row to its click listener, tells each row
// that listens whether it is the one at the centre, and its scroll listeners the scroll state (b)
// and which row is at the centre (c). The listeners' members whose meaning the watch code does not
// show (empty there: ClickListener.c, OnScrollListener.a and d) are not called.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends RecyclerView {
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private ClickListener clickListener;
    private int central = NO_POSITION;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setClipToPadding(false);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                for (OnScrollListener listener : scrollListeners) listener.b(state);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                centre();
            }
        });
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void O1(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setPadding(0, h / 2, 0, h / 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        centre();
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        child.setOnClickListener(v -> clickListener.onClick((k) getChildViewHolder(v)));
    }

    private int distance(View child) {
        return Math.abs(child.getTop() + child.getBottom() - getHeight());
    }

    private void centre() {
        View centre = null;
        for (int i = 0; i < getChildCount(); i++)
            if (centre == null || distance(getChildAt(i)) < distance(centre)) centre = getChildAt(i);
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof OnCenterProximityListener) {
                OnCenterProximityListener row = (OnCenterProximityListener) getChildAt(i);
                if (getChildAt(i) == centre) row.a(false);
                else row.b(false);
            }
        int position = centre == null ? NO_POSITION : getChildAdapterPosition(centre);
        if (position == central) return;
        central = position;
        for (OnScrollListener listener : scrollListeners) listener.c(position);
    }

    /** The list's adapter: a() counts its rows, a(parent, type) makes a row's holder, a(holder, position) fills it. */
    public abstract static class a extends RecyclerView.Adapter<k> {
        public abstract int a();

        public abstract k a(ViewGroup parent, int viewType);

        public abstract void a(k holder, int position);

        @Override
        public int getItemCount() {
            return a();
        }

        @Override
        public k onCreateViewHolder(ViewGroup parent, int viewType) {
            return a(parent, viewType);
        }

        @Override
        public void onBindViewHolder(k holder, int position) {
            a(holder, position);
        }
    }

    /** A row's holder: j() its position. */
    public static class k extends RecyclerView.ViewHolder {
        public k(View itemView) {
            super(itemView);
        }

        public int j() {
            return getAdapterPosition();
        }
    }

    public interface ClickListener {
        void onClick(k holder);

        void c();
    }

    public interface OnScrollListener {
        void a(int i);

        void b(int scrollState);

        void c(int centralPosition);

        void d(int direction);
    }

    /** A row told a(…) when it comes to the centre and b(…) when it leaves it. */
    public interface OnCenterProximityListener {
        void a(boolean animate);

        void b(boolean animate);
    }
}
