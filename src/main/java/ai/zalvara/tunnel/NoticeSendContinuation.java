package ai.zalvara.tunnel;

import android.content.Context;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class NoticeSendContinuation extends ContinuationImpl {
    public NoticeWorker owner;
    public Context context;
    public ControlPlaneClient client;
    public String host;
    public int flags;
    public Object result;

    public final NoticeWorker worker;

    public NoticeSendContinuation(NoticeWorker worker, ContinuationImpl baseContinuation) {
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
