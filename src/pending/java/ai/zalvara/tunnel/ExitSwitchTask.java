/*
 * Tries to move the account to a different exit before calling service.startWith with the given
 * action. It first looks for a cached switch for the route's host, or for the current endpoint
 * host when there is no route. If that cached set restores, the service starts at once. Otherwise,
 * when an install token is present, the task requests a new parameter set from the control plane,
 * checks the device key, saves and applies the set, and logs the change. A refusal or error is
 * recorded, and the service starts with what it already has.
 */
package ai.zalvara.tunnel;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ExitSwitchTask extends SuspendLambda implements Function1<Object, Object> {
   public final TunnelService service;
   public final Params account;
   public final HostRoadPair route;
   public final String action;

   public ExitSwitchTask(TunnelService service, Params account, HostRoadPair route, String action, Continuation completion) {
      super(1, completion);
      this.service = service;
      this.account = account;
      this.route = route;
      this.action = action;
   }

   @Override
   public final Object invoke(Object value) {
      Continuation completion = (Continuation)value;
      HostRoadPair route = this.route;
      String action = this.action;
      // Makes a fresh task for the given completion and runs its body at once on the calling
      // thread, ignoring the returned value. The body has no suspension point.
      ExitSwitchTask task = new ExitSwitchTask(this.service, this.account, route, action, completion);
      Unit unit = Unit.INSTANCE;
      task.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object value) {
      ResultKt.throwOnFailure(value);
      TunnelService service = this.service;
      long now = TunnelService.currentTime();
      Params account = this.account;
      HostRoadPair route = this.route;
      String host;
      // A missing route, or a route without a host, falls back to the host of the account's
      // current endpoint.
      if(route == null || (host = route.host) == null) {
         host = account.endpoint().host;
      }

      String cached = AppState.cachedSwitch(service, account, now, host);
      if(cached != null) {
         // Only a restore that reports success skips the network. Otherwise the code goes on as if
         // nothing were cached.
         if(Provisioning.restore(service, cached)) {
            service.startWith(this.action);
            return Unit.INSTANCE;
         }
      }

      // The client targets a fixed base URL with any trailing slash removed, plus bytes decoded
      // from a Base64 literal, with nulls for the other options.
      ControlPlaneClient client = new ControlPlaneClient(StringsKt.trimEnd("https://control.tunnel.example", '/'),
            Base64Utils.presentCodec.decode("cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w=", 0, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w=".length()), null, null, null, null, 60);
      RequestTrace trace = new RequestTrace();
      AtomicInteger generation = Provisioning.generation;
      // Snapshot of the provisioning generation taken before the request. Comparing it afterwards
      // detects a change made while the request was in flight, such as an account deletion.
      int startGeneration = generation.get();
      DeviceKeys state = DeviceKeys.INSTANCE;
      SharedPreferences prefs = state.identityPrefs(service);
      String token = prefs.getString("install-token", null);
      // Without an install token no request is made, and the service starts with its current
      // parameters.
      if(token != null) {
         Identity keys = state.identity(service);
         String before = Provisioning.summarize(service, Provisioning.current(service), Provisioning.catalogue(service));
         try {
            String response = Provisioning.requestParams(service, "exit switch", client, token, trace);
            Params params = Parsing.parseAccountInfo(response, Provisioning.jsonFormat());
            String key = params.deviceKey;
            // A blank device key is accepted. A different non-blank key throws, and the generic
            // handler below records it as a failure.
            if(!StringsKt.isBlank(key) && !key.equals(keys.publicKey)) {
               throw new IllegalArgumentException("the control plane provisioned a different key than this device holds");
            }

            if(generation.get() != startGeneration) {
               Log.w("Provisioning", "discarding a switched parameter set that arrived after the account was deleted");
            } else {
               SharedPreferences.Editor editor = prefs.edit().putString("params", params.toJson());
               Catalogue catalogue = Provisioning.fetchCatalogue(response, token, client);
               if(catalogue != null) {
                  editor.putString("catalogue", catalogue.toJson());
               }

               // commit writes synchronously, so the new parameters are on disk before applyParams
               // puts them into effect.
               editor.commit();
               Provisioning.applyParams(service, params);
               Log.i("Provisioning", "exit switch: endpoint=" + params.endpoint().host + ":" + params.endpoint().port + " transport=" + params.endpoint().transport);
               Provisioning.noteChange(service, before, params);
               LaunchRegistry.noteSwitch(service, "exit switch \u2192 " + params.endpoint().host + ":" + params.endpoint().port + " " + params.endpoint().transport);
               Intrinsics.areEqual(Provisioning.summarize(service, params, Provisioning.catalogue(service)), before);
            }
         } catch (CodedException refused) {
            LaunchRegistry.noteSwitch(service, "exit switch refused: " + refused.code);
         } catch (Throwable e) {
            Log.w("Provisioning", "exit switch failed; starting normally", e);
            // Example: a 100-character message is cut to its first 72 characters. A null or blank
            // message is replaced by the exception's simple class name, such as
            // IllegalStateException.
            String message = e.getMessage();
            String detail;
            if(message != null) {
               if(StringsKt.isBlank(message)) {
                  message = null;
               }

               if(message != null) {
                  detail = StringsKt.take(message, 72);
               } else {
                  detail = e.getClass().getSimpleName();
               }
            } else {
               detail = e.getClass().getSimpleName();
            }

            LaunchRegistry.noteSwitch(service, "exit switch failed: ".concat(detail));
         }
      }

      // Reached after a switch, a refusal, a failure, a discarded result or a missing token, so
      // each of those cases still starts the service.
      service.startWith(this.action);
      return Unit.INSTANCE;
   }
}
