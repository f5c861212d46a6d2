package com.zenmeria.pmpmap.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A header laid over the top of a RecyclerView that scrolls with the list: attachTo(list) makes
 * room for it above the first row and moves the header up as the list scrolls. The header must sit
 * in the same parent as the list, aligned to its top.
 */
public class RecyclerViewHeader extends RelativeLayout {

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Attaches this header to the list. */
    public void attachTo(final RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = getHeight();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                setTranslationY(-list.computeVerticalScrollOffset());
            }
        });
        // Row offsets depend on the header height, so the list is laid out again when it changes.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop) {
                    recyclerView.invalidateItemDecorations();
                }
            }
        });
    }
}
