/*
 * Wraps a JSONObject so that reading an absent key returns the given default instead of throwing
 * JSONException; a present key holding the wrong type still throws.
 */
package anniversary

import org.json.JSONObject

class JsonAccessor(val data: JSONObject) {
    fun getInt(key: String, default: Int = 0) =
        if (data.has(key)) data.getInt(key) else default

    fun getString(key: String, default: String = "") =
        if (data.has(key)) data.getString(key) else default

    override fun toString(): String {
        return data.toString()
    }
}
