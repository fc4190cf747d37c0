/*
 * Holds the single User being built across the signup steps. Step fragments copy their fields in
 * through these setters and read user directly to refill their widgets. The setters assign values
 * as given, with no checks, so empty strings and nulls are stored as they are. Location fields are
 * written into user.location without a null check, so that property is non-null.
 */
package com.obvitra.signup

import com.obvitra.user.data.models.User
import java.util.Date

class SignupPresenter {
    public var user = User()

    fun setPromoCode(value: String?){
        user.promoCode = value
    }

    fun setUserBirthday(birthday: Date?) {
        user.birthDate = birthday
    }

    fun setUserFirstName(firstName: String){
        user.firstName = firstName
    }

    fun setUserLastName(lastName: String){
        user.lastName = lastName
    }

    fun setUserAddress1(address: String){
        user.location.address1 = address
    }

    fun setUserAddress2(address: String){
        user.location.address2 = address
    }

    fun setUserCity(city: String){
        user.location.city = city
    }

    fun setUserState(state: String){
        user.location.state = state
    }

    fun setUserPhone(phone: String){
        user.phone = phone
    }

    fun setUserEmail(email: String) {
        user.email = email
    }

    fun setUserCountry(country: String?){
        user.location.country = country
    }

    fun setUserZipCode(zipcode: String?) {
        user.location.zipCode = zipcode
    }

    fun setUserStableName(name: String?){
        user.stableName = name
    }
}
