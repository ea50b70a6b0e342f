/*
 * Contract for views that take a selected color and report selections.
 */
package app.palette;

import com.quanedex.notepat.utils.functional.Consumer;

public interface ColorSelector {

    public void setOnSelectColor(Consumer<Integer> listener);

    public void setSelectedColor(int color);
}
