/*
 * A RecyclerView that drops its adapter once it leaves the window; the three constructors only
 * pass their arguments on to RecyclerView.
 */
package com.ixlerel.dev500880.app768176;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // With true, the views already shown are removed and recycled as the adapter is set to null.
    swapAdapter(null, true);
  }
}
