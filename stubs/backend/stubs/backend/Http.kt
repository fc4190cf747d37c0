// Part of the backend stand-in (see BackendServer.kt): request/response plumbing and JSON helpers.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.Headers
import java.net.URLDecoder
import java.net.URLEncoder

/** One request as the handlers see it; params are the {} segments of the matched route. */
class Req(val method: String, val path: String, val rawQuery: String?, val headers: Headers, val rawBody: String) {
    var params: List<String> = emptyList()
    val query: Map<String, String> = parseForm(rawQuery ?: "")
    /** JSON object body (Retrofit, Auth0 SDK) or a form body (web-to-case), as one JSON object. */
    val body: JsonObject by lazy {
        if (rawBody.trim().startsWith("{")) runCatching { JsonParser.parseString(rawBody).asJsonObject }.getOrElse { JsonObject() }
        else JsonObject().apply { parseForm(rawBody.trim()).forEach { (k, v) -> addProperty(k, v) } }
    }
    /** The bearer token of the Authorization header, whatever its scheme word ("Bearer", "JWT", "Token"). */
    val token: String? get() = headers.getFirst("Authorization")?.trim()?.split(Regex("\\s+"))?.lastOrNull()

    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun qi(name: String): Int? = q(name)?.toIntOrNull()

    /** This request's URL with some query values replaced (the next/previous links of a page). */
    fun link(changes: Map<String, Any>): String {
        val all = LinkedHashMap<String, String>(query)
        changes.forEach { (k, v) -> all[k] = v.toString() }
        val qs = all.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        return "http://" + (headers.getFirst("Host") ?: "localhost") + path + "?" + qs
    }
}

class Res(val status: Int, val body: String = "", val type: String = "application/json; charset=utf-8")

fun ok(e: JsonElement, status: Int = 200) = Res(status, e.toString())
fun noContent() = Res(204)
/** The API's error shape (APIError: status_code + detail). */
fun detail(status: Int, msg: String) = ok(jo("status_code" to status, "detail" to msg), status)

fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
    val i = it.indexOf('=')
    if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
}

private fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

/** A JSON object of the given pairs; null values are left out, as the app's models default them. */
fun jo(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((k, v) in pairs) if (v != null) add(k, tree(v))
}

fun tree(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().apply { v.forEach { add(tree(it)) } }
    else -> JsonPrimitive(v.toString())
}

fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.int(k: String): Int? = str(k)?.toDoubleOrNull()?.toInt()
fun JsonObject.dbl(k: String): Double? = str(k)?.toDoubleOrNull()
fun JsonObject.bool(k: String): Boolean? = str(k)?.toBooleanStrictOrNull()
fun JsonObject.obj(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.arr(k: String): List<JsonElement> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()

/**
 * One page in the shape of the app's PagingatedResponse (count, next, previous, results). Honours
 * page/page_size, or limit/offset when those are sent; next/previous are full URLs or left out.
 */
fun page(r: Req, items: List<JsonElement>, defaultSize: Int = 25): JsonObject {
    val byOffset = r.q("limit") != null || r.q("offset") != null
    val size = ((if (byOffset) r.qi("limit") else r.qi("page_size")) ?: defaultSize).coerceAtLeast(1)
    val start = (if (byOffset) r.qi("offset") ?: 0 else ((r.qi("page") ?: 1) - 1) * size).coerceAtLeast(0)
    fun at(s: Int) = r.link(if (byOffset) mapOf("offset" to s, "limit" to size) else mapOf("page" to s / size + 1, "page_size" to size))
    return jo(
        "count" to items.size,
        "next" to (if (start + size < items.size) at(start + size) else null),
        "previous" to (if (start > 0) at(maxOf(0, start - size)) else null),
        "results" to items.drop(start).take(size)
    )
}
