/*
 * Runs the payment when the page is shown and displays its outcome. pay finds the IPayment whose
 * provider matches the chosen method, registers the activity with it and prepares it. It then
 * posts the provider's trade parameters to create the trade and lets the provider process the
 * transaction that comes back. Success or failure goes into the title and into the activity's
 * PaymentActivityViewModel, which reports it to the host when the activity finishes.
 */
package com.taptap.payment.checkout.page.result

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.toErrorText
import com.taptap.payment.protocol.utils.TapJsonUtils
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.koin.java.KoinJavaComponent

/**
 * Pays the order with the chosen method through its provider's [IPayment], shows the outcome and
 * sends it to the host; close ends the checkout.
 */
class PurchaseResultPage : BaseFragment(R.layout.tc_page_purchase_result) {
    private val activityViewModel: PaymentActivityViewModel by activityViewModels()
    private val netReq: INetReq by KoinJavaComponent.inject(INetReq::class.java)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.close).setOnClickListener { requireActivity().finish() }
        // Tied to the view's lifecycle, so back finishes the activity for as long as this view
        // exists.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { requireActivity().finish() }
        // Both arguments are required; a missing one throws here.
        val checkOutParams = requireArguments().getParcelable<TapTapCheckOutParams>("checkout_params")!!
        val paymentMethod = requireArguments().getParcelable<PaymentMethodBean>("payment_method")!!
        // Cancelled when the fragment's lifecycle is destroyed, which also cancels a provider
        // still waiting.
        lifecycleScope.launch {
            val result = pay(checkOutParams, paymentMethod)
            view.findViewById<View>(R.id.progress).visibility = View.GONE
            val titleView = view.findViewById<TextView>(R.id.tv_title)
            result.onSuccess {
                titleView.text = getString(R.string.tc_page_purchase_success)
                activityViewModel.sendCheckoutResult(CheckoutResult.Success(it))
            }.onFailure {
                // A PaymentException's code picks the shown text; any other error shows its raw
                // message. The host gets the code converted to a response code, or ERROR when
                // there is none, along with the raw message, or the shown text if the message is
                // null.
                val code = (it as? PaymentException)?.code
                val text = code?.toErrorText(it.message, requireContext()) ?: it.message.orEmpty()
                titleView.text = text
                activityViewModel.sendCheckoutResult(
                    CheckoutResult.Failed(code?.to() ?: TapPaymentResponseCode.ERROR, it.message ?: text)
                )
            }
        }
    }

    private suspend fun pay(params: TapTapCheckOutParams, method: PaymentMethodBean): Result<TapTapTransaction> {
        // The first registered IPayment whose provider equals the method's provider is used. When
        // none matches, the result is NOT_SUPPORT_PAYMENT, before any request is sent.
        val payment = KoinJavaComponent.getKoin().getAll<IPayment>().firstOrNull { it.getProvider() == method.provider }
            ?: return Result.failure(
                PaymentException(ErrorCode.NOT_SUPPORT_PAYMENT, "No payment for provider ${method.provider}")
            )
        // The order matters: the provider gets the activity before it works, and preparePayment
        // resets its previous result before the new trade exists.
        payment.register(requireActivity())
        payment.preparePayment()
        val trade = payment.getTradeCreationParams()
        // A null device or result URL goes into the body as JSON null.
        val body = buildJsonObject {
            put("order_id", params.orderId)
            put("method", method.method)
            put("device", trade.device)
            put("result_url", trade.resultUrl)
        }
        // A failure from netReq is returned as it is.
        val reply = netReq.postJson("/checkout/v1/trade", body).getOrElse { return Result.failure(it) }
        val payInfo = TapJsonUtils.decodeFromElement<QueryPayInfoResponseBean>(reply)
            ?: return Result.failure(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Malformed trade reply"))
        // The provider gets the server's transaction and provider params, together with the chosen
        // method and any new-card params; its Result becomes this page's result.
        return payment.processPayment(
            payInfo.transaction,
            ProcessPaymentParamsBean(payInfo.providerParams, method.method, method.newCardParams)
        )
    }
}
