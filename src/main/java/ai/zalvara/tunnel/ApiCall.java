/*
 * Runs one control-plane call as a Kotlin suspend lambda, chosen by kind: account details,
 * referral, account pair code, rates, parsed config or TV pair code. A caller's invoke makes a
 * fresh copy through create with the same kind and token, then runs that copy's invokeSuspend once
 * with Unit. Each branch builds a client from build configuration and makes one call with no
 * suspension point. Any thrown exception becomes a Result.Failure value instead of escaping. The
 * branches then differ only in whether that failure is handed back as is or replaced by null.
 */
package ai.zalvara.tunnel;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class ApiCall extends SuspendLambda implements Function2<Object, Object, Object> {
   /**
    * Set by create on each fresh copy. The request branches do not read it.
    */
   public Object scope;
   // selects which control-plane endpoint this call hits
   public final int kind;
   /**
    * Passed unchanged as the token argument of every request and of the config call. create
    * carries it into each copy.
    */
   public final String token;

   public ApiCall(int kind, Continuation completion, String token) {
      // Arity 2 matches Function2: invoke receives the scope and the completion.
      super(2, completion);
      this.kind = kind;
      this.token = token;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      int kind = this.kind;
      Continuation completion = (Continuation)continuation;
      // Every branch is identical; the kind travels in the copy that create makes.
      switch(kind) {
         case 0:
            return ((ApiCall)create(scope, completion)).invokeSuspend(Unit.INSTANCE);
         case 1:
            return ((ApiCall)create(scope, completion)).invokeSuspend(Unit.INSTANCE);
         case 2:
            return ((ApiCall)create(scope, completion)).invokeSuspend(Unit.INSTANCE);
         case 3:
            return ((ApiCall)create(scope, completion)).invokeSuspend(Unit.INSTANCE);
         case 4:
            return ((ApiCall)create(scope, completion)).invokeSuspend(Unit.INSTANCE);
         default:
            return ((ApiCall)create(scope, completion)).invokeSuspend(Unit.INSTANCE);
      }
   }

   @Override
   public final Continuation create(Object scope, Continuation completion) {
      // Any kind outside 0 to 4 becomes 5, and invokeSuspend routes 5 to its default branch too.
      switch(this.kind) {
         case 0: {
            ApiCall call = new ApiCall(0, completion, this.token);
            call.scope = scope;
            return call;
         }
         case 1: {
            ApiCall call = new ApiCall(1, completion, this.token);
            call.scope = scope;
            return call;
         }
         case 2: {
            ApiCall call = new ApiCall(2, completion, this.token);
            call.scope = scope;
            return call;
         }
         case 3: {
            ApiCall call = new ApiCall(3, completion, this.token);
            call.scope = scope;
            return call;
         }
         case 4: {
            ApiCall call = new ApiCall(4, completion, this.token);
            call.scope = scope;
            return call;
         }
         default: {
            ApiCall call = new ApiCall(5, completion, this.token);
            call.scope = scope;
            return call;
         }
      }
   }

   @Override
   public final Object invokeSuspend(Object value) {
      int kind = this.kind;
      Object none = null;
      // Kinds 0, 2 and the default return the response even when the request threw. Kinds 1, 3
      // and 4 return null when the response is a Result.Failure.
      switch(kind) {
         case 0: {
            // Rethrows if the resumed value is a failure. invoke always passes Unit, so a first
            // run goes on to the request.
            ResultKt.throwOnFailure(value);
            String token = this.token;
            Object response;
            try {
               response = ControlPlaneClient.request(ControlPlaneClient.fromBuildConfig(), "GET", "/v1/account", token, null, null, null, 112);
            } catch (Throwable e) {
               // The exception becomes a Result.Failure that is returned as the result, so the
               // caller must test for it instead of catching.
               response = ResultKt.createFailure(e);
            }
            return response;
         }
         case 1: {
            ResultKt.throwOnFailure(value);
            String token = this.token;
            Object response;
            try {
               response = ControlPlaneClient.request(ControlPlaneClient.fromBuildConfig(), "GET", "/v1/referral", token, null, null, null, 112);
            } catch (Throwable e) {
               response = ResultKt.createFailure(e);
            }
            // none is null, so a failed referral request reaches the caller as null.
            return !(response instanceof Result.Failure) ? response : none;
         }
         case 2: {
            ResultKt.throwOnFailure(value);
            String token = this.token;
            Object response;
            try {
               // The POST carries an empty JSON object as its body.
               response = ControlPlaneClient.request(ControlPlaneClient.fromBuildConfig(), "POST", "/v1/account/pair-code", token, "{}", null, null, 112);
            } catch (Throwable e) {
               response = ResultKt.createFailure(e);
            }
            return response;
         }
         case 3: {
            ResultKt.throwOnFailure(value);
            String token = this.token;
            Object response;
            try {
               ControlPlaneClient client = ControlPlaneClient.fromBuildConfig();
               Object body;
               try {
                  body = ControlPlaneClient.request(client, "GET", "/v1/rates", token, null, null, null, 112);
               } catch (Throwable e) {
                  body = ResultKt.createFailure(e);
               }
               // A failed rates request is reduced to null here. If the body is not a String, the
               // cast throws and the outer catch wraps that error. The check below then turns it
               // into null, so this branch yields a String or null.
               response = (String)(body instanceof Result.Failure ? null : body);
            } catch (Throwable e) {
               response = ResultKt.createFailure(e);
            }
            return !(response instanceof Result.Failure) ? response : none;
         }
         case 4: {
            ResultKt.throwOnFailure(value);
            String token = this.token;
            Object response;
            try {
               // Config is fetched without an awg key and then decoded. A decode error is caught the
               // same way as a request error.
               response = AppUtils.parseConfig(ControlPlaneClient.fromBuildConfig().config(token, null), AccountStore.INSTANCE.nowSeconds());
            } catch (Throwable e) {
               response = ResultKt.createFailure(e);
            }
            return !(response instanceof Result.Failure) ? response : none;
         }
         default: {
            ResultKt.throwOnFailure(value);
            String token = this.token;
            Object response;
            try {
               // Same request shape as kind 2 but on the TV pair-code path. Failures are returned
               // as values, not null.
               response = ControlPlaneClient.request(ControlPlaneClient.fromBuildConfig(), "POST", "/v1/tv/pair-code", token, "{}", null, null, 112);
            } catch (Throwable e) {
               response = ResultKt.createFailure(e);
            }
            return response;
         }
      }
   }
}
