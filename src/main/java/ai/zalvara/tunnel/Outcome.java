/*
 * Four possible results of an operation; the constants carry no data.
 */
package ai.zalvara.tunnel;

public enum Outcome {
   OK,
   REFUSED,
   STALLED,
   BAD_FILE;
}
