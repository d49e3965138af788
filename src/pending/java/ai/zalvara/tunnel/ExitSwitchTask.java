package ai.zalvara.tunnel;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tries to switch to fresh control-plane parameters before starting the tunnel. The service is
 * started with the given action on every path.
 */
public final class ExitSwitchTask extends h2.f_2 implements o2.l_2 {
   public final TunnelService service;
   public final AccountInfo account;
   public final HostRoadPair route;
   public final String action;

   public ExitSwitchTask(TunnelService service, AccountInfo account, HostRoadPair route, String action, f2.d completion) {
      super(1, completion);
      this.service = service;
      this.account = account;
      this.route = route;
      this.action = action;
   }

   @Override
   public final Object c(Object value) {
      // Builds a fresh task bound to the completion and runs it at once.
      f2.d completion = (f2.d)value;
      HostRoadPair route = this.route;
      String action = this.action;
      ExitSwitchTask task = new ExitSwitchTask(this.service, this.account, route, action, completion);
      a2.i_2 unit = a2.i_2.a;
      task.i(unit);
      return unit;
   }

   @Override
   public final Object i(Object value) {
      a1.f_2.L(value);
      TunnelService service = this.service;
      long now = TunnelService.currentTime();
      AccountInfo account = this.account;
      HostRoadPair route = this.route;
      String host;
      // With no route, or a route without a host, the account's current endpoint host is used for
      // the cache lookup.
      if(route == null || (host = route.host) == null) {
         host = account.endpoint().host;
      }

      // A cached switch that restores successfully skips the network round trip. If restore fails,
      // a live request is made instead.
      String cached = AppState.cachedSwitch(service, account, now, host);
      if(cached != null) {
         if(Provisioning.restore(service, cached)) {
            service.startWith(this.action);
            return a2.i_2.a;
         }
      }

      ControlPlaneClient client = new ControlPlaneClient(u2.f_2.M0("https://control.tunnel.example", '/'),
            m2.c_2.b(Codecs.BASE64, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null, null, 60);
      RequestTrace trace = new RequestTrace();
      AtomicInteger generation = Provisioning.generation;
      // Generation snapshot taken before the request. If it changes meanwhile, the response is
      // dropped rather than written over a deleted account.
      int startGeneration = generation.get();
      AppState state = AppState.INSTANCE;
      j0.b_2 prefs = (j0.b_2)state.securePrefs(service);
      String token = prefs.getString("install-token", null);
      // Without an install token nothing is requested; the tunnel just starts.
      if(token != null) {
         DeviceKeys keys = state.deviceKeys(service);
         String before = Provisioning.summarize(service, Provisioning.currentParams(service), Provisioning.loadCatalogue(service));
         try {
            String response = Provisioning.requestParams(service, "exit switch", client, token, trace);
            AccountInfo params = Parsing.parseAccountInfo(response, Provisioning.jsonFormat());
            String key = params.deviceKey;
            // A blank device key in the response is accepted. A non-blank one must equal this
            // device's public key, or the whole switch fails.
            if(!u2.f_2.t0(key) && !key.equals(keys.publicKey)) {
               throw new IllegalArgumentException("the control plane provisioned a different key than this device holds");
            }

            if(generation.get() != startGeneration) {
               Log.w("Provisioning", "discarding a switched parameter set that arrived after the account was deleted");
            } else {
               // Parameters and catalogue share one editor. They are committed synchronously
               // before applyParams, so storage is written before the running state changes.
               SharedPreferences.Editor editor = prefs.edit().putString("params", params.toJson());
               Catalogue catalogue = Provisioning.fetchCatalogue(response, token, client);
               if(catalogue != null) {
                  editor.putString("catalogue", catalogue.toJson());
               }

               editor.commit();
               Provisioning.applyParams(service, params);
               Log.i("Provisioning", "exit switch: endpoint=" + params.endpoint().host + ":" + params.endpoint().port + " transport=" + params.endpoint().transport);
               Provisioning.noteChange(service, before, params);
               AppState.appendStatus(service, "exit switch \u2192 " + params.endpoint().host + ":" + params.endpoint().port + " " + params.endpoint().transport);
               p2.h_2.a(Provisioning.summarize(service, params, Provisioning.loadCatalogue(service)), before);
            }
         } catch (RefusedException refused) {
            AppState.appendStatus(service, "exit switch refused: " + refused.reason);
         } catch (Throwable e) {
            Log.w("Provisioning", "exit switch failed; starting normally", e);
            String message = e.getMessage();
            String detail;
            if(message != null) {
               if(u2.f_2.t0(message)) {
                  message = null;
               }

               if(message != null) {
                  detail = u2.f_2.K0(72, message);
               } else {
                  detail = e.getClass().getSimpleName();
               }
            } else {
               detail = e.getClass().getSimpleName();
            }

            AppState.appendStatus(service, "exit switch failed: ".concat(detail));
         }
      }

      // Reached after success, refusal, failure or a missing token.
      service.startWith(this.action);
      return a2.i_2.a;
   }
}
