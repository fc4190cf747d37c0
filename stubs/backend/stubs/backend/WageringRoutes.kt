// Part of the backend stand-in (see BackendServer.kt): WageringApi under /api/wagering/ (plus its
// UK deposit/open-order and withdraw/ endpoints), acting on the signed-in user's account.
package stubs.backend

import com.google.gson.JsonObject

/** The wagering error shape (ObviTraException: errors[].field + errors[].errors), with the API's detail too. */
fun wagerError(status: Int, field: String?, msg: String) =
    ok(jo("status_code" to status, "detail" to msg, "errors" to listOf(jo("field" to field, "errors" to listOf("application:$msg")))), status)

private val NO_ACCOUNT = wagerError(404, "Exception", "No wagering account exists for this user.")

private fun Store.myAccount(r: Req): Account? = account(currentUser(r)?.id)

fun Store.getAccount(r: Req): Res {
    currentUser(r) ?: return NO_AUTH
    return myAccount(r)?.let { ok(accountJson(it)) } ?: NO_ACCOUNT
}

/** PUT user-account/: the sent demographics (non-null fields) and name replace the stored ones. */
fun Store.updateAccount(r: Req): Res {
    val a = myAccount(r) ?: return NO_ACCOUNT
    r.body.str("name")?.let { a.name = it }
    r.body.obj("demographics")?.entrySet()?.forEach { (k, v) -> if (!v.isJsonNull) a.demographics.add(k, v) }
    a.updated = now()
    return ok(accountJson(a))
}

private fun Store.promo(code: String?) = promoCodes.firstOrNull { it.str("code").equals(code?.trim(), true) }

/** POST user-account {name, demographics, PromoCode}: opens the account; a valid promo code adds its game credit. */
fun Store.addAccount(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    if (account(me.id) != null) return wagerError(400, null, "A wagering account already exists for this user.")
    val a = Account(guid(), me.id, r.body.str("name"), r.body.obj("demographics")?.deepCopy() ?: JsonObject(), 0.0,
        mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), now(), now())
    promo(r.body.str("PromoCode"))?.let { a.credits += credit(it.dbl("credit")!!, it.str("description")!!, now()) }
    accounts += a
    return ok(accountJson(a), 201)
}

/** GET Promo?code=: the code, or a 400 whose body is the message as a plain JSON string. */
fun Store.checkPromo(r: Req): Res = promo(r.q("code"))?.let { ok(jo("promoCode" to it.str("code"))) }
    ?: ok(tree("That promo code is not valid."), 400)

// ---- cards and bank accounts ----
private fun cardType(number: String) = when {
    number.startsWith("4") -> "VISA"
    number.startsWith("34") || number.startsWith("37") -> "AMEX"
    number.startsWith("5") || number.startsWith("2") -> "MASTERCARD"
    number.startsWith("6") -> "DISCOVER"
    else -> "NOCARD"
}

/** Adds a card or bank account from the body; the first one, or one sent as default, becomes the default. */
private fun Store.addVehicle(r: Req, list: (Account) -> MutableList<JsonObject>, numberKey: String): Res {
    val a = myAccount(r) ?: return NO_ACCOUNT
    val number = r.body.str(numberKey)?.filter { it.isDigit() }
    if (number.isNullOrEmpty()) return wagerError(400, numberKey, "A $numberKey is required.")
    val v = r.body.deepCopy().apply {
        addProperty(numberKey, number)
        addProperty("guid", guid())
        addProperty("status", "ACTIVE")
        addProperty("accountGuid", a.guid)
        if (numberKey == "cardNumber" && (str("cardType") ?: "NOCARD").uppercase() == "NOCARD") addProperty("cardType", cardType(number))
    }
    val items = list(a)
    if (v.bool("default") == true) items.forEach { it.addProperty("default", false) }
    if (items.none { it.bool("default") == true }) v.addProperty("default", true)
    items += v
    return ok(vehicleJson(v, numberKey), 201)
}

/** Updates the stored one named by the body's guid (a bank account's status too); a masked or empty number keeps the stored number. */
private fun Store.updateVehicle(r: Req, list: (Account) -> MutableList<JsonObject>, numberKey: String): Res {
    val a = myAccount(r) ?: return NO_ACCOUNT
    val v = list(a).firstOrNull { it.str("guid") == r.body.str("guid") } ?: return wagerError(404, "guid", "No such funding account.")
    for ((k, e) in r.body.entrySet()) {
        if (e.isJsonNull || k in setOf("guid", "accountGuid", "cvv")) continue
        if (k == numberKey && e.asString.let { it.isEmpty() || !it.all(Char::isDigit) }) continue
        v.add(k, e)
    }
    if (v.bool("default") == true) list(a).forEach { if (it !== v) it.addProperty("default", false) }
    a.updated = now()
    return ok(vehicleJson(v, numberKey))
}

fun Store.cards(r: Req) = myAccount(r)?.let { a -> ok(tree(a.cards.map { vehicleJson(it, "cardNumber") })) } ?: NO_ACCOUNT
fun Store.card(r: Req) = myAccount(r)?.cards?.firstOrNull { it.str("guid") == r.params[0] }?.let { ok(vehicleJson(it, "cardNumber")) }
    ?: wagerError(404, "guid", "No such card.")
fun Store.addCard(r: Req) = addVehicle(r, { it.cards }, "cardNumber")
fun Store.updateCard(r: Req) = updateVehicle(r, { it.cards }, "cardNumber")

fun Store.setCardStatus(r: Req, status: String): Res {
    val c = myAccount(r)?.cards?.firstOrNull { it.str("guid") == r.params[0] } ?: return wagerError(404, "guid", "No such card.")
    c.addProperty("status", status)
    return ok(vehicleJson(c, "cardNumber"))
}

private fun Store.deleteVehicle(r: Req, list: (Account) -> MutableList<JsonObject>): Res {
    val a = myAccount(r) ?: return NO_ACCOUNT
    if (!list(a).removeIf { it.str("guid") == r.params[0] }) return wagerError(404, "guid", "No such funding account.")
    return noContent()
}

fun Store.deleteCard(r: Req) = deleteVehicle(r) { it.cards }
fun Store.banks(r: Req) = myAccount(r)?.let { a -> ok(tree(a.banks.map { vehicleJson(it, "accountNumber") })) } ?: NO_ACCOUNT
fun Store.addBank(r: Req) = addVehicle(r, { it.banks }, "accountNumber")
fun Store.updateBank(r: Req) = updateVehicle(r, { it.banks }, "accountNumber")
fun Store.deleteBank(r: Req) = deleteVehicle(r) { it.banks }

// ---- money ----
fun Store.activityList(r: Req) = myAccount(r)?.let { a -> ok(tree(a.activity.sortedByDescending { it.str("activityDateTimeUtc") })) } ?: NO_ACCOUNT

fun Store.balance(r: Req) = myAccount(r)?.let { ok(balanceJson(it)) } ?: NO_ACCOUNT

private fun txn(b: JsonObject) = (b.str("accountFundingVehiclesGuid") ?: b.str("accountGuid")) to (b.dbl("transactionAmount") ?: 0.0)

/** POST me/deposit {accountFundingVehiclesGuid, transactionAmount, serviceFee, cvv}: an active card or bank account of the user funds it. */
fun Store.deposit(r: Req): Res {
    val a = myAccount(r) ?: return NO_ACCOUNT
    val (guid, amount) = txn(r.body)
    val card = a.cards.firstOrNull { it.str("guid") == guid }
    val source = card ?: a.banks.firstOrNull { it.str("guid") == guid } ?: return wagerError(400, "accountFundingVehiclesGuid", "Choose a card or bank account.")
    if (source.str("status") != "ACTIVE") return wagerError(400, "accountFundingVehiclesGuid", "That funding account is not active.")
    if (amount <= 0) return wagerError(400, "transactionAmount", "Enter an amount to deposit.")
    a.balance += amount
    a.activity += activity(if (card != null) "master" else "bank", "deposit", amount, now())
    return ok(balanceJson(a))
}

/** POST me/withdrawal: to one of the user's active bank accounts, at most the available balance. */
fun Store.withdraw(r: Req): Res {
    val a = myAccount(r) ?: return NO_ACCOUNT
    val (guid, amount) = txn(r.body)
    val bank = a.banks.firstOrNull { it.str("guid") == guid } ?: return wagerError(400, "accountFundingVehiclesGuid", "Choose a bank account.")
    if (bank.str("status") != "ACTIVE") return wagerError(400, "accountFundingVehiclesGuid", "That bank account is not active.")
    if (amount <= 0) return wagerError(400, "transactionAmount", "Enter an amount to withdraw.")
    if (amount > a.balance) return wagerError(400, "transactionAmount", "Insufficient funds.")
    a.balance -= amount
    a.activity += activity("bank", "withdrawal", amount, now())
    return ok(balanceJson(a))
}

/** GET me/gamecredits?pageNumber=&pageResults=: PagingatedResponseCredit (totalRecords, currentPage, pages, data). */
fun Store.gameCredits(r: Req): Res {
    val a = myAccount(r) ?: return NO_ACCOUNT
    val items = a.credits.sortedByDescending { it.str("registeredOn") }
    val size = (r.qi("pageResults") ?: 25).coerceAtLeast(1)
    val pageNo = (r.qi("pageNumber") ?: 1).coerceAtLeast(1)
    return ok(jo("totalRecords" to items.size, "currentPage" to pageNo, "pages" to (items.size + size - 1) / size,
        "data" to items.drop((pageNo - 1) * size).take(size)))
}

/** POST deposit/open-order {amount} (UK): the order is recorded (BackendServer.ukDepositOrders); payment happens elsewhere. */
fun Store.openDepositOrder(r: Req): Res {
    val a = myAccount(r) ?: return NO_ACCOUNT
    val amount = r.body.dbl("amount") ?: 0.0
    if (amount <= 0) return wagerError(400, "amount", "Enter an amount to deposit.")
    ukDepositOrders += jo("account" to a.guid, "amount" to amount, "at" to now().format(STAMP))
    return Res(201)
}

/** POST withdraw/ {amount} (UK). */
fun Store.withdrawUk(r: Req): Res {
    val a = myAccount(r) ?: return NO_ACCOUNT
    val amount = r.body.dbl("amount") ?: 0.0
    if (amount <= 0 || amount > a.balance) return wagerError(400, "amount", if (amount <= 0) "Enter an amount to withdraw." else "Insufficient funds.")
    a.balance -= amount
    a.activity += activity("bank", "withdrawal", amount, now())
    return Res(200)
}
