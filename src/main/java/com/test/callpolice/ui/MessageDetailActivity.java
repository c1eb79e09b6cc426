/*
 * Loads one message from the server and fills its title, time and content views. The screen title
 * is set from the intent at once. The message fields stay empty until the reply arrives on the
 * main thread, and a failed request goes to handleError.
 */
package com.test.callpolice.ui;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.widget.TextView;

import butterknife.BindView;

import com.test.callpolice.R;
import com.test.callpolice.base.BaseActivity;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PMessageDetail;
import com.test.callpolice.net.response.MessageBean;

/**
 * Shows one message (title, time, content) loaded by the id in JUMP_KEY_MESSAGE_DETIAL_ID; the
 * screen title comes from JUMP_KEY_MESSAGE_DETIAL_TITLE.
 */
public class MessageDetailActivity extends BaseActivity {
    @BindView(R.id.message_detail_title_tv)
    TextView messageTitleTv;
    @BindView(R.id.message_detail_time_tv)
    TextView timeTv;
    @BindView(R.id.message_detail_content_tv)
    TextView contentTv;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_detail;
    }

    @Override
    protected void initData() {
        titleTv.setText(getIntent().getStringExtra("JUMP_KEY_MESSAGE_DETIAL_TITLE"));
        PMessageDetail p = new PMessageDetail();
        // With no id extra the request asks for id 0.
        p.setId(getIntent().getLongExtra("JUMP_KEY_MESSAGE_DETIAL_ID", 0));
        // Hidden again in onNext once the message is shown.
        showLoading();
        ApiClient.getInstance().create(ApiService.class).getMessageDetail(new BaseParam<>(p))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<MessageBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseResponse<MessageBean> response) {
                        hideLoading();
                        MessageBean message = response.getData();
                        // Each field is shown as the server sent it; the creation time is not
                        // reformatted.
                        messageTitleTv.setText(message.getTitle());
                        timeTv.setText(message.getCreatedAt());
                        contentTv.setText(message.getContent());
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
