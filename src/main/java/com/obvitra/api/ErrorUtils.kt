package com.obvitra.api

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.obvitra.api.models.APIError
import retrofit2.HttpException

/**
 * Turns a failed call into an APIError. Null when the error carries no HTTP response (e.g. no
 * network), so callers fall back to their own message. The error body can be read only once.
 */
class ErrorUtils {
    companion object {
        /**
         * The HttpException itself, or the one it wraps.
         */
        private fun httpExceptionOf(error: Throwable?): HttpException? =
            error as? HttpException ?: error?.cause as? HttpException

        /**
         * Reads a JSON error body such as {"detail": "..."}; without a status_code in the body, the
         * HTTP status is used.
         */
        fun parseApiError(error: Throwable?): APIError? {
            val httpException = httpExceptionOf(error) ?: return null
            val apiError = try {
                // string() consumes the body, so only one of parseApiError and parseApiErrorString
                // can read a given error. A null body makes fromJson return null, which becomes an
                // empty APIError.
                Gson().fromJson(httpException.response()?.errorBody()?.string(), APIError::class.java)
            } catch (e: JsonParseException) {
                null
            } ?: APIError()
            // E.g. a 404 whose body has no status_code gets statusCode 404.
            apiError.statusCode = apiError.statusCode ?: httpException.code()
            return apiError
        }

        /**
         * For APIs that answer an error with a plain (or quoted) string: the string is the detail.
         */
        fun parseApiErrorString(error: Throwable?): APIError? {
            val httpException = httpExceptionOf(error) ?: return null
            val body = httpException.response()?.errorBody()?.string()
            // E.g. the body "Invalid code", quotes included, gives the detail Invalid code.
            return APIError(httpException.code(), body?.trim()?.removeSurrounding("\""))
        }
    }
}
