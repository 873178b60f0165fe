package com.teldaro.geotab;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A TouchDelegate that passes each touch to several delegates, so one parent can enlarge the hit
 * area of more than one child.
 */
public class ClickArea extends TouchDelegate {

    private static final Rect mEmptyRect = new Rect();

    private final List<TouchDelegate> mDelegates = new ArrayList<>();

    public ClickArea(View view) {
        // With empty bounds the base class never claims a touch itself, and all handling happens
        // in onTouchEvent.
        super(mEmptyRect, view);
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null) {
            mDelegates.add(delegate);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        boolean res = false;
        for (TouchDelegate delegate : mDelegates) {
            // Each delegate may shift the event into its own view's coordinates, so the original
            // position is restored before every call.
            event.setLocation(x, y);
            // The delegate is called before the ||, so every delegate sees the event even after
            // one has handled it.
            res = delegate.onTouchEvent(event) || res;
        }
        return res;
    }

    /**
     * Expands the click area for the view. This new area extends its boundaries by the
     * margin passed as parameter.
     *
     * @param view   the clickable view
     * @param host   the view on which the update is posted
     * @param margin the margin in pixels by which the click box will be resized
     */
    public static void expandClickArea(final View view, final View host, final int margin) {
        // The work is posted to run later on the UI thread, so the hit rect reflects a completed
        // layout.
        host.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                // The hit rect is in the parent's coordinates, so the delegate must be installed
                // on the parent.
                view.getHitRect(bounds);

                // Extend the bounds to increase the view's clickable area
                bounds.top -= margin;
                bounds.left -= margin;
                bounds.bottom += margin;
                bounds.right += margin;

                // Nothing changes when the parent is not a View.
                if (!(View.class.isInstance(view.getParent()))) {
                    return;
                }

                TouchDelegate parentDelegate = ((View) view.getParent()).getTouchDelegate();

                TouchDelegate delegate = new TouchDelegate(bounds, view);
                if (parentDelegate != null) {
                    // There is already a delegate defined for the parent... it is then replaced
                    // by a ClickArea instance that contains both the parent TouchDelegate
                    // and ours
                    if (ClickArea.class.isInstance(parentDelegate)) {
                        ((ClickArea) parentDelegate).addDelegate(delegate);
                    } else {
                        // The view argument has no effect here, because the bounds are empty.
                        TouchDelegate newDelegate = new ClickArea(view);
                        ((ClickArea) newDelegate).addDelegate(parentDelegate);
                        ((ClickArea) newDelegate).addDelegate(delegate);
                        parentDelegate = newDelegate;
                    }
                } else {
                    parentDelegate = delegate;
                }

                ((View) view.getParent()).setTouchDelegate(parentDelegate);
            }
        });

    }

    public static void expandClickArea(final View view, final View host) {
        // The default margin is 20 pixels on every side.
        expandClickArea(view, host, 20);
    }
}
