/*
 * WebView that watches its own touches to detect a pull past the start or end of its content and
 * reports it to an OverScrollListener. onTouch records the swipe direction on move, onOverScrolled
 * marks mOverScrolledDirection and asks for a hint while the finger is down, and the release
 * either fires onOverScrolledX/Y or does nothing, then hides hints. isLayoutVertical picks the
 * axis: X when true, Y otherwise. A listener must be set before the first touch.
 */
package com.galvolor.hdc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class ExtendedWebView extends WebView implements View.OnTouchListener {
    public boolean isLayoutVertical;
    private float mLastMovePositionX;
    private float mLastMovePositionY;
    private boolean mPointerDown = false;
    private ScrollDirection mSwipeDirection = ScrollDirection.UNKNOWN;
    private ScrollDirection mInitSwipeDirection = ScrollDirection.UNKNOWN;
    private ScrollDirection mOverScrolledDirection = ScrollDirection.UNKNOWN;
    private OverScrollListener mOverScrollListener = null;

    public ExtendedWebView(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public ExtendedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    /**
     * True once the viewport's bottom reaches the content height: range 3000, height 1000 and
     * scrollY 2000 gives true.
     */
    boolean endOfWebPageY(int scrollY) {
        int totalHeight = computeVerticalScrollRange();
        if (scrollY + this.getMeasuredHeight() >= totalHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test on width.
     */
    boolean endOfWebPageX(int scrollX) {
        int totalWidth = computeHorizontalScrollRange();
        if (scrollX + this.getMeasuredWidth() >= totalWidth) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs before the WebView's own handling, and returning false lets scrolling and taps proceed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A new gesture clears the direction tracking; mOverScrolledDirection is cleared only on
        // release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPointerDown = true;
            mLastMovePositionY = event.getY();
            mLastMovePositionX = event.getX();
            mSwipeDirection = ScrollDirection.UNKNOWN;
            mInitSwipeDirection = ScrollDirection.UNKNOWN;
        }


        if (event.getAction() == MotionEvent.ACTION_UP) {

            // Fires only if an edge was marked, the view still sits at that axis's start or end,
            // and the last swipe matches the marked direction, so reversing cancels.
            if (mOverScrolledDirection != ScrollDirection.UNKNOWN) {
                if (isLayoutVertical) {
                    int scrollX = this.getScrollX();
                    if (scrollX == 0 || endOfWebPageX(scrollX)) {
                        if (mSwipeDirection == mOverScrolledDirection) {
                            mOverScrollListener.onOverScrolledX(mOverScrolledDirection);
                        }
                    }
                } else {
                    int scrollY = this.getScrollY();
                    if (scrollY == 0 || endOfWebPageY(scrollY)) {
                        if (mSwipeDirection == mOverScrolledDirection) {
                            mOverScrollListener.onOverScrolledY(mOverScrolledDirection);
                        }
                    }
                }
            }

            mPointerDown = false;
            mOverScrolledDirection = ScrollDirection.UNKNOWN;
            mSwipeDirection = ScrollDirection.UNKNOWN;
            mInitSwipeDirection = ScrollDirection.UNKNOWN;
            mOverScrollListener.hideHints();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Motion under 1 px keeps the previous direction. Vertical layout: a rightward drag
            // means NEXT. Otherwise an upward drag means NEXT: Y from 500 to 480 gives delta -20.
            if (isLayoutVertical) {
                double delta = event.getX() - mLastMovePositionX;
                if (delta >= 1.0) {
                    mSwipeDirection = ScrollDirection.NEXT;
                } else if (delta <= -1.0) {
                    mSwipeDirection = ScrollDirection.PREV;
                }
            } else {
                double delta = event.getY() - mLastMovePositionY;
                if (delta >= 1.0) {
                    mSwipeDirection = ScrollDirection.PREV;
                } else if (delta <= -1.0) {
                    mSwipeDirection = ScrollDirection.NEXT;
                }
            }

            // The gesture's first direction is kept; a reversal hides hints and blocks new ones,
            // since onOverScrolled needs both directions equal.
            if (mSwipeDirection != ScrollDirection.UNKNOWN) {
                if (mInitSwipeDirection == ScrollDirection.UNKNOWN) {
                    mInitSwipeDirection = mSwipeDirection;
                }
                if (mInitSwipeDirection != mSwipeDirection) {
                    mOverScrollListener.hideHints();
                }
            }

            mLastMovePositionY = event.getY();
            mLastMovePositionX = event.getX();
        }

        return false;
    }

    /**
     * Called when a scroll hits a limit. Horizontal layout: PREV at top, NEXT below it or at
     * bottom. Vertical layout: NEXT at scrollX 0, PREV otherwise.
     */
    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (!isLayoutVertical && clampedY) {
            if (mPointerDown && mInitSwipeDirection != ScrollDirection.UNKNOWN && mSwipeDirection != ScrollDirection.UNKNOWN) {
                if (mInitSwipeDirection == mSwipeDirection) {
                    if (mSwipeDirection == ScrollDirection.PREV) {
                        if (scrollY == 0) {
                            mOverScrolledDirection = ScrollDirection.PREV;
                            mOverScrollListener.showHint(mOverScrolledDirection);
                        }
                    } else if (mSwipeDirection == ScrollDirection.NEXT) {
                        if (scrollY > 0 || endOfWebPageY(scrollY)) {
                            mOverScrolledDirection = ScrollDirection.NEXT;
                            mOverScrollListener.showHint(mOverScrolledDirection);
                        }
                    }
                }
            }
        }

        if (isLayoutVertical && clampedX) {
            if (mPointerDown && mInitSwipeDirection != ScrollDirection.UNKNOWN && mSwipeDirection != ScrollDirection.UNKNOWN) {
                if (mInitSwipeDirection == mSwipeDirection) {
                    if (mSwipeDirection == ScrollDirection.PREV) {
                        if (scrollX > 0 || endOfWebPageX(scrollX)) {
                            mOverScrolledDirection = ScrollDirection.PREV;
                            mOverScrollListener.showHint(mOverScrolledDirection);
                        }
                    } else if (mSwipeDirection == ScrollDirection.NEXT) {
                        if (scrollX == 0) {
                            mOverScrolledDirection = ScrollDirection.NEXT;
                            mOverScrollListener.showHint(mOverScrolledDirection);
                        }
                    }
                }
            }
        }

    }

    /**
     * Package-private. Must run before any touch, because listener calls are not null-checked.
     */
    void setOverScrollListener(OverScrollListener listener) {
        mOverScrollListener = listener;
    }

    public interface OverScrollListener {
        void onOverScrolledX(ScrollDirection direction);

        void onOverScrolledY(ScrollDirection direction);

        void hideHints();

        void showHint(ScrollDirection direction);
    }

    /**
     * UNKNOWN means no direction yet, or no edge reached.
     */
    public enum ScrollDirection {
        UNKNOWN, PREV, NEXT
    }

}
