/*
 * Shows a payment choice built from PaymentSheetArgs: the texts, one radio button per purchase
 * option, and a pay button. newInstance stores the args in the fragment's arguments, and
 * onCreateView reads them back. Pressing the button disables it, shows progress and hands the
 * checked option to the listener. The button stays disabled until the host calls
 * resetPaymentState.
 */
package com.garberen.android.ui.sharedcomponents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garberen.android.models.PurchaseOption
import com.garberen.android.util.setVisible
import com.garberen.ascentsouthlakeunion.R

class PaymentSheetFragment : Fragment() {

    /**
     * Held in memory only, not in arguments, so the host must set it again after the fragment is
     * recreated.
     */
    private var onSelected: ((PurchaseOption) -> Unit)? = null
    private var button: Button? = null
    private var progress: View? = null

    fun setOnPurchaseOptionSelected(listener: (PurchaseOption) -> Unit) {
        onSelected = listener
    }

    fun resetPaymentState() {
        // Before onCreateView both views are null, and this call has no effect.
        button?.isEnabled = true
        progress?.setVisible(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments().getSerializable("args") as PaymentSheetArgs
        val view = inflater.inflate(R.layout.fragment_payment_sheet, container, false)
        view.findViewById<TextView>(R.id.paymentTitle).text = args.title
        view.findViewById<TextView>(R.id.paymentName).text = args.name
        view.findViewById<TextView>(R.id.paymentDescription).text = args.description
        view.findViewById<TextView>(R.id.paymentDetails).text = args.paymentDetails
        val group = view.findViewById<RadioGroup>(R.id.purchaseOptions)
        // Ids 1..n map the checked id back to its option.
        args.purchaseOptions.forEachIndexed { i, option ->
            group.addView(RadioButton(context).apply {
                id = i + 1
                text = getString(args.priceFormat, option.name, option.price)
            })
        }
        // Preselects the first option, so a checked id exists when pay is pressed.
        group.check(1)
        progress = view.findViewById(R.id.paymentProgress)
        button = view.findViewById<Button>(R.id.paymentButton).apply {
            setText(args.buttonLabel)
            setOnClickListener {
                isEnabled = false
                progress?.setVisible(true)
                // Subtracts the 1 added to the ids: a checked id of 2 maps to index 1, the second
                // option.
                onSelected?.invoke(args.purchaseOptions[group.checkedRadioButtonId - 1])
            }
        }
        return view
    }

    companion object {
        fun newInstance(args: PaymentSheetArgs) = PaymentSheetFragment().apply {
            // Arguments survive recreation of the fragment, unlike fields, so onCreateView can
            // read them back.
            arguments = Bundle().apply { putSerializable("args", args) }
        }
    }
}
