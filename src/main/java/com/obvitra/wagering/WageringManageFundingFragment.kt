/*
 * Shows the user's saved cards and bank accounts as tappable rows and lets them open screens to
 * add or edit them. The lists come in through the arguments bundle built by newInstance and are
 * unpacked in onAttach, so they are in place before any view exists. Each onStart rebuilds both
 * containers from those lists, and every row tap or add button hands a new fragment to the hosting
 * WageringActivity.
 */
package com.obvitra.wagering

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvitra.AppSettings
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.BankAccountStatus
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.data.models.funding.CardStatus
import com.obvitra.wagering.data.models.funding.CardType

class WageringManageFundingFragment : WageringBaseFragment() {

    val presenter = WageringManageFundingPresenter(this)
    /**
     * Null until onAttach finds a list in the arguments; while null, the add buttons do nothing
     * and the update methods leave the existing rows untouched.
     */
    var cards: ArrayList<Card>? = null
    var bankAccounts: ArrayList<BankAccount>? = null

    companion object {
        fun newInstance(
                cards: ArrayList<Card>? = null,
                bankAccounts: ArrayList<BankAccount>? = null) = WageringManageFundingFragment().apply {
            // Both keys are written even when a list is null, and onAttach reads them back by
            // these same names, so the strings must match there.
            arguments = Bundle().apply {
                putSerializable("cards", cards)
                putSerializable("bankAccounts", bankAccounts)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            // The casts are unchecked and rely on newInstance having stored ArrayLists of the
            // right type under these keys; a missing or null entry leaves the field as it was.
            it.get("bankAccounts")?.let { accounts -> bankAccounts = accounts as ArrayList<BankAccount> }
            it.get("cards")?.let { cardList -> cards = cardList as ArrayList<Card> }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wagering_manage_funding, container, false)

        //click handlers
        view?.findViewById<Button>(R.id.add_card_btn)?.setOnClickListener {

            this.cards?.let {
                // Reaching the configured maximum blocks the add screen: with a limit of 3, a
                // fourth card is refused while three are held.
                if (it.size >= AppSettings.getMaxCreditCards()) {
                    ActivityUtils.showError(context, "Delete one of the cards already on your account to add another one.")
                } else {
                    (activity as WageringActivity).loadNextFragment(WageringAddCardFragment.newInstance())
                }
            }
        }
        view?.findViewById<Button>(R.id.add_bank_btn)?.setOnClickListener {

            this.bankAccounts?.let {
                // A size of one or more blocks adding, so at most one bank account can be added
                // from here.
                if (it.size >= 1) {
                    ActivityUtils.showError(context, "Only one bank account can be tied to your ObviTra account.")
                } else {
                    (activity as WageringActivity).loadNextFragment(WageringAddBankFragment.newInstance())
                }
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from an add or edit screen redraws both lists from the
        // fields; the views exist by now because onCreateView has already run.
        updateCards()
        updateBankAccounts()
    }

    private fun setCardText(card: Card, typeText: TextView) {
        var color = R.color.primary_bg
        var textSize = 32.0f

        // Visa keeps the 32sp default with its own colour, while Mastercard, Amex and Discover
        // drop to 24sp with theirs. Any other type keeps primary_bg at 32sp, so a MASTERCARD card
        // is drawn at 24sp in card_type_mastercard.
        when (card.cardType) {
            CardType.VISA -> {
                color = R.color.card_type_visa
            }
            CardType.MASTERCARD -> {
                color = R.color.card_type_mastercard
                textSize = 24.0f
            }
            CardType.AMEX -> {
                color = R.color.card_type_amex
                textSize = 24.0f
            }
            CardType.DISCOVER -> {
                color = R.color.card_type_discover
                textSize = 24.0f
            }
            else -> {}
        }
        typeText.text = card.getCardName()
        typeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        typeText.setTextColor(ContextCompat.getColor(context!!, color))
    }

    fun addCard(card: Card) {
        // The container is passed only so the row gets layout parameters; attachToRoot is false,
        // and the row is added explicitly at the end of this method.
        val cardView = layoutInflater.inflate(R.layout.funding_account_card, requireView().findViewById(R.id.cards_container) as LinearLayout?, false)
        cardView?.findViewById<TextView>(R.id.card_action_txt)?.let {
            it.text = "Edit"
        }
        cardView?.findViewById<TextView>(R.id.card_type_txt)?.let {
            setCardText(card, it)
        }
        // Without a nickname, the number text keeps whatever the layout gives it.
        card.nickname?.let { nickname ->
            cardView?.findViewById<TextView>(R.id.card_num_txt)?.let {
                it.text = nickname
            }
        }

        cardView?.findViewById<TextView>(R.id.card_action_txt)?.let {
            // This later assignment decides the label: INACTIVE cards read "Reactivate", and every
            // other status reads "Edit".
            it.text = when (card.status) {
                CardStatus.INACTIVE -> {
                    "Reactivate"
                }
                else -> "Edit"
            }
        }

        cardView.setOnClickListener(View.OnClickListener {
            (activity as WageringActivity).loadNextFragment(WageringAddCardFragment.newInstance(card))
        })

        requireView().findViewById<LinearLayout?>(R.id.cards_container)?.let {
            it.addView(cardView)
        }
    }

    fun updateCards() {
        cards?.let { cards ->
            val container = requireView().findViewById<LinearLayout?>(R.id.cards_container)
            // For example, a header plus three old rows gives childCount 4, so removeViews(1, 3)
            // leaves only the header before the cards are appended again. Without this, each
            // onStart would stack duplicate rows.
            if((container?.childCount ?: 0) > 1) {
                //remove everything but the first child
                requireView().findViewById<LinearLayout?>(R.id.cards_container)?.removeViews(1,requireView().findViewById<LinearLayout>(R.id.cards_container).childCount -1)
            }
            for (card in cards) {
                this.addCard(card)
            }
        }

        requireView().findViewById<LinearLayout?>(R.id.cards_container)?.let {
            it.visibility = View.VISIBLE
        }
    }

    fun addBankAccount(bankAccount: BankAccount) {
        val bankAccouontView = layoutInflater.inflate(R.layout.funding_account_bank, requireView().findViewById(R.id.cards_container) as LinearLayout?, false)

        bankAccouontView?.findViewById<TextView>(R.id.account_action_txt)?.let {
            it.text = "Edit"
        }
        bankAccouontView?.findViewById<TextView>(R.id.bank_name_txt)?.let {
            it.text = bankAccount.institutionName
        }

        // Only the last four characters are shown, so "123456789" becomes "****6789", while
        // anything shorter, such as "12", shows just "****". A null number leaves the layout's
        // text in place.
        bankAccount.accountNumber?.let { accountNum ->
            if (accountNum.length >= 4) {
                bankAccouontView?.findViewById<TextView>(R.id.bank_account_num_txt)?.let {
                    val lastDigits = accountNum.substring(accountNum.length-4)
                    it.text = "****${lastDigits}"
                }
            } else {
                bankAccouontView?.findViewById<TextView>(R.id.bank_account_num_txt)?.let {
                    it.text = "****"
                }
            }
        }

        bankAccouontView?.findViewById<TextView>(R.id.account_action_txt)?.let {
            it.text = when (bankAccount.status) {
                BankAccountStatus.INACTIVE -> {
                    "Reactivate"
                }
                else -> "Edit"
            }
        }

        bankAccouontView.setOnClickListener(View.OnClickListener {
            (activity as WageringActivity).loadNextFragment(WageringAddBankFragment.newInstance(bankAccount))
        })

        requireView().findViewById<LinearLayout?>(R.id.banks_container)?.let {
            it.addView(bankAccouontView)
        }
    }

    fun updateBankAccounts() {
        bankAccounts?.let { bankAccounts ->
            val container = requireView().findViewById<LinearLayout?>(R.id.banks_container)
            // This trims the same way as updateCards: the first child stays and later rows are
            // removed, so repeated starts don't duplicate accounts.
            if((container?.childCount ?: 0) > 1) {
                //remove everything but the first child
                requireView().findViewById<LinearLayout?>(R.id.banks_container)?.removeViews(1,requireView().findViewById<LinearLayout>(R.id.banks_container).childCount -1)
            }
            for (bank in bankAccounts) {
                this.addBankAccount(bank)
            }
        }

        requireView().findViewById<LinearLayout?>(R.id.banks_container)?.let {
            it.visibility = View.VISIBLE
        }
    }

}
