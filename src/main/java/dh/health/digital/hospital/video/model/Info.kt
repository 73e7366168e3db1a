/*
 * Holds the call start and end times and the patient msisdn, all as strings.
 */
package dh.health.digital.hospital.video.model

data class Info(
    val end_time: String,
    val patient_msisdn: String,
    val start_time: String
)
