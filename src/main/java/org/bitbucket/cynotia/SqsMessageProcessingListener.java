package org.bitbucket.cynotia;

/**
 * Listener to notify about message processing events.
 */
public interface SqsMessageProcessingListener {

  /**
   * Invoked when new message is received.
   *
   * @param message received message
   */
  void onMessageReceived(SqsMessage message);

  /**
   * Invoked when message processing is completed.
   *
   * @param message processed message
   */
  void onProcessingCompleted(SqsMessage message);

  /**
   * Invoked when message processing is terminated.
   *
   * @param message terminated message
   */
  void onProcessingTerminated(SqsMessage message);

}
