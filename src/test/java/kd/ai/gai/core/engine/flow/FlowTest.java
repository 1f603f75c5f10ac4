/*
 * Checks the Flow designer model, where actions sit between fixed start and end nodes and are
 * joined by transfers. Actions can be appended, inserted before another node, moved, and deleted,
 * and each deletion relinks the transfers around the removed node. A flow that holds typed actions
 * must survive a Base64 JSON round trip with its order, each subclass's fields and its links
 * intact. The flow refuses work before initNewFlow, refuses unknown node or transfer ids, and
 * refuses stored JSON that names a non-Action class or lacks the class-name key.
 */
package kd.ai.gai.core.engine.flow;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowTest {

    /**
     * Node ids in the order actionList walks them; tests compare these lists to see the effect of
     * moves and deletes.
     */
    private static List<Integer> order(Flow flow) {
        return flow.actionList().stream().map(Node::getId).collect(Collectors.toList());
    }

    /**
     * Runs the call, requires a KDBizException and returns its code, so tests compare error codes
     * rather than messages.
     */
    private static String code(Runnable run) {
        return assertThrows(KDBizException.class, run::run).getErrorCode().getCode();
    }

    @Test
    void designedFlowSurvivesSerialization() {
        Flow flow = new Flow().initNewFlow();
        LLMAction llm = flow.appendLLMAction();
        llm.setLlmPromptId(42L);
        llm.setStream(true);
        JavaPluginAction java = flow.appendJavaPluginAction();
        java.setActionId(7L);
        // insertMessageAction places the new node before the given one; the asserts below expect
        // the order LLM, message, Java.
        MessageAction msg = flow.insertMessageAction(java);
        Var var = new Var();
        var.setName("v");
        var.setValue("hello");
        msg.setVarList(Collections.singletonList(var));

        // The Base64 round trip carries the whole flow, including fields that exist only on the
        // action subclasses.
        Flow restored = JsonUtil.fromBase64String(JsonUtil.toBase64String(flow));
        List<Action> actions = restored.actionList();
        assertEquals(order(flow), order(restored));
        assertEquals(42L, ((LLMAction) actions.get(0)).getLlmPromptId());
        assertTrue(((LLMAction) actions.get(0)).isStream());
        assertEquals("hello", ((MessageAction) actions.get(1)).getVarList().get(0).getValue());
        assertEquals(7L, ((JavaPluginAction) actions.get(2)).getActionId());
        // The last action still leads to the end node, so the transfers survived the round trip.
        assertEquals(restored.getEnd(), restored.nextNode(actions.get(2).getId()));
    }

    @Test
    void nodesMoveUpAndDownWithinTheEnds() {
        Flow flow = new Flow().initNewFlow();
        int a = flow.appendMessageAction().getId();
        int b = flow.appendMessageAction().getId();
        int c = flow.appendMessageAction().getId();
        // The first action cannot move above start and the last cannot move below end, so neither
        // call changes the order a, b, c.
        flow.upNode(a);
        flow.downNode(c);
        assertEquals(Arrays.asList(a, b, c), order(flow));
        // Moving c up swaps it with b, giving a, c, b.
        flow.upNode(c);
        assertEquals(Arrays.asList(a, c, b), order(flow));
        // Moving a down swaps it with c, giving c, a, b.
        flow.downNode(a);
        assertEquals(Arrays.asList(c, a, b), order(flow));
    }

    @Test
    void deleteRelinksAndRefusesEnds() {
        Flow flow = new Flow().initNewFlow();
        int a = flow.appendMessageAction().getId();
        int b = flow.appendMessageAction().getId();
        int c = flow.appendMessageAction().getId();
        // Deleting start or end returns false instead of throwing.
        assertFalse(flow.deleteNode(flow.getStart().getId()));
        assertFalse(flow.deleteNode(flow.getEnd().getId()));
        // The count before any deletion, so the test can show that each delete removes exactly one
        // transfer.
        int transfers = flow.getTransfers().size();

        // Removing b drops its incoming and outgoing transfers and adds one from a to c, a net
        // loss of one.
        assertTrue(flow.deleteNode(b));
        assertEquals(Arrays.asList(a, c), order(flow));
        assertEquals(transfers - 1, flow.getTransfers().size());
        assertTrue(flow.deleteNode(c));
        assertEquals(flow.getEnd(), flow.nextNode(a));
        assertTrue(flow.deleteNode(a));
        assertEquals(flow.getEnd(), flow.nextNode(flow.getStart().getId()));
        // With every action gone, only the start-to-end transfer remains.
        assertEquals(1, flow.getTransfers().size());
    }

    @Test
    void unknownIdsAndBadDataAreRefused() {
        Flow flow = new Flow();
        // Without initNewFlow there is no start or end node to attach to, so the append fails with
        // FLOW_NOT_INIT.
        assertEquals(Errors.FLOW_NOT_INIT.getCode(), code(flow::appendMessageAction));
        flow.initNewFlow().appendMessageAction();
        // Built with dummy arguments only to read the code.
        String idCode = Errors.idNotExisted("", 0).getCode();
        // Moving the end node up is refused with the same code as an unknown id.
        assertEquals(idCode, code(() -> flow.upNode(flow.getEnd().getId())));
        assertEquals(idCode, code(() -> flow.findTransferById(99)));

        // A stored flow may only name Action classes of the flow package.
        String json = JsonUtil.toJson(flow);
        // Renaming the action's class to Start names a flow class that is not an Action, which
        // gives notSupportActionType.
        assertEquals(Errors.notSupportActionType("").getCode(),
                code(() -> JsonUtil.fromJson(json.replace("\"MessageAction\"", "\"Start\""), Flow.class)));
        // Renaming the className key removes the type tag, which gives actionJsonDataError; the
        // string is Base64-encoded by hand because fromBase64String takes that form.
        assertEquals(Errors.actionJsonDataError("").getCode(),
                code(() -> JsonUtil.fromBase64String(Base64.getEncoder().encodeToString(
                        json.replace("\"className\"", "\"kind\"").getBytes()))));
    }
}
