/*
 * Shows a paged, pull-to-refresh list of news messages for one category and opens a message's
 * detail screen on tap. lazyLoad builds the list the first time the fragment is prepared and
 * visible: initListView wires the refresh callbacks, creates the adapter over the messages list
 * and requests the first page. Each loadMessages call fetches the current page on an IO thread
 * and, back on the main thread, appends its items, keeps the response for its total count and ends
 * the refresh. Pulling down resets page to 0 and clears the list; pulling up advances page only
 * while more items remain.
 */
package com.test.callpolice.ui.fragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.test.callpolice.R;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.base.BaseLazyloadFragment;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PMessageList;
import com.test.callpolice.net.response.MessageBean;
import com.test.callpolice.net.response.MessageListBean;
import com.test.callpolice.ui.MessageDetailActivity;
import com.test.callpolice.ui.adapter.MessageAdapter;

import java.util.ArrayList;
import java.util.List;

public class InformationFragment extends BaseLazyloadFragment implements AdapterView.OnItemClickListener{

    private MessageAdapter adapter;
    @BindView(R.id.message_fragment_listview)
    PullToRefreshListView mPullRefreshListView;
    @BindView(R.id.message_fragment_no_data_tv)
    TextView noDataTv;
    private ArrayList<MessageBean> messages;
    private MessageListBean messageListBean;
    private InformationCallback callback;

    /**
     * Creates messages and adapter, so it must run before any loadMessages call. The refresh
     * callbacks are registered before those exist, but they only fire after a user gesture, by
     * which time both are set.
     */
    private void initListView() {

        // noDataTv shows whenever the adapter has no rows, for example before the first page
        // arrives or after an empty response.
        mPullRefreshListView.setEmptyView(noDataTv);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 0;
                // Clearing before the request means the reloaded page 0 is appended into an empty
                // list rather than after the old rows.
                messages.clear();
                adapter.notifyDataSetChanged();
                loadMessages();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // messageListBean is the last successful response; until one arrives no further
                // page is requested. Example with pageSize 10 and a total of 25: on page 1, 20 <
                // 25, so page 2 loads; on page 2, 30 < 25 fails and the no-more-data toast shows.
                if (messageListBean!= null &&
                        ((page + 1) * pageSize < messageListBean.getTotalCount())) {
                    page++;
                    loadMessages();
                }else {
                    // No request is made on this branch, so nothing else would call
                    // onRefreshComplete; it is posted here after 500 ms to close the refresh
                    // header.
                    mPullRefreshListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                            ToastUtil.showInfo(getContext(), R.string.toast_no_more_data);
                        }
                    }, 500);
                }
            }
        });
        ListView listView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(listView);
        mPullRefreshListView.setOnItemClickListener(this);
        // 添加适配器
        messages = new ArrayList<>();
        adapter = new MessageAdapter(getContext(), messages);
        listView.setAdapter(adapter);

        loadMessages();
    }

    /**
     * A list of the given news category; without arguments the list shows category 2.
     */
    public static InformationFragment newInstance(int newsCategoryId) {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        args.putInt("JUMP_KEY_NEWS_CATEGORY_ID", newsCategoryId);
        fragment.setArguments(args);
        return fragment;
    }

    public interface InformationCallback{

    }



    @Override
    protected void lazyLoad() {
        // isLoaded is set before the list is built, so later calls skip the rebuild while it stays
        // true and never reload page 0 on their own.
        if (isPrepared && isVisibleToUser && !isLoaded){
            isLoaded = true;
            initListView();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message_listview;
    }

    /**
     * Page number and size come from fields inherited from BaseLazyloadFragment. Results are
     * always appended to messages and never replace them, so a caller wanting a fresh list must
     * clear it first.
     */
    public void loadMessages(){
        showLoading();
        PMessageList pMessage = new PMessageList();
        pMessage.setPage(this.page);
        pMessage.setSize(this.pageSize);
        // Requests pages for the category given as argument, news category 2 by default.
        pMessage.setNewsCategoryId(getArguments() == null ? 2 : getArguments().getInt("JUMP_KEY_NEWS_CATEGORY_ID", 2));
        BaseParam<PMessageList> param = new BaseParam(pMessage);
        ApiClient.getInstance().create(ApiService.class).getMessageList(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<MessageListBean>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(BaseResponse<MessageListBean> response) {
                        hideLoading();
                        // Kept for onPullUpToRefresh, which compares the next page's start against
                        // this response's total count.
                        messageListBean = response.getData();
                        List<MessageBean> myMessages = response.getData().getNewsList();
                        messages.addAll(myMessages);
                        adapter.notifyDataSetChanged();
                        mPullRefreshListView.onRefreshComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log("onError");
                        // A failed page is not counted, so the next pull asks for it again.
                        if (page > 0) {
                            page--;
                        }
                        mPullRefreshListView.onRefreshComplete();
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is one ahead of the messages index, so position 1 maps to
        // messages[0]; this relies on the pull-to-refresh list placing one row before the data.
        MessageBean message = this.messages.get(position - 1);
        Intent intent = new Intent(getContext(), MessageDetailActivity.class);
        // The detail screen gets only the message id and a fixed title string, not the message
        // content.
        intent.putExtra("JUMP_KEY_MESSAGE_DETIAL_ID", message.getId());
        intent.putExtra("JUMP_KEY_MESSAGE_DETIAL_TITLE",
                getString(R.string.title_information_detail));
        startActivity(intent);
    }

}
