package dh.health.digital.hospital.video;

/**
 * Implementers receive only the message text; no payload is passed.
 */
public interface VideoSendMessage {
    void sendMessage(String message);
}
