package com.obvitra.signup

class SignupInformationPresenter(var signupInformationFragment: SignupInformationFragment) : SignupBasePresenter() {

    override fun validateInput(): Boolean {
        val firstName = signupInformationFragment.firstName
        val lastName = signupInformationFragment.lastName
        val address1 = signupInformationFragment.address1
        val city = signupInformationFragment.city
        val state = signupInformationFragment.state
        val phoneNumber = signupInformationFragment.phone

        var errorMessage = mutableListOf<String>()

        // isBlank counts whitespace-only input as missing, so a first name of "  " fails.
        if (firstName.isBlank()){
            errorMessage += "First name required"
        }

        if (lastName.isBlank()){
            errorMessage += "Last name required"
        }

        if (address1.isBlank()){
            errorMessage += "Address is required"
        }

        if (city.isBlank()){
            errorMessage += "City is required"
        }

        if (state.isBlank()){
            errorMessage += "State is required"
        }

        if (phoneNumber.isBlank()){
            errorMessage += "Phone number is required"
        }

        if (errorMessage.count() > 0){
            // The messages are joined one per line, so for example a blank city and phone give two
            // lines.
            signupInformationFragment.showError(errorMessage.joinToString("\n"))
            return false
        }

        return true
    }
}
