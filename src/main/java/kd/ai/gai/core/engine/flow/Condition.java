/*
 * A serializable condition whose isMet method returns true with no check at all.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

public class Condition implements Serializable {

    /**
     * 条件是否满足
     */
    public boolean isMet(){
        return true;
    }
}
