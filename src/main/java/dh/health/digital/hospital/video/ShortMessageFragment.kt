/*
 * A dialog that shows a doctor's message, or a prompt when there is none, and lets the user send a
 * typed reply. newInstance stores the message in the arguments and the delegate in a field.
 * onCreateView copies the argument into doctorMessage before onViewCreated builds the header text
 * from it. Send passes the trimmed text to the delegate, or to the host activity, and then closes
 * the dialog.
 */
package dh.health.digital.hospital.video

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import dh.health.digital.hospital.R

class ShortMessageFragment : DialogFragment() {

    /**
     * Only newInstance sets this. It is not kept in arguments, so it does not survive fragment
     * recreation; sendMessage then sends through the host activity when that is a VideoSendMessage.
     */
    private var videoSendMessageDelegate: VideoSendMessage? = null

    /**
     * Stays empty when no message argument was given, and an empty value selects the prompt text
     * in onViewCreated.
     */
    var doctorMessage: String = ""

    companion object {
        private const val ARG_doctorMessage = "doctorMessage"

        fun newInstance(
            msg: String,
            videoSendMessageDelegate: VideoSendMessage
        ) =
            ShortMessageFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_doctorMessage, msg)
                }
                this.videoSendMessageDelegate = videoSendMessageDelegate
            }
    }

    private fun sendMessage() {
        // Input that is only whitespace sends nothing and leaves the dialog open.
        if (requireView().findViewById<EditText>(R.id.editMessage).text.toString().trim().isNotEmpty()) {
            (videoSendMessageDelegate ?: activity as? VideoSendMessage)?.sendMessage(
                requireView().findViewById<EditText>(R.id.editMessage).text.toString().trim()
            )
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_short_message, container)
        // This is done here because requestFeature must run before the dialog's content view is
        // set.
        dialog?.window?.also {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.requestFeature(Window.FEATURE_NO_TITLE)
        }
        arguments?.let {
            it.getString(ARG_doctorMessage)?.let { message -> doctorMessage = message }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // For a doctorMessage of "Take rest", the text becomes the doctor label, a space, a
        // newline, then "Take rest". Visibility is changed only in this branch.
        requireView().findViewById<TextView>(R.id.txtViewDoctorMessage).text = if (doctorMessage.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.txtViewDoctorMessage).visibility = View.VISIBLE
            getContext()?.getString(R.string.video_message_doctor) + " " + "\n" +
                    doctorMessage
        } else {
            getString(R.string.video_message_doctor_send_message)
        }

        requireView().findViewById<ImageButton>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<Button>(R.id.btnSendMessage).setOnClickListener {
            sendMessage()
        }

        requireView().findViewById<EditText>(R.id.editMessage).apply {
            // Focus starts in the reply field.
            requestFocus()
        }
    }
}
