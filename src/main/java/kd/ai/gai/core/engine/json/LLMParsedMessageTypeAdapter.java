package kd.ai.gai.core.engine.json;

import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

/**
 * Keeps the concrete callback message class, so a cached callback message is routed to the
 * handler of the type it was created as.
 */
class LLMParsedMessageTypeAdapter extends SubclassTypeAdapter<LLMParsedMessage> {

    LLMParsedMessageTypeAdapter() {
        super(LLMParsedMessage.class);
    }
}
