package ai.zalvara.tunnel;

/**
 * One coroutine class for six control-plane calls, chosen by kind: 0 account, 1 referral, 2 pair
 * code, 3 rates, 4 config, any other TV pair code.
 */
public final class ApiCall extends h2.f_2 implements o2.p_2 {
   public Object scope;
   // selects which control-plane endpoint this call hits
   public final int kind;
   public final String token;

   public ApiCall(int kind, f2.d completion, String token) {
      super(2, completion);
      this.kind = kind;
      this.token = token;
   }

   @Override
   public final Object b(Object scope, Object continuation) {
      int kind = this.kind;
      f2.d completion = (f2.d)continuation;
      // Every branch is identical; the kind travels in the copy that h makes.
      switch(kind) {
         case 0:
            return ((ApiCall)h(completion, scope)).i(a2.i_2.a);
         case 1:
            return ((ApiCall)h(completion, scope)).i(a2.i_2.a);
         case 2:
            return ((ApiCall)h(completion, scope)).i(a2.i_2.a);
         case 3:
            return ((ApiCall)h(completion, scope)).i(a2.i_2.a);
         case 4:
            return ((ApiCall)h(completion, scope)).i(a2.i_2.a);
         default:
            return ((ApiCall)h(completion, scope)).i(a2.i_2.a);
      }
   }

   @Override
   public final f2.d h(f2.d completion, Object scope) {
      // Copies keep this call's kind and token. Any kind above 4 becomes 5, which still lands on
      // the TV pair-code branch.
      switch(this.kind) {
         case 0: {
            ApiCall call = new ApiCall(0, completion, this.token);
            // scope is stored on the copy, not on this instance.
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
   public final Object i(Object value) {
      int kind = this.kind;
      Object none = null;
      // Kinds 0, 2 and the default wrap the response in a2.e_2 even when the request threw. Kinds
      // 1, 3 and 4 return null when the response is an a2.d.
      switch(kind) {
         case 0: {
            a1.f_2.L(value);
            String token = this.token;
            Object response;
            try {
               // Every branch builds its own client with the same base URL, key and 60 argument. A
               // change to one must be made in all six and in ExitSwitchTask.
               response = ControlPlaneClient.request(new ControlPlaneClient(u2.f_2.M0("https://control.tunnel.example", '/'),
                     m2.c_2.b(Codecs.BASE64, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null,
                     null, 60), "GET", "/v1/account", token, null, null, null, 112);
            } catch (Throwable e) {
               response = a1.f_2.p(e);
            }
            return new a2.e_2(response);
         }
         case 1: {
            a1.f_2.L(value);
            String token = this.token;
            Object response;
            try {
               response = ControlPlaneClient.request(new ControlPlaneClient(u2.f_2.M0("https://control.tunnel.example", '/'),
                     m2.c_2.b(Codecs.BASE64, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null,
                     null, 60), "GET", "/v1/referral", token, null, null, null, 112);
            } catch (Throwable e) {
               response = a1.f_2.p(e);
            }
            return !(response instanceof a2.d) ? response : none;
         }
         case 2: {
            a1.f_2.L(value);
            String token = this.token;
            Object response;
            try {
               response = ControlPlaneClient.request(new ControlPlaneClient(u2.f_2.M0("https://control.tunnel.example", '/'),
                     m2.c_2.b(Codecs.BASE64, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null,
                     null, 60), "POST", "/v1/account/pair-code", token, "{}", null, null, 112);
            } catch (Throwable e) {
               response = a1.f_2.p(e);
            }
            return new a2.e_2(response);
         }
         case 3: {
            a1.f_2.L(value);
            String token = this.token;
            Object response;
            try {
               ControlPlaneClient client = new ControlPlaneClient(u2.f_2.M0("https://control.tunnel.example", '/'),
                     m2.c_2.b(Codecs.BASE64, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null,
                     null, 60);
               Object body;
               try {
                  // The inner catch turns a failed request into null before the String cast. The
                  // outer catch covers client construction and the cast.
                  body = ControlPlaneClient.request(client, "GET", "/v1/rates", token, null, null, null, 112);
               } catch (Throwable e) {
                  body = a1.f_2.p(e);
               }
               response = (String)(body instanceof a2.d ? null : body);
            } catch (Throwable e) {
               response = a1.f_2.p(e);
            }
            return !(response instanceof a2.d) ? response : none;
         }
         case 4: {
            a1.f_2.L(value);
            String token = this.token;
            Object response;
            try {
               // Config is fetched with 0L and then decoded. A decode error is caught the same way
               // as a request error.
               response = Parsing.decodeConfig(new ControlPlaneClient(u2.f_2.M0("https://control.tunnel.example", '/'),
                     m2.c_2.b(Codecs.BASE64, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null,
                     null, 60).fetchConfig(token, 0L));
            } catch (Throwable e) {
               response = a1.f_2.p(e);
            }
            return !(response instanceof a2.d) ? response : none;
         }
         default: {
            a1.f_2.L(value);
            String token = this.token;
            Object response;
            try {
               response = ControlPlaneClient.request(new ControlPlaneClient(u2.f_2.M0("https://control.tunnel.example", '/'),
                     m2.c_2.b(Codecs.BASE64, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null,
                     null, 60), "POST", "/v1/tv/pair-code", token, "{}", null, null, 112);
            } catch (Throwable e) {
               response = a1.f_2.p(e);
            }
            return new a2.e_2(response);
         }
      }
   }
}
