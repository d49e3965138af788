package ai.zalvara.tunnel;

import android.content.Context;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class NoticeFetchContinuation extends ContinuationImpl {
    public NoticeWorker owner;
    public Context context;
    public int flags;
    public Object result;
    public Throwable failure;
    public final NoticeWorker worker;

    public NoticeFetchContinuation(NoticeWorker worker, ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}
