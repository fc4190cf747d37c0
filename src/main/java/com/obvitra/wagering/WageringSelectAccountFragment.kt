/*
 * Shows a screen listing the user's active cards and/or bank accounts so one can be picked as a
 * funding source. Options from newInstance are read back in onAttach, and each onStart runs
 * refreshUI, which sets the texts and asks the presenter to fetch. The presenter returns results
 * through updateCards and updateBankAccounts, which rebuild the rows under each section header.
 * Tapping a row reports it to accountSelectedListener, and onDestroy tells that listener the
 * selection is over.
 */
package com.obvitra.wagering

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obvitra.R
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.BankAccountStatus
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.data.models.funding.CardStatus
import com.obvitra.wagering.data.models.funding.CardType

class WageringSelectAccountFragment : FullscreenFragment() {

    /**
     * Holds a reference back to this fragment so fetched lists can be delivered to the update
     * methods.
     */
    private val presenter = WageringSelectAccountPresenter(this)
    /**
     * Set by the host; while null, row taps and the finish callback go nowhere.
     */
    var accountSelectedListener: AccountSelectedListener? = null
    /**
     * Last list received from the presenter; stays null until the first fetch succeeds.
     */
    private var cards: List<Card>? = null
    private var bankAccounts: List<BankAccount>? = null

    /**
     * These defaults apply only when an argument is missing. newInstance always writes both flags,
     * and there showCards defaults to false.
     */
    private var showCards = true
    private var showBankAccounts = true
    private var title: String? = null
    private var helperTxt: String? = null

    companion object {
        /**
         * The bundle keys written here must match the ones onAttach reads.
         */
        fun newInstance(showCards: Boolean = false, showBankAccounts: Boolean = true, title: String? = null, helperTxt: String? = null): WageringSelectAccountFragment {
            val fragment = WageringSelectAccountFragment()
            val args = Bundle()

            args.putBoolean("showCards", showCards)
            args.putBoolean("showBankAccounts", showBankAccounts)
            args.putString("title", title)
            args.putString("helperTxt", helperTxt)

            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val args = this.arguments
        if (args !== null) {
            // A missing key or a null title makes get return null, so let is skipped and the field
            // keeps its default. The casts rely on the types newInstance stored.
            args.get("showCards")?.let { showCards = it as Boolean }
            args.get("showBankAccounts")?.let { showBankAccounts = it as Boolean }
            args.get("title")?.let { title = it as String }
            args.get("helperTxt")?.let { helperTxt = it as String }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wagering_select_account, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Running this on every start re-fetches both lists when the screen comes back into view.
        refreshUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Fires whenever the fragment is destroyed, whether or not a row was chosen.
        accountSelectedListener?.onFinishFundingSelection()
    }

    private fun refreshUI() {
        view?.findViewById<TextView>(R.id.title_txt)?.text = title
        view?.findViewById<TextView>(R.id.subtitle_txt)?.text = helperTxt
        
        if (showCards) {
            presenter.fetchCards()
            (requireView().findViewById(R.id.cards_container) as LinearLayout?)?.visibility = View.VISIBLE
        }

        if (showBankAccounts) {
            presenter.fetchBankAccounts()
            (requireView().findViewById(R.id.banks_container) as LinearLayout?)?.visibility = View.VISIBLE
        }
    }

    /**
     * Picks the colour and size from the card type. For example, VISA gives card_type_visa at
     * 32sp, while any unlisted type falls to primary_bg at 32sp.
     */
    private fun setCardText(card: Card, typeText: TextView) {
        var colorRes: Int
        var textSize: Float
        when (card.cardType) {
            CardType.AMEX -> { colorRes = R.color.card_type_amex; textSize = 24.0F }
            CardType.DISCOVER -> { colorRes = R.color.card_type_discover; textSize = 24.0F }
            CardType.VISA -> { colorRes = R.color.card_type_visa; textSize = 32.0F }
            CardType.MASTERCARD -> { colorRes = R.color.card_type_mastercard; textSize = 24.0F }
            else -> { colorRes = R.color.primary_bg; textSize = 32.0F }
        }
        typeText.text = card.getCardName()
        typeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        // The non-null assertion requires the fragment to still be attached.
        typeText.setTextColor(ContextCompat.getColor(this.context!!, colorRes))
    }

    fun addCard(card: Card) {
        // The container is passed only for layout params (attachToRoot is false); the row is added
        // explicitly at the end.
        val cardView = layoutInflater.inflate(R.layout.funding_account_card, requireView().findViewById(R.id.cards_container), false)

        cardView.findViewById<TextView>(R.id.card_type_txt)?.let { setCardText(card, it) }
        // A null nickname leaves the layout's own text in place.
        card.nickname?.let { cardView.findViewById<TextView>(R.id.card_num_txt)?.text = it }
        cardView.findViewById<TextView>(R.id.card_action_txt)?.text = "Use this card"

        cardView.setOnClickListener { accountSelectedListener?.onCardSelected(card) }

        (requireView().findViewById(R.id.cards_container) as LinearLayout?)?.addView(cardView)
    }

    /**
     * Called from the presenter's success callback; requireView throws if the view has already
     * been torn down.
     */
    fun updateCards(newCards: List<Card>) {
        this.cards = newCards

        // Keep the first child (the section header) and drop previously added cards
        if ((requireView().findViewById(R.id.cards_container) as LinearLayout?)?.childCount ?: 0 > 1) {
            (requireView().findViewById(R.id.cards_container) as LinearLayout?)?.removeViews(1, (requireView().findViewById(R.id.cards_container) as LinearLayout).childCount - 1)
        }

        // Only ACTIVE cards get rows. For example, three cards with one inactive leave the header
        // plus two rows.
        this.cards?.let{ it -> for (card in it) { if (card.status == CardStatus.ACTIVE) { addCard(card) } }}
        (requireView().findViewById(R.id.cards_container) as LinearLayout?)?.visibility = View.VISIBLE
    }

    fun addBankAccount(bankAcount: BankAccount) {
        val bankAccountView = layoutInflater.inflate(R.layout.funding_account_bank, requireView().findViewById(R.id.cards_container), false)

        bankAccountView.findViewById<TextView>(R.id.bank_name_txt)?.text = bankAcount.institutionName
        // Masks all but the last four characters, so "123456789" is shown as "****6789".
        bankAcount.accountNumber?.let { bankAccountView.findViewById<TextView>(R.id.bank_account_num_txt)?.text = "****" + it.substring(it.length - 4) }
        bankAccountView.findViewById<TextView>(R.id.account_action_txt)?.text = "Use this account"

        bankAccountView.setOnClickListener { accountSelectedListener?.onBankAccountSelected(bankAcount) }

        (requireView().findViewById(R.id.banks_container) as LinearLayout?)?.addView(bankAccountView)
    }

    fun updateBankAccounts(newBankAccounts: List<BankAccount>) {
        this.bankAccounts = newBankAccounts

        // Keep the first child (the section header) and drop previously added accounts
        if ((requireView().findViewById(R.id.banks_container) as LinearLayout?)?.childCount ?: 0 > 1) {
            (requireView().findViewById(R.id.banks_container) as LinearLayout?)?.removeViews(1, (requireView().findViewById(R.id.banks_container) as LinearLayout).childCount - 1)
        }

        // The same ACTIVE-only filter as for cards.
        this.bankAccounts?.let{ it -> for (bankAcount in it) { if (bankAcount.status == BankAccountStatus.ACTIVE) { addBankAccount(bankAcount) } }}
        (requireView().findViewById(R.id.banks_container) as LinearLayout?)?.visibility = View.VISIBLE
    }

    fun showBankAccountPromptForWithdraw() {
        // A null list has a null size, so this triggers only after a fetch returned an empty list
        // and the title is exactly "Withdraw Funds". It then hides the bank section and rewrites
        // the subtitle.
        if (bankAccounts?.size == 0 && this.title == "Withdraw Funds") {
            view?.findViewById<TextView>(R.id.subtitle_txt)?.text = "Add a Bank Account to withdraw funds from your ObviTra account on the Manage Funds screen"
            (requireView().findViewById(R.id.banks_container) as LinearLayout?)?.visibility = View.GONE
        }
    }
}
