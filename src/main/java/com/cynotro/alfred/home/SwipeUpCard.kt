package com.cynotro.alfred.home

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.google.android.material.card.MaterialCardView
import kotlin.math.abs

/** A card that reports an upward swipe to [setOnSwipeUp]; a tap still clicks it. */
class SwipeUpCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialCardViewStyle,
) : MaterialCardView(context, attrs, defStyleAttr) {

    private var onSwipeUp: (() -> Unit)? = null
    /** How far up, in px, a drag must travel to count as a swipe. */
    private val threshold = ViewConfiguration.get(context).scaledTouchSlop * 2
    private var downX = 0f
    private var downY = 0f
    /** Set once this gesture fired the swipe; the rest of the gesture is then swallowed. */
    private var swiped = false

    fun setOnSwipeUp(listener: () -> Unit) {
        onSwipeUp = listener
        isClickable = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                swiped = false
            }
            MotionEvent.ACTION_MOVE -> if (!swiped) {
                val up = downY - event.y
                if (up > threshold && up > abs(event.x - downX)) {
                    swiped = true
                    // Cancel the pending press so the gesture doesn't also click.
                    val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                    onSwipeUp?.invoke()
                }
            }
        }
        return if (swiped) true else super.onTouchEvent(event)
    }
}
