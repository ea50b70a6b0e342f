/*
 * Holds child widgets in an array that starts with 4 slots and doubles when full, with count
 * marking how many slots are in use. reset sets count to zero and nulls every slot but keeps the
 * current capacity. resolveChildren passes every child to group.a before any child goes to g_2.a.
 * findAnchorOffset scans the children in the order they were added.
 */
package layout;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.analyzer.g_2;
import androidx.constraintlayout.core.widgets.analyzer.m_2;
import androidx.constraintlayout.core.widgets.d_2;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class WidgetGroup extends ConstraintWidget implements WidgetHolder {
    public ConstraintWidget[] widgets;
    public int count;

    public WidgetGroup() {
        this.widgets = new ConstraintWidget[4];
        this.count = 0;
    }

    @Override
    public void reset() {
        this.count = 0;
        Arrays.fill(this.widgets, null);
    }

    @Override
    public void add(ConstraintWidget widget) {
        // Null and the group itself are ignored, but duplicates are not checked, so adding the
        // same widget twice stores it twice.
        if (widget != this && widget != null) {
            int index = this.count + 1;
            ConstraintWidget[] current = this.widgets;
            // With all 4 starting slots filled, a fifth add gives 5 > 4, so the array is copied
            // into one of length 8.
            if (index > current.length) {
                this.widgets = Arrays.copyOf(current, current.length * 2);
            }

            // The field is read again because copyOf may have replaced the array.
            current = this.widgets;
            index = this.count;
            current[index] = widget;
            this.count = index + 1;
        }

    }

    @Override
    public void update(d_2 target) {
    }

    public void resolveChildren(ArrayList groups, int orientation, m_2 group) {
        int i;
        for(i = 0; i < this.count; ++i) {
            group.a(this.widgets[i]);
        }

        // This second pass only starts after every child has gone through group.a.
        for(i = 0; i < this.count; ++i) {
            g_2.a(this.widgets[i], orientation, groups, group);
        }

    }

    // Returns the first value other than -1 for the given orientation, or -1
    public int findAnchorOffset(int orientation) {
        for(int i = 0; i < this.count; ++i) {
            ConstraintWidget widget = this.widgets[i];
            // Orientation 0 reads I0 and orientation 1 reads J0; any other orientation matches
            // neither and yields -1.
            if (orientation == 0) {
                int value = widget.I0;
                if (value != -1) {
                    return value;
                }
            }

            if (orientation == 1) {
                int value = widget.J0;
                if (value != -1) {
                    return value;
                }
            }
        }

        return -1;
    }
}
