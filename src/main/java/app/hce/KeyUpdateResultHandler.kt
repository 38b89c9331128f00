package app.hce

/**
 * The manager for an event manager that is also told of updated keys.
 */
class KeyUpdateResultHandler(
    keyRetriever: KeyRetriever,
    eventManager: ResultWithKeyUpdateCallbacks
) : HceManager() {

    init {
        // Same setup as BasicResultHandler, with an event manager also told of key updates.
        setup(keyRetriever, eventManager)
    }
}
