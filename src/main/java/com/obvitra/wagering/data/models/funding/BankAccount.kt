/*
 * Holds a bank account's details in a mutable, Java-serializable data class, and its defaults
 * describe an active checking account flagged as the default one.
 */
package com.obvitra.wagering.data.models.funding

import java.io.Serializable

data class BankAccount(

    var bankAccountType : BankAccountType = BankAccountType.CHECKING,
    var nameOnAccount : String? = null,
    var institutionName : String? = null,
    var abaRoutingNumber : String? = null,
    var accountNumber : String? = null,
    var guid : String? = null,
    var accountGuid : String? = null,
    var nickname : String? = null,
    var default : Boolean = true,
    var status : BankAccountStatus? = BankAccountStatus.ACTIVE

) : Serializable
