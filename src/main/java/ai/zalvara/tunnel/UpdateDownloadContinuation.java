/*
 * Continuation used to resume UpdateDownloadWorker.doWork. This class reads no field except owner.
 * On resume, invokeSuspend stores the result, marks resumeLabel and calls doWork again with this
 * same object.
 */
package ai.zalvara.tunnel;

import android.content.Context;

import java.io.Serializable;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class UpdateDownloadContinuation extends ContinuationImpl {
        public int resumeLabel;
        public final UpdateDownloadWorker owner;
        public Object result;
        public UpdateDownloadWorker downloadWorker;
        public Context context;
        public DownloadRequest state;
        public Serializable input;
        public Ladder step;

        public UpdateDownloadContinuation(UpdateDownloadWorker owner, Continuation continuation) {
            super(continuation);
            this.owner = owner;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            this.result = result;
            // OR sets the top bit and keeps the low bits; for example, label 2 becomes -2147483646
            // (0x80000002).
            this.resumeLabel |= Integer.MIN_VALUE;
            return this.owner.doWork(this);
        }
        
    }
