package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.service.AutoSetManuVersionService;
import kd.bos.exception.KDBizException;
import kd.fi.gl.service.BalanceService;
import kd.macc.sca.service.CostCalcService;
import kd.mmc.pdm.service.ConfigCodeSearchService;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.DispatchServiceHelper}: calls a
 * service of another application. Single process: the call goes straight to the small stand-in of
 * that service in this JVM (packages kd.fi.gl, kd.bd.mpdm, kd.macc.sca, kd.mmc.pdm under stubs/).
 */
public class DispatchServiceHelper {

    /** A business service, named by cloud, application, service and method. */
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        switch (cloudId + "/" + appId + "/" + serviceName + "." + methodName) {
            case "fi/gl/BalanceService.getBalance":
                return BalanceService.getBalance((String) args[0]);
            case "bd/mpdm/IAutoSetManuVersionService.getBatchManuVersion":
                return AutoSetManuVersionService.getBatchManuVersion((List<Map<String, Object>>) args[0]);
            case "macc/sca/CostCalcService.periodEndCalc":
                return CostCalcService.periodEndCalc((String) args[0]);
            default:
                throw new KDBizException(String.format("No service %s.%s in app %s of cloud %s.", serviceName,
                        methodName, appId, cloudId));
        }
    }

    /** A service found through the service factory of the given package, by application, service and method. */
    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... args) {
        switch (appId + "/" + serviceName + "." + methodName) {
            case "pdm/ConfigCodeSearchService.getDefaultConfigCode":
                return ConfigCodeSearchService.getDefaultConfigCode((String) args[0]);
            default:
                throw new KDBizException(String.format("No service %s.%s in app %s (%s).", serviceName, methodName,
                        appId, factoryPackage));
        }
    }
}
