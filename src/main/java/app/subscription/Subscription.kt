package app.subscription

/**
 * Handle returned after a BLE subscription is created successfully.
 */
class Subscription(
    val unsubscribeBlock: () -> Unit
)
