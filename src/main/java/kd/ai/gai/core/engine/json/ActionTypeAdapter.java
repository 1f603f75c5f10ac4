package kd.ai.gai.core.engine.json;

import kd.ai.gai.core.engine.flow.Action;

/**
 * Keeps the concrete node class of each Action in a flow, so a restored flow holds the same
 * LLMAction, JavaPluginAction or MessageAction it was saved with.
 */
class ActionTypeAdapter extends SubclassTypeAdapter<Action> {

    ActionTypeAdapter() {
        super(Action.class);
    }
}
