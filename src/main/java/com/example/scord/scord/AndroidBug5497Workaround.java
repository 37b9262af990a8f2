package com.example.scord.scord;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Android issue 5497: adjustResize is ignored in full-screen windows. This follows the content's
 * layout and sets its height to the visible frame while the soft keyboard covers part of the
 * screen, and back to full height when it goes.
 */
class AndroidBug5497Workaround {
    static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }
    private final View ChildOfContent;
    private int UsableHeightPrevious;
    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout Content = activity.findViewById(android.R.id.content);
        ChildOfContent = Content.getChildAt(0);
        ChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                PossiblyResizeChildOfContent();
            }
        });
    }
    private void PossiblyResizeChildOfContent() {
        Rect Frame = new Rect();
        ChildOfContent.getWindowVisibleDisplayFrame(Frame);
        int UsableHeightNow = Frame.bottom - Frame.top;
        if (UsableHeightNow != UsableHeightPrevious) {
            int UsableHeightSansKeyboard = ChildOfContent.getRootView().getHeight();
            // More than a quarter of the screen hidden means the keyboard is up.
            if (UsableHeightSansKeyboard - UsableHeightNow > UsableHeightSansKeyboard / 4) {
                ChildOfContent.getLayoutParams().height = UsableHeightNow;
            } else {
                ChildOfContent.getLayoutParams().height = UsableHeightSansKeyboard;
            }
            ChildOfContent.requestLayout();
            UsableHeightPrevious = UsableHeightNow;
        }
    }
}
