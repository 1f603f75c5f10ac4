package kd.ai.gai.core.domain.dto;

/**
 * 提示词输入变量：模板中以 {{变量名}} 引用。
 */
public class PromptInVar {
}
