/*
 * Keeps an ordered list of child widgets and ties them to this container. add appends the widget,
 * calls removeWidget on the container returned by the widget's I() when that is not null, and then
 * passes this container to the widget's Y0. The r0 override empties the list before the
 * superclass's r0 runs, and t0 hands the same cache to every child after the container's own call.
 * Subclasses supply updateLayout.
 */
package layout;

import androidx.constraintlayout.core.c_2;
import androidx.constraintlayout.core.widgets.ConstraintWidget;

import java.util.ArrayList;

public abstract class WidgetContainer extends ConstraintWidget {
    public ArrayList widgets = new ArrayList();

    public void add(ConstraintWidget widget) {
        this.widgets.add(widget);
        // The widget is already in this list when this check runs, and removeWidget also calls r0
        // on the widget.
        if (widget.I() != null) {
            ((WidgetContainer)widget.I()).removeWidget(widget);
        }

        widget.Y0(this);
    }

    public ArrayList getWidgets() {
        return this.widgets;
    }

    public void removeWidget(ConstraintWidget widget) {
        this.widgets.remove(widget);
        widget.r0();
    }

    public void clearWidgets() {
        this.widgets.clear();
    }

    @Override
    public void r0() {
        // Children are dropped from the list only; unlike removeWidget, r0 is not called on each
        // of them.
        this.widgets.clear();
        super.r0();
    }

    @Override
    public void t0(c_2 cache) {
        super.t0(cache);
        // The size is read once, and each child receives the same cache only after the
        // superclass's t0 has run.
        int size = this.widgets.size();

        for(int i = 0; i < size; ++i) {
            ((ConstraintWidget)this.widgets.get(i)).t0(cache);
        }

    }

    public abstract void updateLayout();
}
