package ai.zalvara.tunnel;

/**
 * Holds MainActivity.pollWithRetries's locals (vantage, values, index, attempt, limit, step)
 * across a suspension.
 */
public final class PollWithRetriesContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public MainActivity activity;
   public Vantage vantage;
   public int[] values;
   public int index;
   public int attempt;
   public int limit;
   public int step;
   public Object result;
   public int label;
   public final MainActivity owner;

   public PollWithRetriesContinuation(MainActivity owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the top bit of label, then enters the Kotlin pollWithRetries, which keeps its own
      // state and resumes the completion itself.
      this.label |= Integer.MIN_VALUE;
      return MainActivityStepsKt.pollWithRetries(owner, getCompletion());
   }
}
