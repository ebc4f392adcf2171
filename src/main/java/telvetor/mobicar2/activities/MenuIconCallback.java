/*
 * Adapts a menu item to an RxJava Action1: each value it receives becomes the item's icon. The
 * cast throws ClassCastException unless the value is a RoundedBitmapDrawable.
 */
package telvetor.mobicar2.activities;

import android.view.MenuItem;

import rx.functions.Action1;

final class MenuIconCallback implements Action1 {
    private final MenuItem menuItem;

    private MenuIconCallback(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    static Action1 create(MenuItem menuItem) {
        return new MenuIconCallback(menuItem);
    }

    @Override
    public void call(Object icon) {
        menuItem.setIcon((android.support.v4.graphics.drawable.RoundedBitmapDrawable) icon);
    }
}
