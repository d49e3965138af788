/*
 * Lists four tunnel session states: off, starting, running and stopping.
 */
package ai.zalvara.tunnel

enum class Session { OFF, STARTING, RUNNING, STOPPING }
