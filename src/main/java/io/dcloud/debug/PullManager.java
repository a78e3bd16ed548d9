package io.dcloud.debug;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.debug.model.CMDModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class PullManager {

    /**
     * Joined with ip, ":" and port in initWebSocket to form the request URL.
     */
    private static final String prefix = "ws://";

    /**
     * Both are replaced on each execute(); the handler runs on the looper of processOperation.
     */
    private OperationHandler operationHandler;
    private HandlerThread processOperation;

    private Context context;
    private String ip;
    private String port;
    private String rootPath;
    private WebSocket webSocket;
    /**
     * Set true in onOpen and false in close, onClosed and onFailure; isConnection also needs a
     * non-null webSocket.
     */
    private boolean wsConnection;
    private WebSocketService.WSBinderListener listener;
    /**
     * Null until getFirstCMDModel runs on the first onOpen; then the same object is attached to
     * every outgoing model.
     */
    private CMDModel.MobileModel mobileModel;
    /**
     * Holds path plus name of each non-full-package file reported with code 101; joined by
     * boxFileItem for a "current" refresh and cleared at the end of every reload callback.
     */
    private final List<String> cacheFinishFile = new ArrayList<>();
    /**
     * Counts ping/pong failures in a row; onOpen sets it back to 0.
     */
    private int reConnect = 0;
    /**
     * Synchronized because the worker thread adds to it through sendDelay while the main thread
     * reads and clears it.
     */
    private final List<CMDModel> cmdModels = Collections.synchronizedList(new ArrayList<CMDModel>());
    /**
     * True while a delayed send is posted; volatile so the worker thread sees the main thread
     * clearing it.
     */
    private volatile boolean isWaiting = false;

    public PullManager(Context context, String ip, String port, String rootPath, WebSocketService.WSBinderListener listener) {
        this.context = context;
        this.ip = ip;
        this.port = port;
        this.rootPath = rootPath;
        this.listener = listener;
    }

    public void setListener(WebSocketService.WSBinderListener listener) {
        this.listener = listener;
    }

    /**
     * With an empty ip or port it reports fail code 2 and stops; otherwise close() runs first so a
     * repeated call does not leave the old socket and worker thread running.
     */
    public void execute() {
        if (PdrUtil.isEmpty(ip) || PdrUtil.isEmpty(port)) {
            listener.fail(2, "ip或port为空");
            return;
        }

        close();
        initProcessThread();
        initWebSocket();

    }

    /**
     * Clears the target, root path and listener before closing; later callbacks that check
     * listener for null then stay silent, and getRootPath returns null.
     */
    public void reset() {
        ip = null;
        port = null;
        rootPath = null;
        listener = null;
        close();
    }

    public boolean isConnection() {
        return webSocket != null && wsConnection;
    }

    /**
     * Text is dropped without notice when not connected.
     */
    public void send(String text) {
        if (isConnection()) webSocket.send(text);
    }

    /**
     * Wraps the text as contents.logStr together with the cached mobile info.
     */
    public void sendLog(String text) {
        if (!isConnection()) return;
        CMDModel model = new CMDModel();
        model.setMobile(mobileModel);
        CMDModel.ContentsModel contentsModel = new CMDModel.ContentsModel();
        contentsModel.setLogStr(text);
        model.setContents(contentsModel);
        webSocket.send(JSON.toJSONString(model));
    }

    /**
     * Closes with normal closure code 1000; quitSafely lets messages already due be handled before
     * the looper stops.
     */
    private void close() {
        if (isConnection()) {
            webSocket.close(1000, null);
            wsConnection = false;
        }
        if (isProcessOperationAlive()) {
            processOperation.quitSafely();
        }
    }

    private boolean isProcessOperationAlive() {
        return processOperation != null && processOperation.isAlive();
    }

    private void initProcessThread() {
        processOperation = new HandlerThread("process_operation");
        processOperation.start();

        // Code 101 is the success result of a file operation and 102 its failure.
        operationHandler = new OperationHandler(processOperation.getLooper(), new OperationListener() {
            @Override
            public void callback(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel file, CMDModel.ContentsModel.app app, int code, String str) {

                switch (code) {
                    case 101:

                        // A full package is answered with a single 106 completion message instead
                        // of echoing the file, and is not added to cacheFinishFile.
                        if (file.isFullPackage()) {
                            send(boxCMDModel(null, null, null, 106, "HX_Device_Log_SyncResource_Completed"));
                            if (listener != null) listener.success("同步手机端程序文件完成");
                        } else {
                            send(boxCMDModel(project, file, app, code, str));
                            cacheFinishFile.add(file.getPath() + file.getName());
                        }
                        break;

                    case 102:
                        // The failure is echoed to the server only while a listener is set.
                        if (listener != null) {
                            listener.fail(4, str);
                            send(boxCMDModel(project, file, app, code, str));
                        }
                        break;
                }
            }

            @Override
            public void reload(CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel.ProjectModel project, String refreshType, String debugPath) {
                // Each refresh type answers with its own code: debug 107, reload 103 (delayed),
                // restart 104, current 105.
                switch (refreshType) {
                    case "debug":
                        if (listener != null)
                            listener.reload(refreshType, project.getType(), debugPath);
                        send(boxCMDModel(null, null, null, 107, "调试开启成功"));
                        break;
                    case "reload":
                        String returnMsg = "";

                        // Worked cases: one full-package file on first install gives StandarBase
                        // or CustomBase depending on BaseInfo.isBase; a full package that is not a
                        // first install gives ""; no file_model at all gives the Completed message
                        // for UniApp projects and "" otherwise.
                        if (fileinfoModel != null) {
                            if (fileinfoModel.isFullPackage()) {
                                returnMsg = fileinfoModel.isFirstInstall() ? BaseInfo.isBase(context) ? "HX_Device_Log_StandarBase_Starting" : "HX_Device_Log_CustomBase_Starting" : "";
                            }
                        } else {
                            returnMsg = "UniApp".equals(project.getType()) ? "HX_Device_Log_SyncResource_Completed" : "";
                        }

                        // Goes through sendDelay so reload replies arriving within one second
                        // collapse into one message, and the listener reload runs just before it
                        // is sent.
                        sendDelay(boxCMDModel(null, null, null, 103, returnMsg), new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.reload(refreshType, project.getType(), null);
                            }
                        });

                        break;
                    case "restart":
                        if (listener != null)
                            listener.reload(refreshType, project.getType(), null);
                        send(boxCMDModel(null, null, null, 104, "重启成功"));
                        break;
                    case "current":
                        if (listener != null)
                            listener.reload(refreshType, project.getType(), boxFileItem(cacheFinishFile));
                        send(boxCMDModel(null, null, null, 105, "当前文件刷新成功"));
                        break;
                }

                cacheFinishFile.clear();
            }

            @Override
            public String getRootPath() {
                return rootPath;
            }
        });

    }

    private void initWebSocket() {
        // A new client is built per connect; the 30 second ping interval makes OkHttp fail the
        // socket when a pong does not come back, which onFailure detects by its message text.
        OkHttpClient client = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .get()
                .url(prefix + ip + ":" + port)
                .build();

        Log.d("aaa", "initWebSocket() : ws://" + ip + ":" + port);

        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // Order: notify, store the socket and flag, send the handshake model carrying only
                // mobile info, record ip and port in debug_info, then reset the reconnect counter.
                if (listener != null) listener.success("连接成功");
                // The link can open before newWebSocket returns and sets the field.
                PullManager.this.webSocket = webSocket;
                wsConnection = true;
                send(getFirstCMDModel());
                writeDebugInfo();
                reConnect = 0;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                Log.d("aaa", "onMessage()" + text);
                process(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                Log.d("aaa", "onClosed()" + reason);
                // A closed link is reported as fail code 3, the same code as a failure.
                if (listener != null) listener.fail(3, reason);
                wsConnection = false;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                Log.d("aaa", "onFailure()" + t.getMessage());
                Log.d("aaa", "onFailure()  断连的地址 :" + webSocket.request().url());
                if (listener != null) listener.fail(3, t.getMessage());
                wsConnection = false;
                // The debug_info file is removed on any failure, whether or not a reconnect
                // follows.
                removeDebugInfo();

                if (t.getMessage() != null && (t.getMessage().contains("ping") && t.getMessage().contains("pong"))) {
                    //心跳超时,最多重连两次
                    reConnect++;
                    // Trace: first timeout makes reConnect 1 and reconnects, second makes it 2 and
                    // reconnects, third makes it 3 and stops until a successful onOpen resets it.
                    if (reConnect < 3) {
                        Log.d("aaa", "onFailure() : 心跳没了,开始重连");
                        initWebSocket();
                    }
                }
            }
        });


    }

    /**
     * Writes a JSON object with ip and port to debug_info in the external cache dir, deleting any
     * old file first so it holds only the current target.
     */
    private void writeDebugInfo() {
        if (context != null && !PdrUtil.isEmpty(ip) && !PdrUtil.isEmpty(port)) {
            String debugInfoPath = context.getExternalCacheDir().getPath() + File.separator + "debug_info";
            JSONObject wsInfo = new JSONObject();
            wsInfo.put("ip", ip);
            wsInfo.put("port", port);
            DHFile.delete(debugInfoPath);
            DHFile.writeFile(wsInfo.toString().getBytes(), 0, debugInfoPath);
        }
    }

    private void removeDebugInfo() {
        String debugInfoPath = context.getExternalCacheDir().getPath() + File.separator + "debug_info";
        DHFile.delete(debugInfoPath);
    }

    /**
     * Serializes with fastjson; a null model sends nothing.
     */
    private void send(CMDModel model) {
        if (model == null) return;
        webSocket.send(JSON.toJSONString(model));
    }

    /**
     * The first call posts a 1000 ms task on the main looper; calls inside that second only add
     * their model. When the task fires it sends the first queued model with code 103, else the
     * last one, runs the Runnable of the call that posted the task, then empties the queue.
     * Example: two reload replies at 0 ms and 500 ms yield one message at 1000 ms.
     */
    private void sendDelay(CMDModel message, Runnable runnable) {
        cmdModels.add(message);
        if (!isWaiting) {
            isWaiting = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (cmdModels.size() == 0) return;
                    CMDModel cmdModel = null;

                    //如果存在code是103的 就发送这条信息
                    for (CMDModel item : cmdModels) {
                        if (103 == item.getReturnValue().getCode()) {
                            cmdModel = item;
                            break;
                        }
                    }

                    //否则取最后一条
                    if (cmdModel == null)
                        cmdModel = cmdModels.get(cmdModels.size() - 1);

                    // The runnable runs before the reply is sent, so the listener reload starts
                    // first.
                    if (runnable != null) runnable.run();

                    send(cmdModel);

                    cmdModels.clear();
                    isWaiting = false;
                }
            }, 1000);
        }
    }

    /**
     * Synchronized so frames are split into messages one at a time; file messages keep what 0 and
     * are handled as file operations, and the what==1 refresh is queued after them on the same
     * handler.
     */
    private synchronized void process(String text) {
        if (PdrUtil.isEmpty(text) || operationHandler == null) return;

        CMDModel model = JSON.parseObject(text, CMDModel.class);

        List<CMDModel.ContentsModel.FileinfoModel> fileinfo = model.getContents().getFileinfo();
        CMDModel.ContentsModel.ProjectModel project = model.getContents().getProject();
        CMDModel.ContentsModel.app app = model.getContents().getApp();

        for (int i = 0; i < fileinfo.size(); i++) {
            CMDModel.ContentsModel.FileinfoModel fileinfoModel = fileinfo.get(i);
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putParcelable("project", project);
            bundle.putParcelable("file_info", fileinfoModel);
            bundle.putParcelable("app", app);
            message.setData(bundle);
            operationHandler.sendMessage(message);
        }

        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putParcelable("project", project);
        bundle.putString("refresh_type", model.getContents().getRefreashType());

        // Left out when empty, so the handler reads null for debugPath.
        if (!PdrUtil.isEmpty(model.getContents().getDebugPath()))
            bundle.putString("debugPath", model.getContents().getDebugPath());


        //只有一个整包文件时附带其文件信息
        if (fileinfo.size() == 1) {
            CMDModel.ContentsModel.FileinfoModel onlyFile = fileinfo.get(0);
            // This file_model is what the reload callback uses to choose its startup message.
            if (onlyFile.isFullPackage()) bundle.putParcelable("file_model", onlyFile);
        }

        //刷新消息
        message.what = 1;
        message.setData(bundle);
        operationHandler.sendMessage(message);
    }

    /**
     * Builds the mobile info once; name and clientID both take Build.MODEL, udid comes from
     * TelephonyUtil.getIMEI.
     */
    private CMDModel getFirstCMDModel() {
        CMDModel model = new CMDModel();
        if (mobileModel == null) {
            mobileModel = new CMDModel.MobileModel();
            mobileModel.setName(Build.MODEL);
            mobileModel.setClientID(Build.MODEL);
            mobileModel.setPlatform("Android");
            mobileModel.setVersion(Build.VERSION.RELEASE);
            mobileModel.setUdid(TelephonyUtil.getIMEI(context));
        }

        model.setMobile(mobileModel);

        return model;
    }

    /**
     * The fileinfo list always has exactly one element, which is null when no file is given; a
     * null or empty msg becomes "".
     */
    private CMDModel boxCMDModel(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel.app app, int code, String msg) {
        CMDModel model = new CMDModel();
        model.setMobile(mobileModel);
        CMDModel.ContentsModel contentsModel = new CMDModel.ContentsModel();
        contentsModel.setProject(project);
        contentsModel.setApp(app);
        List<CMDModel.ContentsModel.FileinfoModel> fileinfoModels = new ArrayList<>();
        fileinfoModels.add(fileinfoModel);
        contentsModel.setFileinfo(fileinfoModels);
        model.setContents(contentsModel);
        CMDModel.ReturnValueModel valueModel = new CMDModel.ReturnValueModel();
        valueModel.setCode(code);
        valueModel.setStr(TextUtils.isEmpty(msg) ? "" : msg);
        model.setReturnValue(valueModel);
        return model;
    }

    /**
     * Joins with "|" and no trailing separator; an empty list gives "".
     */
    private String boxFileItem(List<String> item) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < item.size(); i++) {
            sb.append(item.get(i));
            if (i != item.size() - 1) sb.append("|");
        }
        return sb.toString();
    }

    /**
     * Runs on the worker looper: what==1 is a refresh request, any other value a file operation
     * taken from the file_info bundle.
     */
    static class OperationHandler extends Handler {
        private NetUtil netUtil;
        private OperationListener listener;

        public OperationHandler(Looper looper, OperationListener listener) {
            super(looper);
            netUtil = new NetUtil();
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                //刷新
                Bundle data = msg.getData();
                String refreshType = data.getString("refresh_type");
                CMDModel.ContentsModel.ProjectModel project = data.getParcelable("project");
                CMDModel.ContentsModel.FileinfoModel fileinfoModel = data.getParcelable("file_model");
                String debugPath = data.getString("debugPath");
                listener.reload(fileinfoModel, project, refreshType, debugPath);
                return;
            }

            Bundle data = msg.getData();
            CMDModel.ContentsModel.ProjectModel project = data.getParcelable("project");
            CMDModel.ContentsModel.FileinfoModel fileinfoModel = data.getParcelable("file_info");
            CMDModel.ContentsModel.app app = data.getParcelable("app");

            // Action "deleteFile" goes to FileUtil.delete, every other action to netUtil.download;
            // both relay their result to PullManager's callback.
            if (fileinfoModel.getAction().equals("deleteFile")) {
                FileUtil.delete(project, fileinfoModel, app, listener.getRootPath(), new FileUtil.FileListener() {
                    @Override
                    public void callback(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel file, CMDModel.ContentsModel.app app, int code, String str) {
                        OperationHandler.this.listener.callback(project, file, app, code, str);
                    }
                });
                return;
            }
            netUtil.download(project, fileinfoModel, app, listener.getRootPath(), new FileUtil.FileListener() {
                @Override
                public void callback(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel file, CMDModel.ContentsModel.app app, int code, String str) {
                    OperationHandler.this.listener.callback(project, file, app, code, str);
                }
            });
        }
    }

    /**
     * Bridge from the worker handler back to PullManager; getRootPath reads rootPath at each call,
     * so it follows later changes to it.
     */
    public interface OperationListener {
        void callback(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel file, CMDModel.ContentsModel.app app, int code, String str);

        void reload(CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel.ProjectModel projectModel, String refreshType, String debugPath);

        String getRootPath();
    }
}
