package config

object AppConfig {
    // The name of each app is the prefix of its push topics.
    enum class App { BRIRIVO }

    fun currentApp(): App = App.BRIRIVO

    fun projectIdKey(): String = "projectId"

    fun deviceUuidKey(): String = "deviceUuid"

    fun ecobonuzUuidKey(): String = "ecobonuzUuid"

    /**
     * Holds one stored entry per tag, e.g. tag "offers" gives "message-offers".
     */
    fun messageKey(tag: String): String = "message-$tag"
}
