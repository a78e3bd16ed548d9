/*
 * Changes the running app's class loading at runtime. loadDex uses reflection to read the hidden
 * pathList and dexElements fields of the context's class loader. For each new dex path it builds a
 * throwaway PathClassLoader so the platform produces that path's element objects. It then writes
 * back one array that puts those elements ahead of the host's. loadPlugins uses reflection to pass
 * a plugin path to a module loader singleton.
 */
package io.dcloud.debug;

import android.app.Application;
import android.content.Context;

import dalvik.system.PathClassLoader;

import io.dcloud.common.adapter.util.PlatformUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DexSwap {
    /**
     * 将指定的dex插入到当前classloader的dexElements最前面
     *
     * @param context           当前上下文
     * @param dexPathArrayList  dex路径
     */
    public static void loadDex(Context context, List<String> dexPathArrayList) {
        try {
            //通过pathClassLoader获得宿主的DexPathList对象
            Class<?> baseDexClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader");
            Field paField = baseDexClassLoaderClass.getDeclaredField("pathList");
            paField.setAccessible(true);
            Class<?> pathListClass = Class.forName("dalvik.system.DexPathList");
            Field dexField = pathListClass.getDeclaredField("dexElements");
            dexField.setAccessible(true);
            // A missing class or field, or denied access, is caught below and only printed, which
            // leaves the loader unchanged.
            Object pathList = paField.get(context.getClassLoader());
            //得到宿主的dex数组
            Object[] dexElements = (Object[]) dexField.get(pathList);
            List<Object> allElements = new ArrayList<>();
            Class<?> elementClass = null;
            // At least one path is needed: elementClass is only set inside this loop, and
            // Array.newInstance below cannot take a null component type.
            for (String dexPath : dexPathArrayList) {
                PathClassLoader pathClassLoader = new PathClassLoader(dexPath, context.getClassLoader());
                Object otherPathList = paField.get(pathClassLoader);
                //插件的dex数组
                Object[] otherDexElements = (Object[]) dexField.get(otherPathList);
                elementClass = otherDexElements.getClass().getComponentType();
                //插件和宿主dex数组合并
                allElements.addAll(Arrays.asList(otherDexElements));
            }
            // Order matters because class lookup scans dexElements from the front and the first
            // match wins; with paths a and b holding one element each and three host elements, the
            // new array is [a, b, h1, h2, h3].
            allElements.addAll(Arrays.asList(dexElements));
            //插件的dex放在最前面,否则还是会执行宿主中旧的dex
            //创建一个新的dexElements数组并设置到pathList中
            Object[] newDexElements = (Object[]) Array.newInstance(elementClass, allElements.size());
            for (int i = 0; i < allElements.size(); i++) {
                Array.set(newDexElements, i, allElements.get(i));
            }
            dexField.set(pathList, newDexElements);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }catch (NoSuchFieldException e) {
            e.printStackTrace();
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context fills the Application parameter of onCreate, so it must be an Application
     * instance.
     */
    public static void loadPlugins(Context context, String pluginPath) {
        // 反射调用  io.dcloud.weex.MoudlesLoader.getInstance().onCreate()
        PlatformUtil.invokeMethod("io.dcloud.weex.MoudlesLoader", "onCreate",
                PlatformUtil.invokeMethod("io.dcloud.weex.MoudlesLoader", "getInstance"),
                new Class[]{Application.class, String.class}, new Object[]{context, pluginPath});
    }
}
