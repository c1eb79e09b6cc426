package com.test.callpolice.base.mvp;

/**
 * Presenter of a screen; the screen detaches it when destroyed.
 */
public interface BasePresenter {
    void detachView();
}
