/*
 * Turns a ResultEnum into the platform's error code and business exception.
 */
package kd.hr.bree.business.tool;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.bree.common.constants.ResultEnum;

/**
 * 结果错误工具
 */
public class ResultErrorTool {

    private ResultErrorTool() {
    }

    public static ErrorCode buildErrorCode(ResultEnum resultEnum) {
        return new ErrorCode(resultEnum.getCode(), resultEnum.getMessage());
    }

    public static KDBizException buildKDBizException(ResultEnum resultEnum) {
        return new KDBizException(buildErrorCode(resultEnum));
    }
}
