/*
 * Supplies the push topic, which is always GENERAL.
 */
package topics

object PushTopicProvider {
    enum class Topic { GENERAL }

    val currentTopic: Topic = Topic.GENERAL
}
