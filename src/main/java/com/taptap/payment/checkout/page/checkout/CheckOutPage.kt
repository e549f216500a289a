/*
 * Runs the checkout screen as a fragment. It reads the checkout parameters from the host
 * activity's intent, lists products and payment methods in a RecyclerView, and lets the user pick
 * a method and continue. Page state comes from CheckOutPageViewModel through a collector bound to
 * the view lifecycle. The pay button goes to the new-card page when the injected Stripe capacity
 * recognizes the method, and to the pay page otherwise. Cancel and failure results go to the
 * activity-scoped PaymentActivityViewModel. Views are bound in onCreateView and initView before
 * observing starts, and the list is saved to the view model when the view is destroyed.
 */
package com.taptap.payment.checkout.page.checkout

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentMethodAdapter
import com.taptap.payment.checkout.page.checkout.adapter.TapLinearItemDecoration
import com.taptap.payment.checkout.page.widget.LoadingWidget
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.error.PaymentException

import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.flow.collectLatest

import org.koin.java.KoinJavaComponent

class CheckOutPage : BaseFragment(R.layout.tc_page_purchase) {

    /**
     * Read once, on first access, from the host activity's intent. It is null when the extra is
     * absent or no activity is attached, and onViewCreated then reports an illegal argument and
     * stops setup.
     */
    private val checkOutParams: TapTapCheckOutParams? by lazy(mode = LazyThreadSafetyMode.NONE) {
        activity?.intent?.getParcelableExtra("checkout_params")
    }

    /**
     * Scoped to this fragment. The factory only runs when the view model is first created, so the
     * params it receives then stay fixed for the life of the view model.
     */
    internal val viewModel: CheckOutPageViewModel by lazy(mode = LazyThreadSafetyMode.NONE) {
        ViewModelProvider(
            this,
            CheckOutPageViewModel.Factory(
                checkOutParams
            )
        )[CheckOutPageViewModel::class.java]
    }

    /**
     * Shared with the host activity; it carries the cancel or failure result out of this page.
     */
    private val activityViewModel: PaymentActivityViewModel by activityViewModels()

    /**
     * Resolved lazily from Koin and null when no IStripeCapacity is registered. In that case every
     * selected method goes to the pay page.
     */
    private val stripeCapacity: IStripeCapacity? by KoinJavaComponent.getKoin().injectOrNull<IStripeCapacity>()
    private var rootView: View? = null
    internal var loadingWidget: LoadingWidget? = null
    private var closeView: ImageView? = null
    var paymentDetailsView: RecyclerView? = null
    private var payView: TextView? = null
    private var termsView: TextView? = null
    /**
     * The method the pay button acts on; within this class it is set only through
     * updateCurrentPaymentMethod.
     */
    internal var currentSelectedPaymentMethod: PaymentMethodWrapper? = null
    internal var lastSelectedPaymentMethod: PaymentMethodWrapper? = null

    /**
     * Built on first use with a selection listener made from this fragment. Its dataList also
     * supplies the product sent to the new-card page and the data saved in onDestroyView.
     */
    internal val paymentMethodAdapter: PaymentMethodAdapter by lazy(mode = LazyThreadSafetyMode.NONE) {
        PaymentMethodAdapter(
            paymentMethodSelectionListener = paymentMethodSelectionListener(
                this
            )
        )
    }

    /**
     * Runs for every new view. The back-press callback is tied to viewLifecycleOwner, so it is
     * removed with the view instead of accumulating across view rebuilds.
     */
    private fun initView(contentView: View) {
        rootView = contentView.findViewById(R.id.root)
        paymentDetailsView = contentView.findViewById(R.id.payment_details)
        payView = contentView.findViewById(R.id.pay)
        termsView = contentView.findViewById(R.id.terms)
        closeView = contentView.findViewById(R.id.close)
        requireActivity()
            .onBackPressedDispatcher
            .addCallback(
                viewLifecycleOwner
            ) {
                purchaseCancel()
            }

        paymentDetailsView?.run {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = paymentMethodAdapter
            addItemDecoration(
                TapLinearItemDecoration(
                    color = ContextCompat.getColor(
                        requireContext(),
                        R.color.tc_TapInternational_Color_Divider
                    )
                )
            )
        }
        closeView?.setOnClickListener {
            purchaseCancel()
        }
        // With no method selected, the click is still tracked, with an empty method and a false
        // flag, and a toast asks the user to choose one.
        payView?.setOnClickListener {
            val currentPaymentMethod = currentSelectedPaymentMethod?.paymentMethod
            if (currentPaymentMethod != null) {
                // Comparing to true makes a null capacity count as a non-Stripe method.
                if (stripeCapacity?.isStripePaymentMethod(currentPaymentMethod.method) == true) {
                    navToCreateNewCardPage(
                        currentPaymentMethod
                    )
                } else {
                    navToPayPage(
                        currentPaymentMethod
                    )
                }
            } else {
                CheckOutBusinessTrack.CheckoutPage.clickBuy("", false)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.tc_page_purchase_select_a_payment_method),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Retry re-runs the checkout request. loadingWidget is assigned in onCreateView, which
        // runs before initView, so the listener attaches to a bound widget.
        loadingWidget?.setRetryListener {
            requestData()
        }
        updatePaymentTerms()
    }

    /**
     * Passes the first ProductEntity in the list (null if there is none), the current root height
     * (0 if unbound), the chosen method and the original params.
     */
    private fun navToCreateNewCardPage(paymentMethod: PaymentMethodBean) {
        CheckOutBusinessTrack.CheckoutPage.navToCreateNewPage(true)
        findNavController().navigate(
            R.id.toCreateNewCardPage,
            bundleOf(
                "product_detail" to paymentMethodAdapter.dataList
                    .filterIsInstance<ProductEntity>().firstOrNull(),
                "layout_height" to (rootView?.height ?: 0),
                "payment_method" to paymentMethod,
                "checkout_params" to checkOutParams
            )
        )
    }

    /**
     * The pay page receives only the params and the chosen method, with no product or layout
     * height.
     */
    private fun navToPayPage(paymentMethod: PaymentMethodBean) {
        CheckOutBusinessTrack.CheckoutPage.clickBuy(paymentMethod.method, true)
        findNavController().navigate(
            R.id.toPayPage,
            bundleOf(
                "checkout_params" to checkOutParams,
                "payment_method" to paymentMethod
            )
        )
    }

    private fun observerData() {
        // Collection is suspended while the fragment is below STARTED and ends with the view, so a
        // rebuilt view has a single collector. collectLatest cancels handling of a state when a
        // newer one arrives.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.pageState.collectLatest(pageStateCollector(this@CheckOutPage))
        }
    }

    /**
     * Sends the cancel result before finishing, while the activity still exists. Both the close
     * button and system back use this path.
     */
    private fun purchaseCancel() {
        activityViewModel.sendCheckoutResult(
            CheckoutResult.Cancel()
        )
        requireActivity().finish()
    }

    /**
     * Only reports the failure. It neither finishes the activity nor changes the page, and a null
     * message becomes an empty string.
     */
    internal fun purchaseError(paymentException: PaymentException) {
        activityViewModel.sendCheckoutResult(
            CheckoutResult.Failed(
                paymentException.code.to(),
                paymentException.message ?: ""
            )
        )
    }

    private fun requestData() {
        viewModel.checkOut()
    }

    /**
     * Marks loading complete, replaces the list, and takes the first wrapper flagged selected. For
     * example, [product, method A unselected, method B selected] makes B current and enables pay.
     * With no flagged method the button is dimmed to 0.5 alpha and disabled, and
     * currentSelectedPaymentMethod keeps any earlier value.
     */
    internal fun showContent(paymentInfo: List<PaymentItem>) {
        loadingWidget?.switchState(LoadingWidget.PageState.Completed)
        paymentMethodAdapter.setList(paymentInfo)
        val selectedPaymentMethod = paymentInfo.filterIsInstance<PaymentMethodWrapper>()
            .firstOrNull { paymentMethodWrapper ->
                paymentMethodWrapper.selected
            }
        if (selectedPaymentMethod != null) {
            updateCurrentPaymentMethod(selectedPaymentMethod)
            payView?.alpha = 1f
            payView?.isEnabled = true
        } else {
            payView?.alpha = 0.5f
            payView?.isEnabled = false
        }
        CheckOutBusinessTrack.CheckoutPage.pageView()
    }

    /**
     * Besides storing the choice, this pushes the method's price to the adapter so the shown price
     * follows the selection.
     */
    internal fun updateCurrentPaymentMethod(paymentMethodWrapper: PaymentMethodWrapper) {
        currentSelectedPaymentMethod = paymentMethodWrapper
        paymentMethodAdapter.notifyPrice(paymentMethodWrapper.paymentMethod.price)
    }

    private fun updatePaymentTerms() {
        // When region is 0 the terms line is hidden and no spans are built.
        if (TapCheckoutStarter.region == 0) {
            termsView?.visibility = View.GONE
            return
        }
        termsView?.visibility = View.VISIBLE
        // Both spans open PaymentWebViewActivity with a title and a url extra. They override the
        // draw state so the link text uses the white body color with an underline, instead of the
        // default link style.
        val termsSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent =
                    Intent(requireActivity(), PaymentWebViewActivity::class.java)
                intent.putExtra(
                    "intent_params_title",
                    requireContext().getString(R.string.tc_page_payment_terms_title)
                )
                intent.putExtra(
                    "intent_params_url",
                    "https://www.company.example/doc/terms/"
                )
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(
                    requireContext(),
                    R.color.tc_TapInternational_Color_White_Body
                )
                ds.isUnderlineText = true
            }
        }
        val refundPolicySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent =
                    Intent(requireActivity(), PaymentWebViewActivity::class.java)
                intent.putExtra(
                    "intent_params_title",
                    requireContext().getString(R.string.tc_page_payment_refund_policy_title)
                )
                intent.putExtra(
                    "intent_params_url",
                    "https://support.company.example/articles/refund-policy"
                )
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(
                    requireContext(),
                    R.color.tc_TapInternational_Color_White_Body
                )
                ds.isUnderlineText = true
            }
        }
        // Without LinkMovementMethod, touches on the text would not reach ClickableSpan.onClick.
        termsView?.movementMethod = LinkMovementMethod.getInstance()
        termsView?.let { textView ->
            val span = SpannableStringBuilder()
            span.append(
                getString(
                    R.string.tc_page_payment_terms_refund_policy_pefix
                )
            )
            // begin records where the next title starts, so the span covers exactly that title.
            // For example, a prefix of length 10 followed by a title of length 5 gives a span
            // range of 10 to 15.
            var begin = span.length
            span.append(
                getString(
                    R.string.tc_page_payment_terms_title
                )
            )
            span.setSpan(
                termsSpan,
                begin,
                span.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // The spaces around the suffix keep it apart from both linked titles.
            span.append(
                " " + getString(R.string.tc_page_payment_terms_refund_policy_suffix) + " "
            )
            begin = span.length
            span.append(
                getString(R.string.tc_page_payment_refund_policy_title)
            )
            span.setSpan(
                refundPolicySpan,
                begin,
                span.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // SpannedString stores an immutable copy of the built text in the view.
            textView.text = SpannedString(span)
        }
    }

    /**
     * Sizes both the root and the loading widget to 70 percent of screen height in portrait and to
     * full height otherwise. For example, a screen height of 2000 gives 1400 in portrait. The
     * loading widget is looked up here so initView can attach its retry listener.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        loadingWidget = rootView.findViewById(R.id.loading_widget)
        if (rootView.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootView.layoutParams?.height =
                (DensityUtils.getScreenHeight(requireContext()) * 0.7f).toInt()
            loadingWidget?.layoutParams?.height =
                (DensityUtils.getScreenHeight(requireContext()) * 0.7f).toInt()
        } else {
            loadingWidget?.layoutParams?.height = DensityUtils.getScreenHeight(requireContext())
            rootView.layoutParams?.height = DensityUtils.getScreenHeight(requireContext())
        }
        return rootView
    }

    override fun onDestroyView() {
        // Saves the current list before the view goes away. When onViewCreated later finds saved
        // data that is not empty, it skips the new request.
        CheckOutBusinessTrack.CheckoutPage.pageTime()
        viewModel.saveRestoreData(paymentMethodAdapter.dataList)
        super.onDestroyView()
    }

    /**
     * Order matters here: views and listeners are bound before observing starts, and the request
     * runs only when no saved list exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CheckOutBusinessTrack.CheckoutPage.viewDialog()
        // With missing params, a failure is reported and all view setup is skipped, so the page
        // gets no listeners and no data.
        if (checkOutParams == null) {
            activityViewModel.sendCheckoutResult(
                CheckoutResult.Failed(
                    TapPaymentResponseCode.ILLEGAL_ARGUMENT,
                    "Illegal argument \$checkOutParams: $checkOutParams",
                )
            )
            return
        }
        initView(
            view
        )
        observerData()
        // A saved list that is not empty means the view is being rebuilt after onDestroyView, so
        // no new checkout request is made.
        if (viewModel.savedRestoreData.isNotEmpty()) {
            return
        }
        requestData()
    }
}
