package app.view;

/**
 * Resource id used as a view tag key.
 */
public abstract class ViewIds
{
    public static final int viewId = 2131296959;
}
