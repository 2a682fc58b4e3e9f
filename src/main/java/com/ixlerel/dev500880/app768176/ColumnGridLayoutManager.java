/*
 * A GridLayoutManager that, when adaptive columns are on for the theme, raises the span count so
 * that cells come close to a target width taken from the theme. The recount runs when the manager
 * is attached to a RecyclerView. If the view has no width yet, a one-shot global layout listener
 * runs it again once the view is measured. The spanCount field holds the requested base count, and
 * computed counts go straight to the superclass.
 */
package com.ixlerel.dev500880.app768176;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected int spanCount;

  /**
   * Weak, so the manager does not keep a detached RecyclerView alive; onDetachedFromWindow empties
   * it.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

  protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public LayoutListener(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout()
    {
      // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older releases have
      // just the deprecated name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        //noinspection deprecation
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else
      {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Bypasses the override so the computed count does not replace the base in spanCount.
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }

  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
  }

  /**
   * Returns the argument unchanged when unattached, not yet measured, or when adaptive columns are
   * off.
   */
  protected final int computeSpanCount(int spanCount)
  {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null)
    {
      return spanCount;
    }
    if (recyclerView.getWidth() == 0)
    {
      // not laid out yet: recompute once the width is known
      ViewTreeObserver observer = recyclerView.getViewTreeObserver();
      observer.addOnGlobalLayoutListener(new LayoutListener(recyclerView));
      return spanCount;
    }
    Context context = recyclerView.getContext();
    if (ThemeAttrs.useAdaptiveColumns(context))
    {
      final int recyclerViewWidth = recyclerView.getWidth();
      final int referenceWidth = ThemeAttrs.getReferenceWidth(context);
      // Example: reference 1200 and base 3 give a target of 400. With a width of 1800, 3, 4 and 5
      // spans give cells of 600, 450 and 360 (divergence 200, 50, 40). Six spans give 300
      // (divergence 100), which is larger than the last, so the loop stops and returns 5.
      final int targetWidth = referenceWidth / spanCount;
      int cellWidth = 0;
      int newSpans = spanCount;
      int bestDivergence = Integer.MAX_VALUE;
      int lastDivergence = Integer.MAX_VALUE;
      // pick the span count whose cell width comes closest to the target width
      for (int i = 0; i < 9; i++)
      {
        // Candidates run from the base up to base plus 8, so the result is never below the base.
        int candidateSpans = spanCount + i;
        cellWidth = recyclerViewWidth / candidateSpans;
        int divergence = Math.abs(cellWidth - targetWidth);
        if (divergence < bestDivergence)
        {
          newSpans = candidateSpans;
          bestDivergence = divergence;
        }
        else if (divergence > lastDivergence)
        {
          break;
        }
        lastDivergence = divergence;
      }
      // Only the parameter changes; the base held in the field stays as it was.
      spanCount = newSpans;
      return spanCount;
    }
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view)
  {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<>(view);
    // Recomputes from the base each time the manager is attached.
    super.setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    // Kept as the base for the next computeSpanCount; a computed count does not replace it.
    this.spanCount = spanCount;
  }
}
