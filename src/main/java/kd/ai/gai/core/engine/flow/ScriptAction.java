/*
 * An Action subtype with no fields of its own, carrying only inherited node data.
 */
package kd.ai.gai.core.engine.flow;

public class ScriptAction extends Action {
}
