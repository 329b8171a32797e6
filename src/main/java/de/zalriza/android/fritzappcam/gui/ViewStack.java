/*
 * Keeps a stack of views for one FrameLayout, and this class keeps only the top entry's view
 * attached to the container. Pushing detaches the old top and attaches the new one. Popping does
 * the reverse unless the top's removal guard refuses. Each entry pairs a view with a tag, read
 * back by topName, and an optional guard. Views are matched with equals, and after destroy, push,
 * pop and redraw do nothing because the container is null.
 */
package de.zalriza.android.fritzappcam.gui;

import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewStack {
    private FrameLayout container;
    private List<ViewEntry> views = new ArrayList<>();

    public ViewStack(FrameLayout container) {
        this.container = container;
    }

    /**
     * Lets the owner of a view veto its removal by pop. Returning false keeps it on top.
     */
    public interface ViewRemovalGuard {
        public boolean canRemove(View view);
    }

    private class ViewEntry {
        private View view;
        private String tag;
        private ViewRemovalGuard guard;

        public ViewEntry(View view, String tag, ViewRemovalGuard guard) {
            setView(view);
            setTag(tag);
            setGuard(guard);
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public ViewRemovalGuard getGuard() {
            return guard;
        }

        public void setGuard(ViewRemovalGuard guard) {
            this.guard = guard;
        }
    }

    /**
     * Only the top view needs detaching, since it is the only one in the container.
     */
    public void destroy() {
        if (views.size() > 0) {
            container.removeView(views.get(views.size() - 1).getView());
        }
        views.clear();
        views = null;
        container = null;
    }

    public void push(View view, String tag, ViewRemovalGuard guard) {
        // Null views are ignored, and so is any push after destroy.
        if (container == null || view == null) {
            return;
        }

        // remove previous view from container
        if (views.size() > 0) {
            container.removeView(views.get(views.size() - 1).getView());
        }

        container.addView(view);
        views.add(new ViewEntry(view, tag, guard));
    }

    public void pop() {
        if (container == null || views.size() == 0) {
            return;
        }

        final View v = views.get(views.size() - 1).getView();
        final ViewRemovalGuard g = views.get(views.size() - 1).getGuard();

        // A null guard always allows removal. Afterwards the new top, if any, is attached again:
        // popping [A, B] detaches B and attaches A.
        if (g == null || g.canRemove(v)) {
            container.removeView(v);
            views.remove(views.size() - 1);

            if (views.size() > 0) {
                container.addView(views.get(views.size() - 1).getView());
            }
        }
    }

    /**
     * Swaps current for other in place, keeping its position, tag and guard. The container changes
     * only when current is on top. Returns false if either view is null or current is not on the
     * stack.
     */
    public boolean replaceView(View current, View other) {
        if (current == null || other == null || !contains(current)) {
            return false;
        }

        boolean found = false;
        if (views.size() > 0) {
            if (views.get(views.size() - 1).getView().equals(current)) {
                found = true;
                container.removeView(current);
                container.addView(other);
            }
        }

        for (int i = 0; i < views.size(); i++) {
            if (views.get(i).getView().equals(current)) {
                found = true;
                views.get(i).setView(other);
                break;
            }
        }

        return found;
    }

    /**
     * Returns true when view ends up on top, including when it already was, and false if it is not
     * on the stack. With [A, B, C], moveToTop(A) detaches C and leaves [B, C, A] with A attached.
     */
    public boolean moveToTop(View view) {
        boolean result = false;

        if (contains(view)) {
            if (!isTop(view)) {
                ViewEntry entry = null;
                for (int i = 0; i < views.size(); ++i) {
                    if (views.get(i).getView().equals(view)) {
                        container.removeView(views.get(views.size() - 1).getView());
                        entry = views.get(i);
                        views.remove(i);
                        break;
                    }
                }

                if (entry != null) {
                    result = true;
                    container.addView(entry.getView());
                    views.add(entry);
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Detaches and reattaches the top view without changing the stack order.
     */
    public void redraw() {
        if (container == null || views.size() == 0) {
            return;
        }

        View view = views.get(views.size() - 1).getView();
        container.removeView(view);
        container.addView(view);
    }

    public boolean contains(View view) {
        if (view == null) return false;

        for (ViewEntry entry: views) {
            if (entry.getView().equals(view)) {
                return true;
            }
        }

        return false;
    }

    public boolean isTop(View view) {
        if (view == null || views.size() == 0) return false;

        return (views.get(views.size() - 1).getView().equals(view));
    }

    /**
     * Null means either an empty stack or a top entry pushed with a null tag.
     */
    public String topName() {
        return views.size() == 0 ? null : views.get(views.size() - 1).getTag();
    }

    public int size() {
        return views.size();
    }
}
