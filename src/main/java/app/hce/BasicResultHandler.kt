package app.hce

/**
 * The manager for an event manager that is told results only.
 */
class BasicResultHandler(keyRetriever: KeyRetriever, eventManager: EventManager) : HceManager() {

    init {
        // Runs at construction, so a handler is ready for use as soon as it is made.
        setup(keyRetriever, eventManager)
    }
}
