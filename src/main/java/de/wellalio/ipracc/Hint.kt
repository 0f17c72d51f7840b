/*
 * Shows a dark tooltip bubble below an anchor view using a focusable PopupWindow. A new call
 * dismisses the previous bubble. The dismiss listener clears the reference only if it still points
 * to that popup. Showing is posted to the anchor's queue and skipped if the anchor has left its
 * window.
 */
package de.wellalio.ipracc

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

// Kleine dunkelgraue Hinweis-Blase unter einer Ansicht.
// Eine Blase nach der anderen; tippen außerhalb schließt sie.
object Hint {
    private var current: PopupWindow? = null

    fun show(anchor: View, text: String) {
        current?.dismiss()
        val tv = TextView(anchor.context).apply {
            this.text = text
            setTextColor(Color.WHITE)
            textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.NORMAL)  // ohne Fettschnitt
            // 12 dp converted to pixels, for example 24 px at density 2.0.
            val p = (12 * resources.displayMetrics.density).toInt()
            setPadding(p, p, p, p)
            background = GradientDrawable().apply {
                setColor(Color.rgb(0x33, 0x33, 0x33))
                cornerRadius = 8f * resources.displayMetrics.density
            }
            // Caps width at 80% of the screen, for example 864 px on a 1080 px wide display.
            maxWidth = (anchor.resources.displayMetrics.widthPixels * 0.8).toInt()
        }
        val popup = PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = 12f
            // The identity check keeps a late dismissal of an older popup from clearing the
            // reference to a newer one.
            setOnDismissListener { if (current === this) current = null }
        }
        current = popup
        anchor.post { if (anchor.isAttachedToWindow) popup.showAsDropDown(anchor, 0, 0, Gravity.START) }
    }
}
