package dh.health.digital.hospital.video;

/**
 * Implementers receive only a type string; no payload is passed.
 */
public interface VideoSendMessage {
    void sendMessage(String type);
}
