/*
 * Feeds the artwork pager from a list of StringPair entries. Each page is a new ImageView that
 * ArtworkManager loads, with its own GestureDetector. The list is held by reference and changed in
 * place by moveItem and removeItem. Every change calls notifyDataSetChanged, and getItemPosition
 * makes the pager rebuild all pages.
 */
package us.zalmenix.tubeplayer.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.drawing.StringPair;

/**
 * One artwork page per queue entry (first: the artwork address, second: the title, which the
 * text placeholder uses). Taps and vertical flings on a page go to the listener; horizontal
 * swipes stay with the pager.
 */
public final class ArtPagerAdapter extends PagerAdapter {

    /**
     * Gesture slots: 0 single tap, 1 double tap, 2 fling from top to bottom, 3 from bottom to top.
     */
    public interface ArtPagerListener {
        /**
         * Receives slot 2 or 3 for vertical flings; the return value becomes the detector's
         * result.
         */
        boolean onArtGesture(int index);

        boolean onArtDoubleTap();

        boolean onArtSingleTap();
    }

    private final Activity activity;
    private final ArtPagerListener listener;
    /**
     * Held by reference, not copied; moveItem and removeItem change this same list in place.
     */
    private List<StringPair> items;

    public ArtPagerAdapter(Activity activity, List<StringPair> items, ArtPagerListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void setItems(List<StringPair> items) {
        // The new list replaces the old one as is; later moves and removals change the caller's
        // list.
        this.items = items;
        notifyDataSetChanged();
    }

    public void moveItem(int from, int to) {
        // A target past the end is clamped to the last index before the removal. With 5 items,
        // moveItem(1, 7) sets to = 4; removing index 1 leaves 4 items, and add(4, …) appends the
        // item at the end.
        if (to >= items.size()) {
            to = items.size() - 1;
        }
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Shifts every later entry down by one, so their pages must be rebuilt.
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(activity);
        // CENTER_CROP fills the page and crops whatever artwork does not match its shape.
        page.setScaleType(ImageView.ScaleType.CENTER_CROP);
        StringPair entry = items.get(position);
        // The title goes along for the text placeholder when there is no artwork.
        ArtworkManager.getInstance(activity).loadArtwork(page, entry.first, entry.second);
        final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event keeps the following events of the gesture
                // coming, so taps and flings can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onSingleTapConfirmed fires only after a double tap has been ruled out, so one
                // double tap never also counts as a single tap.
                return listener.onArtSingleTap();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onArtDoubleTap();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dy = e2.getY() - e1.getY();
                // The vertical distance must be larger than the horizontal one. dy = 120 with dx =
                // 40 counts as vertical; dy = 40 with dx = 120 returns false and leaves the swipe
                // to the pager.
                if (Math.abs(dy) <= Math.abs(e2.getX() - e1.getX())) {
                    return false;
                }
                // A positive dy means the finger moved downwards, which gives slot 2; moving
                // upwards gives slot 3.
                return listener.onArtGesture(dy > 0 ? 2 : 3);
            }
        });
        page.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is consumed only when the detector handled it.
                return detector.onTouchEvent(event);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are plain views, so removing one from the container is all the cleanup needed.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    /**
     * Pages are rebuilt after every change, since moves and removals shift the entries.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
