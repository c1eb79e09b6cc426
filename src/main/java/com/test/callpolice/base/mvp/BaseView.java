package com.test.callpolice.base.mvp;

/**
 * What a presenter may ask of its screen.
 */
public interface BaseView {
    void showLoading();

    void hideLoading();

    void handleError(Throwable e);
}
