package kd.macc.cad.algox.mfgfee.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Receives the debug output of one allocation run and writes it to the log under the run's
 * allocation report id, so the lines of concurrent runs can be told apart.
 */
public class DebugInfoMsgHandler {

    private static final Log logger = LogFactory.getLog(DebugInfoMsgHandler.class);

    private final Long reportId;

    public DebugInfoMsgHandler(Long reportId) {
        this.reportId = reportId;
    }

    public void handle(String title, String msg) {
        logger.info(String.format("分配报告%s【%s】%s", reportId, title, msg));
    }
}
