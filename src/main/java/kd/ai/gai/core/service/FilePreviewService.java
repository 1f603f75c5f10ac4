/*
 * Builds preview links for attachment paths by joining a file server base configured per tenant, a
 * fixed preview path and the URL-encoded path as the single query parameter.
 */
package kd.ai.gai.core.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

/**
 * 文件预览地址
 */
public class FilePreviewService {

    private static final Log log = LogFactory.getLog(FilePreviewService.class);

    /**
     * 文件服务器地址的配置项，例如 http://host:port/fileserver
     */
    private static final String FILE_SERVER_KEY = "gai.fileserver.url";

    private static final String PREVIEW_PATH = "/preview";

    private FilePreviewService() {
    }

    /**
     * 按文件服务器地址和附件路径生成预览地址：{文件服务器}/preview?path={路径}。
     * 例如文件服务器 "http://fs:8100/fileserver" 和路径 "/repo/a b.pdf" 得到
     * "http://fs:8100/fileserver/preview?path=%2Frepo%2Fa+b.pdf"。没有配置文件服务器时地址是相对地址
     * （"/preview?path=..."）。路径为空时返回 ""。
     */
    public static String getPreviewUrl(String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        // The base is looked up with the tenant id of the current request on every call. It is
        // joined as is, so a base ending in "/" gives "//preview".
        String server = SystemPropertyUtils.getProptyByTenant(FILE_SERVER_KEY, RequestContext.get().getTenantId());
        if (StringUtils.isEmpty(server)) {
            log.warn("未配置文件服务器地址 {}，预览地址使用相对路径", FILE_SERVER_KEY);
            server = "";
        }
        // With only one parameter, the map serves to hand the path to buildUrlQueryString, which
        // encodes it as in the example above.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("path", path);
        return server + PREVIEW_PATH + "?" + GaiUtils.buildUrlQueryString(params);
    }
}
