package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.Dialog
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mode 0 runs the probes. Mode 1 checks once whether pairing has completed: if so, it closes
 * the dialog and refreshes the screen, otherwise it schedules the next poll in three seconds.
 */
internal class TvPairingWatcher(
    private val mode: Int,
    private val dialog: Dialog? = null,
    private val activity: TvActivity? = null,
    private val pairingKey: String? = null,
    private val pollState: Ref.ObjectRef<Runnable?>? = null,
    private val probes: ProbeCombiner? = null,
) {
    suspend fun run(): Any? {
        // Mode 0 needs only probes and returns its ReadResult; the other fields may be null.
        if (mode == 0) return probes!!.run()
        val a = activity!!
        val d = dialog!!
        val info = withContext(Dispatchers.IO, OperatorCheckFlow(a, null, 1) as suspend CoroutineScope.() -> Params?)
        // The lookup may outlast the dialog or the activity; then nothing on screen is touched and
        // polling stops.
        if (!d.isShowing || a.isFinishing || a.isDestroyed) return Unit
        // Pairing counts as done when the key read now differs from the one held at start; a null
        // read keeps polling.
        if (info != null && info.pairingKey != pairingKey) {
            d.dismiss()
            Toast.makeText(a, R.string.tv_pair_done, Toast.LENGTH_LONG).show()
            a.refreshUi()
        } else {
            // Reposts the runnable held in pollState, so polling repeats until the key changes or
            // the dialog closes.
            a.handler.postDelayed(pollState!!.element!!, 3000)
        }
        return Unit
    }
}
