/*
 * Runs the given ApiCall action with the token on IO, discarding its result.
 */
package ai.zalvara.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchToken(action: Int, token: String) {
        withContext(Dispatchers.IO) { ApiCall(action, null, token).invoke(this, null) }
    }
