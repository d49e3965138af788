package ai.zalvara.tunnel;

import android.content.Context;

import coroutines.BaseContinuation;

public final class NoticeSendContinuation extends BaseContinuation {
    public NoticeWorker owner;
    public Context context;
    public ControlPlaneClient client;
    public String host;
    public int flags;
    public Object result;

    public final NoticeWorker worker;

    public NoticeSendContinuation(NoticeWorker worker, BaseContinuation baseContinuation) {
        super(baseContinuation);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.worker.checkNotices(null, this);
    }
}
