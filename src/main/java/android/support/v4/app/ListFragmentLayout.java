/*
 * One static call retags three views of a custom list layout; run it on the inflated root inside
 * onCreateView, before that root is returned.
 */
package android.support.v4.app;

import android.view.View;

import com.zennetix.sx.R;

/**
 * Lets a ListFragment use a custom layout: gives its list container, progress container and empty
 * view the ids that ListFragment looks up, so setListShown and setEmptyText work.
 */
public class ListFragmentLayout {
    /**
     * Each of the three views must exist under root, or findViewById returns null and setId
     * throws.
     */
    public static void setupIds(View root) {
        root.findViewById(R.id.list_container).setId(ListFragment.INTERNAL_LIST_CONTAINER_ID);
        root.findViewById(R.id.progress_container).setId(ListFragment.INTERNAL_PROGRESS_CONTAINER_ID);
        root.findViewById(android.R.id.empty).setId(ListFragment.INTERNAL_EMPTY_ID);
    }
}
