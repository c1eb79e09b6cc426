package com.test.callpolice.base.mvp;

/**
 * The screen side of a presenter; BaseActivity and BaseFragment are ones.
 */
public interface BaseView {
}
