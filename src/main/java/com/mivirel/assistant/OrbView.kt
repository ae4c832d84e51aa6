package com.mivirel.assistant

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min
import kotlin.math.sin

/**
 * The Orb — the assistant's mark, animated by the current mood:
 *  - [level]: mic loudness breathes it in LISTENING, speech swells SPEAKING.
 *  - SPEAKING: a soft glow swells within the orb's own bounds.
 */
class OrbView(context: Context) : View(context) {

    enum class Mood { IDLE, LISTENING, THINKING, SPEAKING }

    /** 0..1 smoothed mic level. LISTENING breathes the mark open with it. */
    var level: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    var mood: Mood = Mood.IDLE
        set(value) {
            field = value
            invalidate()
        }

    // The mark, tinted white.
    private val mark: Drawable = context.getDrawable(R.drawable.orlon_mark)!!
        .mutate().apply { setTint(0xFFFFFFFF.toInt()) }

    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)

    // A continuous ~6s clock. The pulse is a pure function of it, and — unlike
    // a raw finite ValueAnimator — it WRAPS, so the motion continues forever.
    private var clock = 0f
    private var phase = 0f
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 6000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            val v = it.animatedValue as Float
            // distance travelled since the last frame, wrapped into [0, 1)
            val dt = (v - phase + 1f) % 1f
            phase = v
            clock += dt
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val r = min(w, h) / 2f
        // Only ever painted DURING speaking, to make the mark swell — it never
        // sits unseen around the orb.
        glow.shader = RadialGradient(
            w / 2f, h / 2f, r * 0.55f,
            intArrayOf(0x33FFFFFF, 0x00FFFFFF), null, Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        // Reduced motion: no breathing and no pulse.
        val animate = ValueAnimator.areAnimatorsEnabled()
        // The single elapsed, wrapping time everything is derived from.
        val t = clock * 6f
        val cx = width / 2f
        val cy = height / 2f
        val r = min(width, height) * 0.5f

        // Scale = the breathing: the mark's own size grows with your voice.
        val scale = if (animate && mood == Mood.LISTENING) 1f + level * 0.14f else 1f
        val pulse = if (!animate) 1f else when (mood) {
            Mood.IDLE, Mood.LISTENING -> 1f + sin(t * 2f) * 0.06f
            Mood.SPEAKING -> 1f + level * 0.45f + sin(t * 9f) * 0.06f
            Mood.THINKING -> 1f + sin(t * 5.5f) * 0.10f
        }

        // Speaking illuminates the mark from within its own footprint.
        if (mood == Mood.SPEAKING)
            canvas.drawCircle(cx, cy, r * 0.55f * pulse, glow)

        // The mark itself, scaled about the center.
        canvas.save()
        canvas.scale(scale, scale, cx, cy)
        mark.setBounds((cx - r).toInt(), (cy - r).toInt(), (cx + r).toInt(), (cy + r).toInt())
        mark.draw(canvas)
        canvas.restore()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reduced motion: the clock is never started.
        if (ValueAnimator.areAnimatorsEnabled()) animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }
}
