/*
 * Shows a page where the buyer enters a new card. It reads the product, payment method and
 * checkout parameters from the fragment arguments, sizes its root view by orientation, and adds a
 * card-entry widget from an optional Stripe capability into the content layout. The widget's
 * validity callback turns the pay button on and off. A valid tap writes the card parameters into
 * the payment method and passes it, with the checkout parameters, to the purchase result page,
 * while tracking calls mark page view, buy clicks and page time.
 */
package com.taptap.payment.checkout.page.newcard

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentProductDetailView
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.INewCreditCardWidget
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.sdk.kit.internal.utils.dip
import org.koin.java.KoinJavaComponent

/**
 * 新卡支付 Fragment
 */
class CreateNewCardPage : BaseFragment(R.layout.tc_page_create_new_card) {

    /**
     * Resolved from the Koin root scope or left null; when null, no card widget is added and pay
     * taps return at once.
     */
    private val stripeCapacity: IStripeCapacity? by KoinJavaComponent.getKoin().scopeRegistry.rootScope.injectOrNull()

    //goods info
    private val productDetails: ProductEntity? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable("product_detail")
    }

    private val layoutHeight: Int by lazy(LazyThreadSafetyMode.NONE) {
        // The containsKey check is needed because Bundle.getInt gives 0 for a missing key; without
        // "layout_height" the height falls back to 200 dp in pixels.
        arguments?.takeIf { it.containsKey("layout_height") }?.getInt("layout_height")
            ?: DensityUtils.dpToPx(200f).toInt()
    }

    //close view
    private var closeView: ImageView? = null

    //pay view
    private var payView: TextView? = null

    //product detail view
    private var productDetailView: PaymentProductDetailView? = null

    private val paymentMethod: PaymentMethodBean? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable("payment_method")
    }

    private val checkOutParams: TapTapCheckOutParams? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable("checkout_params")
    }

    //create new card view
    private var createNewCardView: INewCreditCardWidget? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait only, the root takes the passed or default height; the safe call skips
            // this when the view has no layout params yet.
            view.layoutParams?.height = layoutHeight
        } else {
            // In landscape the root fills the parent height, and the passed layout height is
            // ignored.
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        return view
    }

    override fun onDestroyView() {
        // The page time event is sent before the base class tears the view down.
        CheckOutBusinessTrack.CreateNewPage.pageTime()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeView = view.findViewById(R.id.close)
        productDetailView = view.findViewById(R.id.product_detail)
        payView = view.findViewById(R.id.pay)

        val newCardView = stripeCapacity?.getNewCreditCardWidget()
        if (newCardView != null) {
            createNewCardView = newCardView
            // If the widget's view is not an Android View, nothing is shown, but the widget is
            // still kept for validation and the validity callback.
            val cardView = newCardView.getView(requireContext()) as? View
            if (cardView != null) {
                cardView.id = R.id.tc_create_new_card_view
                cardView.background = ResourcesCompat.getDrawable(
                    cardView.resources,
                    R.drawable.tc_payment_stripe_create_card_bg,
                    null
                )
                val layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.marginStart = 16.dip
                layoutParams.marginEnd = 16.dip
                // Inner padding of 12 dp on each side and 24 dp at the bottom, on top of the 16 dp
                // side margins.
                cardView.setPadding(12.dip, 0, 12.dip, 24.dip)
                // Anchors the card form directly below the add_card_info_bg view inside the
                // content ConstraintLayout.
                layoutParams.topToBottom = R.id.add_card_info_bg
                view
                    .findViewById<ConstraintLayout>(R.id.content)
                    .addView(cardView, layoutParams)
            }
        }

        //做个埋点
        CheckOutBusinessTrack.CreateNewPage.apply {
            pageView()
            viewDialog()
        }

        if (productDetails == null) {
            productDetailView?.isVisible = false
        } else {
            productDetailView?.isVisible = true
            // The lazy value is non-null on this branch, so the detail view is filled from the
            // product passed in the arguments.
            productDetailView?.update(productDetails!!)
        }

        closeView?.setOnClickListener {
            findNavController().navigateUp()
        }

        payView?.setOnClickListener {
            // Without a card form, or with invalid card fields, the page stays open.
            if (createNewCardView == null) return@setOnClickListener
            createNewCardView?.let {
                // A failed check logs clickBuy(false) and stays on the page; a passed check with a
                // null payment method sends no buy event but still navigates.
                if (it.validateAllFields()) {
                    paymentMethod?.let { method ->
                        method.setStripeNewCardParams(it.getCreditCardParams())
                        CheckOutBusinessTrack.CreateNewPage.clickBuy(true)
                    }
                } else {
                    CheckOutBusinessTrack.CreateNewPage.clickBuy(false)
                    return@setOnClickListener
                }
            }
            // The bundle reuses the "checkout_params" and "payment_method" keys this page reads,
            // now carrying any card parameters just set.
            findNavController().navigate(
                R.id.newCardToPurchaseResultPage, bundleOf(
                    "checkout_params" to checkOutParams,
                    "payment_method" to paymentMethod
                )
            )
        }

        createNewCardView?.setCardValidCallback {
            // While the card is invalid the button is disabled and drawn at half opacity; before
            // the first callback it keeps its layout-defined state.
            payView?.alpha = if (it) 1.0f else 0.5f
            payView?.isEnabled = it
        }
    }
}
