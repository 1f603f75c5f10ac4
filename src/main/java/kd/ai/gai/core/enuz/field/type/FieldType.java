/*
 * Lets input and output variable type enums be handled alike.
 */
package kd.ai.gai.core.enuz.field.type;

/**
 * 下拉框字段类型：getName 为显示名称，getType 为保存的取值。
 */
public interface FieldType {

    String getName();

    String getType();
}
