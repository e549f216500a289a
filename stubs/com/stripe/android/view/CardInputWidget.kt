// Stand-in for the Stripe SDK's card input view (billing SDK, not rebuilt): number, expiry (MM/YY)
// and CVC fields, valid when the number passes the Luhn check, the expiry has not passed and the
// CVC has 3 or 4 digits.
package com.stripe.android.view

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.PaymentMethodCreateParams
import java.util.Calendar

class CardInputWidget(context: Context) : LinearLayout(context) {
    val numberInput = field("Card number")
    val expiryInput = field("MM/YY")
    val cvcInput = field("CVC")
    private var cardValidCallback: ((Boolean) -> Unit)? = null

    init {
        orientation = VERTICAL
    }

    private fun field(hint: String) = EditText(context).also {
        it.hint = hint
        it.inputType = InputType.TYPE_CLASS_PHONE
        it.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                cardValidCallback?.invoke(paymentMethodCreateParams != null)
            }
        })
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    val paymentMethodCreateParams: PaymentMethodCreateParams?
        get() {
            val number = numberInput.text.filter { it.isDigit() }.toString()
            val expiry = expiryInput.text.split("/").mapNotNull { it.trim().toIntOrNull() }
            val cvc = cvcInput.text.toString()
            if (number.length !in 13..19 || !luhn(number)) return null
            if (expiry.size != 2 || expiry[0] !in 1..12) return null
            val year = 2000 + expiry[1]
            val now = Calendar.getInstance()
            if (year * 12 + expiry[0] < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) return null
            if (cvc.length !in 3..4 || !cvc.all { it.isDigit() }) return null
            return PaymentMethodCreateParams(number, expiry[0], year, cvc)
        }

    /**
     * Unlike Stripe's widget, which also marks invalid fields with errors, this only reports
     * whether the params can be built.
     */
    fun validateAllFields(): Boolean = paymentMethodCreateParams != null

    /**
     * Stripe's callback also receives the set of invalid fields; this stub passes only the
     * Boolean, after each text change.
     */
    fun setCardValidCallback(callback: (Boolean) -> Unit) {
        cardValidCallback = callback
    }

    private fun luhn(number: String) = number.reversed().mapIndexed { i, c ->
        val digit = (c - '0') * (if (i % 2 == 1) 2 else 1)
        if (digit > 9) digit - 9 else digit
    }.sum() % 10 == 0
}
