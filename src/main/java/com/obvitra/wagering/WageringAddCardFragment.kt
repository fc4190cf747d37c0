package com.obvitra.wagering

import com.obvitra.R

/**
 * Button indices for the remove-card choice; deactivate is 1 and delete is 2.
 */
val REMOVE_CARD_CANCEL_BTN = 0
val REMOVE_CARD_DELETE_BTN = 2
val REMOVE_CARD_DEACTIVATE_BTN = 1

/**
 * Field ids that must be filled in before the card form is accepted.
 */
val requiredInputs = intArrayOf(
    R.id.input_address_1,
    R.id.input_city,
    R.id.input_expiration,
    R.id.input_card_cvc,
    R.id.input_card_num,
    R.id.input_state,
    R.id.input_billing_name,
    R.id.input_zipcode,
    R.id.input_billing_number
)
