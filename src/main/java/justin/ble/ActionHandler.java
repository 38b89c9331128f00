/*
 * Response handler that logs every state machine transition at debug level.
 */
package justin.ble;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Logs each transition a state machine makes.
 */
public class ActionHandler implements ResponseHandler<State> {
    private final Logger logger = LoggerFactory.getLogger(ActionHandler.class);

    @Override
    public void handleResponse(ProtocolEvent event, Describable from, Describable to, State context) {
        // Each part prints through its toString, giving a line such as "context: FROM --EVENT-->
        // TO".
        logger.debug(context + ": " + from + " --" + event + "--> " + to);
    }
}
