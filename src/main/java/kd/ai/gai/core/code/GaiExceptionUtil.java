/*
 * Converts GaiErrorCode values into the platform ErrorCode and throws KDBizException built from
 * them. buildErr and throwGaiException copy the code and message unchanged. buildCvpErr builds
 * codes under a separate ai.cvp prefix, and checkCondition throws only when its condition is
 * false.
 */
package kd.ai.gai.core.code;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @description:异常封装
 */
public class GaiExceptionUtil {


    public static ErrorCode buildErr(GaiErrorCode errorCode){
        return new ErrorCode(errorCode.getCode(), errorCode.getMsg());
    }

    public static void throwGaiException(GaiErrorCode errorCode){
        throw new KDBizException(new ErrorCode(errorCode.getCode(), errorCode.getMsg()));
    }

    public static ErrorCode buildCvpErr(int code, String msg) {
        // The int is formatted into the code; for example 12 becomes "ai.cvp.12".
        return  new ErrorCode(String.format("ai.cvp.%s", code), msg);
    }

    /**
     * Guard helper: a true condition returns normally, and a false one throws with falseThrow's
     * code and message.
     */
    public static void checkCondition(boolean condition,GaiErrorCode falseThrow){
        if(!condition){
            throw new KDBizException(new ErrorCode(falseThrow.getCode(), falseThrow.getMsg()));
        }
    }



}
