/*
 * Parses a published topic payload into a PushMessage; a payload that isn't a JSON object makes
 * JSONObject throw.
 */
package messaging

import org.json.JSONObject

// A push as published on a topic: {"title":"…","body":"…","tag":"…","data":{…}}
class PushMessage(val title: String, val body: String, val tag: String?, val data: Map<String, Any?>) {
    companion object {
        fun fromJson(payload: String): PushMessage {
            val json = JSONObject(payload)
            val data = json.optJSONObject("data") ?: JSONObject()
            // A missing title or body becomes an empty string, a missing or JSON-null tag becomes
            // null, and each key of data maps to its raw JSON value.
            return PushMessage(
                json.optString("title"),
                json.optString("body"),
                if (json.isNull("tag")) null else json.getString("tag"),
                data.keys().asSequence().associateWith { data.get(it) },
            )
        }
    }
}
