// Stand-in for the angads25 toggle: an ON/OFF switch view; a tap flips it and tells the listener.
package com.github.angads25.toggle.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.angads25.toggle.interfaces.OnToggledListener

/**
 * The XML attributes reach only View here, so the library's own switch attributes, such as on,
 * textOn and textOff, have no effect, and the labels are always ON and OFF.
 */
class LabeledSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density; textAlign = Paint.Align.CENTER }
    private var listener: OnToggledListener? = null

    /** Setting this from code redraws the switch without calling the listener. */
    var isOn: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    init {
        isClickable = true
    }

    fun setOnToggledListener(listener: OnToggledListener) {
        this.listener = listener
    }

    override fun performClick(): Boolean {
        isOn = !isOn
        listener?.onSwitched(this, isOn)
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize((64 * density).toInt(), widthMeasureSpec), resolveSize((32 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = h / 2
        paint.color = if (isOn) Color.rgb(0x00, 0x96, 0x88) else Color.GRAY
        canvas.drawRoundRect(0f, 0f, w, h, r, r, paint)
        paint.color = Color.WHITE
        canvas.drawCircle(if (isOn) w - r else r, r, r * 0.8f, paint)
        val textY = r - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(if (isOn) "ON" else "OFF", if (isOn) (w - h) / 2 else h + (w - h) / 2, textY, paint)
    }
}
