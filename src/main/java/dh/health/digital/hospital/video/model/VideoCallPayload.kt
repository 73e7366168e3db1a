/*
 * Wraps a VideoCall in a mutable property, so it can be replaced.
 */
package dh.health.digital.hospital.video.model

data class VideoCallPayload(
    var videoCall: VideoCall
)
