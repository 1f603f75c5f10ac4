/*
 * Builds option lists for form drop-downs covering language models, embedding models, variable
 * field types and output field types. The two model lists filter the LLM enum by its active flag
 * and model type, and mark each caption by whether the model number appears in the instance list
 * from AiccInstanceService. The two field-type lists turn every enum constant into one option.
 * Each method throws a KDBizException with an init error code when its enum has no constants.
 */
package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.field.type.FieldType;
import kd.ai.gai.core.enuz.field.type.OutFieldType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.service.AiccInstanceService;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;

public class GaiFieldTypeInitUtils {

    /**
     * @Description: 创建模型下拉框
     * @Return: java.util.List<kd.bos.form.field.ComboItem>
     */
    public static List<ComboItem> createLlmComboItem() {
        LLM[] llms = LLM.values();
        if (llms.length > 0) {
            // Configured instances are fetched once per call, before the loop, and each model is
            // checked against them by its number.
            List<String> instanceList = AiccInstanceService.getAiccInstanceList();
            List<ComboItem> list = new ArrayList<>(llms.length);
            for (LLM llm : llms) {
                // Only active models of the LLM type are listed, so the result can be empty even
                // though the enum is not.
                if (llm.isActive() && llm.getModelType() == LLM.ModelType.LLM) {
                    ComboItem comboItem = new ComboItem();
                    // The caption gets a configured (已配置) suffix when the model number is in the
                    // instance list and a not-configured (未配置) suffix otherwise; the option value
                    // is the model number.
                    if (instanceList.contains(llm.getNumber())) {
                        comboItem.setCaption(new LocaleString(llm.getName() + "（已配置）"));
                    } else {
                        comboItem.setCaption(new LocaleString(llm.getName() + "（未配置）"));
                    }
                    comboItem.setValue(llm.getNumber());
                    list.add(comboItem);
                }
            }
            return list;
        } else {
            // Reached only when the LLM enum declares no constants.
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getCode(), GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getMsg());
            throw new KDBizException(errorCode);
        }
    }

    /**
     * @Description:创建向量模型下拉框
     * @Return: java.util.List<kd.bos.form.field.ComboItem>
     */
    public static List<ComboItem> createEmbeddingComboItem() {
        LLM[] llms = LLM.values();
        if (llms.length > 0) {
            List<String> instanceList = AiccInstanceService.getAiccInstanceList();
            List<ComboItem> list = new ArrayList<>(llms.length);
            for (LLM llm : llms) {
                // Same filtering as the language-model list but keeping embedding models only, so
                // a model never appears in both lists.
                if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING) {
                    ComboItem comboItem = new ComboItem();
                    if (instanceList.contains(llm.getNumber())) {
                        comboItem.setCaption(new LocaleString(llm.getName() + "（已配置）"));
                    } else {
                        comboItem.setCaption(new LocaleString(llm.getName() + "（未配置）"));
                    }
                    comboItem.setValue(llm.getNumber());
                    list.add(comboItem);
                }
            }
            return list;
        } else {
            // Uses the same language-model init error code as the chat model list.
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getCode(), GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getMsg());
            throw new KDBizException(errorCode);
        }
    }

    /**
     * 创建变量类型下拉选项
     */
    public static List<ComboItem> createVarTypeComboItem() {
        VarFieldType[] types = VarFieldType.values();
        if (Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);
            // Every constant becomes an option in declaration order, with its display name as
            // caption and its type code as the stored value; nothing is filtered.
            for (FieldType type : types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getName()));
                comboItem.setValue(type.getType());
                list.add(comboItem);
            }
            return list;
        } else {
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.VAR_FIELD_TYPE_INIT_ERROR.getCode(), GaiErrorCode.VAR_FIELD_TYPE_INIT_ERROR.getMsg());
            throw new KDBizException(errorCode);
        }
    }

    /**
     * 创建出参类型下拉选项
     */
    public static List<ComboItem> createOutTypeComboItem() {
        OutFieldType[] types = OutFieldType.values();
        if (Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);
            // Builds output type options the same way as the variable list, one option per
            // constant in declaration order.
            for (FieldType type : types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getName()));
                comboItem.setValue(type.getType());
                list.add(comboItem);
            }
            return list;
        } else {
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.OUT_FIELD_TYPE_INIT_ERROR.getCode(), GaiErrorCode.OUT_FIELD_TYPE_INIT_ERROR.getMsg());
            throw new KDBizException(errorCode);
        }
    }

}
