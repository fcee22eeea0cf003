package events

// In-process event bus: post hands the data to each listener registered under the event's name.
object AppEvents {
    private val listeners = mutableMapOf<String, MutableList<(Any?) -> Unit>>()

    fun on(name: String, listener: (Any?) -> Unit) {
        listeners.getOrPut(name) { mutableListOf() }.add(listener)
    }

    fun post(name: String, data: Any?) {
        // Iterates a copy, so a listener may register further listeners during a post.
        listeners[name]?.toList()?.forEach { it(data) }
    }
}
