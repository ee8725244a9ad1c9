/* Stand-in for the platform's task message handler (not its code). */
package kd.bos.schedule.api;

public interface MessageHandler {
}
