/*
 * Checks the combo items GaiFieldTypeInitUtils builds. Model and embedding items use the LLM
 * numbers in enum order and add to each caption whether AICC has a service with that number.
 * Variable and output type items carry fixed codes with localized captions.
 */
package kd.ai.gai.core.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.db.DB;
import kd.bos.form.field.ComboItem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GaiFieldTypeInitUtilsTest extends GaiTestBase {

    private static List<String> values(List<ComboItem> items) {
        return items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Returns the localized caption of the item whose value is the model's number, failing with
     * AssertionError if no such item exists.
     */
    private static String caption(List<ComboItem> items, LLM llm) {
        return items.stream().filter(i -> llm.getNumber().equals(i.getValue())).findFirst()
                .orElseThrow(AssertionError::new).getCaption().getLocaleValue();
    }

    @Test
    void modelItemsAreTheChatModelsMarkedByWhatAiccServes() {
        List<ComboItem> items = GaiFieldTypeInitUtils.createLlmComboItem();
        // Only the eight chat models are listed; neither embedding model appears here.
        assertEquals(Arrays.asList("gpt_35_turbo", "gpt_35_turbo_16k", "gpt_4", "gpt_4_32k", "ernie_bot",
                "ernie_bot_with_system", "qwen_plus", "kingdee_model"), values(items));
        assertEquals("Azure GPT-4（已配置）", caption(items, LLM.AZURE_GPT_4));

        // A model AICC no longer serves is still offered, marked not configured.
        String hidden = "off-" + LLM.KINGDEE_MODEL.getNumber();
        DB.update(ROUTE, "update t_aicc_service set fnumber=? where fnumber=?", new Object[]{hidden, LLM.KINGDEE_MODEL.getNumber()});
        try {
            items = GaiFieldTypeInitUtils.createLlmComboItem();
            assertEquals("金蝶大模型（未配置）", caption(items, LLM.KINGDEE_MODEL));
        } finally {
            DB.update(ROUTE, "update t_aicc_service set fnumber=? where fnumber=?", new Object[]{LLM.KINGDEE_MODEL.getNumber(), hidden});
        }
    }

    @Test
    void embeddingVarAndOutTypeItems() {
        List<ComboItem> embeddings = GaiFieldTypeInitUtils.createEmbeddingComboItem();
        assertEquals(Arrays.asList("text_embedding_ada_002", "embedding_v1"), values(embeddings));
        assertEquals("百度 Embedding V1（已配置）", caption(embeddings, LLM.BAIDU_EMBEDDING_V1));

        List<ComboItem> varTypes = GaiFieldTypeInitUtils.createVarTypeComboItem();
        // The caption check below relies on this order, with number at index 1.
        assertEquals(Arrays.asList("text", "number", "date"), values(varTypes));
        assertEquals("数值", varTypes.get(1).getCaption().getLocaleValue());

        List<ComboItem> outTypes = GaiFieldTypeInitUtils.createOutTypeComboItem();
        assertEquals(Arrays.asList("text", "json"), values(outTypes));
        assertEquals("JSON", outTypes.get(1).getCaption().getLocaleValue());
    }
}
