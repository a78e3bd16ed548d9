/*
 * Writes and deletes project files pushed from the debugger, inside the app's storage area under
 * extras. save streams data to a path built by getAbsolutePath. For a full package, save instead
 * writes a zip to a cache path and unpacks it into the app's www folder. delete removes one file.
 * Both first confine the target with checkAppPath or checkInside, which compare canonical paths
 * and throw when the target resolves outside the allowed folder. Both report the outcome through
 * FileListener with Constant.SUCCESS or Constant.FAIL.
 */
package io.dcloud.debug;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.Zip4JUtil;
import io.dcloud.debug.model.CMDModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.exception.ZipException;

public class FileUtil {
    public static void save(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel file, CMDModel.ContentsModel.app app, String extras, InputStream data, FileListener listener) {
        FileOutputStream output = null;
        String filePath="";
        // A full package is staged as extras/cache/<name>; a single file goes straight to its
        // final location.
        if (file.isFullPackage()){
            filePath=extras+File.separator+"cache"+File.separator+file.getName();
        }else{
            filePath=getAbsolutePath(project,file,app,extras);
        }

        File destination = new File(filePath);
        try {
            if (file.isFullPackage()) {
                // The zip must resolve inside cache, and the app folder that will be wiped and
                // refilled must resolve inside apps.
                checkInside(extras + File.separator + "cache", filePath);
                checkInside(extras + File.separator + "apps", extras + File.separator + "apps" + File.separator + app.getAppID());
            } else {
                checkAppPath(project, app, extras, filePath);
            }
            if (!destination.getParentFile().exists()) {
                destination.getParentFile().mkdirs();
            }
            if (!destination.exists()) {
                destination.createNewFile();
            }
            output = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((read = data.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            output.close();
            data.close();

            // The existing app folder is deleted before unpacking, so files missing from the new
            // package do not survive; the zip itself is removed afterwards.
            if (file.isFullPackage()){
               String output_dir= extras+File.separator+"apps" + File.separator + app.getAppID() + File.separator;
               DHFile.delete(output_dir);
               decompress(filePath,output_dir +File.separator+"www"+File.separator);
               destination.delete();
            }

            listener.callback(project,file,app,Constant.SUCCESS, "");
        } catch (Exception e) {
            // Any failure, whether a path check, I/O or unzip, becomes a FAIL callback with the
            // exception message, which may be null.
            listener.callback(project,file,app,Constant.FAIL,e.getMessage());
        } finally {
            // Runs after the explicit closes in the try as well, so the streams are released even
            // when an exception skipped those closes.
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (data != null) {
                    data.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }

    public static void delete(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel file, CMDModel.ContentsModel.app app, String extras,FileListener listener){
        // 获取文件对象
        String path=getAbsolutePath(project,file,app,extras);
        try {
            // A rejected path is reported, and the method returns before anything is deleted.
            checkAppPath(project, app, extras, path);
        } catch (IOException e) {
            listener.callback(project,file,app,Constant.FAIL,e.getMessage());
            return;
        }
        File fileToDelete = new File(path);
        // File.delete returns false for a missing file as well as for a failed deletion; both give
        // FAIL.
        if (fileToDelete.delete()) {
            listener.callback(project,file,app,Constant.SUCCESS, "");
        } else {
            // 删除失败
            listener.callback(project,file,app,Constant.FAIL,"delete temp zip file fail");
        }
    }

    public interface FileListener {
        void callback(CMDModel.ContentsModel.ProjectModel project,CMDModel.ContentsModel.FileinfoModel file,CMDModel.ContentsModel.app app, int code,String msg);
    }

    public static void decompress(String zipFilePath, String outputPath) throws ZipException {
        Zip4JUtil.upZipFileWithPassword(new File(zipFilePath), outputPath, null);
   }

    private static void checkAppPath(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.app app, String extras, String path) throws IOException {
        String root;
        String base;
        if (project.getType().equals(Constant.PROJECT_TYPE_5PP)||project.getType().equals(Constant.PROJECT_TYPE_WAP2APP)|| project.getType().equals(Constant.PROJECT_TYPE_UNIAPP)){
            root = extras + File.separator + "apps";
            base = root + File.separator + app.getAppID() + File.separator + "www";
        } else {
            root = extras + File.separator + "quickApps";
            base = root + File.separator + app.getAppID();
        }
        checkInside(root, base);
        checkInside(base, path);
    }

    private static void checkInside(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        // The trailing separator keeps a sibling such as /x/apps2/f from passing for base /x/apps;
        // a path equal to the base itself also fails.
        if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("invalid path: " + path);
        }
    }

    /**
     * Uses the same type split as checkAppPath; type UniApp, appID A, path pages and name index.js
     * give extras/apps/A/www/pages/index.js.
     */
    private static String getAbsolutePath(CMDModel.ContentsModel.ProjectModel project, CMDModel.ContentsModel.FileinfoModel file, CMDModel.ContentsModel.app app, String extras){
        if (project.getType().equals(Constant.PROJECT_TYPE_5PP)||project.getType().equals(Constant.PROJECT_TYPE_WAP2APP)|| project.getType().equals(Constant.PROJECT_TYPE_UNIAPP)){
            return  extras+ File.separator+"apps" + File.separator + app.getAppID() + File.separator+"www" + File.separator + file.getPath()+File.separator+file.getName();
        }else{
            return  extras+ File.separator+"quickApps" + File.separator + app.getAppID() + File.separator+file.getPath()+File.separator+file.getName();
        }
    }
}
