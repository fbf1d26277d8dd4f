/*
 * Wraps each sign-in endpoint as one POST through ApiClient. Phone numbers are cut down to digits
 * before sending. verifyCode, submitMoreInfo and emailLogin share signIn, which turns the reply's
 * optional user and required buildings array into a SignIn, while requestCode only reports
 * success. A null buildingId in submitMoreInfo drops that key from the body, since org.json
 * removes a key put with null.
 */
package com.garberen.android.api

import com.garberen.android.data.model.Building
import com.garberen.android.data.model.User
import org.json.JSONObject

/** user == null: the phone is verified but no resident has it; buildings are then the app's buildings to register with. */
class SignIn(val user: User?, val buildings: List<Building>)

class Repository {
    fun requestCode(phone: String, onSuccess: () -> Unit, onError: (ApiError) -> Unit) =
        ApiClient.call("POST", "/api/auth/code", JSONObject().put("phone", digits(phone)), { onSuccess() }, onError)

    fun verifyCode(phone: String, code: String, onSuccess: (SignIn) -> Unit, onError: (ApiError) -> Unit) =
        signIn("/api/auth/verify", JSONObject().put("phone", digits(phone)).put("code", code), onSuccess, onError)

    /** 404 from the server (no match) comes back as ApiError(404, ...). */
    fun submitMoreInfo(phone: String, firstName: String, lastName: String, email: String, unit: String,
                       buildingId: String?, onSuccess: (SignIn) -> Unit, onError: (ApiError) -> Unit) =
        signIn("/api/auth/register", JSONObject().put("phone", digits(phone)).put("firstName", firstName)
            .put("lastName", lastName).put("email", email).put("unit", unit).put("buildingId", buildingId),
            onSuccess, onError)

    fun emailLogin(email: String, password: String, onSuccess: (SignIn) -> Unit, onError: (ApiError) -> Unit) =
        signIn("/api/auth/login", JSONObject().put("email", email).put("password", password), onSuccess, onError)

    /**
     * Keeps only digit characters, so "+1 (23) 4-5" becomes "12345".
     */
    private fun digits(phone: String) = phone.filter { it.isDigit() }

    /**
     * A missing "buildings" array or a missing required user field throws JSONException inside the
     * success callback on the main thread, and onError is not called for it.
     */
    private fun signIn(path: String, body: JSONObject, onSuccess: (SignIn) -> Unit, onError: (ApiError) -> Unit) =
        ApiClient.call("POST", path, body, { json ->
            val user = json.optJSONObject("user")?.let {
                // avatarUrl is the only optional user field: optString with a null fallback gives
                // null when it is absent.
                User(it.getString("id"), it.getString("name"), it.getString("email"), it.getString("phone"),
                    it.optString("avatarUrl", null))
            }
            onSuccess(SignIn(user, json.getJSONArray("buildings").mapObjects {
                Building(it.getString("id"), it.getString("name"), it.getBoolean("therapyAllowed"))
            }))
        }, onError)
}
