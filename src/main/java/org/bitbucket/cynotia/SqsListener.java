/*
 * Switches listening to configured queues on and off.
 */
package org.bitbucket.cynotia;

public interface SqsListener {

    void startListening();

    void stopListening();
}
