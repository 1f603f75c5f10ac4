/*
 * Checks how HandlerFactory dispatches messages. A message class with no handler mapped to it is
 * refused with the handler-not-existed error code. A callback message that is written to JSON and
 * read back as its base type LLMParsedMessage comes back as its own class with its fields intact.
 * Routing it then makes its chat's handler push an error that carries the message's error code.
 */
package kd.ai.gai.core.engine;

import java.util.Collections;

import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandlerFactoryTest extends GaiTestBase {

    @Test
    void messagesWithoutHandlerFail() {
        // The error is built only to read its code; the empty argument is not part of the code
        // being compared.
        String code = Errors.handlerNotExistedError("").getCode();
        // An anonymous subclass has its own class, so no handler can be registered for it.
        Message unknown = new Message() {
        };
        // Only the error code matters here; the context values just satisfy Context.create.
        Context context = Context.create(1L, "rootH", "pageH", "bizH", Collections.emptyList());
        assertEquals(code, assertThrows(KDBizException.class,
                () -> HandlerFactory.runHandler(context, unknown)).getErrorCode().getCode());
    }

    @Test
    void cachedCallbackMessageRoutesByItsOwnClass() {
        Context context = Context.create(1L, "rootH", "pageH", "bizH", Collections.emptyList());
        ChatCallbackMessage cached = new ChatCallbackMessage();
        cached.setChatSessionId(context.getChatSessionId());
        cached.setUserInput("hi");
        cached.setErrCode("E42");

        // Reading back as the base type only works if the JSON records the concrete class;
        // callback routes on that class.
        LLMParsedMessage restored = JsonUtil.fromJson(JsonUtil.messageToJson(cached), LLMParsedMessage.class);
        assertTrue(restored instanceof ChatCallbackMessage);
        assertEquals("hi", ((ChatCallbackMessage) restored).getUserInput());
        // ChatHandler reports the failed answer of its chat to the page.
        HandlerFactory.callback(restored);
        // Passes only when a push of type error carries the code E42 that was set on the cached
        // message.
        awaitPush("error", data -> "E42".equals(data.getString("code")));
    }
}
