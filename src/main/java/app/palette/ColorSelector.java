package app.palette;

import app.callback.ResultCallback;

/**
 * A view that lets one color be picked, preselected and reported to a listener.
 */
public interface ColorSelector {

    public void setOnSelectColor(ResultCallback listener);

    public void setSelectedColor(int color);
}
