package de.wellalio.ipracc

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.Button

/**
 * Recolors a button as state feedback: yellow = in progress,
 * green = success, red = error. Remembers the original background
 * and text, [reset] restores them.
 */
class BusyButton(val button: Button) {
    /**
     * Captured once at construction, so reset restores the state from that moment.
     */
    private val original = button.background
    private val originalText = button.text
    private val originalTextColors = button.textColors
    var busy = false
        private set

    private fun paint(color: Int) {
        button.background = GradientDrawable().apply {
            setColor(color)
            // An 8dp radius converted to pixels.
            cornerRadius = 8f * button.resources.displayMetrics.density
            setStroke(2, Color.DKGRAY)
        }
        button.setTextColor(Color.BLACK)
    }

    fun begin() {
        busy = true
        paint(Color.YELLOW)
    }

    fun success() {
        busy = false
        paint(Color.GREEN)
    }

    /** Red plus a hint at the button with the error cause, if one is given
     *  (see [Hint]). */
    fun error(reason: String? = null) {
        busy = false
        paint(Color.RED)
        if (!reason.isNullOrBlank()) Hint.show(button, reason)
    }

    fun reset() {
        busy = false
        button.background = original
        button.setTextColor(originalTextColors)
        button.text = originalText
    }
}
