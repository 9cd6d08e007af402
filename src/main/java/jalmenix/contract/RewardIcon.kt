/*
 * Fixed set of reward icons, each pairing a string id with a Russian display label.
 */
package jalmenix.contract

enum class RewardIcon(val id: String, val label: String) {
    PHONE("reward-phone", "Телефон"),
    CINEMA("reward-cinema", "Кино"),
    WATERPARK("reward-waterpark", "Аквапарк"),
    ICE_CREAM("reward-icecream", "Мороженое"),
    SURPRISE("reward-surprise", "Подарок"),
}
