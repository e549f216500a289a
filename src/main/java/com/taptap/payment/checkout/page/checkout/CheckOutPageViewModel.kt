/*
 * Drives the checkout page's list. checkOut fetches the order's checkout info and publishes
 * Loading, then Content or Error, through pageState, which the page renders with
 * pageStateCollector. Content holds the product row followed by one PaymentMethodWrapper per
 * method, each starting with the server's selected flag. saveRestoreData keeps the list the
 * destroyed view held, so that a rebuilt view gets the same rows and selection.
 * paymentMethodSelectionListener keeps at most one wrapper selected and enables the pay button.
 */
package com.taptap.payment.checkout.page.checkout

import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.widget.LoadingWidget
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.bean.AppInfoBean
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.toErrorText
import com.taptap.payment.protocol.utils.TapJsonUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import org.koin.java.KoinJavaComponent

sealed class CheckOutPageState {
    object Loading : CheckOutPageState()
    data class Content(val items: List<PaymentItem>) : CheckOutPageState()
    data class Error(val exception: PaymentException) : CheckOutPageState()
}

/**
 * params may be null; the request then sends an empty order_id.
 */
class CheckOutPageViewModel(private val params: TapTapCheckOutParams?) : ViewModel() {
    private val netReq: INetReq by KoinJavaComponent.inject(INetReq::class.java)
    private val state = MutableStateFlow<CheckOutPageState>(CheckOutPageState.Loading)
    val pageState: StateFlow<CheckOutPageState> = state

    /**
     * The list of the destroyed view, with its selection, for the rebuilt one.
     */
    var savedRestoreData: List<PaymentItem> = emptyList()
        private set

    fun saveRestoreData(data: List<PaymentItem>) {
        savedRestoreData = data
        // An empty list leaves the state untouched, so a view destroyed before content arrived
        // still sees the loading or error state.
        if (data.isNotEmpty()) state.value = CheckOutPageState.Content(data)
    }

    /**
     * Loads the order's checkout info: the product, then its payment methods.
     */
    fun checkOut() {
        // Reset first, so that a retry shows the loading state again while the request runs.
        state.value = CheckOutPageState.Loading
        viewModelScope.launch {
            netReq.get("/checkout/v1/info", mapOf("order_id" to params?.orderId.orEmpty()))
                .onSuccess { info ->
                    val body = info.jsonObject
                    val goods = TapJsonUtils.decodeFromElement<TapTapGoodsDetail>(body["goods"])
                    val methods = TapJsonUtils.decodeFromElement<List<PaymentMethodBean>>(body["methods"])
                    // Goods and methods are both required, and a missing or undecodable one turns
                    // the whole reply into an error. A missing app falls back to a default
                    // AppInfoBean.
                    state.value = if (goods == null || methods == null) {
                        CheckOutPageState.Error(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Malformed checkout info"))
                    } else {
                        val app = TapJsonUtils.decodeFromElement<AppInfoBean>(body["app"]) ?: AppInfoBean()
                        CheckOutPageState.Content(
                            listOf(ProductEntity(goods, app)) + methods.map { PaymentMethodWrapper(it, it.selected) }
                        )
                    }
                }
                .onFailure {
                    // Exceptions that are not a PaymentException are wrapped as UNKNOWN with their
                    // message, so that the Error state always carries a PaymentException.
                    state.value = CheckOutPageState.Error(
                        it as? PaymentException ?: PaymentException(ErrorCode.UNKNOWN, it.message)
                    )
                }
        }
    }

    /**
     * Passes params to the constructor, which the default factory cannot do; the unchecked cast
     * holds only when CheckOutPageViewModel is requested.
     */
    class Factory(private val params: TapTapCheckOutParams?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CheckOutPageViewModel(params) as T
    }
}

/**
 * Loading shows the overlay spinner and Content hands the rows to the page. Error shows the code's
 * text in the overlay and then reports the exception through purchaseError.
 */
internal fun pageStateCollector(page: CheckOutPage): suspend (CheckOutPageState) -> Unit = { state ->
    when (state) {
        is CheckOutPageState.Loading -> page.loadingWidget?.switchState(LoadingWidget.PageState.Loading)
        is CheckOutPageState.Content -> page.showContent(state.items)
        is CheckOutPageState.Error -> {
            val exception = state.exception
            page.loadingWidget?.switchState(
                LoadingWidget.PageState.Error(exception.code.toErrorText(exception.message, page.requireContext()))
            )
            page.purchaseError(exception)
        }
    }
}

/**
 * A tapped method becomes the only selected one and pay is enabled.
 */
internal fun paymentMethodSelectionListener(page: CheckOutPage): (PaymentMethodWrapper) -> Unit = { wrapper ->
    if (page.currentSelectedPaymentMethod !== wrapper) {
        // The identity check above means a tap on the already selected wrapper changes nothing, so
        // the previous selection is recorded only on a real change.
        page.lastSelectedPaymentMethod = page.currentSelectedPaymentMethod
        // Uses identity, so only the tapped wrapper ends up selected even when two wrappers are
        // equal as data. The flags change on the shared list objects, and the adapter shows them
        // on its next bind.
        page.paymentMethodAdapter.dataList.filterIsInstance<PaymentMethodWrapper>().forEach {
            it.selected = it === wrapper
        }
        page.updateCurrentPaymentMethod(wrapper)
        // Any selection makes the pay button fully opaque and tappable.
        page.view?.findViewById<View>(R.id.pay)?.apply {
            alpha = 1f
            isEnabled = true
        }
    }
}
