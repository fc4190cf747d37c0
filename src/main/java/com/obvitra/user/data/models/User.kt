/*
 * User is a Gson-mapped, Serializable account model holding profile, points and tier fields. The
 * tier fields default to sample values until the server sends real ones. It also tracks who the
 * user follows in two forms, a list and a map keyed by userId, and setFollowUsers, addFollowUser
 * and removeFollowUser keep the two in step. Stables are read from the repository cache on each
 * access.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.api.UsersApiClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.Date

data class User(
    var id: Int? = null,
    @SerializedName("email")
    var email: String? = "",
    @SerializedName("first_name")
    var firstName: String? = "",
    @SerializedName("last_name")
    var lastName: String? = "",
    var location: Location = Location(),
    var phone: String? = null,
    @SerializedName("birthdate")
    var birthDate: Date? = Date(),
    @SerializedName("password")
    var password: String? = "",
    @SerializedName("stable_name")
    var stableName: String? = "",
    @SerializedName("auth0_id")
    var auth0Id: String? = "",
    @SerializedName("deposit_limit")
    var depositLimit: Int? = null,
    var country: String? = null,
    var county: String? = null,
    var profile: UserProfile? = null,
    @SerializedName("stable_points")
    var stablePoints: Int? = 0,
    @SerializedName("total_stable_points")
    var totalStablePoints: Int? = 0,
    @SerializedName("rank")
    var rank: Int? = 0,
    @SerializedName("is_admin")
    var isAdmin: Boolean? = false,
    @SerializedName("next_tier_progress")
    var nextTierProgress: Double? = 0.6,
    @SerializedName("current_tier")
    var currentTier: String? = "gold",
    @SerializedName("tiers")
    var tiers: List<TierAttributes>? = arrayListOf(
        TierAttributes("silver", 0.1f, true),
        TierAttributes("gold", 0.3f, true),
        TierAttributes("platinum", 0.5f, true),
        TierAttributes("diamond", 0.7f, true),
        TierAttributes("vip", 0.9f, false)
    ),
    @SerializedName("Promo_code")
    var promoCode: String? = null
) : Serializable {

    // Stays null until setFollowUsers runs, so callers must handle a missing list.
    private var _followUsers: ArrayList<FollowUser>? = null
    val followUsers: ArrayList<FollowUser>?
        get() = _followUsers
    private var _followUsersMap: MutableMap<Int, FollowUser>? = null
    val followUsersMap: MutableMap<Int, FollowUser>
        get() {
            // The map is created lazily, so callers always get a non-null map, even before any
            // follows are loaded.
            if (_followUsersMap == null) {
                _followUsersMap = HashMap()
            }
            return _followUsersMap!!
        }
    val fullName: String
        get() {
            // Both parts are required: firstName "Ann" with a null lastName gives "", not "Ann".
            if (firstName.isNullOrEmpty() || lastName.isNullOrEmpty()) {
                return ""
            }
            return firstName + " " + lastName
        }

    fun setFollowUsers(users: ArrayList<FollowUser>?) {
        _followUsers = users
        // Keys by userId, and a later entry with the same id replaces an earlier one. A null list
        // leaves an empty map, while a null userId throws.
        _followUsersMap = users?.associateBy { it.userId!! } as MutableMap<Int, FollowUser>? ?: HashMap()
    }

    val stables: ArrayList<Stable>
        get() {
            // Looked up in the cache on every access rather than stored on the user.
            return StablesRepository.getInstance().getStablesForUserFromCache(this)
        }

    // This fetches on the io scheduler and applies the result on the main thread. On error the
    // follows stay as they were.
    fun loadFollowUsers() {
        UsersApiClient.getInstance().getUserFollowsUsers(null, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { null }
            .subscribe({ response -> setFollowUsers(response.results) }, {})
    }

    fun isReadOnlyAdmin(): Boolean {
        // A missing admin flag counts as false.
        return isAdmin ?: false
    }

    fun addFollowUser(followUser: FollowUser?) {
        if (followUser != null) {
            // The list is only appended once it has been loaded, but the map is always updated, so
            // the map can hold entries that the list lacks.
            if (_followUsers != null) {
                _followUsers!!.add(followUser)
            }
            followUsersMap[followUser.userId!!] = followUser
        }
    }

    fun removeFollowUser(followUser: FollowUser) {
        if (_followUsers != null) {
            _followUsers!!.remove(followUser)
        }
        // Removes by userId, so any map entry with that id goes, even if it is a different object.
        followUsersMap.remove(followUser.userId!!)
    }

}
