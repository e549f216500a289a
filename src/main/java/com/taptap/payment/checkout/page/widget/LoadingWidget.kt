/*
 * Covers a page in one of three states: Loading shows a centred spinner, Error shows a message
 * above a retry button, and Completed hides the whole widget. It starts in Loading. The page moves
 * it between states with switchState and wires the retry button with setRetryListener.
 */
package com.taptap.payment.checkout.page.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.taptap.payment.checkout.R

/**
 * Covers a page while it loads, shows a load error with a retry button, and hides once loaded.
 */
class LoadingWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    sealed class PageState {
        object Loading : PageState()
        data class Error(val message: String) : PageState()
        object Completed : PageState()
    }

    private val progress = ProgressBar(context)
    val errorView = TextView(context).apply { gravity = Gravity.CENTER }
    val retryView = Button(context).apply { setText(R.string.tc_page_purchase_retry) }
    private val errorGroup = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(errorView)
        addView(retryView)
    }

    init {
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(errorGroup, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        switchState(PageState.Loading)
    }

    fun switchState(state: PageState) {
        // Completed is the only state that hides the widget itself; the other two keep it visible
        // and choose which child shows.
        visibility = if (state == PageState.Completed) View.GONE else View.VISIBLE
        progress.visibility = if (state == PageState.Loading) View.VISIBLE else View.GONE
        errorGroup.visibility = if (state is PageState.Error) View.VISIBLE else View.GONE
        // Only Error replaces the message; the old text stays while the group is hidden and is
        // overwritten by the next error.
        if (state is PageState.Error) errorView.text = state.message
    }

    fun setRetryListener(listener: () -> Unit) {
        // Each call replaces the previous listener.
        retryView.setOnClickListener { listener() }
    }
}
