/*
 * Adds getViewState to the l_2 contract, returning the ViewState that the implementer holds.
 */
package app.view;

import androidx.lifecycle.l_2;

public interface ViewStateOwner extends l_2
{
    ViewState getViewState();
}
