/*
 * Downloads one file from its sourcePath URL with OkHttp, hands the body stream to FileUtil.save,
 * and reports failures through the same FileListener.
 */
package io.dcloud.debug;

import io.dcloud.common.util.PdrUtil;
import io.dcloud.debug.model.CMDModel;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetUtil {
    // 创建OkHttpClient实例
    private final OkHttpClient okHttpClient;

    public NetUtil() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * execute is synchronous, so this blocks the calling thread until the whole file is saved; it
     * must not run on the Android main thread.
     */
    public void download(CMDModel.ContentsModel.ProjectModel project, final CMDModel.ContentsModel.FileinfoModel file, CMDModel.ContentsModel.app app, String extras, final FileUtil.FileListener listener) {
        String fileUrl = file.getSourcePath();
        // 检查URL是否为空
        if (PdrUtil.isEmpty(file.getSourcePath())) {
            listener.callback(project,file,app,Constant.FAIL,"sourcePath is empty");
        } else {
            // 创建Request对象
            Request request = new Request.Builder()
                    .url(fileUrl)
                    .build();

            try {
                // 发起同步请求并获取Response对象
                Response response = okHttpClient.newCall(request).execute();
                // 检查响应状态码
                if (response.code() == 200) {
                    // 获取响应体
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // 将下载的数据保存到文件
                        FileUtil.save(project,file,app,extras,responseBody.byteStream(), listener);
                    }
                } else {
                    listener.callback( project,file,app,Constant.FAIL,"download error code is " + response.code());
                }
                // Closed after save has consumed the stream; an IOException thrown by execute is
                // reported below instead.
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
                listener.callback(project,file,app,Constant.FAIL,e.getMessage());
            }
        }
    }
}
