/*
 * Suspend wrappers that move loadAccount and loadPairState onto the IO dispatcher.
 */
package ai.zalvara.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.waitForAccount(): Params? =
        withContext(Dispatchers.IO) { loadAccount() }

internal suspend fun MainActivity.waitForPair(): kotlin.Any = withContext(Dispatchers.IO) { loadPairState() }
