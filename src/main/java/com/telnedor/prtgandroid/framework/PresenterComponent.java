package com.telnedor.prtgandroid.framework;

/**
 * A component that owns and exposes a presenter of type P.
 */
public interface PresenterComponent<P extends Presenter> {
    /**
     * Returns the {@link Presenter} instance of the component.
     */
    P getPresenter();
}
